/*
 * Robolectric tests of the WebViewClient and WebChromeClient that MainActivity installs, plus its
 * download handling. Each test launches the activity online, takes the installed client from the
 * WebView shadow and calls its callbacks directly as WebView would. It then checks view
 * visibility, started intents, values handed to the page, or MediaStore contents. The two helper
 * classes build the smallest framework objects those callbacks accept. savedImage is also used by
 * AndroidBridgeTest to read stored images back.
 */
package com.dalrarel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppWebClientsTest {

    /**
     * Only isForMainFrame varies, since that is the only property AppWebViewClient reads from the
     * request.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://app.example/"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Chooser parameters asking for several files of any type. createIntent yields the GET_CONTENT
     * intent that the test expects the activity to start.
     */
    private static class PickFiles extends WebChromeClient.FileChooserParams {
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        public int getMode() { return MODE_OPEN_MULTIPLE; }
        public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
    }

    @Test
    public void finishedPageIsReloadedOnRetryAndAMainFrameErrorShowsOfflineScreen() {
        MainActivity activity = AppLauncher.launch(true);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // After a finished load, the retry button reloads the WebView exactly once.
        client.onPageFinished(activity.webView, "https://app.example");
        activity.findViewById(R.id.btnRetryConnection).performClick();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        // A subframe error is ignored. A null error is fine because the client inspects only the
        // request.
        client.onReceivedError(activity.webView, request(false), null);
        // The main looper is idled so that any posted UI change would have run before visibility
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, MainActivityTest.offlineLayout(activity).getVisibility());

        client.onReceivedError(activity.webView, request(true), null);
        shadowOf(Looper.getMainLooper()).idle();
        // A main-frame error clears isPageLoaded and shows the offline layout.
        assertFalse(activity.isPageLoaded);
        assertEquals(View.VISIBLE, MainActivityTest.offlineLayout(activity).getVisibility());
    }

    @Test
    public void progressShowsInTheBarUntilComplete() {
        MainActivity activity = AppLauncher.launch(true);
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // At 40 the bar shows that value and is visible. At 100 it is hidden.
        chrome.onProgressChanged(activity.webView, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void fileChooserHandsOneOrSeveralFilesOrNullBackToThePage() {
        MainActivity activity = AppLauncher.launch(true);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        Uri first = Uri.parse("content://media/1");
        Uri second = Uri.parse("content://media/2");

        // The first call returns true and starts the chooser for result. The same chooser intent
        // is reused below to deliver the next two results.
        assertTrue(chrome.onShowFileChooser(activity.webView, received::add, new PickFiles()));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // A single pick arrives in getData and reaches the page as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(first));

        chrome.onShowFileChooser(activity.webView, received::add, new PickFiles());
        // Several picks arrive as ClipData items and are passed on in clip order, first then
        // second.
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        Intent several = new Intent();
        several.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, several);

        chrome.onShowFileChooser(activity.webView, received::add, new PickFiles());
        // A cancelled chooser hands null to the pending callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        // Each of the three callbacks received exactly one value, in the order of the calls.
        assertArrayEquals(new Uri[]{first}, received.get(0));
        assertArrayEquals(new Uri[]{first, second}, received.get(1));
        assertNull(received.get(2));
    }

    @Test
    public void pageGetsLocationAndCameraMicrophone() {
        MainActivity activity = AppLauncher.launch(true);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        boolean[] allowed = new boolean[1];
        // The lambda records the allow flag passed to the geolocation callback.
        chrome.onGeolocationPermissionsShowPrompt("https://app.example", (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);

        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        List<String> granted = new ArrayList<>();
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://app.example"); }
            public String[] getResources() { return asked; }
            // Records what the client grants, so the test can confirm it returns exactly the
            // resources that were asked for.
            public void grant(String[] resources) { granted.addAll(Arrays.asList(resources)); }
            public void deny() {}
        });
        assertEquals(Arrays.asList(asked), granted);
    }

    /** The bytes of the one image that MediaStore holds under a display name matching the LIKE pattern. */
    static byte[] savedImage(Activity activity, String namePattern) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The LIKE pattern lets % match any run of characters, which finds names with a generated
        // middle part.
        try (Cursor row = resolver.query(images, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?", new String[]{namePattern}, null)) {
            // Exactly one match is required, so a missing image or a duplicate name fails the
            // test.
            assertEquals(1, row.getCount());
            row.moveToFirst();
            // Appending the row id to the collection URI gives the content URI of that image.
            try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(images, row.getLong(0)))) {
                return in.readAllBytes();
            }
        }
    }

    @Test
    public void dataUrlDownloadIsSavedAsQrisImageOtherUrlsOpenInTheBrowser() throws IOException {
        MainActivity activity = AppLauncher.launch(true);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10};
        // Called as the activity's download listener would be. A base64 data URL is decoded and
        // stored as a PNG whose name starts with QRIS_DARLING_, and the % in the pattern covers
        // the rest of the name.
        activity.onDownloadStart("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP),
                "ua", null, "image/png", png.length);
        assertArrayEquals(png, savedImage(activity, "QRIS_DARLING_%.png"));

        // A URL that is not a data URL is handed to another app through an ACTION_VIEW intent
        // carrying the same URL.
        activity.onDownloadStart("https://app.example/nota.pdf", "ua", null, "application/pdf", 10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/nota.pdf", view.getDataString());
    }
}
