/*
 * Runs on each alarm broadcast. A broadcast carrying an action re-arms a one-minute repeating
 * alarm aimed back at this receiver, and every tick then checks the device clock. At 10:00 and
 * 22:00 it posts a reminder notification with a randomly picked title and text. On ticks whose
 * minute divides by the stored polling interval, it asks the server for the logged-in user's order
 * count on a background thread. A count above the one stored at the last poll produces a new-order
 * notification, a vibration and an activity start on the main thread, and a failed poll is retried
 * once after 30 seconds.
 */
package com.calvoro.buyon.criss.brodcast;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.activity.ActivityMain;
import com.calvoro.buyon.criss.activity.ActivityNotify;
import com.calvoro.buyon.criss.activity.ActivitySplash;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Counts poll attempts since the last success. pollOrders raises it before each request, a
     * success resets it to 0, and a failure retries only while it is below 2, so starting from 0 a
     * failed poll gets exactly one retry.
     */
    int retryCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {


        // Alarm ticks come from an Intent with no action, so only other broadcasts, such as one
        // delivered after the device restarts, reach this branch. It schedules a broadcast to this
        // receiver every 60 seconds starting now, and because the PendingIntent equals the earlier
        // one it replaces that alarm rather than adding a second.
        if (intent.getAction() != null) {
            //اجرای مجدد الارم پس از رفرش موبایل
            Intent bootIntent = new Intent(G.appContext, AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(G.appContext, 0, bootIntent, 0);
            G.alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60 * 1000, pendingIntent);
        }

        // Hour and minute come from the device's local clock, and the reminder fires on any tick
        // where the hour is 10 or 22 and the minute is 0: 22:00 passes, while 22:01 and 21:00 do
        // not.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int minute = Calendar.getInstance().get(Calendar.MINUTE);

        if ((hour == 22 || hour == 10) && minute == 00) {

            // Notification channels exist only from Android 8.0 (API 26), and on older versions
            // NotificationCompat ignores the channel id given to the builder.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("101", "101", NotificationManager.IMPORTANCE_DEFAULT);
                G.notificationManager.createNotificationChannel(notificationChannel);
            }

            final Intent intentOnOpen = new Intent(G.appContext, ActivitySplash.class);
            intentOnOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The TaskStackBuilder wraps the splash-screen Intent, and request code 1 keeps this
            // PendingIntent apart from the order notification's, which uses 0.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(G.appContext);
            stackBuilder.addNextIntent(intentOnOpen);
            final PendingIntent pendingIntentOnOpen = stackBuilder.getPendingIntent(1, 0);
            final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Bitmap largeIcon = BitmapFactory.decodeResource(G.appContext.getResources(), R.mipmap.ic_not);

            int[] titleIds = {
                    R.string.daily_notification_text1,
                    R.string.daily_notification_text2,
                    R.string.daily_notification_text3,
                    R.string.daily_notification_text4,

            };
            // Title and text are drawn independently, so any of the 4 × 4 = 16 pairings can
            // appear.
            int titleIndex = new Random().nextInt(titleIds.length);

            int[] textIds = {
                    R.string.daily_notification_text5,
                    R.string.daily_notification_text6,
                    R.string.daily_notification_text7,
                    R.string.daily_notification_text8,

            };
            int textIndex = new Random().nextInt(textIds.length);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(G.appContext, "101");
            notificationBuilder.setOngoing(false);
            notificationBuilder = notificationBuilder.setSmallIcon(R.mipmap.ic_not).setAutoCancel(true);
            notificationBuilder.setLargeIcon(largeIcon);
            notificationBuilder.setContentIntent(pendingIntentOnOpen);
            Notification notification = notificationBuilder
                    .setContentTitle(G.appContext.getResources().getString(titleIds[titleIndex]))
                    .setContentText(G.appContext.getResources().getString(textIds[textIndex]))
                    .setSound(alarmSound)
                    .build();
            // The fixed id 101 makes a new reminder replace any earlier one still showing.
            G.notificationManager.notify(101, notification);
        }

        // Runs on every tick, including the reminder ticks; the interval test is inside
        // pollOrders.
        pollOrders(minute);

    }

    /**
     * Starts at most one request per call. The tick's minute must be a multiple of the interval
     * stored under "9" (default 1, so every minute), and a positive user id must be stored under
     * "7". With an interval of 5, minute 15 polls and minute 17 does not. Retries pass the same
     * minute, so they pass the interval test again unless the interval has changed.
     */
    private void pollOrders(final int minute) {

        // "9": polling interval in minutes, "7": logged-in user id
        if (minute % G.prefs.getInt("9", 1) == 0 && G.prefs.getInt("7", -1) > 0) {

            retryCount++;

            // The request runs on a new thread because Android forbids network calls on the main
            // thread, and anything that touches the UI is posted back through G.mainHandler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Sends a POST with the version code in plain form and, under "wtf", an
                        // encrypted payload. The payload carries a random key, a timestamp, the
                        // version code, the "orders_count" action, the city id stored under "11"
                        // (default "0") and the user id. The response body text must be a JSON
                        // object.
                        String response = Jsoup
                                .connect(ApiUrls.apiUrl)
                                .method(Connection.Method.POST)
                                .validateTLSCertificates(true)
                                .timeout(30 * 1000)
                                .followRedirects(true)
                                .data("vCode", Utils.getVersionCodeString())
                                .data("wtf", new RequestBuilder()
                                        .addRandomKeyAndTimestamp()
                                        .putString("vCode", Utils.getVersionCodeString())
                                        .putString("action", "orders_count")
                                        .putString("city_id", G.prefs.getString("11", "0"))
                                        .putString("id", G.prefs.getInt("7", -1) + "")
                                        .toEncryptedString())
                                .execute()
                                .parse()
                                .body()
                                .text();

                        // getInt throws when a key is missing or not numeric, which sends control
                        // to the catch block and triggers a retry.
                        JSONObject jsonObject = new JSONObject(response);

                        // "4": login time of the stored session
                        if (jsonObject.getInt("login_time") != G.prefs.getInt("4", -1) || jsonObject.getInt("enable") != 1) {
                            // A login time different from the stored one, or an enable flag other
                            // than 1, clears the stored user id and login time, so later ticks
                            // stop polling. This response is still processed below.
                            G.prefs.edit().remove("7").remove("4").apply();
                        }

                        int currentOrdersCount = jsonObject.getInt("count");

                        // "8": orders count seen at the last poll
                        final int lastOrdersCount = G.prefs.getInt("8", currentOrdersCount);

                        // lastOrdersCount falls back to the current count when nothing is stored
                        // under "8", so the first poll never notifies, and a drop in the count
                        // only resets the baseline. Example: a stored 3 and a server count of 5
                        // give newOrders = 2.
                        if (currentOrdersCount > lastOrdersCount) {
                            G.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    int newOrders = currentOrdersCount - lastOrdersCount;
                                    int notificationId = 200;
                                    String channelId = "250";
                                    String channelName = "250";

                                    Intent intentOnOpen = new Intent(G.appContext, ActivityMain.class);
                                    intentOnOpen.putExtra("105", 0);
                                    intentOnOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(G.appContext);
                                    stackBuilder.addNextIntent(intentOnOpen);
                                    // The extra "105" reaches ActivityMain as 0, and request code
                                    // 0 keeps this PendingIntent distinct from the reminder's,
                                    // which uses 1.
                                    PendingIntent pendingIntentOnOpen = stackBuilder.getPendingIntent(0, 0);
                                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    Bitmap largeIcon = BitmapFactory.decodeResource(G.appContext.getResources(), R.mipmap.ic_not);

                                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(G.appContext, channelId);
                                    // Ongoing marks the notification as not dismissible by the
                                    // user, while auto-cancel still removes it when tapped.
                                    notificationBuilder.setOngoing(true);
                                    notificationBuilder = notificationBuilder.setSmallIcon(R.mipmap.ic_not).setAutoCancel(true);
                                    notificationBuilder.setLargeIcon(largeIcon);
                                    notificationBuilder.setContentIntent(pendingIntentOnOpen);

                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

                                        G.notificationManager.createNotificationChannel(notificationChannel);
                                    }

                                    Notification notification = notificationBuilder
                                            .setContentTitle(G.appContext.getResources().getString(R.string.new_order) + " (" + Utils.intToPersianDigits(newOrders) + ")")
                                            .setContentText(G.appContext.getResources().getString(R.string.new_order_registered))
                                            .setSound(alarmSound)
                                            .build();

                                    // The fixed id 200 makes a later new-order notification
                                    // replace the previous one, so the title shows the latest
                                    // difference rather than a running total.
                                    G.notificationManager.notify(notificationId, notification);
                                    G.vibrator.vibrate(250);

                                    // Starting an activity from a non-Activity context requires
                                    // FLAG_ACTIVITY_NEW_TASK, and without it the call throws.
                                    G.appContext.startActivity(new Intent(G.appContext, ActivityNotify.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                            });
                        }

                        // Saved after every successful parse, whether or not the count rose, so
                        // the next poll compares against this response. The server's "repeat"
                        // value becomes the new polling interval.
                        G.prefs.edit()
                                .putInt("8", currentOrdersCount)
                                .putInt("9", jsonObject.getInt("repeat"))
                                .apply();
                        retryCount = 0;

                    } catch (Exception e) {

                        // Network, parse and JSON errors all end here. From a counter of 0, the
                        // first failure schedules one retry after 30 seconds, and the second
                        // resets the counter and stops until the next matching tick.
                        Log.e("AlarmReceiver", Log.getStackTraceString(e));

                        if (retryCount < 2) {
                            G.mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pollOrders(minute);
                                }
                            }, 30 * 1000);
                        } else {
                            retryCount = 0;
                        }
                    }
                }
            }).start();

        }
    }
}
