/*
 * Stateless helpers for UI and device work: building drawables and a progress view, converting
 * between ASCII and Persian digits and grouping them with dots, collecting build and device
 * identifiers, and opening links, the dialer and the keyboard. Most methods read G.appContext, so
 * it must be set before they are used; methods taking an Activity act on that activity's window or
 * content.
 */
package com.calvoro.buyon.criss.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;

import org.json.JSONObject;

public final class Utils {
    public static GradientDrawable createRoundedDrawable(int color, int strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        // The eight radii are x/y pairs for the four corners, all 45 px, around a 1 dp stroke.
        gradientDrawable.setStroke(dpToPx(1), strokeColor);
        float f = (float) 45;
        gradientDrawable.setCornerRadii(new float[]{f, f, f, f, f, f, f, f});
        return gradientDrawable;
    }

    public static ProgressBar showProgressBar(Activity activity, LinearLayout container) {
        ProgressBar progressBar = new ProgressBar(new ContextThemeWrapper(activity, R.style.MyCircularProgress_Default), null, android.R.attr.progressBarStyleLarge);
        LinearLayout progressContainer = new LinearLayout(activity);
        // -1 is MATCH_PARENT and gravity 17 is CENTER, so the spinner sits in the middle of the
        // whole area.
        progressContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        progressContainer.setGravity(17);
        progressContainer.addView(progressBar);
        // With no container the spinner replaces the activity's whole content view.
        if (container == null) {
            activity.setContentView(progressContainer);
        } else {
            container.addView(progressContainer);
        }
        return progressBar;
    }

    public static String intToPersianDigits(int integer) {
        return convertDigits(String.valueOf(integer), false);
    }

    public static String insertSeparatorEveryThreeDigits(String digits, String s) {
        // Inserts from the right so each insertion leaves the earlier positions unmoved: "1234567"
        // gets a dot at 4 ("1234.567") then at 1 ("1.234.567"). i > 0 stops at the front, so three
        // or fewer characters stay unchanged.
        for (int i = digits.length() - 3; i > 0; i -= 3) {
            digits = new StringBuffer(digits).insert(i, s).toString();
        }
        return digits;
    }

    public static String convertDigits(String mess, boolean revert) {
        String m = mess;
        // Each pair maps an ASCII digit to its Persian digit; revert picks the direction, and
        // other characters pass through untouched.
        for (String[] ar : new String[][]{new String[]{"0", "۰"}, new String[]{"1", "۱"}, new String[]{"2", "۲"}, new String[]{"3", "۳"}, new String[]{"4", "۴"}, new String[]{"5", "۵"}, new String[]{"6", "۶"}, new String[]{"7", "۷"}, new String[]{"8", "۸"}, new String[]{"9", "۹"}}) {
            if (revert) {
                m = m.replace(ar[1], ar[0]);
            } else {
                m = m.replace(ar[0], ar[1]);
            }
        }
        return m;
    }

