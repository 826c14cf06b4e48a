package com.calvoro.buyon.criss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvoro.buyon.criss.activity.ActivityMain;
import com.calvoro.buyon.criss.activity.ActivityPlace;
import com.calvoro.buyon.criss.activity.ActivitySplash;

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
}
