/*
 * Shows a delivery worker's profile and orders, and lets them open, map and take payment for
 * orders. loadDeliveryManInfo posts an encrypted request on a background thread. Only when the
 * returned login_time matches pref "4" and enable is 1 does it build the screen on the main thread
 * and call loadOrders; otherwise it clears session keys and opens the login screen. loadOrders
 * groups the response by day into expandable views built by createGroupView and addOrderViews, and
 * refills deliveryOrders for the map screen. A price tap starts an external payment app whose
 * result reaches verifyPayment through onActivityResult. Failed requests retry after five seconds
 * unless the activity is finishing.
 */
package com.calvoro.buyon.criss.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.bottomSheet.OrderSheet;
import com.calvoro.buyon.criss.customUI.expandablelayout.ExpandableLayout;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.model.AppConfig;
import com.calvoro.buyon.criss.util.PermissionHelper;
import com.calvoro.buyon.criss.util.PersianDate;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class ActivityDeliveryMan extends ActivityEnhanced {
    /**
     * Rebuilt from scratch on every accepted loadOrders response. The map button listeners
     * serialize it at click time, so they send whatever the latest response produced, or an empty
     * array before the first one.
     */
    JSONArray deliveryOrders = new JSONArray();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screenshots are blocked only when AppConfig.secureScreen is set.
        if (AppConfig.secureScreen) Utils.setSecureFlag(this);

        // The layout is not set here. The screen stays on the progress UI until the info request
        // succeeds and the main-thread callback calls setContentView.
        loadDeliveryManInfo();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Gives PermissionHelper the result first, then lets the framework and any fragments
        // handle it through super.
        PermissionHelper.dispatchResult(requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void loadDeliveryManInfo() {
        // Shown before the request; the layout that setContentView later installs replaces
        // whatever it covers.
        Utils.showProgressBar(this, null);

        // Network I/O runs off the main thread. Every view change in the callbacks below is posted
        // back through G.mainHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Builds the encrypted payload from a random key and timestamp, the version
                    // code, the action name, the city from pref "11" (default "0") and the id from
                    // pref "7". A missing id is sent as the text "-1".
                    String postData = new RequestBuilder()
                            .addRandomKeyAndTimestamp()
                            .putString("vCode", Utils.getVersionCodeString())
                            .putString("action", "deliveryMan_info")
                            .putString("city_id", G.prefs.getString("11", "0"))
                            .putString("id", "" + G.prefs.getInt("7", -1))
                            .toEncryptedString();

                    // The version code goes both in clear and inside the encrypted payload. The
                    // response body's text, not its HTML, is what gets parsed as JSON, and the
                    // request fails after 30 seconds.
                    final String html = Jsoup.connect(ApiUrls.apiUrl)
                            .method(Connection.Method.POST)
                            .validateTLSCertificates(true)
                            .timeout(30000)
                            .followRedirects(true)
                            .data("vCode", Utils.getVersionCodeString())
                            .data("wtf", postData)
                            .execute()
                            .parse()
                            .body()
                            .text();

                    final JSONObject info = new JSONObject(html);
                    // A session counts as valid only if the server's login_time equals the value
                    // stored under pref "4" and the account is enabled. Any other result,
                    // including a missing pref (-1), takes the logout-and-login branch below.
                    if (info.getInt("login_time") == G.prefs.getInt("4", -1) && info.getInt("enable") == 1) {
                        G.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on every successful info load, including swipe refreshes,
                                // so the layout is inflated again and every listener below is
                                // attached to the new views.
                                setContentView(R.layout.activity_deliveryman);

                                findViewById(R.id.txtLogOut).setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Logout only removes the stored keys and closes
                                                // this screen. Unlike the invalid-session branch, it
                                                // does not open the login activity.
                                                G.prefs
                                                        .edit()
                                                        .remove("5")
                                                        .remove("4")
                                                        .remove("6")
                                                        .remove("7")
                                                        .remove("10")
                                                        .apply();
                                                finish();
                                            }
                                        }
                                );

                                SwipeRefreshLayout mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
                                mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_blue, R.color.swipe_green, R.color.swipe_orange);
                                // The spinner stays on until the loadOrders response for the
                                // latest request turns it off.
                                mSwipeRefreshLayout.setRefreshing(true);
                                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                    @Override
                                    public void onRefresh() {
                                        // A pull-to-refresh reloads the profile as well as the
                                        // orders, because loadDeliveryManInfo rebuilds the screen
                                        // and then calls loadOrders("").
                                        loadDeliveryManInfo();
                                    }
                                });

                                findViewById(R.id.btnMapOrders).setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The map screen receives the orders as a JSON
                                                // string under extra "113". Each entry is the
                                                // four-element array built in loadOrders.
                                                startActivity(new Intent(getBaseContext(), ActivityGoogleMap.class).putExtra("113", deliveryOrders.toString()));
                                            }
                                        }
                                );
                                findViewById(R.id.btnMapOrders).setOnLongClickListener(
                                        new View.OnLongClickListener() {
                                            @Override
                                            public boolean onLongClick(View view) {
                                                // A long press sends the same orders plus extra
                                                // "114" set to true. It returns true so the press
                                                // does not also fire the click listener.
                                                startActivity(new Intent(getBaseContext(), ActivityGoogleMap.class).putExtra("114", true).putExtra("113", deliveryOrders.toString()));
                                                return true;
                                            }
                                        }
                                );
                                try {
                                    // When zpid reads as the text "null", the not-entered label is
                                    // shown in its place.
                                    String zpid = (info.getString("zpid").equals("null") ? getResources().getString(R.string.not_entered) : info.getString("zpid"));

                                    String cities = "";
                                    // Every city name is followed by " - ", so cities A and B
                                    // render as "A - B - ".
                                    for (int i = 0; i < info.getJSONArray("city").length(); i++)
                                        cities += (info.getJSONArray("city").getJSONObject(i).getString("city") + " - ");

                                    ((TextView) findViewById(R.id.txtFullName)).setText(info.getString("fullname"));
                                    // Each label has the form "caption: value". Numeric values go
                                    // through toPersianDigits before display.
                                    Utils.setColoredLabel(((TextView) findViewById(R.id.txtPhoneNumber)), (getResources().getString(R.string.phone_cellular) + ": " + Utils.toPersianDigits(info.getString("phone"))), Color.BLACK);
                                    Utils.setColoredLabel(((TextView) findViewById(R.id.txtNationalCode)), (getResources().getString(R.string.national_code) + ": " + Utils.toPersianDigits(info.getString("ncode"))), Color.BLACK);
                                    Utils.setColoredLabel(((TextView) findViewById(R.id.txtDoneJob)), (getResources().getString(R.string.done_job) + ": " + Utils.toPersianDigits(info.getString("done_job"))), Color.BLACK);
                                    Utils.setColoredLabel(((TextView) findViewById(R.id.txtZPid)), (getResources().getString(R.string.zarinpal_id) + ": " + zpid), Color.BLACK);
                                    // Credit is digit-grouped first and then converted. The order
                                    // matters, because the grouping runs on the raw server string.
                                    Utils.setColoredLabel(((TextView) findViewById(R.id.txtCredit)), (getResources().getString(R.string.credit) + ": " + Utils.toPersianDigits(Utils.formatDigitGroups(info.getString("credit"))) + " " + getResources().getString(R.string.toman)), Color.BLACK);
                                    Utils.setColoredLabel(((TextView) findViewById(R.id.txtTaskSize)), (getResources().getString(R.string.task_size) + ": " + Utils.toPersianDigits(info.getString("task_size"))), Color.BLACK);
                                    Utils.setColoredLabel(((TextView) findViewById(R.id.txtCurrentTask)), (getResources().getString(R.string.current_task) + ": " + Utils.toPersianDigits(info.getString("task"))), Color.BLACK);
                                    Utils.setColoredLabel(((TextView) findViewById(R.id.txtCity)), (getResources().getString(R.string.city_service) + ": " + cities), Color.BLACK);
                                    Utils.setColoredLabel(((TextView) findViewById(R.id.txtDeliveryManCode)), (getResources().getString(R.string.identify_code) + ": " + Utils.toPersianDigits(info.getString("id"))), Color.BLACK);
                                } catch (JSONException e) {
                                    // A missing or mistyped field stops filling the labels at that
                                    // point. The labels before it keep their values, and the rest
                                    // of the setup still runs.
                                    Log.getStackTraceString(e);
                                }

                                Utils.addNumberFormatting(((EditText) findViewById(R.id.edtOrderSearch)), false);
                                findViewById(R.id.btnOrderSearch).setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // An empty search box only shows a toast; no request
                                                // is made.
                                                if (((EditText) findViewById(R.id.edtOrderSearch)).getText().toString().isEmpty()) {
                                                    G.showShortToast(R.string.enter_order_number);
                                                } else
                                                    loadOrders(Utils.convertDigits(((EditText) findViewById(R.id.edtOrderSearch)).getText().toString(), true));
                                            }
                                        }
                                );

                                // The first order load is unfiltered and uses the list action
                                // rather than the search action.
                                loadOrders("");
                            }
                        });
                    } else {
                        // An invalid or disabled session removes only keys "7" and "4" before
                        // sending the user to the login screen.
                        G.prefs.edit().remove("7").remove("4").apply();

                        startActivity(new Intent(getBaseContext(), ActivityDeliveryManLogin.class));
                        finish();
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);

                    // Any failure (network, parse or missing key) schedules the whole info load
                    // again in five seconds. This repeats without limit while the activity is
                    // open.
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) loadDeliveryManInfo();
                        }
                    }, 5000L);
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Handles the result of the payment app launched from a price tap in addOrderViews.
            case REQUEST_PAY:
                new StringBuilder().append("data: ").append(data);
                // A null result Intent, such as a cancelled payment, ends here with nothing
                // verified.
                if (data != null) {
                    final String RRN = data.getExtras().getString("referenceNo");
                    final String TRACENO = data.getExtras().getString("traceNo");
                    final String orderId = data.getExtras().getString("orderId");

                    // The three extras from the payment app are sent to the server for
                    // verification.
                    verifyPayment(orderId, RRN, TRACENO);
                }
                break;
        }
    }

    /**
     * Asks the server to confirm a card payment for orderId using the reference and trace numbers.
     * On status true it shows a toast and reloads the whole screen. On status false nothing
     * happens. On an exception it retries the same verification every five seconds until the
     * activity finishes.
     */
    public void verifyPayment(final String orderId, final String RRN, final String TRACENO) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String postData = new RequestBuilder()
                            .addRandomKeyAndTimestamp()
                            .putString("vCode", Utils.getVersionCodeString())
                            .putString("action", "verify_mpos_payment")
                            .putString("city_id", G.prefs.getString("11", "0"))
                            .putString("orderId", orderId)
                            .putString("referenceNo", RRN)
                            .putString("traceNo", TRACENO)
                            .toEncryptedString();

                    final String html = Jsoup.connect(ApiUrls.apiUrl)
                            .method(Connection.Method.POST)
                            .validateTLSCertificates(true)
                            .timeout(30000)
                            .followRedirects(true)
                            .data("vCode", Utils.getVersionCodeString())
                            .data("wtf", postData)
                            .execute()
                            .parse()
                            .body()
                            .text();

                    JSONObject res = new JSONObject(html);
                    if (res.getBoolean("status")) {
                        G.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                G.showToast(getString(R.string.order) + " " + Utils.toPersianDigits(orderId) + " " + getString(R.string.verified), true);

                                loadDeliveryManInfo();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The retry reuses the captured arguments, so the same payment is
                            // resubmitted until a request completes without throwing.
                            if (!isFinishing()) verifyPayment(orderId, RRN, TRACENO);
                        }
                    }, 5000L);
                }
            }
        }).start();
    }

    /** Counts the loadOrders calls; only the latest one's answer is shown or retried. */
    int ordersRequest;

    /**
     * Fetches either every order for the stored id (empty search) or one order by number. The
     * result is shown as expandable day groups plus one group of this worker's own orders. Every
     * call clears the list at once, and only the response to the most recent call is applied.
     */
    private void loadOrders(final String search) {
        // Taken on the main thread before the background request. A later call raises the counter,
        // which makes this call's response and retry stale.
        final int requestNumber = ++ordersRequest;
        ((LinearLayout) findViewById(R.id.lytOrderList)).removeAllViews();
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String postData = new RequestBuilder()
                            .addRandomKeyAndTimestamp()
                            .putString("vCode", Utils.getVersionCodeString())
                            .putString("action", search.isEmpty() ? "order_list_deliveryMan" : "deliveryman_search_order")
                            .putString("city_id", G.prefs.getString("11", "0"))
                            .putString("id", "" + G.prefs.getInt("7", -1))
                            .putString("search_id", "" + search)
                            .toEncryptedString();

                    final String html = Jsoup.connect(ApiUrls.apiUrl)
                            .method(Connection.Method.POST)
                            .validateTLSCertificates(true)
                            .timeout(30000)
                            .followRedirects(true)
                            .data("vCode", Utils.getVersionCodeString())
                            .data("wtf", postData)
                            .execute()
                            .parse()
                            .body()
                            .text();

                    // Parsed on the background thread; a malformed body goes to the outer catch
                    // and retries the unfiltered list.
                    final JSONObject orders = new JSONObject(html);
                    G.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Drops stale answers. If a search was started while an earlier list
                            // request was pending, only the search's response is drawn.
                            if (requestNumber != ordersRequest) return;
                            ((SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout)).setRefreshing(false);
                            findViewById(R.id.progressBar).setVisibility(View.GONE);
                            try {
                                // Replaced rather than appended to, so a refresh or search does
                                // not leave earlier orders on the map.
                                deliveryOrders = new JSONArray();

                                JSONArray allOrders = new JSONArray();
                                // Keyed by each day's "index" so the groups are added in ascending
                                // key order. Two days with the same index leave only the later
                                // one's view.
                                SparseArray<View> views = new SparseArray<>();

                                // Each top-level key is a day, and its value is the array of that
                                // day's orders.
                                Iterator<String> iter = orders.keys();
                                while (iter.hasNext()) {
                                    String key = iter.next();

                                    JSONArray array = orders.getJSONArray(key);
                                    // Read from the day's first order. An empty day array throws
                                    // here and falls to the catch below.
                                    int index = array.getJSONObject(0).getInt("index");
                                    int sizeOfDay = array.length();

                                    // Builds the header as weekday, Persian date, caption and
                                    // count, for example "<weekday> <date> - <caption>: (3)" for
                                    // three orders.
                                    @SuppressLint("DefaultLocale")
                                    String title = String.format(
                                            "%s %s - %s: (%s)",
                                            PersianDate.getWeekdayName(index),
                                            Utils.toPersianDigits(PersianDate.toPersianDate(key)),
                                            getResources().getString(R.string.orders_count),
                                            Utils.intToPersianDigits(sizeOfDay)
                                    );
                                    new StringBuilder().append("KEY: ").append(key).append(" index : ").append(index);
                                    // createGroupView with a non-null title shows every order of
                                    // the day, not only this worker's.
                                    views.put(index, createGroupView(array, title));

                                    for (int i = 0; i < array.length(); i++) {

                                        // user_info is itself a JSON array stored as a string.
                                        // Element 6 of it becomes the second field of the map
                                        // entry.
                                        String userInfo = new JSONArray(array.getJSONObject(i).getString("user_info")).getString(6);

                                        String id = array.getJSONObject(i).getString("id");
                                        // daily_method_data is "date time", split on the single
                                        // space. A value without a space throws at the [1] read.
                                        // Fast orders carry " " (ActivityPreview): their group's day and no time.
                                        String date = array.getJSONObject(i).getInt("send_method") == 1 ? key : array.getJSONObject(i).getString("daily_method_data").split(" ")[0];
                                        // The -1 limit keeps trailing empty strings. " ".split("
                                        // ") returns an empty array, so [1] would throw, while "
                                        // ".split(" ", -1) returns ["", ""] and gives an empty
                                        // time.
                                        String time = array.getJSONObject(i).getString("daily_method_data").split(" ", -1)[1];

                                        // Each map entry is [id, user_info element 6, Persian
                                        // date, time], in the order the map screen reads it.
                                        deliveryOrders.put(
                                                new JSONArray()
                                                        .put(id)
                                                        .put(userInfo)
                                                        .put(PersianDate.toPersianDate(date))
                                                        .put(time)
                                        );

                                        // Collects every order across all days for the null-titled
                                        // group, which addOrderViews then narrows to this worker's
                                        // orders.
                                        allOrders.put(array.getJSONObject(i));
                                    }
                                }

                                // Key -1 sorts before any non-negative day index, so the worker's
                                // own group is placed first.
                                views.put(-1, createGroupView(allOrders, null));

                                // SparseArray iterates in ascending key order, which sets the
                                // on-screen order of the groups.
                                for (int i = 0; i < views.size(); i++) {
                                    ((LinearLayout) findViewById(R.id.lytOrderList)).addView(views.get(views.keyAt(i)));
                                }
                            } catch (Exception e) {
                                Log.getStackTraceString(e);
                                // A failure while parsing or building views retries the full info
                                // load, not just the order list. The partly filled list stays
                                // until then.
                                G.mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing()) loadDeliveryManInfo();
                                    }
                                }, 5000L);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.getStackTraceString(e);
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The network-failure retry always loads the unfiltered list, even
                            // after a search. A newer request cancels it through the counter
                            // check.
                            if (!isFinishing() && requestNumber == ordersRequest) loadOrders("");
                        }
                    }, 5000L);
                }
            }
        }).start();
    }

    /**
     * Adds one inflated order view per entry, walking from the last entry to the first so the
     * array's last order appears on top. With onlyMine, orders whose deliveryman_id differs from
     * pref "7" are skipped. Any JSONException stops the loop and leaves the views already added.
     */
    @SuppressLint("InflateParams")
    private void addOrderViews(boolean onlyMine, LinearLayout lytContainer, JSONArray orders) {
        try {
            for (int i = orders.length() - 1; i >= 0; i--) {
                // Each element is read as a string and parsed again, so both nested objects and
                // JSON-encoded strings are accepted.
                final JSONObject orderInfo = new JSONObject(orders.getString(i));

                // A deliveryman_id that is not a number throws NumberFormatException. The JSON
                // catch here does not handle it, so it reaches loadOrders' catch.
                if (onlyMine && G.prefs.getInt("7", -1) != Integer.parseInt(orderInfo.getString("deliveryman_id"))) continue;

                // send_method 1 shows the fast-sending label. Otherwise daily_method_data "D
                // 10-12" shows date D and the hour range with its halves swapped, "12-10".
                String sendMethod = orderInfo.getInt("send_method") == 1 ? getResources().getString(R.string.fast_sending) : getResources().getString(R.string.at_date) + " " + Utils.toPersianDigits(PersianDate.toPersianDate(orderInfo.getString("daily_method_data").split(" ")[0]) + " " + getResources().getString(R.string.between_hour) + " " + orderInfo.getString("daily_method_data").split(" ")[1].split("-")[1] + "-" + orderInfo.getString("daily_method_data").split(" ")[1].split("-")[0]);
                String payMethod = "";
                // Only pay_method values 0 to 3 have labels; any other value leaves the payment
                // text empty.
                switch (orderInfo.getInt("pay_method")) {
                    case 0:
                        payMethod = getResources().getString(R.string.online_payment) + " (" + getResources().getString(R.string.not_payed) + ")";
                        break;
                    case 1:
                        payMethod = getResources().getString(R.string.online_payment);
                        break;
                    case 2:
                        payMethod = getResources().getString(R.string.pay_pos);
                        break;
                    case 3:
                        payMethod = getResources().getString(R.string.pay_cash);
                        break;
                }

                // Total units across the cart; items with count 2 and 3 give 5.
                int countAll = 0;
                final JSONArray cartItems = new JSONArray(orderInfo.getString("cart"));
                for (int ii = 0; ii < cartItems.length(); ii++) {
                    JSONObject item = new JSONObject(cartItems.getString(ii));
                    countAll += item.getInt("count");
                }


                // Inflated with no parent, so root layout params from the XML are not applied
                // until it is added to lytContainer.
                View orderView = G.inflater.from(ActivityDeliveryMan.this).inflate(R.layout.view_order, null);
                ((TextView) orderView.findViewById(R.id.txtCancel)).setVisibility(View.INVISIBLE);
                ((TextView) orderView.findViewById(R.id.txtOrderId)).setText(getResources().getString(R.string.order_number) + " : " + Utils.toPersianDigits(orderInfo.getString("id")) + "#");
                ((TextView) orderView.findViewById(R.id.txtDate)).setText(Utils.toPersianDigits(PersianDate.toPersianDate(orderInfo.getString("creation_time").split(" ")[0]) + " " + orderInfo.getString("creation_time").split(" ")[1]));
                ((TextView) orderView.findViewById(R.id.txtPrice)).setText(Utils.toPersianDigits(Utils.formatDigitGroups(orderInfo.getString("amount"))) + " " + getResources().getString(R.string.toman));
                Utils.setColoredLabel(((TextView) orderView.findViewById(R.id.txtSendingMethod)), (getResources().getString(R.string.send_method) + ": " + sendMethod), Color.BLACK);
                Utils.setColoredLabel(((TextView) orderView.findViewById(R.id.txtPaymentMethod)), (getResources().getString(R.string.payment_method) + ": " + payMethod), Color.BLACK);
                Utils.setColoredLabel(((TextView) orderView.findViewById(R.id.txtTotalProduct)), (getResources().getString(R.string.total_product) + ": " + Utils.intToPersianDigits(countAll) + " " + getResources().getString(R.string.quantity)), Color.BLACK);
                ((TextView) orderView.findViewById(R.id.txtSituation)).setText(orderInfo.getString("situation"));

                // Holds every user_info element followed by shipping_cost as the last entry.
                // Element 1 is sent as the phone number when paying.
                final ArrayList<String> userInfo = new ArrayList<>();
                JSONArray addressPartsJson = new JSONArray(orderInfo.getString("user_info"));
                for (int ii = 0; ii < addressPartsJson.length(); ii++) {
                    userInfo.add(addressPartsJson.getString(ii));
                }
                userInfo.add(orderInfo.getString("shipping_cost"));

                final boolean processing = orderInfo.getBoolean("processing");
                // Packs six fields as strings for the listeners. Index 0 is the id, 1
                // deliveryman_id, 2 show_address, 3 can_accept, 4 description and 5 done.
                final String[] deliveryAddresses = new String[]{orderInfo.getString("id"), orderInfo.getString("deliveryman_id"), orderInfo.getString("show_address"), orderInfo.getString("can_accept"), orderInfo.getString("description"), orderInfo.getString("done")};
                orderView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // An order that is processing and assigned to a different id
                                // cannot be opened. The toast shows done_job if it is done,
                                // otherwise order_in_process.
                                if (processing && (G.prefs.getInt("7", -1) != Integer.parseInt(deliveryAddresses[1]))) {
                                    if (deliveryAddresses[5].equals("true")) {
                                        G.showShortToast(R.string.done_job);
                                    } else {
                                        G.showShortToast(R.string.order_in_process);
                                    }
                                } else {
                                    // All fields are assigned before show. canVerify comes from
                                    // show_address and orderProvided from can_accept.
                                    OrderSheet sheet = new OrderSheet();
                                    sheet.activity = ActivityDeliveryMan.this;
                                    sheet.addressParts = userInfo;
                                    sheet.cartItems = cartItems;
                                    sheet.orderId = deliveryAddresses[0];
                                    sheet.deliverymanId = Integer.parseInt(deliveryAddresses[1]);
                                    sheet.canVerify = deliveryAddresses[2].equals("true");
                                    sheet.orderProvided = deliveryAddresses[3].equals("true");
                                    sheet.deliveryNote = deliveryAddresses[4];
                                    sheet.orderDone = deliveryAddresses[5].equals("true");
                                    sheet.show(getSupportFragmentManager(), sheet.getTag());
                                }
                            }
                        }
                );

                // The amount is multiplied by ten before it is sent, so an amount of 1500 goes out
                // as PRICE 15000.
                final int _price = orderInfo.getInt("amount") * 10;
                final String _orderId = orderInfo.getString("id");
                orderView.findViewById(R.id.txtPrice).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Repeats the ownership check from the view's click listener, so
                                // another worker's in-process order cannot be paid from here.
                                if (processing && (G.prefs.getInt("7", -1) != Integer.parseInt(deliveryAddresses[1]))) {
                                    if (deliveryAddresses[5].equals("true")) {
                                        G.showShortToast(R.string.done_job);
                                    } else {
                                        G.showShortToast(R.string.order_in_process);
                                    }
                                } else {
                                    try {
                                        // An implicit Intent. If no installed app handles this
                                        // action, the exception is caught and the tap does nothing
                                        // visible.
                                        Intent intent = new Intent("com.calvoro.buyonmpos.criss.PAY");
                                        intent.putExtra("PRICE", _price);
                                        intent.putExtra("ORDER_ID", _orderId);
                                        intent.putExtra("USER_PHONE", userInfo.get(1));
                                        intent.putExtra("JSON_DATA", "{\"price\":" + _price + ",\"ir\":\"IR000000000000000000000000\"}");
                                        // The result comes back to onActivityResult under
                                        // REQUEST_PAY.
                                        startActivityForResult(intent, REQUEST_PAY);
                                    } catch (ActivityNotFoundException e) {
                                        Log.getStackTraceString(e);
                                    }
                                }
                            }
                        }
                );

                final String orderIdText = orderInfo.getString("id");
                orderView.setOnLongClickListener(
                        new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                // The long press acts only when pref "7" is 2, 3 or 5. Otherwise
                                // it returns false so the press is not consumed.
                                if (G.prefs.getInt("7", -1) == 2 || G.prefs.getInt("7", -1) == 3 || G.prefs.getInt("7", -1) == 5) {
                                    G.showToast("ID: " + orderIdText);
                                    try {
                                        // Appends the order id to the JSON array stored under pref
                                        // "1". A non-numeric id throws NumberFormatException,
                                        // which this JSON catch does not handle.
                                        JSONArray json = new JSONArray(G.prefs.getString("1", "[]"));
                                        json.put(Integer.parseInt(orderIdText));
                                        G.prefs.edit().putString("1", json.toString()).apply();
                                    } catch (JSONException e) {
                                        Log.getStackTraceString(e);
                                    }
                                    return true;
                                }
                                return false;
                            }
                        }
                );

                lytContainer.addView(orderView);
            }
        } catch (JSONException e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * Builds one expandable group: a header row with a title and chevron, and a body filled by
     * addOrderViews. A null title labels the group as in-processing and shows only this worker's
     * orders.
     */
    @SuppressLint("InflateParams")
    private View createGroupView(JSONArray array, String title) {
        // Converts the dp_24 dimension from pixels back by density. At density 3 a 72 px dimension
        // gives 24, and one third of that, 8, is used as padding.
        final int padding = (int) (getResources().getDimension(R.dimen.dp_24) / getResources().getDisplayMetrics().density);

        //title group
        LinearLayout groupTitleLayout = new LinearLayout(this);
        // Padding on the top, bottom and one side only; the end side stays flush.
        groupTitleLayout.setPadding(padding / 3, padding / 3, 0, padding / 3);
        groupTitleLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        TextView groupTitle = new TextView(this);
        groupTitle.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        groupTitle.setTextColor(Color.WHITE);
        groupTitle.setGravity(Gravity.CENTER);
        groupTitle.setTypeface(groupTitle.getTypeface(), Typeface.BOLD);
        Utils.setBackground(groupTitle, Utils.createRoundedDrawable(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary)));
        // The spaces pad the text inside its rounded background.
        groupTitle.setText("   " + (title == null ? getString(R.string.order_in_processing) : title) + "   ");
        final ImageView arrow = new ImageView(this);
        arrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        arrow.setImageResource(R.drawable.ic_chevron_left_red_24dp);

        ExpandableLayout orderGroup = new ExpandableLayout(this);
        orderGroup.setOnExpandListener(new ExpandableLayout.OnExpandListener() {
            @Override
            public void onExpand(boolean expanded) {
                // Rotates the chevron about its centre, from 0 to -90 degrees when expanding and
                // back when collapsing. fillAfter keeps the final angle after the 250 ms run.
                RotateAnimation anim = new RotateAnimation(expanded ? 0f : -90f, expanded ? -90f : 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setDuration(250);
                anim.setFillAfter(true);
                arrow.startAnimation(anim);
            }
        });

        LinearLayout groupBody = new LinearLayout(this);
        groupBody.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        groupBody.setOrientation(LinearLayout.VERTICAL);
        groupBody.setGravity(Gravity.CENTER);
        // Setting a listener makes the body clickable, so taps on its empty areas are consumed by
        // the body.
        groupBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        new StringBuilder().append(array.toString());
        // A null title turns on the onlyMine filter.
        addOrderViews(title == null, groupBody, array);

        // The header row is added to the group before the body.
        groupTitleLayout.addView(groupTitle);
        groupTitleLayout.addView(arrow);
        orderGroup.addView(groupTitleLayout);
        orderGroup.addView(groupBody);

        return orderGroup;
    }
}
