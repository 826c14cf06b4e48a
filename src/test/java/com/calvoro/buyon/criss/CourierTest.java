/*
 * Drives the delivery man's staff screens in Robolectric against StubServer: the SMS-code login,
 * the cooperation form, the order list with its search, the order sheet's accept, edit and close
 * steps, and the payment hand-off for a card reader. Tests create orders with placeOrder, which
 * posts insert_order as the app does, and move them along with send(), which posts other actions
 * directly, so the screens see states that no screen in the test produced. Screens are reached the
 * way a user does: openLogin taps the drawer, logIn types the SMS code StubServer recorded, and
 * openSheet taps a row of the list. Views are found by text through the recursive all/find/click
 * helpers, and every wait is bounded by WAIT.
 */
package com.calvoro.buyon.criss;

import static com.calvoro.buyon.criss.AppStart.lastToast;
import static com.calvoro.buyon.criss.AppStart.nextActivity;
import static com.calvoro.buyon.criss.AppStart.settle;
import static com.calvoro.buyon.criss.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calvoro.buyon.criss.activity.ActivityDeliveryMan;
import com.calvoro.buyon.criss.activity.ActivityDeliveryManLogin;
import com.calvoro.buyon.criss.activity.ActivityMain;
import com.calvoro.buyon.criss.activity.ActivityStore;
import com.calvoro.buyon.criss.bottomSheet.OrderSheet;
import com.calvoro.buyon.criss.bottomSheet.VerifySheet;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import stubserver.StubServer;

/** Staff jobs of the delivery man: login, cooperation request, his screen and the order sheet's courier path. */
@RunWith(RobolectricTestRunner.class)
public class CourierTest {
  /**
   * Bound in milliseconds on every waitFor, long enough for the stub server's replies to reach the
   * screens.
   */
  private static final int WAIT = 15000;
  private TimeZone zone;

  @Before
  public void setUp() {
    // The default zone is saved here and restored in tearDown, so the Tehran zone set for these
    // tests cannot leak into later test classes.
    zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
    StubServer.start();
    G.prefs.edit().putString("11", "1").commit();
  }

  @After
  public void tearDown() {
    TimeZone.setDefault(zone);
  }

  // ---- jobs

  @Test
  public void loginOpensTheDeliveryManScreen() throws Exception {
    Activity login = openLogin();
    EditText phone = find(root(login), EditText.class, null);
    // A malformed number must be refused locally with a toast before any code is requested.
    phone.setText("0912-345");
    click(login, R.string.receive_code);
    assertToast(str(R.string.wrong_phone_number));

    phone.setText("09120000001");
    click(login, R.string.receive_code);
    assertTrue(waitFor(() -> find(root(login), TextView.class, str(R.string.enter_verify_code)) != null, WAIT));
    // The wrong code changes only its first digit, 1 to 2 and anything else to 1, so it always
    // differs from the real one while keeping its length.
    String code = StubServer.lastSms("09120000001");
    phone.setText(code.charAt(0) == '1' ? "2" + code.substring(1) : "1" + code.substring(1));
    click(login, R.string.login);
    assertToast("The code is not correct");

    // The real code is typed in the converted digits the screens show, so the login is expected to
    // accept those digits as well.
    phone.setText(fa(code));
    click(login, R.string.login);
    // A successful login finishes the login screen, stores the session preferences and opens
    // ActivityDeliveryMan, whose name label loads from the server.
    assertTrue(waitFor(login::isFinishing, WAIT));
    assertEquals(1, G.prefs.getInt("7", -1));
    assertTrue(G.prefs.getInt("4", -1) > 0);
    Activity dm = nextActivity();
    assertTrue(dm instanceof ActivityDeliveryMan);
    assertTrue(waitFor(() -> find(root(dm), TextView.class, "Daniel Rider") != null, WAIT));
  }

