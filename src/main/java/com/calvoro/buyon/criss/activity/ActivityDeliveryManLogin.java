/*
 * Runs a login by SMS code and a cooperation request form against one JSON API endpoint. onCreate
 * calls loadConfig, which fetches a background image and screen flags and then builds the whole
 * view tree in code. The enter button works in two phases: the first requests an SMS code for the
 * typed phone number, and the second passes the typed code to verifySms. On success, verifySms
 * stores session values in G.prefs and opens the store or delivery screen. State passes between
 * phases through the canRequest field and view tags, and failed config or verify requests retry
 * every 5 seconds.
 */
package com.calvoro.buyon.criss.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.customUI.KenBurnsView.KenBurnsView;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.UrlUtils;
import com.calvoro.buyon.criss.util.Utils;

import java.util.Random;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * Most per-screen state lives in view tags rather than fields. The phone field's and enter
 * button's Boolean tags mark the phase, the label's tag holds the id, and its parent's tag holds
 * is_store. Every request posts the same two form fields to ApiUrls.apiUrl and reads the response
 * body as one JSON object.
 */
public class ActivityDeliveryManLogin extends ActivityEnhanced {

    /**
     * Lets only one enter-button request run at a time, whether it is an SMS request or a verify.
     * The click handler sets it to false on the UI side, and the worker thread sets it back to
     * true once it gets an answer.
     */
    boolean canRequest = true;

    int pendingCount = 0;
    /**
     * Sends the typed code together with the id and is_store from the SMS request. On success it
     * stores the session values and opens the store or delivery screen. On a server refusal it
     * shows the server message. On any exception it retries every 5 seconds while the activity is
     * not finishing. Callers set canRequest to false before calling.
     */
    private void verifySms(final String code, final String id, final String isStore) {
        // The request runs on a new thread because Android forbids network access on the main
        // thread. All view and activity work is posted back through G.mainHandler.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // The verify payload carries the code, the id and is_store from the
                            // SMS phase, and the city id read from preference key "11" (default
                            // "0"). These fields travel only inside the wtf string; vCode is sent
                            // both inside it and as its own form field.
                            String wtf = new RequestBuilder().addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString())
                                    .putString("action", "deliveryMan_verify_sms").putString("city_id", G.prefs.getString("11", "0"))
                                    .putString("is_store", isStore)
                                    .putString("code", code).putString("id", id).toEncryptedString();
                            // POSTs with a 30000 ms (30 s) timeout and follows redirects. Jsoup
                            // parses the reply as HTML, so body().text() returns the JSON text
                            // with its whitespace collapsed.
                            String response =
                                    Jsoup.connect(ApiUrls.apiUrl).method(Connection.Method.POST).validateTLSCertificates(true)
                                            .timeout(30000).followRedirects(true).data("vCode", Utils.getVersionCodeString()).data("wtf", wtf).execute()
                                            .parse().body().text();

