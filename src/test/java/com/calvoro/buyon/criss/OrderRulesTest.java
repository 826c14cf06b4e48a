/*
 * Checks the rules under the order screens in Robolectric against StubServer: the courier cost and
 * shipping at index 5 of G.calculateTotals, what the preview screen charges for each payment
 * method and which days and time slots it offers, and PersianDate conversion. The cart is filled
 * through OrderTest's toCart and the preview opened with OrderTest.preview, with views reached by
 * their texts. setUp fixes the Tehran zone and empties the cart; tearDown restores the zone and
 * switches calculateShippingCost off, because one test turns it on and it would otherwise stay on
 * for later tests.
 */
package com.calvoro.buyon.criss;

import static com.calvoro.buyon.criss.OrderTest.all;
import static com.calvoro.buyon.criss.OrderTest.click;
import static com.calvoro.buyon.criss.OrderTest.pickDay;
import static com.calvoro.buyon.criss.OrderTest.pickSlot;
import static com.calvoro.buyon.criss.OrderTest.plain;
import static com.calvoro.buyon.criss.OrderTest.preview;
import static com.calvoro.buyon.criss.OrderTest.string;
import static com.calvoro.buyon.criss.OrderTest.toCart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvoro.buyon.criss.model.AppConfig;
import com.calvoro.buyon.criss.util.PersianDate;
import com.calvoro.buyon.criss.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.TimeZone;

import stubserver.StubServer;