  @Test
  public void cooperationRequestChecksAndSends() throws Exception {
    Activity login = openLogin();
    find(root(login), TextView.class, str(R.string.cooperation_in_buyon)).performClick();
    // The cooperation form opens as a dialog, so it is taken as the newest dialog right after the
    // click.
    Dialog dialog = ShadowDialog.getLatestDialog();
    View form = dialog.getWindow().getDecorView();
    List<EditText> fields = all(form, EditText.class);
    EditText name = fields.get(0), phone = fields.get(1);
    View send = find(form, TextView.class, str(R.string.send));

    name.setText("Sara Walker");
    phone.setText("09351234567");
    // With no checkbox ticked the form is refused even though name and phone look complete.
    send.performClick();
    assertToast(str(R.string.check_require_data));
    find(form, CheckBox.class, str(R.string.store)).performClick();
    // A phone one digit short is refused.
    phone.setText("0935123456");
    send.performClick();
    assertToast(str(R.string.check_require_data));
    phone.setText("09351234567");
    // A one-word name is refused; the two-word name given next passes.
    name.setText("Sara");
    send.performClick();
    assertToast(str(R.string.check_require_data));

    name.setText("Sara Walker");
    send.performClick();
    // A send the server accepts closes the form and thanks the sender by the name typed.
    assertTrue(waitFor(() -> !dialog.isShowing(), WAIT));
    assertToast("Thank you, Sara Walker, we will call you soon");
  }

  @Test
  public void deliveryManSeesFastAndDailyOrdersAndSearches() throws Exception {
    // One order of each kind, so that the list must show both the fast label and the time-slot
    // label.
    int fast = placeOrder(true), daily = placeOrder(false);
    Activity dm = loginDeliveryMan();
    assertTrue(waitFor(() -> orderView(dm, daily) != null, WAIT));
    assertTrue(texts(root(dm)).contains(fa("09120000001")));
    assertTrue(texts(root(dm)).contains("Ashford"));
    assertTrue(texts(orderView(dm, fast)).contains(str(R.string.fast_sending)));
    assertTrue(texts(orderView(dm, daily)).contains(str(R.string.between_hour)));

    ((EditText) dm.findViewById(R.id.edtOrderSearch)).setText(fa(daily));
    dm.findViewById(R.id.btnOrderSearch).performClick();
    assertTrue(waitFor(() -> orderView(dm, daily) != null && orderView(dm, fast) == null, WAIT));
  }

  @Test
  public void courierAcceptsEditsAndClosesAnOrder() throws Exception {
    int order = placeOrder(true);
    ActivityDeliveryMan dm = loginDeliveryMan();
    OrderSheet sheet = openSheet(dm, order);
    // An order nobody holds is taken by the accept button.
    click(sheet, R.string.accept_order);
    assertToast("Order " + fa(order) + " is now yours");

    // The sheet is reopened so that it reloads the order now held by this delivery man; a long
    // click on a product row opens the edit dialog only for him.
    sheet = openSheet(dm, order);
    View row = productRow(sheet, "Tomatoes");
    row.performLongClick();
    Dialog edit = ShadowDialog.getLatestDialog();
    List<EditText> fields = all(edit.getWindow().getDecorView(), EditText.class);
    // The second field of the edit dialog takes the new count.
    fields.get(1).setText("1");
    click(edit, R.string.record_changes);
    assertToast("Order " + order + " was changed");
    assertTrue(waitFor(() -> !edit.isShowing(), WAIT));
    // The sheet is copied into an effectively final variable so the lambda can read it; the row is
    // then waited for until its counter shows the new count.
    OrderSheet edited = sheet;
    assertTrue(waitFor(() -> productRow(edited, "Tomatoes") != null
        && ((TextView) productRow(edited, "Tomatoes").findViewById(R.id.txtCounter)).getText().toString().equals(fa(1)), WAIT));

    // The store's acceptance and verification are posted directly, since no store screen runs in
    // this test.
    send("store_accept_order", "order_id", "" + order, "store_id", "1", "credit", "0", "debt", "0", "payMethod", "3");
    send("store_verify_order", "order_id", "" + order);
    OrderSheet ready = openSheet(dm, order);
    // The user's verification reaches the server after the sheet has loaded, and the VerifySheet
    // is still expected to report it.
    send("user_verify_order", "order_id", "" + order);
    click(ready, R.string.verify_done_order);
    VerifySheet verify = (VerifySheet) waitForFragment(dm, VerifySheet.class);
    assertTrue(waitFor(() -> find(root(verify), TextView.class, str(R.string.verify_user_done)) != null, WAIT));
    assertNotNull(find(root(verify), TextView.class, str(R.string.verify_store_done)));
    click(verify, R.string.understand);
    // Dismissing the VerifySheet also closes the order sheet, or leaves it without a dialog.
    assertTrue(waitFor(() -> ready.getDialog() == null || !ready.getDialog().isShowing(), WAIT));
  }

