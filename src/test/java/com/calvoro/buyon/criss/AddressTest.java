/*
 * Robolectric tests that drive the address flow against StubServer. Each test seeds pref "0" with
 * saved records as JSON arrays and opens ActivityAddress, usually through a cart holding one
 * product. It then taps views and checks stored prefs, toasts, dialogs, map state and started
 * intents. setUp starts the stub server, sets pref "11" to "1", empties the cart and grants
 * location permissions, and tearDown empties the cart again. Private helpers cover the repeated
 * steps: opening from the cart, building records, searching the view tree, entering SMS codes and
 * fetching the map.
 */
package com.calvoro.buyon.criss;

import static com.calvoro.buyon.criss.AppStart.lastToast;
import static com.calvoro.buyon.criss.AppStart.nextActivity;
import static com.calvoro.buyon.criss.AppStart.texts;
import static com.calvoro.buyon.criss.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvoro.buyon.criss.activity.ActivityAddress;
import com.calvoro.buyon.criss.activity.ActivityCart;
import com.calvoro.buyon.criss.activity.ActivityGoogleMap;
import com.calvoro.buyon.criss.activity.ActivityMain;
import com.calvoro.buyon.criss.activity.ActivityPreview;
import com.calvoro.buyon.criss.customUI.fab.FloatingActionButton;
import com.calvoro.buyon.criss.model.UserSettings;
import com.calvoro.buyon.criss.util.DialogHelper;
import com.calvoro.buyon.criss.util.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Customer addresses: the form and saved list of ActivityAddress, reached from the cart's order bar or the
 * drawer; the SMS check of an address; the map screen that picks and shows points.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

  @Before
  public void setUp() {
    StubServer.start();
    G.prefs.edit().putString("11", "1").commit();
    G.cartItems.clear();
    // Both location permissions are granted up front, so the map screens can use location without
    // a prompt.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  @After
  public void tearDown() {
    // G.cartItems is static, so an item left here would carry into the next test.
    G.cartItems.clear();
  }

  /** Puts a product into the cart as ProductSheet does, opens the cart and taps its order bar. */
  private ActivityAddress openFromCart() throws Exception {
    // org.json accepts the unquoted keys and single-quoted strings in this product text.
    UserSettings item = DialogHelper.parseProduct(new JSONObject("{id:1001, barcode:'2000000010017', store_id:1,"
        + " cost_id:1, title:'Green Apples 1 kg', desc:'', img:'media', price:45000, fee:36000, count:40, limit:5,"
        + " product_limit:5, discount:41000, have_discount:1, available:1, enable:1, morrow:0, store_available:1,"
        + " work_time:'[[8,14],[17,23]]', price_line:200000, shipping_store:15000}"), false);
    item.sortOrder = 1;
    G.cartItems.put(item.orderId, item);
    Activity cart = Robolectric.buildActivity(ActivityCart.class).setup().get();
    // Child 1 of the cart's first content view is the order bar, and clicking it starts
    // ActivityAddress.
    ViewGroup root = (ViewGroup) ((ViewGroup) cart.findViewById(android.R.id.content)).getChildAt(0);
    root.getChildAt(1).performClick();
    // Polls for up to 5000 ms until either the form (edtFullName) or the saved list (chkSelect) is
    // built. The form appears when no records are stored, and the list when some are.
    ActivityAddress address = (ActivityAddress) nextActivity();
    assertTrue(waitFor(() -> address.findViewById(R.id.edtFullName) != null || address.findViewById(R.id.chkSelect) != null, 5000));
    return address;
  }

  /** The map that the screen's map fragment hands out (the same one the screen got). */
  private static GoogleMap mapOf(FragmentActivity activity) throws InterruptedException {
    // A one-element array lets the lambda store the map. The wait is capped at 1000 ms, so the
    // result is null if getMapAsync never calls back.
    GoogleMap[] map = new GoogleMap[1];
    ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
    waitFor(() -> map[0] != null, 1000);
    return map[0];
  }

  private static void type(Activity a, int id, String text) {
    ((EditText) a.findViewById(id)).setText(text);
  }

  /** Taps the form's location button and hands back a map result as the picker returns it. */
  private static void pickLocation(ActivityAddress a, String latLng) {
    a.findViewById(R.id.btnLocation).performClick();
    // Takes the intent the button started and feeds back RESULT_OK with "102" set to "lat,lng", so
    // no map screen actually runs.
    Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
    shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("102", latLng));
  }

  private static void fillValid(ActivityAddress a, String mobile) {
    type(a, R.id.edtFullName, "Anna Smith");
    type(a, R.id.edtCellularphone, mobile);
    type(a, R.id.edtAddress, "12 Mill Road");
  }

  /** A saved record as the app stores it in pref "0" (slots in ActivityAddress's class comment). */
  private static JSONArray record(String name, String phone, boolean verified) {
    // Slots read by these tests are 0 name, 1 phone, 6 "lat,lng", 7 "1" and 14 the verified flag;
    // the other slots are fixed sample values.
    return new JSONArray(Arrays.<Object>asList(name, phone, "021", "22334455", "1234567890", "5 Elm Street", "35.7,51.4",
        "1", "Northshire", "Ashford", "false", "0", "0", "", verified));
  }

  /** A form field's text with its digits made ASCII, as the form stores it. */
  private static String field(Activity a, int id) {
    return Utils.convertDigits(((EditText) a.findViewById(id)).getText().toString(), true);
  }

  private static String error(Activity a, int id) {
    // Two parents up is the TextInputLayout, which holds the error. A null result means no error
    // is shown.
    CharSequence e = ((TextInputLayout) a.findViewById(id).getParent().getParent()).getError();
    return e == null ? null : e.toString();
  }

  /** The saved-address rows as the list shows them (newest first). */
  private static ViewGroup rows(Activity a) {
    // Uses the first chkSelect found, so at least one saved row must be on screen.
    return (ViewGroup) a.findViewById(R.id.chkSelect).getParent().getParent();
  }

  private static String toast() {
    String t = lastToast();
    // Returns null when no toast has been recorded, and trimmed text otherwise.
    return t == null ? null : t.trim();
  }

  private static <T extends View> T find(View root, Class<T> type, String text) {
    // A depth-first search that returns the first view of the requested type. When text is
    // non-null the view's text must match exactly, and that check casts to TextView, so a text
    // search only suits TextView types such as Button and EditText.
    if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
      return type.cast(root);
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = find(((ViewGroup) root).getChildAt(i), type, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Waits for the code dialog's SMS request, types the code and taps Verify; returns whether the dialog closed. */
  private static boolean enterCode(String phone, String code) throws Exception {
    Dialog dialog = ShadowDialog.getLatestDialog();
    View root = dialog.getWindow().getDecorView();
    Button verify = find(root, Button.class, str(R.string.verify));
    // Waits up to 5000 ms for the Verify button's Boolean tag to read true before any code is
    // typed.
    assertTrue(waitFor(() -> (boolean) verify.getTag(), 5000));
    // A null code means the code the stub server last sent to this phone is typed.
    find(root, EditText.class, null).setText(code == null ? StubServer.lastSms(phone) : code);
    verify.performClick();
    // Success is the dialog closing. If the tag turns true again while the dialog still shows, the
    // code was refused, so the result is false without waiting out the full 5000 ms.
    return waitFor(() -> !dialog.isShowing() || (boolean) verify.getTag(), 5000) && !dialog.isShowing();
  }

  /** A message as the form shows it, its digits in Persian. */
  private static String shown(int id) {
    return Utils.convertDigits(str(id), false);
  }

  private static String str(int id) {
    return RuntimeEnvironment.getApplication().getString(id);
  }

  // The saved-address list: select and confirm, remove, add, edit.
  @Test
  public void savedListSelectsRemovesAddsAndEdits() throws Exception {
    // Two verified records are seeded. New Home is stored last and listed first, so it is row 0.
    G.prefs.edit().putString("0", new JSONArray().put(record("Old Home", "09121111111", true))
        .put(record("New Home", "09122222222", true)).toString()).commit();
    ActivityAddress a = openFromCart();
    View content = a.findViewById(android.R.id.content);
    String shown = texts(content);
    assertTrue(shown, shown.indexOf("New Home") < shown.indexOf("Old Home"));

    // selecting the older row shows the bar; the bar opens the preview with that record
    rows(a).getChildAt(1).findViewById(R.id.chkSelect).performClick();
    // Row 1 is Old Home, and selecting it brings up the register bar.
    assertTrue(texts(content).contains(str(R.string.register_data)));
    ((View) find(content, TextView.class, str(R.string.register_data)).getParent()).performClick();
    // The register label's parent is the bar view that takes the click.
    Intent preview = shadowOf(a).getNextStartedActivity();
    assertEquals(ActivityPreview.class.getName(), preview.getComponent().getClassName());
    // Extra "100" carries the chosen record as a string list, with the name at index 0.
    assertEquals("Old Home", preview.getStringArrayListExtra("100").get(0));

    // removing a row leaves the other one stored and listed
    rows(a).getChildAt(1).findViewById(R.id.imgRemove).performClick();
    // After the removal pref "0" holds one record, New Home.
    JSONArray stored = new JSONArray(G.prefs.getString("0", ""));
    assertEquals(1, stored.length());
    assertEquals("New Home", stored.getJSONArray(0).getString(0));
    assertTrue(texts(content).contains("New Home"));
    assertTrue(!texts(content).contains("Old Home"));

    // editing the row fills the form; once saved (after the SMS code) the record is replaced
    rows(a).getChildAt(0).findViewById(R.id.imgEdit).performClick();
    // The edit form is filled from the record, including its phone.
    assertEquals("09122222222", field(a, R.id.edtCellularphone));
    type(a, R.id.edtFullName, "New House");
    a.findViewById(R.id.lytSubmit).performClick();
    // A null code types the code the stub server sent, and success replaces the record instead of
    // adding one.
    assertTrue(enterCode("09122222222", null));
    stored = new JSONArray(G.prefs.getString("0", ""));
    assertEquals(1, stored.length());
    assertEquals("New House", stored.getJSONArray(0).getString(0));
    assertTrue(texts(content).contains("New House"));

    // the add button opens an empty form
    find(content, FloatingActionButton.class, null).performClick();
    // The add button opens a form with the name field cleared.
    assertEquals("", field(a, R.id.edtFullName));
  }

  // The drawer's "addresses" item opens the list read-only: no selection, no order bar.
  @Test
  public void drawerOpensListReadOnly() throws Exception {
    G.prefs.edit().putString("0", new JSONArray().put(record("Old Home", "09121111111", true)).toString()).commit();
    // The drawer's address row opens the list through DrawerItemClickListener with extra "104".
    Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
    main.findViewById(R.id.lytAddress).performClick();
    ActivityAddress a = (ActivityAddress) nextActivity();
    assertTrue(waitFor(() -> a.findViewById(R.id.chkSelect) != null, 5000));
    // The checkboxes exist in this mode but stay hidden.
    assertEquals(View.GONE, a.findViewById(R.id.chkSelect).getVisibility());
    // Tapping the row must not bring up the register bar.
    a.findViewById(R.id.lytMain).performClick();
    assertTrue(!texts(a.findViewById(android.R.id.content)).contains(str(R.string.register_data)));
  }

  // A new address is saved only with the SMS code; the dialog counts down before it can be cancelled.
  @Test
  public void smsCodeSavesNewAddressAndOpensPreview() throws Exception {
    ActivityAddress a = openFromCart();
    fillValid(a, "09123000001");
    // Picks 35.71,51.41 so the saved slot 6 can be checked later.
    pickLocation(a, "35.71,51.41");
    a.findViewById(R.id.lytSubmit).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    Button cancel = find(dialog.getWindow().getDecorView(), Button.class, str(R.string.cancel));
    // Idling 29 s leaves Cancel hidden and 2 s more shows it, so the countdown ends between 29 and
    // 31 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
    assertEquals(View.GONE, cancel.getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(View.VISIBLE, cancel.getVisibility());

    assertTrue(waitFor(() -> StubServer.lastSms("09123000001") != null, 5000));
    String code = StubServer.lastSms("09123000001");
    // Changes only the first digit, 1 to 2 and any other digit to 1, keeping the length; for
    // example 4821 becomes 1821.
    assertTrue(!enterCode("09123000001", (code.charAt(0) == '1' ? "2" : "1") + code.substring(1)));
    assertTrue(waitFor(() -> "The code is not correct".equals(toast()), 2000));
    // After the refused code pref "0" is still unset, and getString falls back to the default.
    assertEquals("", G.prefs.getString("0", ""));

    assertTrue(enterCode("09123000001", code));
    // Slot 6 is the picked point, slot 7 holds "1" and slot 14 is the verified flag.
    JSONArray saved = new JSONArray(G.prefs.getString("0", "")).getJSONArray(0);
    assertEquals("Anna Smith", saved.getString(0));
    assertEquals("35.71,51.41", saved.getString(6));
    assertEquals("1", saved.getString(7));
    assertTrue(saved.getBoolean(14));
    Intent preview = shadowOf(a).getNextStartedActivity();
    assertEquals(ActivityPreview.class.getName(), preview.getComponent().getClassName());
    // Index 1 of extra "100" is the phone.
    assertEquals("09123000001", preview.getStringArrayListExtra("100").get(1));
  }

  // Confirming a saved address that was never verified verifies that record and keeps the others.
  @Test
  public void confirmingUnverifiedSavedAddressReplacesThatRecord() throws Exception {
    // Both records are unverified, and row 0 is New Home, the newer one.
    G.prefs.edit().putString("0", new JSONArray().put(record("Old Home", "09123000002", false))
        .put(record("New Home", "09123000003", false)).toString()).commit();
    ActivityAddress a = openFromCart();
    rows(a).getChildAt(0).findViewById(R.id.chkSelect).performClick();
    ((View) find(a.findViewById(android.R.id.content), TextView.class, str(R.string.register_data)).getParent()).performClick();
    // The code goes to New Home's phone.
    assertTrue(enterCode("09123000003", null));
    JSONArray stored = new JSONArray(G.prefs.getString("0", ""));
    // The storage order is unchanged, and only the confirmed record becomes verified.
    assertEquals(2, stored.length());
    assertEquals("Old Home", stored.getJSONArray(0).getString(0));
    assertTrue(!stored.getJSONArray(0).getBoolean(14));
    assertEquals("New Home", stored.getJSONArray(1).getString(0));
    assertTrue(stored.getJSONArray(1).getBoolean(14));
    assertEquals("New Home", shadowOf(a).getNextStartedActivity().getStringArrayListExtra("100").get(0));
  }

  // The form's map picker takes a point only inside the city and hands it back (request 201, "102").
  @Test
  public void mapPickerReturnsPointInsideCity() throws Exception {
    ActivityAddress a = openFromCart();
    fillValid(a, "09123000004");
    a.findViewById(R.id.btnLocation).performClick();
    ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
    // Request code 201 identifies the picker result.
    assertEquals(201, started.requestCode);
    ActivityGoogleMap picker = Robolectric.buildActivity(ActivityGoogleMap.class, started.intent).setup().get();
    GoogleMap map = mapOf(picker);
    // The camera starts at latitude 35.7, and the city boundary is one four-point polygon.
    assertEquals(35.7, map.camera.target.latitude, 1e-9);
    assertEquals(4, map.polygons.get(0).points.size());

    // A point outside the boundary is refused with a toast when its info window is tapped. The
    // picker stays open and the camera sits at zoom 13.
    map.clickMap(new LatLng(35.9, 51.7));
    map.clickInfoWindow(map.markers.get(map.markers.size() - 1));
    assertTrue(waitFor(() -> str(R.string.wrong_location).equals(toast()), 5000));
    assertTrue(!picker.isFinishing());
    assertEquals(13f, map.camera.zoom, 0f);

    // A point inside the boundary replaces the earlier marker, leaving one. Its info window
    // finishes the picker with "lat,lng" in "102".
    map.clickMap(new LatLng(35.72, 51.43));
    assertEquals(1, map.markers.size());
    map.clickInfoWindow(map.markers.get(0));
    assertTrue(waitFor(picker::isFinishing, 5000));
    assertEquals("35.72,51.43", shadowOf(picker).getResultIntent().getStringExtra("102"));

    // Feeds the picker's real result back to the form and saves it, so slot 6 holds the map point.
    shadowOf(a).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    a.findViewById(R.id.lytSubmit).performClick();
    assertTrue(enterCode("09123000004", null));
    assertEquals("35.72,51.43", new JSONArray(G.prefs.getString("0", "")).getJSONArray(0).getString(6));
  }

  // A saved address's map button shows its point.
  @Test
  public void savedAddressPointShownOnMap() throws Exception {
    G.prefs.edit().putString("0", new JSONArray().put(record("Old Home", "09121111111", true)).toString()).commit();
    ActivityAddress a = openFromCart();
    // A saved row's own map button opens the map with that record's point, 35.7,51.4.
    rows(a).getChildAt(0).findViewById(R.id.btnLocation).performClick();
    ActivityGoogleMap view = (ActivityGoogleMap) nextActivity();
    GoogleMap map = mapOf(view);
    assertEquals(1, map.markers.size());
    assertEquals(35.7, map.markers.get(0).getPosition().latitude, 1e-9);
    assertEquals(51.4, map.markers.get(0).getPosition().longitude, 1e-9);
    assertEquals(35.7, map.camera.target.latitude, 1e-9);
  }

  // The orders map as the delivery man's long press opens it ("113" rows, "114" hue per time slot).
  @Test
  public void ordersMapMarksEachOrderWithItsSlotHue() throws Exception {
    // Each order row holds an id, "lat,lng", a date and a time slot; the third order has no slot.
    JSONArray orders = new JSONArray().put(new JSONArray(Arrays.asList("5001", "35.70,51.40", "1403/01/02", "09-10")))
        .put(new JSONArray(Arrays.asList("5002", "35.72,51.42", "1403/01/02", "18-19")))
        .put(new JSONArray(Arrays.asList("5003", "35.71,51.41", "1403/01/02", "")));
    ActivityGoogleMap view = Robolectric.buildActivity(ActivityGoogleMap.class,
        new Intent(RuntimeEnvironment.getApplication(), ActivityGoogleMap.class).putExtra("114", true)
            .putExtra("113", orders.toString())).setup().get();
    GoogleMap map = mapOf(view);
    assertEquals(3, map.markers.size());
    // Slot 09-10 gives hue 32 and slot 18-19 gives hue 224, as asserted.
    assertEquals(32f, map.markers.get(0).icon.hue, 0f);
    assertEquals(224f, map.markers.get(1).icon.hue, 0f);
    assertEquals(51.42, map.markers.get(1).getPosition().longitude, 1e-9);
    // The camera latitude matches the first order's point.
    assertEquals(35.7, map.camera.target.latitude, 1e-9);
  }

  // A map opened without extras shows an empty orders map instead of crashing.
  @Test
  public void mapWithoutExtrasOpensEmpty() throws Exception {
    // With no extras, the map must open with zero markers instead of throwing.
    ActivityGoogleMap view = Robolectric.buildActivity(ActivityGoogleMap.class).setup().get();
    assertEquals(0, mapOf(view).markers.size());
  }

  // The picker's wait for a location ends with the screen.
  @Test
  public void closedMapPickerLeavesNothingScheduled() throws Exception {
    // Extras "101" true and "108" a LatLng open the picker form of the map screen.
    ActivityController<ActivityGoogleMap> picker = Robolectric.buildActivity(ActivityGoogleMap.class,
        new Intent(RuntimeEnvironment.getApplication(), ActivityGoogleMap.class).putExtra("101", true)
            .putExtra("108", new LatLng(35.7, 51.4))).setup();
    // Full teardown is followed by 2 s of idling, after which no task may remain on the main
    // looper (next scheduled time zero).
    picker.pause().stop().destroy();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
  }

  // A city list that loads only on its retry still opens the saved list.
  @Test
  public void cityListRetryOpensSavedList() throws Exception {
    G.prefs.edit().putString("0", new JSONArray().put(record("Old Home", "09121111111", true)).toString()).commit();
    // Uses reflection into StubServer's static db. Removing city_options makes the first load fail
    // during settle, and the finally block puts it back even if setup throws, so the retry can
    // succeed.
    Field field = StubServer.class.getDeclaredField("db");
    field.setAccessible(true);
    JSONObject db = (JSONObject) field.get(null);
    Object options = db.remove("city_options");
    ActivityAddress a;
    try {
      a = Robolectric.buildActivity(ActivityAddress.class).setup().get();
      AppStart.settle(2000);
    } finally {
      db.put("city_options", options);
    }
    // The 10000 ms limit leaves room for the retry before the saved list appears.
    assertTrue(waitFor(() -> a.findViewById(R.id.edtFullName) != null || a.findViewById(R.id.chkSelect) != null, 10000));
    assertTrue(a.findViewById(R.id.chkSelect) != null);
  }

  // The form's rules: each field's error, the location, the city.
  @Test
  public void formRefusesEachInvalidField() throws Exception {
    ActivityAddress a = openFromCart();
    View submit = a.findViewById(R.id.lytSubmit);
    submit.performClick();
    // On an empty form the name error is checked first.
    assertEquals(str(R.string.require_field), error(a, R.id.edtFullName));

    // Seven digits get the phone error, while the eleven-digit 09123456789 passes.
    fillValid(a, "0912345");
    submit.performClick();
    assertEquals(null, error(a, R.id.edtFullName));
    assertEquals(shown(R.string.error_phone_cellular), error(a, R.id.edtCellularphone));

    type(a, R.id.edtCellularphone, "09123456789");
    // A five-digit national code gets an error; the field is cleared next and the form then goes
    // on.
    type(a, R.id.edtNCode, "12345");
    submit.performClick();
    assertEquals(shown(R.string.error_n_code), error(a, R.id.edtNCode));

    type(a, R.id.edtNCode, "");
    type(a, R.id.edtAddress, "");
    submit.performClick();
    assertEquals(str(R.string.require_field), error(a, R.id.edtAddress));

    type(a, R.id.edtAddress, "12 Mill Road");
    // With every field valid but no point picked, submitting only shows the location toast.
    submit.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(str(R.string.require_register_location), toast());

    pickLocation(a, "32.60,51.60");
    ((Spinner) a.findViewById(R.id.spinnerProvince)).setSelection(1);
    // The point 32.60,51.60 with province 1 (city Dunmore) is refused as not matching the city,
    // and no code dialog opens.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Dunmore", ((Spinner) a.findViewById(R.id.spinnerCity)).getSelectedItem().toString());
    submit.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(str(R.string.choosed_city_is_not_equal), toast());
    assertEquals(null, ShadowDialog.getLatestDialog());

    // once that address is saved, a second new one does not keep its point
    ((Spinner) a.findViewById(R.id.spinnerProvince)).setSelection(0);
    shadowOf(Looper.getMainLooper()).idle();
    submit.performClick();
    // Province 0 with the same point passes, and the address is saved after the SMS code.
    assertTrue(enterCode("09123456789", null));
    find(a.findViewById(android.R.id.content), FloatingActionButton.class, null).performClick();
    fillValid(a, "09123456788");
    // The second new address starts without a point, so submitting asks for a location again.
    a.findViewById(R.id.lytSubmit).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(str(R.string.require_register_location), toast());
  }
}
