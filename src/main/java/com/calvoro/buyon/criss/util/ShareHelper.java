/*
 * Shares the app's own installed APK through an ACTION_SEND intent. It copies the package file
 * into an ExtractedApk folder in the external cache, named after the app label in lowercase
 * without spaces, and shares a FileProvider URI for that copy. If anything throws, it shares a URI
 * for the installed file's public path instead.
 */
package com.calvoro.buyon.criss.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.calvoro.buyon.criss.G;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class ShareHelper {
    public static void shareApk(Activity activity) {
        ApplicationInfo applicationInfo = activity.getApplicationContext().getApplicationInfo();
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("*/*");
        File file = new File(applicationInfo.sourceDir);
        try {
            File dir = new File(activity.getExternalCacheDir() + "/ExtractedApk");
            // If the folder or file can't be created these return false and the method ends
            // without sharing and without reaching the fallback.
            if (dir.isDirectory() || dir.mkdirs()) {
                // Example: label "My App" gives "myapp.apk". getString throws when labelRes is 0,
                // which sends control to the fallback.
                File newFile = new File(dir.getPath() + "/" + activity.getString(applicationInfo.labelRes).replace(" ", "").toLowerCase() + ".apk");
                if (newFile.exists() || newFile.createNewFile()) {
                    FileInputStream inStream = new FileInputStream(file);
                    FileOutputStream outStream = new FileOutputStream(newFile);
                    byte[] buf = new byte[1024];
                    while (true) {
                        int read = inStream.read(buf);
                        int len = read;
                        if (read > 0) {
                            outStream.write(buf, 0, len);
                        } else {
                            inStream.close();
                            outStream.close();
                            System.out.println("File copied.");
                            // The FileProvider authority is the package name, so the manifest must
                            // declare a provider with that authority whose paths cover the
                            // external cache.
                            Uri uri = FileProvider.getUriForFile(G.appContext, activity.getPackageName(), newFile);
                            intent.putExtra("android.intent.extra.STREAM", uri);
                            // 3 combines the read and write URI grant flags.
                            activity.grantUriPermission(activity.getPackageManager().toString(), uri, 3);
                            activity.startActivity(intent);
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);
                Intent i = new Intent("android.intent.action.SEND");
                i.setType("*/*");
                Uri uri2 = FileProvider.getUriForFile(G.appContext, activity.getPackageName(), new File(app.publicSourceDir));
                i.putExtra("android.intent.extra.STREAM", uri2);
                activity.grantUriPermission(activity.getPackageManager().toString(), uri2, 3);
                activity.startActivity(i);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