  @Test
  public void mposPaymentIsVerified() throws Exception {
    int order = placeOrder(true);
    ActivityDeliveryMan dm = loginDeliveryMan();
    assertTrue(waitFor(() -> orderView(dm, order) != null, WAIT));
    // Tapping the price of a row in the list starts the card reader's pay activity for a result.
    orderView(dm, order).findViewById(R.id.txtPrice).performClick();
    Intent pay = shadowOf(dm).getNextStartedActivityForResult().intent;
    assertEquals("com.calvoro.buyonmpos.criss.PAY", pay.getAction());
    assertEquals("" + order, pay.getStringExtra("ORDER_ID"));
    assertEquals(60000 * 10, pay.getIntExtra("PRICE", 0));
    assertEquals("09351112233", pay.getStringExtra("USER_PHONE"));
    // A successful result with the order's number and reference and trace numbers must lead to a
    // verified toast.
    shadowOf(dm).receiveResult(pay, Activity.RESULT_OK,
        new Intent().putExtra("orderId", "" + order).putExtra("referenceNo", "R77").putExtra("traceNo", "T77"));
    assertToast(str(R.string.order) + " " + fa(order) + " " + str(R.string.verified));
  }

  // ---- rules

  @Test
  public void sessionChecks() throws Exception {
    // logging out drops the session, so the drawer leads to the login again
    ActivityDeliveryMan dm = loginDeliveryMan();
    // Logging out finishes the screen at once and removes both session preferences.
    dm.findViewById(R.id.txtLogOut).performClick();
    assertTrue(dm.isFinishing());
    assertFalse(G.prefs.contains("7") || G.prefs.contains("4"));

    // a store manager's code keeps the store session and opens the store screen
    assertTrue(logIn("09120000002") instanceof ActivityStore);
    assertTrue(G.prefs.getInt("5", -1) > 0);
    assertEquals(1, G.prefs.getInt("6", -1));
    assertEquals(1, G.prefs.getInt("10", -1));
    assertFalse(G.prefs.contains("7") || G.prefs.contains("4"));

    // a delivery-man session the server no longer knows is dropped and the login opens
    G.prefs.edit().putInt("7", 1).putInt("4", 12345).commit();
    Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
    main.findViewById(R.id.lytLogin).performClick();
    Activity stale = nextActivity();
    assertTrue(stale instanceof ActivityDeliveryMan);
    assertTrue(waitFor(stale::isFinishing, WAIT));
    assertFalse(G.prefs.contains("7") || G.prefs.contains("4"));
    assertTrue(nextActivity() instanceof ActivityDeliveryManLogin);
  }

