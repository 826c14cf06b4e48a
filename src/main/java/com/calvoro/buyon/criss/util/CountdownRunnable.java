/*
 * Counts down the seconds held in a TextView's tag. It redraws the cancel-order label once a
 * second through the main handler, then hides the view at zero.
 */
package com.calvoro.buyon.criss.util;

import android.view.View;
import android.widget.TextView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;

public class CountdownRunnable implements Runnable {

    final TextView view;

    public CountdownRunnable(TextView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // The tag must already hold an integer. For example, tag 2 shows 2, then 1, then 0, and
        // the view is hidden in the same run that shows 0.
        int tag = Integer.parseInt(view.getTag().toString());
        view.setText(G.appContext.getResources().getString(R.string.cancel_order) + " " +
                Utils.intToPersianDigits(tag));
        if (tag > 0) {
            G.mainHandler.postDelayed(this, 1000);
            view.setTag(--tag);
        } else if (tag <= 0) {
            view.setVisibility(View.GONE);
        }
    }
}
