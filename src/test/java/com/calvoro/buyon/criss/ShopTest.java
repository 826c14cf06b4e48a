/*
 * Exercises the customer's shopping screens under Robolectric against StubServer. It opens
 * ActivityMain, follows the screens the app starts through nextActivity, and reads product grids,
 * sheets and the cart by visible text. setUp starts the server, writes pref "11" and empties
 * G.cartItems so cart counts start from nothing. Product sheets and the search dialog are read
 * through ShadowDialog.getLatestDialog right after the click that opens them. Prices are compared
 * after plain strips digit-grouping dots, so "41.000" reads as "41000".
 */
package com.calvoro.buyon.criss;

import static com.calvoro.buyon.criss.AppStart.lastToast;
import static com.calvoro.buyon.criss.AppStart.nextActivity;
import static com.calvoro.buyon.criss.AppStart.settle;
import static com.calvoro.buyon.criss.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvoro.buyon.criss.activity.ActivityAddress;
import com.calvoro.buyon.criss.activity.ActivityBase;
import com.calvoro.buyon.criss.activity.ActivityCart;
import com.calvoro.buyon.criss.activity.ActivityMain;
import com.calvoro.buyon.criss.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The customer's shop screens: category, search, product sheet, favourites and cart. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

  @Before
  public void setUp() {
    StubServer.start();
    G.prefs.edit().putString("11", "1").commit();
    G.cartItems.clear();
  }

  @Test
  public void categoryScreenBrowsesStoresAndSubCategories() throws Exception {
    ActivityBase cat = openCategory(main(), "Fruit and Vegetables");
    // sorted sorts in place, so the order of stores and categories on screen is not checked; the
    // grid below is compared in screen order.
    assertEquals(Arrays.asList("Maple Market", "Oak Corner Shop"), sorted(texts(cat.findViewById(R.id.RecyclerStoreList))));
    assertEquals(Arrays.asList("Fruit", "Vegetables"), sorted(texts(cat.findViewById(R.id.RecyclerCategory))));
    assertEquals(Arrays.asList("Green Apples 1 kg", "Bananas 1 kg"), grid(cat));

    // Choosing a store reloads the grid with only its products, which is polled for.
    tap(cat, "Oak Corner Shop");
    assertTrue(waitFor(() -> grid(cat).equals(Arrays.asList("Red Apples 1 kg")), 5000));
    // The chosen store's text colour becomes -1, the int of opaque white (0xFFFFFFFF).
    assertEquals(-1, ((TextView) find(cat.getWindow().getDecorView(), "Oak Corner Shop")).getCurrentTextColor());
    tap(cat, "Vegetables");
    assertTrue(waitFor(() -> grid(cat).equals(Arrays.asList("Cucumbers 1 kg")), 5000));

    GridView gridView = cat.findViewById(R.id.gridViewProduct);
    // Each tap on ImgSortView toggles the grid between 3 and 2 columns; settle lets the change
    // apply.
    cat.findViewById(R.id.ImgSortView).performClick();
    settle(200);
    assertEquals(3, gridView.getNumColumns());
    cat.findViewById(R.id.ImgSortView).performClick();
    settle(200);
    assertEquals(2, gridView.getNumColumns());

    // the pull on the grid calls the listener that the screen set
    SwipeRefreshLayout swipe = cat.findViewById(R.id.swipe_refresh_layout);
    ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    assertTrue(waitFor(() -> grid(cat).equals(Arrays.asList("Green Apples 1 kg", "Bananas 1 kg")), 5000));
  }

  @Test
  public void searchByWordSpeechAndScan() throws Exception {
    ActivityMain main = main();
    Dialog dialog = searchDialog(main);
    ((TextView) dialogView(dialog, 0)).setText("apple");
    // With a word typed, button 1 runs the search and a results screen opens.
    dialogView(dialog, 1).performClick();
    assertEquals(Arrays.asList("Green Apples 1 kg", "Red Apples 1 kg"), grid(results()));

    // On a newly opened dialog, button 1 starts speech recognition; the spoken word is fed back
    // under RESULTS.
    dialogView(searchDialog(main), 1).performClick();
    ShadowActivity shadow = shadowOf(main);
    Intent speech = shadow.getNextStartedActivity();
    assertEquals("android.speech.action.RECOGNIZE_SPEECH", speech.getAction());
    shadow.receiveResult(speech, Activity.RESULT_OK,
        new Intent().putStringArrayListExtra("android.speech.extra.RESULTS", new ArrayList<>(Arrays.asList("banana"))));
    assertEquals(Arrays.asList("Bananas 1 kg"), grid(results()));

    dialogView(searchDialog(main), 2).performClick();
    Intent scan = shadow.getNextStartedActivity();
    assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
    // The scanned code comes back as SCAN_RESULT and finds one product.
    shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "2000000010031"));
    assertEquals(Arrays.asList("Red Apples 1 kg"), grid(results()));
  }

  @Test
  public void productSheetCountsFavouritesAndAddsToCart() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ActivityMain main = main();
    Dialog sheet = sheet(openCategory(main, "Fruit and Vegetables"), "Green Apples 1 kg");
    // Six taps leave the counter at 5, priced 205000 = 5 x 41000. Five taps down stop at 1, and
    // one more tap up gives the 2 found in the cart.
    click(sheet, R.id.btnPlus, 6);
    assertEquals("5", plain(sheet, R.id.txtCounter));
    assertEquals("205000 Toman", plain(sheet, R.id.txtPrice));
    click(sheet, R.id.btnMines, 5);
    assertEquals("1", plain(sheet, R.id.txtCounter));
    click(sheet, R.id.btnPlus, 1);

    sheet.findViewById(R.id.imgFav).performClick();
    // The favourite lands in pref "2" as a JSON array of ids, polled because it is not written at
    // once.
    assertTrue(waitFor(() -> G.prefs.getString("2", "").equals("[1001]"), 3000));
    sheet.findViewById(R.id.lytAddToCard).performClick();
    settle(300);
    // Adding closes the sheet; for the unavailable product below, the sheet stays open with a
    // toast and the cart gets nothing.
    assertFalse(sheet.isShowing());
    assertEquals(2, G.cartItems.get(1001).sortOrder);

    Dialog dialog = searchDialog(main);
    ((TextView) dialogView(dialog, 0)).setText("Dish");
    dialogView(dialog, 1).performClick();
    Dialog unavailable = sheet(results(), "Dish Soap 750 ml");
    unavailable.findViewById(R.id.lytAddToCard).performClick();
    settle(300);
    assertEquals("This product is not available", lastToast().trim());
    assertTrue(unavailable.isShowing());
    assertEquals(null, G.cartItems.get(1009));
  }

  @Test
  public void favouritesListsStoredIdsAndSaysWhenEmpty() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    G.prefs.edit().putString("2", "[1001,1006]").commit();
    ActivityMain main = main();
    main.findViewById(R.id.lytFavorite).performClick();
    ActivityBase fav = (ActivityBase) nextActivity();
    assertTrue(waitFor(() -> grid(fav).size() == 2, 5000));
    assertEquals(Arrays.asList("Green Apples 1 kg", "Whole Milk 1 L"), grid(fav));

    // Unfavouriting each product from its own sheet empties pref "2"; the next visit shows only
    // the empty-list text.
    for (String title : grid(fav)) {
      Dialog sheet = sheet(fav, title);
      sheet.findViewById(R.id.imgFav).performClick();
      settle(1000);
      sheet.dismiss();
    }
    assertEquals("[]", G.prefs.getString("2", ""));
    fav.finish();
    main.findViewById(R.id.lytFavorite).performClick();
    Activity empty = nextActivity();
    assertEquals("Your favourites list is empty", AppStart.texts(empty.getWindow().getDecorView()).trim());
  }

  @Test
  public void cartChangesQuantitiesTotalsAndGoesToAddress() throws Exception {
    ActivityBase cat = openCategory(main(), "Fruit and Vegetables");
    for (String title : Arrays.asList("Green Apples 1 kg", "Bananas 1 kg")) {
      sheet(cat, title).findViewById(R.id.lytAddToCard).performClick();
      settle(300);
    }
    // The fab is visible once the cart has items.
    assertEquals(View.VISIBLE, cat.fab.getVisibility());
    cat.fab.performClick();
    ActivityCart cart = (ActivityCart) nextActivity();
    // 41000 for the apples plus 60000 for the bananas.
    assertEquals("Checkout (101000 Toman)", plain(cart.orderLabel));

    View bananas = row(cart, "Bananas 1 kg");
    // Five taps up leave the bananas at 4, and minus on apples stays at 1, so the total is 41000 +
    // 4 x 60000 = 281000.
    for (int i = 0; i < 5; i++) bananas.findViewById(R.id.btnPlus).performClick();
    assertEquals("4", plain(bananas.findViewById(R.id.txtCounter)));
    row(cart, "Green Apples 1 kg").findViewById(R.id.btnMines).performClick();
    assertEquals(1, G.cartItems.get(1001).sortOrder);
    assertEquals("Checkout (281000 Toman)", plain(cart.orderLabel));

    row(cart, "Green Apples 1 kg").findViewById(R.id.lytRemove).performClick();
    settle(200);
    assertEquals(null, G.cartItems.get(1001));
    // Removing the apples leaves 4 x 60000.
    assertEquals("Checkout (240000 Toman)", plain(cart.orderLabel));

    ((View) cart.orderLabel.getParent()).performClick();
    ShadowActivity.IntentForResult next = shadowOf(cart).getNextStartedActivityForResult();
    assertEquals(ActivityAddress.class.getName(), next.intent.getComponent().getClassName());

    // Removing the last product finishes the cart.
    row(cart, "Bananas 1 kg").findViewById(R.id.lytRemove).performClick();
    settle(200);
    assertTrue(cart.isFinishing());
  }

  // ---- helpers shared with CartRulesTest

  static ActivityMain main() {
    return Robolectric.buildActivity(ActivityMain.class).setup().get();
  }

  /** Taps the partition row of the category, as the customer does, and waits for the products. */
  static ActivityBase openCategory(ActivityMain main, String category) throws Exception {
    // Category rows are polled for up to 10000 ms before the tap.
    assertTrue(waitFor(() -> find(main.getWindow().getDecorView(), category) != null, 10000));
    find(main.getWindow().getDecorView(), category).performClick();
    return results();
  }

  /** The screen that the app opened last, once its grid has products. */
  static ActivityBase results() throws Exception {
    // The cast fails if the last screen is not an ActivityBase; the grid is polled until it has
    // products.
    ActivityBase next = (ActivityBase) nextActivity();
    assertTrue(waitFor(() -> !grid(next).isEmpty(), 5000));
    return next;
  }

  static Dialog searchDialog(ActivityMain main) {
    main.findViewById(R.id.lytSpeech).performClick();
    return ShadowDialog.getLatestDialog();
  }

  /** The search dialog's field (0), search/speech button (1) and scan button (2). */
  static View dialogView(Dialog dialog, int index) {
    // Relies on the dialog's layout: content's first child holds the field, button 1 and button 2
    // in child order.
    return ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
  }

  /** Taps the product's cell and returns its sheet. */
  static Dialog sheet(Activity activity, String title) throws Exception {
    View cell = find(activity.findViewById(R.id.gridViewProduct), title);
    ((View) cell.getParent().getParent()).performClick();
    settle(300);
    return ShadowDialog.getLatestDialog();
  }

  static void tap(Activity activity, String text) {
    find(activity.getWindow().getDecorView(), text).performClick();
  }

  static void click(Dialog dialog, int id, int times) {
    for (int i = 0; i < times; i++) dialog.findViewById(id).performClick();
  }

  /** The product titles in the grid, digits made ASCII. */
  static List<String> grid(Activity activity) {
    View grid = activity.findViewById(R.id.gridViewProduct);
    List<String> titles = new ArrayList<>();
    // Only the grid's current child views are read, so products without a laid-out cell are not
    // listed; a screen without the grid gives an empty list.
    if (grid != null)
      for (int i = 0; i < ((ViewGroup) grid).getChildCount(); i++)
        titles.add(plain(((ViewGroup) grid).getChildAt(i).findViewById(R.id.txtTitle)));
    return titles;
  }

  /** The cart's row of the product. */
  static View row(ActivityCart cart, String title) {
    // The ListView is the first child of the view two levels above the checkout label.
    ListView list = (ListView) ((ViewGroup) cart.orderLabel.getParent().getParent()).getChildAt(0);
    for (int i = 0; i < list.getChildCount(); i++)
      if (plain(list.getChildAt(i).findViewById(R.id.txtTitle)).equals(title)) return list.getChildAt(i);
    return null;
  }

  static List<String> texts(ViewGroup group) {
    List<String> out = new ArrayList<>();
    // Every child must be a TextView, or the cast throws.
    for (int i = 0; i < group.getChildCount(); i++) out.add(((TextView) group.getChildAt(i)).getText().toString().trim());
    return out;
  }

  static List<String> sorted(List<String> list) {
    // Sorts in place in natural order and returns the same list.
    list.sort(null);
    return list;
  }

  /** The view's text with ASCII digits and without the dots that group them. */
  static String plain(View view) {
    // "205.000" becomes "205000"; a dot is removed only between two digits.
    return Utils.convertDigits(((TextView) view).getText().toString(), true).replaceAll("(\\d)\\.(\\d)", "$1$2").trim();
  }

  static String plain(Dialog dialog, int id) {
    return plain(dialog.findViewById(id));
  }

  /** The shown view whose trimmed text (digits made ASCII) is the given text. */
  static View find(View view, String text) {
    // Exact match after trimming, unlike OrderTest.find's prefix match; the search is depth-first
    // and returns the first match.
    if (view.isShown() && view instanceof TextView && plain(view).equals(text)) return view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    return null;
  }
}
