/*
 * Drives the customer's order flows end to end under Robolectric against StubServer. Each test
 * puts products in G.cartItems, opens ActivityAddress or ActivityPreview with the ADDRESS record,
 * and clicks through visible texts. It then checks the server's own record of the order through
 * api and lastOrder. setUp starts the server, empties the cart and writes prefs "11" and "0"
 * before any screen is built. Views are found by their text with digits turned ASCII, and a
 * finished child's result reaches its parent only through unwind.
 */
package com.calvoro.buyon.criss;

import static com.calvoro.buyon.criss.AppStart.lastToast;
import static com.calvoro.buyon.criss.AppStart.nextActivity;
import static com.calvoro.buyon.criss.AppStart.texts;
import static com.calvoro.buyon.criss.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvoro.buyon.criss.activity.ActivityAddress;
import com.calvoro.buyon.criss.activity.ActivityDeliveryMan;
import com.calvoro.buyon.criss.activity.ActivityGoogleMap;
import com.calvoro.buyon.criss.activity.ActivityMain;
import com.calvoro.buyon.criss.activity.ActivityOrderList;
import com.calvoro.buyon.criss.activity.ActivityPayment;
import com.calvoro.buyon.criss.activity.ActivityPreview;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.model.OrderData;
import com.calvoro.buyon.criss.model.UserSettings;
import com.calvoro.buyon.criss.util.DialogHelper;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

import stubserver.StubServer;

