/*
 * Runs a store manager's screen. On creation it fetches the manager and store info on a background
 * thread, then builds the layout with the details, store tabs and order list, and fetches the
 * orders in a second request. Every request POSTs to ApiUrls.apiUrl with a version code and an
 * encrypted "wtf" payload, reading values from G.prefs keys "11", "10" and "6". Failed requests
 * retry every 5 seconds while the activity is alive. An info or order reply with "enable" false
 * clears the stored session keys and finishes. Picking a store tab, pulling to refresh or setting
 * availability all lead back to loadStoreInfo, which rebuilds the whole screen.
 */
package com.calvoro.buyon.criss.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.bottomSheet.StoreSheet;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.util.DialogHelper;
import com.calvoro.buyon.criss.util.PermissionHelper;
import com.calvoro.buyon.criss.util.PersianDate;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * Network calls run on plain threads, so every UI change after a reply is posted back through
 * G.mainHandler.
 */
public class ActivityStore extends ActivityEnhanced {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No layout is set here; setContentView happens in showStoreInfo only after the first info
        // reply, so views such as swipe_refresh_layout exist only from then on.
        loadStoreInfo();
    }


    private void showStoreInfo(JSONObject jsonObject) {
        // Runs on every successful info load, so each refresh inflates a fresh layout and attaches
        // all listeners again.
        setContentView(R.layout.activity_store);

        // Removes the same five keys as logoutAndFinish and keeps "1" (saved order ids) and "11"
        // (sent as city_id).
        findViewById(R.id.txtLogOut).setOnClickListener(view -> {
            G.prefs.edit()
                    .remove("5")
                    .remove("4")
                    .remove("6")
                    .remove("7")
                    .remove("10")
                    .apply();
            finish();
        });

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_blue, R.color.swipe_green, R.color.swipe_orange);
        // Stays refreshing until the matching requestOrders reply turns it off.
        swipeRefreshLayout.setRefreshing(true);
        // A pull reloads the info, which rebuilds this layout and asks for the orders again.
        swipeRefreshLayout.setOnRefreshListener(this::loadStoreInfo);

        try {
            // A JSON null comes back from getString as the text "null", so "zpid": null shows the
            // not_entered string.
            String zpid = jsonObject.getJSONObject("store").getString("zpid").equals("null") ? getResources().getString(R.string.not_entered) : jsonObject.getJSONObject("store").getString("zpid");

            // Follows the same null rule; only a real value goes through Utils.convertDigits with
            // false.
            String ncode = jsonObject.getJSONObject("manager").getString("ncode").equals("null") ? getResources().getString(R.string.not_entered) : Utils.convertDigits(jsonObject.getJSONObject("manager").getString("ncode"), false);
            ((TextView) findViewById(R.id.txtFullName)).setText(jsonObject.getJSONObject("manager").getString("fullname"));
            ((TextView) findViewById(R.id.txtStoreName)).setText(jsonObject.getJSONObject("store").getString("name"));
            Utils.setColoredLabel(findViewById(R.id.txtPhoneNumber), getResources().getString(R.string.phone_cellular) + ": " + Utils.toPersianDigits(jsonObject.getJSONObject("manager").getString("phone")), Color.BLACK);
            Utils.setColoredLabel(findViewById(R.id.txtNationalCode), getResources().getString(R.string.national_code) + ": " + ncode, Color.BLACK);
            Utils.setColoredLabel(findViewById(R.id.txtOrderCount), getResources().getString(R.string.done_job) + ": " + Utils.toPersianDigits(jsonObject.getJSONObject("store").getString("order_count")), Color.BLACK);
            Utils.setColoredLabel(findViewById(R.id.txtZPid), getResources().getString(R.string.zarinpal_id) + ": " + zpid, Color.BLACK);
            // Credit and debt are digit-grouped, turned into Persian digits and followed by the
            // toman string.
            Utils.setColoredLabel(findViewById(R.id.txtCredit), getResources().getString(R.string.credit_value) + ": " + Utils.toPersianDigits(Utils.formatDigitGroups(jsonObject.getString("credit"))) + " " + getResources().getString(R.string.toman), Color.BLACK);
            Utils.setColoredLabel(findViewById(R.id.txtDebt), getResources().getString(R.string.debt_value) + ": " + Utils.toPersianDigits(Utils.formatDigitGroups(jsonObject.getString("debt"))) + " " + getResources().getString(R.string.toman), Color.BLACK);
        } catch (JSONException e) {
            // A missing key stops filling the remaining labels, but search, store tabs and the
            // order request below still run.
            Log.getStackTraceString(e);
        }

        Utils.addNumberFormatting(findViewById(R.id.edtOrderSearch), false);
        findViewById(R.id.btnOrderSearch).setOnClickListener(view -> {
            // An empty field only shows a toast, and no request is sent.
            if (((EditText) findViewById(R.id.edtOrderSearch)).getText().toString().isEmpty()) {
                G.showShortToast(R.string.enter_order_number);
            } else {
                // The list is replaced by the store_search_order result; a pull to refresh brings
                // back the full store_orders list.
                requestOrders("store_search_order", Utils.convertDigits(((EditText) findViewById(R.id.edtOrderSearch)).getText().toString(), true));
            }
        });

        // Tabs must be built after setContentView, since they go into lytMultiStore of this new
        // layout.
        showMultiStores(jsonObject);

        // Passing null sends order_id as the text "null", because requestOrders joins it with "".
        requestOrders("store_orders", null);
    }

    /**
     * Public so the swipe listener and tab clicks can call it, and it may be called again after it
     * has already built the screen.
     */
    public void loadStoreInfo() {
        int id = G.prefs.getInt("10", 0);
        int storeId = G.prefs.getInt("6", 0);
        Utils.showProgressBar(this, null);
        new Thread(() -> {
            try {
                // Sends vCode as a plain field and again inside the RequestBuilder payload. The
                // reply body text must be a JSON object, and the 30-second timeout limits each
                // try.
                String request = Jsoup.connect(ApiUrls.apiUrl).method(Connection.Method.POST)
                        .validateTLSCertificates(true).timeout(30000).followRedirects(true)
                        .data("vCode", Utils.getVersionCodeString())
                        .data("wtf", new RequestBuilder().addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString())
                                .putString("action", "store_manager_info")
                                .putString("city_id", G.prefs.getString("11", "0"))
                                .putString("id", "" + G.prefs.getInt("10", 0))
                                .toEncryptedString()).execute().parse().body().text();
                final JSONObject json = new JSONObject(request);

                // Checked before any UI update, so a disabled account never sees the screen.
                if (!json.getBoolean("enable")) {
                    logoutAndFinish(this);
                    return;
                }

                // showStoreInfo touches views, so it runs on the main thread.
                G.mainHandler.post(() -> {
                    showStoreInfo(json);
                });
            } catch (Exception e) {
                Log.getStackTraceString(e);
                // Any failure, including a parse error, retries after 5 seconds with no limit
                // until the activity is finishing.
                G.mainHandler.postDelayed(() -> {
                    if (!isFinishing())
                        loadStoreInfo();
                }, 5000);
            }
        }).start();
    }


    /**
     * Builds one tab per "multi_store" entry and ties the availability button to whichever entry
     * matches the stored "6" value.
     */
    private void showMultiStores(JSONObject storeInfo) {
        try {
            JSONArray multiStore = storeInfo.getJSONArray("multi_store");
            LinearLayout storeTabStrip = findViewById(R.id.lytMultiStore);
            AppCompatButton storeAvailable = findViewById(R.id.btnStoreAvailable);
            // The tag stays null when no entry matches "6", and then a click does nothing.
            storeAvailable.setOnClickListener(view -> { if (view.getTag() != null) setStoreAvailable(view.getTag().toString()); });


            ArrayList<TextView> storeTabs = new ArrayList<>();
            for (int i = 0; i < multiStore.length(); i++) {
                // Each entry is read as a string and parsed again, which handles both an embedded
                // object and a JSON text.
                JSONObject storeItem = new JSONObject(multiStore.getString(i));
                final TextView tab = new TextView(this);
                tab.setGravity(Gravity.CENTER);
                tab.setTypeface(tab.getTypeface(), Typeface.BOLD);
                Utils.applyMargins(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dpToPx(36)));
                Utils.setBackground(tab, Utils.createRoundedDrawable(Color.TRANSPARENT, getResources().getColor(R.color.colorPrimary)));
                tab.setTextColor(getResources().getColor(R.color.colorPrimary));
                // The tag holds the Integer id, which the click handler reads back through
                // toString.
                tab.setTag(storeItem.getInt("id"));
                tab.setText("   " + storeItem.getString("name") + "   ");

                // highlight the currently selected store
                if (G.prefs.getInt("6", -1) == storeItem.getInt("id")) {
                    // An "available" of "1" labels the button store_unavailable, and anything else
                    // labels it store_available. Because "6" defaults to -1, no tab matches while
                    // it is unset.
                    storeAvailable.setText(getString(storeItem.getString("available").equals("1") ? R.string.store_unavailable : R.string.store_available) + ": " + storeItem.getString("name"));
                    storeAvailable.setTag(storeItem.getInt("id"));
                    tab.setTextColor(Color.WHITE);
                    Utils.setBackground(tab, Utils.createRoundedDrawable(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary)));
                    ((TextView) findViewById(R.id.txtStoreName)).setText(storeItem.getString("name"));
                    // Posted so it runs after layout, when getX gives the tab's real position in
                    // the strip.
                    tab.post(() -> {
                        HorizontalScrollView scroll = findViewById(R.id.scrollMultiStore);
                        scroll.smoothScrollTo((int) tab.getX(), 0);
                    });
                }

                storeTabStrip.addView(tab);
                storeTabs.add(tab);

                tab.setOnClickListener(view -> {
                    // After the id is saved, the reload highlights this tab and requestOrders
                    // sends the new store_id.
                    G.prefs.edit().putInt("6", Integer.parseInt(view.getTag().toString())).apply();
                    loadStoreInfo();
                });
            }
            // The tabs are still built, so a single matching store still sets the availability
            // button.
            if (multiStore.length() < 2)
                storeTabStrip.setVisibility(View.GONE);
        } catch (JSONException e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * Clears the order list and shows progress, then asks the server to set availability for
     * store_id on behalf of the manager in "10".
     */
    private void setStoreAvailable(final String store_id) {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.lytOrderList)).removeAllViews();
        ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout)).setRefreshing(true);
        new Thread(() -> {
            try {
                String request = Jsoup.connect(ApiUrls.apiUrl).method(Connection.Method.POST)
                        .validateTLSCertificates(true).timeout(30000).followRedirects(true)
                        .data("vCode", Utils.getVersionCodeString())
                        .data("wtf", new RequestBuilder().addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString())
                                .putString("action", "set_store_available")
                                .putString("city_id", G.prefs.getString("11", "0"))
                                .putString("store_manager_id", "" + G.prefs.getInt("10", 0))
                                .putString("store_id", store_id)
                                .toEncryptedString()).execute().parse().body().text();
                // The reply's "msg" is shown as it comes; this reply is not checked for "enable".
                G.showToast(new JSONObject(request).getString("msg"));
                G.mainHandler.post(() -> {
                    // The reload refreshes the availability label and, through requestOrders, ends
                    // the refreshing state.
                    loadStoreInfo();
                });
            } catch (Exception e) {
                Log.getStackTraceString(e);
                // Retries every 5 seconds with the same id until it succeeds or the activity
                // finishes.
                G.mainHandler.postDelayed(() -> {
                    if (!isFinishing())
                        setStoreAvailable(store_id);
                }, 5000);
            }
        }).start();
    }

    /** Counts the requestOrders calls; only the latest one's answer is shown or retried. */
    int ordersRequest;

    /**
     * action picks the server list: "store_orders" for all orders or "store_search_order" with an
     * order id. Each call clears the list before its thread starts.
     */
    void requestOrders(String action, String orderId) {
        // For example, if a search (number 2) starts while store_orders (number 1) is pending,
        // reply 1 is dropped on arrival and its retry is skipped.
        final int requestNumber = ++ordersRequest;
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.lytOrderList)).removeAllViews();
        ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout)).setRefreshing(true);
        new Thread(() -> {
            try {
                String request = Jsoup.connect(ApiUrls.apiUrl).method(Connection.Method.POST)
                        .validateTLSCertificates(true).timeout(30000).followRedirects(true)
                        .data("vCode", Utils.getVersionCodeString())
                        .data("wtf", new RequestBuilder().addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString())
                                .putString("action", action)
                                .putString("city_id", G.prefs.getString("11", "0"))
                                .putString("id", "" + G.prefs.getInt("10", 0))
                                .putString("store_id", "" + G.prefs.getInt("6", 0))
                                .putString("order_id", "" + orderId)
                                .toEncryptedString()).execute().parse().body().text();

                // Clears the session and finishes without showing the order data.
                if (!new JSONObject(request).getBoolean("enable")) {
                    // Runs before the staleness check, so even a superseded reply with "enable"
                    // false logs out.
                    logoutAndFinish(this);
                    return;
                }

                JSONArray jsonArray = new JSONObject(request).getJSONArray("data");
                G.mainHandler.post(() -> {
                    // Only the newest request may clear the spinner and fill the list.
                    if (requestNumber != ordersRequest) return;
                    ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout)).setRefreshing(false);
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    showOrders(jsonArray);
                });
            } catch (Exception e) {
                Log.getStackTraceString(e);
                G.mainHandler.postDelayed(() -> {
                    // A failed request retries only while it is still the newest one.
                    if (!isFinishing() && requestNumber == ordersRequest)
                        requestOrders(action, orderId);
                }, 5000);
            }
        }).start();
    }

    /**
     * Adds one inflated order view per array entry to lytOrderList; it does not clear the list,
     * which requestOrders has already done.
     */
    private void showOrders(JSONArray orderData) {
        try {
            // Walks backwards, so the last array entry ends up at the top of the list.
            for (int i = orderData.length() - 1; i >= 0; i--) {
                JSONObject newResult = new JSONObject(orderData.getString(i));
                // A send_method of 1 shows fast_sending. Otherwise "daily_method_data" must be
                // "date start-end". For "D 10-12", the text is the Persian form of D, then
                // between_hour, then "12-10", with the hours swapped.
                final String sendingMethod = (newResult.getInt("send_method") == 1 ? getResources().getString(R.string.fast_sending) : getResources().getString(R.string.at_date)
                        + " " + Utils.toPersianDigits(PersianDate.toPersianDate(newResult.getString("daily_method_data").split(" ")[0]) + " " + getResources().getString(R.string.between_hour) + " " +
                        newResult.getString("daily_method_data").split(" ")[1].split("-")[1] + "-" + newResult.getString("daily_method_data").split(" ")[1].split("-")[0]));
                String payMethods;
                // Values 0–3 map to unpaid online, online, POS and cash; any other value shows an
                // empty method.
                switch (newResult.getInt("pay_method")) {
                    case 0:
                        payMethods = getResources().getString(R.string.online_payment) + " (" + getResources().getString(R.string.not_payed) + ")";
                        break;
                    case 1:
                        payMethods = getResources().getString(R.string.online_payment);
                        break;
                    case 2:
                        payMethods = getResources().getString(R.string.pay_pos);
                        break;
                    case 3:
                        payMethods = getResources().getString(R.string.pay_cash);
                        break;
                    default:
                        payMethods = "";
                }
                // The cart comes as a JSON text inside the order and is parsed into its own array.
                final JSONArray cartItems = new JSONArray(newResult.getString("cart"));

                int totalProduct = 0;
                // For example, cart counts 2 and 3 give 5 products.
                for (int j = 0; j < cartItems.length(); j++)
                    totalProduct += new JSONObject(cartItems.getString(j)).getInt("count");

                // Inflated with no parent; it is attached to lytOrderList at the end of the loop.
                View orderView = G.inflater.from(this).inflate(R.layout.view_order, null);

                ((TextView) orderView.findViewById(R.id.txtCancel)).setVisibility(View.INVISIBLE);
                ((TextView) orderView.findViewById(R.id.txtOrderId)).setText(getResources().getString(R.string.order_number) + " : " + Utils.toPersianDigits(newResult.getString("id")) + "#");
                ((TextView) orderView.findViewById(R.id.txtDate)).setText(Utils.toPersianDigits(PersianDate.toPersianDate(newResult.getString("creation_time").split(" ")[0]) + " " + newResult.getString("creation_time").split(" ")[1]));
                ((TextView) orderView.findViewById(R.id.txtPrice)).setText(Utils.toPersianDigits(Utils.formatDigitGroups(newResult.getString("amount"))) + " " + getResources().getString(R.string.toman));
                Utils.setColoredLabel(orderView.findViewById(R.id.txtSendingMethod), getResources().getString(R.string.send_method) + ": " + sendingMethod, Color.BLACK);
                Utils.setColoredLabel(orderView.findViewById(R.id.txtPaymentMethod), getResources().getString(R.string.payment_method) + ": " + payMethods, Color.BLACK);
                Utils.setColoredLabel(orderView.findViewById(R.id.txtTotalProduct), getResources().getString(R.string.total_product) + ": " + Utils.intToPersianDigits(totalProduct) + " " + getResources().getString(R.string.quantity), Color.BLACK);
                ((TextView) orderView.findViewById(R.id.txtSituation)).setText(newResult.getString("situation"));

                newResult.getBoolean("processing");
                // openStoreSheet reads these positions: id, pay_method, shipping_cost,
                // show_address, verify_store and the current store from "6".
                final String[] orderInfo = new String[]{newResult.getString("id"), newResult.getString("pay_method"), newResult.getString("shipping_cost"), newResult.getString("show_address"), newResult.getString("verify_store"), "" + G.prefs.getInt("6", 0)};
                // getInt makes the order fail here if amount, price or fee is not numeric.
                final int[] amounts = new int[]{newResult.getInt("amount"), newResult.getInt("price"), newResult.getInt("fee")};

                // Each view captures its own cart and arrays, so a tap opens the sheet for that
                // order.
                orderView.setOnClickListener(view -> openStoreSheet(this, cartItems, orderInfo, amounts));
                String orderId = newResult.getString("id");
                // only certain manager accounts may save order ids by long press
                orderView.setOnLongClickListener(view -> {
                    // Returning false leaves the long press unconsumed for every other value of
                    // "10".
                    if (G.prefs.getInt("10", -1) == 6 || G.prefs.getInt("10", -1) == 7 || G.prefs.getInt("10", -1) == 39) {
                        G.showToast("ID: " + orderId);
                        saveOrderId(Integer.parseInt(orderId));
                        return true;
                    } else {
                        return false;
                    }
                });


                // Only orders with a delivery person make the situation label open a call dialog.
                if (newResult.has("deliveryman_info")) {
                    final String name = newResult.getJSONObject("deliveryman_info").getString("fullname");
                    final String phone = newResult.getJSONObject("deliveryman_info").getString("phone");

                    orderView.findViewById(R.id.txtSituation).setOnClickListener(v -> DialogHelper.showCallDialog(this, name, phone));
                }

                ((LinearLayout) findViewById(R.id.lytOrderList)).addView(orderView);
            }
        } catch (JSONException e) {
            // A bad order ends the loop; orders already added stay, and the rest are skipped.
            Log.getStackTraceString(e);
        }
    }

    /**
     * Appends to the JSON array stored under "1", starting from "[]". It does not check for
     * duplicates, so an id saved twice appears twice.
     */
    static void saveOrderId(int id) {
        try {
            JSONArray jsonArray = new JSONArray(G.prefs.getString("1", "[]"));
            jsonArray.put(id);
            G.prefs.edit().putString("1", jsonArray.toString()).apply();
        } catch (JSONException e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * Copies the order into public fields of a new StoreSheet; they must all be set before show.
     */
    public void openStoreSheet(ActivityStore activity, JSONArray cartItems, String[] orderArray, int[] amounts) {
        StoreSheet sheet = new StoreSheet();
        orderArray.toString();
        sheet.activity = activity;
        sheet.cartItems = cartItems;
        sheet.orderId = orderArray[0];
        // pay_method was read as a string and is parsed back to an int here.
        sheet.payMethod = Integer.parseInt(orderArray[1]);
        sheet.shippingCost = orderArray[2];
        // Boolean JSON values come back from getString as "true" or "false", so only "true" sets
        // these flags.
        sheet.receivedMode = orderArray[3].equals("true");
        sheet.confirmHidden = orderArray[4].equals("true");
        sheet.storeId = orderArray[5];
        sheet.amounts = amounts;

        // Shown through the given activity's support fragment manager.
        sheet.show(activity.getSupportFragmentManager(), sheet.getTag());
    }

    // clears the stored manager session and closes the screen
    void logoutAndFinish(ActivityStore activity) {
        // Removes keys "5", "4", "6", "7" and "10" in one edit. "1" and "11" stay stored.
        G.prefs.edit()
                .remove("5")
                .remove("4")
                .remove("6")
                .remove("7")
                .remove("10")
                .apply();
        activity.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request code and grant results go to PermissionHelper, before the normal
        // handling.
        PermissionHelper.dispatchResult(requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
