/*
 * Connects the WebView's chrome events to the hosting MainActivity and its progress bar. Load
 * progress sets the bar's value and its visibility. File-chooser requests go to the activity,
 * which owns the callback. Geolocation and camera/microphone requests from the page are granted
 * without asking the user. The client keeps only the two references it was built with.
 */
package com.dalrarel.app;

import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Progres pemuatan, unggah berkas, serta izin lokasi dan kamera/mikrofon untuk halaman Dar-Ling.
 */
public class AppWebChromeClient extends WebChromeClient {

    private final MainActivity activity;
    private final ProgressBar progressBar;

    public AppWebChromeClient(MainActivity activity, ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (progressBar != null) {
            progressBar.setProgress(newProgress);
            // Only 100 hides the bar, and any lower value such as 40 shows it. A later load that
            // reports progress below 100 makes the bar reappear.
            progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The activity's boolean is passed straight back to WebView. Returning true commits the
        // activity to invoking filePathCallback exactly once, with null on cancel.
        return activity.handleFileChooser(filePathCallback, fileChooserParams);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Allows the origin but passes false for retain, so the grant is not remembered and this
        // prompt runs again on the next request.
        callback.invoke(origin, true, false);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        try {
            // Grants exactly the resources the page listed. Any throwable is only printed.
            request.grant(request.getResources());
        } catch (Throwable permErr) {
            permErr.printStackTrace();
        }
    }
}