/** The customer's orders: the order preview, the payment and the order list with its order sheet. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

  /** An address record as ActivityAddress saves it in pref "0" (slot 14: verified). */
  static final String[] ADDRESS = {"Sara Test", "09121234567", "021", "88776655", "1234567890", "12 Elm Street",
      "35.70,51.40", "1", "Northshire", "Ashford", "false", "0", "0", "0012345678", "true"};

  /**
   * Captured when JUnit builds the test instance, which happens before setUp for each test, so
   * tearDown can put back whatever zone the JVM had.
   */
  private final TimeZone zone = TimeZone.getDefault();

  @Before
  public void setUp() {
    // The default zone is global JVM state, so it is pinned for the test and restored from the
    // field in tearDown.
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
    StubServer.start();
    // G.cartItems is static, so each test empties it before filling it.
    G.cartItems.clear();
    // Pref "0" gets a JSON array holding the single ADDRESS record as an inner array. commit
    // writes synchronously, so the values are in place before any activity is built.
    G.prefs.edit().putString("11", "1").putString("0", new JSONArray().put(new JSONArray(Arrays.asList(ADDRESS))).toString()).commit();
  }

  @After
  public void tearDown() {
    TimeZone.setDefault(zone);
  }

  @Test
  public void previewPlacesAnOrderForTheChosenAddress() throws Exception {
    // Product 1001 twice and 1003 once; their prices make up the totals checked below.
    toCart(1001, 2);
    toCart(1003, 1);
    Activity address = Robolectric.buildActivity(ActivityAddress.class).setup().get();
    // The address list is polled for up to 5000 ms for the saved name instead of being read at
    // once.
    assertTrue(waitFor(() -> find(address, "Sara Test") != null, 5000));
    // Clicking the row selects the address before the register button opens the preview.
    address.findViewById(R.id.lytMain).performClick();
    click(address, string(R.string.register_data));
    Activity preview = nextActivity();
    assertTrue(preview instanceof ActivityPreview);
    assertTrue(waitFor(() -> find(preview, string(R.string.done_order)) != null, 5000));
    String screen = plain(preview);
    assertTrue(screen, screen.contains("Sara Test") && screen.contains("Northshire - Ashford"));
    // 2 x 41.000 + 48.000; each store under its price line charges its shipping: 15.000 + 12.000
    assertTrue(screen, screen.contains(string(R.string.total_cost) + " 130.000") && screen.contains(string(R.string.sending_cost) + " 27.000"));

    click(preview, string(R.string.done_order));
    // With no sending method chosen, the order button only raises the warning OrderData keeps
    // under "sendingMethod"; the payMethod warning follows once a day and slot are picked.
    assertEquals(OrderData.WARNING.get("sendingMethod"), toast());
    click(preview, string(R.string.daily_sending));
    // Index 2 counts from the end of the day list. The returned day tag and slot tag are later
    // expected in daily_method_data, joined by a space.
    String day = pickDay(preview, 2);
    String slot = pickSlot(preview);
    click(preview, string(R.string.done_order));
    assertEquals(OrderData.WARNING.get("payMethod"), toast());

    // at the door the courier cost applies: shippingCost 15.000 for 2 cost groups = 7.500 + 2 x 7.500
    click(preview, string(R.string.at_home_payment));
    click(preview, string(R.string.pay_pos));
    // The button carries the total: 130.000 for goods plus 22.500 courier cost gives 152.500.
    assertTrue(plain(preview).contains(string(R.string.register_order) + " (152.500"));
    // discount_desc opens the section holding the description field, which is found by its hint.
    click(preview, string(R.string.discount_desc));
    edit(preview, string(R.string.description_sample)).setText("Ring twice");
    click(preview, string(R.string.register_order));
    // Registering finishes the preview only once the reply arrives, so it is polled. The result is
    // 300 and the cart is emptied.
    assertTrue(waitFor(preview::isFinishing, 5000));
    assertEquals(300, shadowOf(preview).getResultCode());
    assertEquals(0, G.cartItems.size());
    // The order is read back from StubServer, so the assertions check what was sent, not what the
    // screen showed.
    JSONObject order = lastOrder();
    // POS at the door is stored as pay_method 2, and the amount without grouping, 152500 for the
    // 152.500 shown.
    assertEquals(2, order.getInt("pay_method"));
    assertEquals(152500, order.getInt("amount"));
    assertEquals(day + " " + slot, order.getString("daily_method_data"));
    assertEquals("Ring twice", order.getString("description"));
    // user_info is a JSON array string whose first entry is the address's name.
    assertEquals("Sara Test", new JSONArray(order.getString("user_info")).getString(0));

    // Robolectric does not deliver results itself, so the preview's result is handed to the
    // address screen, which then finishes with the same code.
    unwind(address, preview);
    assertTrue(address.isFinishing());
    assertEquals(300, shadowOf(address).getResultCode());
  }

  @Test
  @Config(shadows = PostingWebView.class)
  public void onlinePaymentReadsTheGatewayResultAndUnwinds() throws Exception {
    // Three of product 1006 make the 99000 the gateway page must show.
    toCart(1006, 3);
    Activity preview = preview();
    click(preview, string(R.string.choose_send_method));
    click(preview, string(R.string.fast_sending));
    click(preview, string(R.string.choose_payment_method));
    click(preview, string(R.string.online_payment));
    // For online payment the order button opens ActivityPayment instead of sending the order.
    click(preview, string(R.string.pay_and_done_order));
    Activity payment = nextActivity();
    assertTrue(payment instanceof ActivityPayment);

    // the WebView's part: post the request to the gateway, follow its "Pay" link, report the page finished
    WebView web = (WebView) all(payment.getWindow().getDecorView()).stream().filter(v -> v instanceof WebView).findFirst().get();
    PostingWebView shadow = Shadow.extract(web);
    // postUrl was intercepted by PostingWebView, so the test performs the gateway post itself with
    // the recorded url and body.
    assertEquals(ApiUrls.gatewayUrl, shadow.postedUrl);
    Document bank = Jsoup.connect(shadow.postedUrl).requestBody(new String(shadow.postedData, StandardCharsets.UTF_8))
        .header("Content-Type", "application/x-www-form-urlencoded").post();
    assertTrue(bank.text(), bank.text().contains("Amount: 99000"));
    // The first link on the gateway page is taken as the result link; absUrl resolves it against
    // the page's address.
    String resultUrl = bank.select("a").first().absUrl("href");
    Document result = Jsoup.connect(resultUrl).get();
    // Loading the url and reporting the page finished makes the app's WebViewClient ask for the
    // page's HTML through the HtmlViewer bridge. No script runs here, so the test calls the bridge
    // itself with the result page's body.
    web.loadUrl(resultUrl);
    shadow.getWebViewClient().onPageFinished(web, resultUrl);
    assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:window.HtmlViewer.showHTML("));
    ((ActivityPayment.PaymentResultBridge) shadow.getJavascriptInterface("HtmlViewer")).showHTML(result.body().html());

    // Handing the page to the bridge finishes ActivityPayment with no wait, with result 300 and an
    // empty cart; online payment is stored as pay_method 1.
    assertTrue(payment.isFinishing());
    assertEquals(300, shadowOf(payment).getResultCode());
    assertEquals(0, G.cartItems.size());
    JSONObject order = lastOrder();
    assertEquals(1, order.getInt("pay_method"));
    assertEquals(99000, order.getInt("amount"));
    // Same unwind as in the first test, this time from payment to preview.
    unwind(preview, payment);
    assertTrue(preview.isFinishing());
    assertEquals(300, shadowOf(preview).getResultCode());
  }

  // An order the server refuses says why, and the order button sends it again.
  @Test
  public void refusedOrderSaysWhyAndCanBeSentAgain() throws Exception {
    toCart(1010, 1);
    Activity preview = preview();
    click(preview, string(R.string.choose_send_method));
    click(preview, string(R.string.fast_sending));
    click(preview, string(R.string.choose_payment_method));
    click(preview, string(R.string.at_home_payment));
    click(preview, string(R.string.pay_pos));
    // set_store_available flips store 2's state: this first call closes it so the order is
    // refused. The call in finally flips it back even when the assertion fails, leaving the store
    // open for the retry and for later tests.
    api("set_store_available", "store_manager_id", "1", "store_id", "2");
    try {
      click(preview, string(R.string.register_order));
      // The refusal arrives as a toast after the request, so it is polled for.
      assertTrue(waitFor(() -> "Oak Corner Shop is closed".equals(toast()), 5000));
    } finally {
      api("set_store_available", "store_manager_id", "1", "store_id", "2");
    }
    // The same button sends the order again without choosing the methods anew; the preview then
    // finishes as a normal order does.
    click(preview, string(R.string.register_order));
    assertTrue(waitFor(preview::isFinishing, 5000));
  }

  // Leaving the preview ends its location updates.
  @Test
  public void leavingThePreviewStopsLocationUpdates() throws Exception {
    toCart(1010, 1);
    // The fine location grant is made before setup so the preview can register for updates when it
    // starts.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ActivityController<ActivityPreview> preview = Robolectric.buildActivity(ActivityPreview.class,
        new Intent(RuntimeEnvironment.getApplication(), ActivityPreview.class).putExtra("100", new ArrayList<>(Arrays.asList(ADDRESS)))).setup();
    assertTrue(waitFor(() -> find(preview.get(), string(R.string.done_order)) != null, 5000)); // its config thread is done
    LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    // A non-empty listener list while the preview runs gives the empty check after destroy its
    // meaning.
    assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    // Drives the whole teardown lifecycle; the listeners must be gone once destroy returns.
    preview.pause().stop().destroy();
    assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void posPaymentHandsOverToThePayAppAndVerifiesItsResult() throws Exception {
    // "2" is the POS pay method, matching pay_method 2 in the first test.
    String id = placeOrder("2");
    // Logs a courier in the way the app does: request an SMS code, read it from StubServer, then
    // verify it.
    JSONObject sms = new JSONObject(api("deliveryMan_get_sms", "phone", "09120000001"));
    JSONObject login = new JSONObject(api("deliveryMan_verify_sms", "is_store", "0", "id", sms.getString("id"), "code", StubServer.lastSms("09120000001")));
    // Writes the login's time to pref "4" and 1 to pref "7" before ActivityDeliveryMan is built.
    G.prefs.edit().putInt("4", login.getInt("time")).putInt("7", 1).commit();
    Activity courier = Robolectric.buildActivity(ActivityDeliveryMan.class).setup().get();
    // Day headers are recognised by the orders-count text they show.
    Predicate<View> day = v -> v instanceof TextView && ((TextView) v).getText().toString().contains(string(R.string.orders_count));
    assertTrue(waitFor(() -> !all(courier, day).isEmpty(), 5000));
    for (View group : all(courier, day)) {
      while (!group.hasOnClickListeners()) group = (View) group.getParent();
      group.performClick(); // opens the day's orders
    }
    // The order row is looked up after every day has been expanded.
    assertNotNull(orderRow(courier, id));
    // Tapping the price starts the pay app for a result, read back with
    // getNextStartedActivityForResult.
    orderRow(courier, id).findViewById(R.id.txtPrice).performClick();
    Intent pay = shadowOf(courier).getNextStartedActivityForResult().intent;
    assertEquals("com.calvoro.buyonmpos.criss.PAY", pay.getAction());
    // The intent carries 320000 for an order placed with amount 32000.
    assertEquals(320000, pay.getIntExtra("PRICE", 0));
    assertEquals(id, pay.getStringExtra("ORDER_ID"));
    assertEquals("09121234567", pay.getStringExtra("USER_PHONE"));

    // A RESULT_OK answer with the order id, reference and trace numbers makes the screen verify
    // the payment. The server then holds referenceNo as pos_reference.
    shadowOf(courier).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("orderId", id).putExtra("referenceNo", "RRN-7").putExtra("traceNo", "TR-7"));
    assertTrue(waitFor(() -> (string(R.string.order) + " " + id + " " + string(R.string.verified)).equals(toast()), 5000));
    assertEquals("RRN-7", lastOrder().getString("pos_reference"));
  }

  @Test
  public void orderListShowsMyOrderAndCancelsIt() throws Exception {
    // "3" is the cash pay method, shown as pay_cash in the row.
    String id = placeOrder("3");
    ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
    // The fab starts an activity for a result; answering it with 300 makes the main screen open
    // the order list.
    main.fab.performClick();
    shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 300, new Intent());
    Activity list = nextActivity();
    assertTrue(list instanceof ActivityOrderList);
    assertTrue(waitFor(() -> orderRow(list, id) != null, 5000));
    // texts joins the row's visible texts, and digits are converted so "32.000" and the quantity
    // can be matched.
    String row = Utils.convertDigits(texts(orderRow(list, id)), true);
    assertTrue(row, row.contains(string(R.string.fast_sending)) && row.contains(string(R.string.pay_cash)) && row.contains("32.000")
        && row.contains("1 " + string(R.string.quantity)) && row.contains("Registered") && row.contains(string(R.string.cancel_order)));

    // The toast and the refreshed row's "Cancelled" state are each polled, and the cancel action
    // must be gone afterwards.
    orderRow(list, id).findViewById(R.id.txtCancel).performClick();
    assertTrue(waitFor(() -> ("Order " + id + " was cancelled").equals(toast()), 5000));
    assertTrue(waitFor(() -> orderRow(list, id) != null && texts(orderRow(list, id)).contains("Cancelled"), 5000));
    assertFalse(texts(orderRow(list, id)).contains(string(R.string.cancel_order)));
  }

  @Test
  public void orderSheetShowsTheOrderAndConfirmsReceipt() throws Exception {
    String id = placeOrder("3");
    // Assigns delivery man 1 and has store 2 accept the order, which the row then shows as "On the
    // way".
    api("process_order", "deliveryman_id", "1", "order_id", id);
    api("store_accept_order", "order_id", id, "store_id", "2", "credit", "15000", "debt", "17000", "payMethod", "3");
    Activity list = Robolectric.buildActivity(ActivityOrderList.class).setup().get();
    assertTrue(waitFor(() -> orderRow(list, id) != null, 5000));
    assertTrue(texts(orderRow(list, id)).contains("On the way"));
    // Tapping the row opens the order sheet in a dialog, read through sheet() as the latest
    // dialog.
    orderRow(list, id).performClick();
    assertTrue(waitFor(() -> sheetText().contains("Paper Tissues 100 sheets"), 5000));
    String sheet = sheetText();
    // 20.000 is the tissue's price and 12.000 the shipping, as placeOrder sent them.
    assertTrue(sheet, sheet.contains("Order number : " + id + "#") && sheet.contains("Sara Test") && sheet.contains("12 Elm Street")
        && sheet.contains(string(R.string.sending_cost) + " 12.000") && sheet.contains("20.000 " + string(R.string.toman)));
    // the product line shows its count (its plus and minus are hidden)
    List<View> counts = all(sheet(), v -> v.getId() == R.id.txtCounter);
    assertEquals("1", Utils.convertDigits(((TextView) counts.get(0)).getText().toString(), true));

    // Tapping the phone field starts a dial intent with the address's mobile number.
    View card = sheet().findViewById(R.id.txtCellularPhone);
    card.performClick();
    Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:09121234567", dial.getDataString());

    // the map opens once when the location permission is granted from the system's dialog
    sheet().findViewById(R.id.btnLocation).performClick();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // The grant is made in the shadow application first and then reported to the list activity as
    // if from the system dialog, with grant result 0 (PERMISSION_GRANTED).
    list.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
    // Every started activity is drained and only the map screens counted. A map opened both by the
    // click and by the permission result would count as 2.
    int maps = 0;
    for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
      if (next.getComponent() != null && next.getComponent().getClassName().equals(ActivityGoogleMap.class.getName())) maps++;
    assertEquals(1, maps);

    // Confirming receipt brings a toast and a row state change, both polled.
    clickIn(sheet(), string(R.string.verify_order_received));
    assertTrue(waitFor(() -> ("Thank you, receipt of order " + id + " is confirmed").equals(toast()), 5000));
    assertTrue(waitFor(() -> orderRow(list, id) != null && texts(orderRow(list, id)).contains("Received by the customer"), 5000));
    api("store_verify_order", "order_id", id); // the order is done: the delivery man is free again
  }

  // ---- helpers ----

  static String string(int id) {
    // Resolves through the application so helpers compare against the app's own localized texts.
    return RuntimeEnvironment.getApplication().getString(id);
  }

  /** The screen's visible texts with ASCII digits. */
  static String plain(Activity activity) {
    // Joins every text under the decor view, as texts collects them, then converts its digits.
    return Utils.convertDigits(texts(activity.getWindow().getDecorView()), true);
  }

  static String toast() {
    // The main looper is idled first so toasts posted to it are shown. Returns null when no toast
    // has appeared, else the trimmed text with ASCII digits.
    shadowOf(Looper.getMainLooper()).idle();
    return lastToast() == null ? null : Utils.convertDigits(lastToast(), true).trim();
  }

  /**
   * Depth-first preorder, root included, hidden views too; the predicate versions keep only shown
   * views.
   */
  static List<View> all(View root) {
    List<View> out = new ArrayList<>();
    out.add(root);
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
    return out;
  }

  static List<View> all(Activity activity, Predicate<View> p) {
    return all(activity.getWindow().getDecorView(), p);
  }

  static List<View> all(View root, Predicate<View> p) {
    List<View> out = new ArrayList<>();
    // isShown needs the view and all its ancestors visible, so views in collapsed sections are
    // skipped.
    for (View v : all(root)) if (v.isShown() && p.test(v)) out.add(v);
    return out;
  }

  /** The first visible TextView whose text (ASCII digits) starts with the given text. */
  static TextView find(Activity activity, String text) {
    return find(activity.getWindow().getDecorView(), text);
  }

  static TextView find(View root, String text) {
    // Matches by prefix, so a text followed by an amount, like the order button's total, still
    // matches; the first in tree order wins.
    List<View> found = all(root, v -> v instanceof TextView && Utils.convertDigits(((TextView) v).getText().toString(), true).trim().startsWith(text));
    return found.isEmpty() ? null : (TextView) found.get(0);
  }

  static void click(Activity activity, String text) {
    clickIn(activity.getWindow().getDecorView(), text);
  }

  /** Clicks the text, or the nearest view holding it that takes clicks (a row, a section header). */
  static void clickIn(View root, String text) {
    View view = find(root, text);
    assertNotNull(text, view);
    while (!view.hasOnClickListeners()) view = (View) view.getParent();
    view.performClick();
  }

  /** The window of the dialog shown last: the order sheet. */
  static View sheet() {
    // Null before any dialog has been shown; sheetText turns that into "".
    return ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().getWindow().getDecorView();
  }

  static String sheetText() {
    return sheet() == null ? "" : Utils.convertDigits(texts(sheet()), true);
  }

  /** The row of the order list that shows the order. */
  static View orderRow(Activity activity, String id) {
    // The id label must end with " id#"; the leading space keeps id 12 from matching 112. The row
    // is the label's parent.
    List<View> found = all(activity, v -> v.getId() == R.id.txtOrderId && Utils.convertDigits(((TextView) v).getText().toString(), true).endsWith(" " + id + "#"));
    return found.isEmpty() ? null : (View) found.get(0).getParent();
  }

  static EditText edit(Activity activity, String hint) {
    // The hint must match exactly; get(0) throws when no shown field has it.
    return (EditText) all(activity, v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))).get(0);
  }

  /** Taps the delivery day of the given index in preview_config's list (its tag is the day) and returns it. */
  static String pickDay(Activity preview, int index) {
    // Day views are recognised by a yyyy-MM-dd tag. With five days, index 2 picks position 5 - 1 -
    // 2 = 2, counting back from the last.
    List<View> days = all(preview, v -> v.getTag() instanceof String && ((String) v.getTag()).matches("\\d{4}-\\d\\d-\\d\\d"));
    View day = days.get(days.size() - 1 - index);
    day.performClick();
    return (String) day.getTag();
  }

  /** Taps the first time slot that can be chosen and returns it ("HH-HH"). */
  static String pickSlot(Activity preview) {
    // Only enabled radio buttons tagged "dd-dd" count; the first in tree order is taken.
    View slot = all(preview, v -> v instanceof RadioButton && v.isEnabled() && String.valueOf(v.getTag()).matches("\\d\\d-\\d\\d")).get(0);
    slot.performClick();
    return (String) slot.getTag();
  }

  /** Puts the product in the cart as ProductSheet does: the parsed product with its quantity. */
  static void toCart(int id, int count) throws Exception {
    // fav_product_list takes a JSON array of ids, and its first entry is parsed as a cart item.
    // sortOrder carries the quantity, which the tests read back from the cart.
    UserSettings item = DialogHelper.parseProduct(new JSONArray(api("fav_product_list", "id", "[" + id + "]")).getJSONObject(0), false);
    item.sortOrder = count;
    G.cartItems.put(id, item);
  }

  /** Opens the preview as ActivityAddress does once an address is chosen, and waits for its config. */
  static Activity preview() throws InterruptedException {
    // Extra "100" carries the address fields as an ArrayList of strings.
    Activity preview = Robolectric.buildActivity(ActivityPreview.class,
        new Intent(RuntimeEnvironment.getApplication(), ActivityPreview.class).putExtra("100", new ArrayList<>(Arrays.asList(ADDRESS)))).setup().get();
    assertTrue(waitFor(() -> find(preview, string(R.string.done_order)) != null, 5000));
    return preview;
  }

  /** Hands the finished child's result to the parent that started it. */
  static void unwind(Activity parent, Activity child) {
    // The result is delivered against an intent naming the child's class, with the code and data
    // the child set.
    shadowOf(parent).receiveResult(new Intent(parent, child.getClass()), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
  }

  /** The server's record of the order whose id the app kept last in pref "1". */
  static JSONObject lastOrder() throws Exception {
    // Pref "1" holds a JSON array of order ids, and the one appended last is queried; an empty
    // array makes ids.get(-1) throw.
    JSONArray ids = new JSONArray(G.prefs.getString("1", "[]"));
    return new JSONArray(api("order_list", "ids", new JSONArray().put(ids.get(ids.length() - 1)).toString())).getJSONObject(0);
  }

  /** Places a fast order of one tissue pack for the address, as the preview sends it, and keeps its id as the app does. */
  static String placeOrder(String payMethod) throws Exception {
    // user_info is ADDRESS with "0,0" appended as its last field.
    JSONArray info = new JSONArray(Arrays.asList(ADDRESS)).put("0,0");
    // amount 32000 is price 20000 plus shipping_cost 12000; send_method "1" goes with a single
    // space as daily_method_data.
    JSONObject r = new JSONObject(api("insert_order", "city_id", "1", "send_method", "1", "daily_method_data", " ", "pay_method", payMethod,
        "amount", "32000", "price", "20000", "fee", "15000", "store_ids", new JSONArray().put(2), "shipping_cost", "12000", "user_info", info,
        "cart", new JSONArray().put(new JSONObject().put("id", 1010).put("price", 20000).put("count", 1)), "description", "", "uuid", "test"));
    // Appending the id to pref "1" lets lastOrder and the app's order list find it.
    G.prefs.edit().putString("1", new JSONArray(G.prefs.getString("1", "[]")).put(r.getInt("order_id")).toString()).commit();
    return r.getString("order_id");
  }

  /** Sends an action to the stand-in server as the app does (strings, or arrays where the app puts arrays). */
  static String api(String action, Object... keyValues) throws Exception {
    // Each request gets a fresh random key and timestamp, then the version code and action;
    // city_id is always "1".
    RequestBuilder request = new RequestBuilder().addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString())
        .putString("action", action).putString("city_id", "1");
    // Arguments come as key, value pairs. A JSONArray value goes in as an array and any other
    // value is cast to String, so another type throws ClassCastException and an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < keyValues.length; i += 2) {
      if (keyValues[i + 1] instanceof JSONArray) request.putArray((String) keyValues[i], (JSONArray) keyValues[i + 1]);
      else request.putString((String) keyValues[i], (String) keyValues[i + 1]);
    }
    // The whole request travels encrypted in the "wtf" form field next to the plain version code.
    // The reply body's text is returned, with up to 30000 ms allowed.
    return Jsoup.connect(ApiUrls.apiUrl).method(Connection.Method.POST).timeout(30000)
        .data("vCode", Utils.getVersionCodeString()).data("wtf", request.toEncryptedString()).execute().parse().body().text();
  }

  /** A WebView that keeps what the app posts, as the page load it stands for would use it. */
  @Implements(WebView.class)
  public static class PostingWebView extends ShadowWebView {
    /**
     * Set by postUrl; null until the app posts.
     */
    String postedUrl;
    byte[] postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
      // Records the post instead of loading it, so the test can replay it with Jsoup.
      postedUrl = url;
      postedData = postData;
    }
  }
}
