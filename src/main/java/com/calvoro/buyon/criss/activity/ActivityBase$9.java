package com.calvoro.buyon.criss.activity;

import android.view.View;

final class ActivityBase$9 implements View.OnClickListener {
    final ActivityBase activity;

    ActivityBase$9(ActivityBase activityBase) {
        this.activity = activityBase;
    }

    /**
     * The click is consumed and does nothing.
     */
    public final void onClick(View view) {
    }
}
