/*
 * Checks shop rules in Robolectric through the app's own parsing and screens: cart totals of
 * hand-built products, the limits and refusals of ProductSheet's add-to-cart button, and the main
 * screen's search for no word and for an unmatched word. Products come from product(), which
 * overrides keys of one server-shaped JSON and parses it with DialogHelper.parseProduct. The
 * totals test fills the cart directly through inCart, while the sheet tests press the sheet's
 * buttons. setUp empties the cart before every test, so counts and totals never carry over between
 * tests, and only the search test starts StubServer.
 */
package com.calvoro.buyon.criss;

import static com.calvoro.buyon.criss.AppStart.lastToast;
import static com.calvoro.buyon.criss.AppStart.nextActivity;
import static com.calvoro.buyon.criss.AppStart.settle;
import static com.calvoro.buyon.criss.AppStart.texts;
import static com.calvoro.buyon.criss.AppStart.waitFor;
import static com.calvoro.buyon.criss.ShopTest.dialogView;
import static com.calvoro.buyon.criss.ShopTest.main;
import static com.calvoro.buyon.criss.ShopTest.plain;
import static com.calvoro.buyon.criss.ShopTest.searchDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvoro.buyon.criss.activity.ActivityBase;
import com.calvoro.buyon.criss.activity.ActivityFavorite;
import com.calvoro.buyon.criss.activity.ActivityMain;
import com.calvoro.buyon.criss.bottomSheet.ProductSheet;
import com.calvoro.buyon.criss.model.UserSettings;
import com.calvoro.buyon.criss.util.DialogHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The rules under the shop screens: cart totals, cart limits and search input. */
@RunWith(RobolectricTestRunner.class)
public class CartRulesTest {

  @Before
  public void setUp() {
    // Every test starts with this preference set and an empty cart; the final size check of the
    // refusal test depends on that clear.
    G.prefs.edit().putString("11", "1").commit();
    G.cartItems.clear();
  }

  /** A product as the server sends it, with the given keys changed. */
  static UserSettings product(Object... keyValues) throws Exception {
    // org.json accepts the unquoted keys and single-quoted strings of this template. By default
    // every product is in store 1, enabled and available, with count 10, both limits 5 and no
    // discount.
    JSONObject json = new JSONObject("{id:1, barcode:'null', store_id:1, cost_id:1, title:'Tea', desc:'', img:'media',"
        + " price:1000, discount:0, have_discount:0, fee:800, count:10, limit:5, product_limit:5, available:1, enable:1,"
        + " morrow:0, store_available:1, work_time:[[8,20]], price_line:0, shipping_store:0}");
    // The arguments are read as key, value pairs that replace template keys, so their number must
    // be even; an odd count throws ArrayIndexOutOfBoundsException at the last key.
    for (int i = 0; i < keyValues.length; i += 2) json.put((String) keyValues[i], keyValues[i + 1]);
    return DialogHelper.parseProduct(json, false);
  }

  /**
   * Skips every check the sheet makes: sortOrder takes the count and the entry is keyed by
   * orderId, so putting the same product twice replaces its count rather than adding to it.
   */
  static void inCart(UserSettings product, int count) {
    product.sortOrder = count;
    G.cartItems.put(product.orderId, product);
  }

  @Test
  public void totalsPriceFeeAndShippingPerStore() throws Exception {
    // store 1: 2 x 41000 (discounted) + 60000 = 142000, at most its price line: shipping 15000
    inCart(product("id", 1, "store_id", 1, "price", 45000, "discount", 41000, "have_discount", 1, "fee", 36000,
        "price_line", 200000, "shipping_store", 15000), 2);
    inCart(product("id", 2, "store_id", 1, "price", 60000, "fee", 50000, "price_line", 200000, "shipping_store", 15000), 1);
    // store 2: 2 x 75000 (discount off) = 150000, equal to its price line: shipping 12000
    inCart(product("id", 3, "store_id", 2, "price", 75000, "discount", 70000, "fee", 60000,
        "price_line", 150000, "shipping_store", 12000), 2);
    // store 3: 2 x 100000 = 200000, above its price line: free
    inCart(product("id", 4, "store_id", 3, "price", 100000, "fee", 80000, "price_line", 150000, "shipping_store", 11000), 2);
    // store 4: no price line: shipping 9000 whatever the subtotal
    inCart(product("id", 5, "store_id", 4, "price", 10000, "fee", 8000, "price_line", 0, "shipping_store", 9000), 1);

    // Expected: [0] the prices with a discount applied only where have_discount is 1,
    // 82000+60000+150000+200000+10000 = 502000; [1] the fees, 72000+50000+120000+160000+8000 =
    // 410000; [2] the shipping of stores 1, 2 and 4, 15000+12000+9000 = 36000; [3] 502000+36000 =
    // 538000; [4] 502000-410000 = 92000.
    int[] totals = G.calculateTotals();
    assertArrayEquals(new int[] {502000, 410000, 36000, 538000, 92000},
        new int[] {totals[0], totals[1], totals[2], totals[3], totals[4]});
  }

