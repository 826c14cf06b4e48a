/*
 * Static helpers. parseProduct maps a product JSON object onto a UserSettings instance, and
 * isCartAvailable checks the UserSettings held in G.cartItems. The other methods build small
 * card-style dialogs in code or post the update-install notification. Each dialog is a
 * LinearLayout card inside an untitled Dialog, sized to three quarters of the screen width. Shared
 * state comes only from G: preferences, the cart, the application context and the notification
 * manager. The unavailable dialog passes its work to SetUnavailableTask or OrderTask on a new
 * thread.
 */
package com.calvoro.buyon.criss.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatButton;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.adapter.OrderTask;
import com.calvoro.buyon.criss.adapter.ProductCategoryAdapter;
import com.calvoro.buyon.criss.fragment.FragmentPartition;
import com.calvoro.buyon.criss.fragment.SetUnavailableTask;
import com.calvoro.buyon.criss.model.Notice;
import com.calvoro.buyon.criss.model.UserSettings;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DialogHelper {

    /**
     * روند پارس کردن اطلاعات محصول ایجاد شده
     */
    public static UserSettings parseProduct(final JSONObject productObject, final boolean withCart) throws JSONException {
        // JSON keys are copied onto UserSettings fields whose names differ from the keys, e.g.
        // barcode into name and morrow into autoAccept. isCartAvailable relies on that pairing.
        // Each getInt or getString throws JSONException on a missing key, so one absent field
        // fails the whole product.
        UserSettings product = new UserSettings();
        product.orderId = productObject.getInt("id");
        product.name = productObject.getString("barcode");
        product.storeId = productObject.getInt("store_id");
        product.userId = productObject.getInt("cost_id");
        product.phone = productObject.getString("title");
        product.address = productObject.getString("desc");
        String temp = productObject.getString("img");
        // An img value starting with /s is converted by UrlUtils.convertPicofileLink. Any other
        // value is joined onto a base built from several string resources, followed by the barcode
        // stored in name and the jpg resource, so name must be set before this line.
        product.email =
                temp.startsWith("/s") ?
                        UrlUtils.convertPicofileLink(temp) :
                        (G.appContext.getResources().getString(R.string.p) +
                                G.appContext.getResources().getString(R.string.media) +
                                "." + G.appContext.getResources().getString(R.string.goodbye) +
                                G.appContext.getResources().getString(R.string.online) + "." +
                                G.appContext.getResources().getString(R.string.iran) + "/" +
                                temp + "/" + product.name +
                                G.appContext.getResources().getString(R.string.jpg));
        product.startHour = productObject.getInt("price");
        product.endMinute = productObject.getInt("fee");
        product.retryLimit = productObject.getInt("count");
        product.pageSize = productObject.getInt("limit");
        product.minRating = productObject.getInt("product_limit");
        product.endHour = productObject.getInt("discount");
        // Flags arrive as integers: exactly 1 means true, and any other value, including 2, means
        // false.
        product.notifyNew = productObject.getInt("have_discount") == 1;
        product.notifySms = productObject.getInt("available") == 1;
        product.notifyEmail = productObject.getInt("enable") == 1;
        product.autoAccept = productObject.getInt("morrow") == 1;
        product.showTips = productObject.getInt("store_available") == 1;
        // work_time arrives as a string holding a JSON array, so it is parsed a second time;
        // invalid content throws JSONException.
        product.workTimes = new JSONArray(productObject.getString("work_time"));
        product.offset = productObject.getInt("price_line");
        product.limit = productObject.getInt("shipping_store");
        // price_past and count_cart are read only when withCart is true; otherwise those fields
        // keep their initial values.
        if (withCart) {
            product.startMinute = productObject.getInt("price_past");
            product.sortOrder = productObject.getInt("count_cart");
        }
        return product;
    }

    /**
     * نمایش دیالوگ آیکونی
     */
    public static void showIconDialog(final Activity activity) {
        LinearLayout iconLayout = new LinearLayout(activity);
        TextView imageText = new TextView(activity);
        // Preference "12" picks the icon and also decides whether the dialog can be cancelled.
        // When it is false, back presses and outside taps are ignored, and nothing here dismisses
        // the dialog.
        int imageId = G.prefs.getBoolean("12", false) ? R.drawable.ic_sentiment_satisfied_black_24dp :
                R.drawable.ic_sentiment_very_dissatisfied_black_48dp;
        imageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, imageId);
        // Width is screen width / 4 * 3 in integer arithmetic, e.g. 1080 gives 270 * 3 = 810 px.
        // Dividing first truncates, so 1081 also gives 810.
        imageText.setLayoutParams(new LinearLayout.LayoutParams(Utils.getScreenWidth() / 4 * 3, LinearLayout.LayoutParams.WRAP_CONTENT));
        Utils.setBackground(imageText, Utils.createWhiteCard());
        imageText.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
        imageText.setPadding(0, Utils.dpToPx(12), 0, Utils.dpToPx(12));
        imageText.setTypeface(imageText.getTypeface(), Typeface.BOLD);
        imageText.setGravity(Gravity.CENTER);
        // Message text comes from preference "13", with app_lock as the default.
        imageText.setText(G.prefs.getString("13",activity.getString(R.string.app_lock)));
        imageText.setTextColor(Color.BLACK);
        iconLayout.addView(imageText);
        final Dialog mDialog = new Dialog(activity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(iconLayout);
        mDialog.setCancelable(G.prefs.getBoolean("12", false));
        mDialog.show();
    }

    /**
     * نمایش دیالوگ تماس
     */
    public static void showCallDialog(final Context context, String title, final String phone) {
        LinearLayout callLayout = new LinearLayout(context);
        TextView callText = new TextView(context);
        callText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_phone_black_48dp);
        callText.setLayoutParams(new LinearLayout.LayoutParams(Utils.getScreenWidth() / 4 * 3, LinearLayout.LayoutParams.WRAP_CONTENT));
        Utils.setBackground(callText, Utils.createWhiteCard());
        callText.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        callText.setPadding(0, Utils.dpToPx(12), 0, Utils.dpToPx(12));
        callText.setTypeface(callText.getTypeface(), Typeface.BOLD);
        callText.setText(context.getResources().getString(R.string.call_with) + " " + title);
        callText.setGravity(Gravity.CENTER);
        callText.setTextColor(Color.BLACK);
        callLayout.addView(callText);
        final Dialog mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(callLayout);
        mDialog.setCancelable(true);
        mDialog.show();

        // The listener is on the outer layout. Tapping the card dismisses the dialog before
        // opening the dialer with phone.
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                //درخواست بازکردن شماره گیر
                Utils.dialNumber(phone);
            }
        });
    }

    /**
     * نمایش نوتیفیکیشن دانلود نسخه جدید
     */
    public static void showUpdateNotification(final File file) {
        // Android 8.0 and later require a channel for notifications, so channel "100" is created
        // first. Repeating the call with the same id does not create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("100", "100", NotificationManager.IMPORTANCE_DEFAULT);
            G.notificationManager.createNotificationChannel(channel);
        }
        Intent redirectIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            redirectIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            redirectIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            redirectIntent.setData(FileProvider.getUriForFile(G.appContext, "com.calvoro.buyon.criss", file));
        } else {
            redirectIntent = new Intent(Intent.ACTION_VIEW);
            redirectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            redirectIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        TaskStackBuilder compatTaskStackBuilder = TaskStackBuilder.create(G.appContext);
        compatTaskStackBuilder.addNextIntent(redirectIntent);
        PendingIntent pendingIntent = compatTaskStackBuilder.getPendingIntent(1, 0);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap bitmap = BitmapFactory.decodeResource(G.appContext.getResources(), R.mipmap.ic_not);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(G.appContext, "100");
        builder.setOngoing(true);
        NotificationCompat.Builder iconBuilder = builder.setSmallIcon(R.mipmap.ic_not).setAutoCancel(true);
        iconBuilder.setLargeIcon(bitmap);
        iconBuilder.setContentIntent(pendingIntent);
        Notification source = iconBuilder.setContentTitle(G.appContext.getResources().getString(R.string.new_version)).setContentText(G.appContext.getResources().getString(R.string.install_new_version)).setSound(defaultSound).build();
        // Posting under id 100 replaces any earlier notification with that id, so repeated calls
        // leave a single notification.
        G.notificationManager.notify(100, source);
    }

    /**
     * ایجاد دیالوگ غیر موجود
     */
    public static void showUnavailableDialog(final Object ptr, final Context context, final String productName, final String category, final Notice notice, final View view, final int position) {
        //ایجاد دیالوگ
        LinearLayout dialogLayout = new LinearLayout(context);
        // Padding comes from the 24dp base: 6dp at the sides, 12dp on top and 24dp at the bottom.
        Utils.setBackground(dialogLayout, Utils.createWhiteCard());
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setGravity(Gravity.CENTER);
        int padding = Utils.dpToPx(24);
        dialogLayout.setPadding(padding / 4, padding / 2, padding / 4, padding);
        dialogLayout.setTag(false);
        //ایجاد ظاهر دیالوگ
        TextView dialogMessage = new TextView(context);
        dialogMessage.setLayoutParams(new LinearLayout.LayoutParams(Utils.getScreenWidth() / 4 * 3, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialogMessage.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        dialogMessage.setTypeface(dialogMessage.getTypeface(), Typeface.BOLD);
        dialogMessage.setText(context.getResources().getString(R.string.unavailable_product_dialog_title) +
                " " + productName + " ؟");
        dialogMessage.setGravity(Gravity.CENTER);
        dialogMessage.setPadding(0, padding / 4, 0, padding);
        dialogMessage.setTextColor(Color.BLACK);
        //ایجاد دکمه ای برای ادامه کار
        AppCompatButton btnProceed = new AppCompatButton(new ContextThemeWrapper(context, R.style.BtnRed), null);
        // Button width is six times the 24dp base, 144dp, in pixels.
        btnProceed.setLayoutParams(new ViewGroup.LayoutParams(padding * 6, ViewGroup.LayoutParams.WRAP_CONTENT));
        btnProceed.setTextAppearance(context, android.R.style.TextAppearance_Small);
        btnProceed.setTypeface(btnProceed.getTypeface(), Typeface.BOLD);
        btnProceed.setText(R.string.do_it);
        btnProceed.setGravity(Gravity.CENTER);
        btnProceed.setTextColor(Color.WHITE);
        //چیدمان ظاهر
        dialogLayout.addView(dialogMessage);
        dialogLayout.addView(btnProceed);
        //ایجاد دیالوگ موقت
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogLayout);
        dialog.setCancelable(true);
        dialog.show();
        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ptr decides the action. A FragmentPartition marks the category unavailable
                // through SetUnavailableTask; any other object is cast to ProductCategoryAdapter,
                // so callers must pass one of these two types. Each tap starts a new thread and
                // gives the task the dialog.
                if (ptr instanceof FragmentPartition) {
                    Thread syncUnavailable = new Thread(new SetUnavailableTask((FragmentPartition) ptr, category, dialog));
                    syncUnavailable.start();
                } else {
                    //ادامه روند سفارش
                    Thread syncOrder = new Thread(new OrderTask((ProductCategoryAdapter) ptr, notice.body, dialog, notice, view, position));
                    syncOrder.start();
                }
            }
        });
    }

    /**
     * آیا سبد خرید قابل دسترس است
     */
    public static boolean isCartAvailable(int dayIndex) {
        // Only a dayIndex of 0 or less is restricted. Then the cart is unavailable if any item has
        // autoAccept set, which parseProduct fills from morrow. E.g. dayIndex 0 with one such item
        // gives false, while dayIndex 1 or an empty cart gives true.
        if (dayIndex <= 0) {
            for (int i = 0; i < G.cartItems.size(); i++) {
                int productId = G.cartItems.keyAt(i);
                UserSettings product = G.cartItems.get(productId);
                if (product.autoAccept) {
                    return false;
                }
            }
        }
        return true;
    }
}