/** The rules the order jobs rest on: the courier cost, the amounts and days the preview offers, and PersianDate. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

  /**
   * JUnit builds a new instance for each test, so this captures the zone from before setUp changes
   * it.
   */
  private final TimeZone zone = TimeZone.getDefault();

  @Before
  public void setUp() {
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
    StubServer.start();
    G.cartItems.clear();
    G.prefs.edit().putString("11", "1").commit();
  }

  @After
  public void tearDown() {
    TimeZone.setDefault(zone);
    AppConfig.calculateShippingCost = false;
  }

  @Test
  public void courierCostIsHalfTheShippingCostPlusHalfForEachCostGroup() throws Exception {
    toCart(1006, 3); // store 1, cost group 1: 84.000, cost price 69.000
    // With one cost group the expected cost is half of 15000 plus half again for the group: 7500 +
    // 7500 = 15000; with no shipping cost given it is 0.
    assertEquals(15000, G.calculateTotals(15000)[5]);
    assertEquals(0, G.calculateTotals()[5]);
    toCart(1010, 1); // store 2, cost group 2: 20.000, cost price 15.000
    // A second cost group adds another half: 7500 + 7500 x 2 = 22500.
    assertEquals(22500, G.calculateTotals(15000)[5]);

    // shippingCostCalculate: the profit (20.000) pays for the courier, the rest is rounded up to 500
    AppConfig.calculateShippingCost = true;
    // 15100 gives 7550 + 7550 x 2 = 22650; less the profit of 20000 leaves 2650, rounded up to
    // 3000. At 10000 the cost of 15000 is below the profit, giving 0.
    assertEquals(3000, G.calculateTotals(15100)[5]);
    assertEquals(0, G.calculateTotals(10000)[5]);
  }

  @Test
  public void previewChargesEachPaymentMethodItsShipping() throws Exception {
    toCart(1001, 2);
    toCart(1003, 1); // 130.000 in two stores, each under its price line: shipping 15.000 + 12.000
    Activity preview = preview();
    click(preview, string(R.string.choose_payment_method));
    click(preview, string(R.string.online_payment));
    // Online payment is expected to add the two stores' shipping: 130000 + 15000 + 12000 = 157000,
    // shown with dots between thousands.
    assertTrue(plain(preview).contains(string(R.string.pay_and_done_order) + " (157.000"));
    click(preview, string(R.string.at_home_payment));
    click(preview, string(R.string.pay_cash)); // 130.000 + courier 22.500, rounded up to the thousand
    String screen = plain(preview);
    // Cash is expected to charge the courier instead: 22500 rounded up to 23000 as the sending
    // cost, and 130000 + 23000 = 153000 in all.
    assertTrue(screen, screen.contains(string(R.string.register_order) + " (153.000") && screen.contains(string(R.string.sending_cost) + " 23.000"));

    G.cartItems.clear();
    toCart(1008, 2);
    toCart(1001, 2); // 220.000 in store 1, over its price line of 200.000
    preview = preview();
    // Over its price line the store ships free, and paying by card reader is expected to charge
    // just the 220000 of the cart.
    assertTrue(plain(preview).contains(string(R.string.free_shipping)));
    click(preview, string(R.string.choose_payment_method));
    click(preview, string(R.string.at_home_payment));
    click(preview, string(R.string.pay_pos));
    assertTrue(plain(preview).contains(string(R.string.register_order) + " (220.000"));
  }

  @Test
  public void previewOffersDaysAndSlotsByCartAndHourAndFastDropsThem() throws Exception {
    int hour = LocalTime.now().getHour();
    toCart(1005, 1); // delivered from tomorrow on
    toCart(1006, 1);
    Activity preview = preview();
    click(preview, string(R.string.choose_send_method));
    click(preview, string(R.string.daily_sending));
    // Day views are found by tags that look like ISO dates, and slots below by tags of two
    // two-digit hours.
    List<View> days = all(preview, v -> v.getTag() instanceof String && ((String) v.getTag()).matches("\\d{4}-\\d\\d-\\d\\d"));
    assertEquals(3, days.size());
    for (int i = 0; i < 3; i++) {
      // The screen lists the days in reverse order, so the third view found is today.
      TextView day = (TextView) days.get(2 - i);
      String date = LocalDate.now().plusDays(i).toString();
      assertEquals(date, day.getTag());
      // The screen's digits are converted back before comparing; today carries a Today prefix and
      // is disabled because one product is delivered only from tomorrow on.
      assertEquals((i == 0 ? "Today" : "") + " " + PersianDate.toPersianDate(date), Utils.convertDigits(day.getText().toString(), true));
      assertEquals(i > 0, day.isEnabled());
    }
    // today's slots that start by the current hour are closed
    for (View slot : all(preview, v -> v instanceof RadioButton && String.valueOf(v.getTag()).matches("\\d\\d-\\d\\d"))) {
      // The first two characters of the tag are the slot's starting hour, compared with the hour
      // read when the test began.
      int start = Integer.parseInt(((String) slot.getTag()).substring(0, 2));
      if (start <= hour) assertFalse(slot.getTag() + " at " + hour, slot.isEnabled());
      if (slot.isEnabled()) assertTrue(slot.getTag() + " at " + hour, start > hour);
    }

    pickDay(preview, 1);
    pickSlot(preview);
    // Choosing fast delivery after a day and a slot must discard both.
    click(preview, string(R.string.fast_sending));
    click(preview, string(R.string.choose_payment_method));
    click(preview, string(R.string.online_payment));
    click(preview, string(R.string.pay_and_done_order));
    Intent payment = shadowOf(preview).getNextStartedActivityForResult().intent;
    // The payment intent is expected to carry the fast method and a single space in place of the
    // day and slot.
    assertEquals("1", payment.getStringExtra("send_method"));
    assertEquals(" ", payment.getStringExtra("daily_method_data"));
  }

  @Test
  public void persianDatesInTehran() {
    // The cases cover the last and first day of a year, the change from the 31-day month 6 to
    // month 7, the 30th of month 12 in a leap year, and a new year following a year that is not
    // leap.
    assertEquals("1402/12/29", PersianDate.toPersianDate("2024-03-19"));
    assertEquals("1403/01/01", PersianDate.toPersianDate("2024-03-20"));
    assertEquals("1403/06/31", PersianDate.toPersianDate("2024-09-21"));
    assertEquals("1403/07/01", PersianDate.toPersianDate("2024-09-22"));
    assertEquals("1403/12/30", PersianDate.toPersianDate("2025-03-20")); // leap year
    assertEquals("1404/01/01", PersianDate.toPersianDate("2025-03-21"));
    assertEquals("1399/12/30", PersianDate.toPersianDate("2021-03-20"));
    assertEquals("1405/09/25", PersianDate.toPersianDate("2026-12-16"));
    assertEquals("1408/01/01", PersianDate.toPersianDate("2029-03-20")); // after 1407, which is not leap
  }
}
