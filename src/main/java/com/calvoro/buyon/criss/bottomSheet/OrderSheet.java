/*
 * Shows one order in a full-height bottom sheet: the customer's address or a notice, the shipping
 * cost and delivery note, a product list fetched from the server, and an action bar at the bottom.
 * The caller fills the public fields before showing the sheet, and setupDialog reads them to build
 * the views. Texts, visibility and click behavior depend on whether the host activity is
 * ActivityDeliveryMan or ActivityOrderList. Each server call runs on a new thread as a POST built
 * with RequestBuilder, and views are touched only inside Runnables posted to G.mainHandler. For a
 * delivery man who owns the order, a long press on a product opens a price and count editor; on
 * success editOrder rewrites cartItems, reloads the list, and sets orderEdited so that onDismiss
 * refreshes the host activity.
 */
package com.calvoro.buyon.criss.bottomSheet;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.activity.ActivityDeliveryMan;
import com.calvoro.buyon.criss.activity.ActivityGoogleMap;
import com.calvoro.buyon.criss.activity.ActivityOrderList;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.model.UserSettings;
import com.calvoro.buyon.criss.util.DialogHelper;
import com.calvoro.buyon.criss.util.PermissionHelper;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * The sheet is built in code inside setupDialog, not inflated in onCreateView. It closes when a
 * submit request succeeds, when it is dragged to the hidden state, or when the dialog is
 * cancelled.
 */
public class OrderSheet extends BottomSheetDialogFragment {

    /**
     * Host activity. It must be set before the sheet is shown, because setupDialog, the worker
     * threads and the casts in the click handlers all read it. Its class decides which branches
     * run throughout the sheet.
     */
    public Activity activity;
    /**
     * Address fields read by position: 0 name, 1 mobile, 2 and 3 the two landline parts, 4 postal
     * code, 5 street address, 6 "lat,lng", 8 and 9 the city line, and 10 a flag compared with
     * "true". The last entry is the shipping cost. The list needs at least 11 entries or the index
     * reads throw.
     */
    public ArrayList<String> addressParts;
    /**
     * Sent as the "cart" array when loading products. Each object's "id" is matched against an
     * edited product id, and editOrder replaces matched entries in place so the next load shows
     * the edited price and count.
     */
    public JSONArray cartItems;
    /**
     * Shown in the header and sent as order_id by the process, verify and edit requests; the
     * product list request does not send it.
     */
    public String orderId;
    /**
     * Shown in small grey text under the shipping cost, with its digits converted to Persian.
     */
    public String deliveryNote;
    /**
     * Shows the bottom action bar and picks the notice text for hosts that don't see the address.
     * For an ActivityOrderList host, the bar's visibility is decided by canVerify and verified
     * instead.
     */
    public boolean orderProvided = false;
    /**
     * When true, a long press on a product does not open the editor and shows the
     * cant_edit_done_order toast.
     */
    public boolean orderDone = false;
    /**
     * Compared with the integer stored under preference key "7", which is the value the requests
     * send as deliveryman_id. A match routes the bar click to VerifySheet and allows product
     * edits. A value above zero, together with canVerify, switches the bar to its done label and
     * icon.
     */
    public int deliverymanId;
    /**
     * Blocks a second process or verify request while one is running. It is cleared before the
     * thread starts and set back to true only on failure, because success dismisses the sheet.
     */
    boolean canSubmit = true;
    /**
     * For a delivery man host, this shows the address and delivery note and lets the owner open
     * VerifySheet. For an order list host, it shows the bar unless verified is set.
     */
    public boolean canVerify = true;
    /**
     * Only read for an ActivityOrderList host, where true hides the verify bar.
     */
    public boolean verified = false;
    /**
     * Set on the UI side after a successful edit. onDismiss reads it to decide whether the
     * delivery man screen must reload.
     */
    boolean orderEdited = false;

    /**
     * Builds the header, address block, scrolling body and action bar, then shows the dialog and
     * tunes its BottomSheetBehavior. The layout is built from the public fields, so they must be
     * set before show is called.
     */
    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        Resources resources = getResources();

        // Root column. Its children are added in this order: order id header, address block,
        // weighted scroll view, and action bar.
        LinearLayout layout = new LinearLayout(activity);
        layout.setBackgroundColor(Color.parseColor("#EEEEEE"));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView txtOrderId = new TextView(activity);
        txtOrderId.setTypeface(txtOrderId.getTypeface(), Typeface.BOLD);
        txtOrderId.setTextColor(resources.getColor(R.color.colorPrimary));
        txtOrderId.setPadding(Utils.dpToPx(16), Utils.dpToPx(8), Utils.dpToPx(16), 0);
        // Header reads the order_number string, " : ", the order id in Persian digits, then "#".
        txtOrderId.setText(resources.getString(R.string.order_number) + " : " + Utils.toPersianDigits(orderId) + "#");
        layout.addView(txtOrderId);

