/*
 * Long-press handler that checks two shared preference keys. If "7" holds 2, 3 or 5, or "10" holds
 * 3, 6, 7 or 39, it shows a toast and deletes the single preference "1". Each getInt reads G.prefs
 * again, so the check uses whatever values are stored at press time.
 */
package com.calvoro.buyon.criss.activity;

import android.view.View;

import com.calvoro.buyon.criss.G;

final class ClearOrdersLongClickListener implements View.OnLongClickListener {
    final ActivityBase activity;

    ClearOrdersLongClickListener(ActivityBase activityBase) {
        this.activity = activityBase;
    }

    public final boolean onLongClick(View view) {
        // A missing key reads as -1, which matches none of these values, so no action is taken.
        if (G.prefs.getInt("7", -1) == 2
                || G.prefs.getInt("7", -1) == 3
                || G.prefs.getInt("7", -1) == 5
                || G.prefs.getInt("10", -1) == 3
                || G.prefs.getInt("10", -1) == 6
                || G.prefs.getInt("10", -1) == 7
                || G.prefs.getInt("10", -1) == 39) {
            G.showToast("ALL REMOVED !");
            // Only key "1" is removed, and the click is consumed.
            G.prefs.edit().remove("1").apply();
            return true;
        }
        // False lets default long-click handling run.
        return false;
    }
}
