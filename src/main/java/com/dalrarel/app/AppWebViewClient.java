/*
 * Reports the outcome of page loads to MainActivity. Every finished load marks the page as loaded.
 * An error on the main-frame request marks it as not loaded and switches the activity to its
 * offline state.
 */
package com.dalrarel.app;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Melacak pemuatan halaman Dar-Ling: halaman selesai dimuat, atau layar offline saat halaman utama gagal.
 */
public class AppWebViewClient extends WebViewClient {

    private final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.markPageLoaded(true);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // A null request and errors from subresources such as images or scripts are ignored. Only
        // a failed top-level document brings up the offline screen.
        if (request != null && request.isForMainFrame()) {
            activity.markPageLoaded(false);
            activity.setOfflineState(true);
        }
    }
}