                            // Any malformed body, missing key or wrong-typed value throws
                            // JSONException. That lands in the catch below, so a bad reply is
                            // retried like a network failure.
                            final JSONObject obj = new JSONObject(response);
                            if (obj.getBoolean("status")) {
                                // All three values are read here, inside the try, so a missing
                                // field triggers the retry path instead of failing later inside
                                // the posted runnable.
                                final int time = obj.getInt("time");
                                final boolean storeResp = obj.getBoolean("is_store");
                                final int storeId = obj.getInt("store_id");
                                G.mainHandler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // The keys of both roles are removed first, so a
                                                // store login cannot leave an old delivery session
                                                // behind and the reverse. This is a separate apply()
                                                // from the writes below, and the order of the two
                                                // edits matters.
                                                G.prefs.edit().remove("10").remove("5")
                                                        .remove("6").
                                                        remove("7").
                                                        remove("4").apply();

                                                // A store login writes time to "5", store_id to "6"
                                                // and the id to "10". A delivery login writes time
                                                // to "4" and the id to "7". The id string must parse
                                                // as an int; that parse runs in this posted
                                                // runnable, outside the try.
                                                if (storeResp)
                                                    G.prefs.edit().putInt("5", time).putInt("6", storeId).putInt("10", Integer.parseInt(id)).apply();
                                                else
                                                    G.prefs.edit().putInt("4", time).putInt("7", Integer.parseInt(id)).apply();

                                                // The server's is_store boolean picks the next
                                                // screen, not the is_store string that was sent.
                                                startActivity(new Intent(getBaseContext(), storeResp ? ActivityStore.class : ActivityDeliveryMan.class));

                                                // Finishing removes this screen from the back stack.
                                                // It also makes isFinishing() true, which stops any
                                                // retries still queued for this screen.
                                                finish();
                                            }
                                        }
                                );
                            } else
                                G.showToast(obj.getString("msg"), true);
                            // Reached after a success or a refusal. On an exception canRequest
                            // stays false through the retries, so no second verify can start
                            // meanwhile.
                            canRequest = true;
                        } catch (Exception e) {
                            // No toast is shown here. The same code, id and isStore are sent again
                            // after 5000 ms, on a new thread each time.
                            Log.getStackTraceString(e);
                            G.mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The retry chain runs until a request gets a JSON answer or
                                    // the activity is finishing.
                                    if(!isFinishing())
                                        verifySms(code, id, isStore);
                                }
                            }, 5000);
                        }
                    }
                }
        ).start();
    }

    /**
     * Fetches the screen config (background URL, burn, hire, password and sms_length flags, and an
     * index), then builds the login UI. Any exception schedules a full retry 5 seconds later while
     * the activity is not finishing, so the UI appears only after one successful reply.
     */
    private void loadConfig() {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Sends the index stored under preference key "3" (default "0"),
                            // together with the city id from key "11".
                            String wtf = new RequestBuilder().addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString())
                                    .putString("action", "deliveryMan_bg").putString("city_id", G.prefs.getString("11", "0"))
                                    .putString("index", G.prefs.getString("3", "0"))
                                    .toEncryptedString();
                            String response =
                                    Jsoup.connect(ApiUrls.apiUrl).method(Connection.Method.POST).validateTLSCertificates(true)
                                            .timeout(30000).followRedirects(true).data("vCode", Utils.getVersionCodeString()).data("wtf", wtf).execute()
                                            .parse().body().text();

                            JSONObject obj = new JSONObject(response);

                            // All five fields are required. If any is missing, the catch below
                            // retries the whole request.
                            final String url = obj.getString("url");
                            final boolean burn = obj.getBoolean("burn");
                            final boolean hire = obj.getBoolean("hire");
                            final boolean password = obj.getBoolean("password");
                            final int smsLength = obj.getInt("sms_length");
                            // The index from the reply replaces the stored one, so the next
                            // loadConfig sends the updated value.
                            G.prefs.edit().putString("3", obj.getString("index")).apply();

                            // Views are built and attached only when password is false. When it is
                            // true, the posted runnable does nothing and no layout is set by this
                            // method.
                            G.mainHandler.post(
                                    new Runnable() {
                                        @SuppressWarnings("deprecation")
                                        @Override
                                        public void run() {
                                            if (!password) {
                                                // pad is 24 dp in pixels, and every spacing below
                                                // derives from it. For example, at 3 px per dp, pad
                                                // is 72 px, pad / 3 is 24 px, pad / 2 is 36 px, and
                                                // the enter button width pad * 6 is 432 px.
                                                int pad = Utils.dpToPx(24);
                                                LinearLayout mainLayout = new LinearLayout(ActivityDeliveryManLogin.this);
                                                mainLayout.setOrientation(LinearLayout.VERTICAL);
                                                RelativeLayout contentLayout = new RelativeLayout(ActivityDeliveryManLogin.this);

                                                KenBurnsView kenburns = new KenBurnsView(ActivityDeliveryManLogin.this);
                                                ImageView imageView = new ImageView(ActivityDeliveryManLogin.this);
                                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                                LinearLayout insideContent = new LinearLayout(ActivityDeliveryManLogin.this);
                                                insideContent.setOrientation(LinearLayout.VERTICAL);
                                                insideContent.setGravity(Gravity.CENTER);

                                                // A bottom strip that opens the cooperation dialog
                                                // when tapped. It is shown only when the config's
                                                // hire flag is true, and its LinearLayout params are
                                                // replaced once it is added to the RelativeLayout.
                                                TextView hireInMyLocation = new TextView(ActivityDeliveryManLogin.this);
                                                hireInMyLocation.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(32)));
                                                hireInMyLocation.setBackgroundColor(Color.parseColor("#50000000"));
                                                hireInMyLocation.setVisibility(hire ? View.VISIBLE : View.GONE);
                                                hireInMyLocation.setGravity(Gravity.CENTER);
                                                hireInMyLocation.setTextColor(Color.WHITE);
                                                // Two independent random booleans pick one of four
                                                // heart emoji, each with a 1 in 4 chance, and append
                                                // it after the localized text.
                                                hireInMyLocation.setText(getResources().getString(R.string.cooperation_in_buyon) + " " + (new Random().nextBoolean() ?
                                                        (new Random().nextBoolean() ? "💓" : "💗") : (new Random().nextBoolean() ? "💞" : "💕")));

                                                // The card that holds the login widgets. In the
                                                // second phase its tag holds the is_store string,
                                                // which the verify click reads back.
                                                final LinearLayout mainInsideContent = new LinearLayout(ActivityDeliveryManLogin.this);
                                                Utils.setBackground(mainInsideContent, Utils.createRoundedDrawable(Color.parseColor("#50000000"), 0));
                                                // Integer division runs first. On a 1080 px wide
                                                // screen, 1080 / 6 = 180 and 180 * 5 = 900 px, about
                                                // five sixths of the width.
                                                mainInsideContent.setLayoutParams(new ViewGroup.LayoutParams(Utils.getScreenWidth() / 6 * 5, ViewGroup.LayoutParams.WRAP_CONTENT));
                                                mainInsideContent.setOrientation(LinearLayout.VERTICAL);
                                                mainInsideContent.setGravity(Gravity.CENTER);
                                                mainInsideContent.setPadding(pad / 3, pad / 3, pad / 3, pad / 3);

                                                final TextView enterTv = new TextView(ActivityDeliveryManLogin.this);
                                                enterTv.setTextAppearance(ActivityDeliveryManLogin.this, android.R.style.TextAppearance_Medium);
                                                enterTv.setTypeface(enterTv.getTypeface(), Typeface.BOLD);
                                                enterTv.setGravity(Gravity.CENTER);
                                                enterTv.setTextColor(Color.WHITE);
                                                enterTv.setText(R.string.login);

                                                // The prompt label. In the second phase its tag
                                                // holds the id from the SMS reply. It must stay a
                                                // direct child of mainInsideContent, because the
                                                // reply handler reaches that card through its
                                                // getParent().
                                                final TextView phoneNumber = new TextView(ActivityDeliveryManLogin.this);
                                                phoneNumber.setTypeface(phoneNumber.getTypeface(), Typeface.BOLD);
                                                phoneNumber.setText(R.string.enter_phone_number);
                                                phoneNumber.setPadding(0, pad / 2, 0, pad / 2);
                                                phoneNumber.setTextColor(Color.WHITE);
                                                phoneNumber.setGravity(Gravity.CENTER);

                                                // One field serves both phases: it takes the phone
                                                // number while its tag is true and the SMS code once
                                                // the tag is false.
                                                @SuppressWarnings("deprecation") final AppCompatEditText phone = new AppCompatEditText(
                                                        new ContextThemeWrapper(ActivityDeliveryManLogin.this, R.style.MyEditText_Red));
                                                phone.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                                // 13 characters fit 11 digits plus the two dashes
                                                // the watcher inserts, for example 0912-345-6789.
                                                phone.setFilters(new InputFilter[]{
                                                        new InputFilter.LengthFilter(13) // Max
                                                });
                                                phone.setTextAppearance(ActivityDeliveryManLogin.this, android.R.style.TextAppearance_Small);
                                                phone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                                phone.setInputType(InputType.TYPE_CLASS_NUMBER);
                                                // Accepts ASCII digits, the dash, and Extended
                                                // Arabic-Indic digits. The hint below is written in
                                                // the latter script.
                                                phone.setKeyListener(DigitsKeyListener.getInstance("0123456789-۰۱۲۳۴۵۶۷۸۹"));
                                                phone.setPadding(pad * 2, pad / 2, pad * 2, pad / 2);
                                                phone.setHintTextColor(Color.LTGRAY);
                                                phone.setGravity(Gravity.CENTER);
                                                phone.setTypeface(Typeface.DEFAULT);
                                                phone.setTextColor(Color.WHITE);
                                                phone.setHint("۰۹۱۲-۳۴۵-۶۷۸۹");
                                                phone.setSingleLine(true);
                                                // true means phone-number mode. The TextWatcher and
                                                // the enter click both read this tag to choose their
                                                // behaviour.
                                                phone.setTag(true);
                                                // Normalizes digits and inserts dashes while the phone number is typed;
                                                // hides the keyboard once the phone number or the SMS code is complete.
                                                phone.addTextChangedListener(new TextWatcher() {
                                                    // Holds the last converted text, which the watcher
                                                    // compares against before rewriting the field.
                                                    private String previousText = "";

                                                    @Override
                                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                    }

                                                    @Override
                                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                        // Only single-character insertions are handled.
                                                        // Deletions report count 0, and the watcher's own
                                                        // setText reports the full text length, so it does
                                                        // not re-enter this branch unless the text is one
                                                        // character long.
                                                        if (count == 1) {
                                                            // getSelectionStart and getSelectionEnd can return
                                                            // -1 when there is no selection. Clamping to 0 keeps
                                                            // the later replace() from getting a negative index.
                                                            int selectionStart = Math.max(phone.getSelectionStart(), 0);
                                                            int selectionEnd = Math.max(phone.getSelectionEnd(), 0);
                                                            String currentText = phone.getText().toString();
                                                            String updatedText = Utils.convertDigits(currentText, false);
                                                            // Rewrites the field only when its text differs from
                                                            // the last stored text, then moves the cursor to the
                                                            // end so typing continues after the last character.
                                                            if (!previousText.equals(currentText)) {
                                                                previousText = updatedText;
                                                                phone.setText(updatedText);
                                                                phone.setSelection(phone.getText().length());
                                                            }
                                                            // The phone-number mode formats as the user types.
                                                            // The code mode only watches for the expected
                                                            // length.
                                                            if ((Boolean) phone.getTag()) {
                                                                switch (s.length()) {
                                                                    // A dash is inserted at the cursor when the text
                                                                    // reaches 4 or 8 characters. Typing 0912 becomes
                                                                    // 0912-, and continuing to 0912-345 becomes
                                                                    // 0912-345-. The insertion itself raises lengths 5
                                                                    // and 9, so it does not trigger again.
                                                                    case 4:
                                                                    case 8:
                                                                        phone.getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd),
                                                                                "-", 0, 1);
                                                                        break;
                                                                    // At 13 characters the number is complete (11 digits
                                                                    // and 2 dashes), so the keyboard is hidden.
                                                                    case 13:
                                                                        Utils.hideKeyboard(null, ActivityDeliveryManLogin.this);
                                                                        break;
                                                                }
                                                            } else {
                                                                // smsLength here is the value from the loadConfig
                                                                // reply captured by this watcher, not the sms_length
                                                                // in the SMS-request reply that sets the field's
                                                                // length filter.
                                                                if (s.length() == smsLength)
                                                                    Utils.hideKeyboard(null, ActivityDeliveryManLogin.this);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void afterTextChanged(Editable s) {
                                                    }
                                                });

                                                // true means the next tap requests an SMS code. The
                                                // SMS-reply handler sets it to false, so later taps
                                                // verify instead.
                                                @SuppressWarnings("deprecation") AppCompatButton enter = new AppCompatButton(
                                                        new ContextThemeWrapper(ActivityDeliveryManLogin.this, R.style.BtnRedNoBorder), null, android.R.attr.borderlessButtonStyle);
                                                enter.setLayoutParams(new ViewGroup.LayoutParams(pad * 6, ViewGroup.LayoutParams.WRAP_CONTENT));
                                                enter.setTextAppearance(ActivityDeliveryManLogin.this, android.R.style.TextAppearance_Small);
                                                enter.setTypeface(Typeface.SERIF);
                                                enter.setText(R.string.receive_code);
                                                enter.setGravity(Gravity.CENTER);
                                                enter.setTextColor(Color.WHITE);
                                                enter.setTag(true);

                                                // Builds a fresh dialog on every tap, so each open
                                                // starts with empty fields and a reset send guard.
                                                hireInMyLocation.setOnClickListener(
                                                        new View.OnClickListener() {
                                                            @SuppressWarnings("deprecation")
                                                            @Override
                                                            public void onClick(View view) {
                                                                LinearLayout myDialogContentView = new LinearLayout(ActivityDeliveryManLogin.this);
                                                                LinearLayout dialogContentView2 = new LinearLayout(ActivityDeliveryManLogin.this);
                                                                // The card width uses integer division: 1080 / 10 *
                                                                // 8 = 864 px, about 80 percent of the screen.
                                                                dialogContentView2.setLayoutParams(new LinearLayout.LayoutParams(Utils.getScreenWidth() / 10 * 8, ViewGroup.LayoutParams.WRAP_CONTENT));
                                                                dialogContentView2.setOrientation(LinearLayout.VERTICAL);
                                                                final int pad = Utils.dpToPx(24);
                                                                dialogContentView2.setPadding(pad, pad, pad, pad / 2);
                                                                dialogContentView2.setGravity(Gravity.CENTER);

                                                                final AppCompatEditText name = new AppCompatEditText(new ContextThemeWrapper(ActivityDeliveryManLogin.this, R.style.MyEditText_Red));
                                                                name.setFilters(new InputFilter[]{
                                                                        new InputFilter.LengthFilter(32) // Max
                                                                });
                                                                name.setTypeface(Typeface.DEFAULT);
                                                                name.setHint(R.string.full_name);
                                                                name.setSingleLine(true);

                                                                // This field is local to the dialog and hides the
                                                                // login phone field of the same name inside this
                                                                // listener. It takes exactly 11 digits with no
                                                                // dashes.
                                                                final AppCompatEditText phone = new AppCompatEditText(new ContextThemeWrapper(ActivityDeliveryManLogin.this, R.style.MyEditText_Red));
                                                                phone.setInputType(InputType.TYPE_CLASS_NUMBER);
                                                                phone.setKeyListener(DigitsKeyListener.getInstance("0123456789۰۱۲۳۴۵۶۷۸۹"));
                                                                phone.setFilters(new InputFilter[]{
                                                                        new InputFilter.LengthFilter(11) // Max
                                                                });
                                                                phone.setHint(R.string.phone_cellular);
                                                                phone.setTypeface(Typeface.DEFAULT);
                                                                phone.setSingleLine(true);
                                                                phone.setTag(true);

                                                                final AppCompatEditText description = new AppCompatEditText(new ContextThemeWrapper(ActivityDeliveryManLogin.this, R.style.MyEditText_Red));
                                                                description.setFilters(new InputFilter[]{
                                                                        new InputFilter.LengthFilter(64) // Max
                                                                });
                                                                description.setHint(R.string.necessary_description);
                                                                description.setTypeface(Typeface.DEFAULT);
                                                                description.setMaxLines(3);

                                                                // A plain LinearLayout gives the check boxes no
                                                                // exclusivity. The click listeners below provide it.
                                                                LinearLayout radioGroup = new LinearLayout(ActivityDeliveryManLogin.this);
                                                                radioGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad * 2));
                                                                radioGroup.setGravity(Gravity.CENTER);

                                                                final AppCompatCheckBox delivery = new AppCompatCheckBox(ActivityDeliveryManLogin.this);
                                                                delivery.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                                                                delivery.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                                                delivery.setGravity(Gravity.CENTER);
                                                                delivery.setText(R.string.delivery);
                                                                delivery.setSingleLine();

                                                                final AppCompatCheckBox store = new AppCompatCheckBox(ActivityDeliveryManLogin.this);
                                                                store.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                                                                store.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                                                store.setGravity(Gravity.CENTER);
                                                                store.setText(R.string.store);
                                                                store.setSingleLine();

                                                                final AppCompatCheckBox franchise = new AppCompatCheckBox(ActivityDeliveryManLogin.this);
                                                                franchise.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                                                                franchise.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                                                franchise.setGravity(Gravity.CENTER);
                                                                franchise.setText(R.string.franchise);
                                                                franchise.setSingleLine();

                                                                // The three check boxes behave like a single-choice group.
                                                                store.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        // A click has already toggled the box, so setting it
                                                                        // checked again keeps a second tap on the chosen
                                                                        // option from clearing it.
                                                                        store.setChecked(true);
                                                                        franchise.setChecked(false);
                                                                        delivery.setChecked(false);
                                                                    }
                                                                });

                                                                delivery.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        delivery.setChecked(true);
                                                                        franchise.setChecked(false);
                                                                        store.setChecked(false);
                                                                    }
                                                                });

                                                                franchise.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        franchise.setChecked(true);
                                                                        delivery.setChecked(false);
                                                                        store.setChecked(false);
                                                                    }
                                                                });

                                                                @SuppressWarnings("deprecation") AppCompatButton send = new AppCompatButton(
                                                                        new ContextThemeWrapper(ActivityDeliveryManLogin.this, R.style.BtnRedNoBorder), null, android.R.attr.borderlessButtonStyle);
                                                                send.setLayoutParams(new LinearLayout.LayoutParams(pad * 5, ViewGroup.LayoutParams.WRAP_CONTENT));
                                                                send.setTextAppearance(ActivityDeliveryManLogin.this, android.R.style.TextAppearance_Small);
                                                                send.setTextColor(getResources().getColor(R.color.colorPrimary));
                                                                send.setText(R.string.send);
                                                                send.setTypeface(Typeface.SERIF);
                                                                // true lets a send start. It is set to false while a
                                                                // request is running and set back after the reply or
                                                                // the failure.
                                                                send.setTag(true);
                                                                send.setGravity(Gravity.CENTER);

                                                                // Name, phone and description share the same
                                                                // half-screen width, 12 sp centred text and
                                                                // Utils.addNumberFormatting.
                                                                for (AppCompatEditText editText : new AppCompatEditText[]{name, phone, description}) {
                                                                    editText.setLayoutParams(new LinearLayout.LayoutParams(Utils.getScreenWidth() / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
                                                                    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                                                    editText.setGravity(Gravity.CENTER);
                                                                    Utils.addNumberFormatting(editText, false);
                                                                }

                                                                radioGroup.addView(delivery);
                                                                radioGroup.addView(store);
                                                                radioGroup.addView(franchise);

                                                                dialogContentView2.addView(name);
                                                                dialogContentView2.addView(phone);
                                                                dialogContentView2.addView(description);
                                                                dialogContentView2.addView(radioGroup);
                                                                dialogContentView2.addView(send);

                                                                myDialogContentView.addView(dialogContentView2);

                                                                // The dialog is cancelable, so the back key or an
                                                                // outside tap closes it. A request already running
                                                                // still finishes and shows its toast.
                                                                final Dialog myDialog = new Dialog(ActivityDeliveryManLogin.this);
                                                                myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                                myDialog.setContentView(myDialogContentView);
                                                                myDialog.setCancelable(true);
                                                                myDialog.show();

                                                                send.setOnClickListener(
                                                                        new View.OnClickListener() {
                                                                            @SuppressWarnings("ConstantConditions")
                                                                            @Override
                                                                            public void onClick(final View v) {
                                                                                // Sending requires one checked box, an 11-digit
                                                                                // phone number, and a name longer than 6 characters
                                                                                // that contains a space. For example, "ab cdef" (7
                                                                                // characters, one space) passes, "abcdefgh" fails
                                                                                // for having no space, and "ab cd" fails for being
                                                                                // too short. The description may be empty.
                                                                                if ((!delivery.isChecked() && !store.isChecked() && !franchise.isChecked()) || name.getText().toString().isEmpty() || phone.getText().toString().isEmpty() ||
                                                                                        phone.getText().toString().length() != 11 || !(name.getText().toString().length() > 6 && name.getText().toString().contains(" ")))
                                                                                    G.showShortToast(R.string.check_require_data);
                                                                                else {
                                                                                    // Blocks a second tap while a request is running.
                                                                                    if ((boolean) v.getTag()) {
                                                                                        v.setTag(false);
                                                                                        // The input values are copied here, before the
                                                                                        // thread starts, so the worker does not read the
                                                                                        // views. The store field is "1" for store, "2" for
                                                                                        // franchise and "0" for delivery.
                                                                                        final String[] filtered = new String[]{name.getText().toString(), Utils.convertDigits(phone.getText().toString(), true), description.getText().toString(),
                                                                                                store.isChecked() ? "1" : franchise.isChecked() ? "2" : "0"};
                                                                                        Thread thread = new Thread(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {

                                                                                                try {
                                                                                                    // The cooperation payload carries the name, the
                                                                                                    // converted phone digits, the description, the type
                                                                                                    // code and the city id from key "11".
                                                                                                    String wtf = new RequestBuilder().addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString())
                                                                                                            .putString("action", "cooperation").putString("city_id", G.prefs.getString("11", "0"))
                                                                                                            .putString("name", filtered[0])
                                                                                                            .putString("phone", filtered[1])
                                                                                                            .putString("desc", filtered[2])
                                                                                                            .putString("store", filtered[3])
                                                                                                            .toEncryptedString();
                                                                                                    String response =
                                                                                                            Jsoup.connect(ApiUrls.apiUrl).method(Connection.Method.POST).validateTLSCertificates(true)
                                                                                                                    .timeout(30000).followRedirects(true).data("vCode", Utils.getVersionCodeString()).data("wtf", wtf).execute()
                                                                                                                    .parse().body().text();
                                                                                                    // The server's msg is shown whatever the outcome,
                                                                                                    // but the dialog closes only when status is true, so
                                                                                                    // a refusal keeps the typed data for another try.
                                                                                                    G.showToast(new JSONObject(response).getString("msg"));
                                                                                                    if (new JSONObject(response).getBoolean("status")) {
                                                                                                        G.mainHandler.post(new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {
                                                                                                                myDialog.dismiss();
                                                                                                            }
                                                                                                        });
                                                                                                    }

                                                                                                    // Lets the same dialog send again, for example after
                                                                                                    // a refusal.
                                                                                                    v.setTag(true);
                                                                                                } catch (Exception e) {
                                                                                                    // The guard is reset before the error toast so the
                                                                                                    // user can retry at once. Any failure, including a
                                                                                                    // bad JSON reply, shows the same connection-error
                                                                                                    // message.
                                                                                                    v.setTag(true);
                                                                                                    Log.getStackTraceString(e);
                                                                                                    G.showLongToast(R.string.connection_error);
                                                                                                }
                                                                                            }
                                                                                        });
                                                                                        thread.start();
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                );
                                                            }
                                                        }
                                                );

                                                // The posted reply handler reaches the views through
                                                // this array: index 0 is the prompt label, 1 is the
                                                // input field, and 2 is the enter button.
                                                final View viewsId[] = new View[]{phoneNumber, phone, enter};

                                                // The first tap requests an SMS code; after that the same button verifies the code.
                                                enter.setOnClickListener(
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(final View view) {
                                                                // The button tag chooses the phase: true requests a
                                                                // code and false verifies the typed code.
                                                                if ((boolean) view.getTag()) {
                                                                    // Dashes are removed before the length check, so
                                                                    // 0912-345-6789 gives 11 characters and passes,
                                                                    // while a 10-digit entry gets the wrong-number
                                                                    // toast.
                                                                    final String num = Utils.convertDigits(phone.getText().toString().replace("-", ""), true);

                                                                    if (num.length() < 11)
                                                                        G.showShortToast(R.string.wrong_phone_number);
                                                                    else if (canRequest) {
                                                                        // Cleared before the thread starts, so a fast second
                                                                        // tap finds false and sends nothing.
                                                                        canRequest = false;
                                                                        new Thread(
                                                                                new Runnable() {
                                                                                    @Override
                                                                                    public void run() {

                                                                                        try {
                                                                                            // Asks the server to send a code to num, with the
                                                                                            // city id from key "11".
                                                                                            String wtf = new RequestBuilder().addRandomKeyAndTimestamp().putString("vCode", Utils.getVersionCodeString())
                                                                                                    .putString("action", "deliveryMan_get_sms").putString("city_id", G.prefs.getString("11", "0"))
                                                                                                    .putString("phone", num).toEncryptedString();
                                                                                            String response =
                                                                                                    Jsoup.connect(ApiUrls.apiUrl).method(Connection.Method.POST).validateTLSCertificates(true)
                                                                                                            .timeout(30000).followRedirects(true).data("vCode", Utils.getVersionCodeString()).data("wtf", wtf).execute()
                                                                                                            .parse().body().text();

                                                                                            final JSONObject obj = new JSONObject(response);
                                                                                            if (obj.getBoolean("status")) {
                                                                                                // id and is_store are read as strings here. They are
                                                                                                // kept in view tags and sent back unchanged by
                                                                                                // verifySms.
                                                                                                final String id = obj.getString("id");
                                                                                                final String isStore = obj.getString("is_store");
                                                                                                final int smsLength = obj.getInt("sms_length");

                                                                                                // Switches the card to code mode in one posted
                                                                                                // runnable. The button and field tags flip to false,
                                                                                                // the field is cleared, and its hint becomes the
                                                                                                // first sms_length characters of "123456789" after
                                                                                                // Utils.convertDigits (5 gives 12345). The length
                                                                                                // filter becomes sms_length, and the dash is dropped
                                                                                                // from the accepted keys. substring requires
                                                                                                // sms_length between 0 and 9. Because the id and
                                                                                                // is_store tags are set in the same runnable as the
                                                                                                // button tag, they are always present when a verify
                                                                                                // click runs.
                                                                                                G.mainHandler.post(
                                                                                                        new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {
                                                                                                                ((Button) viewsId[2]).setTag(false);
                                                                                                                ((Button) viewsId[2]).setText(R.string.login);
                                                                                                                ((EditText) viewsId[1]).setTag(false);
                                                                                                                ((EditText) viewsId[1]).setText("");
                                                                                                                ((EditText) viewsId[1]).setHint(Utils.convertDigits("123456789".substring(0, smsLength), false));
                                                                                                                ((EditText) viewsId[1]).setFilters(new InputFilter[]{
                                                                                                                        new InputFilter.LengthFilter(smsLength) // Max
                                                                                                                });
                                                                                                                ((EditText) viewsId[1]).setKeyListener(DigitsKeyListener.getInstance("0123456789۰۱۲۳۴۵۶۷۸۹"));
                                                                                                                ((TextView) viewsId[0]).setText(R.string.enter_verify_code);
                                                                                                                ((TextView) viewsId[0]).setTag(id);
                                                                                                                ((LinearLayout) viewsId[0].getParent()).setTag(isStore);
                                                                                                            }
                                                                                                        }
                                                                                                );
                                                                                            } else
                                                                                                G.showToast(obj.getString("msg"), true);
                                                                                            // Reached after success or refusal, so the user can
                                                                                            // ask again, for example after a wrong number.
                                                                                            canRequest = true;
                                                                                        } catch (Exception e) {
                                                                                            // A failed SMS request is not retried automatically.
                                                                                            // canRequest is reset and the user gets the
                                                                                            // connection-error toast.
                                                                                            canRequest = true;
                                                                                            Log.getStackTraceString(e);
                                                                                            G.showLongToast(R.string.connection_error);
                                                                                        }
                                                                                    }
                                                                                }
                                                                        ).start();
                                                                    }
                                                                } else if (canRequest) {
                                                                    canRequest = false;
                                                                    // Sends the typed code after Utils.convertDigits,
                                                                    // the id from the label's tag and is_store from the
                                                                    // card's tag. The tags hold strings, so toString()
                                                                    // returns them unchanged.
                                                                    verifySms(Utils.convertDigits(phone.getText().toString(), true), phoneNumber.getTag().toString(), mainInsideContent.getTag().toString());
                                                                }
                                                            }
                                                        }
                                                );

                                                // These five views fill their parents.
                                                // mainInsideContent and hireInMyLocation keep the
                                                // sizes set above.
                                                for (final View view : new View[]{mainLayout, contentLayout, kenburns, imageView, insideContent})
                                                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                                                            , ViewGroup.LayoutParams.MATCH_PARENT));

                                                // A URL starting with "/s" is first rewritten by
                                                // UrlUtils.convertPicofileLink. The burn flag loads
                                                // the image into the KenBurnsView or the plain
                                                // ImageView, and the other one stays empty.
                                                if (!url.startsWith("/s"))
                                                    Glide.with(G.appContext).load(url).into(burn ? kenburns : imageView);
                                                else
                                                    Glide.with(G.appContext).load(UrlUtils.convertPicofileLink(url)).into(burn ? kenburns : imageView);

                                                // Sets the card order from top to bottom: title,
                                                // prompt label, input field, then button.
                                                mainInsideContent.addView(enterTv);
                                                mainInsideContent.addView(phoneNumber);
                                                mainInsideContent.addView(phone);
                                                mainInsideContent.addView(enter);

                                                insideContent.addView(mainInsideContent);

                                                // A RelativeLayout draws its children in the order
                                                // they are added. The two image views form the
                                                // background, the login card sits above them, and
                                                // the hire strip is drawn last, on top.
                                                contentLayout.addView(kenburns);
                                                contentLayout.addView(imageView);
                                                contentLayout.addView(insideContent);
                                                contentLayout.addView(hireInMyLocation);

                                                mainLayout.addView(contentLayout);

                                                // The built tree becomes the activity content only
                                                // here, after the first successful config reply.
                                                setContentView(mainLayout);

                                                // This cast holds only after the addView above. The
                                                // RelativeLayout replaces the LinearLayout params
                                                // set earlier with its own type when the view is
                                                // added, so the alignment rules must be applied
                                                // after that.
                                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) hireInMyLocation.getLayoutParams();
                                                // Pins the hire strip to the bottom edge, centred
                                                // horizontally, over the background.
                                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                                                hireInMyLocation.setLayoutParams(layoutParams);
                                            }
                                        }
                                    }
                            );
                        } catch (Exception e) {
                            // Any failure, including a bad JSON reply, schedules the whole config
                            // request again after 5000 ms with no user message.
                            Log.getStackTraceString(e);
                            G.mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Stops the retry chain once the activity is finishing, so the
                                    // callback does not keep posting requests for a closed screen.
                                    if(!isFinishing())
                                        loadConfig();
                                }
                            }, 5000);
                        }
                    }
                }
        ).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A progress bar is shown at once, because the real layout is set only after loadConfig
        // succeeds, which may take several 5-second retries.
        Utils.showProgressBar(this, null);
        // Starts the config request. The whole login UI is built from its reply.
        loadConfig();
    }
}