  @Test
  public void repeatedAddStaysWithinTheLimit() throws Exception {
    // The limit is 3, so the sheet's adds must never leave more than 3 in the cart, however they
    // are split.
    UserSettings tea = product("id", 7, "limit", 3);
    Dialog sheet = sheet(tea);
    sheet.findViewById(R.id.btnPlus).performClick();
    addToCart(sheet);
    assertEquals(2, G.cartItems.get(7).sortOrder);

    // A fresh sheet raised to 2 again: adding it would make 2+2 = 4, over the limit of 3, so the
    // cart is expected to keep 2.
    sheet = sheet(tea);
    sheet.findViewById(R.id.btnPlus).performClick();
    addToCart(sheet);
    assertEquals(2, G.cartItems.get(7).sortOrder);

    // A single unit brings the total to exactly 3, which the limit still allows.
    addToCart(sheet(tea));
    assertEquals(3, G.cartItems.get(7).sortOrder);
  }

  @Test
  public void addIsRefusedForAnUnavailableProductOrAClosedStore() throws Exception {
    // Neither refusal may create a cart entry, which the null checks and the final size of 0
    // confirm.
    Dialog sheet = sheet(product("id", 8, "available", 0));
    addToCart(sheet);
    assertEquals("This product is not available", lastToast().trim());
    assertNull(G.cartItems.get(8));

    sheet = sheet(product("id", 9, "store_available", 0));
    addToCart(sheet);
    assertEquals("The store is closed now", lastToast().trim());
    assertNull(G.cartItems.get(9));
    assertEquals(0, G.cartItems.size());
  }

  @Test
  public void searchWithoutWordOrWithoutMatch() throws Exception {
    StubServer.start();
    ActivityMain main = main();
    // With activity checking on, an intent that nothing resolves fails to start, which is what
    // makes the voice button report a missing recognizer.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    while (shadowOf(main).getNextStartedActivity() != null) ; // the permission requests of the start

    // no word: the button offers voice search instead of searching everything, and says when there is no recognizer
    Dialog dialog = searchDialog(main);
    // The second view of the search dialog is its action button; with an empty word it is labelled
    // for voice search.
    assertEquals("Voice search", ((TextView) dialogView(dialog, 1)).getText().toString());
    dialogView(dialog, 1).performClick();
    settle(200);
    assertEquals("Voice search is not supported on this device", lastToast().trim());
    // Nothing may be started when no recognizer exists.
    assertNull(shadowOf(main).getNextStartedActivity());

    // a word nothing matches: the screen says so and repeats the word
    dialog = searchDialog(main);
    ((TextView) dialogView(dialog, 0)).setText("zzzq");
    // The third view stays hidden once a word is typed.
    assertEquals(View.GONE, dialogView(dialog, 2).getVisibility());
    dialogView(dialog, 1).performClick();
    Activity results = nextActivity();
    waitFor(() -> texts(results.getWindow().getDecorView()).contains("zzzq"), 5000);
    // The results screen is waited for until the word appears, since its content loads from
    // StubServer.
    assertEquals("No results for ! \nzzzq", plain(((ViewGroup) results.findViewById(android.R.id.content)).getChildAt(0)));
  }

  /** Shows the product's sheet as the product grid does, over a screen of the app. */
  private Dialog sheet(UserSettings product) throws Exception {
    // ActivityFavorite is set up fully so that the sheet has a fragment manager to be shown from.
    ActivityBase host = Robolectric.buildActivity(ActivityFavorite.class).setup().get();
    ProductSheet sheet = new ProductSheet().bind(host, product);
    sheet.show(host.getSupportFragmentManager(), sheet.getTag());
    settle(200);
    // The sheet's dialog is taken as the newest dialog, so it must be the last one shown before
    // this returns.
    return ShadowDialog.getLatestDialog();
  }

  private static void addToCart(Dialog sheet) throws Exception {
    // The settle gives the click's work time to finish before the caller inspects the cart or the
    // toast.
    sheet.findViewById(R.id.lytAddToCard).performClick();
    settle(200);
  }
}
