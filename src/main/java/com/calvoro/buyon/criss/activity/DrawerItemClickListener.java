/*
 * Routes taps on the navigation drawer's rows to their targets. Each row gets its own instance
 * carrying that row's id, and onClick opens the matching screen, external link or share sheet.
 * Some screens are started for a result (codes 300 and 301), so their answers arrive in the
 * activity's onActivityResult. The search row builds a dialog in code with a query field, a
 * speech/search button and a barcode-scan button. A text watcher switches the first button between
 * speech and search and hides scanning while text is present. Speech results return as request 200
 * and scan results as 202, while a typed query opens ActivityCategory with the text in extra
 * "107".
 */
package com.calvoro.buyon.criss.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.util.ShareHelper;
import com.calvoro.buyon.criss.util.Utils;

/**
 * Picks its action from the id captured at construction, not from the clicked view. Return and
 * break both end the method.
 */
final class DrawerItemClickListener implements View.OnClickListener {
    /**
     * Owning activity; every screen, dialog and result request below is launched from it.
     */
    final ActivityBase activity;
    /**
     * Must be one of the R.id.lyt* ids in the switch; the switch has no default branch, so any
     * other id makes onClick do nothing.
     */
    final int viewId;

    DrawerItemClickListener(ActivityBase activityBase, int i) {
        this.activity = activityBase;
        this.viewId = i;
    }

