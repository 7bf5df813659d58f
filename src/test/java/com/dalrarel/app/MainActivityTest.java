/*
 * Robolectric tests for MainActivity that check which screen it shows, what its WebView loads, and
 * how it reacts to network changes, the back key and start-up setup. Each test starts the activity
 * through AppLauncher.launch, whose boolean decides whether the network counts as up, as the
 * assertions show. AppLauncher.setOnline later flips that state before a retry click or network
 * callback is driven by hand. The two static helpers are shared by the tests: one finds the
 * offline screen, and the other makes an intent resolve in the shadow package manager.
 */
package com.dalrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebSettings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Robolectric runner supplies the shadows these tests read, such as the last loaded URL, the
 * latest toast and the started intents.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static View offlineLayout(MainActivity activity) {
        return activity.findViewById(R.id.offlineLayout);
    }

    /** Lets the given intent resolve to an activity of another app, as an installed app would. */
    static void resolvesTo(Activity activity, Intent intent, String packageName, String className) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = className;
        // Registering the ResolveInfo lets package-manager queries and activity starts find this
        // intent, while intents not registered still resolve to nothing.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void startOnlineLoadsTargetUrlWithBridgeUnderBothNames() {
        MainActivity activity = AppLauncher.launch(true);
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("https://app.example", web.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        // A secure page with the bridge loads no plain-HTTP resource.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
        assertTrue(web.getJavascriptInterface("Android") instanceof AndroidBridge);
        // assertSame proves one bridge object sits under both JavaScript names, so page code
        // calling either name reaches the same state.
        assertSame(web.getJavascriptInterface("Android"), web.getJavascriptInterface("AndroidBridge"));
        assertEquals(View.GONE, offlineLayout(activity).getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    @Test
    public void startOfflineShowsOfflineScreenInsteadOfWebView() {
        MainActivity activity = AppLauncher.launch(false);
        assertEquals(View.VISIBLE, offlineLayout(activity).getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());
        // A null last URL shows that starting offline never issues a load at all, not just that
        // the WebView is hidden.
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void retryStaysOfflineUntilTheNetworkIsBackThenLoads() {
        MainActivity activity = AppLauncher.launch(false);
        View retry = activity.findViewById(R.id.btnRetryConnection);
        // This first click happens while the launcher still reports offline, so the retry must
        // refuse and keep the offline screen.
        retry.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Koneksi data seluler atau Wi-Fi belum aktif"));
        assertEquals(View.VISIBLE, offlineLayout(activity).getVisibility());

        // The network is marked online only between the two clicks, so the second click proves the
        // retry reads connectivity at click time.
        AppLauncher.setOnline(true);
        retry.performClick();
        assertEquals("Internet terhubung! Membuka Dar-Ling...", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, offlineLayout(activity).getVisibility());
        assertEquals("https://app.example", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void networkSettingsButtonOpensWirelessSettingsOrWifiAsFallback() {
        MainActivity activity = AppLauncher.launch(false);
        View button = activity.findViewById(R.id.btnOpenNetworkSettings);
        button.performClick();
        // getNextStartedActivity removes the intent from the queue, so the later check sees only
        // the intent from the second click.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // A phone with no wireless settings screen: only the Wi-Fi settings resolve.
        shadowOf(activity.getApplication()).checkActivities(true);
        resolvesTo(activity, new Intent(Settings.ACTION_WIFI_SETTINGS), "com.android.settings", "com.android.settings.WifiSettings");
        button.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void networkMonitorSwitchesScreensAndTellsThePage() {
        MainActivity activity = AppLauncher.launch(false);
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // The activity registered this callback during start-up. The test takes the first one and
        // calls it directly instead of waiting for real network events.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        ShadowWebView web = shadowOf(activity.webView);

        AppLauncher.setOnline(true);
        callback.onAvailable(cm.getActiveNetwork());
        // Idling the main looper runs tasks queued there, so work the callback hands to the UI
        // thread has finished before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals("https://app.example", web.getLastLoadedUrl());
        assertTrue(web.getLastEvaluatedJavascript().contains("window.onNativeNetworkStatus(true)"));

        AppLauncher.setOnline(false);
        // The state is set offline before onLost, so any connectivity check the activity makes
        // agrees with the callback.
        callback.onLost(cm.getActiveNetwork());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, offlineLayout(activity).getVisibility());
        assertTrue(web.getLastEvaluatedJavascript().contains("window.onNativeNetworkStatus(false)"));
    }

    @Test
    public void backGoesBackInHistoryElseMovesTheAppToTheBackground() {
        MainActivity activity = AppLauncher.launch(true);
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        // Exactly one goBack shows that a back press with history navigates once and does not also
        // background the task.
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void startUpCreatesTheRoleAndUpdateChannelsAndAsksForPermissions() {
        MainActivity activity = AppLauncher.launch(true);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(AndroidBridge.CHANNEL_ID_USER));
        assertNotNull(nm.getNotificationChannel("darling_apk_updates"));
        // The driver channel stays absent, which shows start-up creates only the user role channel
        // besides the update channel.
        assertNull(nm.getNotificationChannel(AndroidBridge.CHANNEL_ID_DRIVER));
        // containsAll ignores order and extra entries, so the activity may request more
        // permissions than these four.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)));
    }
}
