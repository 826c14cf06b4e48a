/*
 * Click handler for a download button shown in a dialog. It first asks one specific download app
 * to open url and falls back to the system DownloadManager. When a download starts, it shows a
 * toast, dismisses the dialog and finishes the activity.
 */
package com.calvoro.buyon.criss.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;

public final class DownloadClickListener implements View.OnClickListener {
    final Activity activity;
    final String url;
    final Dialog dialog;

    public DownloadClickListener(Activity activity, String url, Dialog dialog) {
        this.activity = activity;
        this.url = url;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        //ابتدا دانلود با برنامه ADM امتحان می شود
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Setting this package makes startActivity throw ActivityNotFoundException when that app
        // is missing, which leads to the fallback.
        intent.setPackage("com.dv.adm");

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                //در غیر این صورت دانلود با DownloadManager
                DownloadManager.Request cmd =
                        new DownloadManager.Request(Uri.parse(url));
                cmd.setDescription("Download: " + "buyon.apk");
                cmd.setTitle("buyon.apk");
                // Media scanning and the completed-download notification are set only from
                // Honeycomb on. The file is saved as buyon.apk in the public Downloads directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    cmd.allowScanningByMediaScanner();
                    cmd.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }
                cmd.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "buyon.apk");
                ((DownloadManager) G.appContext.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(cmd);
            } catch (Exception ex) {
                // If the DownloadManager request fails, an error toast is shown and the method
                // returns early, leaving the dialog and the activity open.
                ex.printStackTrace();
                G.showLongToast(R.string.connection_error);
                return;
            }

        }
        //نمایش پیام برای کاربر مبنی بر شروع دانلود نسخه جدید
        G.showLongToast(R.string.app_download_starter);
        //بستن دیالوگ
        dialog.dismiss();
        //بستن صفحه فعلی
        activity.finish();
    }
}
