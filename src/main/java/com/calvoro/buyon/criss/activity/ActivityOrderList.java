/*
 * Shows the user's orders as a pull-to-refresh list of cards fetched from the server. onCreate
 * calls buildContent, which either shows an empty-state message when no order ids are stored under
 * preference key "1", or builds the SwipeRefreshLayout, ScrollView and orderContainer nesting and
 * then calls loadOrders. loadOrders sends the stored ids from a background thread, then on the
 * main thread turns each returned order into a view_order card with handlers for the detail sheet,
 * cancellation and calling the deliveryman. A successful cancel calls buildContent again, and a
 * result code of 300 from a child activity is passed up before this activity finishes.
 */
package com.calvoro.buyon.criss.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.bottomSheet.OrderSheet;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.util.CountdownRunnable;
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

public class ActivityOrderList extends ActivityBase {
    /**
     * Holds one card per order; loadOrders reaches the refresh layout through this view's parent's
     * parent, so it must stay directly inside the ScrollView, which sits directly inside the
     * SwipeRefreshLayout.
     */
    private LinearLayout orderContainer;

    @SuppressLint("SetTextI18n")
    final void buildContent() {

        // Only a missing or empty string counts as having no orders; a stored "[]" is not empty,
        // so it takes the list branch and the server is still queried.
        if (G.prefs.getString("1", "").isEmpty()) {
            TextView textView = new TextView(this);
            // -1 is MATCH_PARENT, so the message fills the screen and the centre gravity places
            // the text in the middle.
            textView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            textView.setText(R.string.empty_order_list);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.GRAY);
            setContentView(textView);

            // setup fab
            setupFab();

        } else {
            final LinearLayout layoutMain = new LinearLayout(this);
            final ScrollView scrollView = new ScrollView(this);
            orderContainer = new LinearLayout(this);
            orderContainer.setOrientation(LinearLayout.VERTICAL);
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));


            SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(this);
            swipeRefreshLayout.setColorSchemeResources(R.color.swipe_blue, R.color.swipe_green, R.color.swipe_orange);
            swipeRefreshLayout.setRefreshing(false);
            // Pulling down reloads every order; loadOrders clears the container first, so cards
            // are never duplicated.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    loadOrders();
                }
            });

            scrollView.addView(orderContainer);
            swipeRefreshLayout.addView(scrollView);
            layoutMain.addView(swipeRefreshLayout);

            setContentView(layoutMain);
            setupFab();

            // The first load runs only after the view nesting exists, because loadOrders casts
            // orderContainer's grandparent to SwipeRefreshLayout.
            loadOrders();
        }
    }

    /**
     * Must run after buildContent's list branch has set orderContainer, or the first line throws.
     * It shows the spinner and clears old cards, then runs the blocking Jsoup request on a new
     * thread and posts all view work back to G.mainHandler.
     */
    @SuppressLint("SetTextI18n")
    public final void loadOrders() {

        ((SwipeRefreshLayout) orderContainer.getParent().getParent()).setRefreshing(true);
        orderContainer.removeAllViews();

        G.prefs.getString("1", "[]");
        final Resources res = getResources();

        new Thread(new Runnable() {
            @Override
            public final void run() {

                try {
                    // vCode is sent in the clear and again inside the encrypted "wtf" payload,
                    // together with the action, the city from key "11" (default "0") and the
                    // stored id array from key "1". The body text is expected to be a JSON array
                    // of orders, with a 30000 ms timeout.
                    final String response = Jsoup.connect(ApiUrls.apiUrl)
                            .method(Connection.Method.POST).validateTLSCertificates(true).timeout(30000).followRedirects(true)
                            .data("vCode", Utils.getVersionCodeString())
                            .data("wtf", new RequestBuilder()
                                    .addRandomKeyAndTimestamp()
                                    .putString("vCode", Utils.getVersionCodeString())
                                    .putString("action", "order_list")
                                    .putString("city_id", G.prefs.getString("11", "0"))
                                    .putString("ids", G.prefs.getString("1", "[]"))
                                    .toEncryptedString())
                            .execute().parse().body().text();

                    // Views may only be touched on the main thread, so parsing and card building
                    // run in this posted runnable.
                    G.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {

                            ((SwipeRefreshLayout) orderContainer.getParent().getParent()).setRefreshing(false);

                            try {

                                JSONArray jsonArray = new JSONArray(response);
                                JSONObject object;

                                // Walks the array from last to first, so with three orders the one
                                // at index 2 gets the top card and index 0 the bottom.
                                for (int i = jsonArray.length() - 1; i >= 0; i--) {

                                    // get order info
                                    object = new JSONObject(jsonArray.getString(i));

                                    // init variables
                                    String sendingMethod;
                                    String paymentMethod;
                                    int totalProducts = 0;

                                    // get send method type
                                    if (object.getInt("send_method") == 1) {
                                        sendingMethod = getResources().getString(R.string.fast_sending);
                                    } else {
                                        // daily_method_data is split on the space into a date and
                                        // an hour range. The date goes through PersianDate and the
                                        // two hours are swapped, so a range of 10-12 is shown as
                                        // 12-10, all in Persian digits. A value without a space or
                                        // hyphen throws and stops the rest of the list.
                                        sendingMethod = getResources().getString(R.string.at_date) + " " + Utils.toPersianDigits(
                                                (PersianDate.toPersianDate(object.getString("daily_method_data").split(" ")[0]) + " " +
                                                        getResources().getString(R.string.between_hour) + " " +
                                                        object.getString("daily_method_data").split(" ")[1].split("-")[1] + "-" +
                                                        object.getString("daily_method_data").split(" ")[1].split("-")[0]));
                                    }

                                    // get payment method type
                                    switch (object.getInt("pay_method")) {
                                        // pay_method 0 is online but unpaid; an unknown code
                                        // leaves the label empty after the colon.
                                        case 0:
                                            paymentMethod = getResources().getString(R.string.online_payment) + " (" + getResources().getString(R.string.not_payed) + ")";
                                            break;

                                        case 1:
                                            paymentMethod = getResources().getString(R.string.online_payment);
                                            break;

                                        case 2:
                                            paymentMethod = getResources().getString(R.string.pay_pos);
                                            break;

                                        case 3:
                                            paymentMethod = getResources().getString(R.string.pay_cash);
                                            break;

                                        default:
                                            paymentMethod = "";
                                            break;
                                    }

                                    // get cart items
                                    final JSONArray cartArray = new JSONArray(object.getString("cart"));

                                    // Sums item counts rather than cart entries: entries with
                                    // counts 2 and 3 give five products.
                                    for (int j = 0; j < cartArray.length(); j++) {

                                        totalProducts = new JSONObject(cartArray.getString(j)).getInt("count") + totalProducts;
                                    }

                                    // inflate
                                    View view = G.inflater.from(ActivityOrderList.this).inflate(R.layout.view_order, null);

                                    ((TextView) view.findViewById(R.id.txtCancel)).setVisibility(object.getBoolean("cancel_able") ? View.VISIBLE : View.GONE);
                                    ((TextView) view.findViewById(R.id.txtOrderId)).setText(res.getString(R.string.order_number) + " : " + Utils.toPersianDigits(object.getString("id")) + "#");
                                    ((TextView) view.findViewById(R.id.txtDate)).setText(Utils.toPersianDigits((PersianDate.toPersianDate(object.getString("creation_time").split(" ")[0]) + " " + object.getString("creation_time").split(" ")[1])));
                                    ((TextView) view.findViewById(R.id.txtPrice)).setText(Utils.toPersianDigits(Utils.formatDigitGroups(object.getString("amount"))) + " " + res.getString(R.string.toman));
                                    // 0xFF000000 is opaque black, passed to setColoredLabel for
                                    // all three labels.
                                    Utils.setColoredLabel(((TextView) view.findViewById(R.id.txtSendingMethod)), res.getString(R.string.send_method) + ": " + sendingMethod, 0xFF000000);
                                    Utils.setColoredLabel(((TextView) view.findViewById(R.id.txtPaymentMethod)), res.getString(R.string.payment_method) + ": " + paymentMethod, 0xFF000000);
                                    Utils.setColoredLabel(((TextView) view.findViewById(R.id.txtTotalProduct)), res.getString(R.string.total_product) + ": " + Utils.intToPersianDigits(totalProducts) + " " + res.getString(R.string.quantity), 0xFF000000);
                                    ((TextView) view.findViewById(R.id.txtSituation)).setText(object.getString("situation"));

                                    // set cancel order text view
                                    if (object.getBoolean("cancel_able")) {

                                        TextView txtCancelOrder = (TextView) view.findViewById(R.id.txtCancel);
                                        // The tag carries the server's cancel_timer value for the
                                        // CountdownRunnable that is posted next with this view.
                                        txtCancelOrder.setTag(object.getInt("cancel_timer"));
                                        G.mainHandler.post(new CountdownRunnable(txtCancelOrder));

                                        final String orderId = object.getString("id");

                                        view.findViewById(R.id.txtCancel).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public final void onClick(final View v) {
                                                // The tag is reset to 0 as soon as the link is
                                                // tapped, before the request starts.
                                                v.setTag(0);

                                                G.prefs.getString("1", "[]");

                                                new Thread(new Runnable() {
                                                    @Override
                                                    public final void run() {

                                                        try {
                                                            // Same request shape as the list load, with action
                                                            // cancel_order and this card's id.
                                                            final String response = Jsoup.connect(ApiUrls.apiUrl)
                                                                    .method(Connection.Method.POST).validateTLSCertificates(true).timeout(30000).followRedirects(true)
                                                                    .data("vCode", Utils.getVersionCodeString())
                                                                    .data("wtf", new RequestBuilder()
                                                                            .addRandomKeyAndTimestamp()
                                                                            .putString("vCode", Utils.getVersionCodeString())
                                                                            .putString("action", "cancel_order")
                                                                            .putString("city_id", G.prefs.getString("11", "0"))
                                                                            .putString("id", orderId)

                                                                            .toEncryptedString())
                                                                    .execute().parse().body().text();

                                                            // The server's msg is shown whatever status says;
                                                            // the response is parsed separately for each field.
                                                            G.showToast(new JSONObject(response).getString("msg"), true);

                                                            if (new JSONObject(response).getBoolean("status")) {

                                                                // On success the whole screen is rebuilt on the main
                                                                // thread, which recreates orderContainer and reloads
                                                                // the list.
                                                                G.mainHandler.post(new Runnable() {
                                                                    @Override
                                                                    public final void run() {
                                                                        buildContent();
                                                                    }
                                                                });
                                                            }

                                                        } catch (Exception e) {
                                                            Log.getStackTraceString(e);
                                                            // Any failure, network or JSON, ends in the same
                                                            // connection-error toast with no retry.
                                                            G.showLongToast(R.string.connection_error);
                                                        }
                                                    }
                                                }).start();
                                            }
                                        });
                                    }

                                    // The user_info entries come first and shipping_cost is
                                    // appended as the last element, so the sheet finds it after
                                    // the address parts.
                                    ArrayList<String> userInfoArray = new ArrayList<>();
                                    JSONArray userInfo = new JSONArray(object.getString("user_info"));
                                    for (int j = 0; j < userInfo.length(); j++) {

                                        userInfoArray.add(userInfo.getString(j));
                                    }
                                    userInfoArray.add(object.getString("shipping_cost"));

                                    // Index order matters: 0 is show_address, 1 verify_user and 2
                                    // done, read back in that order by the sheet listener below.
                                    final boolean[] flags = new boolean[]{object.getBoolean("show_address"), object.getBoolean("verify_user"), object.getBoolean("done")};
                                    // Captured as finals because the click listener runs long
                                    // after this loop iteration ends.
                                    final String orderId = object.getString("id");
                                    final String deliveryNote = object.getString("description");
                                    final ArrayList<String> userInfoIn = userInfoArray;

                                    // set view and dialog
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View v) {
                                            // A new sheet is built on every tap from values
                                            // captured at load time, so it shows the order as of
                                            // the last refresh.
                                            OrderSheet sheet = new OrderSheet();
                                            sheet.activity = ActivityOrderList.this;
                                            sheet.addressParts = userInfoIn;
                                            sheet.cartItems = cartArray;
                                            sheet.orderId = orderId;
                                            sheet.deliveryNote = deliveryNote;
                                            sheet.canVerify = flags[0];
                                            sheet.verified = flags[1];
                                            sheet.orderDone = flags[2];
                                            sheet.show(ActivityOrderList.this.getSupportFragmentManager(), sheet.getTag());
                                        }
                                    });

                                    // set call dialog click listener
                                    if (object.has("deliveryman_info")) {

                                        final String deliverymanName = object.getJSONObject("deliveryman_info").getString("fullname");
                                        final String deliverymanPhone = object.getJSONObject("deliveryman_info").getString("phone");

                                        view.findViewById(R.id.txtSituation).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                DialogHelper.showCallDialog(ActivityOrderList.this, deliverymanName, deliverymanPhone);
                                            }
                                        });
                                    }

                                    // Cards are appended, so the on-screen order follows the
                                    // reverse loop.
                                    orderContainer.addView(view);
                                }

                            } catch (JSONException e) {
                                // A malformed order ends the loop; cards already added stay, later
                                // orders are skipped, and there is no retry.
                                Log.getStackTraceString(e);
                            }
                        }
                    });

                } catch (Exception e) {
                    Log.getStackTraceString(e);

                    // A failed request retries every 5000 ms until it succeeds or the activity is
                    // finishing.
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {

                            if (!isFinishing()) {

                                loadOrders();
                            }
                        }
                    }, 5000);
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ActivityPayment sets 300 after completing an order; forwarding it lets the activity that
        // opened this one see it too.
        if (resultCode == 300) {

            setResult(300, new Intent());
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // ActivityBase hands the result to PermissionHelper, so the callback runs once.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // build content
        buildContent();
    }
}
