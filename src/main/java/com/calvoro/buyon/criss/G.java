/*
 * Application subclass whose onCreate fills the shared static fields (context, system services,
 * preferences, the one Toast), so it must run before any static helper here is used. showToast
 * draws a styled message on that shared Toast through mainHandler, and calculateTotals turns the
 * entries of cartItems into price, fee, discount and shipping figures. onCreate also starts logcat
 * writing into the app folder and tries to install a newer security provider and a TLS 1.2
 * context. It then swaps the default typefaces, creates the folders, schedules a broadcast to
 * AlarmReceiver each minute and builds scriptText and combinedText from string resources.
 */
package com.calvoro.buyon.criss;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvoro.buyon.criss.brodcast.AlarmReceiver;
import com.calvoro.buyon.criss.model.AppConfig;
import com.calvoro.buyon.criss.model.UserSettings;
import com.calvoro.buyon.criss.util.FontLoader;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

public class G extends Application {
  public static Context appContext;
  public static AlarmManager alarmManager;
  /**
   * Cart keyed by orderId, as CartAdapter looks items up and removes them; calculateTotals reads
   * every entry.
   */
  public static SparseArray<UserSettings> cartItems = new SparseArray<>();
  public static LayoutInflater inflater;
  public static NotificationManager notificationManager;
  public static SharedPreferences prefs;
  public static final Handler mainHandler = new Handler();
  private static Toast toast;
  public static Vibrator vibrator;
  /**
   * Holds "." at index 0 and "/" at index 1; onCreate appends the entry at index 2 that
   * combinedText reads.
   */
  private static ArrayList<String> separators =
      new ArrayList<String>() {
        {
          add(".");
          add("/");
        }
      };
  public static AppConfig appConfig = new AppConfig();
  public static String scriptText;
  public static String combinedText;
  /**
   * Paths are fixed when G is loaded; onCreate creates appDir and tempDir and keeps its log file
   * at appDir/log.
   */
  public static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
  public static final String appDir = storageRoot + "/calvoro/buyon";
  public static final String tempDir = appDir + "/temp";

  public static void showToast(String message) {
    showToast(message, false);
  }

  @SuppressLint("NewApi")
  public static void showToast(String message, boolean duration) {
    // Needs onCreate to have run, as appContext and toast are set there; each call replaces the
    // view of the single shared Toast, so a new message displaces one still showing.
    TextView textView = new TextView(appContext);

    GradientDrawable gd = new GradientDrawable();
    gd.setColor(appContext.getResources().getColor(R.color.colorPrimary));
    gd.setCornerRadius(8);
    gd.setStroke(2, appContext.getResources().getColor(R.color.colorPrimary));

    textView.setBackground(gd);

    textView.setTextColor(Color.WHITE);
    textView.setGravity(Gravity.CENTER);
    textView.setTypeface(Typeface.DEFAULT);
    textView.setTextSize(18);
    textView.setText(" " + message + " ");
    toast.setView(textView);
    toast.setDuration(duration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

    // Posting to mainHandler lets callers on other threads use this; after show() the view is
    // given a full-width, 128-pixel-high layout.
    G.mainHandler.post(
        new Runnable() {
          @Override
          public void run() {
            toast.show();
            toast.getView()
                .setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 128));
          }
        });

