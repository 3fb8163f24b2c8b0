/*
 * Extends WebView so that its chrome client drives a horizontal progress bar laid over the top of
 * the page and passes each received page title to an optional listener. The client reads the
 * listener field at each title event, so the listener can be set or replaced at any time after
 * construction.
 */
package com.zalvolio.gongpaipai.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * A WebView with a thin loading bar along its top edge that reports each page title.
 */
public class ProgressWebView extends WebView {

    public interface OnWebViewTitleCallBack {
        void onTitleCallBack(String title);
    }

    private ProgressBar progressBar;
    private OnWebViewTitleCallBack onWebViewTitleCallBack;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // 3 dp converted to pixels and rounded; at density 2.0 the bar is 6 px tall.
        int barHeight = Math.round(3 * context.getResources().getDisplayMetrics().density);
        // WebView is an AbsoluteLayout, so these params pin the bar at x 0, y 0 over the page
        // content, at full width.
        addView(progressBar, new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, barHeight, 0, 0));
        // Links open in this view rather than in another browser.
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar hides once a load reaches 100 and shows again as soon as a later load
                // reports less.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (onWebViewTitleCallBack != null) {
                    onWebViewTitleCallBack.onTitleCallBack(title);
                }
            }
        });
    }

    public void setOnWebViewTitleCallBack(OnWebViewTitleCallBack onWebViewTitleCallBack) {
        this.onWebViewTitleCallBack = onWebViewTitleCallBack;
    }
}
