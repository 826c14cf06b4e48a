/*
 * Shows one web page full screen with a large circular spinner centred on top of it, and hides the
 * spinner once the WebView reports that the page has finished loading.
 */
package com.calvoro.buyon.criss.activity;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calvoro.buyon.criss.R;

public class ActivityFAQ extends ActivityEnhanced {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A RelativeLayout is the root so the spinner can be stacked over the WebView and centred
        // with a layout rule.
        final RelativeLayout rootView = new RelativeLayout(this);
        rootView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        WebView webView = new WebView(this);
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        webView.loadUrl("http://shop.example/faq.html");

        // The ContextThemeWrapper applies the MyCircularProgress_Default style to this one
        // ProgressBar only, leaving the activity theme unchanged.
        final ProgressBar progressBar = new ProgressBar(new ContextThemeWrapper(this, R.style.MyCircularProgress_Default),
                null, android.R.attr.progressBarStyleLarge);

        rootView.addView(webView);
        // Added after the WebView, so it is drawn above it.
        rootView.addView(progressBar);

        setContentView(rootView);

        // The cast holds only because addView into a RelativeLayout gave the bar default
        // RelativeLayout.LayoutParams, so this must run after addView.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBar.setLayoutParams(layoutParams);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // GONE rather than INVISIBLE lets the WebView keep the whole area; hiding it again
                // on a later page finish does nothing more.
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
