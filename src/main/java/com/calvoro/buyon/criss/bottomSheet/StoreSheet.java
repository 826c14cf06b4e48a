/*
 * Shows one store order in a bottom sheet built entirely in code: a header of totals, a scrolling
 * product list, and a confirm bar. setupDialog reads the caller-set fields, builds the views and
 * starts loadProducts. loadProducts fetches the list on a worker thread and posts the row building
 * to G.mainHandler. The confirm bar sends a verify or an accept request, chosen by receivedMode at
 * tap time. On success it dismisses the sheet and asks ActivityStore to reload. canSubmit is
 * shared between the UI thread and the request threads to ignore repeated taps.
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
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.activity.ActivityStore;
import com.calvoro.buyon.criss.model.UserSettings;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.util.DialogHelper;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Bottom sheet for one store order: a header of totals, the ordered products fetched from the
 * server, and a confirm bar whose request depends on receivedMode. Callers set activity, amounts,
 * shippingCost, orderId, storeId, cartItems and payMethod before setupDialog runs. activity must be both
 * an AppCompatActivity and an ActivityStore, or the casts in the handlers throw.
 */
public class StoreSheet extends BottomSheetDialogFragment {
    /**
     * Serves as the Context for every view built here and as the host for ProductSheet and the
     * reload call. loadProducts also checks its isFinishing before retrying.
     */
    public Activity activity;
    /**
     * orderId goes into both confirm requests, and storeId only into the accept request.
     * shippingCost is compared with "0" in setupDialog, so it must be non-null by then.
     */
    public String storeId, orderId, shippingCost;
    /**
     * Sent as the cart array in the product list request.
     */
    public JSONArray cartItems;
    /**
     * Sent as a decimal string in the accept request only.
     */
    public int payMethod;
    /**
     * setupDialog reads indices 0 and 1 for the header rows. The accept request reads indices 0
     * and 2, so that path needs at least three elements.
     */
    public int[] amounts;
    /**
     * Cleared on tap and set back to true only when a request fails. Success dismisses the sheet,
     * so the flag stays false.
     */
    boolean canSubmit = true;
    /**
     * true sends the verify request, false sends the accept request. The label and icon also
     * follow it, but only as read in setupDialog.
     */
    public boolean receivedMode = true;
    /**
     * Read once in setupDialog to hide the confirm bar, so it must be set before the sheet is
     * shown.
     */
    public boolean confirmHidden = false;

    /**
     * Builds one horizontal row with 2dp padding on each side. txtObj is added first at its
     * natural width, and obj second with weight 1, so obj takes the leftover space. textStyle
     * applies only to obj, while both texts share color.
     */
    private View createRow(int textStyle, int color, String obj, String txtObj) {
        LinearLayout linearLayout = new LinearLayout(activity);
        int dp = Utils.dpToPx(2);
        linearLayout.setPadding(dp, dp, dp, dp);
        TextView txtView = new TextView(activity);
        txtView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        txtView.setTypeface(txtView.getTypeface(), textStyle);
        txtView.setTextColor(color);
        txtView.setText(obj);
        TextView textView = new TextView(activity);
        textView.setTextColor(color);
        textView.setText(txtObj);
        linearLayout.addView(textView);
        linearLayout.addView(txtView);
        return linearLayout;
    }

    /**
     * Normal-weight dark gray row, used for the cart sum and shipping rows.
     */
    private View createGrayRow(String obj, String txtObj) {
        return createRow(Typeface.NORMAL, Color.DKGRAY, obj, txtObj);
    }

