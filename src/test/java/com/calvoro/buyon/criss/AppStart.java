package com.calvoro.buyon.criss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvoro.buyon.criss.activity.ActivitySplash;

import stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Runs the app in its host, Robolectric, as the launcher starts it: G from the manifest, then ActivitySplash, and
 * follows each screen that the app opens, printing the activity and its visible texts. Not part of the test suite;
 * the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    StubServer.start();
    Activity activity = Robolectric.buildActivity(ActivitySplash.class).setup().get();
    while (true) {
      settle(3000);
      print(activity);
      Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (next == null) {
        break;
      }
      activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }
  }

  /** Lets the main looper's clock run while the app's worker threads talk to the stand-in server. */
  static void settle(long millis) throws InterruptedException {
    for (long t = 0; t < millis; t += 100) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(100);
    }
  }

  static void print(Activity activity) {
    System.out.println("== " + activity.getClass().getSimpleName());
    printTexts(activity.getWindow().getDecorView());
  }

  private static void printTexts(View view) {
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("   " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
