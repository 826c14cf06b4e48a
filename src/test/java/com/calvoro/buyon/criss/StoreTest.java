/*
 * Robolectric tests that drive the real screens against StubServer and check both the views and
 * the data the server then holds. send posts an encrypted action the way the app does, and
 * placeOrder, product and restore are built on it; storeSession and deliveryManSession write the
 * login keys into G.prefs. find, all, clickable, text, orderRow and sheet locate views, and
 * openStore, openOrder, openEditSheet and tapBar chain them into screen flows, each step needing
 * the one before. Screen work finishes later, so checks poll with AppStart.waitFor. A test that
 * changes a product reads it first and restores it in finally.
 */
package com.calvoro.buyon.criss;

import static com.calvoro.buyon.criss.AppStart.lastToast;
import static com.calvoro.buyon.criss.AppStart.nextActivity;
import static com.calvoro.buyon.criss.AppStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvoro.buyon.criss.activity.ActivityCategory;
import com.calvoro.buyon.criss.activity.ActivityMain;
import com.calvoro.buyon.criss.activity.ActivityNotify;
import com.calvoro.buyon.criss.activity.ActivityStore;
import com.calvoro.buyon.criss.bottomSheet.ProductSheet;
import com.calvoro.buyon.criss.bottomSheet.StoreEditSheet;
import com.calvoro.buyon.criss.bottomSheet.StoreSheet;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.model.UserSettings;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The store manager's screens, setting products unavailable and the delivery man's order alarm. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

  @Before
  public void setUp() {
    // Runs before every test, so each test has the server running; key "11" is the same one
    // SplashTest sets before it expects ActivityMain.
    StubServer.start();
    G.prefs.edit().putString("11", "1").commit();
  }

  // ---- the server, reached as the app reaches it

  /** Sends the action with the common keys, as every request of the app does; returns the reply text. */
  static String send(String action, RequestBuilder request) throws Exception {
    // vCode goes twice, once as a plain form field and once inside the encrypted "wtf" payload,
    // and action and city_id "1" are always added, so every call is made for city 1. The reply is
    // parsed as HTML and only the body text is returned, which callers then parse as JSON. Jsoup
    // throws on an error status and after 30 s without a reply.
    return Jsoup.connect(ApiUrls.apiUrl).method(Connection.Method.POST).timeout(30000)
        .data("vCode", Utils.getVersionCodeString())
        .data("wtf", request.putString("vCode", Utils.getVersionCodeString()).putString("action", action)
            .putString("city_id", "1").toEncryptedString())
        .execute().parse().body().text();
  }

  /** Places a fast cash order in city 1 for one unit of each product, as ActivityPreview sends insert_order; returns its id. */
  static String placeOrder(int... productIds) throws Exception {
    JSONArray cart = new JSONArray(), stores = new JSONArray(), userInfo = new JSONArray();
    for (int id : productIds) cart.put(new JSONObject().put("id", id).put("price", 0).put("count", 1));
    // The fifteen user_info strings travel as a bare JSON array, so only their position tells them
    // apart; keep their order in step with what insert_order reads.
    for (String s : new String[]{"Test Buyer", "09121111111", "021", "", "", "1 Test Street", "35.70,51.40", "1", "Tehran", "Tehran", "false", "0", "0", "", "35.70,51.40"})
      userInfo.put(s);
    // Throws a JSONException if the reply is not a JSON object or has no order_id.
    return new JSONObject(send("insert_order", new RequestBuilder().addRandomKeyAndTimestamp().putString("send_method", "1")
        .putString("daily_method_data", " ").putString("pay_method", "3").putString("amount", "0").putString("price", "0")
        .putString("fee", "0").putArray("store_ids", stores.put(1)).putString("shipping_cost", "0").putArray("user_info", userInfo)
        .putArray("cart", cart).putString("description", "").putString("uuid", "store-test"))).getString("order_id");
  }

  /** The product as the store owner's product list holds it now. */
  static JSONObject product(int sub, int store, int id) throws Exception {
    // Searches the list linearly by id. A wrong sub-category and store pair gives null, so
    // product(102, 1, 1004) works only because tomatoes 1004 are listed under sub-category 102 of
    // store 1.
    JSONArray list = new JSONArray(send("product", new RequestBuilder().addRandomKeyAndTimestamp()
        .putString("categorysub_id", "" + sub).putString("store_id", "" + store).putString("is_store", "true")));
    for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getInt("id") == id) return list.getJSONObject(i);
    return null;
  }

  /** Puts the product back as it was and on sale, as a store manager's edit sends it, for the other tests. */
  static void restore(JSONObject p) throws Exception {
    // available is always sent as "1", and the list's "count" field goes back as "quantity". p
    // must be the object product() returned before the change.
    send("edit_product", new RequestBuilder().addRandomKeyAndTimestamp().putString("storemanager_id", "1")
        .putString("id", p.getString("id")).putString("price", p.getString("price")).putString("discount", p.getString("discount"))
        .putString("have_discount", p.getString("have_discount")).putString("available", "1")
        .putString("quantity", p.getString("count")).putString("product_limit", p.getString("product_limit")));
  }

  // ---- sessions as ActivityDeliveryManLogin stores them after login

  /** Store manager 1 with his first store; the store strip of ActivityStore puts another store of his in "6". */
  static void storeSession(int store) {
    // commit writes the keys synchronously, so the activity built next reads them.
    // storeScreenClearsTheSessionThatTheServerEnds sets "10" to 99 to make the manager unknown,
    // and uses store 7 as a store that is not his.
    G.prefs.edit().putInt("5", 1).putInt("6", store).putInt("10", 1).commit();
  }

  /** Delivery man 1, logged in by SMS code as ActivityDeliveryManLogin does; returns the login time. */
  static int deliveryManSession() throws Exception {
    // deliveryManSession is two round trips: get_sms returns the id, and StubServer.lastSms reads
    // back the code sent to that phone so that verify_sms accepts it. The returned time is stored
    // under "4" and the id under "7".
    String id = new JSONObject(send("deliveryMan_get_sms", new RequestBuilder().addRandomKeyAndTimestamp()
        .putString("phone", "09120000001"))).getString("id");
    int time = new JSONObject(send("deliveryMan_verify_sms", new RequestBuilder().addRandomKeyAndTimestamp()
        .putString("is_store", "0").putString("code", StubServer.lastSms("09120000001")).putString("id", id))).getInt("time");
    G.prefs.edit().putInt("4", time).putInt("7", Integer.parseInt(id)).commit();
    return time;
  }

  // ---- views

  /** The first view under root that is a TextView showing text (trimmed), or null. */
  static TextView find(View root, String text) {
    // Depth-first and pre-order, so a match higher up or earlier in the layout wins, and root
    // itself is returned when it matches. Buttons and EditTexts count as well, being TextViews.
    if (root instanceof TextView && ((TextView) root).getText().toString().trim().equals(text)) return (TextView) root;
    for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
      TextView found = find(((ViewGroup) root).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  /** The views under root of the given type, in layout order. */
  static <T extends View> List<T> all(View root, Class<T> type, List<T> out) {
    // Pre-order, so the order matches the layout. The edit tests take index 0 as the price field
    // and index 1 as the discount field; reordering the sheet's fields breaks them.
    if (type.isInstance(root)) out.add(type.cast(root));
    for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), type, out);
    return out;
  }

  /** Waits for G's toast to show text. */
  static boolean toasted(String text) throws InterruptedException {
    // String.valueOf turns a missing toast into "null", so polling is safe before any toast. An
    // earlier toast with the same text satisfies the check at once.
    return waitFor(() -> text.equals(String.valueOf(lastToast()).trim()), 10000);
  }

  /** The view or its nearest parent that takes clicks. */
  static View clickable(View view) {
    // Climbs parents until one has an OnClickListener. Such a parent must exist, because above the
    // top view the parent is not a View and the cast fails.
    return view.hasOnClickListeners() ? view : clickable((View) view.getParent());
  }

  /** The text of the activity's view, "" while the view is not there (ActivityStore shows a spinner while it loads). */
  static String text(Activity activity, int id) {
    TextView view = activity.findViewById(id);
    return view == null ? "" : view.getText().toString();
  }

  /** The row of the store's order list that shows order id, or null. */
  static View orderRow(Activity store, String id) {
    // The row label is R.string.order_number, " : ", the id through Utils.toPersianDigits, then
    // "#". While the list is missing (spinner), the loop is skipped and null is returned.
    LinearLayout list = store.findViewById(R.id.lytOrderList);
    for (int i = 0; list != null && i < list.getChildCount(); i++)
      if (find(list.getChildAt(i), store.getString(R.string.order_number) + " : " + Utils.toPersianDigits(id) + "#") != null) return list.getChildAt(i);
    return null;
  }

  /** The content of the showing sheet of the given class, or null. */
  static View sheet(FragmentActivity activity, Class<?> type) {
    // type must be a DialogFragment subclass because of the cast. A dismissed sheet has no dialog
    // or a hidden one, so it gives null, which tests use to check that a sheet closed.
    for (Fragment f : activity.getSupportFragmentManager().getFragments())
      if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
        return ((DialogFragment) f).getDialog().getWindow().getDecorView();
    return null;
  }

  /** Opens the store screen with the store session and waits for order id in its list. */
  static ActivityStore openStore(String id) throws Exception {
    // Always store 1, the store placeOrder sends in store_ids, so the placed order can appear in
    // this list.
    storeSession(1);
    ActivityStore store = Robolectric.buildActivity(ActivityStore.class).setup().get();
    assertTrue(waitFor(() -> orderRow(store, id) != null, 10000));
    return store;
  }

  /** Taps the order and waits for its sheet to list the product with the given title. */
  static View openOrder(ActivityStore store, String id, String title) throws Exception {
    orderRow(store, id).performClick();
    // The title is matched after Utils.toPersianDigits, so "Tomatoes 1 kg" is looked for with its
    // digit converted; waiting for the title too ensures the sheet's product list has loaded, not
    // just the sheet.
    assertTrue(waitFor(() -> sheet(store, StoreSheet.class) != null && find(sheet(store, StoreSheet.class), Utils.toPersianDigits(title)) != null, 10000));
    return sheet(store, StoreSheet.class);
  }

  /** From the order's sheet: taps the product, then the product sheet's edit icon; returns the edit sheet. */
  static View openEditSheet(ActivityStore store, String id, String title) throws Exception {
    // The title's own TextView may not take clicks, so the tap goes to its row through clickable.
    clickable(find(openOrder(store, id, title), Utils.toPersianDigits(title))).performClick();
    assertTrue(waitFor(() -> sheet(store, ProductSheet.class) != null, 3000));
    View edit = sheet(store, ProductSheet.class).findViewById(R.id.imgEdit);
    // The edit icon must be visible for this store session; the assertion fails here rather than
    // on a silent click.
    assertEquals(View.VISIBLE, edit.getVisibility());
    edit.performClick();
    assertTrue(waitFor(() -> sheet(store, StoreEditSheet.class) != null, 3000));
    return sheet(store, StoreEditSheet.class);
  }

  /** Taps the bottom bar of the order sheet (the parent of its label) and waits for the server's reply. */
  static void tapBar(ActivityStore store, String id, View sheet, int label, String reply) throws Exception {
    // old is kept so the wait below needs a new lytOrderList instance, meaning the screen rebuilt
    // its list after the reply; without it, the stale list would pass at once.
    View old = store.findViewById(R.id.lytOrderList);
    clickable(find(sheet, store.getString(label))).performClick();
    assertTrue(toasted(reply));
    assertTrue(waitFor(() -> store.findViewById(R.id.lytOrderList) != null && store.findViewById(R.id.lytOrderList) != old && orderRow(store, id) != null, 10000));
  }

  // ---- the store manager

  @Test
  public void storeManagerSeesClosesOpensAndSearches() throws Exception {
    String id = placeOrder(1004), other = placeOrder(1006);
    ActivityStore store = openStore(id);
    assertEquals("Mary Keeper", text(store, R.id.txtFullName));
    assertNotNull(orderRow(store, other));

    // The button names what a tap will do: it reads store_unavailable while open, and after the
    // tap the toast says closed and the label turns to store_available.
    assertEquals(store.getString(R.string.store_unavailable) + ": Maple Market", text(store, R.id.btnStoreAvailable));
    store.findViewById(R.id.btnStoreAvailable).performClick();
    assertTrue(waitFor(() -> text(store, R.id.btnStoreAvailable).equals(store.getString(R.string.store_available) + ": Maple Market"), 10000));
    assertTrue(toasted("Maple Market is closed now"));
    store.findViewById(R.id.btnStoreAvailable).performClick();
    assertTrue(waitFor(() -> text(store, R.id.btnStoreAvailable).equals(store.getString(R.string.store_unavailable) + ": Maple Market"), 10000));

    // Waits until the list reloaded after reopening shows both orders again, so the single row
    // after searching proves the search filtered them.
    assertTrue(waitFor(() -> orderRow(store, other) != null, 10000));
    ((EditText) store.findViewById(R.id.edtOrderSearch)).setText(id);
    store.findViewById(R.id.btnOrderSearch).performClick();
    assertTrue(waitFor(() -> ((LinearLayout) store.findViewById(R.id.lytOrderList)).getChildCount() == 1 && orderRow(store, id) != null, 10000));
  }

  @Test
  public void storeManagerPreparesAnOrderAndConfirmsTheMoney() throws Exception {
    String id = placeOrder(1004);
    ActivityStore store = openStore(id);
    View sheet = openOrder(store, id, "Tomatoes 1 kg");
    // Before the order is prepared, the money button is not in the sheet at all; tapping prepare
    // closes the sheet, as the next assertion checks.
    assertNull(find(sheet, store.getString(R.string.confirm_received_money)));
    tapBar(store, id, sheet, R.string.confirm_to_prepared_order, "Order " + Utils.toPersianDigits(id) + " is prepared");
    assertNull(sheet(store, StoreSheet.class));

    tapBar(store, id, openOrder(store, id, "Tomatoes 1 kg"), R.string.confirm_received_money, "Payment of order " + Utils.toPersianDigits(id) + " is confirmed");

    View done = openOrder(store, id, "Tomatoes 1 kg");
    // After confirmation the button stays in the layout but hidden; find must still find it, or
    // this line throws instead of failing.
    assertFalse(find(done, store.getString(R.string.confirm_received_money)).isShown());
  }

  @Test
  public void storeManagerEditsAProductFromItsSheet() throws Exception {
    String id = placeOrder(1004);
    ActivityStore store = openStore(id);
    View edit = openEditSheet(store, id, "Tomatoes 1 kg");
    List<EditText> fields = all(edit, EditText.class, new ArrayList<>());
    JSONObject before = product(102, 1, 1004);
    try {
      // "32.500" reaches the server as 32500, the dot acting as a thousands separator.
      fields.get(0).setText("32.500");
      find(edit, store.getString(R.string.record_changes)).performClick();
      assertTrue(toasted("Tomatoes 1 kg is saved"));
      assertTrue(waitFor(() -> sheet(store, StoreEditSheet.class) == null, 3000));
      assertEquals(32500, product(102, 1, 1004).getInt("price"));
    } finally {
      restore(before);
    }
  }

  // ---- products set unavailable

  @Test
  public void storeSetsASubCategoryUnavailableAndTheListReloads() throws Exception {
    storeSession(2);
    // as FragmentPartition opens a category
    ActivityCategory category = Robolectric.buildActivity(ActivityCategory.class, new Intent(RuntimeEnvironment.getApplication(), ActivityCategory.class)
        .putExtra("103", "1").putExtra("110", "11").putExtra("111", false)).setup().get();
    RecyclerView chips = category.findViewById(R.id.RecyclerCategory);
    assertTrue(waitFor(() -> chips.getChildCount() == 2, 10000));
    JSONObject cheese = product(112, 2, 1007);
    try {
      find(chips, "Cheese").performLongClick();
      Dialog dialog = ShadowDialog.getLatestDialog();
      find(dialog.getWindow().getDecorView(), category.getString(R.string.do_it)).performClick();
      // This toast writes the count in Persian digits ("۱"), while the category one in
      // storeSetsACategoryUnavailable uses "1"; each test pins its own screen's form.
      assertTrue(toasted("۱ " + category.getString(R.string.product_set_unavailable)));
      assertFalse(dialog.isShowing());
      GridView grid = category.findViewById(R.id.gridViewProduct);
      // The grid must reload down to one product, 1007, the only product checked here; the wait
      // covers the reload after the dialog.
      assertTrue(waitFor(() -> grid.getAdapter().getCount() == 1 && ((UserSettings) grid.getAdapter().getItem(0)).orderId == 1007, 10000));
      assertFalse(((UserSettings) grid.getAdapter().getItem(0)).notifySms);
    } finally {
      restore(cheese);
    }
  }

  @Test
  public void storeSetsACategoryUnavailable() throws Exception {
    storeSession(2);
    ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
    assertTrue(waitFor(() -> find(main.getWindow().getDecorView(), "Paper Goods") != null, 10000));
    JSONObject tissues = product(211, 2, 1010);
    try {
      find(main.getWindow().getDecorView(), "Paper Goods").performLongClick();
      Dialog dialog = ShadowDialog.getLatestDialog();
      find(dialog.getWindow().getDecorView(), main.getString(R.string.do_it)).performClick();
      assertTrue(toasted("1 " + main.getString(R.string.product_set_unavailable)));
      assertFalse(dialog.isShowing());
      // The check is made on the server's product list, not on the screen, for product 1010 of
      // sub-category 211 in store 2.
      assertEquals(0, product(211, 2, 1010).getInt("available"));
    } finally {
      restore(tissues);
    }
  }

  // ---- the order alarm

  @Test
  public void newOrderRaisesTheAlarm() throws Exception {
    deliveryManSession();
    fireAlarm();
    // The first run is awaited until it writes key "8", and only then is the order placed, so the
    // order comes after whatever that run recorded.
    assertTrue(waitFor(() -> G.prefs.contains("8"), 10000));
    placeOrder(1002);
    fireAlarm();
    assertTrue(waitFor(() -> shadowOf(G.notificationManager).getNotification(200) != null, 10000));
    assertTrue(G.prefs.contains("7"));
    Notification notification = shadowOf(G.notificationManager).getNotification(200);
    // The title carries the count of new orders in Persian digits: one order placed gives " (۱)".
    assertEquals(G.appContext.getString(R.string.new_order) + " (۱)", shadowOf(notification).getContentTitle().toString());
    // A channel with IMPORTANCE_NONE would post the notification but never show it, so this checks
    // the channel is not muted.
    assertNotEquals(NotificationManager.IMPORTANCE_NONE, G.notificationManager.getNotificationChannel(notification.getChannelId()).getImportance());
    assertEquals(250, shadowOf(G.vibrator).getMilliseconds());
    assertTrue(nextActivity() instanceof ActivityNotify);
  }

  @Test
  public void alarmVibratesWhenItsSoundCannotPlay() {
    // the host has no alarm sound to play
    Robolectric.buildActivity(ActivityNotify.class).setup();
    // Alternating off and on times in ms: starts at once, 500 on, 200 off, 200 on, 500 off, 200
    // on, 200 off, so one pass lasts 1.8 s.
    assertArrayEquals(new long[]{0, 500, 200, 200, 500, 200, 200}, shadowOf(G.vibrator).getPattern());
  }

  @Test
  public void alarmStopsVibratingWhenItsScreenIsGone() throws Exception {
    // a rotation destroys the screen without finishing it and opens a new one, which the user taps away
    ActivityController<ActivityNotify> alarm = Robolectric.buildActivity(ActivityNotify.class).setup().recreate();
    // The recreated instance is tapped away, then closed.
    alarm.get().findViewById(android.R.id.content).performClick();
    alarm.pause().stop().destroy();
    // Stops the vibration that is running now; the wait then checks that nothing, such as the
    // destroyed first instance, starts it again within 4 s (waitFor returns false on timeout).
    G.vibrator.cancel();
    assertFalse(waitFor(() -> shadowOf(G.vibrator).isVibrating(), 4000));
  }

  // ---- the rules these jobs rest on

  @Test
  public void storeScreenClearsTheSessionThatTheServerEnds() throws Exception {
    // an unknown manager: store_manager_info answers enable false
    G.prefs.edit().putInt("5", 1).putInt("6", 1).putInt("10", 99).commit();
    // The screen must finish and remove all three session keys, not just leave.
    ActivityStore unknown = Robolectric.buildActivity(ActivityStore.class).setup().get();
    assertTrue(waitFor(unknown::isFinishing, 10000));
    assertFalse(G.prefs.contains("5") || G.prefs.contains("6") || G.prefs.contains("10"));

    // a store that is not the manager's: store_orders answers enable false
    storeSession(7);
    ActivityStore notHis = Robolectric.buildActivity(ActivityStore.class).setup().get();
    assertTrue(waitFor(notHis::isFinishing, 10000));
    // The manager's name still loads before store_orders ends the session, which shows the two
    // replies are handled separately.
    assertEquals("Mary Keeper", text(notHis, R.id.txtFullName));
    assertFalse(G.prefs.contains("5") || G.prefs.contains("6") || G.prefs.contains("10"));
  }

  @Test
  public void availabilityButtonWithNoSelectedStoreDoesNothing() throws Exception {
    // the saved store is none of the manager's, so no tab is selected
    storeSession(7);
    ActivityStore notHis = Robolectric.buildActivity(ActivityStore.class).setup().get();
    assertTrue(waitFor(() -> text(notHis, R.id.txtFullName).equals("Mary Keeper"), 10000));
    notHis.findViewById(R.id.btnStoreAvailable).performClick();
    // The finish comes from store 7's store_orders reply, as in the test above; reaching it shows
    // the tap on the button threw nothing first.
    assertTrue(waitFor(notHis::isFinishing, 10000));
  }

  @Test
  public void alarmClearsTheSessionThatTheServerEnds() throws Exception {
    // a login older than the server's last one for this delivery man
    G.prefs.edit().putInt("4", deliveryManSession() - 1).commit();
    fireAlarm();
    // One second older than the server's login is enough: the alarm drops both "7" and "4".
    assertTrue(waitFor(() -> !G.prefs.contains("7"), 10000));
    assertFalse(G.prefs.contains("4"));
  }

  @Test
  public void editSheetChecksThePriceAndTheDiscount() throws Exception {
    String id = placeOrder(1004);
    ActivityStore store = openStore(id);
    View edit = openEditSheet(store, id, "Tomatoes 1 kg");
    List<EditText> fields = all(edit, EditText.class, new ArrayList<>());
    TextView save = find(edit, store.getString(R.string.record_changes));
    // Read before any save, so the last assertion can show that none of the refused saves reached
    // the server.
    int price = product(102, 1, 1004).getInt("price");

    fields.get(0).setText("");
    save.performClick();
    assertTrue(toasted(store.getString(R.string.check_require_data)));

    fields.get(0).setText("30.000");
    // Turning the discount on must enable the second field before a discount can be typed.
    find(edit, store.getString(R.string.discount_for_product)).performClick();
    assertTrue(fields.get(1).isEnabled());
    // A discount equal to the price (30.000 and 30.000) would make the product free, so it is
    // refused.
    fields.get(1).setText("30.000");
    save.performClick();
    assertTrue(toasted(store.getString(R.string.warning_price_free)));

    fields.get(1).setText("");
    save.performClick();
    assertTrue(toasted(store.getString(R.string.check_require_data)));

    // Gives any stray save time to land before the sheet and the server price are checked.
    AppStart.settle(500);
    assertNotNull(sheet(store, StoreEditSheet.class));
    assertEquals(price, product(102, 1, 1004).getInt("price"));
  }

  /** Delivers the alarm that G.onCreate armed to its receiver, as the AlarmManager does each minute. */
  static void fireAlarm() {
    // peekNextScheduledAlarm leaves the alarm scheduled, so newOrderRaisesTheAlarm can fire the
    // same alarm twice.
    shadowOf(G.alarmManager).fireAlarm(shadowOf(G.alarmManager).peekNextScheduledAlarm());
  }
}
