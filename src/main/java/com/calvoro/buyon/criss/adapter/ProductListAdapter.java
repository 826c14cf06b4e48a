/*
 * Fills a list of products from UserSettings records using the adapter_product layout. getView
 * reuses rows through a ProductViewHolder stored in the view's tag. It sizes the image as a square
 * based on the screen width and the activity's column mode, and switches between struck-through
 * and plain price display. It also fades unavailable rows and loads the image with Glide from
 * product.email. A tap opens a ProductSheet for the record. A long press sends a barcode-search
 * intent when prefs contain key "7" or "6". The activity is held in a static field, so the most
 * recently constructed adapter sets it for every instance and for the holder's static helper.
 */
package com.calvoro.buyon.criss.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.activity.ActivityBase;
import com.calvoro.buyon.criss.bottomSheet.ProductSheet;
import com.calvoro.buyon.criss.model.UserSettings;
import com.calvoro.buyon.criss.util.Utils;

import java.util.ArrayList;

import android.support.v7.app.AppCompatActivity;

public final class ProductListAdapter extends ArrayAdapter<UserSettings> {

    private int selectedIndex = -1;
    /**
     * The code casts this to ActivityBase for mode and to AppCompatActivity for its fragment
     * manager, so it must be both.
     */
    static Activity activity;

    public ProductListAdapter(Activity activity, ArrayList<UserSettings> arrayList) {
        // The layout id is passed to the superclass, but getView inflates the same layout itself
        // with the parent's context.
        super(G.appContext, R.layout.adapter_product, arrayList);
        ProductListAdapter.activity = activity;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {

        final UserSettings product = getItem(i);

        ProductViewHolder productViewHolder;
        // A recycled row keeps its earlier visibility, text and paint flags, so every branch below
        // sets each of them again.
        if (view == null) {
            view = LayoutInflater.from(
                    viewGroup.getContext()).inflate(R.layout.adapter_product, null);
            productViewHolder = new ProductViewHolder(view);
            view.setTag(productViewHolder);
        } else {
            productViewHolder = (ProductViewHolder) view.getTag();
        }

        // Square image whose side is the screen width divided by mode, using integer
        // division. For example, 1080 / 3 gives 360 px. A mode of 0 throws
        // ArithmeticException.
        productViewHolder.image
                .setLayoutParams(new LinearLayout.LayoutParams(Utils.getScreenWidth()
                        / ((ActivityBase) activity).mode, Utils.getScreenWidth()
                        / ((ActivityBase) activity).mode));

        // The discount view appears only for records with notifyNew set.
        productViewHolder.discount.setVisibility(product.notifyNew ? View.VISIBLE : View.GONE);

        // My item
        productViewHolder.quantity
                .setVisibility(G.prefs.getInt("6", -1) == product.storeId ? View.VISIBLE
                        : View.GONE);

        // prices
        if (product.notifyNew) {
            // With notifyNew set, price shows startHour with grouped Persian digits and no unit.
            // The discount view shows endHour followed by the toman string.
            productViewHolder.price.setText(Utils.formatDigitGroups(Utils
                    .intToPersianDigits(product.startHour)));
            // ORing in the flag adds the strike-through to the old price.
            productViewHolder.price
                    .setPaintFlags(productViewHolder.price.getPaintFlags()
                            | Paint.STRIKE_THRU_TEXT_FLAG);

            productViewHolder.discount.setText(Utils.formatDigitGroups(Utils
                    .intToPersianDigits(product.endHour))
                    + " "
                    + G.appContext.getResources().getString(R.string.toman));
        } else {
            // Without notifyNew, notifySms decides between startHour with the toman unit and the
            // unavailable string.
            productViewHolder.price
                    .setText(product.notifySms ? Utils.formatDigitGroups(Utils.intToPersianDigits(product.startHour))
                            + " "
                            + G.appContext.getResources().getString(R.string.toman)
                            : activity.getResources().getString(R.string.unavailable));
            // Clearing the flag with AND-NOT removes any strike-through left from an earlier use
            // of this recycled row.
            productViewHolder.price
                    .setPaintFlags(productViewHolder.price.getPaintFlags()
                            & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        }

        // quantity
        productViewHolder.quantity.setText(Utils
                .toPersianDigits(G.appContext
                        .getString(R.string.fee)
                        + ": "
                        + Utils.formatDigitGroups("" + product.endMinute)
                        + " "
                        + G.appContext
                        .getString(R.string.unit)
                        + ": "
                        + product.retryLimit
                        + " "
                        + G.appContext
                        .getString(R.string.limit)
                        + ": "
                        + product.pageSize
                        + " "
                        + (product.minRating > 0 ? "(" + product.minRating + ")"
                        : "")));

        // availability
        productViewHolder.baseLayout.setAlpha(product.notifySms ? 1f : 0.25f);

        // image
        Glide
                .with(G.appContext)
                .load(product.email)
                .into(productViewHolder.image);
        // title
        productViewHolder.title.setText(Utils.toPersianDigits(product.phone));

        // bind returns the sheet, which is then shown under its own tag.
        productViewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                final UserSettings setting = product;
                ProductSheet
                        productSheet =
                        new ProductSheet()
                                .bind(activity, setting);
                productSheet.show(((AppCompatActivity) activity).getSupportFragmentManager(),
                        productSheet.getTag());
            }
        });
        // Returning false when no search is launched leaves the long press unconsumed.
        productViewHolder.mainLayout
                .setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public final boolean onLongClick(View view) {
                        return ProductViewHolder.launchBarcodeSearch(product);
                    }
                });
        return view;
    }


    static final class ProductViewHolder {
        public ImageView image;
        public TextView discount;
        public TextView price;
        public TextView title;
        public TextView quantity;
        public LinearLayout mainLayout;
        public LinearLayout baseLayout;

        /**
         * Runs only when prefs contain key "7" or "6". It sends an explicit intent limited to one
         * package, with product.name as the BARCODE extra. If no activity handles it, the method
         * shows the check toast and returns false. Other exceptions are not caught.
         */
        static boolean launchBarcodeSearch(UserSettings product) {
            if (G.prefs.contains("7")
                    || G.prefs.contains("6")) {
                try {
                    Intent intent = new Intent(
                            "com.example.barcode.SEARCH_BARCODE");
                    intent.putExtra("BARCODE", product.name);
                    intent.setPackage("com.example.barcode");
                    activity.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    G.showShortToast(R.string.check);
                    Log.getStackTraceString(e);
                }
            }
            return false;
        }

        public ProductViewHolder(View view) {
            this.quantity = view.findViewById(R.id.txtQuantity);
            title = view.findViewById(R.id.txtTitle);
            this.price = view.findViewById(R.id.txtPrice);
            this.discount = view.findViewById(R.id.txtDiscount);
            this.image = view.findViewById(R.id.imgProduct);
            this.mainLayout = view.findViewById(R.id.lytMain);
            this.baseLayout = view.findViewById(R.id.lytBase);

            // Marks the title as selected, which a TextView needs before marquee scrolling can
            // run, if the layout turns it on.
            this.title.setSelected(true);
        }
    }
}
