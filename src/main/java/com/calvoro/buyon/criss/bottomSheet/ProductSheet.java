/*
 * Shows one item in a bottom sheet and lets the user pick a quantity, add it to the shared cart,
 * toggle it as a favourite, or open an editor when the item belongs to the user's own store. Call
 * bind first with the host activity and the item, because setupDialog reads both. setupDialog
 * builds the view and wires every listener. The listeners read and write the shared state in G:
 * the cart map and the preferences that hold the favourites list and a store id. onDismiss updates
 * the host screen's floating button and recalculates totals in G.
 */
package com.calvoro.buyon.criss.bottomSheet;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.activity.ActivityBase;
import com.calvoro.buyon.criss.activity.ActivityCart;
import com.calvoro.buyon.criss.activity.ActivityCategory;
import com.calvoro.buyon.criss.activity.ActivityDeliveryMan;
import com.calvoro.buyon.criss.activity.ActivityFavorite;
import com.calvoro.buyon.criss.activity.ActivityOrderList;
import com.calvoro.buyon.criss.activity.ActivityStore;
import com.calvoro.buyon.criss.util.PermissionHelper;
import com.calvoro.buyon.criss.util.Utils;
import com.calvoro.buyon.criss.model.UserSettings;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductSheet extends BottomSheetDialogFragment {

    /**
     * Host activity passed to bind; it is used for the permission request, as the fragment manager
     * for the editor sheet, and for checks on the activity type.
     */
    Activity activity;
    /**
     * Item being shown; the same object is placed into G.cartItems on a first add and handed to
     * the editor sheet.
     */
    UserSettings product;

    /*
     * Bottom Sheet Callback
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // Dismissing the fragment when the user swipes the sheet hidden keeps the fragment
            // from outliving its dialog.
            if (newState == 5) { // STATE_HIDDEN
                ProductSheet.this.dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Starts the favourite icon unfilled with tag false, then scans the JSON array of ids stored
     * under preference key "2" (an empty array if missing) and switches to the filled icon with
     * tag true on the first id equal to product.orderId. The click handler reads this Boolean tag
     * to decide between adding and removing, so it must run before any click.
     */
    private void updateFavoriteIcon(Dialog dialog) {
        try {
            ImageView imgFavorite = (ImageView) dialog.findViewById(R.id.imgFav);

            imgFavorite.setImageResource(R.drawable.ic_favorite_border_red_24dp);
            imgFavorite.setTag(false);

            JSONArray array = new JSONArray(G.prefs.getString("2", "[]"));

            for (int i = 0; i < array.length(); i++) {
                if (product.orderId == array.getInt(i)) {
                    imgFavorite.setImageResource(R.drawable.ic_favorite_red_24dp);
                    imgFavorite.setTag(true);
                    break;
                }
            }
        } catch (JSONException e) {
            Log.getStackTraceString(e);
        }
    }

    /**
     * Stores the activity and the item and returns this, so a caller can chain show after it; call
     * it before the dialog is set up.
     */
    public final ProductSheet bind(final Activity activity, UserSettings product) {
        this.activity = activity;
        this.product = product;
        return this;
    }

    /**
     * Inflates the sheet, fills every field from product, and attaches all listeners; each lookup
     * goes through the dialog, so the content view must be set first.
     */
    @Override
    public final void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View view = View.inflate(getContext(), R.layout.bottom_sheet_product, null);

        dialog.setCancelable(true);

        dialog.setContentView(view);
        dialog.show();

        //noinspection ConstantConditions
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams()).getBehavior();
        // Setting the peek height to the full screen height opens the sheet at full height instead
        // of half-collapsed, and the callback closes the fragment when the sheet is hidden.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(bottomSheetCallback);
            ((BottomSheetBehavior) behavior).setPeekHeight(Utils.getScreenHeight());
        }

        ImageView imgProduct = (ImageView) dialog.findViewById(R.id.imgProduct);
        // The image is sized to the screen width with a 6:5 aspect, for example 1080 wide by 900
        // high.
        LinearLayout.LayoutParams productParams = new LinearLayout.LayoutParams(Utils.getScreenWidth(), Utils.getScreenWidth() * 5 / 6);
        imgProduct.setLayoutParams(productParams);
        // The item's email field is handed to Glide as the image source.
        Glide.with(G.appContext).load(product.email).into(imgProduct);

        ((TextView) dialog.findViewById(R.id.txtProductID)).setText(getResources().getString(R.string.product_id) + ": " + Utils.intToPersianDigits(this.product.orderId) + "#");
        ((TextView) dialog.findViewById(R.id.txtBarCode)).setText(getResources().getString(R.string.bar_code) + ": " + Utils.toPersianDigits(this.product.name).replace("null", getString(R.string.dont_have)));

        ((TextView) dialog.findViewById(R.id.txtTitle)).setText(Utils.toPersianDigits(this.product.phone));
        String desc = getString(R.string.sending_time_range) + ": ";
        // When autoAccept is set, the morrow label is placed before the time ranges.
        if (this.product.autoAccept) {
            desc += getActivity().getResources().getString(R.string.morrow) + " ";
        }
        // Strips the outer brackets from the text of workTimes and rewrites the separators. For
        // example "[[8,12],[16,20]]" becomes "[8,12] - [16,20]", and then each remaining comma
        // becomes the until word, giving "[8 until 12] - [16 until 20]".
        desc += this.product.workTimes.toString().substring(1, this.product.workTimes.toString().length() - 1).replace("],[", "] - [")
                .replace(",", " " + getString(R.string.until) + " ");

        desc += "\n" + this.product.address;

        // The shown price is the unit price, which is endHour when notifyNew is set and startHour
        // otherwise; the counter starts at one.
        Utils.setColoredLabel((TextView) dialog.findViewById(R.id.txtDesc), Utils.toPersianDigits(desc), Color.RED);
        ((TextView) dialog.findViewById(R.id.txtPrice)).setText(Utils.formatDigitGroups(Utils.intToPersianDigits(this.product.notifyNew ? this.product.endHour : this.product.startHour)) + " " + getActivity().getResources().getString(R.string.toman));

        ((TextView) dialog.findViewById(R.id.txtFee)).setText(Utils.formatDigitGroups(Utils.intToPersianDigits(this.product.endMinute)) + " " + getActivity().getResources().getString(R.string.toman));

        ((TextView) dialog.findViewById(R.id.txtCounter)).setText(Utils.toPersianDigits("1"));

        // One listener covers both buttons; buttonId is final so the inner class can switch on it.
        for (final int buttonId : new int[]{R.id.btnPlus, R.id.btnMines}) {

            dialog.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The counter text is in Persian digits, so it is converted back before
                    // parsing; the TextView itself is the only store of the quantity.
                    int numWithFix = Integer.parseInt(Utils.convertDigits(((TextView) (dialog.findViewById(R.id.txtCounter)))
                            .getText().toString(), true));
                    switch (buttonId) {
                        case R.id.btnPlus:
                            // pageSize is the upper limit: with a counter of 3 and a pageSize of
                            // 3, pressing plus leaves it at 3. Minus never goes below 1.
                            if (numWithFix < product.pageSize) {
                                numWithFix += 1;
                            }
                            break;
                        case R.id.btnMines:
                            if (numWithFix > 1) {
                                numWithFix -= 1;
                            }
                            break;
                    }
                    ((TextView) (dialog.findViewById(R.id.txtCounter))).setText(Utils.intToPersianDigits(numWithFix));
                    // Set total price
                    ((TextView) dialog.findViewById(R.id.txtPrice)).setText(
                            Utils.formatDigitGroups(Utils.intToPersianDigits(numWithFix * (product.notifyNew ? product.endHour : product.startHour)))
                                    + " " + getActivity().getResources().getString(R.string.toman));
                }
            });

        }
        // Adding to the cart is allowed only when both notifySms and showTips are true.
        dialog.findViewById(R.id.lytAddToCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (product.notifySms && product.showTips) { // Valid item
                    int numWithFix = Integer.parseInt(Utils.convertDigits(((TextView) (dialog.findViewById(R.id.txtCounter)))
                            .getText().toString(), true));
                    // A missing orderId key means the item is not yet in the cart, so the item is
                    // stored with the chosen count in sortOrder.
                    if (G.cartItems.get(product.orderId, null) == null) { // First to cart
                        UserSettings item = product;
                        item.sortOrder = numWithFix;
                        G.cartItems.put(product.orderId, item);
                    } else { // Ordered before
                        UserSettings item = G.cartItems.get(product.orderId);
                        // A repeat add is applied only if the new total stays within pageSize.
                        // With sortOrder 2, a count of 2 and a pageSize of 3, the total would be
                        // 4, so nothing changes, yet the dialog still closes.
                        if (item.sortOrder + numWithFix <= item.pageSize) {
                            item.sortOrder += numWithFix;
                            G.cartItems.put(product.orderId, item);
                        }
                    }
                    dialog.dismiss();
                } else {
                    // showTips decides which message appears: if it is true the product is
                    // reported as missing, otherwise the store is reported as unavailable.
                    G.showLongToast(product.showTips ? R.string.product_not_exist : R.string.store_not_available);
                }
            }
        });

        /*
         * Add to / Remove from Favorite
         */
        updateFavoriteIcon(dialog);
        // A favourite toggle first asks for write-storage permission. When granted, the icon
        // slides left by its own width in 250 ms, turns invisible, and slides back in over 300 ms.
        dialog.findViewById(R.id.imgFav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PermissionHelper.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        TranslateAnimation animFadeOut = new TranslateAnimation(0, -view.getWidth(), 0, 0);
                        final TranslateAnimation animFadeIn = new TranslateAnimation(-view.getWidth(), 0, 0, 0);
                        animFadeOut.setDuration(250);
                        animFadeIn.setDuration(300);
                        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                view.setVisibility(View.INVISIBLE);
                                view.startAnimation(animFadeIn);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        animFadeIn.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The stored list is switched at the start of the slide-in, so the
                                // new icon is set before the view becomes visible again.
                                view.setVisibility(View.VISIBLE);
                                try {
                                    JSONArray array = new JSONArray(G.prefs.getString("2", "[]"));
                                    // A true tag means the item is already a favourite. The array
                                    // is rebuilt without every copy of orderId, the result is
                                    // saved under key "2", and the tag is cleared. Otherwise the
                                    // id is appended and the tag is set.
                                    if ((Boolean) view.getTag()) {
                                        JSONArray arrayReform = new JSONArray();
                                        for (int i = 0; i < array.length(); i++) {
                                            if (array.getInt(i) != product.orderId) {
                                                arrayReform.put(array.getInt(i));
                                            }
                                        }
                                        G.prefs.edit().putString("2", arrayReform.toString()).apply();
                                        ((ImageView) view).setImageResource(R.drawable.ic_favorite_border_red_24dp);
                                        view.setTag(false);
                                    } else {
                                        array.put(product.orderId);
                                        G.prefs.edit().putString("2", array.toString()).apply();
                                        ((ImageView) view).setImageResource(R.drawable.ic_favorite_red_24dp);
                                        view.setTag(true);
                                    }
                                } catch (JSONException e) {
                                    Log.getStackTraceString(e);
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        view.startAnimation(animFadeOut);

                    }

                    @Override
                    public void onDenied() {
                        G.showShortToast(R.string.permission_require_write);
                    }
                });

            }
        });

        /*
         * Edit Bucket if store is mine.
         */
        dialog.findViewById(R.id.imgEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this sheet before opening the editor, so only one sheet is on screen; the
                // host activity must be an AppCompatActivity for the cast below.
                dismiss(); // dismiss current
                StoreEditSheet storeEditSheet = new StoreEditSheet();
                storeEditSheet.activity = activity;
                storeEditSheet.product = product;
                storeEditSheet.show(((AppCompatActivity) activity).getSupportFragmentManager(), storeEditSheet.getTag());
            }
        });
        // Both the edit icon and the bar code are shown only when the int under preference key "6"
        // equals product.storeId; the default of -1 is used when that key is missing.
        dialog.findViewById(R.id.imgEdit).setVisibility(G.prefs.getInt("6", -1) == product.storeId ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.txtBarCode).setVisibility(G.prefs.getInt("6", -1) == product.storeId ? View.VISIBLE : View.GONE);

        /*
         * Disable counter in cart section
         */
        if (activity instanceof ActivityCart || activity instanceof ActivityStore ||  activity instanceof ActivityDeliveryMan) {
            // In the cart, store and delivery screens the sheet is view-only: the quantity
            // controls and the add button are hidden.
            dialog.findViewById(R.id.lytCounter).setVisibility(View.GONE);
            dialog.findViewById(R.id.lytAddToCard).setVisibility(View.GONE);
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The floating button is shown again only on the category, favourite and order-list
        // screens, and only when the cart holds at least one item.
        if (G.cartItems.size() > 0 &&
                (activity instanceof ActivityCategory || activity instanceof ActivityFavorite || activity instanceof ActivityOrderList)) {
            ((ActivityBase) activity).fab.show();
        }
        // Totals are recomputed on every dismissal, because an add may have changed G.cartItems.
        G.calculateTotals();
    }
}