        layout.addView(createAddressView());

        ScrollView scrollView = new ScrollView(activity);
        // Width -1 matches the parent; height 0 with weight 1 makes the scroll view take whatever
        // height remains between the address block and the action bar.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
        // Children of this column keep a fixed order: 0 shipping text, 1 delivery note, 2 progress
        // spinner, 3 the product list that loadProducts appends. editOrder removes index 3 on that
        // basis, so adding a view above the spinner would break the reload.
        final LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // Spinner stays visible until a product load succeeds. A failed load is retried, so it can
        // spin for several rounds.
        final ProgressBar pgProducts = new ProgressBar(new ContextThemeWrapper(activity, R.style.MyCircularProgress_Default), null);

        TextView txtShippingPrice = new TextView(activity);
        txtShippingPrice.setGravity(Gravity.CENTER);
        txtShippingPrice.setTextColor(Color.LTGRAY);
        // Takes the last address entry as the shipping cost. "0" shows the free_shipping string;
        // any other value, for example "15000", shows sending_cost, a space, the digits converted
        // to Persian and grouped, a space, and the toman string.
        txtShippingPrice.setText(addressParts.get(addressParts.size() - 1).equals("0") ? resources.getString(R.string.free_shipping) :
                resources.getString(R.string.sending_cost) + " " + Utils.formatDigitGroups(Utils.toPersianDigits(addressParts.get(addressParts.size() - 1))) + " "
                        + resources.getString(R.string.toman));
        // Delivery men never see the shipping cost line.
        if (activity instanceof ActivityDeliveryMan)
            txtShippingPrice.setVisibility(View.GONE);
        linearLayout.addView(txtShippingPrice);

        TextView txtDeliveryNote = new TextView(activity);
        txtDeliveryNote.setGravity(Gravity.CENTER);
        txtDeliveryNote.setTextColor(Color.LTGRAY);
        txtDeliveryNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        txtDeliveryNote.setText(Utils.toPersianDigits(deliveryNote));
        // Hidden only when the host is ActivityDeliveryMan and canVerify is false; it is shown in
        // every other case, including any other host.
        txtDeliveryNote.setVisibility(!(activity instanceof ActivityDeliveryMan && !canVerify) ?
                View.VISIBLE : View.GONE);
        linearLayout.addView(txtDeliveryNote);

        linearLayout.addView(pgProducts);
        scrollView.addView(linearLayout);

        // The load is started before the scroll view is attached. Results arrive later through the
        // posted Runnable, which appends to linearLayout.
        loadProducts(linearLayout, pgProducts);

        layout.addView(scrollView);

        LinearLayout llVerify = new LinearLayout(activity);
        // Bar is 48dp tall and spans the width, tinted with the primary color.
        llVerify.setLayoutParams(new LinearLayout.LayoutParams(-1, Utils.dpToPx(48)));
        llVerify.setGravity(Gravity.CENTER);
        llVerify.setBackgroundColor(resources.getColor(R.color.colorPrimary));

        TextView txtVerify = new TextView(activity);
        // With canVerify and a deliverymanId above zero, the bar reads verify_done_order with the
        // done-all icon. Otherwise it reads accept_order with the basket icon.
        txtVerify.setText(resources.getString((canVerify && deliverymanId > 0) ? R.string.verify_done_order : R.string.accept_order));
        txtVerify.setGravity(Gravity.CENTER);
        txtVerify.setTextColor(Color.WHITE);
        txtVerify.setTypeface(txtVerify.getTypeface(), Typeface.BOLD);
        txtVerify.setCompoundDrawablesWithIntrinsicBounds((canVerify && deliverymanId > 0) ? R.drawable.ic_done_all_white_24dp :
                R.drawable.ic_shopping_basket_white_24dp, 0, 0, 0);
        // Default visibility follows orderProvided; the ActivityOrderList branch below overrides
        // both label and visibility.
        llVerify.setVisibility(orderProvided ? View.VISIBLE : View.GONE);

