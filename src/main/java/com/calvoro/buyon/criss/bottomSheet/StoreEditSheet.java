/*
 * Builds a bottom sheet dialog that shows one UserSettings record and lets the user edit its
 * price, discount, quantity, limit and availability before posting the changes to the server.
 * setupDialog builds the view tree through buildEditLayout and then attaches sheetCallback to the
 * sheet's BottomSheetBehavior. The save button checks the inputs, copies the field texts into an
 * array on the UI thread, and then sends an encrypted edit_product request from a background
 * thread. The canSave flag is shared between the click handler and that thread so only one request
 * runs at a time. A successful reply dismisses the sheet through the main handler.
 */
package com.calvoro.buyon.criss.bottomSheet;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.model.UserSettings;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class StoreEditSheet extends BottomSheetDialogFragment {

    /**
     * Context for every view built here; it must be non-null before setupDialog runs.
     */
    Activity activity;
    /**
     * Record being edited: its fields seed the header rows, the four inputs and the three
     * checkboxes, and its orderId is sent as the id.
     */
    UserSettings product;
    boolean canSave = true;

    /**
     * Dismisses the fragment once the sheet is swiped to STATE_HIDDEN, so a hidden sheet does not
     * leave the fragment in place; slide progress is ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int i) {
            if (i == BottomSheetBehavior.STATE_HIDDEN) {
                StoreEditSheet.this.dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Builds the whole form in code: image, info rows, four labelled numeric inputs, discount
     * checkbox, the available/unavailable pair and the save button. Views are created first and
     * attached near the end, so the order of the addView calls at the bottom sets the on-screen
     * order.
     */
    private LinearLayout buildEditLayout() {
        LinearLayout wrapperLayout = new LinearLayout(activity);
        wrapperLayout.setOrientation(LinearLayout.VERTICAL);
        wrapperLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // padd is 24 dp in pixels, a base unit for all spacing below; the wrapper uses a third of
        // it on every side.
        int padd = Utils.dpToPx(24);
        wrapperLayout.setPadding(padd / 3, padd / 3, padd / 3, padd / 3);

        ImageView imageView = new ImageView(activity);
        // Square image a third of the screen width on each side.
        LayoutParams imgParam = new LayoutParams(Utils.getScreenWidth() / 3, Utils.getScreenWidth() / 3);
        imageView.setLayoutParams(imgParam);
        // Whatever product.email holds is handed to Glide as the image source.
        Glide.with(G.appContext).load(product.email).into(imageView);

        // orderId is turned into a string here so that each row can be matched by its text in the
        // loop below.
        String[] datas = new String[]{product.orderId + "", product.name, product.phone, product.address};

        for (String rowName : datas) {

            TextView textView = new TextView(activity);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // Only the row whose text equals product.phone is centered; all other rows are
            // right-aligned.
            textView.setGravity(rowName.equals(product.phone) ? Gravity.CENTER : Gravity.RIGHT);
            String sum;
            // Branches are chosen by string equality, not position, so a row whose text equals the
            // orderId string gets the product id label even if it came from another field. For
            // example, with orderId 42 and name "42", both rows read as product id.
            if (rowName.equals(product.orderId + "")) {
                sum = getResources().getString(R.string.product_id) + ": " + Utils.intToPersianDigits(product.orderId) + "#";
            } else if (rowName.equals(product.name)) {
                // Any literal "null" in the digit-converted name is swapped for the dont_have
                // string.
                sum = getResources().getString(R.string.bar_code) + ": " + Utils.toPersianDigits(product.name).replace("null", getString(R.string.dont_have));
            } else
                sum = rowName;
            textView.setText(sum);

            wrapperLayout.addView(textView);

        }

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        AppCompatEditText editPrice = new AppCompatEditText(new ContextThemeWrapper(activity, R.style.MyEditText_Red));
        AppCompatEditText editDiscPrice = new AppCompatEditText(new ContextThemeWrapper(activity, R.style.MyEditText_Red));
        AppCompatEditText editQuantity = new AppCompatEditText(new ContextThemeWrapper(activity, R.style.MyEditText_Red));
        AppCompatEditText editCardLimit = new AppCompatEditText(new ContextThemeWrapper(activity, R.style.MyEditText_Red));
        // The four inputs share one setup loop; identity checks against each variable pick the
        // per-field hint, text, label and formatting.
        AppCompatEditText[] editTexts = new AppCompatEditText[]{editPrice, editDiscPrice, editQuantity, editCardLimit};
        for (AppCompatEditText editText : editTexts) {
            LinearLayout layout2 = new LinearLayout(activity);
            TextView textView = new TextView(activity);
            // Weight 1 with zero width makes the label and the input split the row evenly.
            textView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            textView.setGravity(Gravity.CENTER);
            editText.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
            // At most 8 characters, counting every character in the field.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            editText.setTextAppearance(activity, android.R.style.TextAppearance_Small);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Accepts ASCII digits, the minus sign and Persian digits, so both digit sets can be
            // typed.
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789-۰۱۲۳۴۵۶۷۸۹"));
            editText.setPadding(padd * 2, padd / 2, padd * 2, padd / 2);
            editText.setHintTextColor(Color.LTGRAY);
            editText.setTypeface(Typeface.DEFAULT);
            editText.setGravity(Gravity.CENTER);
            editText.setHint("۰۹۱۲۳۴۵۶۷۸۹");
            editText.setSingleLine(true);
            // Hint and text both start from the stored value. Price and discount go through
            // formatDigitGroups, while quantity and card limit are plain numbers.
            editText.setHint(editText == editPrice ? Utils.formatDigitGroups(Utils.intToPersianDigits(product.startHour)) : editText == editDiscPrice ? Utils.formatDigitGroups(Utils.intToPersianDigits(product.endHour)) : editText == editQuantity ? Utils.intToPersianDigits(product.retryLimit) : Utils.intToPersianDigits(product.minRating));
            editText.setText(editText == editPrice ? Utils.formatDigitGroups(Utils.intToPersianDigits(product.startHour)) : editText == editDiscPrice ? Utils.formatDigitGroups(Utils.intToPersianDigits(product.endHour)) : editText == editQuantity ? Utils.intToPersianDigits(product.retryLimit) : Utils.intToPersianDigits(product.minRating));
            textView.setText(editText == editPrice ? R.string.product_selling_price : editText == editDiscPrice ? R.string.product_discount_price : editText == editQuantity ? R.string.product_quantity : R.string.product_card_limit);
            // The second argument is true for price, discount and card limit and false only for
            // quantity.
            Utils.addNumberFormatting(editText, editText != editQuantity);
            // The input goes in before the label, so the label is child 1 of each row; the enable
            // toggling of the discount label depends on that index.
            layout2.addView(editText);
            layout2.addView(textView);
            linearLayout.addView(layout2);
        }

        AppCompatCheckBox chkHaveDisc = new AppCompatCheckBox(activity);
        chkHaveDisc.setLayoutParams(new LayoutParams(-2, Utils.dpToPx(48)));
        chkHaveDisc.setGravity(Gravity.CENTER);
        chkHaveDisc.setTypeface(chkHaveDisc.getTypeface(), Typeface.BOLD);
        chkHaveDisc.setText(R.string.discount_for_product);
        // The discount checkbox starts from product.notifyNew and gates whether the discount input
        // is enabled.
        chkHaveDisc.setChecked(product.notifyNew);

        editDiscPrice.setEnabled(chkHaveDisc.isChecked());

        // the label next to the discount field follows its enabled state
        ((LinearLayout) editDiscPrice.getParent()).getChildAt(1).setEnabled(chkHaveDisc.isChecked());

        LinearLayout layoutAvailable = new LinearLayout(activity);
        layoutAvailable.setLayoutParams(new LayoutParams(-1, padd * 2));
        layoutAvailable.setGravity(Gravity.CENTER);

        final AppCompatCheckBox chkZero = new AppCompatCheckBox(activity);
        chkZero.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
        chkZero.setTextColor(activity.getResources().getColor(R.color.green));
        chkZero.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        chkZero.setGravity(Gravity.CENTER);
        chkZero.setText(R.string.available);
        // chkZero (available) and checkOne (unavailable) start as opposites from
        // product.notifySms, and the click handlers below keep exactly one of them checked.
        chkZero.setChecked(product.notifySms);

        final AppCompatCheckBox checkOne = new AppCompatCheckBox(activity);
        checkOne.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
        checkOne.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        checkOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        checkOne.setGravity(Gravity.CENTER);
        checkOne.setText(R.string.unavailable);
        checkOne.setChecked(!product.notifySms);

        // A click always leaves the tapped box checked and clears the other, so tapping a checked
        // box does not uncheck it.
        checkOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkOne.setChecked(true);
                chkZero.setChecked(false);
            }
        });

        chkZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chkZero.setChecked(true);
                checkOne.setChecked(false);
            }
        });

        // Re-reads the checkbox after its own toggle and enables or disables the discount input
        // and its label together.
        chkHaveDisc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDiscPrice.setEnabled(chkHaveDisc.isChecked());
                ((LinearLayout) editDiscPrice.getParent()).getChildAt(1).setEnabled(chkHaveDisc.isChecked());
            }
        });

        // Borderless button built with a themed context.
        AppCompatButton btnOk = new AppCompatButton(new ContextThemeWrapper(activity, R.style.BtnRedNoBorder), null, android.R.attr.borderlessButtonStyle);
        LayoutParams layoutParams1 = new LayoutParams(padd * 5, -2);
        btnOk.setLayoutParams(layoutParams1);
        btnOk.setTextAppearance(activity, android.R.style.TextAppearance_Small);
        btnOk.setTextColor(getResources().getColor(R.color.colorPrimary));
        btnOk.setText(R.string.record_changes);
        btnOk.setTypeface(Typeface.SERIF);
        btnOk.setGravity(Gravity.CENTER);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Price and quantity must be non-empty, and the discount must be non-empty only
                // while its box is checked; the card limit is not checked. When a check fails,
                // control falls through to the check_require_data toast at the end.
                if (!editPrice.getText().toString().isEmpty() && (!chkHaveDisc.isChecked() || !editDiscPrice.getText().toString().isEmpty()) && !editQuantity.getText().toString().isEmpty()) {
                    // Dots are stripped and the digits normalized by Utils.convertDigits before
                    // parsing, so formatted input is parsed as a plain integer.
                    int _price = Integer.parseInt(Utils.convertDigits(editPrice.getText().toString().replace(".", ""), true));
                    // an empty discount field is allowed when no discount is set
                    int _disc = !chkHaveDisc.isChecked() || editDiscPrice.getText().toString().isEmpty() ? Integer.MIN_VALUE
                            : Integer.parseInt(Utils.convertDigits(editDiscPrice.getText().toString().replace(".", ""), true));
                    // A discount equal to or above the price is rejected, e.g. price 5000 with
                    // discount 5000 shows the warning. An empty discount becomes
                    // Integer.MIN_VALUE, so it never blocks, and so does one whose box is unchecked.
                    if (_price <= _disc) {
                        G.showShortToast(R.string.warning_price_free);
                        return;
                    }
                    // canSave is true only while no request is in flight. It is cleared here before
                    // the thread starts and set back in both the success and error paths, so a
                    // second tap during a request does nothing.
                    if (canSave) {
                        canSave = false;
                        // Field texts are read on the UI thread before the thread starts. The
                        // array order (id, price, discount, have_discount, available, quantity,
                        // limit) must match the indices used by the builder below. The discount
                        // text is sent even when its box is unchecked, and the card limit may be
                        // an empty string.
                        final String[] newData = new String[]{product.orderId + "", Utils.convertDigits(editPrice.getText().toString().replace(".", ""), true), Utils.convertDigits(editDiscPrice.getText().toString().replace(".", ""), true), chkHaveDisc.isChecked() ? "1" : "0", chkZero.isChecked() ? "1" : "0", Utils.convertDigits(editQuantity.getText().toString().replace(".", ""), true), Utils.convertDigits(editCardLimit.getText().toString().replace(".", ""), true)};
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The preference keys and defaults are passed through as
                                    // stored, "0" for the string and 0 for the int.
                                    RequestBuilder builder = new RequestBuilder()
                                            .addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString())
                                            .putString("action", "edit_product")
                                            .putString("city_id", G.prefs.getString("11", "0"))
                                            .putString("storemanager_id", G.prefs.getInt("10", 0) + "")
                                            .putString("id", newData[0])
                                            .putString("price", newData[1])
                                            .putString("discount", newData[2])
                                            .putString("have_discount", newData[3])
                                            .putString("available", newData[4])
                                            .putString("quantity", newData[5])
                                            .putString("product_limit", newData[6]);
                                    // Blocking POST with a 30-second timeout. Only vCode goes in
                                    // plain form; the other fields travel encrypted in the wtf
                                    // parameter. The reply is parsed as HTML and its body text is
                                    // taken, which must be a JSON object with msg and status.
                                    String json = Jsoup.connect(ApiUrls.apiUrl)
                                            .method(Connection.Method.POST)
                                            .validateTLSCertificates(true)
                                            .timeout(30 * 1000)
                                            .followRedirects(true)
                                            .data("vCode", Utils.getVersionCodeString())
                                            .data("wtf", builder.toEncryptedString())
                                            .execute()
                                            .parse()
                                            .body()
                                            .text();
                                    JSONObject status = new JSONObject(json);
                                    // The server message is shown whether the edit succeeded or
                                    // not.
                                    G.showToast(status.getString("msg"), true);
                                    if (status.getBoolean("status")) {
                                        // Dismissal is posted to the main handler because this
                                        // code runs on the worker thread.
                                        G.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                StoreEditSheet.this.dismiss();
                                            }
                                        });
                                    }
                                    canSave = true;
                                } catch (Exception e) {
                                    // Any failure resets canSave and shows connection_error,
                                    // whether it comes from the network, from parsing or from a
                                    // missing JSON key, so the user can tap again.
                                    canSave = true;
                                    Log.getStackTraceString(e);
                                    G.showShortToast(R.string.connection_error);
                                }
                            }
                        }).start();
                        // Both returns skip the missing-data toast; when a request is already
                        // running, the tap is dropped silently.
                        return;
                    }
                    return;
                }
                G.showShortToast(R.string.check_require_data);
            }
        });
        // Index 0 puts the image above the info rows that were added earlier.
        wrapperLayout.addView(imageView, 0);
        wrapperLayout.addView(linearLayout);
        wrapperLayout.addView(chkHaveDisc);
        layoutAvailable.addView(checkOne);
        layoutAvailable.addView(chkZero);
        wrapperLayout.addView(layoutAvailable);
        wrapperLayout.addView(btnOk);
        return wrapperLayout;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        LinearLayout layout = new LinearLayout(activity);
        layout.setBackgroundColor(Color.parseColor("#EEEEEE"));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams mainLayoutParams = new LayoutParams(-1, -1);
        layout.setLayoutParams(mainLayoutParams);
        layout.addView(buildEditLayout());
        dialog.setCancelable(true);
        dialog.setContentView(layout);
        dialog.show();
        View parent = (View) layout.getParent();
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) parent.getLayoutParams()).getBehavior();
        // Peek height equal to the screen height opens the sheet at full height instead of
        // half-collapsed, and the callback ties hiding to dismissal.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);
            ((BottomSheetBehavior) behavior).setPeekHeight(Utils.getScreenHeight());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
