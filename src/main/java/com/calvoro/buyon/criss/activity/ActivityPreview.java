/*
 * Builds and runs a checkout preview screen: onCreate shows a progress bar, asks the server for
 * the preview config and starts location updates that fill currentLocation. loadPreviewConfig
 * fetches on a worker thread, stores the shipping and cash limits in fields, and posts
 * buildPreviewLayout to the main thread, retrying every five seconds on any failure. The sending,
 * payment and description sections record the user's choices in the shared orderData and update
 * the total and shipping labels as they do. The order button checks orderData against a fresh
 * OrderData, then either opens ActivityPayment or sends an insert_order request itself, and a
 * result code of 300 closes this screen.
 */
package com.calvoro.buyon.criss.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.model.OrderData;
import com.calvoro.buyon.criss.model.UserSettings;
import com.calvoro.buyon.criss.util.DialogHelper;
import com.calvoro.buyon.criss.util.PermissionHelper;
import com.calvoro.buyon.criss.util.PersianDate;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;
import com.calvoro.buyon.criss.customUI.expandablelayout.ExpandableLayout;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Every view on this screen is built in code once the config arrives; only the address card is
 * inflated from a layout.
 */
public class ActivityPreview extends ActivityEnhanced {

    /**
     * Collects the user's choices from the section click handlers. At submit each field that is
     * not excluded is compared by toString with a new OrderData, so a field still equal to its
     * default counts as not chosen.
     */
    OrderData    orderData      = new OrderData();
    /**
     * Latitude and longitude joined by a comma, written by the location listener from onCreate and
     * appended as the last entry of the user info at submit; it stays "0,0" until a fix arrives.
     */
    String       currentLocation= "0,0";
    /**
     * Prefix shown before the first date chip only; it is filled from dateTxt in the config.
     */
    private String dateText     = "";
    /**
     * Fallback values that loadPreviewConfig overwrites before any layout is built. shippingCost
     * is passed to G.calculateTotals, and maxCashAmount caps the subtotal for which the cash
     * option stays enabled.
     */
    private int    shippingCost = 2000, minFeeFreeProfit = 2000, maxCashAmount = 100000;
    private TextView orderButton,shippingText;
    /**
     * Index 0 holds the description field read at submit and index 1 the discount code field;
     * createDiscountSection sets both.
     */
    EditText[]       discountFields = new EditText[2];
    /**
     * Index 0 is the sending section, 1 the payment section and 2 the description section; the
     * submit validation expands 0 or 1 to show a missing choice.
     */
    ExpandableLayout[] sections     = new ExpandableLayout[3];
    /**
     * False while an insert_order request from this screen is running; the online payment path
     * does not use it.
     */
    boolean submitEnabled = true;

