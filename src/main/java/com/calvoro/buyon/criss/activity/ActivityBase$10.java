package com.calvoro.buyon.criss.activity;

import android.support.v4.widget.DrawerLayout;

import com.calvoro.buyon.criss.G;

final class ActivityBase$10 implements DrawerLayout.c {
    final ActivityBase activity;

    ActivityBase$10(ActivityBase activityBase) {
        this.activity = activityBase;
    }

    @Override
    public final void a() {
        this.activity.fab.hide();
    }

    @Override
    public final void b() {
        // Same rule as onResume: the button only shows for a non-empty cart.
        if (G.cartItems.size() > 0) {
            this.activity.fab.show();
        }
    }
}