  @Test
  public void editChecks() throws Exception {
    int free = placeOrder(true), mine = placeOrder(true), done = placeOrder(true);
    // Two of the three orders are assigned to delivery man 1 through process_order; only done is
    // then accepted and verified by both sides.
    for (int order : new int[]{mine, done}) send("process_order", "deliveryman_id", "1", "order_id", "" + order);
    send("store_accept_order", "order_id", "" + done, "store_id", "1", "credit", "0", "debt", "0", "payMethod", "3");
    send("store_verify_order", "order_id", "" + done);
    send("user_verify_order", "order_id", "" + done);
    ActivityDeliveryMan dm = loginDeliveryMan();

    // only the delivery man who took the order may edit it, and not once it is done
    productRow(openSheet(dm, free), "Tomatoes").performLongClick();
    // An order no delivery man holds cannot be edited.
    assertToast(str(R.string.cant_edit_free_order));
    productRow(openSheet(dm, done), "Tomatoes").performLongClick();
    assertToast(str(R.string.cant_edit_done_order));

    // his own order: it must be prepared before it can be closed; an edit needs both fields, and
    // one the server refuses leaves the order's cart as it was
    OrderSheet sheet = openSheet(dm, mine);
    click(sheet, R.string.accept_order);
    // Closing his own order is refused while it is still unprepared.
    assertToast(str(R.string.must_prepare_order));
    Dialog before = ShadowDialog.getLatestDialog();
    productRow(sheet, "Tomatoes").performLongClick();
    Dialog edit = ShadowDialog.getLatestDialog();
    // The newest dialog must be a new one, which shows that the long click opened an edit dialog.
    assertTrue(edit != before && edit.isShowing());
    List<EditText> fields = all(root(edit), EditText.class);
    // With the count emptied the edit is refused before anything is sent.
    fields.get(1).setText("");
    click(edit, R.string.record_changes);
    assertToast(str(R.string.enter_price_count));
    fields.get(1).setText("99");
    click(edit, R.string.record_changes);
    // A count beyond the stock is sent and refused by the server with its own message.
    assertToast("Not enough Tomatoes 1 kg in stock");
    // the refused edit closes its locked dialog, so the product can be edited again
    assertTrue(waitFor(() -> !edit.isShowing(), WAIT));
    // The extra settle lets any late reload finish; placeOrder ordered 2, so the count must still
    // be 2.
    settle(500);
    assertEquals(2, sheet.cartItems.getJSONObject(0).getInt("count"));
  }

  // ---- helpers

  private static String fa(Object digits) {
    // Converts digits the way the screens show them, so texts built with it can be compared with
    // view texts.
    return Utils.convertDigits(String.valueOf(digits), false);
  }

  private static String str(int id) {
    return RuntimeEnvironment.getApplication().getString(id);
  }

  /**
   * Anything that is neither an Activity nor a Dialog is cast to DialogFragment, so callers may
   * pass only these three kinds, and a DialogFragment must already have its dialog.
   */
  private static View root(Object o) {
    if (o instanceof Activity) return ((Activity) o).getWindow().getDecorView();
    if (o instanceof Dialog) return ((Dialog) o).getWindow().getDecorView();
    return ((DialogFragment) o).getDialog().getWindow().getDecorView();
  }

  /**
   * Depth-first walk in view order that includes the starting view itself, so find and click see
   * matches top to bottom.
   */
  private static <T extends View> List<T> all(View view, Class<T> type) {
    List<T> out = new ArrayList<>();
    if (type.isInstance(view)) out.add(type.cast(view));
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(all(((ViewGroup) view).getChildAt(i), type));
    return out;
  }

  /** The first view of the type whose text contains part (any view of the type when part is null). */
  private static <T extends View> T find(View root, Class<T> type, String part) {
    // When part is given every match is cast to TextView, so only TextView types such as EditText
    // and CheckBox may be searched by text.
    for (T v : all(root, type))
      if (part == null || String.valueOf(((TextView) v).getText()).contains(part)) return v;
    return null;
  }

  /** Waits for a toast with the text (G pads it with spaces); the next check then needs a new toast. */
  private static void assertToast(String message) throws InterruptedException {
    // The failure message names the toast that was shown; resetting afterwards keeps one toast
    // from satisfying two checks.
    assertTrue(message + ", not " + lastToast(), waitFor(() -> lastToast() != null && lastToast().trim().equals(message), WAIT));
    ShadowToast.reset();
  }