    /**
     * The deprecated calls are the two-argument setTextAppearance and the one-argument getColor
     * used when styling the dialog buttons.
     */
    @SuppressWarnings("deprecation")
    public final void onClick(View view) {
        // Final at method scope so the anonymous button listener below can dismiss it; only the
        // search branch assigns it.
        final Dialog dialog;
        switch (this.viewId) {
            case R.id.lytAddress:
                // Extra "104" is true here; AddressTest.drawerOpensListReadOnly shows that the
                // list opened from this row has hidden selection boxes and no order bar.
                this.activity.startActivity(new Intent(this.activity.getBaseContext(), ActivityAddress.class)
                        .putExtra("104", true));
                return;
            case R.id.lytCity:
                // Request 301; the chosen place comes back through the activity's
                // onActivityResult.
                this.activity.startActivityForResult(new Intent(this.activity.getBaseContext(), ActivityPlace.class), 301);
                return;
            case R.id.lytExit:
                // Clears the cart before closing so it isn't kept.
                G.cartItems.clear();
                activity.finish();
                return;
            case R.id.lytFAQ:
                activity.startActivity(new Intent(activity.getBaseContext(), ActivityFAQ.class));
                break;
            case R.id.lytFavorite:
                // Request 300, the same code the typed search uses below, so both results arrive
                // under one request code.
                activity.startActivityForResult(new Intent(activity.getBaseContext(), ActivityFavorite.class), 300);
                break;
            case R.id.lytInstagram:
                Utils.openLink("https://www.instagram.com/example_shop/");
                break;
            case R.id.lytLogin:
                // "7" is checked before "6", so if both keys exist the delivery screen wins.
                if (G.prefs.contains("7")) {
                    this.activity.startActivity(new Intent(this.activity.getBaseContext(), ActivityDeliveryMan.class));
                } else if (G.prefs.contains("6")) {
                    this.activity.startActivity(new Intent(this.activity.getBaseContext(), ActivityStore.class));
                } else {
                    this.activity.startActivity(new Intent(this.activity.getBaseContext(), ActivityDeliveryManLogin.class));
                }
                return;
            case R.id.lytOrders:
                this.activity.startActivity(new Intent(this.activity.getBaseContext(), ActivityOrderList.class));
                return;
            case R.id.lytShareApp:
                // shareApk picks the helper; otherwise a plain-text share with shareUrl is sent.
                if (G.appConfig.shareApk) {
                    ShareHelper.shareApk(activity);
                    return;
                }
                String subject = activity.getResources().getString(R.string.buyon_share_subject);
                // The shared body reads as the store name, a colon, a newline and then
                // G.appConfig.shareUrl.
                String shareText = activity.getResources().getString(R.string.buyon_online_store) + ":\n" + G.appConfig.shareUrl;
                String chooserTitle = activity.getResources().getString(R.string.buyon_online_store);
                // A plain ACTION_SEND text intent wrapped in a chooser titled with the store name,
                // so the user picks the target app each time.
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                activity.startActivity(Intent.createChooser(shareIntent, chooserTitle));
                return;
            case R.id.lytSpeech:
                // The search dialog is built entirely in code: a vertical column holding the query
                // field, then the speech/search button, then the scan button.
                LinearLayout linearLayout = new LinearLayout(activity);
                // The dialog is 3/4 of the screen wide, and each field half. For example, 1080 px
                // gives 810 and 540.
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams((Utils.getScreenWidth() / 4) * 3, -2));
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // Sets 24 dp of padding on three sides and half of that at the bottom, converted
                // to pixels for the density; at 3 px per dp that is 72 px with 36 px at the
                // bottom.
                int padding = Utils.dpToPx(24);
                linearLayout.setPadding(padding, padding, padding, padding / 2);
                linearLayout.setGravity(17);
                final AppCompatEditText appCompatEditText = new AppCompatEditText(new ContextThemeWrapper(activity, R.style.MyEditText_Red));
                // Queries are cut at 32 characters.
                appCompatEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
                // The field and both buttons are half the screen wide, inside a column three
                // quarters wide.
                appCompatEditText.setLayoutParams(new LinearLayout.LayoutParams(Utils.getScreenWidth() / 2, -2));
                appCompatEditText.setHint(R.string.text_search);
                appCompatEditText.setTextSize(2, 12.0f);
                appCompatEditText.setGravity(17);
                appCompatEditText.setTypeface(Typeface.DEFAULT);
                appCompatEditText.setSingleLine(true);
                // Set before the text watcher is attached, so clearing the field does not change
                // the buttons.
                appCompatEditText.setText("");
                final AppCompatButton appCompatButton = new AppCompatButton(new ContextThemeWrapper(activity, R.style.BtnRedNoBorder), null, Integer.valueOf(android.R.attr.borderlessButtonStyle));
                final AppCompatButton appCompatButton2 = new AppCompatButton(new ContextThemeWrapper(activity, R.style.BtnRedNoBorder), null, Integer.valueOf(android.R.attr.borderlessButtonStyle));
                // One loop styles both buttons. The button's identity chooses its bottom icon and
                // final label: mic and speech search for the first, the focus icon and barcode
                // scan for the second.
                for (AppCompatButton button : new AppCompatButton[]{appCompatButton, appCompatButton2}) {
                    button.setLayoutParams(new LinearLayout.LayoutParams(Utils.getScreenWidth() / 2, -2));
                    button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, button == appCompatButton ? R.drawable.ic_mic_none_black_24dp : R.drawable.ic_filter_center_focus_black_24dp);
                    // This text is replaced a few lines down by the per-button label.
                    button.setText(R.string.search);
                    button.setTextAppearance(activity, android.R.style.TextAppearance_Small);
                    // Both buttons use the theme's primary colour for their text.
                    button.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
                    button.setText(button == appCompatButton ? R.string.speech_search : R.string.barcode_scan);
                    button.setTypeface(Typeface.DEFAULT);
                    button.setSingleLine(true);
                    button.setGravity(17);
                }
                linearLayout.addView(appCompatEditText);
                linearLayout.addView(appCompatButton);
                linearLayout.addView(appCompatButton2);
                // A plain Dialog owns the built layout; setCancelable(true) lets back close it
                // without any action.
                dialog = new Dialog(activity);
                // 1 is Window.FEATURE_NO_TITLE; it must be requested before setContentView.
                dialog.requestWindowFeature(1);
                // Shown with no title bar and the column as its whole content.
                dialog.setContentView(linearLayout);
                dialog.setCancelable(true);
                dialog.show();
                // The scan button tries the scanner app first, then that app's store page in a
                // store app, and then the same page in any browser.
                appCompatButton2.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                        // The scan intent is tied to one package, so other scanners aren't
                        // offered.
                        intent.setPackage("com.google.zxing.client.android");
                        try {
                            // A successful scan returns to the activity as request 202.
                            activity.startActivityForResult(intent, 202);
                        } catch (ActivityNotFoundException e) {
                            Log.getStackTraceString(e);
                            // If the scanner isn't installed, opens its page in a store app.
                            Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse(new StringBuilder("bazaar://details?id=").append("com.google.zxing.client.android").toString()));
                            // NEW_TASK lets the store app open in its own task.
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent2.setPackage("com.farsitel.bazaar");
                            try {
                                activity.startActivity(intent2);
                            } catch (ActivityNotFoundException e3) {
                                // If that store app is missing too, the package is cleared so any
                                // browser can open the web page.
                                intent2.setPackage(null);
                                // The same VIEW intent is reused, and only its package and data
                                // are changed for the web fallback.
                                intent2.setData(Uri.parse(new StringBuilder("http://cafebazaar.ir/app/").append("com.google.zxing.client.android").toString()));
                                activity.startActivity(intent2);
                            }
                        }
                    }
                });
                // Only onTextChanged acts; the other two callbacks are required by TextWatcher and
                // left empty.
                appCompatEditText.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    public void afterTextChanged(Editable editable) {
                    }

                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        // With text, the first button searches and the scan button is hidden. When
                        // empty, it falls back to speech.
                        appCompatButton.setText(charSequence.length() > 0 ? R.string.search : R.string.speech_search);
                        appCompatButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, charSequence.length() > 0 ? R.drawable.ic_search_black_24dp : R.drawable.ic_mic_none_black_24dp);
                        appCompatButton2.setVisibility(charSequence.length() > 0 ? View.GONE : View.VISIBLE);
                    }
                });
                // The first button has two roles: with an empty field it starts speech
                // recognition, otherwise it runs the typed search.
                appCompatButton.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        // The dialog is dismissed before either path, so it never stays open
                        // behind the next screen.
                        dialog.dismiss();
                        // The text is not trimmed, so a field holding only spaces counts as a
                        // query and goes to ActivityCategory.
                        if (appCompatEditText.getText().toString().isEmpty()) {
                            // The local name shadows the field but refers to the same activity
                            // object.
                            Activity activity = DrawerItemClickListener.this.activity;
                            String string = activity.getResources().getString(R.string.for_example_say_cheese);
                            Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                            // Asks the recognizer for free-form dictation and shows the example
                            // prompt string while listening.
                            intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                            intent.putExtra("android.speech.extra.PROMPT", string);
                            // Speech is requested in "fa-IR"; its result comes back as request
                            // 200.
                            intent.putExtra("android.speech.extra.LANGUAGE", "fa-IR");
                            try {
                                activity.startActivityForResult(intent, 200);
                                return;
                            } catch (ActivityNotFoundException e) {
                                // Shown when no recognizer can take the intent.
                                G.showLongToast(R.string.voice_search_not_support);
                                return;
                            }
                        }
                        // The query is echoed as a toast and then sent to ActivityCategory in
                        // extra "107" under request 300. For example, typing milk shows "milk" and
                        // starts the category screen with "107" set to "milk".
                        G.showToast(appCompatEditText.getText().toString());
                        activity.startActivityForResult(new Intent(activity.getBaseContext(), ActivityCategory.class)
                                .putExtra("107", appCompatEditText.getText().toString()), 300);
                    }
                });
                // Setup ends here with the dialog open; everything after this happens in the
                // button and watcher callbacks.
                return;
            case R.id.lytSupport:
                activity.startActivity(new Intent(activity.getBaseContext(), ActivitySupport.class));
                break;
            case R.id.lytTelegram:
                Utils.openLink("https://t.me/example_shop");
                break;
        }
    }
}
