/*
 * Runs the app under Robolectric from ActivitySplash through every activity it goes on to open,
 * printing each screen's visible texts. The static helpers advance the paused main looper's clock
 * in step with real sleeps, so that both posted main-thread work and the app's worker threads make
 * progress. Other tests reuse settle, waitFor, nextActivity, texts and lastToast.
 */
package com.calvoro.buyon.criss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calvoro.buyon.criss.activity.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app in its host, Robolectric, as the launcher starts it: G from the manifest, then ActivitySplash, and
 * follows each screen that the app opens, printing the activity and its visible texts. Not part of the test suite
 * (the README gives the command); the other tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    StubServer.start();
    Activity activity = Robolectric.buildActivity(ActivitySplash.class).setup().get();
    // The walk ends when a screen starts nothing further, because nextActivity returns null once
    // no started intent is queued.
    while (activity != null) {
      // Three seconds per screen lets delayed posts and worker-thread replies land before the
      // texts are read.
      settle(3000);
      System.out.println("== " + activity.getClass().getSimpleName() + "\n" + texts(activity.getWindow().getDecorView()));
      activity = nextActivity();
    }
  }

  /** Lets the main looper's clock run while the app's worker threads talk to the stand-in server. */
  public static void settle(long millis) throws InterruptedException {
    waitFor(() -> false, millis);
  }

  /** Settles until the condition holds or the time is up; returns the condition. */
  public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
    // Each 100 ms step advances the looper clock and also sleeps the same wall time. With millis
    // 3000 and a condition that stays false, the loop runs 30 steps, about three seconds.
    for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(100);
    }
    // The condition is checked again after the loop, so a condition that became true on the last
    // step is still reported.
    return condition.getAsBoolean();
  }

  /** Creates, starts and resumes the activity that the app started last, as the system would; null if none. */
  public static Activity nextActivity() throws ClassNotFoundException {
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // The class comes from the started intent's component. The activity is built with that same
    // intent, so its extras reach onCreate.
    return next == null ? null
        : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
            .setup().get();
  }

  /** The visible texts under the view, a line each. */
  public static String texts(View view) {
    StringBuilder out = new StringBuilder();
    // isShown needs the view and all its ancestors to be visible, so hidden subtrees add nothing.
    // Empty texts are skipped.
    if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.append("   ").append(((TextView) view).getText()).append('\n');
    }
    if (view.isShown() && view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        out.append(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return out.toString();
  }

  /** The text of the last toast that G shows (it puts its own TextView in the toast). */
  public static String lastToast() {
    Toast toast = ShadowToast.getLatestToast();
    // Returns null when no toast has been shown. The cast assumes the toast's view is a TextView.
    return toast == null ? null : String.valueOf(((TextView) toast.getView()).getText());
  }
}