  /** All texts under the view, a line each, shown or not. */
  private static String texts(View view) {
    StringBuilder out = new StringBuilder();
    // Hidden views are included, so a text counts even when its view is GONE.
    for (TextView t : all(view, TextView.class)) out.append(t.getText()).append('\n');
    return out.toString();
  }

  /** Clicks the view showing the text, or the bar holding it. */
  private static void click(Object where, int text) {
    // Tries each text that contains the label in view order: the first with a listener on itself
    // or on its parent is clicked, and one with neither is skipped. It throws when no match can be
    // clicked.
    for (TextView t : all(root(where), TextView.class))
      if (String.valueOf(t.getText()).contains(str(text))) {
        if (t.hasOnClickListeners()) t.performClick();
        else if (((View) t.getParent()).hasOnClickListeners()) ((View) t.getParent()).performClick();
        else continue;
        return;
      }
    throw new AssertionError("nothing to click: " + str(text));
  }

  /** Opens the drawer's login item with no session, as the user does, and waits for the form. */
  private static Activity openLogin() throws Exception {
    Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
    main.findViewById(R.id.lytLogin).performClick();
    // The drawer can start other activities first, so started activities are drained until the
    // login screen appears.
    Activity login = nextActivity();
    while (login != null && !(login instanceof ActivityDeliveryManLogin)) login = nextActivity();
    Activity form = login;
    // The form counts as ready once its receive-code text exists.
    assertTrue(waitFor(() -> find(root(form), TextView.class, str(R.string.receive_code)) != null, WAIT));
    return login;
  }

  /** Logs in with the phone's SMS code through the login screen; returns the screen that opens. */
  private static Activity logIn(String number) throws Exception {
    Activity login = openLogin();
    EditText phone = find(root(login), EditText.class, null);
    phone.setText(number);
    click(login, R.string.receive_code);
    assertTrue(waitFor(() -> find(root(login), TextView.class, str(R.string.enter_verify_code)) != null, WAIT));
    // The code StubServer recorded for this number is typed into the same field that took the
    // number.
    phone.setText(StubServer.lastSms(number));
    click(login, R.string.login);
    assertTrue(waitFor(login::isFinishing, WAIT));
    // The returned screen depends on the number: the delivery man's screen or the store screen.
    return nextActivity();
  }

  /** Logs delivery man 1 in and returns his screen once his orders are in. */
  private static ActivityDeliveryMan loginDeliveryMan() throws Exception {
    ActivityDeliveryMan dm = (ActivityDeliveryMan) logIn("09120000001");
    // Ready means the list exists and the progress bar has gone, so the first load has finished.
    assertTrue(waitFor(() -> dm.findViewById(R.id.lytOrderList) != null
        && dm.findViewById(R.id.progressBar).getVisibility() == View.GONE, WAIT));
    return dm;
  }

  /** The order's row in the delivery man's list, or null. */
  private static View orderView(Activity dm, int order) {
    View list = dm.findViewById(R.id.lytOrderList);
    // The id label is matched with its colon before and hash after, so order 12 cannot match the
    // label of order 123; the row is the label's parent.
    TextView id = list == null ? null : find(list, TextView.class, ": " + fa(order) + "#");
    return id == null ? null : (View) id.getParent();
  }

  /** Taps the order's row in the list and returns the order sheet once its products are in. */
  private static OrderSheet openSheet(ActivityDeliveryMan dm, int order) throws Exception {
    // Any open sheet is dismissed first, because waitForFragment keeps the last sheet of the type
    // and could otherwise return an earlier one.
    for (Fragment f : dm.getSupportFragmentManager().getFragments()) ((DialogFragment) f).dismiss();
    settle(100);
    assertTrue(waitFor(() -> orderView(dm, order) != null, WAIT));
    orderView(dm, order).performClick();
    OrderSheet sheet = (OrderSheet) waitForFragment(dm, OrderSheet.class);
    // An empty title matches every row, so this waits until any product row is shown.
    assertTrue(waitFor(() -> productRow(sheet, "") != null, WAIT));
    return sheet;
  }