    /**
     * Colors black and bolds the text up to and including the first colon, leaving the value
     * plain. For "Postal code: 123" the spans cover characters 0 to 11. With no colon, indexOf
     * gives -1, so both spans end at 0 and nothing is styled.
     */
    private static void setBoldLabel(TextView textView, String str) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLACK);
        StyleSpan           bs  = new StyleSpan(Typeface.BOLD);
        ssb.setSpan(fcs, 0, str.indexOf(":") + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(bs, 0, str.indexOf(":") + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(ssb);
    }

    /**
     * Runs the preview_config request on a new thread, since a network call cannot run on the main
     * thread. The city id comes from preference "11", defaulting to "0".
     */
    private void loadPreviewConfig() {
        new Thread(() -> {
            try {
                // A POST with a 30 second timeout that follows redirects; vCode is sent as its own
                // field and again inside the payload that RequestBuilder builds under "wtf".
                Document doc = Jsoup.connect(ApiUrls.apiUrl).method(Connection.Method.POST).validateTLSCertificates(true).timeout(30000).followRedirects(true).data("vCode", Utils.getVersionCodeString()).data("wtf", new RequestBuilder().addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString()).putString("action", "preview_config").putString("city_id", G.prefs.getString("11", "0")).toEncryptedString()).execute().parse();

                // The response body text is parsed as one JSON object; any missing key or bad
                // value throws and falls into the retry below.
                JSONObject obj = new JSONObject(doc.body().text());
                // This flag is stored globally in G.appConfig rather than on this activity.
                G.appConfig.calculateShippingCost = obj.getBoolean("shippingCostCalculate");

                // The order matters: buildPreviewLayout reads fast, factor, discount, onlinePay,
                // pos and cashPay as indexes 0 to 5.
                boolean []flags = new boolean[]{obj.getBoolean("fast"), obj.getBoolean("factor"), obj.getBoolean("discount"), obj.getBoolean("onlinePay"), obj.getBoolean("pos"), obj.getBoolean("cashPay")};
                // date and time arrive as JSON text inside string values, so they are read with
                // getString and parsed a second time.
                JSONArray[] arrays = new JSONArray[]{new JSONArray(obj.getString("date")),new JSONArray(obj.getString("time"))};
                dateText            = obj.getString("dateTxt");
                // timeHour is later compared with each time slot's start hour in
                // fillDailyTimeSlots.
                final int timeHour            = obj.getInt("timeHour");

                // These replace the field defaults before the layout post below, so
                // buildPreviewLayout and every click handler it creates see the server values.
                shippingCost                       = obj.getInt("shippingCost");
                minFeeFreeProfit                   = obj.getInt("MinCashProfitToFeeShipping");
                maxCashAmount                      = obj.getInt("cashSize");

                // dates_time and time_capacity are JSON objects encoded as strings; both are keyed
                // by the raw date strings that the date chips keep as their tags.
                final JSONObject[] timeObjects     = new JSONObject[]{new JSONObject(obj.getString("dates_time")),new JSONObject(obj.getString("time_capacity"))};

                // All view work is handed to the main thread through G.mainHandler; the worker
                // thread only fetches and parses.
                G.mainHandler.post(() -> buildPreviewLayout(flags, arrays, timeObjects, timeHour));
            } catch (Exception e) {
                Log.getStackTraceString(e);
                // Any failure, network or parsing, schedules a full new attempt after five
                // seconds; the chain stops once the activity is finishing and otherwise keeps
                // retrying.
                G.mainHandler.postDelayed(() -> {
                    if (!isFinishing()) loadPreviewConfig();
                }, 5000);
            }
        }).start();
    }

    /**
     * Builds the whole screen after the config is in: a weighted scroll view holding the three
     * sections, the address card and the price lines, above a fixed order bar. It runs on the main
     * thread once per successful config load.
     */
    private void buildPreviewLayout(boolean[] flags, JSONArray[] arrays,
                                     JSONObject[] timeObjects, int timeHour) {
        LinearLayout mainBodyContainer = new LinearLayout(this);
        mainBodyContainer.setOrientation(LinearLayout.VERTICAL);

        ScrollView scrollView = new ScrollView(this);
        // Width MATCH_PARENT and height 0 with weight 1, so the scroll view takes all the height
        // left above the 48 dp order bar.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0F));
        LinearLayout sectionContainer = new LinearLayout(this);
        sectionContainer.setGravity(Gravity.CENTER);
        sectionContainer.setOrientation(LinearLayout.VERTICAL);

        LinearLayout orderButtonContainer = new LinearLayout(this);
        // The order bar is a fixed 48 dp high, and the tap listener sits on the whole bar rather
        // than only on its text.
        orderButtonContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, Utils.dpToPx(48)));
        orderButtonContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        orderButtonContainer.setGravity(Gravity.CENTER);

        orderButton = new TextView(this);
        // The amount on the initial label is index 3 of G.calculateTotals(shippingCost); the
        // payment handlers replace this text once a method is picked.
        orderButton.setText(getResources().getString(R.string.done_order) + " (" + Utils.formatDigitGroups(Utils.intToPersianDigits(G.calculateTotals(shippingCost)[3])) + " " + getResources().getString(R.string.toman) + ")");
        orderButton.setGravity(Gravity.CENTER);
        orderButton.setTextColor(Color.WHITE);
        orderButton.setTypeface(orderButton.getTypeface(), Typeface.BOLD);
        orderButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_keyboard_arrow_left_white_24dp, 0, 0, 0);

        scrollView.addView(sectionContainer);

        orderButtonContainer.addView(orderButton);
        mainBodyContainer.addView(scrollView);
        mainBodyContainer.addView(orderButtonContainer);
        // The screen content is set only now, after the config has loaded.
        setContentView(mainBodyContainer);

        // Submit handler: builds the user info and cart JSON, validates orderData, then routes by
        // payMethod. Any exception in this block is caught at the end and the tap then does
        // nothing further.
        orderButtonContainer.setOnClickListener(v -> {
            // When preference "12" is true, the icon dialog is shown instead and no order is
            // built.
            if (G.prefs.getBoolean("12", false)) {
                DialogHelper.showIconDialog(this);
                return;
            }
            try {
                // Extra "100" is the address as a string list; each entry is copied in order and
                // currentLocation is appended last. Index 7 of the result is read as the city id
                // below.
                ArrayList<String> userInfo = getIntent().getExtras().getStringArrayList("100");
                orderData.jsonUserInfo = new JSONArray();
                for (String attr : userInfo) orderData.jsonUserInfo.put(attr);
                orderData.jsonUserInfo.put(currentLocation);
                // The cart array is rebuilt on every tap, so repeated taps do not duplicate items,
                // while store ids are kept unique by the contains check.
                orderData.jsonCart = new JSONArray();
                for (int i = 0; i < G.cartItems.size(); i++) {
                    UserSettings item = G.cartItems.get(G.cartItems.keyAt(i));
                    JSONObject cartItem = new JSONObject();
                    cartItem.put("id", item.orderId);
                    // The price sent is endHour when notifyNew is set and startHour otherwise; the
                    // count comes from sortOrder.
                    cartItem.put("price", item.notifyNew ? item.endHour : item.startHour);
                    cartItem.put("count", item.sortOrder);
                    orderData.jsonCart.put(cartItem);
                    if (!orderData.jsonStoreIds.contains(item.storeId)) {
                        orderData.jsonStoreIds.add(item.storeId);
                    }
                }
                // getInt accepts a numeric string here; a non-numeric city entry throws and the
                // tap ends in the catch below.
                orderData.cityId = orderData.jsonUserInfo.getInt(7);
                // The description text passes through Utils.convertDigits with true before it is
                // stored.
                orderData.desc = Utils.convertDigits(discountFields[0].getText().toString(), true);
                // price and fee come from the no-argument G.calculateTotals, unlike amount and
                // shippingCost, which the payment handlers set from the shipping-aware totals.
                orderData.price = G.calculateTotals()[0];
                orderData.fee = G.calculateTotals()[1];

                // A checked field that still holds its default value means the user skipped that choice
                OrderData defaultOrderData = new OrderData();
                boolean hasDifference = true;
                // Java returns declared fields in no fixed order, so when several choices are
                // missing, which warning appears first is not fixed. Static fields and the named
                // computed fields are left out of the check.
                for (Field orderDataField : orderData.getClass().getDeclaredFields()) {
                    if (!Modifier.isStatic(orderDataField.getModifiers()) && !orderDataField.getName().equals("amount") && !orderDataField.getName().equals("price") && !orderDataField.getName().equals("fee") && !orderDataField.getName().equals("shippingCost") && !orderDataField.getName().equals("jsonCart") && !orderDataField.getName().equals("desc") && !orderDataField.getName().equals("cityId")) {
                        if (orderDataField.get(orderData).toString().equals(defaultOrderData.getClass().getDeclaredField(orderDataField.getName()).get(defaultOrderData).toString())) {
                            // Date and time are required only for daily sending: they are skipped
                            // when sendingMethod is 1 or still at its default, and in the latter
                            // case sendingMethod raises its own warning.
                            if ((orderDataField.getName().equals("sendingDailyDate") || orderDataField.getName().equals("sendingDailyTime")) && (orderData.sendingMethod == 1 || orderData.sendingMethod == new OrderData().sendingMethod))
                                continue;
                            hasDifference = false;
                            String fieldName = orderDataField.getName();
                            // The warning text is looked up by field name in OrderData.WARNING,
                            // and the break below means only the first missing field is reported.
                            G.showToast(OrderData.WARNING.get(fieldName));
                            // A missing payMethod opens the payment section and a missing sending
                            // field opens the sending section; any other field only shows the
                            // toast.
                            if (fieldName.equals("payMethod")) {
                                if (!sections[1].isExpanded()) sections[1].toggle();
                            } else if (fieldName.equals("sendingMethod") || fieldName.equals("sendingDailyTime") || fieldName.equals("sendingDailyDate")) {
                                if (!sections[0].isExpanded()) sections[0].toggle();
                            }
                            break;
                        }
                    }
                }
                if (!hasDifference) return;
                // payMethod 0 is the value the online option sets. That path hands every value to
                // ActivityPayment as string extras with request code 300, and onActivityResult
                // closes this screen when it reports 300.
                if (orderData.payMethod == 0) {
                    startActivityForResult(new Intent(getBaseContext(), ActivityPayment.class).putExtra("city_id", orderData.cityId + "").putExtra("send_method", orderData.sendingMethod + "").putExtra("daily_method_data", orderData.sendingDailyDate + " " + orderData.sendingDailyTime).putExtra("pay_method", orderData.payMethod + "").putExtra("amount", orderData.amount + "").putExtra("price", orderData.price + "").putExtra("fee", orderData.fee + "").putExtra("store_ids", new JSONArray(orderData.jsonStoreIds) + "").putExtra("shipping_cost", orderData.shippingCost + "").putExtra("user_info", orderData.jsonUserInfo.toString()).putExtra("cart", orderData.jsonCart.toString()).putExtra("description", orderData.desc), 300);
                } else {
                    // Blocks a second submission while a request is in flight. An exception or a
                    // refusal re-enables it.
                    if (submitEnabled) {
                        submitEnabled = false;
                        new Thread(() -> {
                            try {
                                // Same endpoint and request shape as the config call, with action
                                // insert_order, every orderData value and a device fingerprint
                                // from Utils.getDeviceFingerprint.
                                Document doc = Jsoup.connect(ApiUrls.apiUrl).method(Connection.Method.POST).validateTLSCertificates(true).timeout(30000).followRedirects(true).data("vCode", Utils.getVersionCodeString()).data("wtf", new RequestBuilder().addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString()).putString("action", "insert_order").putString("city_id", orderData.cityId + "").putString("send_method", orderData.sendingMethod + "").putString("daily_method_data", orderData.sendingDailyDate + " " + orderData.sendingDailyTime).putString("pay_method", orderData.payMethod + "").putString("amount", orderData.amount + "").putString("price", orderData.price + "").putString("fee", orderData.fee + "").putArray("store_ids", new JSONArray(orderData.jsonStoreIds)).putString("shipping_cost", orderData.shippingCost + "").putArray("user_info", orderData.jsonUserInfo).putArray("cart", orderData.jsonCart).putString("description", orderData.desc).putString("uuid", Utils.getDeviceFingerprint()).toEncryptedString()).execute().parse();
                                JSONObject json = new JSONObject(doc.body().text());
                                // A true status means the order was accepted, and order_id is then
                                // read from the response.
                                if (json.getBoolean("status")) {
                                    int order_id = json.getInt("order_id");
                                    // On success the cart is emptied and the new id is appended to
                                    // the JSON array kept in preference "1", which starts as an
                                    // empty array when absent. Result 300 tells the caller the
                                    // order was placed.
                                    G.cartItems.clear();
                                    try {
                                        JSONArray orderIds = new JSONArray(G.prefs.getString("1", "[]"));
                                        orderIds.put(order_id);
                                        G.prefs.edit().putString("1", orderIds.toString()).apply();
                                        setResult(300, new Intent());
                                        finish();
                                    } catch (JSONException ignored) {
                                        Log.getStackTraceString(ignored);
                                    }
                                } else {
                                    submitEnabled = true;
                                    // The server's msg text is shown as the reason for the
                                    // refusal.
                                    G.showToast(json.getString("msg"), true);
                                }
                            } catch (Exception ex) {
                                submitEnabled = true;
                                Log.getStackTraceString(ex);
                                // Network or parsing failures show a generic connection error
                                // rather than a server message.
                                G.showLongToast(R.string.connection_error);
                            }
                        }).start();
                    }
                }
            } catch (Exception ex) {
                Log.getStackTraceString(ex);
            }
        });

        // Sections go in first, in the order sending, payment, description, with flags 1, 3, 4 and
        // 5 going to payment. shippingText is assigned further down, but the payment handlers only
        // read it on click, after this method has returned.
        sectionContainer.addView(createSendingSection(flags[0], timeHour, arrays[0], arrays[1], timeObjects));
        sectionContainer.addView(createPaymentSection(flags[1], flags[3], flags[4], flags[5]));
        sectionContainer.addView(createDiscountSection(flags[2]));

        // The address list is read by index: 0 the name, 1 under the cellular label, 3 and 2
        // joined under the landline label, 4 the postal code, 5 the address text, 6 the
        // coordinates, 8 and 9 under the address label.
        ArrayList<String> info = getIntent().getExtras().getStringArrayList("100");
        View addressItemView = LayoutInflater.from(this).inflate(R.layout.view_address, null);
        ((TextView) addressItemView.findViewById(R.id.txtName)).setText(Utils.toPersianDigits(info.get(0)));
        setBoldLabel((TextView) addressItemView.findViewById(R.id.txtCellularPhone), getResources().getString(R.string.phone_cellular) + ": " + Utils.toPersianDigits(info.get(1)));
        setBoldLabel((TextView) addressItemView.findViewById(R.id.txtLandLinePhone), getResources().getString(R.string.phone_landline) + ": " + Utils.toPersianDigits(info.get(3) + " - " + info.get(2)));
        setBoldLabel((TextView) addressItemView.findViewById(R.id.txtPostalCode), getResources().getString(R.string.postal_code) + ": " + Utils.toPersianDigits(info.get(4)));
        ((TextView) addressItemView.findViewById(R.id.txtAddress)).setText(Utils.toPersianDigits(info.get(5)));
        setBoldLabel((TextView) addressItemView.findViewById(R.id.txtCity), getResources().getString(R.string.address) + ": " + Utils.toPersianDigits(info.get(8) + " - " + info.get(9)));
        // When entry 10 is the string "true", the cellular line gets the visibility-off icon.
        if (info.get(10).equals("true")) ((TextView) addressItemView.findViewById(R.id.txtCellularPhone)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_visibility_off_black_24dp, 0, 0, 0);
        // Entry 6 is split at the comma into latitude and longitude, which are parsed only when
        // the location button is tapped and the permission is granted.
        String[] coords = info.get(6).split(",");
        // The location button asks for coarse location through PermissionHelper; the answer comes
        // back via onRequestPermissionsResult, and a grant opens ActivityGoogleMap with this
        // single point under extra "102".
        addressItemView.findViewById(R.id.btnLocation).setOnClickListener(v -> PermissionHelper.requestPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, new PermissionHelper.PermissionCallback() {
            @Override public void onGranted() {
                ArrayList<LatLng> locations = new ArrayList<>();
                locations.add(new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1])));
                startActivity(new Intent(getBaseContext(), ActivityGoogleMap.class).putExtra("102", locations));
            }
            @Override public void onDenied() { G.showShortToast(R.string.permission_require_location); }
        }));
        // The reused address card hides its select, remove and edit controls because this screen
        // only displays the address.
        addressItemView.findViewById(R.id.chkSelect).setVisibility(View.GONE);
        addressItemView.findViewById(R.id.imgRemove).setVisibility(View.GONE);
        addressItemView.findViewById(R.id.imgEdit).setVisibility(View.GONE);
        sectionContainer.addView(addressItemView);

        LinearLayout priceContainer = new LinearLayout(this);
        priceContainer.setOrientation(LinearLayout.VERTICAL);

        TextView totalPriceText = new TextView(this);
        totalPriceText.setGravity(Gravity.CENTER);
        totalPriceText.setTextColor(Color.LTGRAY);
        // The subtotal is index 0 of the no-argument totals; the shipping line uses index 2 of the
        // shipping-aware totals, where 0 shows the free-shipping text.
        totalPriceText.setText(getResources().getString(R.string.total_cost) + " " + Utils.formatDigitGroups(Utils.intToPersianDigits(G.calculateTotals()[0])) + " " + getResources().getString(R.string.toman));

        shippingText = new TextView(this);
        shippingText.setGravity(Gravity.CENTER);
        shippingText.setTextColor(Color.LTGRAY);
        shippingText.setText(G.calculateTotals(shippingCost)[2] == 0 ? getResources().getString(R.string.free_shipping) : getResources().getString(R.string.sending_cost) + " " + Utils.formatDigitGroups(Utils.intToPersianDigits(G.calculateTotals(shippingCost)[2])) + " " + getResources().getString(R.string.toman));
        priceContainer.addView(totalPriceText);
        priceContainer.addView(shippingText);
        sectionContainer.addView(priceContainer);
    }

    /**
     * Builds the collapsible sending section: fast and daily radios, a row of date chips and the
     * time slot rows. The radios write orderData.sendingMethod, and the date chips and slots write
     * sendingDailyDate and sendingDailyTime.
     */
    private View createSendingSection(boolean fastSendingDisabled, int timeHour,
                                      JSONArray dateArray, JSONArray timeArray, JSONObject[] timeObjects) {
        // The dimension in pixels divided by density gives its dp value as an int. For 72 px at
        // density 3.0 this is 24, so text sizes below are 12 sp and paddings are 8, 12, 3 or 48
        // px.
        final int CONTENT_PADDING = (int) (getResources().getDimension(R.dimen.dp_24) / getResources().getDisplayMetrics().density);
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setPadding(CONTENT_PADDING / 3, CONTENT_PADDING / 3, CONTENT_PADDING / 2, CONTENT_PADDING / 3);
        headerLayout.setGravity(Gravity.RIGHT | Gravity.END | Gravity.CENTER_VERTICAL);

        TextView titleText = new TextView(this);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(-2, -2);
        titleText.setLayoutParams(textLayoutParams);
        titleText.setTextColor(Color.WHITE);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
        Utils.setBackground(titleText, Utils.createRoundedDrawable(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary)));
        titleText.setText("   " + getResources().getString(R.string.choose_send_method) + "   ");

        final int deg=0;
        final ImageView arrowImage = new ImageView(this);
        arrowImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        arrowImage.setImageResource(R.drawable.ic_chevron_left_red_24dp);

        final LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.RIGHT | Gravity.END);
        contentLayout.setPadding(CONTENT_PADDING / 3, CONTENT_PADDING / 3, CONTENT_PADDING * 2, CONTENT_PADDING / 3);
        // The empty listener makes the content clickable, so taps on it stop there instead of
        // reaching the views behind it.
        contentLayout.setOnClickListener(v -> { });

        final ExpandableLayout expandableLayout = new ExpandableLayout(this);
        expandableLayout.setOnExpandListener(isExpanded -> {
            // The arrow turns from 0 to -90 degrees on expand and back on collapse, and fillAfter
            // keeps the end angle after the 250 ms animation.
            RotateAnimation rotateAnimation = new RotateAnimation(isExpanded ? deg : deg - 90, isExpanded ? deg - 90 : deg, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
            rotateAnimation.setDuration(250);
            rotateAnimation.setFillAfter(true);
            arrowImage.startAnimation(rotateAnimation);
            // On expand the content height is reset to WRAP_CONTENT so it fits its current
            // children.
            if (isExpanded) contentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
        });

        LinearLayout fastSendLayout = new LinearLayout(this);
        fastSendLayout.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        // These radios belong to no RadioGroup, so the click handlers below check and uncheck them
        // by hand.
        AppCompatRadioButton fastSendRadioButton = new AppCompatRadioButton(new ContextThemeWrapper(this, R.style.MyCheckBox_Green));
         TextView fastSendTextView = new TextView(this);
        fastSendTextView.setPadding(CONTENT_PADDING / 3, 0, CONTENT_PADDING / 8, 0);
        fastSendTextView.setTextSize((float) (CONTENT_PADDING / 2));
        fastSendTextView.setText(R.string.fast_sending);

        LinearLayout dailySendLayout = new LinearLayout(this);
        dailySendLayout.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        AppCompatRadioButton dailySendRadioButton = new AppCompatRadioButton(new ContextThemeWrapper(this, R.style.MyCheckBox_Green));
        TextView dailySendTextView = new TextView(this);
        dailySendTextView.setPadding(CONTENT_PADDING / 3, 0, CONTENT_PADDING / 8, 0);
        dailySendTextView.setTextSize((float) (CONTENT_PADDING / 2));
        dailySendTextView.setText(R.string.daily_sending);

        LinearLayout timeSlotContainer = new LinearLayout(this);
        timeSlotContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        timeSlotContainer.setOrientation(LinearLayout.VERTICAL);
        timeSlotContainer.setGravity(Gravity.RIGHT | Gravity.END);
        // Both the slot container and the date row start hidden; only the daily option shows them.
        timeSlotContainer.setVisibility(View.GONE);

        LinearLayout dateTimeSlotContainer = new LinearLayout(this);
        dateTimeSlotContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        dateTimeSlotContainer.setPadding(0, CONTENT_PADDING / 4, 0, 0);
        dateTimeSlotContainer.setVisibility(View.GONE);
        // The tag holds the index of the selected date, starting at 0 and updated on each date
        // chip tap.
        dateTimeSlotContainer.setTag(0);
        // Shared by every fillDailyTimeSlots call made from this section; it collects the slot
        // views that setSlotsEnabled switches.
        ArrayList<View> timeSlotViews = new ArrayList<>();

        // Dates are added from last to first, so the first date ends up as the last child of the
        // row.
        for (int index = dateArray.length() - 1; index >= 0; index--) {
            try {
                // Only the first date gets the dateText prefix; every date is converted by
                // PersianDate and shown in Persian digits.
                String displayDate = (index == 0 ? dateText : "") + " " + Utils.toPersianDigits(PersianDate.toPersianDate(dateArray.getString(index)));
                TextView dateTextView = new TextView(ActivityPreview.this);
                dateTextView.setGravity(Gravity.CENTER);
                Utils.setBackground(dateTextView, Utils.createRoundedDrawable(0, Color.GRAY));

                LinearLayout.LayoutParams dateLayoutParams = new LinearLayout.LayoutParams(0, Utils.dpToPx(28), 1.0F);
                Utils.applyMargins(dateTextView, dateLayoutParams);
                dateTextView.setTextSize((float) (CONTENT_PADDING / 2));
                dateTextView.setText(displayDate);
                // The raw date string is the tag; it is the key into both time objects and becomes
                // the stored date on a tap.
                dateTextView.setTag(dateArray.getString(index));
                // Whether a chip can be tapped comes from DialogHelper.isCartAvailable for that
                // chip's index.
                dateTextView.setEnabled(DialogHelper.isCartAvailable(index));

                dateTimeSlotContainer.addView(dateTextView);

                final int dateIndex = index;
                dateTextView.setOnClickListener(v -> {
                    try {
                        // Index 1 of timeObjects gives the full flags and index 0 the time ranges
                        // for the tapped date; a date missing from either throws and the tap
                        // changes nothing.
                        JSONArray fullFlags = new JSONArray(timeObjects[1].getString(v.getTag().toString()));
                        JSONArray times = new JSONArray(timeObjects[0].getString(v.getTag().toString()));
                        // The time slots are rebuilt for the tapped date. Every date except the
                        // first passes true for enableCollected.
                        fillDailyTimeSlots(ActivityPreview.this, timeSlotContainer, timeHour, CONTENT_PADDING, timeSlotViews, times, fullFlags, dateIndex > 0);
                        dateTimeSlotContainer.setTag(dateIndex);
                        orderData.sendingDailyDate = v.getTag() + "";
                        // Every chip is reset to gray first and then the tapped chip gets the
                        // primary color, so after a tap only that chip is highlighted.
                        for (int i = 0; i < dateTimeSlotContainer.getChildCount(); i++) {
                            TextView tv = (TextView) dateTimeSlotContainer.getChildAt(i);
                            tv.setTextColor(Color.GRAY);
                            Utils.setBackground(tv, Utils.createRoundedDrawable(0, Color.GRAY));
                        }
                        dateTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                        Utils.setBackground(dateTextView, Utils.createRoundedDrawable(0, getResources().getColor(R.color.colorPrimary)));
                    } catch (JSONException ignored) {
                        Log.getStackTraceString(ignored);
                    }
                });
            } catch (JSONException ignored) {
                Log.getStackTraceString(ignored);
            }
        }

        try {
            // The initial slots use the "time" array and the first date's capacity, with
            // enableCollected false. An empty date array throws here and leaves no slots.
            fillDailyTimeSlots(this, timeSlotContainer, timeHour, CONTENT_PADDING, timeSlotViews, timeArray, new JSONArray(timeObjects[1].getString(dateArray.getString(0))), false);
        } catch (JSONException ignored) {
            Log.getStackTraceString(ignored);
        }

        // Fast sending sets method 1 and puts date and time back to their defaults; the submit
        // validation skips both for method 1.
        for (View clickView : new View[]{fastSendLayout, fastSendRadioButton}) {
            clickView.setOnClickListener(v -> {
                orderData.sendingMethod = 1;
                orderData.sendingDailyDate = new OrderData().sendingDailyDate;
                orderData.sendingDailyTime = new OrderData().sendingDailyTime;
                fastSendRadioButton.setChecked(true);
                dailySendRadioButton.setChecked(false);
                dateTimeSlotContainer.setVisibility(View.GONE);
                timeSlotContainer.setVisibility(View.GONE);
                contentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
            });
        }

        // Daily sending sets method 0 and shows the dates and slots, keeping any date and time
        // already chosen.
        for (View clickView : new View[]{dailySendLayout, dailySendRadioButton}) {
            clickView.setOnClickListener(v -> {
                orderData.sendingMethod = 0;
                dailySendRadioButton.setChecked(true);
                fastSendRadioButton.setChecked(false);
                dateTimeSlotContainer.setVisibility(View.VISIBLE);
                timeSlotContainer.setVisibility(View.VISIBLE);
                contentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
            });
        }

        // setOnClickListener turns a view clickable, so setClickable(false) has to come after the
        // listeners above to take effect on the fast row.
        if (fastSendingDisabled) {
            fastSendRadioButton.setEnabled(false);
            fastSendTextView.setEnabled(false);
            fastSendTextView.setText(getResources().getString(R.string.fast_sending) + " (" + getResources().getString(R.string.disable) + ")");
            fastSendLayout.setClickable(false);
        }

        // In each option row the text view is added before the radio.
        fastSendLayout.addView(fastSendTextView);
        fastSendLayout.addView(fastSendRadioButton);
        dailySendLayout.addView(dailySendTextView);
        dailySendLayout.addView(dailySendRadioButton);
        contentLayout.addView(fastSendLayout);
        contentLayout.addView(dailySendLayout);
        contentLayout.addView(dateTimeSlotContainer);
        contentLayout.addView(timeSlotContainer);
        headerLayout.addView(titleText);
        headerLayout.addView(arrowImage);
        expandableLayout.addView(headerLayout);
        expandableLayout.addView(contentLayout);
        // Kept so the submit validation can expand this section when a sending choice is missing.
        sections[0] = expandableLayout;
        return expandableLayout;
    }

    /**
     * Passes the request code and results to PermissionHelper so the callback from the location
     * button runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.dispatchResult(requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Builds the collapsible payment section: online, at-home with its cash and pay_pos sub
     * options, and factor. The choices write payMethod, amount and shippingCost into orderData and
     * refresh the order button, the shipping line and the at-home cost label.
     */
    private View createPaymentSection(boolean factorDisabled, boolean onlineDisabled, boolean posDisabled, boolean cashDisabled) {
        // Same dp-based size as in the sending section.
        final int PADDING = (int) (getResources().getDimension(R.dimen.dp_24) / getResources().getDisplayMetrics().density);

        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setPadding(PADDING / 3, PADDING / 3, PADDING / 2,PADDING / 3);
        headerLayout.setGravity(Gravity.RIGHT | Gravity.END | Gravity.CENTER_VERTICAL);

        TextView titleText = new TextView(this);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
        titleText.setLayoutParams(titleParams);
        titleText.setTextColor(Color.WHITE);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
        Utils.setBackground(titleText, Utils.createRoundedDrawable(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary)));
        titleText.setText("   " + getResources().getString(R.string.choose_payment_method) + "   ");

        final int deg=0;
        final ImageView arrowImage = new ImageView(this);
        arrowImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        arrowImage.setImageResource(R.drawable.ic_chevron_left_red_24dp);

        final LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.RIGHT | Gravity.END);
        contentLayout.setPadding(PADDING / 3, PADDING / 3, PADDING * 2, PADDING / 3);
        contentLayout.setOnClickListener(v -> {});

        final ExpandableLayout expandableLayout = new ExpandableLayout(this);
        expandableLayout.setOnExpandListener(isExpanded -> {
            RotateAnimation rotateAnimation = new RotateAnimation(isExpanded ? deg : deg - 90, !isExpanded ? deg : deg - 90, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
            rotateAnimation.setDuration(250);
            rotateAnimation.setFillAfter(true);
            arrowImage.startAnimation(rotateAnimation);
            if (isExpanded) contentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
        });

        LinearLayout onlinePaymentLayout = new LinearLayout(this);
        onlinePaymentLayout.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        AppCompatRadioButton onlinePaymentRadioButton = new AppCompatRadioButton(new ContextThemeWrapper(this, R.style.MyCheckBox_Green));
        TextView onlinePaymentTextView = new TextView(this);
        onlinePaymentTextView.setTextSize((float) (PADDING / 2));
        onlinePaymentTextView.setPadding(PADDING / 3, 0, PADDING / 8, 0);
        onlinePaymentTextView.setText(R.string.online_payment);
        TextView onlineCostText = new TextView(this);
        onlineCostText.setTextSize((float) (PADDING / 2));
        onlineCostText.setTextColor(getResources().getColor(R.color.colorPrimary));
        onlineCostText.setText("(" + getResources().getString(R.string.free_shipping) + ")");
        // Index 2 of G.calculateTotals(shippingCost) is 0 under free shipping; otherwise it is
        // shown as the online shipping cost.
        onlineCostText.setText(G.calculateTotals(shippingCost)[2] == 0 ? "(" + getResources().getString(R.string.free_shipping) + ")" : "(" + getResources().getString(R.string.sending_cost) + " " + Utils.formatDigitGroups(Utils.intToPersianDigits(G.calculateTotals(shippingCost)[2])) + " " + getResources().getString(R.string.toman) + ")");

        LinearLayout atHomePaymentLayout = new LinearLayout(this);
        atHomePaymentLayout.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        AppCompatRadioButton atHomePaymentRadioButton = new AppCompatRadioButton(new ContextThemeWrapper(this, R.style.MyCheckBox_Green));
        TextView atHomePaymentTextView = new TextView(this);
        atHomePaymentTextView.setTextSize((float) (PADDING / 2));
        atHomePaymentTextView.setPadding(PADDING / 3, 0, PADDING / 8, 0);
        atHomePaymentTextView.setText(R.string.at_home_payment);
        TextView atHomeCostText = new TextView(this);
        atHomeCostText.setTextSize((float) (PADDING / 2));
        atHomeCostText.setTextColor(getResources().getColor(R.color.colorPrimary));
        // The at-home label shows free shipping when index 2 is 0 and the index 5 amount
        // otherwise.
        atHomeCostText.setText(G.calculateTotals(shippingCost)[2] == 0 ? "(" + getResources().getString(R.string.free_shipping) + ")" : "(" + getResources().getString(R.string.sending_cost) + " " + Utils.formatDigitGroups(Utils.intToPersianDigits((G.calculateTotals(shippingCost)[5]))) + " " + getResources().getString(R.string.toman) + ")");

        final LinearLayout posLayout = new LinearLayout(this);
        posLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        posLayout.setGravity(Gravity.RIGHT | Gravity.END);
        // Holds the cash and pay_pos options and stays hidden until at-home payment is picked.
        posLayout.setVisibility(View.GONE);

        // This order fixes the child indexes: cash is child 0 and pay_pos child 1, and the cash
        // limit code below disables child 0 by index.
        final int[] paymentTitles = new int[]{R.string.pay_cash, R.string.pay_pos};
        for (int titleRes : paymentTitles) {
            LinearLayout methodLayout = new LinearLayout(this);
            methodLayout.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            methodLayout.setGravity(Gravity.RIGHT | Gravity.END);

            AppCompatRadioButton radioButton = new AppCompatRadioButton(new ContextThemeWrapper(this, R.style.MyCheckBox_Green));
            TextView textView = new TextView(this);
            textView.setPadding(PADDING / 3, 0, PADDING / 8, 0);
            textView.setTextSize((float) (PADDING / 2));
            textView.setText(titleRes);

            methodLayout.addView(textView);
            // Each option row holds its text at child 0 and its radio at child 1; the click
            // handlers and the disable code read the radio by that index.
            methodLayout.addView(radioButton);
            posLayout.addView(methodLayout);

            // A disabled row and radio do not fire the click listeners set below, so pay_pos
            // cannot be picked.
            if (posDisabled && titleRes == R.string.pay_pos) {
                radioButton.setEnabled(false);
                methodLayout.setEnabled(false);
                textView.setText(getResources().getString(titleRes) + " (" + getResources().getString(R.string.disable) + ")");
            }

            for (View clickView : new View[]{methodLayout, radioButton}) {
                clickView.setOnClickListener(v -> {
                    // Every sub option radio is unchecked and the tapped one checked, since they
                    // share no RadioGroup.
                    for (int i = 0; i < posLayout.getChildCount(); i++) {
                        LinearLayout child = (LinearLayout) posLayout.getChildAt(i);
                        AppCompatRadioButton rb2 = (AppCompatRadioButton) child.getChildAt(1);
                        rb2.setChecked(false);
                        radioButton.setChecked(true);
                    }
                    // pay_pos sets method 2, and its amount is the subtotal plus index 5 unless
                    // index 2 marks shipping as free. With subtotal 123400 and index 5 at 2000,
                    // amount is 125400 and shippingCost 2000.
                    if (titleRes == R.string.pay_pos) {
                        orderData.payMethod = 2;
                        orderData.amount = G.calculateTotals(shippingCost)[2] == 0 ? G.calculateTotals()[0] : G.calculateTotals()[0] + G.calculateTotals(shippingCost)[5];
                        orderData.shippingCost = G.calculateTotals(shippingCost)[2] == 0 ? 0 : G.calculateTotals(shippingCost)[5];
                        // This label groups digits with a dot through
                        // insertSeparatorEveryThreeDigits, unlike the formatDigitGroups labels
                        // elsewhere.
                        String amountStr = G.calculateTotals(shippingCost)[2] == 0 ? Utils.insertSeparatorEveryThreeDigits(Utils.intToPersianDigits(G.calculateTotals()[0]), ".") : Utils.insertSeparatorEveryThreeDigits(Utils.intToPersianDigits(G.calculateTotals()[0] + G.calculateTotals(shippingCost)[5]), ".");
                        orderButton.setText(getResources().getString(R.string.register_order) + " (" + amountStr + " " + getResources().getString(R.string.toman) + ")");
                        shippingText.setText(G.calculateTotals(shippingCost)[2] == 0 ? getResources().getString(R.string.free_shipping) : getResources().getString(R.string.sending_cost) + " " + Utils.formatDigitGroups(Utils.intToPersianDigits(G.calculateTotals(shippingCost)[5])) + " " + getResources().getString(R.string.toman));
                        atHomeCostText.setText(G.calculateTotals(shippingCost)[2] == 0 ? "(" + getResources().getString(R.string.free_shipping) + ")" : "(" + getResources().getString(R.string.sending_cost) + " " + Utils.formatDigitGroups(Utils.intToPersianDigits(G.calculateTotals(shippingCost)[5])) + " " + getResources().getString(R.string.toman) + ")");
                    } else {
                        // Cash sets method 3.
                        orderData.payMethod = 3;
                        // Cash payments are rounded up to the next thousand; the difference is charged as shipping
                        int extra = 0;
                        String amountStr;
                        // Free shipping with subtotal 123400: remainder 400 gives extra 600 and
                        // amount 124000. Paid shipping with index 5 at 2000: 125400 also gives
                        // extra 600 and amount 126000. A sum that is a whole thousand adds
                        // nothing.
                        if (G.calculateTotals(shippingCost)[2] == 0) {
                            if (G.calculateTotals()[0] % 1000 > 0) extra = 1000 - G.calculateTotals()[0] % 1000;
                            amountStr = Utils.formatDigitGroups(Utils.intToPersianDigits(G.calculateTotals()[0] + extra));
                            orderData.amount = G.calculateTotals()[0] + extra;
                        } else {
                            if ((G.calculateTotals()[0] + G.calculateTotals(shippingCost)[5]) % 1000 > 0) extra = 1000 - (G.calculateTotals()[0] + G.calculateTotals(shippingCost)[5]) % 1000;
                            amountStr = Utils.formatDigitGroups(Utils.intToPersianDigits(G.calculateTotals()[0] + G.calculateTotals(shippingCost)[5] + extra));
                            orderData.amount = G.calculateTotals()[0] + G.calculateTotals(shippingCost)[5] + extra;
                        }
                        orderButton.setText(getResources().getString(R.string.register_order) + " (" + amountStr + " " + getResources().getString(R.string.toman) + ")");
                        int shippingToDisplay = G.calculateTotals(shippingCost)[2] == 0 ? 0 : G.calculateTotals(shippingCost)[5];
                        // The shipping line shows index 5 plus extra, or only extra under free
                        // shipping, and reads free only when both are 0; in the free-shipping
                        // example above it shows 600.
                        shippingText.setText(G.calculateTotals(shippingCost)[2] == 0 && extra == 0 ? getResources().getString(R.string.free_shipping) : getResources().getString(R.string.sending_cost) + " " + Utils.formatDigitGroups(Utils.intToPersianDigits(shippingToDisplay + extra)) + " " + getResources().getString(R.string.toman));
                        atHomeCostText.setText(G.calculateTotals(shippingCost)[2] == 0 && extra == 0 ? "(" + getResources().getString(R.string.free_shipping) + ")" : "(" + getResources().getString(R.string.sending_cost) + " " + Utils.formatDigitGroups(Utils.intToPersianDigits(shippingToDisplay + extra)) + " " + getResources().getString(R.string.toman) + ")");
                        // The stored shipping matches the displayed value: 0 when free with no
                        // rounding, otherwise index 5 (or 0 when free) plus extra, giving 2600 in
                        // the paid example.
                        orderData.shippingCost = G.calculateTotals(shippingCost)[2] == 0 && extra == 0 ? 0 : (G.calculateTotals(shippingCost)[2] == 0 ? 0 : G.calculateTotals(shippingCost)[5]) + extra;
                    }
                });
            }
        }

        LinearLayout factorPaymentLayout = new LinearLayout(this);
        factorPaymentLayout.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        AppCompatRadioButton factorPaymentRadioButton = new AppCompatRadioButton(new ContextThemeWrapper(this, R.style.MyCheckBox_Green));
        TextView factorPaymentTextView = new TextView(this);
        factorPaymentTextView.setTextSize((float) (PADDING / 2));
        factorPaymentTextView.setPadding(PADDING / 3, 0, PADDING / 8, 0);
        factorPaymentTextView.setText(R.string.factor_payment);

        for (View clickView : new View[]{atHomePaymentLayout, atHomePaymentRadioButton}) {
            clickView.setOnClickListener(v -> {
                // The shipping cost is kept only while the at-home radio reads checked and is
                // reset to the default otherwise. payMethod goes back to its default, so the
                // validation keeps asking for a payment method until cash or pay_pos is picked.
                orderData.shippingCost = atHomePaymentRadioButton.isChecked() ? orderData.shippingCost : new OrderData().shippingCost;
                orderData.payMethod = new OrderData().payMethod;
                atHomePaymentRadioButton.setChecked(true);
                onlinePaymentRadioButton.setChecked(false);
                factorPaymentRadioButton.setChecked(false);
                String amountStr = G.calculateTotals(shippingCost)[2] == 0 ? Utils.insertSeparatorEveryThreeDigits(Utils.intToPersianDigits(G.calculateTotals()[0]), ".") : Utils.insertSeparatorEveryThreeDigits(Utils.intToPersianDigits(G.calculateTotals()[0] + G.calculateTotals(shippingCost)[5]), ".");
                orderButton.setText(getResources().getString(R.string.register_order) + " (" + amountStr + " " + getResources().getString(R.string.toman) + ")");
                shippingText.setText(G.calculateTotals(shippingCost)[2] == 0 ? getResources().getString(R.string.free_shipping) : getResources().getString(R.string.sending_cost) + " " + Utils.formatDigitGroups(Utils.intToPersianDigits(G.calculateTotals(shippingCost)[5])) + " " + getResources().getString(R.string.toman));
                posLayout.setVisibility(View.VISIBLE);
                contentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The sub option radios are cleared on every at-home tap, so the cash or pay_pos
                // choice must be made again.
                for (int i = 0; i < posLayout.getChildCount(); i++) {
                    ((AppCompatRadioButton) ((LinearLayout) posLayout.getChildAt(i)).getChildAt(1)).setChecked(false);
                }
            });
        }

        // Computed once when the section is built; the online and factor labels reuse this string.
        String totalStr = Utils.formatDigitGroups(Utils.intToPersianDigits(G.calculateTotals(shippingCost)[3]));
        for (View clickView : new View[]{onlinePaymentLayout, onlinePaymentRadioButton}) {
            clickView.setOnClickListener(v -> {
                // Online is payMethod 0, which the submit handler sends to ActivityPayment. amount
                // is index 3 and shippingCost index 2 of the shipping-aware totals, the latter 0
                // under free shipping.
                orderData.payMethod = 0;
                orderData.amount = G.calculateTotals(shippingCost)[3];
                orderData.shippingCost = G.calculateTotals(shippingCost)[2] == 0 ? 0 : G.calculateTotals(shippingCost)[2];
                onlinePaymentRadioButton.setChecked(true);
                atHomePaymentRadioButton.setChecked(false);
                factorPaymentRadioButton.setChecked(false);
                orderButton.setText(getResources().getString(R.string.pay_and_done_order) + " (" + totalStr + " " + getResources().getString(R.string.toman) + ")");
                shippingText.setText(G.calculateTotals(shippingCost)[2] == 0 ? getResources().getString(R.string.free_shipping) : getResources().getString(R.string.sending_cost) + " " + Utils.formatDigitGroups(Utils.intToPersianDigits(G.calculateTotals(shippingCost)[2])) + " " + getResources().getString(R.string.toman));
                // Leaving at-home hides the sub options and clears their radios.
                posLayout.setVisibility(View.GONE);
                contentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
                for (int i = 0; i < posLayout.getChildCount(); i++) {
                    ((AppCompatRadioButton) ((LinearLayout) posLayout.getChildAt(i)).getChildAt(1)).setChecked(false);
                }
                atHomeCostText.setText(G.calculateTotals(shippingCost)[2] == 0 ? "(" + getResources().getString(R.string.free_shipping) + ")" : "(" + getResources().getString(R.string.sending_cost) + " " + Utils.formatDigitGroups(Utils.intToPersianDigits(G.calculateTotals(shippingCost)[5])) + " " + getResources().getString(R.string.toman) + ")");
            });
        }

        // Factor checks its own radio, shows the send_factor text with the totalStr amount and
        // hides the cash and pay_pos options.
        for (View clickView : new View[]{factorPaymentLayout, factorPaymentRadioButton}) {
            clickView.setOnClickListener(v -> {
                factorPaymentRadioButton.setChecked(true);
                atHomePaymentRadioButton.setChecked(false);
                onlinePaymentRadioButton.setChecked(false);
                orderButton.setText(getResources().getString(R.string.send_factor) + " (" + totalStr + " " + getResources().getString(R.string.toman) + ")");
                shippingText.setText(G.calculateTotals(shippingCost)[2] == 0 ? getResources().getString(R.string.free_shipping) : getResources().getString(R.string.sending_cost) + " " + Utils.formatDigitGroups(Utils.intToPersianDigits(G.calculateTotals(shippingCost)[2])) + " " + getResources().getString(R.string.toman));
                posLayout.setVisibility(View.GONE);
                contentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
                for (int i = 0; i < posLayout.getChildCount(); i++) {
                    ((AppCompatRadioButton) ((LinearLayout) posLayout.getChildAt(i)).getChildAt(1)).setChecked(false);
                }
                atHomeCostText.setText(G.calculateTotals(shippingCost)[2] == 0 ? "(" + getResources().getString(R.string.free_shipping) + ")" : "(" + getResources().getString(R.string.sending_cost) + " " + Utils.formatDigitGroups(Utils.intToPersianDigits(G.calculateTotals(shippingCost)[5])) + " " + getResources().getString(R.string.toman) + ")");
            });
        }

        // A disabled factor option is hidden entirely, and a disabled online option is disabled
        // and hidden.
        if (factorDisabled) factorPaymentLayout.setVisibility(View.GONE);
        if (onlineDisabled) {
            onlinePaymentRadioButton.setEnabled(false);
            onlinePaymentLayout.setEnabled(false);
            onlineCostText.setText("(" + getResources().getString(R.string.disable) + ")");
            onlinePaymentLayout.setVisibility(onlineDisabled ? View.GONE : View.VISIBLE);
        }
        // Cash is disabled when its server flag says so or when the subtotal exceeds
        // maxCashAmount; with cashSize 100000, a subtotal of 120000 disables it. The label then
        // names which of the two cases applied.
        if (cashDisabled || G.calculateTotals()[0] > maxCashAmount) {
            posLayout.getChildAt(0).setEnabled(false);
            ((AppCompatRadioButton) ((LinearLayout) posLayout.getChildAt(0)).getChildAt(1)).setEnabled(false);
            ((TextView) ((LinearLayout) posLayout.getChildAt(0)).getChildAt(0)).setText(cashDisabled ? getResources().getString(R.string.pay_cash) + " (" + getResources().getString(R.string.disable) + ")" : getResources().getString(R.string.cash) + " (" + getResources().getString(R.string.max_cash_size) + ": " + Utils.formatDigitGroups(Utils.intToPersianDigits(maxCashAmount)) + " " + getResources().getString(R.string.toman) + ")");
        }

        // The online and at-home rows put the cost text first, then the label, then the radio.
        onlinePaymentLayout.addView(onlineCostText);
        onlinePaymentLayout.addView(onlinePaymentTextView);
        onlinePaymentLayout.addView(onlinePaymentRadioButton);
        atHomePaymentLayout.addView(atHomeCostText);
        atHomePaymentLayout.addView(atHomePaymentTextView);
        atHomePaymentLayout.addView(atHomePaymentRadioButton);
        factorPaymentLayout.addView(factorPaymentTextView);
        factorPaymentLayout.addView(factorPaymentRadioButton);
        // The visible order is factor, online, at-home, then the sub options; sections[1] is kept
        // for the validation to expand.
        contentLayout.addView(factorPaymentLayout);
        contentLayout.addView(onlinePaymentLayout);
        contentLayout.addView(atHomePaymentLayout);
        contentLayout.addView(posLayout);
        headerLayout.addView(titleText);
        headerLayout.addView(arrowImage);
        expandableLayout.addView(headerLayout);
        expandableLayout.addView(contentLayout);
        sections[1] = expandableLayout;
        return expandableLayout;
    }

    /**
     * Builds the collapsible description section with a multi-line description field and a
     * discount code row, storing both fields in discountFields for the submit handler.
     */
    private View createDiscountSection(boolean discountDisabled) {
        final int PADDING = (int) (getResources().getDimension(R.dimen.dp_24) / getResources().getDisplayMetrics().density);

        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setPadding(PADDING / 3, PADDING / 3, PADDING / 2, PADDING / 3);
        headerLayout.setGravity(Gravity.RIGHT | Gravity.END | Gravity.CENTER_VERTICAL);

        TextView titleText = new TextView(this);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
        titleText.setLayoutParams(titleParams);
        titleText.setTextColor(Color.WHITE);
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
        Utils.setBackground(titleText, Utils.createRoundedDrawable(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary)));
        titleText.setText("   " + getResources().getString(R.string.discount_desc) + "   ");

        final ImageView arrowImage = new ImageView(this);
        int deg = 0;
        arrowImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        arrowImage.setImageResource(R.drawable.ic_chevron_left_red_24dp);

        final ExpandableLayout expandableLayout = new ExpandableLayout(this);
        // The arrow rotation matches the payment section, but this listener leaves the content's
        // layout params as they are.
        expandableLayout.setOnExpandListener(isExpanded -> {
            RotateAnimation rotateAnimation = new RotateAnimation(isExpanded ? deg : deg - 90, !isExpanded ? deg : deg - 90, RotateAnimation.RELATIVE_TO_SELF, 0.5F, RotateAnimation.RELATIVE_TO_SELF, 0.5F);
            rotateAnimation.setDuration(250);
            rotateAnimation.setFillAfter(true);
            arrowImage.startAnimation(rotateAnimation);
        });

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.RIGHT | Gravity.END);
        contentLayout.setPadding(PADDING * 2, PADDING / 3, PADDING * 2, PADDING / 3);
        contentLayout.setOnClickListener(v -> { });

        AppCompatEditText descriptionEditText = new AppCompatEditText(new ContextThemeWrapper(this, R.style.MyEditText_Red));
        descriptionEditText.setHint(R.string.description_sample);
        descriptionEditText.setHintTextColor(Color.LTGRAY);
        descriptionEditText.setTypeface(Typeface.DEFAULT);
        descriptionEditText.setMinLines(2);
        descriptionEditText.setMaxLines(4);
        descriptionEditText.setTextSize((float) (PADDING / 2));

        LinearLayout discountCodeLayout = new LinearLayout(this);

        AppCompatEditText discountCodeEditText = new AppCompatEditText(new ContextThemeWrapper(this, R.style.MyEditText_Red));
        discountCodeEditText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        discountCodeEditText.setLayoutParams(codeParams);
        discountCodeEditText.setHint(R.string.discount_code);
        discountCodeEditText.setHintTextColor(Color.LTGRAY);
        discountCodeEditText.setSingleLine(true);
        discountCodeEditText.setTextSize((float) (PADDING / 2));

        AppCompatButton checkButton = new AppCompatButton(new ContextThemeWrapper(this, R.style.BtnRedNoBorder), null, android.R.attr.borderlessButtonStyle);
        checkButton.setText(R.string.check);
        checkButton.setGravity(Gravity.CENTER);
        checkButton.setTextAppearance(this, android.R.style.TextAppearance_Small);
        checkButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        checkButton.setTextSize((float) (PADDING / 2));

        // When discounts are off, the code row is hidden and the title switches to the
        // necessary_description text, leaving only the description.
        if (discountDisabled) {
            discountCodeLayout.setVisibility(View.GONE);
            titleText.setText("   " + getResources().getString(R.string.necessary_description) + "   ");
        }

        discountFields[0] = descriptionEditText;
        discountFields[1] = discountCodeEditText;

        try {
            // Prefills from entry 13 of the address extra; if the list is shorter or absent, the
            // exception is caught and the field stays empty.
            descriptionEditText.setText(getIntent().getExtras().getStringArrayList("100").get(13));
        } catch (Exception ignored) {
            Log.getStackTraceString(ignored);
        }

        // The check button is added before the code field in the row.
        discountCodeLayout.addView(checkButton);
        discountCodeLayout.addView(discountCodeEditText);
        contentLayout.addView(descriptionEditText);
        contentLayout.addView(discountCodeLayout);
        headerLayout.addView(titleText);
        headerLayout.addView(arrowImage);
        expandableLayout.addView(headerLayout);
        expandableLayout.addView(contentLayout);
        sections[2] = expandableLayout;
        return expandableLayout;
    }

    /**
     * Rebuilds the time slot rows in container for one date, two slots per row. It resets the
     * chosen time, labels each slot as full or deliverable with its hours, tags every slot view
     * with "start-end", and collects some views into slotViews for setSlotsEnabled. A click on a
     * slot's text or radio stores that tag as the time and leaves only its radio checked.
     */
    private void fillDailyTimeSlots(Context context, LinearLayout container, int timeHour, int padding, ArrayList<View> slotViews, JSONArray rangeArray, JSONArray fullFlags, boolean enableCollected) {
        container.removeAllViews();
        // Any earlier time choice belonged to the removed rows, so it is reset to the default.
        orderData.sendingDailyTime = new OrderData().sendingDailyTime;
        LinearLayout rowBuffer = new LinearLayout(context);
        for (int j = 0; j < rangeArray.length(); j++) {
            try {
                boolean isFullRange = fullFlags.getBoolean(j);
                JSONArray slotRange = new JSONArray(rangeArray.getString(j));
                // The label shows index 1 before index 0 of the range, so a range [9,12] reads "12
                // - 9" in Persian digits.
                String label = (isFullRange ? getResources().getString(R.string.full_range_time) : getResources().getString(R.string.delivery_range_time)) + " " + Utils.toPersianDigits(slotRange.getString(1) + " - " + slotRange.getString(0));

                LinearLayout slotLayout = new LinearLayout(context);
                LinearLayout.LayoutParams slotParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
                slotLayout.setLayoutParams(slotParams);
                slotLayout.setGravity(Gravity.RIGHT | Gravity.END);

                AppCompatRadioButton radioButton = new AppCompatRadioButton(new ContextThemeWrapper(context, R.style.MyCheckBox_Green));
                TextView textView = new TextView(context);
                textView.setPadding(padding / 3, 0, padding / 8, 0);
                textView.setTextSize((float) (padding / 2));
                textView.setText(label);

                // All three views get the same "start-end" tag because setSlotsEnabled parses the
                // tag of every collected view as two integers, and the click handler stores it as
                // the time.
                textView.setTag(slotRange.getString(0) + "-" + slotRange.getString(1));
                radioButton.setTag(slotRange.getString(0) + "-" + slotRange.getString(1));
                slotLayout.setTag(slotRange.getString(0) + "-" + slotRange.getString(1));

                slotLayout.addView(textView);
                slotLayout.addView(radioButton);
                rowBuffer.addView(slotLayout);
                // A row joins the container when its first slot goes in, and after its second slot
                // a fresh row is started. Five slots give rows of 2, 2 and 1.
                if (rowBuffer.getParent() == null) container.addView(rowBuffer);
                if (rowBuffer.getChildCount() == 2) rowBuffer = new LinearLayout(context);

                if (isFullRange) {
                    // Once a full-range slot is seen, enableCollected stays false for the
                    // remaining slots of this call.
                    enableCollected = false;
                }
                // A slot is collected when it is full, when timeHour is at or past its start hour,
                // or when its range is not inside any work range of the item from
                // findLeastLoadedStore. Slots not collected keep their default enabled state.
                if (isFullRange || timeHour >= slotRange.getInt(0) || !isInAnyRange(slotRange.getInt(0), slotRange.getInt(1))) {
                    slotViews.addAll(Arrays.asList(slotLayout, radioButton, textView));
                }

                // Every view in slotViews is switched: enabled only when enableCollected holds,
                // the current slot is not full, and the view's own range fits a work range. With
                // enableCollected false, every collected slot is disabled.
                setSlotsEnabled(slotViews, enableCollected && !isFullRange);

                for (View clickView : new View[]{textView, radioButton}) {
                    clickView.setOnClickListener(v -> {
                        orderData.sendingDailyTime = v.getTag() + "";
                        // Walks every row and unchecks the radio at child 1 of each slot, then
                        // checks the tapped slot's radio, since the radios share no RadioGroup.
                        for (int i = 0; i < container.getChildCount(); i++) {
                            LinearLayout llRow = (LinearLayout) container.getChildAt(i);
                            for (int k = 0; k < llRow.getChildCount(); k++) {
                                LinearLayout llItem = (LinearLayout) llRow.getChildAt(k);
                                AppCompatRadioButton rb2 = (AppCompatRadioButton) llItem.getChildAt(1);
                                rb2.setChecked(false);
                            }
                        }
                        radioButton.setChecked(true);
                    });
                }
            } catch (JSONException ignored) {
                Log.getStackTraceString(ignored);
            }
        }
    }

    /**
     * Enables each view only when enable is true and its tagged range lies within a single work
     * range per isInAnyRange; each radio in the list is also unchecked.
     */
    private void setSlotsEnabled(ArrayList<View> views, boolean enable) {
        for (View vi : views) {
            vi.setEnabled(enable && isInAnyRange(Integer.parseInt(vi.getTag().toString().split("-")[0]), Integer.parseInt(vi.getTag().toString().split("-")[1])));
            if (vi instanceof AppCompatRadioButton) {
                // If this radio was checked, the stored time is reset to the default because the
                // radio is unchecked next; otherwise the stored time is kept.
                orderData.sendingDailyTime = ((AppCompatRadioButton) vi).isChecked()
                        ? new OrderData().sendingDailyTime
                        : orderData.sendingDailyTime;
                ((AppCompatRadioButton) vi).setChecked(false);
            }
        }
    }

    /**
     * Picks the cart item whose work time ranges add up to the fewest hours; isInAnyRange checks
     * slots against its ranges. Item 5 with [[8,12],[16,20]] sums to 8 and item 9 with [[10,14]]
     * to 4, so item 9 is chosen. A JSON error returns a new UserSettings instead.
     */
    private static UserSettings findLeastLoadedStore() {
        UserSettings settings;
        try {
            SparseArray<Integer> storeWorkHours = new SparseArray<>();
            int[] peakUsage = new int[]{Integer.MAX_VALUE, Integer.MIN_VALUE};
            for (int i = 0; i < G.cartItems.size(); i++) {
                int productId = G.cartItems.keyAt(i);
                UserSettings item = G.cartItems.get(productId);
                int totalWorkHours = 0;
                for (int j = 0; j < item.workTimes.length(); j++) {
                    JSONArray workRange = item.workTimes.getJSONArray(j);
                    totalWorkHours += workRange.getInt(1) - workRange.getInt(0);
                }
                storeWorkHours.put(productId, totalWorkHours);
            }
            for (int k = 0; k < storeWorkHours.size(); k++) {
                int productId = storeWorkHours.keyAt(k);
                int workHours = storeWorkHours.get(productId);
                // The strict less-than keeps the first item on a tie, and SparseArray walks its
                // keys in ascending order, so the lowest key wins a tie.
                if (workHours < peakUsage[0]) {
                    peakUsage[0] = workHours;
                    peakUsage[1] = productId;
                }
            }
            settings = G.cartItems.get(peakUsage[1]);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
            settings = new UserSettings();
        }
        return settings;
    }

    /**
     * True when both start and end fall inside one work range of the item from
     * findLeastLoadedStore, bounds included. With ranges [[8,12],[16,20]], 9 to 11 is true and 11
     * to 17 is false, since no single range holds both; an item with no ranges gives false. The
     * item is recomputed on every call.
     */
    private static boolean isInAnyRange(int start, int end) {
        boolean inRange = false;
        ArrayList<Boolean> overallRangeBooleans = new ArrayList<>();
        UserSettings settings = findLeastLoadedStore();
        for (int i = 0; i < settings.workTimes.length(); i++) {
            try {
                JSONArray range = settings.workTimes.getJSONArray(i);
                boolean inRangeCheck =
                        (start >= range.getInt(0) && start <= range.getInt(1))
                                && (end >= range.getInt(0) && end <= range.getInt(1));
                overallRangeBooleans.add(inRangeCheck);
            } catch (JSONException ignored) {
                ignored.printStackTrace();
            }
        }
        for (Boolean bool : overallRangeBooleans) {
            if (bool) {
                inRange = true;
                break;
            }
        }
        return inRange;
    }

    /**
     * Only the result code is checked: a 300 from ActivityPayment is passed on to this screen's
     * caller and the screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 300) {
            setResult(300, new Intent());
            finish();
        }
    }

    /**
     * Starts the config load and the location updates; the layout appears only when
     * buildPreviewLayout runs after a successful load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.showProgressBar(this, null);

        loadPreviewConfig();

        try {
            LocationListener listener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    currentLocation = location.getLatitude() + "," + location.getLongitude();
                }
                public void onStatusChanged(String s, int i, Bundle b) {}
                public void onProviderEnabled(String s) {}
                public void onProviderDisabled(String s) {}
            };
            locationListener = listener;
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Updates come from both the network and GPS providers with no minimum time or
            // distance, so each new fix overwrites currentLocation. Without location permission
            // the request throws, and the catch leaves currentLocation at "0,0".
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
        } catch (Exception ignored) {
            Log.getStackTraceString(ignored);
        }
    }

    /**
     * Kept so onDestroy removes the same listener that onCreate registered.
     */
    private LocationListener locationListener;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the updates that onCreate requested, so the finished screen is not kept.
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
    }
}
