/*
 * Builds the main screen: a drawer whose items get click listeners, a tabbed pager, and a
 * background request that fetches the partition list plus app settings from the server.
 * loadPartitions runs the network call and JSON parsing on a new thread and stores the share,
 * screenshot and lock settings. It then posts to the main handler, which builds one
 * FragmentPartition page per partition and chooses between a lock dialog, a forced-update dialog
 * or a background download of a newer build. Any failure in the request or parsing retries after
 * five seconds while the activity is alive, and onActivityResult reacts to result codes 300 and
 * 301 from child screens.
 */
package com.calvoro.buyon.criss.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.adapter.TabsPagerAdapter;
import com.calvoro.buyon.criss.fragment.FragmentPartition;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.model.AppConfig;
import com.calvoro.buyon.criss.model.Notice;
import com.calvoro.buyon.criss.util.DialogHelper;
import com.calvoro.buyon.criss.util.DownloadClickListener;
import com.calvoro.buyon.criss.util.FileDownloader;
import com.calvoro.buyon.criss.util.FontUtils;
import com.calvoro.buyon.criss.util.PermissionHelper;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.RootUtils;
import com.calvoro.buyon.criss.util.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class ActivityMain extends ActivityBase
{
    /**
     * Fetches partitions and server flags off the UI thread; the retry path calls this method
     * again, so it keeps trying until one attempt succeeds or the activity finishes.
     */
    private void loadPartitions()
    {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // The connection carries the version code as a plain field; the encrypted
                    // "wtf" payload is added later, once the root flag is known.
                    Connection connect = Jsoup.connect(ApiUrls.apiUrl).method(Connection.Method.POST)
                            .validateTLSCertificates(true).timeout(30000).followRedirects(true)
                            .data("vCode", Utils.getVersionCodeString());
                    // The root flag comes from three checks in order, each run only if the
                    // previous one found nothing: test-keys build tags, a list of known su paths,
                    // then RootUtils.
                    boolean isRooted = Build.TAGS != null && Build.TAGS.contains("test-keys");
                    if (!isRooted) {
                        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
                        for (String path : paths) {
                            if (new File(path).exists()) {
                                isRooted = true;
                                break;
                            }
                        }
                        if (!isRooted) {
                            isRooted = RootUtils.isRooted();
                        }
                    }
                    // The payload bundles a random key and timestamp, the version, action
                    // "partition", the city id from pref "11" (default "0"), the device
                    // fingerprint, device info and root as "1" or "0", all encrypted into one
                    // field; the response body text is parsed as JSON, and any missing key throws
                    // into the retry path.
                    JSONObject response = new JSONObject(connect.data("wtf", new RequestBuilder()
                            .addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString()).putString("action", "partition").putString("city_id", G.prefs.getString("11", "0"))
                            .putString("uuid", Utils.getDeviceFingerprint()).putObject("info", Utils.getDeviceInfo()).putString("root",
                                    isRooted ? "1" : "0").toEncryptedString())
                            .execute().parse().body()
                            .text());
                    JSONArray jPartitions = response.getJSONArray("data");
                    final ArrayList<Notice> noticeArrayList = new ArrayList<>();
                    for (int i = 0; i < jPartitions.length(); i++) {
                        // Each array entry is read as a string and parsed again, so every entry
                        // must be a JSON object with "id" and "name"; Notice is reused as a pair,
                        // with body holding the id and title holding the name.
                        JSONObject jPartition = new JSONObject(jPartitions.getString(i));
                        Notice notice = new Notice();
                        notice.body = jPartition.getString("id");
                        notice.title = jPartition.getString("name");
                        noticeArrayList.add(notice);
                    }
                    AppConfig.shareApk = response.getBoolean("share");
                    AppConfig.shareUrl = response.getString("share_url");
                    AppConfig.secureScreen = response.getBoolean("screen_shot");
                    // Either a hard or a soft lock leads to the lock dialog, but only soft_lock is
                    // stored in pref "12", together with the lock message in "13".
                    final boolean locked = response.getBoolean("lock") || response.getBoolean("soft_lock");
                    G.prefs.edit().putBoolean("12", response.getBoolean("soft_lock"))
                            .putString("13", response.getString("lock_msg")).apply();
                    final boolean force = response.getBoolean("force");
                    final String appUrl = response.getString("app_url");
                    final int lastVersion = response.getInt("vcode");
                    final int index = response.getInt("index");
                    // Views are touched only on the main thread, so every value the UI needs is
                    // computed and captured as final before posting.
                    G.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // The request can outlive the activity, so the UI update is dropped if
                            // the activity has finished or been destroyed.
                            if (isFinishing() || isDestroyed()) return;
                            findViewById(R.id.progressBar).setVisibility(View.GONE);
                            ViewPager vpPartition = (ViewPager) findViewById(R.id.viewPager);
                            TabsPagerAdapter pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
                            for (Notice notice : noticeArrayList) {
                                Fragment fragment = new FragmentPartition();
                                String pTitle = notice.title;
                                String pId = notice.body;
                                Bundle bundle = new Bundle(1);
                                // Each page receives its partition id under key "103".
                                bundle.putString("103", pId);
                                fragment.setArguments(bundle);
                                pagerAdapter.fragments.add(fragment);
                                pagerAdapter.titles.add(pTitle);
                            }
                            // The offscreen limit equals the page count, so every partition
                            // fragment stays alive once created instead of being rebuilt on swipe.
                            vpPartition.setOffscreenPageLimit(pagerAdapter.fragments.size());
                            vpPartition.setAdapter(pagerAdapter);
                            // The starting tab comes from the server's "index"; ViewPager clamps
                            // it to the page range, so index 5 with three pages selects the last
                            // page.
                            vpPartition.setCurrentItem(index);
                            // tell the pager and its observers that the pages changed
                            pagerAdapter.notifyDataSetChanged();
                            new StringBuilder("lastVersion: ").append(lastVersion).append(" vCode: ").append(Utils.getVersionCode());
                            // A lock takes priority over any update; an update is considered only
                            // when the server's vcode is higher than the installed version code,
                            // for example vcode 42 against an installed 40.
                            if (locked) {
                                DialogHelper.showIconDialog(ActivityMain.this);
                            } else if (lastVersion > Utils.getVersionCode()) {
                                // A forced update shows a dialog whose only action is the download
                                // listener built from appUrl.
                                if (force) {
                                    LinearLayout linearLayout = new LinearLayout(ActivityMain.this);
                                    TextView textView = new TextView(ActivityMain.this);
                                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_sentiment_very_satisfied_black_48dp);
                                    // The card is three quarters of the screen width.
                                    textView.setLayoutParams(new LinearLayout.LayoutParams(Utils.getScreenWidth() / 4 * 3, -2));
                                    Utils.setBackground(textView, Utils.createWhiteCard());
                                    textView.setTextAppearance(ActivityMain.this, android.R.style.TextAppearance_Medium);
                                    textView.setPadding(0, Utils.dpToPx(12), 0, Utils.dpToPx(12));
                                    textView.setTypeface(textView.getTypeface(), 1);
                                    textView.setText(R.string.click_to_download_new_version);
                                    textView.setGravity(17);
                                    textView.setTextColor(Color.BLACK);
                                    linearLayout.addView(textView);
                                    final Dialog dialog = new Dialog(ActivityMain.this);
                                    dialog.requestWindowFeature(1);
                                    dialog.setContentView(linearLayout);
                                    // Because the dialog cannot be cancelled, back cannot dismiss
                                    // it and the user is left with the download tap only.
                                    dialog.setCancelable(false);
                                    dialog.show();
                                    linearLayout.setOnClickListener(new DownloadClickListener(ActivityMain.this, appUrl, dialog));
                                } else {
                                    try {
                                        // The file name is the last path segment of appUrl with
                                        // any query string removed, for example ".../app.apk?v=3"
                                        // gives "/app.apk", which is then placed under G.appDir.
                                        String[] split = appUrl.split("/");
                                        String split2 = "/" + split[split.length - 1];
                                        int queryStart = split2.indexOf("?");
                                        if (queryStart >= 0) {
                                            split2 = split2.substring(0, queryStart);
                                        }
                                        File file = new File(G.appDir + split2);
                                        // An APK already on disk is reused unless its own
                                        // versionCode is older than the server's, in which case it
                                        // is downloaded again; if the archive cannot be read, the
                                        // lookup ends in the catch below.
                                        if (file.exists()) {
                                            String absolutePath = file.getAbsolutePath();
                                            if (lastVersion > G.appContext.getPackageManager().getPackageArchiveInfo(absolutePath, 0).versionCode) {
                                                FileDownloader.downloadFile(appUrl, G.appDir, split2);
                                            } else {
                                                DialogHelper.showUpdateNotification(file);
                                            }
                                        } else {
                                            FileDownloader.downloadFile(appUrl, G.appDir, split2);
                                        }
                                    } catch (Exception e4) {
                                        Log.getStackTraceString(e4);
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception e3) {
                    Log.getStackTraceString(e3);
                    // Retries after five seconds on the main handler; the check stops retries once
                    // the activity is gone, and each retry starts a fresh thread.
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            if (!isFinishing() && !isDestroyed()) {
                                loadPartitions();
                            }
                        }
                    }, 5000L);
                }
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatch is on resultCode rather than requestCode, so any child returning 300 opens the
        // order list and any returning 301 clears the cart and restarts this activity.
        switch (resultCode) {
            case 300:
                startActivity(new Intent(getBaseContext(), ActivityOrderList.class));
                break;

            case 301:
                G.cartItems.clear();
                // Starting a new instance and finishing this one rebuilds the partitions and
                // drawer from scratch after the cart is cleared.
                startActivity(new Intent(getBaseContext(), ActivityMain.class));
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setStatusBarColor(this, getResources().getColor(R.color.red_dark_cf));

        setContentView(R.layout.root);
        setupFab();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Each drawer item gets its own listener that carries its resource id, so one listener
        // class serves every item.
        int[] clickListenField = {R.id.lytLogin, R.id.lytOrders, R.id.lytFavorite, R.id.lytFAQ, R.id.lytInstagram, R.id.lytTelegram,
                R.id.lytExit, R.id.lytShareApp, R.id.lytAddress, R.id.lytSpeech, R.id.lytCity, R.id.lytSupport};

        for (int resourceId : clickListenField) {
            findViewById(resourceId).setOnClickListener(new DrawerItemClickListener(this, resourceId));
        }

        findViewById(R.id.DrawerLayoutRoot).setOnClickListener(new DrawerRootClickListener(this));

        // drawerLayout must be assigned before this line, since the listener is attached to it
        // here.
        drawerLayout.addDrawerListener(new DrawerFabListener(this));

        /**
         * Set App version
         */
        try {
            String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.txtAppVersion)).setText(getResources().getString(R.string.version) + " : " + Utils.toPersianDigits(appVersion));
        } catch (PackageManager.NameNotFoundException e1) {
            Log.getStackTraceString(e1);
        }

        // Long-pressing the orders item uses a separate listener from its normal click.
        findViewById(R.id.lytOrders).setOnLongClickListener(new ClearOrdersLongClickListener(this));

        PagerTabStrip tabStrip = ((PagerTabStrip) findViewById(R.id.pagerTitleStrip));
        tabStrip.setDrawFullUnderline(true);
        tabStrip.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        tabStrip.setTextColor(Color.WHITE);

        // Only TextView children present at this moment get the bold font, so the styling happens
        // before any adapter titles are supplied.
        for (int i = 0; i < tabStrip.getChildCount(); ++i) {
            View viewTitleStrip = tabStrip.getChildAt(i);
            if (viewTitleStrip instanceof TextView) {
                ((TextView) viewTitleStrip).setTypeface(FontUtils.getTypeface(G.appContext, "IRANYekanBold.ttf"));
            }
        }

        /**
         * Load partition
         */
        loadPartitions();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Extra "105" opens the delivery screen on top of this one; only the key's presence
            // matters, its value is never read.
            if (extras.containsKey("105")) {
                startActivity(new Intent(G.appContext, ActivityDeliveryMan.class));
            }
        }

        String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

        // Storage and phone-state permissions are requested with callbacks that do nothing on
        // either outcome.
        PermissionHelper.requestPermissions(this, perms, new PermissionHelper.PermissionCallback(){
            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied() {

            }
        });
    }
}