    // Every toast is cancelled 3500 ms after the request, whatever its duration, even when a newer
    // message has taken over the Toast meanwhile.
    mainHandler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            toast.cancel();
          }
        },
        3500);
  }

  public static int[] calculateTotals() {
    return calculateTotals(0);
  }

  // Returns {price, fee, discount, price + discount, price - fee, courier cost}.
  public static int[] calculateTotals(int shippingCost) {
    SparseArray<Integer> stores = new SparseArray<>();
    SparseArray<int[]> discounts = new SparseArray<>();
    int MAX_LIMIT_PAY = 0;
    int price = 0;
    int realPrice = 0;
    int tempPrice = 0;
    int cost = 0;
    int discount = 0;
    int[] discountValues;
    // Only half of the given cost is used as the per-seller shipping unit.
    shippingCost = shippingCost / 2;

    for (int i = 0; i < G.cartItems.size(); i++) {
      int key = G.cartItems.keyAt(i);
      UserSettings item = G.cartItems.get(key);
      stores.put(item.userId, item.userId);
      String s1 = "" + item.userId
          + " " + item.sortOrder
          + " " + item.startHour
          + " " + item.endMinute
          + " " + item.phone;

      // Unit price is endHour when notifyNew is set, else startHour, times the quantity in
      // sortOrder; realPrice sums endMinute times quantity the same way.
      price = price + (item.notifyNew ? item.endHour : item.startHour) * item.sortOrder;
      realPrice = realPrice + item.endMinute * item.sortOrder;

      // Per storeId the entry is {running subtotal, offset, limit}, and the last item seen for a
      // store sets its offset and limit.
      tempPrice = discounts.get(item.storeId) == null
          ? 0
          : discounts.get(item.storeId)[0];
      tempPrice =
          tempPrice
          + (item.notifyNew ? item.endHour : item.startHour) * item.sortOrder;

      discounts.put(item.storeId, new int[]{tempPrice, item.offset, item.limit});
    }

    String s = "size: " + stores.size() + " price: " + price + " fee: " + realPrice + " PROFIT: " + (price - realPrice);
    // Ceiling is the half cost once plus once per distinct userId, e.g. shippingCost 2000 with two
    // sellers gives 1000 + 1000*2 = 3000; cost is the ceiling minus the margin price - realPrice.
    MAX_LIMIT_PAY = shippingCost + (shippingCost * stores.size());
    cost = MAX_LIMIT_PAY - (price - realPrice);

    String string = MAX_LIMIT_PAY + " cost: " + cost;

    if (cost > 0) {
      // A positive cost rounds up to the next multiple of 500 not above the ceiling, e.g. ceiling
      // 3000, margin 1800, cost 1200 becomes 1500; a cost beyond every step stays unrounded.
      for (int i = 500; i <= MAX_LIMIT_PAY; i += 500) {

        if (cost <= i) {
          cost = i;
          break;
        }
      }
    } else {
      cost = 0;
    }

    for (int i = 0; i < discounts.size(); i++) {
      discountValues = discounts.get(discounts.keyAt(i));

      // A store's limit joins the discount when its subtotal is at most offset, or when offset is
      // zero or below.
      if (discountValues[0] <= discountValues[1] || discountValues[1] <= 0) {
        discount = discount + discountValues[2];
      }

      s = discountValues[0]
          + " " + discountValues[1]
          + " " + discountValues[2];
    }

    // Together these two lines pick cost when AppConfig.calculateShippingCost is set and
    // MAX_LIMIT_PAY otherwise; the store count does not change the result.
    int selectedCost = stores.size() > 1 && AppConfig.calculateShippingCost ? cost : MAX_LIMIT_PAY;
    selectedCost = !AppConfig.calculateShippingCost ? selectedCost : cost;
    s = AppConfig.calculateShippingCost + " cost: " + selectedCost;
    return new int[]{
        price,
        realPrice,
        discount,
        price + discount,
        price - realPrice,
        selectedCost
    };
  }

  public static void showLongToast(int resourceId) {
    String text = appContext.getResources()
        .getString(resourceId);
    showToast(text, true);
  }

  public static void showShortToast(int resourceId) {
    String text = appContext.getResources()
        .getString(resourceId);
    showToast(text);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    appContext = getApplicationContext();
    prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    toast = new Toast(appContext);

    try {
      // The log is deleted once over 1 MB (1048576 bytes); logcat then runs as a separate process
      // writing to that path.
      File log = new File(G.appDir + "/log");
      log.getParentFile().mkdirs();

      if (log.length() > 1024 * 1024) {
        log.delete();
      }

      String command = "logcat -f " + G.appDir + "/log";
      Runtime.getRuntime().exec(command);
    } catch (IOException e) {
      e.printStackTrace();
    }

    try {
      // Any failure to install the provider or set up TLS 1.2 is caught, so startup continues
      // without it; the initialised SSLContext uses default managers and is not kept.
      com.google.android.gms.security.ProviderInstaller.installIfNeeded(getApplicationContext());
      SSLContext sSLContext = SSLContext.getInstance("TLSv1.2");
      sSLContext.init(null, null, null);
      sSLContext.createSSLEngine();
    } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
      Log.getStackTraceString(e);
    } catch (GooglePlayServicesNotAvailableException e) {
      Log.getStackTraceString(e);
    } catch (NoSuchAlgorithmException e) {
      Log.getStackTraceString(e);
    } catch (KeyManagementException e) {
      Log.getStackTraceString(e);
    }
    // Gives FontLoader each Typeface field name with an asset: regular for DEFAULT, NORMAL and
    // MONOSPACE, bold for BOLD and SERIF, light for SANS_SERIF.
    FontLoader.overrideTypefaceField(this, "DEFAULT", "IRANYekanRegular.ttf");
    FontLoader.overrideTypefaceField(this, "NORMAL", "IRANYekanRegular.ttf");
    FontLoader.overrideTypefaceField(this, "MONOSPACE", "IRANYekanRegular.ttf");
    FontLoader.overrideTypefaceField(this, "BOLD", "IRANYekanBold.ttf");
    FontLoader.overrideTypefaceField(this, "SERIF", "IRANYekanBold.ttf");
    FontLoader.overrideTypefaceField(this, "SANS_SERIF", "IRANYekanLight.ttf");

    try {
      File dir = new File(appDir);
      dir.mkdirs();

      dir = new File(tempDir);
      dir.mkdirs();

      // Empty .nomedia marker in appDir; createNewFile leaves an existing file in place.
      dir = new File(appDir + "/.nomedia");
      dir.createNewFile();
    } catch (IOException e) {
      Log.getStackTraceString(e);
    }


    Intent alarmIntent = new Intent(appContext, AlarmReceiver.class);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, alarmIntent, 0);
    // RTC alarm fires first now and then every 60000 ms without waking the device; reusing request
    // code 0 and this intent means a later onCreate replaces the alarm rather than adding one.
    alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 60000, pendingIntent);
    scriptText = appContext.getResources().getString(R.string.script);

    // combinedText is assembled from string resources and the separators list.
    String spString = appContext.getResources().getString(R.string.sp);
    String w3String = appContext.getResources().getString(R.string.w3);
    String osString = appContext.getResources().getString(R.string.os);
    String iranString = appContext.getResources().getString(R.string.iran);
    // Only after this append does separators.get(2), used on the next line, exist.
    separators.add(osString + "c" + appContext.getResources().getString(R.string.online));
    combinedText = spString + w3String + separators.get(0) + separators.get(2) + separators.get(0) + iranString + separators.get(1);
    combinedText = combinedText.replace("android" + "c", appContext.getResources().getString(R.string.goodbye));
  }
}