    /**
     * Dismisses the fragment once the sheet reaches STATE_HIDDEN. That can only happen while the
     * touch listener in setupDialog has made the sheet hideable. Sliding is ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public final void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                StoreSheet.this.dismiss();
            }
        }

        @Override
        public final void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Fetches the order's products on a new thread. On the main thread it then hides progressBar
     * and appends one inflated row per product into a new vertical container inside ll. A failed
     * request retries the whole call after 5 seconds, and the spinner stays visible meanwhile. A
     * JSON error in the reply is only logged. Rows added before the bad element remain, and no
     * retry follows.
     */
    private void loadProducts(final LinearLayout ll, final ProgressBar progressBar) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // POST with a 30 second timeout. The action payload is built by RequestBuilder
                    // and sent as one encrypted form field, next to the plain version code.
                    // store_id is read from G.prefs here, not from the storeId field.
                    Document document = Jsoup.connect(ApiUrls.apiUrl)
                            .method(Connection.Method.POST)
                            .validateTLSCertificates(true)
                            .timeout(30000)
                            .followRedirects(true)
                            .data("vCode", Utils.getVersionCodeString())
                            .data("wtf", new RequestBuilder()
                                    .addRandomKeyAndTimestamp()
                                    .putString("vCode", Utils.getVersionCodeString())
                                    .putString("action", "store_order_product_list")
                                    .putString("city_id", G.prefs.getString("11", "0"))
                                    .putString("store_id", "" + G.prefs.getInt("6", 0))
                                    .putArray("cart", cartItems)
                                    .toEncryptedString())
                            .execute()
                            .parse();
                    // Only the body text is kept; it must parse as a JSON array below.
                    final String text = document.body().text();
                    G.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);

                            // A new container is created per successful reply, so each reply's
                            // rows are grouped under their own child of ll.
                            LinearLayout linearLayout = new LinearLayout(activity);
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            ll.addView(linearLayout);
                            try {
                                JSONArray jsonArray = new JSONArray(text);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each element is turned into text and parsed again as an
                                    // object, then handed to DialogHelper.parseProduct.
                                    final JSONObject item = new JSONObject(jsonArray.getString(i));
                                    final UserSettings product = DialogHelper.parseProduct(item, true);
                                    LayoutInflater factory = G.inflater;
                                    // The product's fields are shown as they stand: phone as the
                                    // title, startMinute as the unit price, sortOrder as the
                                    // count, and email as the image address. The fee comes
                                    // straight from the item. Both totals multiply by sortOrder: a
                                    // startMinute of 25000 with sortOrder 3 shows 75000. A fee of
                                    // 2000 shows 6000.
                                    View view = LayoutInflater.from(activity).inflate(R.layout.view_store_product, null);
                                    ((TextView) view.findViewById(R.id.txtTitle)).setText(Utils.toPersianDigits(product.phone));
                                    ((TextView) view.findViewById(R.id.txtPrice)).setText(Utils.toPersianDigits(Utils.formatDigitGroups(product.startMinute + "")) + " " + activity.getResources().getString(R.string.toman));
                                    ((TextView) view.findViewById(R.id.txtFee)).setText(Utils.toPersianDigits(Utils.formatDigitGroups(item.getString("fee"))) + " " + activity.getResources().getString(R.string.toman));
                                    ((TextView) view.findViewById(R.id.txtCounter)).setText(Utils.toPersianDigits(product.sortOrder + ""));
                                    ((TextView) view.findViewById(R.id.txtFinalPrice)).setText(Utils.formatDigitGroups(Utils.intToPersianDigits(product.startMinute * product.sortOrder)) + " " + activity.getResources().getString(R.string.toman));
                                    ((TextView) view.findViewById(R.id.txtFinalFee)).setText(Utils.formatDigitGroups(Utils.intToPersianDigits(item.getInt("fee") * product.sortOrder)) + " " + activity.getResources().getString(R.string.toman));
                                    // Glide is bound to the application context, so the image load
                                    // follows the app's lifecycle rather than this fragment's.
                                    Glide.with(G.appContext).load(product.email).into((ImageView) view.findViewById(R.id.imgProduct));
                                    linearLayout.addView(view);
                                    // A tap opens a ProductSheet for this row's product over the
                                    // current sheet. The cast needs activity to be an
                                    // AppCompatActivity.
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ProductSheet fragment = new ProductSheet().bind(activity, product);
                                            fragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), fragment.getTag());
                                        }
                                    });
                                    // Returning true consumes the long press, so it does not also
                                    // fire the tap.
                                    view.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            G.showToast("EDIT !");
                                            return true;
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                Log.getStackTraceString(e);
                            }
                        }
                    });
                } catch (final Exception e) {
                    Log.getStackTraceString(e);
                    // retry after a delay while the activity is still open
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Only the activity's state is checked, so retries keep running after
                            // this sheet is dismissed while the activity stays open.
                            if (!activity.isFinishing())
                                loadProducts(ll, progressBar);
                        }
                    }, 5000);
                }
            }
        });
        thread.start();
    }

    /**
     * Reads amounts[0], amounts[1] and shippingCost at once, so all must be set before the
     * fragment is shown. It builds the header, the product list and the confirm bar, then shows
     * the dialog and configures the sheet behavior.
     */
    @Override
    public void setupDialog(final Dialog dialog, int i) {
        super.setupDialog(dialog, i);

        final LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setBackgroundColor(Color.parseColor("#EEEEEE"));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout ll1 = new LinearLayout(activity);
        int pd = Utils.dpToPx(8);
        ll1.setPadding(pd, 0, pd, 0);
        ll1.setOrientation(LinearLayout.VERTICAL);
        ll1.setGravity(Gravity.CENTER);
        // The total row is bold black. The amounts use Persian digits with digit grouping.
        ll1.addView(createRow(Typeface.BOLD, Color.BLACK, getResources().getString(R.string.total_buy), Utils.formatDigitGroups(Utils.intToPersianDigits(amounts[0]))));
        ll1.addView(createGrayRow("جمع قیمت سبد خرید", Utils.formatDigitGroups(Utils.intToPersianDigits(amounts[1]))));
        // Only the exact string "0" shows the free-shipping label; any other value, such as "0.0",
        // is formatted as a number.
        ll1.addView(createGrayRow(getResources().getString(R.string.sending_cost), shippingCost.equals("0") ? getResources().getString(R.string.free_shipping) : Utils.formatDigitGroups(Utils.toPersianDigits(shippingCost))));
        linearLayout.addView(ll1);

        ScrollView scrollView = new ScrollView(activity);
        // Height 0 with weight 1 lets the list fill whatever the header and the 48dp bar leave.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        LinearLayout ll2 = new LinearLayout(activity);
        ll2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll2.setOrientation(LinearLayout.VERTICAL);
        ll2.setGravity(Gravity.CENTER_HORIZONTAL);
        ProgressBar pb2 = new ProgressBar(new ContextThemeWrapper(activity, R.style.MyCircularProgress_Default), null);
        ll2.addView(pb2);
        scrollView.addView(ll2);
        // Started before the scroll view is attached. The results are posted to the main thread,
        // so they are applied only after this method returns.
        loadProducts(ll2, pb2);
        linearLayout.addView(scrollView);

        final LinearLayout llFinally = new LinearLayout(activity);
        llFinally.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(48)));
        llFinally.setGravity(Gravity.CENTER);
        llFinally.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        TextView textView = new TextView(activity);
        // receivedMode is read once here for the label and icon, but the click handler reads it
        // again at tap time. Changing it after setupDialog runs changes the request sent, not the label
        // shown.
        textView.setText(receivedMode ? getResources().getString(R.string.confirm_received_money) : getResources().getString(R.string.confirm_to_prepared_order));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setCompoundDrawablesWithIntrinsicBounds(receivedMode ? R.drawable.ic_done_all_white_24dp : R.drawable.ic_shopping_basket_white_24dp, 0, 0, 0);
        // A hidden bar also takes no space, because GONE is used rather than INVISIBLE.
        llFinally.setVisibility(confirmHidden ? View.GONE : View.VISIBLE);
        llFinally.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // only one request at a time; re-enabled when a request fails
                if (canSubmit) {
                    // Cleared before the thread starts, so a second tap during the request is
                    // ignored.
                    canSubmit = false;
                    if (receivedMode) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The verify request carries only the city and the order id.
                                    Document document = Jsoup.connect(ApiUrls.apiUrl)
                                            .method(Connection.Method.POST)
                                            .validateTLSCertificates(true)
                                            .timeout(30000)
                                            .followRedirects(true)
                                            .data("vCode", Utils.getVersionCodeString())
                                            .data("wtf", new RequestBuilder()
                                                    .addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString())
                                                    .putString("action", "store_verify_order")
                                                    .putString("city_id", G.prefs.getString("11", "0"))
                                                    .putString("order_id", orderId)
                                                    .toEncryptedString())
                                            .execute()
                                            .parse();
                                    final String s = document.body().text();
                                    // A reply without a msg field throws and is handled like a
                                    // connection error, which re-enables the bar.
                                    final String message = new JSONObject(s).getString("msg");
                                    G.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On success the sheet closes, the server message is
                                            // shown with its digits converted, and the store
                                            // screen reloads. That call needs activity to be an
                                            // ActivityStore.
                                            dismiss();
                                            G.showToast(Utils.convertDigits(message, false), true);
                                            ((ActivityStore) activity).loadStoreInfo();
                                        }
                                    });
                                } catch (Exception e) {
                                    // Setting this back lets the user tap again after the error
                                    // toast.
                                    canSubmit = true;
                                    Log.getStackTraceString(e);
                                    G.showLongToast(R.string.connection_error);
                                }
                            }
                        }).start();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The accept request adds the store id, credit as amounts[2],
                                    // debt as amounts[0] minus amounts[2], and payMethod. With
                                    // amounts {50000, 45000, 20000}, it sends credit 20000 and
                                    // debt 30000.
                                    Document document = Jsoup.connect(ApiUrls.apiUrl)
                                            .method(Connection.Method.POST)
                                            .validateTLSCertificates(true)
                                            .timeout(30000)
                                            .followRedirects(true)
                                            .data("vCode", Utils.getVersionCodeString())
                                            .data("wtf", new RequestBuilder()
                                                    .addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString())
                                                    .putString("action", "store_accept_order")
                                                    .putString("city_id", G.prefs.getString("11", "0"))
                                                    .putString("order_id", orderId)
                                                    .putString("store_id", storeId)
                                                    .putString("credit", "" + amounts[2])
                                                    .putString("debt", "" + (amounts[0] - amounts[2]))
                                                    .putString("payMethod", "" + payMethod)
                                                    .toEncryptedString())
                                            .execute()
                                            .parse();
                                    final String s = document.body().text();
                                    final String message = new JSONObject(s).getString("msg");
                                    G.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismiss();
                                            G.showToast(Utils.convertDigits(message, false), true);
                                            ((ActivityStore) activity).loadStoreInfo();
                                        }
                                    });
                                } catch (Exception e) {
                                    canSubmit = true;
                                    Log.getStackTraceString(e);
                                    G.showLongToast(R.string.connection_error);
                                }
                            }
                        }).start();
                    }
                }
            }
        });
        llFinally.addView(textView);
        linearLayout.addView(llFinally);

        // Lets the back key dismiss the sheet.
        dialog.setCancelable(true);
        dialog.setContentView(linearLayout);
        dialog.show();

        // The content's parent is the sheet container that holds the CoordinatorLayout behavior.
        // It only exists after setContentView.
        View parent = (View) linearLayout.getParent();
        final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        final CoordinatorLayout.Behavior behavior = params.getBehavior();
        // instanceof already rejects null. With any other behavior, the callback, the
        // setPeekHeight call and the touch handling are all skipped.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(bottomSheetCallback);
            ((BottomSheetBehavior) behavior).setPeekHeight(Utils.getScreenHeight());
            ((BottomSheetBehavior) behavior).setHideable(false);
            // Above, peek height is set to the full screen height, so the sheet opens fully, and
            // hideable starts false. This listener then toggles hideable on every touch that
            // reaches the content root.
            linearLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // hideable is true while the gesture is down or moving and false only on
                    // ACTION_UP. A cancelled gesture leaves it true.
                    int action = event.getAction();
                    ((BottomSheetBehavior) behavior).setHideable(action != MotionEvent.ACTION_UP);
                    // Consumes every event that reaches the root, so the listener keeps receiving
                    // the rest of the gesture.
                    return true;
                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Adds nothing to the superclass dismissal.
        super.onDismiss(dialog);

    }

}
