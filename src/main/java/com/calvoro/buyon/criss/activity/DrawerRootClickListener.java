/*
 * An empty click handler that keeps its activity; attaching it makes a view clickable, so taps on
 * that view stop there.
 */
package com.calvoro.buyon.criss.activity;

import android.view.View;

final class DrawerRootClickListener implements View.OnClickListener {
    final ActivityBase activity;

    DrawerRootClickListener(ActivityBase activityBase) {
        this.activity = activityBase;
    }

    /**
     * The click is consumed and does nothing.
     */
    public final void onClick(View view) {
    }
}
