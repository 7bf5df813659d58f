/*
 * Robolectric tests of the AndroidBridge JavaScript interface. Each test launches MainActivity
 * online through AppLauncher and takes the bridge from the WebView with
 * ForegroundOrderServiceTest.bridge. Tests call bridge methods directly and check the Android side
 * effect through shadows: started activities and their intents, toasts, notifications, the
 * clipboard, MediaStore, DownloadManager requests, and JavaScript evaluated back into the page.
 * Results that are posted asynchronously are flushed by idling the main looper before asserting.
 */
package com.dalrarel.app;

import static com.dalrarel.app.ForegroundOrderServiceTest.bridge;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidBridgeTest {

    private static NotificationManager notifications(Activity activity) {
        return activity.getSystemService(NotificationManager.class);
    }

    /**
     * Returns the most recently posted notification. At least one must have been posted, otherwise
     * get(-1) throws.
     */
    private static Notification lastNotification(Activity activity) {
        List<Notification> all = shadowOf(notifications(activity)).getAllNotifications();
        return all.get(all.size() - 1);
    }

    @Test
    public void isOnlineFollowsTheNetwork() {
        MainActivity activity = AppLauncher.launch(true);
        assertTrue(bridge(activity).isOnline());
        // The same bridge instance sees the changed network, so isOnline reads current
        // connectivity and not a value captured at launch.
        AppLauncher.setOnline(false);
        assertFalse(bridge(activity).isOnline());
    }

    @Test
    public void notificationPermissionIsAskedForThenSettingsOpenWhenNotificationsAreOff() {
        MainActivity activity = AppLauncher.launch(true);
        AndroidBridge bridge = bridge(activity);
        // A fresh Robolectric app has not been granted POST_NOTIFICATIONS, so notifications start
        // out disabled.
        assertFalse(bridge.isNotificationEnabled());
        bridge.requestNotificationPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(bridge.isNotificationEnabled());
        bridge.requestNotificationPermission();
        assertEquals("Izin notifikasi aktif di pengaturan HP", ShadowToast.getTextOfLatestToast());

        // Permission is still granted here, yet the result turns false. isNotificationEnabled
        // therefore also depends on the manager's enabled flag.
        shadowOf(notifications(activity)).setNotificationsEnabled(false);
        assertFalse(bridge.isNotificationEnabled());
        bridge.requestNotificationPermission();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The settings intent carries this app's package, so the screen opens on this app's
        // notification page.
        assertEquals("com.dalrarel.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void showNotificationPostsInTheRoleChannelAndOpensTheApp() {
        MainActivity activity = AppLauncher.launch(true);
        bridge(activity).showNotification("Pesanan dikirim", "Kurir menuju alamat Anda");
        Notification notification = lastNotification(activity);
        // The launched app's role resource is user, as the version test shows, so the user channel
        // is expected and not the driver channel.
        assertEquals(AndroidBridge.CHANNEL_ID_USER, notification.getChannelId());
        assertEquals("Pesanan dikirim", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kurir menuju alamat Anda", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification targets MainActivity, which the shadow exposes through the
        // saved intent of contentIntent.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void openLocationSettingsOpensTheLocationSourceScreen() {
        MainActivity activity = AppLauncher.launch(true);
        bridge(activity).openLocationSettings();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void showToastShowsTheMessage() {
        MainActivity activity = AppLauncher.launch(true);
        bridge(activity).showToast("Pesanan tersimpan");
        assertEquals("Pesanan tersimpan", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveBase64ImageStoresTheDecodedPngAndRejectsEmptyData() throws Exception {
        MainActivity activity = AppLauncher.launch(true);
        byte[] image = {1, 2, 3, 4};
        // The name is given padded with spaces and without an extension, and is found as
        // QRIS_Toko.png. The bridge trims the name and appends .png.
        bridge(activity).saveBase64Image(Base64.encodeToString(image, Base64.NO_WRAP), " QRIS_Toko ");
        assertArrayEquals(image, AppWebClientsTest.savedImage(activity, "QRIS_Toko.png"));

        // A data URL with its prefix but no payload decodes to nothing. The invalid-data toast is
        // shown instead of a file being written.
        bridge(activity).saveBase64Image("data:image/png;base64,", "kosong.png");
        assertEquals("Data gambar tidak valid", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickGoogleAccountHandsTheChosenEmailToThePage() {
        MainActivity activity = AppLauncher.launch(true);
        bridge(activity).pickGoogleAccount();
        // The account picker is started for result, and the test then delivers RESULT_OK with the
        // account name extra as the chooser's reply.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "budi@gmail.com"));
        // The page callback is posted to the main looper, so the test idles before reading the
        // last evaluated JavaScript.
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen account name reaches the page as a single-quoted argument to
        // window.onGoogleAccountSelected.
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("window.onGoogleAccountSelected('budi@gmail.com')"));
    }

    @Test
    public void biometricSupportAndTheFingerprintResultReachThePage() {
        MainActivity activity = AppLauncher.launch(true);
        // Robolectric's BiometricManager reports that it can authenticate by default, so support
        // reads true until setCanAuthenticate(false).
        assertTrue(bridge(activity).isBiometricSupported());
        Shadow.<ShadowBiometricManager>extract(activity.getSystemService(BiometricManager.class)).setCanAuthenticate(false);
        assertFalse(bridge(activity).isBiometricSupported());

        // A prompt session still exists after support was switched off, so authenticateBiometric
        // does not check isBiometricSupported first.
        bridge(activity).authenticateBiometric();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("window.onNativeBiometricResult(true, 'Sidik jari cocok!')"));
    }

    @Test
    public void openPaymentAppLaunchesTheInstalledAppElseItsSchemeOrPlayStore() {
        MainActivity activity = AppLauncher.launch(true);
        // Registers a launcher activity for the DANA package. Passing the name in upper case still
        // finds it, and that component is started directly.
        MainActivityTest.resolvesTo(activity, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("id.dana"),
                "id.dana", "id.dana.MainActivity");
        assertTrue(bridge(activity).openPaymentApp("DANA", ""));
        assertEquals("id.dana.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertTrue(bridge(activity).openPaymentApp("ovo", ""));
        assertEquals("ovo://", shadowOf(activity).getNextStartedActivity().getDataString());

        // ShopeePay has neither a launcher nor a scheme in this test. Its Play Store page is
        // opened and the call returns false, because the payment app itself was not opened.
        assertFalse(bridge(activity).openPaymentApp("shopeepay", ""));
        assertEquals("market://details?id=com.shopee.id", shadowOf(activity).getNextStartedActivity().getDataString());

        // checkActivities(true) makes startActivity throw when nothing resolves. An empty app name
        // then returns false instead of crashing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(bridge(activity).openPaymentApp("", ""));
    }

    @Test
    public void playStorePageAndInstalledCheck() {
        MainActivity activity = AppLauncher.launch(true);
        // The package name is trimmed before the market URI is built.
        bridge(activity).openPlayStore(" id.co.bri.brimo ");
        assertEquals("market://details?id=id.co.bri.brimo", shadowOf(activity).getNextStartedActivity().getDataString());
        // Clearing the queue ensures that the assertNull below reflects only the empty-name call.
        shadowOf(activity).clearNextStartedActivities();
        bridge(activity).openPlayStore("");
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).addPackage("id.dana");
        assertTrue(bridge(activity).isAppInstalled("id.dana"));
        assertFalse(bridge(activity).isAppInstalled("ovo.id"));
        // A blank package name counts as not installed.
        assertFalse(bridge(activity).isAppInstalled(" "));
    }

    @Test
    public void copyToClipboardPutsTheTextOnTheClipboard() {
        MainActivity activity = AppLauncher.launch(true);
        bridge(activity).copyToClipboard("125000");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The text is placed as the first item of the primary clip.
        assertEquals("125000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void versionComesFromTheManifestAndRoleFromResources() {
        MainActivity activity = AppLauncher.launch(true);
        // The version is read from the manifest and the role from resources, as the test name
        // states.
        assertEquals("2.6.0", bridge(activity).getAppVersion());
        assertEquals("user", bridge(activity).getAppRole());
    }

    @Test
    public void updateNotificationTapDownloadsTheApk() {
        MainActivity activity = AppLauncher.launch(true);
        bridge(activity).showApkUpdateNotification("Pembaruan 2.7.0", "Ketuk untuk memasang",
                "https://app.example/apk/darling-2.7.0.apk", "darling-2.7.0.apk");
        Notification notification = lastNotification(activity);
        // APK update notifications use their own channel, separate from the user and driver
        // channels.
        assertEquals("darling_apk_updates", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent carries the file name as the apk_file_name extra.
        assertEquals("darling-2.7.0.apk", tap.getStringExtra("apk_file_name"));

        // Delivers the tap intent through onNewIntent, which enqueues exactly one download for the
        // URL carried by the notification.
        activity.onNewIntent(tap);
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        assertEquals("https://app.example/apk/darling-2.7.0.apk",
                ((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads.getRequest(0))).getUri().toString());
    }

    @Test
    public void downloadAndInstallApkJoinsRelativeUrlsAndOpensTheInstallerWhenDone() {
        MainActivity activity = AppLauncher.launch(true);
        // An empty URL is rejected with a toast and enqueues no download.
        bridge(activity).downloadAndInstallApk("", "x.apk");
        assertEquals("URL APK pembaruan tidak valid", ShadowToast.getTextOfLatestToast());

        // A path without a host is joined to the app's base URL, and an empty file name is still
        // accepted.
        bridge(activity).downloadAndInstallApk("/apk/darling.apk", "");
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(dm).getRequest(0));
        assertEquals("https://app.example/apk/darling.apk", request.getUri().toString());
        // Marks the request as successful so the completion receiver finds a finished download.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Download id 0 is the first enqueued request in this test. With install permission
        // granted, completion opens an ACTION_VIEW intent with the APK MIME type.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        bridge(activity).downloadAndInstallApk("https://app.example/apk/darling.apk", "darling.apk");
        Shadow.<ShadowDownloadManager.ShadowRequest>extract(shadowOf(dm).getRequest(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Without permission to install packages, the same completion opens the unknown-sources
        // settings screen instead of the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
