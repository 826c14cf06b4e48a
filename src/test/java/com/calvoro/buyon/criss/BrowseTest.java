/*
 * Robolectric tests of the customer screens, each run against StubServer, which setUp starts
 * before every test while also emptying G.cartItems. Most tests begin with main(), which sets pref
 * "11" to "1", builds ActivityMain and waits until the ViewPager has an adapter. They then click
 * views and read the intents the shadows recorded, or use the AppStart helpers to wait while
 * worker threads get their answers. Tests that change the installed versionCode or external
 * storage undo those changes in finally blocks, so later tests start from the same state.
 */
package com.calvoro.buyon.criss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvoro.buyon.criss.activity.ActivityAddress;
import com.calvoro.buyon.criss.activity.ActivityCategory;
import com.calvoro.buyon.criss.activity.ActivityDeliveryMan;
import com.calvoro.buyon.criss.activity.ActivityDeliveryManLogin;
import com.calvoro.buyon.criss.activity.ActivityFAQ;
import com.calvoro.buyon.criss.activity.ActivityFavorite;
import com.calvoro.buyon.criss.activity.ActivityGoogleMap;
import com.calvoro.buyon.criss.activity.ActivityMain;
import com.calvoro.buyon.criss.activity.ActivityNotify;
import com.calvoro.buyon.criss.activity.ActivityOrderList;
import com.calvoro.buyon.criss.activity.ActivityPlace;
import com.calvoro.buyon.criss.activity.ActivityStore;
import com.calvoro.buyon.criss.activity.ActivitySupport;
import com.calvoro.buyon.criss.adapter.TabsPagerAdapter;
import com.calvoro.buyon.criss.customUI.RippleBackground;
import com.calvoro.buyon.criss.fragment.FragmentPartition;
import com.calvoro.buyon.criss.model.UserSettings;
import com.calvoro.buyon.criss.util.DialogHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import stubserver.StubServer;

