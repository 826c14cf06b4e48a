/*
 * Runs an online payment in a WebView and records the resulting order. onCreate builds a title bar
 * over the WebView with a centred progress spinner. When extras are present, it encrypts the order
 * fields from the intent into a "wtf" form value and POSTs it to ApiUrls.gatewayUrl. Away from
 * addresses containing "shopsite." the title shows the current URL; once such a page finishes, its
 * body HTML goes through JavaScript to PaymentResultBridge. The bridge reads a JSON result from
 * the page's span text and either completes the order, storing its id under preference key "1" and
 * returning result 300, or closes on cancel.
 */
package com.calvoro.buyon.criss.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;
import com.calvoro.buyon.criss.model.ApiUrls;
import com.calvoro.buyon.criss.util.ByteConverter;
import com.calvoro.buyon.criss.util.RequestBuilder;
import com.calvoro.buyon.criss.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class ActivityPayment extends ActivityEnhanced {
    /**
     * Kept as fields because the WebViewClient callbacks read and update them after onCreate
     * returns.
     */
    WebView webView;
    TextView titleView;
    ProgressBar progressBar;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "addJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init main layout
        LinearLayout layoutMain = new LinearLayout(this);
        layoutMain.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        layoutMain.setOrientation(LinearLayout.VERTICAL);

        LinearLayout layoutWeb = new LinearLayout(this);
        layoutWeb.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        layoutWeb.setOrientation(LinearLayout.VERTICAL);

        LinearLayout layoutTitle = new LinearLayout(this);
        // The bar is 36dp high; the title's weight of 1 gives it whatever width the 24dp logo
        // leaves.
        layoutTitle.setLayoutParams(new LinearLayout.LayoutParams(-1, Utils.dpToPx(36)));
        layoutTitle.setGravity(Gravity.CENTER_VERTICAL);
        layoutTitle.setPadding(2, 2, Utils.dpToPx(12), 2);

        // init views
        titleView = new TextView(this);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        titleView.setPadding(Utils.dpToPx(24), 0, Utils.dpToPx(24), 0);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setTextColor(getResources().getColor(R.color.green));
        // A marquee only scrolls on a single-line, selected view, and a repeat limit of -1 makes
        // it scroll indefinitely, hence the focus and selection calls.
        titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        titleView.setHorizontallyScrolling(true);
        titleView.setFocusableInTouchMode(true);
        titleView.setMarqueeRepeatLimit(-1);
        titleView.setSingleLine(true);
        titleView.setFocusable(true);
        titleView.setSelected(true);

        ImageView imageLogo = new ImageView(this);
        imageLogo.setLayoutParams(new LinearLayout.LayoutParams(Utils.dpToPx(24), Utils.dpToPx(24)));
        imageLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageLogo.setImageResource(R.mipmap.ic_launcher);

        webView = new WebView(this);
        // Height 0 with weight 1 gives the WebView all the vertical space below the title bar.
        webView.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0f));

        progressBar = new ProgressBar(new ContextThemeWrapper(this, R.style.MyCircularProgress_Default), null, android.R.attr.progressBarStyleLarge);

        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

        // add views
        layoutTitle.addView(titleView);
        layoutTitle.addView(imageLogo);

        layoutWeb.addView(layoutTitle);
        layoutWeb.addView(webView);

        relativeLayout.addView(layoutWeb);
        relativeLayout.addView(progressBar);

        layoutMain.addView(relativeLayout);

        RelativeLayout.LayoutParams paramProgressBar = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        // -1 is RelativeLayout.TRUE, centring the spinner over the web content.
        paramProgressBar.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        progressBar.setLayoutParams(paramProgressBar);

        // init main view
        setContentView(layoutMain);

        // get payment info from bundle
        Bundle bundle = getIntent().getExtras();

        // Without extras nothing is loaded and the spinner keeps showing.
        if (bundle != null) {
            try {
                // The body is a form string: vCode in the clear plus the encrypted payload under
                // wtf. Every value comes from the intent extras except vCode and the device
                // fingerprint.
                String request = "vCode=" + Utils.getVersionCodeString() + "&wtf=" + new RequestBuilder()
                        .addRandomKeyAndTimestamp()
                        .putString("vCode", Utils.getVersionCodeString())
                        .putString("action", "pay")
                        .putString("city_id", bundle.getString("city_id"))
                        .putString("send_method", bundle.getString("send_method"))
                        .putString("daily_method_data", bundle.getString("daily_method_data"))
                        .putString("pay_method", bundle.getString("pay_method"))
                        .putString("amount", bundle.getString("amount"))
                        .putString("price", bundle.getString("price"))
                        .putString("fee", bundle.getString("fee"))
                        .putString("store_ids", bundle.getString("store_ids"))
                        .putString("shipping_cost", bundle.getString("shipping_cost"))
                        .putString("user_info", bundle.getString("user_info"))
                        .putString("cart", bundle.getString("cart"))
                        .putString("description", bundle.getString("description"))
                        .putString("uuid", Utils.getDeviceFingerprint())

                        .toEncryptedString();

                WebSettings webSettings = webView.getSettings();
                webSettings.setAppCacheEnabled(true);
                webSettings.setJavaScriptEnabled(true);
                // The name "HtmlViewer" must match the window.HtmlViewer call injected in
                // onPageFinished.
                webView.addJavascriptInterface(new PaymentResultBridge(this), "HtmlViewer");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On API 21 and later, HTTP resources inside HTTPS pages are blocked; older
                    // versions keep the WebView default.
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                }

                webView.postUrl(ApiUrls.gatewayUrl, ByteConverter.getBytesInCharset(request, "UTF-8"));

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onLoadResource(WebView view, String url) {
                        super.onLoadResource(view, url);

                        // The marquee title shows the current URL only on pages whose address
                        // lacks "shopsite.".
                        if (!webView.getUrl().contains("shopsite.")) {

                            titleView.setText(webView.getUrl());
                            titleView.setSelected(true);
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        progressBar.setVisibility(View.GONE);

                        if (webView.getUrl().contains("shopsite.")) {

                            // Injects script that passes the first body element's innerHTML to
                            // PaymentResultBridge.showHTML.
                            webView.loadUrl("javascript:window.HtmlViewer.showHTML" +
                                    "(document.getElementsByTagName('body')[0].innerHTML);");
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Any load error closes the activity without setting a result, so the
                        // caller never receives 300.
                        progressBar.setVisibility(View.GONE);

                        G.showShortToast(R.string.connection_error);
                        finish();
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // Every SSL error cancels the load rather than proceeding.
                        handler.cancel();
                    }
                });

            } catch (Exception e) {
                Log.getStackTraceString(e);
            }
        }
    }

    /* receives the result page of the payment gateway from JavaScript */
    public final class PaymentResultBridge {
        private Context context;

        PaymentResultBridge(Context c) {
            context = c;
        }

        /**
         * The annotation makes the method callable from page script on API 17 and later; such
         * calls arrive on the WebView's JavaScript thread, not the main thread.
         */
        @JavascriptInterface
        public final void showHTML(String html) {

            try {
                // The text of all span elements is joined with spaces and must form one JSON
                // object, for example {"result_code":100,"order_id":7}.
                final String result = Jsoup.parse(html).select("span").text();

                final JSONObject object = new JSONObject(result);

                // Codes 100 and 101 both complete the order; any code other than these and 103 is
                // ignored and the page stays open.
                switch (object.getInt("result_code")) {
                    case 100:
                        completeOrder(object.getInt("order_id"));
                        break;

                    case 101:
                        completeOrder(object.getInt("order_id"));
                        break;

                    case 103:     // payment canceled by user
                        G.showShortToast(R.string.canceled_by_user);
                        finish();
                        break;

                }

            } catch (JSONException e) {
                Log.getStackTraceString(e);
            }

        }

        /**
         * Clears the in-memory cart and appends the id to the JSON array under key "1", which
         * ActivityOrderList sends as ids; for example "[5]" with id 7 becomes "[5,7]". It then
         * returns 300 and closes, but invalid stored JSON skips both saving and finishing.
         */
        private void completeOrder(int id) {

            G.cartItems.clear();

            try {
                // The "[]" default makes the first completed order produce a one-element array.
                JSONArray array = new JSONArray(G.prefs.getString("1", "[]"));
                array.put(id);
                G.prefs.edit().putString("1", array.toString()).apply();

                setResult(300, new Intent());
                finish();

            } catch (JSONException e) {
                Log.getStackTraceString(e);
            }
        }
    }
}