  private static Fragment waitForFragment(AppCompatActivity activity, Class<?> type) throws Exception {
    // A one-element array, because the lambda may capture only effectively final locals.
    Fragment[] found = new Fragment[1];
    waitFor(() -> {
      for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) found[0] = f;
      // The fragment counts only once its dialog exists; waitFor's result is ignored, and the
      // assert fails only when no fragment of the type was found at all.
      return found[0] != null && ((DialogFragment) found[0]).getDialog() != null;
    }, WAIT);
    assertNotNull(type.getSimpleName(), found[0]);
    return found[0];
  }

  /** The product row (adapter_cart) in the sheet whose title contains the text. */
  private static View productRow(OrderSheet sheet, String title) {
    // Rows are matched by the lytMain id with a txtTitle inside, and by the first title containing
    // the text.
    for (View row : all(root(sheet), View.class))
      if (row.getId() == R.id.lytMain && row.findViewById(R.id.txtTitle) != null
          && String.valueOf(((TextView) row.findViewById(R.id.txtTitle)).getText()).contains(title)) return row;
    return null;
  }

  /** Sends an action to the server as the app does (RequestBuilder, jsoup) and returns the reply text. */
  private static String send(String action, String... kv) throws Exception {
    // Built the same way as in placeOrder: a random key and timestamp, the version code and city
    // 1, then the pairs, which must come in even number.
    RequestBuilder request = new RequestBuilder().addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString())
        .putString("action", action).putString("city_id", "1");
    for (int i = 0; i < kv.length; i += 2) request.putString(kv[i], kv[i + 1]);
    return post(request);
  }

  private static String post(RequestBuilder request) throws Exception {
    // The request goes encrypted in the wtf field and the version code goes alongside in plain;
    // the reply body is returned as text for callers to parse.
    return Jsoup.connect(ApiUrls.apiUrl).method(Connection.Method.POST).timeout(30000)
        .data("vCode", Utils.getVersionCodeString()).data("wtf", request.toEncryptedString()).execute().parse().body().text();
  }

  /**
   * Places a cash order of two kilos of tomatoes from store 1 in city 1 as ActivityPreview's insert_order does: a fast
   * one (day and slot " "), or one for the day after tomorrow in its first free slot. Returns its number.
   */
  private static int placeOrder(boolean fast) throws Exception {
    JSONArray address = new JSONArray();
    // The sixteen fields of the user's address and contact data, in the order insert_order reads
    // them.
    for (String s : new String[]{"Nina Brook", "09351112233", "021", "22334455", "1234567890", "12 Elm Road", "35.701,51.401",
        "1", "Northshire", "Ashford", "false", "0", "0", "0012345678", "true", "35.701,51.401"}) address.put(s);
    // Two units at 30000 give the amount and price of 60000 sent below.
    JSONArray cart = new JSONArray().put(new JSONObject().put("id", 1004).put("price", 30000).put("count", 2));
    // Slots are tried in order until the server accepts one; a fast order sends a single space, so
    // its retries repeat the same request.
    for (String slot : new String[]{"09-10", "10-11", "11-12", "17-18", "18-19", "19-20"}) {
      JSONObject reply = new JSONObject(post(new RequestBuilder().addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString())
          .putString("action", "insert_order").putString("city_id", "1").putString("send_method", fast ? "1" : "0")
          .putString("daily_method_data", fast ? " " : LocalDate.now().plusDays(2) + " " + slot).putString("pay_method", "3")
          .putString("amount", "60000").putString("price", "60000").putString("fee", "48000")
          .putArray("store_ids", new JSONArray().put(1)).putString("shipping_cost", "0").putArray("user_info", address)
          .putArray("cart", cart).putString("description", "Ring twice").putString("uuid", "test-device")));
      // A refused slot is skipped, and after all six fail the test fails.
      if (reply.getBoolean("status")) return reply.getInt("order_id");
    }
    throw new AssertionError("no free slot");
  }
}
