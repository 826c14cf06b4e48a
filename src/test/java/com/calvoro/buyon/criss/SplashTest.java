/*
 * Robolectric tests of which screen ActivitySplash opens, and of AesCipher's output length.
 * nextScreen creates and resumes the splash, runs its delayed work, then reads which activity it
 * started, so each test only changes G.prefs beforehand.
 */
package com.calvoro.buyon.criss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvoro.buyon.criss.activity.ActivityMain;
import com.calvoro.buyon.criss.activity.ActivityPlace;
import com.calvoro.buyon.criss.activity.ActivitySplash;
import com.calvoro.buyon.criss.util.AesCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

  private String nextScreen() {
    Robolectric.buildActivity(ActivitySplash.class).setup();
    // Runs the splash's posts that fall due within 1.5 s; if none of them starts an activity,
    // getNextStartedActivity gives null and the chain below fails.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
  }

  @Test
  public void withoutCityGoesToPlace() {
    assertEquals(ActivityPlace.class.getName(), nextScreen());
  }

  @Test
  public void withCityGoesToMain() {
    G.prefs.edit().putString("11", "1").commit();
    assertEquals(ActivityMain.class.getName(), nextScreen());
  }

  // Each request is encrypted in whole blocks, also where a letter takes two bytes.
  @Test
  public void cipherPadsPersianTextToWholeBlocks() throws Exception {
    // Four two-byte letters make 8 bytes, which fill out to one 16-byte block.
    assertEquals(16, new AesCipher().encrypt("سلام").length);
  }
}