/** Customer screens: city choice, main screen, partition tabs, drawer, FAQ/support/notify. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

  @Before
  public void setUp() {
    StubServer.start();
    // Cleared so that no test sees cart entries left by another test, which would change the cart
    // button and the size checks.
    G.cartItems.clear();
  }

  private static void idle() {
    // Runs only the tasks already due on the paused main looper. The clock does not move, so
    // delayed posts stay queued.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String string(int id) {
    return RuntimeEnvironment.getApplication().getString(id);
  }

  /** ActivityMain as the splash screen opens it for a chosen city, once its partitions have arrived. */
  private static ActivityMain main() throws InterruptedException {
    // Pref "11" is where the city choice is stored (the city tests read it back). It is set before
    // the build so the activity starts for city "1".
    G.prefs.edit().putString("11", "1").commit();
    ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
    ViewPager pager = main.findViewById(R.id.viewPager);
    // Waits up to ten seconds for the pager's adapter, which is the sign that the partitions have
    // arrived.
    assertTrue(AppStart.waitFor(() -> pager.getAdapter() != null, 10000));
    // Drains everything started for result during start-up, so a later click() returns only what
    // that click started.
    while (shadowOf(main).getNextStartedActivityForResult() != null) {
      // drop what the start-up opened
    }
    return main;
  }

  private static IntentForResult click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    idle();
    // Pops the first started intent still queued, or null when the click started no activity.
    // Plain startActivity calls also land in this queue.
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  /** Lets the drawer slide for a second, frame by frame, as the display would (the host draws nothing). */
  private static void frames(View drawer) {
    // Runs 63 steps of 16 ms, one display frame each. computeScroll moves the drawer's scroller
    // on, because no drawing pass ever calls it here.
    for (int t = 0; t < 1000; t += 16) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      drawer.computeScroll();
    }
  }

  private static GoogleMap map(ActivityPlace place) {
    // A one-element array lets the lambda hand back the map. It is read only after idle(), which
    // runs any posted callback, and it stays null if no callback ran.
    GoogleMap[] map = new GoogleMap[1];
    ((SupportMapFragment) place.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
    idle();
    return map[0];
  }

  /** Waits for the city list, then picks the province and the city as a user does in the two spinners. */
  private static void chooseCity(ActivityPlace place, int province, int city) throws InterruptedException {
    Spinner provinces = place.findViewById(R.id.spinnerProvince);
    Spinner cities = place.findViewById(R.id.spinnerCity);
    // The city spinner has no adapter until the city list is loaded, so nothing is selected before
    // then.
    assertTrue(AppStart.waitFor(() -> cities.getAdapter() != null, 10000));
    // Idles after the province is picked so that its listener can fill the city spinner before a
    // city index is chosen (province 1 gives two cities below).
    provinces.setSelection(province);
    idle();
    cities.setSelection(city);
    idle();
  }

  // First run, the city choice opens the main screen.
  @Test
  public void cityChoiceOnFirstRunStoresCityAndOpensMain() throws Exception {
    ActivityPlace place = Robolectric.buildActivity(ActivityPlace.class).setup().get();
    View confirm = place.findViewById(R.id.btnLogin);
    // Indices, not names: province 1 is expected to be "Southmark", and its second city is the one
    // picked.
    chooseCity(place, 1, 1);
    assertEquals("Southmark", ((Spinner) place.findViewById(R.id.spinnerProvince)).getSelectedItem().toString());
    assertEquals(2, ((Spinner) place.findViewById(R.id.spinnerCity)).getCount());
    // After the city is picked, the camera should sit at 32.3, 52.0 with zoom 12.
    GoogleMap map = map(place);
    assertEquals(32.3, map.camera.target.latitude, 1e-9);
    assertEquals(52.0, map.camera.target.longitude, 1e-9);
    assertEquals(12f, map.camera.zoom, 0f);
    // Takes the most recently added polygon, a four-cornered area. A tap on it toasts "Elmwick"
    // and shows the address layout and the confirm button.
    Polygon polygon = map.polygons.get(map.polygons.size() - 1);
    assertEquals(4, polygon.points.size());
    assertEquals(32.27, polygon.points.get(0).latitude, 1e-9);
    map.clickPolygon(polygon);
    idle();
    assertEquals("Elmwick", AppStart.lastToast().trim());
    assertEquals(View.VISIBLE, place.findViewById(R.id.lytAddress).getVisibility());
    assertEquals(View.VISIBLE, confirm.getVisibility());

    // With no caller waiting for a result, confirming stores city "5", starts ActivityMain itself
    // and finishes. The drawer test below returns 301 instead.
    confirm.performClick();
    assertEquals("5", G.prefs.getString("11", ""));
    assertEquals(ActivityMain.class.getName(), shadowOf(place).getNextStartedActivity().getComponent().getClassName());
    assertTrue(place.isFinishing());
  }

  // The city choice from the drawer's city item returns 301, and the main screen starts again for the new city.
  @Test
  public void cityChoiceFromDrawerReturns301() throws Exception {
    ActivityMain main = main();
    // A cart item whose removal after the city change shows that main reacted to the result.
    G.cartItems.put(1001, new UserSettings());
    IntentForResult open = click(main, R.id.lytCity);
    assertEquals(ActivityPlace.class.getName(), open.intent.getComponent().getClassName());
    assertEquals(301, open.requestCode);

    // Built from the exact intent main started, so the extras that mark the drawer route reach the
    // place screen.
    ActivityPlace place = Robolectric.buildActivity(ActivityPlace.class, open.intent).setup().get();
    Dialog notice = ShadowDialog.getLatestDialog();
    // The first dialog holds only the google_play_services_not_updatet text.
    assertEquals(string(R.string.google_play_services_not_updatet), AppStart.texts(notice.getWindow().getDecorView()).trim());
    chooseCity(place, 0, 1);
    // Drains what has been started so far, so the null check after confirming proves that
    // confirming itself starts nothing.
    while (shadowOf(place).getNextStartedActivity() != null) {
      // drop the screens opened so far
    }
    place.findViewById(R.id.btnLogin).performClick();
    // Province 0, city 1 stores "2", which differs from the "1" that main() set.
    assertEquals("2", G.prefs.getString("11", ""));
    assertEquals(301, shadowOf(place).getResultCode());
    assertTrue(place.isFinishing());
    assertNull(shadowOf(place).getNextStartedActivity());

    // Hands the place screen's result back to main by hand, as the system would. Main then empties
    // the cart, starts a new ActivityMain and finishes.
    shadowOf(main).receiveResult(open.intent, 301, shadowOf(place).getResultIntent());
    assertEquals(0, G.cartItems.size());
    assertEquals(ActivityMain.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    assertTrue(main.isFinishing());

    // the new main screen's category holds the chosen city's products only
    Activity category = ShopTest.openCategory(Robolectric.buildActivity(ActivityMain.class).setup().get(), "Fruit and Vegetables");
    assertEquals(Arrays.asList("Pears 1 kg"), ShopTest.grid(category));
  }

  // One tab per partition, the server's tab selected, no lock or update for the seed.
  @Test
  public void mainShowsOneTabPerPartition() throws Exception {
    ActivityMain main = main();
    ViewPager pager = main.findViewById(R.id.viewPager);
    TabsPagerAdapter tabs = (TabsPagerAdapter) pager.getAdapter();
    assertEquals(2, tabs.getCount());
    assertEquals("Groceries", tabs.getPageTitle(0));
    assertEquals("Household", tabs.getPageTitle(1));
    // The second tab's fragment holds partition id "2" under argument "103", the same key the
    // category intent carries below.
    assertEquals("2", tabs.getItem(1).getArguments().getString("103"));
    assertTrue(tabs.getItem(1) instanceof FragmentPartition);
    assertEquals(0, pager.getCurrentItem());
    // Start-up has stored prefs "13" and "12" although no dialog appears.
    // lockDialogClosesOnlyForSoftLock relies on these stored values.
    assertEquals("The shop is closed for maintenance", G.prefs.getString("13", ""));
    assertFalse(G.prefs.getBoolean("12", true));
    assertNull(ShadowDialog.getLatestDialog());
  }

  // A row per category with its image and title; a tap opens the category.
  @Test
  public void partitionTabRowsOpenTheirCategory() throws Exception {
    ActivityMain main = main();
    TabsPagerAdapter tabs = (TabsPagerAdapter) ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter();
    // Each row is a RelativeLayout in the second tab's lytMain, with an ImageView at child 0 and
    // the title TextView at child 1.
    LinearLayout rows = tabs.getItem(1).getView().findViewById(R.id.lytMain);
    // Waits for both rows and also for the second row's image, which is set after its row exists.
    assertTrue(AppStart.waitFor(() -> rows.getChildCount() == 2
        && ((ImageView) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).getDrawable() != null, 10000));
    TextView title = (TextView) ((RelativeLayout) rows.getChildAt(1)).getChildAt(1);
    assertEquals("Cleaning", ((TextView) ((RelativeLayout) rows.getChildAt(0)).getChildAt(1)).getText().toString());
    assertEquals("Paper Goods", title.getText().toString());

    title.performClick();
    IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(ActivityCategory.class.getName(), open.intent.getComponent().getClassName());
    assertEquals(300, open.requestCode);
    // The extras carry "2" under "103" and "21" under "110". "111" is read with default true, so
    // the false below shows it was put explicitly.
    assertEquals("2", open.intent.getStringExtra("103"));
    assertEquals("21", open.intent.getStringExtra("110"));
    assertFalse(open.intent.getBooleanExtra("111", true));
  }

  // Each drawer item opens what its code names.
  @Test
  public void drawerItemsOpenTheirScreens() throws Exception {
    ActivityMain main = main();
    // Each click() pops one intent, so every item is checked only against what its own tap
    // started.
    assertEquals(ActivityDeliveryManLogin.class.getName(), click(main, R.id.lytLogin).intent.getComponent().getClassName());
    assertEquals(ActivityOrderList.class.getName(), click(main, R.id.lytOrders).intent.getComponent().getClassName());
    IntentForResult favourites = click(main, R.id.lytFavorite);
    assertEquals(ActivityFavorite.class.getName(), favourites.intent.getComponent().getClassName());
    assertEquals(300, favourites.requestCode);
    assertEquals(ActivityFAQ.class.getName(), click(main, R.id.lytFAQ).intent.getComponent().getClassName());
    Intent instagram = click(main, R.id.lytInstagram).intent;
    assertEquals("com.instagram.android", instagram.getPackage());
    assertEquals("https://www.instagram.com/_u/example_shop/", instagram.getDataString());
    Intent telegram = click(main, R.id.lytTelegram).intent;
    assertEquals("org.telegram.messenger", telegram.getPackage());
    assertEquals("https://t.me/example_shop", telegram.getDataString());
    // The share item starts a chooser, so the ACTION_SEND intent is read from its EXTRA_INTENT.
    Intent share = click(main, R.id.lytShareApp).intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(string(R.string.buyon_online_store) + ":\nShop from home with our app", share.getStringExtra(Intent.EXTRA_TEXT));
    Intent address = click(main, R.id.lytAddress).intent;
    assertEquals(ActivityAddress.class.getName(), address.getComponent().getClassName());
    // The default false makes a missing "104" extra fail the check.
    assertTrue(address.getBooleanExtra("104", false));
    assertEquals(ActivitySupport.class.getName(), click(main, R.id.lytSupport).intent.getComponent().getClassName());
    // An item is put in the cart first, so that exit can be seen to empty it.
    G.cartItems.put(1001, new UserSettings());
    click(main, R.id.lytExit);
    assertEquals(0, G.cartItems.size());
    assertTrue(main.isFinishing());
  }

  // Drawer login item: the delivery man (pref "7") wins over the store (pref "6"); neither opens the login screen.
  @Test
  public void drawerLoginRoutesByStaffPrefs() throws Exception {
    ActivityMain main = main();
    // With "6" and "10" set to 1 and "7" unset, the item opens ActivityStore. Adding "7" then
    // switches it to ActivityDeliveryMan.
    G.prefs.edit().putInt("6", 1).putInt("10", 1).commit();
    assertEquals(ActivityStore.class.getName(), click(main, R.id.lytLogin).intent.getComponent().getClassName());
    G.prefs.edit().putInt("7", 1).commit();
    assertEquals(ActivityDeliveryMan.class.getName(), click(main, R.id.lytLogin).intent.getComponent().getClassName());
  }

  // Drawer speech item: empty text asks the recogniser (request 200), whose phrase opens the search; typed text
  // searches at once; the scan button asks the barcode app (request 202).
  @Test
  public void drawerSpeechSearch() throws Exception {
    ActivityMain main = main();
    // The speech item shows a dialog rather than an activity, so click() returns null.
    assertNull(click(main, R.id.lytSpeech));
    // The dialog's box holds the text field at child 0, the speech or search button at 1 and the
    // scan button at 2.
    ViewGroup box = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    Button speech = (Button) box.getChildAt(1);
    Button scan = (Button) box.getChildAt(2);
    scan.performClick();
    IntentForResult scanner = shadowOf(main).getNextStartedActivityForResult();
    assertEquals("com.google.zxing.client.android.SCAN", scanner.intent.getAction());
    assertEquals(202, scanner.requestCode);

    speech.performClick();
    IntentForResult recognise = shadowOf(main).getNextStartedActivityForResult();
    assertEquals("android.speech.action.RECOGNIZE_SPEECH", recognise.intent.getAction());
    assertEquals("fa-IR", recognise.intent.getStringExtra("android.speech.extra.LANGUAGE"));
    assertEquals(200, recognise.requestCode);
    ArrayList<String> phrases = new ArrayList<>();
    phrases.add("cheese");
    // Plays the recogniser's answer back with one phrase. That phrase becomes the search text
    // under "107" in a new ActivityCategory.
    shadowOf(main).receiveResult(recognise.intent, Activity.RESULT_OK, new Intent().putExtra("android.speech.extra.RESULTS", phrases));
    IntentForResult spoken = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(ActivityCategory.class.getName(), spoken.intent.getComponent().getClassName());
    assertEquals("cheese", spoken.intent.getStringExtra("107"));

    click(main, R.id.lytSpeech);
    box = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    ((EditText) box.getChildAt(0)).setText("milk");
    assertEquals(string(R.string.search), ((Button) box.getChildAt(1)).getText().toString());
    assertEquals(View.GONE, box.getChildAt(2).getVisibility());
    box.getChildAt(1).performClick();
    IntentForResult typed = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(ActivityCategory.class.getName(), typed.intent.getComponent().getClassName());
    assertEquals("milk", typed.intent.getStringExtra("107"));
    // A typed search uses request 300, the same code as a category tap.
    assertEquals(300, typed.requestCode);
  }

  // The cart button shows only for a non-empty cart and not over an open drawer; a long press empties the cart.
  @Test
  public void cartButtonFollowsTheCart() throws Exception {
    G.cartItems.put(1001, new UserSettings());
    ActivityMain main = main();
    // The extra second lets the fab's show animation finish before its visibility is read.
    AppStart.settle(1000);
    assertEquals(View.VISIBLE, main.fab.getVisibility());

    DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
    // The drawer is opened without its slide animation, so only the fab's own hide needs the
    // half-second settle.
    drawer.openDrawer(GravityCompat.END, false);
    AppStart.settle(500);
    assertEquals(View.GONE, main.fab.getVisibility());
    drawer.closeDrawer(GravityCompat.END, false);
    AppStart.settle(500);
    assertEquals(View.VISIBLE, main.fab.getVisibility());

    main.fab.performLongClick();
    AppStart.settle(500);
    assertEquals(0, G.cartItems.size());
    assertEquals(View.GONE, main.fab.getVisibility());
    // With the cart now empty, opening and closing the drawer must not bring the button back.
    drawer.openDrawer(GravityCompat.END, false);
    drawer.closeDrawer(GravityCompat.END, false);
    AppStart.settle(500);
    assertEquals(View.GONE, main.fab.getVisibility());
  }

  // A drawer opened and closed again within the button's 100 ms shrink leaves the cart button shown.
  @Test
  public void cartButtonStaysAfterAQuickDrawer() throws Exception {
    G.cartItems.put(1001, new UserSettings());
    ActivityMain main = main();
    AppStart.settle(1000);
    DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
    // Open and close follow each other at once, inside the 100 ms shrink, so a pending hide must
    // not win over the close.
    drawer.openDrawer(GravityCompat.END, false);
    drawer.closeDrawer(GravityCompat.END, false);
    AppStart.settle(500);
    assertEquals(View.VISIBLE, main.fab.getVisibility());
  }

  // Back closes an open drawer and stays on the screen; with the drawer closed it opens the drawer.
  @Test
  public void backClosesAnOpenDrawer() throws Exception {
    ActivityMain main = main();
    DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
    // Opened instantly. Back then starts an animated close, which frames() drives to its end
    // before the check.
    drawer.openDrawer(GravityCompat.END, false);
    idle();
    main.onBackPressed();
    frames(drawer);
    assertFalse(drawer.isDrawerOpen(GravityCompat.END));
    assertFalse(main.isFinishing());
    // A second back, with the drawer closed, opens the drawer instead of leaving the screen.
    main.onBackPressed();
    frames(drawer);
    assertTrue(drawer.isDrawerOpen(GravityCompat.END));
  }

  // A long press on the orders item clears the own-order list only for the test delivery men and store managers.
  @Test
  public void ordersLongPressClearsOrderIdsForTestAccountsOnly() throws Exception {
    ActivityMain main = main();
    View orders = main.findViewById(R.id.lytOrders);
    // Pref "1" holds the own-order list. When "7" is 1, the long press is refused (false) and
    // leaves the list. When "7" is 2, the press is consumed and the key is removed.
    G.prefs.edit().putString("1", "[5001]").putInt("7", 1).commit();
    assertFalse(orders.performLongClick());
    assertEquals("[5001]", G.prefs.getString("1", ""));
    G.prefs.edit().putInt("7", 2).commit();
    assertTrue(orders.performLongClick());
    assertFalse(G.prefs.contains("1"));
  }

  // The lock dialog shows the server's message (pref "13") and may be closed only for a soft lock (pref "12").
  @Test
  public void lockDialogClosesOnlyForSoftLock() throws Exception {
    ActivityMain main = main();
    // Called directly instead of through start-up. Its text comes from pref "13" as main() left
    // it.
    DialogHelper.showIconDialog(main);
    Dialog hard = ShadowDialog.getLatestDialog();
    assertEquals("The shop is closed for maintenance", AppStart.texts(hard.getWindow().getDecorView()).trim());
    // Pref "12" is still false from start-up, so this dialog cannot be cancelled. Setting it to
    // true gives a cancelable one.
    assertFalse(shadowOf(hard).isCancelable());
    G.prefs.edit().putBoolean("12", true).commit();
    DialogHelper.showIconDialog(main);
    assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
  }

  // The update notice for a downloaded APK is posted on a channel that shows, and installs the file.
  @Test
  public void updateNotificationOffersTheDownloadedApk() throws Exception {
    // An empty file is enough, because only its path reaches the install intent.
    File apk = new File(Environment.getExternalStorageDirectory(), "calvoro/buyon/shop.apk");
    apk.getParentFile().mkdirs();
    new FileOutputStream(apk).close();
    DialogHelper.showUpdateNotification(apk);
    NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    // The update notice is looked up under notification id 100.
    Notification notice = shadowOf(manager).getNotification(100);
    assertEquals(string(R.string.new_version), shadowOf(notice).getContentTitle().toString());
    assertNotNull(notice.getChannelId());
    // An importance above IMPORTANCE_NONE means the channel is not blocked, so the notice can
    // show.
    assertTrue(manager.getNotificationChannel(notice.getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);
    Intent install = shadowOf(notice.contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
    // Only the end of the data URI is checked, not its authority.
    assertTrue(install.getDataString().endsWith("/shop.apk"));
  }

  /** Sets the installed app's versionCode, which every request sends as vCode. */
  private static void installedVersion(int versionCode) {
    Context app = RuntimeEnvironment.getApplication();
    // Changes the package manager's stored info in place, so the value lasts until it is set back.
    // The tests below restore 1 in finally.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
  }

  /**
   * Storage as on a device, where it stays put: Robolectric gives each test its own, while G.appDir keeps the JVM's
   * first and FileProvider the roots it first read. Points both back at G's and forgets FileProvider's roots.
   */
  private static void deviceStorage() throws Exception {
    ShadowEnvironment.setExternalStorageDirectory(Paths.get(G.storageRoot));
    // sCache is FileProvider's static map of path strategies. Clearing it makes the next
    // getUriForFile build its roots again from the storage now in place.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
  }

  // Update: below the server's vcode the APK is downloaded into G.appDir and its install is offered; once there,
  // it is offered from the file.
  @Test
  public void newerVersionIsDownloadedAndOffered() throws Exception {
    File apk = new File(G.appDir, "shop.apk");
    // Deleted first, so that the check sees a fresh download and not a file left from before.
    apk.delete();
    // Version 0 takes the download path. The forced-update tests use -1, which shows a dialog
    // instead.
    installedVersion(0);
    try {
      deviceStorage();
      main();
      NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
      assertTrue(AppStart.waitFor(() -> shadowOf(manager).getNotification(100) != null, 10000));
      // Only the length is compared, against target/resources.ap_.
      assertEquals(new File("target/resources.ap_").length(), apk.length());
      Intent install = shadowOf(shadowOf(manager).getNotification(100).contentIntent).getSavedIntent();
      assertTrue(install.getDataString().endsWith("/shop.apk"));

      // Next start: the file already holds the server's version, so it is offered again without a new download.
      manager.cancelAll();
      // A marker time of 1000 ms. A second download would rewrite the file and change this time,
      // failing the last check.
      apk.setLastModified(1000);
      main();
      assertNotNull(shadowOf(manager).getNotification(100));
      assertEquals(1000, apk.lastModified());
    } finally {
      // Restores version 1, removes the APK and resets storage, so later start-ups find no pending
      // update.
      installedVersion(1);
      apk.delete();
      deviceStorage();
    }
  }

  // Forced update: below the server's min_vcode only a dialog shows, whose tap has the APK downloaded.
  @Test
  public void forcedUpdateDialogDownloadsTheApk() throws Exception {
    installedVersion(-1);
    try {
      ActivityMain main = main();
      // From here on, starting an intent that no installed activity can handle fails, so the
      // download goes through DownloadManager.
      shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no download app (com.dv.adm) installed
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertEquals(string(R.string.click_to_download_new_version), AppStart.texts(dialog.getWindow().getDecorView()).trim());
      assertFalse(shadowOf(dialog).isCancelable());

      ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
      DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
      Cursor download = downloads.query(new DownloadManager.Query());
      assertTrue(download.moveToFirst());
      // This download goes to the public Downloads directory as buyon.apk, not to G.appDir as the
      // optional update does.
      assertEquals("http://127.0.0.1:18765/app/download/shop.apk", download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)));
      assertTrue(download.getString(download.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
          .endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/buyon.apk"));
      idle();
      // After the download is queued, a toast confirms it, the dialog closes and main finishes.
      assertEquals(string(R.string.app_download_starter), AppStart.lastToast().trim());
      assertFalse(dialog.isShowing());
      assertTrue(main.isFinishing());
    } finally {
      installedVersion(1);
    }
  }

  // A main screen left before its partitions arrive shows no update dialog.
  @Test
  public void leftMainShowsNoUpdateDialog() throws Exception {
    installedVersion(-1);
    try {
      G.prefs.edit().putString("11", "1").commit();
      // Only created, never started or resumed, and finished at once. Five seconds must then pass
      // with no dialog, even at version -1.
      ActivityMain main = Robolectric.buildActivity(ActivityMain.class).create().get();
      main.finish();
      assertFalse(AppStart.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000));
    } finally {
      installedVersion(1);
    }
  }

  // FAQ shows its page under a spinner until the page has loaded.
  @Test
  public void faqShowsItsPage() {
    ActivityFAQ faq = Robolectric.buildActivity(ActivityFAQ.class).setup().get();
    ViewGroup root = (ViewGroup) ((ViewGroup) faq.findViewById(android.R.id.content)).getChildAt(0);
    WebView page = (WebView) root.getChildAt(0);
    ProgressBar spinner = (ProgressBar) root.getChildAt(1);
    assertEquals("http://shop.example/faq.html", shadowOf(page).getLastLoadedUrl());
    assertEquals(View.VISIBLE, spinner.getVisibility());
    // The host's WebView never loads anything, so the client's onPageFinished is called by hand,
    // and that call hides the spinner.
    shadowOf(page).getWebViewClient().onPageFinished(page, "http://shop.example/faq.html");
    assertEquals(View.GONE, spinner.getVisibility());
  }

  // Support lists the server's contacts, and a tap on a row reaches that contact.
  @Test
  public void supportListsContactsThatOpen() throws Exception {
    G.prefs.edit().putString("11", "1").commit();
    ActivitySupport support = Robolectric.buildActivity(ActivitySupport.class).setup().get();
    // Waits until the content view exists and its texts include the address, which arrives from
    // the server.
    assertTrue(AppStart.waitFor(() -> support.findViewById(android.R.id.content) != null
        && AppStart.texts(support.findViewById(android.R.id.content)).contains("Market Street"), 10000));
    ViewGroup contacts = (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) support.findViewById(android.R.id.content))
        .getChildAt(0)).getChildAt(0)).getChildAt(0);
    // The six contact rows sit in this container, in the order the expected text shows. Rows 0, 2,
    // 4 and 5 are tapped below.
    contacts = (ViewGroup) contacts.getChildAt(0);
    assertEquals("   @example_shop\n   @example_shop\n   02100000000\n   09120000009\n   989120000009\n   1 Market Street, Ashford\n",
        AppStart.texts(contacts));
    contacts.getChildAt(0).performClick();
    assertEquals("https://t.me/example_shop", shadowOf(support).getNextStartedActivity().getDataString());
    contacts.getChildAt(2).performClick();
    assertEquals("tel:02100000000", shadowOf(support).getNextStartedActivity().getDataString());
    // Row 4 opens WhatsApp with a greeting filled in. Row 5 opens the map screen with its point
    // under extra "102".
    contacts.getChildAt(4).performClick();
    Intent whatsapp = shadowOf(support).getNextStartedActivity();
    assertEquals("com.whatsapp", whatsapp.getPackage());
    assertEquals("https://wa.me/989120000009?text=Hello, I have a question", whatsapp.getDataString());
    contacts.getChildAt(5).performClick();
    Intent place = shadowOf(support).getNextStartedActivity();
    assertEquals(ActivityGoogleMap.class.getName(), place.getComponent().getClassName());
    ArrayList<LatLng> target = place.getParcelableArrayListExtra("102");
    assertEquals(35.701, target.get(0).latitude, 1e-9);
    assertEquals(51.401, target.get(0).longitude, 1e-9);
  }

  // The order alarm's screen ripples until it is tapped, which closes it.
  @Test
  public void notifyRipplesUntilTapped() {
    // Not made visible: the host would run the endless ripple animation frame by frame.
    ActivityNotify notify = Robolectric.buildActivity(ActivityNotify.class,
        new Intent(G.appContext, ActivityNotify.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).create().start().resume().get();
    // The root view is a RippleBackground. It should be running, with its animator started and six
    // ripple views, the last already visible.
    RippleBackground ripple = notify.findViewById(R.id.content);
    assertTrue(ripple.running);
    assertTrue(ripple.rippleAnimator.isStarted());
    assertEquals(6, ripple.ripples.size());
    assertEquals(View.VISIBLE, ripple.ripples.get(5).getVisibility());
    // A tap on the content view finishes the alarm screen.
    notify.findViewById(android.R.id.content).performClick();
    assertTrue(notify.isFinishing());
  }
}
