/*
 * Shows, in a bottom sheet, whether the user and the store have each verified one order.
 * setupDialog starts loadVerifyStatus, which asks the server on a worker thread. On the main
 * thread the spinner is then replaced with two status labels. Failures retry every 5 seconds while
 * the fragment is added. When the sheet is dismissed, parentSheet is closed and
 * ActivityDeliveryMan is refreshed, but only if both flags came back true.
 */
package com.calvoro.buyon.criss.bottomSheet;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.activity.ActivityDeliveryMan;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * orderId, activity and parentSheet are package-visible fields with no setter, and callers must
 * set them before showing the sheet.
 */
public class VerifySheet extends BottomSheetDialogFragment {
    String orderId;
    /**
     * Written on the worker thread and read on the main thread and in onDismiss. Both stay false
     * until a reply parses, so an earlier dismissal leaves the parent sheet open.
     */
    private boolean userVerified, storeVerified;
    Activity activity;
    /**
     * Dismissed by onDismiss once both sides have verified, so it must be non-null by then.
     */
    BottomSheetDialogFragment parentSheet;
    private boolean canRetry = true;

    /**
     * Dismisses this fragment when the sheet reaches STATE_HIDDEN, and ignores sliding.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public final void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                VerifySheet.this.dismiss();
            }
        }

        @Override
        public final void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Sends one status request for orderId on a new thread. On success it hides progressBar and
     * adds the user and store labels to ll on the main thread. Any exception, including a missing
     * key, is logged and the whole call repeats after 5 seconds.
     */
    private void loadVerifyStatus(final LinearLayout ll, final ProgressBar progressBar) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Document doc = Jsoup.connect(ApiUrls.apiUrl)
                            .method(Connection.Method.POST)
                            .validateTLSCertificates(true)
                            .timeout(30000)
                            .followRedirects(true)
                            .data("vCode", Utils.getVersionCodeString())
                            .data("wtf", new RequestBuilder().addRandomKeyAndTimestamp()
                                    .putString("vCode", Utils.getVersionCodeString())
                                    .putString("city_id", G.prefs.getString("11", "0"))
                                    .putString("action", "order_verify_status")
                                    .putString("order_id", orderId)
                                    .toEncryptedString()).execute().parse();
                    String s = doc.body().text();
                    // If verify_user is missing, storeVerified has already been overwritten before
                    // the exception moves to the retry path.
                    storeVerified = new JSONObject(s).getBoolean("verify_store");
                    userVerified = new JSONObject(s).getBoolean("verify_user");
                    G.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            boolean storeVerified = VerifySheet.this.storeVerified;
                            boolean userVerified = VerifySheet.this.userVerified;

                            TextView user = new TextView(activity);
                            user.setCompoundDrawablesWithIntrinsicBounds(userVerified ? R.drawable.ic_done_all_white_24dp : R.drawable.ic_shopping_basket_white_24dp, 0, 0, 0);
                            // Each label is half the screen width and 48dp high. ll is vertical,
                            // so the two labels stack.
                            user.setLayoutParams(new LinearLayout.LayoutParams(Utils.getScreenWidth() / 2, Utils.dpToPx(48)));
                            user.setText(userVerified ? R.string.verify_user_done : R.string.verify_user_fail);
                            // A failed user status uses dark red, and a failed store status uses
                            // the primary color. Both use the basket icon when unverified and the
                            // double check when verified.
                            user.setTextColor(userVerified ? activity.getResources().getColor(R.color.green) : activity.getResources().getColor(R.color.red_dark_cf));
                            user.setTypeface(user.getTypeface(), Typeface.BOLD);
                            user.setGravity(Gravity.CENTER);

                            TextView shop = new TextView(activity);
                            shop.setCompoundDrawablesWithIntrinsicBounds(!storeVerified ? R.drawable.ic_shopping_basket_white_24dp : R.drawable.ic_done_all_white_24dp, 0, 0, 0);
                            shop.setLayoutParams(new LinearLayout.LayoutParams(Utils.getScreenWidth() / 2, Utils.dpToPx(48)));
                            shop.setText(storeVerified ? R.string.verify_store_done : R.string.verify_store_fail);
                            shop.setTextColor(storeVerified ? activity.getResources().getColor(R.color.green) : activity.getResources().getColor(R.color.colorPrimary));
                            shop.setTypeface(shop.getTypeface(), Typeface.BOLD);
                            shop.setGravity(Gravity.CENTER);

                            ll.addView(user);
                            ll.addView(shop);
                        }
                    });
                } catch (Exception e) {
                    canRetry = true;
                    Log.w("VerifySheet", e);
                    // Any failure, including a malformed reply, asks again after 5 seconds while the
                    // sheet is still shown.
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Polling stops once the fragment is no longer added.
                            if (isAdded())
                                loadVerifyStatus(ll, progressBar);
                        }
                    }, 5 * 1000);
                }
            }
        });
        thread.start();
    }

    @Override
    public void setupDialog(Dialog dialog, int i) {
        super.setupDialog(dialog, i);

        // Builds a status area and an acknowledge button, shows the dialog, then applies the sheet
        // callback and a full-screen peek height.
        final LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setBackgroundColor(Color.parseColor("#EEEEEE"));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout ll1 = new LinearLayout(activity);
        // The status area's height equals half the screen width.
        ll1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getScreenWidth() / 2));
        ll1.setOrientation(LinearLayout.VERTICAL);
        ll1.setGravity(Gravity.CENTER);
        ProgressBar pb1 = new ProgressBar(new ContextThemeWrapper(activity, R.style.MyCircularProgress_Default), null);
        // Called before the spinner is attached. The result is posted to the main thread, so it
        // runs after this method returns and the spinner is in place.
        loadVerifyStatus(ll1, pb1);
        ll1.addView(pb1);
        linearLayout.addView(ll1);

        LinearLayout ll2 = new LinearLayout(activity);
        ll2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(48)));
        ll2.setGravity(Gravity.CENTER);
        ll2.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        TextView textView = new TextView(activity);
        textView.setText("  " + getResources().getString(R.string.understand) + "  ");
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_thumb_up_white_24dp, 0, 0, 0);
        // The button only dismisses; the parent sheet is handled in onDismiss.
        ll2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerifySheet.this.dismiss();
            }
        });
        ll2.addView(textView);
        linearLayout.addView(ll2);

        dialog.setCancelable(true);
        dialog.setContentView(linearLayout);
        dialog.show();

        View parent = (View) linearLayout.getParent();
        final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        final CoordinatorLayout.Behavior behavior = params.getBehavior();
        // Only the callback and peek height are applied here. No hideable change or touch handling
        // is added, unlike in StoreSheet.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(bottomSheetCallback);
            ((BottomSheetBehavior) behavior).setPeekHeight(Utils.getScreenHeight());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal: the button, the back key, or the hidden-state callback.
        super.onDismiss(dialog);
        // close the parent sheet and refresh once both sides have verified the order
        if (storeVerified && userVerified) {
            // Uses the last values the worker stored. The cast needs activity to be an
            // ActivityDeliveryMan.
            parentSheet.dismiss();
            ((ActivityDeliveryMan) activity).loadDeliveryManInfo();
        }
    }

}
