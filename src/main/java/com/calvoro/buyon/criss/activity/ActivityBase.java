/*
 * Base activity for the app's screens: it builds an optional cart button, lets a drawer take the
 * back key, passes permission results to PermissionHelper, and turns voice or scan results into a
 * search screen. Subclasses must call setupFab before the button exists; onResume checks fab for
 * null, so screens without it skip the cart logic. The cart button and both result handlers open
 * their next screen with request code 300.
 */
package com.calvoro.buyon.criss.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.customUI.fab.FloatingActionButton;
import com.calvoro.buyon.criss.util.PermissionHelper;

import java.util.ArrayList;

public class ActivityBase extends AppCompatActivity {
    /**
     * Null until setupFab runs; onResume only touches it after a null check.
     */
    public FloatingActionButton fab;
    /**
     * Never assigned here; subclasses set it. While it is null, back falls through to the default
     * behaviour.
     */
    public DrawerLayout drawerLayout;
    public int mode = 2;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the cart button pinned to the bottom end corner and starts it hidden; onResume
     * decides when it appears.
     */
    public final void setupFab() {
        com.calvoro.buyon.criss.customUI.fab.FloatingActionButton.Builder builder = new FloatingActionButton.Builder(this);
        builder.drawableResId = R.drawable.ic_shopping_cart_white_24dp;
        builder.color = getResources().getColor(R.color.colorPrimary);
        builder.gravity = Gravity.END | Gravity.BOTTOM;
        fab = builder.withMargins().build();
        fab.setTag(true);
        fab.setVisibility(View.GONE);
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the cart with request code 300; ActivityCart returns result code 300 when
                // a later step asks the whole chain to close.
                startActivityForResult(new Intent(getBaseContext(), ActivityCart.class), 300);
            }
        });
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                // A long press empties the cart and hides the button, with no confirmation.
                G.cartItems.clear();
                fab.hide();
                return true;
            }
        });
    }

    // Closes an open drawer; when none is open, opens the end drawer.
    public void onBackPressed() {
        // flag stays false only when there is no drawer, so with a drawer present the back key
        // only toggles drawers and never reaches the default handling.
        boolean flag;
        if (drawerLayout == null) {
            flag = false;
        } else {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
                flag = true;
            } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
                flag = true;
            } else {
                drawerLayout.openDrawer(Gravity.END);
                flag = true;
            }
        }
        if (!flag) {
            super.onBackPressed();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionHelper sees the grant array before the framework's own dispatch.
        PermissionHelper.dispatchResult(requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onResume() {
        super.onResume();
        if (fab != null) {
            if (G.cartItems.size() > 0) {
                // Shows the button after 750 ms, and only if the right drawer is not open at that
                // moment, so it does not appear over an open drawer.
                G.mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (drawerLayout == null) {
                            fab.show();
                        } else if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                            fab.show();
                        }
                    }
                }, 750);
            } else {
                // Hides the button on return when the cart is empty, for example after a long
                // press cleared it.
                fab.hide();
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            switch (requestCode) {
                case 200:
                    if (resultCode == Activity.RESULT_OK) {
                        // These are speech recognizer matches; only the first, top-ranked match is
                        // used as the query.
                        ArrayList<String> results = data.getStringArrayListExtra("android.speech.extra.RESULTS");
                        G.showToast(results.get(0));
                        startActivityForResult(new Intent(getBaseContext(), ActivityCategory.class).putExtra("107", results.get(0)), 300);
                        // This break sits inside the OK branch; a cancelled recognition falls
                        // through to the outer break and does nothing.
                        break;
                    }
                    break;
                case 202:
                    // Unlike the speech case, there is no result-code check here; any non-null
                    // data is used.
                    String contents = data.getStringExtra("SCAN_RESULT");
                    G.showToast(contents);
                    startActivityForResult(new Intent(getBaseContext(), ActivityCategory.class).putExtra("107", contents), 300);
                    break;
            }

        }
    }

}