    public static JSONObject getDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        // Falls back to the build fingerprint when the model is empty; appending to a
        // StringBuilder turns a null field into the text "null", so every value put below is a
        // non-null string.
        sb.append(Build.MODEL.isEmpty() ? Build.FINGERPRINT : Build.MODEL);
        sb.append("");
        String MODEL = sb.toString();
        StringBuilder sb2 = new StringBuilder();
        sb2.append(Build.DEVICE);
        sb2.append("");
        String DEVICE = sb2.toString();
        StringBuilder sb3 = new StringBuilder();
        sb3.append(Build.MANUFACTURER);
        sb3.append("");
        String MANUFACTURER = sb3.toString();
        StringBuilder sb4 = new StringBuilder();
        sb4.append(Build.PRODUCT);
        sb4.append("");
        String PRODUCT = sb4.toString();
        StringBuilder sb5 = new StringBuilder();
        sb5.append(Build.USER);
        sb5.append("");
        String USER = sb5.toString();
        StringBuilder sb6 = new StringBuilder();
        sb6.append(Build.TYPE);
        sb6.append("");
        String TYPE = sb6.toString();
        StringBuilder sb7 = new StringBuilder();
        sb7.append(Build.ID);
        sb7.append("");
        String ID = sb7.toString();
        StringBuilder sb8 = new StringBuilder();
        sb8.append(Build.HOST);
        sb8.append("");
        String HOST = sb8.toString();
        StringBuilder sb9 = new StringBuilder();
        sb9.append(Build.VERSION.SDK);
        sb9.append("");
        String SDK = sb9.toString();
        StringBuilder sb10 = new StringBuilder();
        sb10.append(Build.VERSION.RELEASE);
        sb10.append("");
        String VERS = sb10.toString();
        JSONObject json = new JSONObject();
        try {
            json.put("MODEL", MODEL);
            json.put("DEVICE", DEVICE);
            json.put("MANUFACTURER", MANUFACTURER);
            json.put("PRODUCT", PRODUCT);
            json.put("USER", USER);
            json.put("TYPE", TYPE);
            json.put("ID", ID);
            json.put("HOST", HOST);
            json.put("SDK", SDK);
            json.put("ANDROID", VERS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public static void setSecureFlag(Activity activity) {
        // FLAG_SECURE blocks screenshots and showing the window on non-secure displays.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            // Integer.MIN_VALUE is FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, which the window needs
            // before the bar colours take effect; below API 21 nothing changes.
            window.addFlags(Integer.MIN_VALUE);
            window.setStatusBarColor(color);
            window.setNavigationBarColor(color);
        }
    }

    public static void hideKeyboard(Dialog dialog, Activity activity) {
        try {
            // Flag 2 is HIDE_NOT_ALWAYS; with no focused view getCurrentFocus is null and the
            // caught NullPointerException makes the call do nothing.
            InputMethodManager imm = (InputMethodManager) G.appContext.getSystemService("input_method");
            if (dialog == null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 2);
            } else {
                imm.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 2);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint({"NewApi"})
    public static void setBackground(View v, GradientDrawable drawable) {
        // setBackground is missing below API 16, so the older setBackgroundDrawable is used there.
        if (Build.VERSION.SDK_INT < 16) {
            v.setBackgroundDrawable(drawable);
        } else {
            v.setBackground(drawable);
        }
    }

    public static void applyMargins(View v, LinearLayout.LayoutParams p) {
        try {
            // 2 dp left and right, none top and bottom; the given params object is changed and
            // then set on the view.
            p.setMargins(dpToPx(2), dpToPx(0), dpToPx(2), dpToPx(0));
            v.setLayoutParams(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addNumberFormatting(final EditText editText, final boolean convert) {
        editText.addTextChangedListener(new TextWatcher() {
            public final void afterTextChanged(Editable arg0) {
            }

            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Whenever the text holds an ASCII digit it is rewritten: with convert, dots are
            // stripped and reinserted every three characters, then digits become Persian and the
            // caret moves to the end. Example: "12345" in convert mode becomes "۱۲.۳۴۵". setText
            // fires this listener again, but the nested call finds no ASCII digits and does
            // nothing.
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                for (char c : "0123456789".toCharArray()) {
                    if (s.toString().contains(String.valueOf(c))) {
                        editText.setText(Utils.convertDigits(convert ? Utils.insertSeparatorEveryThreeDigits(editText.getText().toString().replace(".", ""), ".") : editText.getText().toString(), false));
                        editText.setSelection(editText.getText().length());
                    }
                }
            }
        });
    }

    public static void setColoredLabel(TextView tv, String txt, int color) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(txt);
        // The span runs from 0 through the first colon, so "Price: 10" styles "Price:"; with no
        // colon indexOf gives -1 and the span is empty. 18 is SPAN_INCLUSIVE_INCLUSIVE and style 1
        // is BOLD.
        spannable.setSpan(new ForegroundColorSpan(color), 0, txt.indexOf(":") + 1, 18);
        spannable.setSpan(new StyleSpan(1), 0, txt.indexOf(":") + 1, 18);
        tv.setText(spannable);
    }

    public static void openLink(String url) {
        Intent intent = new Intent("android.intent.action.VIEW");
        // NEW_TASK is needed because the activity starts from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Links naming telegram or t.me go to the Telegram app; every other link targets the
        // Instagram app with "com/" rewritten, so "…com/name" becomes "…com/_u/name".
        if (url.contains("telegram") || url.contains("t.me/")) {
            intent.setPackage("org.telegram.messenger");
        } else {
            url = url.replace("com/", "com/_u/");
            intent.setPackage("com.instagram.android");
        }
        try {
            intent.setData(Uri.parse(url));
            G.appContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If the target app isn't installed, the package is cleared and any app that can view
            // the URI is tried.
            try {
                intent.setPackage(null);
                G.appContext.startActivity(intent);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    public static int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: density 2.75 and 1 dp give
        // 3.25, so 3.
        return (int) ((G.appContext.getResources().getDisplayMetrics().density * ((float) dp)) + 0.5f);
    }

    public static String getDeviceFingerprint() {
        String deviceId = "IMEI";
        // Without READ_PHONE_STATE the first part stays the literal "IMEI"; the result joins
        // device id, Wi-Fi MAC and ANDROID_ID with hyphens.
        if (ActivityCompat.checkSelfPermission(G.appContext, "android.permission.READ_PHONE_STATE") == 0) {
            TelephonyManager telephonyManager = (TelephonyManager) G.appContext.getSystemService("phone");
            deviceId = telephonyManager.getDeviceId();
            telephonyManager.getSubscriberId();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(deviceId);
        sb.append("-");
        sb.append(((WifiManager) G.appContext.getSystemService("wifi")).getConnectionInfo().getMacAddress());
        sb.append("-");
        sb.append(Settings.Secure.getString(G.appContext.getContentResolver(), "android_id"));
        return sb.toString();
    }

    public static String groupWithDots(String digits) {
        return insertSeparatorEveryThreeDigits(digits, ".");
    }

    public static String getVersionCodeString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getVersionCode());
        sb.append("");
        return sb.toString();
    }

    public static String formatDigitGroups(String digits) {
        return insertSeparatorEveryThreeDigits(digits, ".");
    }

    public static int getVersionCode() {
        int verCode = 0;
        try {
            // Returns 0 when the package lookup fails.
            return G.appContext.getPackageManager().getPackageInfo(G.appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return verCode;
        }
    }

    public static void dialNumber(String phoneNumber) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call. A SecurityException and other failures show different toasts.
            Intent intent = new Intent("android.intent.action.DIAL");
            intent.setData(Uri.parse("tel:" + phoneNumber));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            G.appContext.startActivity(intent);
        } catch (SecurityException e) {
            G.showToast("دسترسی برقرای تماس غیرفعال می باشد");
            e.printStackTrace();
        } catch (Exception ex) {
            G.showToast("خطا در برقراری تماس !");
            ex.printStackTrace();
        }
    }

    public static GradientDrawable createWhiteCard() {
        GradientDrawable cardDrawable = new GradientDrawable();
        cardDrawable.setColor(Color.WHITE);
        cardDrawable.setShape(GradientDrawable.RECTANGLE);
        // The corner radius is 25 px, not dp, so it looks smaller on denser screens.
        cardDrawable.setCornerRadius(25.0f);
        return cardDrawable;
    }

    public static String toPersianDigits(String digits) {
        return convertDigits(digits, false);
    }

    public static int getScreenHeight() {
        return G.appContext.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return G.appContext.getResources().getDisplayMetrics().widthPixels;
    }
}
