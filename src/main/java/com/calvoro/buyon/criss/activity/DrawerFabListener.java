/*
 * Keeps the activity's floating action button out of the drawer's way. The button is hidden once
 * the drawer finishes opening. On close it is shown again, but only while G.cartItems holds at
 * least one item.
 */
package com.calvoro.buyon.criss.activity;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.calvoro.buyon.criss.G;

final class DrawerFabListener extends DrawerLayout.SimpleDrawerListener {
    final ActivityBase activity;

    DrawerFabListener(ActivityBase activityBase) {
        this.activity = activityBase;
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        this.activity.fab.hide();
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
        // Same rule as onResume: the button only shows for a non-empty cart.
        if (G.cartItems.size() > 0) {
            this.activity.fab.show();
        }
    }
}
