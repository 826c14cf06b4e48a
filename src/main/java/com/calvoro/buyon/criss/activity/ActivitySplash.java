/*
 * Shows the app name in white on the dark red status color for 1.5 seconds, then opens either the
 * place picker or the main screen and finishes itself.
 */
package com.calvoro.buyon.criss.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.util.Utils;

public class ActivitySplash extends ActivityEnhanced
{
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Utils.setStatusBarColor(this, getResources().getColor(R.color.red_dark_cf));
    TextView titleView = new TextView(this);
    titleView.setBackgroundColor(getResources().getColor(R.color.red_dark_cf));
    // Unit 2 is scaled pixels, so the size of 72 follows the user's font scale.
    titleView.setTextSize(2, 72.0F);
    titleView.setGravity(17);
    titleView.setText(R.string.app_name);
    titleView.setTextColor(-1);
    setContentView(titleView);
    // The main handler runs this on the UI thread 1500 ms later.
    G.mainHandler.postDelayed(new Runnable()
    {
      public final void run()
      {
        // A splash left in the meantime routes nowhere.
        if (isFinishing() || isDestroyed()) return;
        // Without a stored city id the user picks a place first
        Class<?> nextActivity = G.prefs.getString("11", "").isEmpty() ? ActivityPlace.class : ActivityMain.class;
        // Finishing right after the start keeps the splash off the back stack.
        ActivitySplash.this.startActivity(new Intent(ActivitySplash.this.getBaseContext(), nextActivity));
        ActivitySplash.this.finish();
      }
    }
    , 1500L);
  }
}