        // The order list screen uses the bar only to confirm receipt. It shows while canVerify is
        // true and the order isn't yet verified.
        if (activity instanceof ActivityOrderList) {
            txtVerify.setText(resources.getString(R.string.verify_order_received));
            txtVerify.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done_all_white_24dp, 0, 0, 0);
            llVerify.setVisibility(canVerify && !verified ? View.VISIBLE : View.GONE);
        }
        // Click routing: a delivery man who owns the order opens VerifySheet, or gets
        // must_prepare_order when canVerify is false. A delivery man who doesn't own it sends
        // process_order. Any other host sends user_verify_order. The two request paths are guarded
        // by canSubmit.
        llVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof ActivityDeliveryMan) {
                    // Ownership check against the stored id. The -1 default never equals a
                    // positive deliverymanId, so an empty preference falls through to the
                    // process_order path.
                    if (deliverymanId == G.prefs.getInt("7", -1)) {
                        if (canVerify) {
                            // VerifySheet gets this sheet as parentSheet, along with the same
                            // activity and order id.
                            VerifySheet verifySheet = new VerifySheet();
                            verifySheet.activity = activity;
                            verifySheet.orderId = orderId;
                            verifySheet.parentSheet = OrderSheet.this;
                            verifySheet.show(((AppCompatActivity) activity).getSupportFragmentManager(), verifySheet.getTag());
                        } else
                            G.showLongToast(R.string.must_prepare_order);
                    } else if (canSubmit) {
                        // Cleared before the thread starts, so a second tap during the request
                        // does nothing.
                        canSubmit = false;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // POST with TLS certificate checks, a 30 second timeout and
                                    // redirects followed. The plain vCode field goes with the
                                    // "wtf" field, which carries the RequestBuilder payload with a
                                    // random key, timestamp, action process_order, the preference
                                    // "11" city id, the stored delivery man id and the order id.
                                    String response = Jsoup.connect(ApiUrls.apiUrl)
                                            .method(Connection.Method.POST)
                                            .validateTLSCertificates(true)
                                            .timeout(30 * 1000)
                                            .followRedirects(true)
                                            .data("vCode", Utils.getVersionCodeString())
                                            .data("wtf", new RequestBuilder().addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString())
                                                    .putString("action", "process_order").putString("city_id", G.prefs.getString("11", "0"))
                                                    .putString("deliveryman_id", "" + G.prefs.getInt("7", -1))
                                                    .putString("order_id", orderId)
                                                    .toEncryptedString())
                                            .execute()
                                            .parse().body().text();

                                    // The reply body text must be a JSON object with "msg". A
                                    // missing key or non-JSON reply throws and is handled like a
                                    // network failure.
                                    final String message = new JSONObject(response).getString("msg");
                                    G.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Dismissing first and then calling
                                            // loadDeliveryManInfo lets the host list show the
                                            // order's new state. The cast holds because this
                                            // branch only runs for ActivityDeliveryMan.
                                            dismiss();
                                            G.showToast(Utils.convertDigits(message, false), true);
                                            ((ActivityDeliveryMan) activity).loadDeliveryManInfo();
                                        }
                                    });
                                } catch (Exception ex) {
                                    // Only a failure re-enables the bar, so the user can tap again
                                    // after the connection_error toast.
                                    canSubmit = true;
                                    Log.getStackTraceString(ex);
                                    G.showLongToast(R.string.connection_error);
                                }
                            }
                        }).start();
                    }
                } else if (canSubmit) {
                    // Every host other than ActivityDeliveryMan lands here and sends
                    // user_verify_order for this order.
                    canSubmit = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Same request setup as the process_order call, but without
                                // deliveryman_id.
                                String response = Jsoup.connect(ApiUrls.apiUrl)
                                        .method(Connection.Method.POST)
                                        .validateTLSCertificates(true)
                                        .timeout(30 * 1000)
                                        .followRedirects(true)
                                        .data("vCode", Utils.getVersionCodeString())
                                        .data("wtf", new RequestBuilder().addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString())
                                                .putString("action", "user_verify_order").putString("city_id", G.prefs.getString("11", "0"))
                                                .putString("order_id", orderId)
                                                .toEncryptedString())
                                        .execute()
                                        .parse().body().text();

                                // The server message is shown as a toast after dismissing, then
                                // loadOrders is called on the host cast to ActivityOrderList.
                                final String message = new JSONObject(response).getString("msg");
                                G.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismiss();
                                        G.showToast(Utils.convertDigits(message, false), true);
                                        ((ActivityOrderList) activity).loadOrders();
                                    }
                                });
                            } catch (Exception ex) {
                                // Re-arms the bar after a failed verify request so it can be
                                // retried by hand.
                                canSubmit = true;
                                Log.getStackTraceString(ex);
                                G.showLongToast(R.string.connection_error);
                            }
                        }
                    }).start();
                }
            }
        });

        llVerify.addView(txtVerify);
        layout.addView(llVerify);

        // The dialog must hold the layout before the behavior lookup below, since the layout's
        // parent is only known once setContentView has placed it inside the sheet container.
        dialog.setCancelable(true);
        dialog.setContentView(layout);
        dialog.show();

        // The cast expects the layout's parent to carry CoordinatorLayout.LayoutParams, which the
        // design library's bottom sheet container provides. The instanceof check also rules out
        // null.
        final CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams)
                ((View) layout.getParent()).getLayoutParams()).getBehavior();
        // Peek height is set to the full screen height so the sheet opens at full height. The
        // sheet starts non-hideable; the touch listener below makes it hideable only while a
        // finger is down or moving, and stateCallback dismisses it once it reaches STATE_HIDDEN.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(stateCallback);
            ((BottomSheetBehavior) behavior).setPeekHeight(Utils.getScreenHeight());
            ((BottomSheetBehavior) behavior).setHideable(false);
            // Each event sets hideable to true unless it is ACTION_UP. Lifting the finger
            // therefore turns hiding off again.
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ((BottomSheetBehavior) behavior).setHideable(event.getAction() != MotionEvent.ACTION_UP);
                    // Returning true claims the whole gesture for the root layout, which keeps
                    // ACTION_UP arriving here so hideable gets reset.
                    return true;
                }
            });
        }
    }

    /**
     * Builds the address block from addressParts for hosts that may see it, or a one-line notice
     * for others. It also wires the map and dial actions.
     */
    private LinearLayout createAddressView() {
        LinearLayout llMain = new LinearLayout(activity);
        llMain.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT));

        // Reuses the shared view_address layout; its selection, remove and edit controls are
        // hidden further down.
        View addressView = G.inflater.from(activity).inflate(R.layout.view_address, null);
        addressView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((TextView) addressView.findViewById(R.id.txtName)).setText(Utils.toPersianDigits(addressParts.get(0)));

        // Each labelled line passes through Utils.setColoredLabel with black, and all values have
        // their digits converted to Persian first.
        Utils.setColoredLabel((TextView) addressView.findViewById(R.id.txtCellularPhone),
                getResources().getString(R.string.phone_cellular) + ": " + Utils.toPersianDigits(addressParts.get(1))
                , Color.BLACK);
        // Landline shows entry 3, " - ", then entry 2.
        Utils.setColoredLabel((TextView) addressView.findViewById(R.id.txtLandLinePhone),
                getResources().getString(R.string.phone_landline) + ": "
                        + Utils.toPersianDigits(addressParts.get(3) + " - " + addressParts.get(2)), Color.BLACK);
        Utils.setColoredLabel((TextView) addressView.findViewById(R.id.txtPostalCode),
                getResources().getString(R.string.postal_code) + ": " + Utils.toPersianDigits(addressParts.get(4)), Color.BLACK);
        ((TextView) addressView.findViewById(R.id.txtAddress)).setText(Utils.toPersianDigits(addressParts.get(5)));
        // City line shows entry 8, " - ", then entry 9 after the address label.
        Utils.setColoredLabel((TextView) addressView.findViewById(R.id.txtCity),
                getResources().getString(R.string.address) + ": "
                        + Utils.toPersianDigits(addressParts.get(8) + " - " + addressParts.get(9)), Color.BLACK);

        // When entry 10 is "true", the order list host marks the mobile number with a
        // visibility-off icon, while the delivery man host hides the mobile line entirely.
        if (activity instanceof ActivityOrderList) {
            if (addressParts.get(10).equals("true"))
                ((TextView) addressView.findViewById(R.id.txtCellularPhone)).
                        setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_visibility_off_black_24dp, 0, 0, 0);
        } else if (activity instanceof ActivityDeliveryMan) {
            if (addressParts.get(10).equals("true"))
                addressView.findViewById(R.id.txtCellularPhone).setVisibility(View.GONE);
        }

        // Split once when the block is built, but parsed only on click. Without a comma,
        // coordinate[1] throws at click time; for example "35.7,51.4" becomes LatLng(35.7, 51.4).
        final String[] coordinate = addressParts.get(6).split(",");
        addressView.findViewById(R.id.btnLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map opens only after coarse location permission is granted. A denial shows a
                // toast and stays in the sheet.
                PermissionHelper.requestPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION,
                        new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                ArrayList<LatLng> coordinates = new ArrayList<>();
                                coordinates.add(new LatLng(Double.parseDouble(coordinate[0]),
                                        Double.parseDouble(coordinate[1])));
                                // ActivityGoogleMap receives a one-element LatLng list under the
                                // extra key "102".
                                startActivity(new Intent(activity, ActivityGoogleMap.class)
                                        .putExtra("102", coordinates));
                            }

                            @Override
                            public void onDenied() {
                                G.showShortToast(R.string.permission_require_location);
                            }
                        });
            }
        });

        // One listener per phone line. The switch uses the id captured from the loop to choose
        // which entry to dial.
        for (int id : new int[]{R.id.txtCellularPhone, R.id.txtLandLinePhone})
            addressView.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (id) {
                        case R.id.txtCellularPhone:
                            Utils.dialNumber(addressParts.get(1));
                            break;
                        case R.id.txtLandLinePhone:
                            // Dials only entry 3, the first part of the landline text, and not
                            // entry 2.
                            Utils.dialNumber(addressParts.get(3));
                            break;
                    }
                }
            });

        // The shared address layout has selection, remove and edit controls that have no use
        // inside an order.
        addressView.findViewById(R.id.chkSelect).setVisibility(View.GONE);
        addressView.findViewById(R.id.imgRemove).setVisibility(View.GONE);
        addressView.findViewById(R.id.imgEdit).setVisibility(View.GONE);

        TextView txtCanSubmit = new TextView(activity);
        txtCanSubmit.setPadding(Utils.dpToPx(8), 0, Utils.dpToPx(8), 0);
        // The notice reads showing_address_after_provide_order when orderProvided is true and
        // can_accept_order_deliver_day otherwise.
        txtCanSubmit.setText(orderProvided ? R.string.showing_address_after_provide_order
                : R.string.can_accept_order_deliver_day);
        txtCanSubmit.setGravity(Gravity.CENTER);

        // The address is shown to ActivityOrderList hosts and to ActivityDeliveryMan hosts with
        // canVerify. Every other case gets the notice instead.
        llMain.addView(activity instanceof ActivityOrderList ? addressView : (activity instanceof ActivityDeliveryMan &&
                canVerify) ? addressView : txtCanSubmit);
        return llMain;
    }

    /**
     * Fetches the product rows for cartItems on a worker thread and appends them as a new column
     * at index 3 of linearLayout. Any exception outside the JSON parsing reschedules the whole
     * load 5 seconds later.
     */
    private void loadProducts(final LinearLayout linearLayout, final ProgressBar pgProducts) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Action order_product_list sends the current cartItems array. After an edit,
                    // this array already holds the new price and count.
                    final String response = Jsoup.connect(ApiUrls.apiUrl)
                            .method(Connection.Method.POST)
                            .validateTLSCertificates(true)
                            .timeout(30 * 1000)
                            .followRedirects(true)
                            .data("vCode", Utils.getVersionCodeString())
                            .data("wtf", new RequestBuilder().addRandomKeyAndTimestamp()
                                    .putString("vCode", Utils.getVersionCodeString())
                                    .putString("action", "order_product_list").putString("city_id", G.prefs.getString("11", "0"))
                                    .putArray("cart", cartItems).toEncryptedString())
                            .execute()
                            .parse().body().text();

                    // Views are built only inside this posted Runnable, not on the worker thread.
                    G.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pgProducts.setVisibility(View.GONE);

                            LinearLayout productsRoot = new LinearLayout(activity);
                            productsRoot.setOrientation(LinearLayout.VERTICAL);
                            // Added even when parsing fails below, so there is always a view at
                            // index 3 for editOrder to remove.
                            linearLayout.addView(productsRoot);

                            try {
                                // The reply must be a JSON array. Each element is read as a string
                                // and parsed again into an object.
                                JSONArray products = new JSONArray(response);
                                for (int i = 0; i < products.length(); i++) {
                                    final JSONObject json = new JSONObject(products.getString(i));
                                    // DialogHelper.parseProduct fills a UserSettings whose fields
                                    // are reused here. phone is the title text, startMinute the
                                    // unit price, sortOrder the count, email the image source, and
                                    // orderId the product id sent by editOrder.
                                    final UserSettings user = DialogHelper.parseProduct(json, true);
                                    new StringBuilder().append(user.orderId).append(" | ").append(user.startHour).append(" | ").append(user.startMinute
                                    ).append(" | ").append(user.sortOrder).append(" | ").append(user.sortOrder * user.startMinute);

                                    // Reuses the cart row layout with its quantity and remove
                                    // controls hidden, so the row is read-only.
                                    final View view = G.inflater.from(activity).inflate(R.layout.adapter_cart, null);
                                    view.findViewById(R.id.lytQuantity).setVisibility(View.GONE);
                                    view.findViewById(R.id.lytRemove).setVisibility(View.GONE);

                                    // Delivery men see the product's "name" field, ": ", then the
                                    // phone field; other hosts see only the phone field. The text
                                    // is colored red through setColoredLabel.
                                    Utils.setColoredLabel((TextView) view.findViewById(R.id.txtTitle),
                                            Utils.toPersianDigits(activity instanceof ActivityDeliveryMan ?
                                                    json.getString("name") + ": " + user.phone : user.phone), Color.RED);
                                    ((TextView) view.findViewById(R.id.txtPrice)).setText(Utils.toPersianDigits(Utils.formatDigitGroups("" + user.startMinute))
                                            + " " + activity.getResources().getString(R.string.toman));
                                    ((TextView) view.findViewById(R.id.txtCounter)).setText(Utils.toPersianDigits("" + user.sortOrder));
                                    ((TextView) view.findViewById(R.id.txtFinalPrice)).setText(Utils.formatDigitGroups(
                                            Utils.intToPersianDigits(user.sortOrder * user.startMinute)) + " " +
                                            activity.getResources().getString(R.string.toman));
                                    // Glide loads the email field as the image source, bound to
                                    // the application context rather than the activity.
                                    Glide.with(G.appContext).load(user.email)
                                            .into((ImageView) view.findViewById(R.id.imgProduct));

                                    productsRoot.addView(view);

                                    // Only delivery men get the map link on the title and the
                                    // long-press editor.
                                    if (activity instanceof ActivityDeliveryMan) {
                                        // Each product carries its own "location" as "lat,lng".
                                        // Tapping the title opens ActivityGoogleMap at that point,
                                        // as the address button does.
                                        final String[] coordinate = json.getString("location").split(",");
                                        view.findViewById(R.id.txtTitle).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ArrayList<LatLng> coordinates = new ArrayList<>();
                                                coordinates.add(new LatLng(Double.parseDouble(coordinate[0]),
                                                        Double.parseDouble(coordinate[1])));
                                                startActivity(new Intent(activity, ActivityGoogleMap.class)
                                                        .putExtra("102", coordinates));
                                            }
                                        });
                                        // Long press opens a small dialog to change this product's
                                        // price and count in the order.
                                        view.setOnLongClickListener(new View.OnLongClickListener() {
                                            @Override
                                            public boolean onLongClick(View v) {
                                                // Editing is allowed only while the order isn't done
                                                // and the stored id matches deliverymanId. Otherwise
                                                // a toast explains why.
                                                if (!orderDone && deliverymanId == G.prefs.getInt("7", -1)) {
                                                    final Activity activity = OrderSheet.this.activity;
                                                    // Base unit for spacing. The dialog padding is a
                                                    // third of it, about 8dp, and each field gets twice
                                                    // it on the sides and half of it above and below.
                                                    final int scale = Utils.dpToPx(24);
                                                    final LinearLayout layout = new LinearLayout(activity);
                                                    // Width is four thirds of the screen width; for a
                                                    // 1080 px screen that is 1440 px.
                                                    layout.setLayoutParams(new LinearLayout.LayoutParams(Utils.getScreenWidth() * 4 / 3,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT));
                                                    layout.setOrientation(LinearLayout.VERTICAL);
                                                    layout.setGravity(Gravity.CENTER_HORIZONTAL);
                                                    layout.setPadding(scale / 3, scale / 3, scale / 3, scale / 3);

                                                    TextView txtOrderId = new TextView(activity);
                                                    // Order line is half the screen width and shows the
                                                    // order label with the id and, on a second line, the
                                                    // product's phone field.
                                                    txtOrderId.setLayoutParams(new LinearLayout.LayoutParams(Utils.getScreenWidth() / 2,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT));
                                                    txtOrderId.setTypeface(txtOrderId.getTypeface(), Typeface.BOLD);
                                                    txtOrderId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                                    txtOrderId.setText(Utils.toPersianDigits(getString(R.string.order)
                                                            + ": " + orderId + "\n" + user.phone));
                                                    txtOrderId.setGravity(Gravity.CENTER);

                                                    LinearLayout layout2 = new LinearLayout(activity);
                                                    layout2.setOrientation(LinearLayout.VERTICAL);

                                                    final AppCompatEditText edtPrice = new AppCompatEditText(
                                                            new ContextThemeWrapper(activity, R.style.MyEditText_Red));
                                                    final AppCompatEditText edtCount = new AppCompatEditText(
                                                            new ContextThemeWrapper(activity, R.style.MyEditText_Red));
                                                    // Builds two rows, one per field. Each row has the
                                                    // field at weight 0.7 followed by its label at
                                                    // weight 0.3, and the label is child 1 of the row.
                                                    for (final AppCompatEditText edtField : new AppCompatEditText[]{edtPrice, edtCount}) {
                                                        LinearLayout layout3 = new LinearLayout(activity);

                                                        TextView txt = new TextView(activity);
                                                        txt.setLayoutParams(new LinearLayout.LayoutParams(0,
                                                                LinearLayout.LayoutParams.WRAP_CONTENT, 0.3F));
                                                        txt.setTypeface(txt.getTypeface(), Typeface.BOLD);
                                                        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                                                        txt.setGravity(Gravity.CENTER);

                                                        edtField.setLayoutParams(new LinearLayout.LayoutParams(0,
                                                                LinearLayout.LayoutParams.WRAP_CONTENT, 0.7F));
                                                        // Input is capped at 8 characters.
                                                        edtField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                                                        edtField.setTextAppearance(activity, android.R.style.TextAppearance_Small);
                                                        edtField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                                        edtField.setInputType(InputType.TYPE_CLASS_NUMBER);
                                                        // Accepts ASCII and Persian digits plus "-", so the
                                                        // normalization below has to convert Persian digits.
                                                        edtField.setKeyListener(DigitsKeyListener.getInstance("0123456789-۰۱۲۳۴۵۶۷۸۹"));
                                                        edtField.setPadding(2 * scale, scale / 2, 2 * scale, scale / 2);
                                                        edtField.setHintTextColor(Color.LTGRAY);
                                                        edtField.setTypeface(Typeface.DEFAULT);
                                                        edtField.setGravity(Gravity.CENTER);
                                                        edtField.setHint("۰۹۱۲۳۴۵۶۷۸۹");
                                                        edtField.setSingleLine(true);
                                                        // Both hint and text start from the current values:
                                                        // the price grouped in Persian digits, the count in
                                                        // plain Persian digits.
                                                        edtField.setHint(edtField == edtPrice ? Utils.formatDigitGroups(Utils.intToPersianDigits(user.startMinute)) :
                                                                Utils.intToPersianDigits(user.sortOrder));
                                                        edtField.setText(edtField == edtPrice ? Utils.formatDigitGroups(Utils.intToPersianDigits(user.startMinute)) :
                                                                Utils.intToPersianDigits(user.sortOrder));

                                                        txt.setText(edtField == edtPrice ? R.string.price : R.string.count);
                                                        // The second argument is true only for the price
                                                        // field.
                                                        Utils.addNumberFormatting(edtField, edtField == edtPrice);

                                                        layout3.addView(edtField);
                                                        layout3.addView(txt);
                                                        layout2.addView(layout3);
                                                    }

                                                    // Borderless red-styled button using the primary
                                                    // color for its text.
                                                    AppCompatButton btnRecord = new AppCompatButton(new ContextThemeWrapper(activity, R.style.BtnRedNoBorder),
                                                            null, android.R.attr.borderlessButtonStyle);
                                                    btnRecord.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT));
                                                    btnRecord.setTextAppearance(activity, android.R.style.TextAppearance_Small);
                                                    btnRecord.setTextColor(OrderSheet.this.getResources().getColor(R.color.colorPrimary));
                                                    btnRecord.setText(R.string.record_changes);
                                                    btnRecord.setTypeface(Typeface.SERIF);
                                                    btnRecord.setGravity(Gravity.CENTER);

                                                    // INVISIBLE rather than GONE keeps the spinner's
                                                    // space reserved, so the button doesn't jump when it
                                                    // appears.
                                                    final ProgressBar pgRecord = new ProgressBar(new ContextThemeWrapper(activity,
                                                            R.style.MyCircularProgress_Default), null, android.R.attr.progressBarStyleSmall);
                                                    pgRecord.setVisibility(View.INVISIBLE);

                                                    layout.addView(txtOrderId);
                                                    layout.addView(layout2);
                                                    layout.addView(pgRecord);
                                                    layout.addView(btnRecord);

                                                    // Plain dialog without a title, holding the built
                                                    // column. It is cancelable until a save starts.
                                                    final Dialog dialog = new Dialog(activity);
                                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                    dialog.setContentView(layout);
                                                    dialog.setCancelable(true);
                                                    dialog.show();

                                                    // Saving locks the dialog and hands the product id,
                                                    // price and count to editOrder, which dismisses the
                                                    // dialog when the server replies.
                                                    btnRecord.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // Both fields must be non-empty; otherwise
                                                            // enter_price_count is shown and nothing is sent.
                                                            if (!edtPrice.getText().toString().isEmpty() && !edtCount.getText().toString().isEmpty()) {
                                                                edtPrice.setEnabled(false);
                                                                edtCount.setEnabled(false);
                                                                // Fields, labels and cancel are disabled so nothing
                                                                // changes while the request is in flight. Lines
                                                                // below reach each label as child 1 of its field's
                                                                // row.
                                                                dialog.setCancelable(false);

                                                                pgRecord.setVisibility(View.VISIBLE);
                                                                ((LinearLayout) edtPrice.getParent()).getChildAt(1).setEnabled(false);
                                                                ((LinearLayout) edtCount.getParent()).getChildAt(1).setEnabled(false);

                                                                // Removes every "." and converts the digits with
                                                                // Utils.convertDigits(..., true) before sending.
                                                                final String normalizedPrice = Utils.convertDigits
                                                                        (edtPrice.getText().toString().replace(".", ""), true);
                                                                final String normalizedCount = Utils.convertDigits
                                                                        (edtCount.getText().toString().replace(".", ""), true);
                                                                // user.orderId from parseProduct is sent as the
                                                                // product id.
                                                                editOrder(dialog, linearLayout, pgProducts,
                                                                        new String[]{"" + user.orderId, normalizedPrice, normalizedCount});
                                                            } else
                                                                G.showShortToast(R.string.enter_price_count);
                                                        }
                                                    });

                                                    // Returning true consumes the long press, so no
                                                    // click follows it.
                                                    return true;
                                                } else {
                                                    // A done order shows cant_edit_done_order. Otherwise
                                                    // the caller doesn't own the order and sees
                                                    // cant_edit_free_order.
                                                    G.showLongToast(orderDone ? R.string.cant_edit_done_order
                                                            : R.string.cant_edit_free_order);
                                                    // Returning false leaves the long press unconsumed.
                                                    return false;
                                                }
                                            }
                                        });
                                    }

                                    // A tap anywhere but the delivery man's title link opens
                                    // ProductSheet for this product.
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ProductSheet sheet = new ProductSheet().bind(activity, user);
                                            sheet.show(((AppCompatActivity) activity).getSupportFragmentManager(), sheet.getTag());
                                        }
                                    });
                                }
                            } catch (JSONException ex) {
                                Log.getStackTraceString(ex);
                            }
                        }
                    });

                } catch (Exception ex) {
                    // Network or request errors retry the same load after 5 seconds while keeping
                    // the spinner visible.
                    Log.getStackTraceString(ex);
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Stops retrying once the host activity is finishing.
                            if (!activity.isFinishing())
                                loadProducts(linearLayout, pgProducts);
                        }
                    }, 5 * 1000);
                }
            }
        }).start();
    }

    // values holds product id, price and count; on failure the request is retried after 5 seconds
    private void editOrder(final Dialog dialog, final LinearLayout linearLayout, final ProgressBar pgProducts,
                           final String[] values) {
        // Worker thread for the edit request. On success it updates cartItems and reloads the
        // list; on a refused edit it only closes the dialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Action edit_order sends the stored delivery man id, the order id, and the
                    // product id, price and count from values.
                    String response = Jsoup.connect(ApiUrls.apiUrl)
                            .method(Connection.Method.POST)
                            .validateTLSCertificates(true)
                            .timeout(30 * 1000)
                            .followRedirects(true)
                            .data("vCode", Utils.getVersionCodeString())
                            .data("wtf", new RequestBuilder().addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString())
                                    .putString("action", "edit_order").putString("city_id", G.prefs.getString("11", "0"))
                                    .putString("deliveryman_id", "" + G.prefs.getInt("7", -1))
                                    .putString("order_id", orderId)
                                    .putString("product_id", values[0])
                                    .putString("price", values[1])
                                    .putString("count", values[2])
                                    .toEncryptedString())
                            .execute()
                            .parse().body().text();

                    // The reply must be JSON with "msg" and a boolean "status". A missing key
                    // throws and takes the retry path.
                    final JSONObject jsonEdit = new JSONObject(response);
                    // The server message is shown whether or not the edit was accepted.
                    G.showToast(jsonEdit.getString("msg"));
                    if (jsonEdit.getBoolean("status")) {
                        // Scans the whole cart, so every entry whose "id" equals the product id is
                        // replaced, not just the first.
                        for (int t = 0; t < cartItems.length(); t++)
                            if (cartItems.getJSONObject(t).getString("id").equals(values[0])) {
                                // The replacement holds only id, price and count, so any other
                                // keys of the old entry are dropped.
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("id", values[0]);
                                jsonObject.put("price", values[1]);
                                jsonObject.put("count", values[2]);
                                cartItems.put(t, jsonObject);
                            }

                        G.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Marks the sheet so onDismiss asks the host to reload, then
                                // closes the editor and shows the spinner while the list reloads.
                                orderEdited = true;
                                dialog.dismiss();
                                pgProducts.setVisibility(View.VISIBLE);
                                // index 3 is the product list added by loadProducts
                                linearLayout.removeViewAt(3);
                                // Reload sends the updated cartItems, so the new list shows the
                                // edited price and count.
                                loadProducts(linearLayout, pgProducts);
                            }
                        });
                    }
                    // A refused edit closes the locked dialog, so the product can be long-pressed again.
                    else G.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                } catch (Exception ex) {
                    // On any error the same request is sent again after 5 seconds. The editor
                    // stays locked, with cancel and fields disabled, until a reply arrives.
                    Log.getStackTraceString(ex);
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            editOrder(dialog, linearLayout, pgProducts, values);
                        }
                    }, 5 * 1000);
                }
            }
        }).start();
    }

    /**
     * After an accepted edit, the host reloads its delivery man info. The cast holds because
     * orderEdited is set only through editOrder, which is reached only from the long-press
     * listener installed for ActivityDeliveryMan hosts.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (orderEdited)
            ((ActivityDeliveryMan) activity).loadDeliveryManInfo();
    }

    /**
     * Set in a field initializer, so it exists before setupDialog attaches it to the behavior.
     */
    private BottomSheetBehavior.BottomSheetCallback stateCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, final int newState) {
            // Dragging the sheet to hidden, which the touch listener allows while a finger is
            // down, dismisses the fragment instead of leaving an empty dialog.
            if (newState == BottomSheetBehavior.STATE_HIDDEN)
                OrderSheet.this.dismiss();
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

}
