/*
 * Cart screen built in code: a weighted list of the cart contents above a 48 dp order bar that
 * shows the total. Tapping the bar opens the address step. A result code of 300 from that chain is
 * passed back, so the screens that opened this one can close too.
 */
package com.calvoro.buyon.criss.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.adapter.CartAdapter;
import com.calvoro.buyon.criss.model.UserSettings;
import com.calvoro.buyon.criss.util.Utils;

import java.util.ArrayList;

public class ActivityCart extends ActivityBase {
    public TextView orderLabel;

    /**
     * Copies the cart values into a list in index order, looking up each value by the key at that
     * index, so the adapter gets a plain list.
     */
    private static ArrayList<UserSettings> getCartItems() {
        ArrayList<UserSettings> list = new ArrayList<>();
        for (int i = 0; i < G.cartItems.size(); i++) {
            int productId = G.cartItems.keyAt(i);
            list.add(G.cartItems.get(productId));
        }
        return list;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final ListView listViewCart = new ListView(this);
        listViewCart.setDivider(null);
        // A height of 0 with weight 1 lets the list take all the height left above the fixed order
        // bar.
        listViewCart.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
        listViewCart.setAdapter(new CartAdapter(this, getCartItems()));
        LinearLayout llOrdr = new LinearLayout(this);
        llOrdr.setLayoutParams(new LinearLayout.LayoutParams(-1, Utils.dpToPx(48)));
        llOrdr.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        llOrdr.setGravity(Gravity.CENTER);
        orderLabel = new TextView(this);
        orderLabel.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        orderLabel.setText(R.string.order_process);
        orderLabel.setTextColor(Color.WHITE);
        orderLabel.setTypeface(orderLabel.getTypeface(), Typeface.BOLD);
        orderLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_keyboard_arrow_left_white_24dp, 0, 0, 0);
        // Replaces the plain label set above with one that adds the first element of the totals
        // array in Persian digits, followed by the currency word.
        orderLabel.setText(getResources().getString(R.string.order_process) + " (" + Utils.toPersianDigits(Utils.intToPersianDigits(G.calculateTotals()[0])) + " " + getResources().getString(R.string.toman) + ")");
        llOrdr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivityForResult(new Intent(getBaseContext(), ActivityAddress.class), 300);
            }
        });
        // Closes the cart once the list has no items left.
        listViewCart.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View view, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9) {
                // This check runs on every layout pass, so once a pass finds no rows the activity
                // finishes.
                if (listViewCart.getChildCount() == 0) {
                    finish();
                }
            }
        });
        linearLayout.addView(listViewCart);
        llOrdr.addView(orderLabel);
        linearLayout.addView(llOrdr);
        setContentView(linearLayout);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 300 means a later step wants the whole chain closed; it is forwarded to this
        // activity's caller, and then this screen finishes.
        if (resultCode == 300) {
            setResult(300, new Intent());
            finish();
        }
    }
}
