/*
 * Hosts a remote web app in a single WebView and gives it native services: network status, file
 * picking, account choice, fingerprint prompts, downloads and APK-update intents. onCreate reads
 * the role and URL resources, creates notification channels, asks for permissions and may start a
 * foreground service. It then configures the WebView and registers a default-network callback
 * before the first load. Native results never return through method calls: each is posted to the
 * WebView and delivered by evaluating JavaScript that calls a window hook only if the page defined
 * it. isPageLoaded decides whether regaining connectivity loads the URL afresh or leaves the page
 * alone.
 */
package com.dalrarel.app;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricPrompt;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The activity is the click listener for both offline-screen buttons and the WebView's download
 * listener, so onClick tells the buttons apart by reference.
 */
public class MainActivity extends Activity implements View.OnClickListener, DownloadListener {

    /**
     * Public because NetworkChangedRunnable reads it through the activity reference; it stays null
     * if the layout lacks the view, so every user checks it first.
     */
    public WebView webView;
    private ProgressBar progressBar;
    private LinearLayout offlineLayout;
    private Button btnRetryConnection;
    private Button btnOpenNetworkSettings;
    
    /**
     * Pending callback from the page's file input; it must get exactly one onReceiveValue call, so
     * it is cleared after delivery and answered with null when a newer request replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Request codes let onActivityResult route each result back to the flow that started it.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1001;
    private static final int GOOGLE_ACCOUNT_REQUEST_CODE = 1002;
    private static final int PERMISSION_REQUEST_CODE = 2001;
    
    private static final String CHANNEL_ID_USER = "darling_user_orders";
    private static final String CHANNEL_ID_DRIVER = "darling_driver_orders";
    /**
     * Keeps this default only if the R.string.target_url lookup in onCreate throws.
     */
    public String targetUrl = "https://app.example";
    /**
     * Compared case-insensitively with "driver" to choose the order notification channel and
     * whether to start the foreground service; any other value takes the user path.
     */
    public String appRole = "user";
    /**
     * Changed only through markPageLoaded; onClick and NetworkChangedRunnable use it to choose
     * between a first loadUrl and a reload or no action.
     */
    public boolean isPageLoaded = false;
    private AndroidBridge bridge;
    /**
     * Kept so onDestroy can unregister the same callback instance that was registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 for both animations shows the activity without an enter transition.
        overridePendingTransition(0, 0);
        // The whole startup is wrapped so any failure is only printed; the activity stays open
        // with whatever was set up before the throw.
        try {
        
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#064E3B")));
            
            setContentView(R.layout.activity_main);

            webView = findViewById(R.id.webView);
            progressBar = findViewById(R.id.progressBar);
            offlineLayout = findViewById(R.id.offlineLayout);
            btnRetryConnection = findViewById(R.id.btnRetryConnection);
            btnOpenNetworkSettings = findViewById(R.id.btnOpenNetworkSettings);

            // Each resource lookup is guarded on its own, so a missing string keeps the field
            // default instead of aborting the rest of startup.
            try {
                targetUrl = getString(R.string.target_url);
            } catch (Exception e) {}
            
            try {
                appRole = getString(R.string.app_role);
            } catch (Exception e) {}

            if (webView != null) {
                webView.setBackgroundColor(Color.parseColor("#020810"));
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            if (btnRetryConnection != null) {
                btnRetryConnection.setOnClickListener(this);
            }
            if (btnOpenNetworkSettings != null) {
                btnOpenNetworkSettings.setOnClickListener(this);
            }

            // appRole must already be read here, because both createNotificationChannel and the
            // driver check below branch on it.
            createNotificationChannel();
            requestAppPermissions();

            if ("driver".equalsIgnoreCase(appRole)) {
                startForegroundOrderService();
            }

            setupWebView();
            // Must follow setupWebView, which creates bridge; handleApkUpdateIntent silently skips
            // the update when bridge is still null.
            handleApkUpdateIntent(getIntent());

            // The callback is registered before the first load; the system reports the current
            // default network to it soon after, which runs NetworkChangedRunnable on the UI
            // thread.
            registerNetworkMonitor();

            if (isNetworkAvailable()) {
                applyOfflineState(false);
                if (webView != null) {
                    webView.loadUrl(targetUrl);
                }
            } else {
                applyOfflineState(true);
            }

        } catch (Throwable startupErr) {
            startupErr.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Rechecks connectivity directly instead of waiting for the network callback; a page never
        // loaded gets loadUrl, one already loaded gets reload.
        if (v == btnRetryConnection) {
            if (isNetworkAvailable()) {
                Toast.makeText(this, "Internet terhubung! Membuka Dar-Ling...", Toast.LENGTH_SHORT).show();
                applyOfflineState(false);
                if (!isPageLoaded && webView != null) {
                    webView.loadUrl(targetUrl);
                } else if (webView != null) {
                    webView.reload();
                }
            } else {
                Toast.makeText(this, "Koneksi data seluler atau Wi-Fi belum aktif. Harap periksa jaringan Anda.", Toast.LENGTH_SHORT).show();
                applyOfflineState(true);
            }
        } else if (v == btnOpenNetworkSettings) {
            // Falls back from general wireless settings to Wi-Fi settings, then to a toast naming
            // the menu path, in case no activity handles either action.
            try {
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(intent);
            } catch (Exception e1) {
                try {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                } catch (Exception e2) {
                    Toast.makeText(this, "Buka Pengaturan HP -> Jaringan Seluler / Wi-Fi", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // data: URLs go to bridge.saveBase64Image under a name built from the current millisecond
        // count, such as QRIS_DARLING_ followed by that count and .png, and the method returns.
        if (url != null && url.startsWith("data:")) {
            try {
                if (bridge != null) {
                    String fileName = "QRIS_DARLING_" + System.currentTimeMillis() + ".png";
                    bridge.saveBase64Image(url, fileName);
                    return;
                }
            } catch (Throwable base64Err) {
                base64Err.printStackTrace();
            }
        }
        // Other URLs, and data: URLs when bridge is null or saving threw, are handed to any
        // external app that handles ACTION_VIEW; if none does, the exception ends in a toast.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Gagal mengunduh berkas: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only when the active network has a Wi-Fi, cellular or Ethernet transport and
     * also declares the INTERNET capability; a missing service, network or capabilities object, or
     * any throw, yields false.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
            if (caps == null) return false;
            
            boolean hasTransport = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            boolean hasValid = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            
            return hasTransport && hasValid;
        } catch (Throwable netErr) {
            return false; 
        }
    }

    /**
     * Switches between the offline panel and the WebView and always reports the new state to the
     * page with the flag inverted, so applyOfflineState(true) sends onNativeNetworkStatus(false).
     * Without the panel it still reports the status but changes no visibility.
     */
    public void applyOfflineState(boolean showOffline) {
        if (offlineLayout == null || webView == null) {
            if (webView != null) {
                webView.post(new PostStatusRunnable(webView, !showOffline));
            }
            return;
        }

        if (showOffline) {
            offlineLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            // Stops any load in progress once the WebView is hidden, so it does not keep retrying
            // in the background.
            try {
                webView.stopLoading();
            } catch (Throwable ignore) {}
        } else {
            offlineLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
        if (webView != null) {
            webView.post(new PostStatusRunnable(webView, !showOffline));
        }
    }

    /**
     * Both entry points can be called off the UI thread, for example from the network callback, so
     * they hop to the UI thread before touching views.
     */
    public void setOfflineState(boolean offline) {
        runOnUiThread(new NetworkStateRunnable(this, offline));
    }

    public void handleNetworkChanged(boolean isAvailable) {
        runOnUiThread(new NetworkChangedRunnable(this, isAvailable));
    }

    /**
     * Concatenates the boolean into the script, so online true produces
     * onNativeNetworkStatus(true); the typeof guard makes pages without that hook ignore the call.
     */
    private static class PostStatusRunnable implements Runnable {
        private final WebView webView;
        private final boolean online;

        public PostStatusRunnable(WebView webView, boolean online) {
            this.webView = webView;
            this.online = online;
        }

        @Override
        public void run() {
            if (webView != null) {
                webView.evaluateJavascript(
                        "if (typeof window.onNativeNetworkStatus === 'function') { window.onNativeNetworkStatus(" + online + "); }",
                        null
                );
            }
        }
    }

    private static class NetworkStateRunnable implements Runnable {
        private final MainActivity activity;
        private final boolean isOffline;

        public NetworkStateRunnable(MainActivity activity, boolean isOffline) {
            this.activity = activity;
            this.isOffline = isOffline;
        }

        @Override
        public void run() {
            activity.applyOfflineState(isOffline);
        }
    }

    /**
     * When a network appears, shows the WebView and loads the URL only if no page has loaded yet,
     * so an already loaded page is not reloaded.
     */
    private static class NetworkChangedRunnable implements Runnable {
        private final MainActivity activity;
        private final boolean isAvailable;

        public NetworkChangedRunnable(MainActivity activity, boolean isAvailable) {
            this.activity = activity;
            this.isAvailable = isAvailable;
        }

        @Override
        public void run() {
            if (isAvailable) {
                activity.applyOfflineState(false);
                if (!activity.isPageLoaded && activity.webView != null) {
                    activity.webView.loadUrl(activity.targetUrl);
                }
            } else {
                // Losing one network switches to offline only if isNetworkAvailable finds no other
                // usable active network, since another default network may already have taken
                // over.
                if (!activity.isNetworkAvailable()) {
                    activity.applyOfflineState(true);
                }
            }
        }
    }

    /**
     * The only writer of isPageLoaded after field initialisation.
     */
    public void markPageLoaded(boolean loaded) {
        this.isPageLoaded = loaded;
    }

    /**
     * Registers for changes to the system default network; a failure is only printed, and the
     * retry button still checks connectivity by hand.
     */
    private void registerNetworkMonitor() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            networkCallback = new AppNetworkCallback(this);
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Throwable netErr) {
            netErr.printStackTrace();
        }
    }

    /**
     * From API 26 a service started while the app is in the foreground for background work must
     * use startForegroundService; older versions use plain startService. The action string is set
     * on the intent for the service to read.
     */
    private void startForegroundOrderService() {
        try {
            Intent serviceIntent = new Intent(this, ForegroundOrderService.class);
            serviceIntent.setAction("com.dalrarel.app.START_FOREGROUND");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } catch (Throwable servErr) {
            servErr.printStackTrace();
        }
    }

    /**
     * Channels exist only from API 26. One order channel is created for the current role, plus the
     * update channel. Re-creating an existing channel ID on each launch does not reset the
     * importance the user chose.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager == null) return;

                if ("driver".equalsIgnoreCase(appRole)) {
                    NotificationChannel driverChannel = new NotificationChannel(
                            CHANNEL_ID_DRIVER,
                            "Orderan Dar-Ling Driver",
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    driverChannel.setDescription("Pemberitahuan orderan masuk kurir sayur & bumbu dapur");
                    driverChannel.enableVibration(true);
                    driverChannel.enableLights(true);
                    manager.createNotificationChannel(driverChannel);
                } else {
                    NotificationChannel userChannel = new NotificationChannel(
                            CHANNEL_ID_USER,
                            "Notifikasi Pesanan Dar-Ling",
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    userChannel.setDescription("Pemberitahuan status pesanan sayur, lauk, dan promo segar");
                    userChannel.enableVibration(true);
                    userChannel.enableLights(true);
                    manager.createNotificationChannel(userChannel);
                }

                NotificationChannel updateChannel = new NotificationChannel(
                        "darling_apk_updates",
                        "Pembaruan Resmi Dar-Ling",
                        NotificationManager.IMPORTANCE_HIGH
                );
                updateChannel.setDescription("Pemberitahuan otomatis saat terdapat versi APK baru");
                updateChannel.enableVibration(true);
                updateChannel.enableLights(true);
                manager.createNotificationChannel(updateChannel);
            } catch (Throwable chanErr) {
                chanErr.printStackTrace();
            }
        }
    }

    /**
     * Builds the full wish list, then requests only the permissions not yet granted, all in one
     * system dialog; nothing is requested when all are already granted.
     */
    private void requestAppPermissions() {
        try {
            ArrayList<String> list = new ArrayList<>();
            // Location, camera and microphone permissions
            list.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            list.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            list.add(android.Manifest.permission.CAMERA);
            list.add(android.Manifest.permission.RECORD_AUDIO);
            
            // Phone Storage file access
            list.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            list.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // POST_NOTIFICATIONS exists as a runtime permission only from API 33.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                list.add(android.Manifest.permission.POST_NOTIFICATIONS);
            }

            ArrayList<String> missing = new ArrayList<>();
            for (String perm : list) {
                if (checkSelfPermission(perm) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    missing.add(perm);
                }
            }

            if (!missing.isEmpty()) {
                requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
            }
        } catch (Throwable pErr) {
            pErr.printStackTrace();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        if (webView == null) {
            return;
        }
        
        webView.setBackgroundColor(Color.parseColor("#020810"));
        
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are needed by the web app and by the window hooks this
        // activity calls through evaluateJavascript.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT); 
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Both clients receive this activity; the chrome client also gets the progress bar to
        // update.
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new AppWebChromeClient(this, progressBar));

        // The same bridge object is exposed under two names, so page scripts can call it as
        // window.Android or window.AndroidBridge. Interfaces added this way take effect on the
        // next page load, which is why this runs before loadUrl in onCreate.
        bridge = new AndroidBridge(this);
        webView.addJavascriptInterface(bridge, "Android");
        webView.addJavascriptInterface(bridge, "AndroidBridge");
        
        webView.setDownloadListener(this);
    }

    /**
     * Opens the system account chooser limited to the com.google account type; the chosen name
     * returns in onActivityResult under GOOGLE_ACCOUNT_REQUEST_CODE.
     */
    public void pickGoogleAccount() {
        try {
            Intent intent = AccountManager.newChooseAccountIntent(
                    null,
                    null,
                    new String[]{"com.google"},
                    false,
                    null, null, null, null
            );
            startActivityForResult(intent, GOOGLE_ACCOUNT_REQUEST_CODE);
        } catch (Throwable accErr) {
            accErr.printStackTrace();
        }
    }

    /**
     * Any earlier pending callback is answered with null first, so the page is never left waiting.
     * If the chooser intent cannot start, the callback is dropped and false is returned, which
     * means this activity will not call it.
     */
    public boolean handleFileChooser(ValueCallback<Uri[]> newFilePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = newFilePathCallback;
        try {
            Intent intent = fileChooserParams.createIntent();
            startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
            return true;
        } catch (Exception e) {
            filePathCallback = null;
            Toast.makeText(this, "Gagal membuka pengunggah berkas", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-empty account name is posted to the WebView; cancellation or an empty name sends
        // nothing to the page.
        if (requestCode == GOOGLE_ACCOUNT_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null && !accountName.isEmpty() && webView != null) {
                    webView.post(new GoogleAccountRunnable(webView, accountName));
                }
            }
        } else if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // Ignores a chooser result when no callback is pending, for example after a failed
            // launch cleared it.
            if (filePathCallback == null) {
                return;
            }
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null) {
                // A single pick arrives as the data URI and is checked first. Multiple picks
                // arrive as ClipData, so selecting three files with no data string yields an array
                // of three URIs.
                if (data.getDataString() != null) {
                    results = new Uri[]{Uri.parse(data.getDataString())};
                } else if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                }
            }
            // Cancellation or missing data delivers null, which tells the page nothing was chosen;
            // the callback is then cleared so it is answered only once.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        } else {
            // Other request codes go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Backslashes are escaped before single quotes so the name stays inside a single-quoted
     * JavaScript literal. For example a'b becomes a\'b; in the reverse order, the backslash added
     * for the quote would be doubled.
     */
    private static class GoogleAccountRunnable implements Runnable {
        private final WebView webView;
        private final String email;

        public GoogleAccountRunnable(WebView webView, String email) {
            this.webView = webView;
            this.email = email;
        }

        @Override
        public void run() {
            if (webView != null) {
                String safe = email.replace("\\", "\\\\").replace("'", "\\'");
                webView.evaluateJavascript(
                        "if (typeof window.onGoogleAccountSelected === 'function') { window.onGoogleAccountSelected('" + safe + "'); }",
                        null
                );
            }
        }
    }

    /**
     * Needs API 28 for the platform BiometricPrompt. Every outcome, including build or
     * authenticate failures and older devices, is reported through notifyBiometricResult.
     */
    public void promptBiometricAuthentication() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                CancellationSignal cancellationSignal = new CancellationSignal();
                BiometricPrompt biometricPrompt =
                        new BiometricPrompt.Builder(this)
                                .setTitle("Autentikasi Sidik Jari Dar-Ling")
                                .setSubtitle("Verifikasi sidik jari untuk otentikasi akun")
                                .setDescription("Tempelkan jari Anda pada sensor sidik jari perangkat ini")
                                .setNegativeButton(
                                        "Batal",
                                        getMainExecutor(),
                                        new BiometricCancelListener(this)
                                )
                                .build();

                biometricPrompt.authenticate(
                        cancellationSignal,
                        getMainExecutor(),
                        new BiometricAuthCallback(this)
                );
            } catch (Throwable bioErr) {
                notifyBiometricResult(false, "Sensor sidik jari tidak didukung");
            }
        } else {
            notifyBiometricResult(false, "Sensor sidik jari memerlukan Android 9+");
        }
    }

    /**
     * Runs when the prompt's negative button is pressed and reports a cancellation as a failed
     * result.
     */
    private static class BiometricCancelListener implements DialogInterface.OnClickListener {
        private final MainActivity activity;

        public BiometricCancelListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.notifyBiometricResult(false, "Autentikasi sidik jari dibatalkan");
        }
    }

    private static class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
        private final MainActivity activity;

        public BiometricAuthCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            activity.notifyBiometricResult(true, "Sidik jari cocok!");
        }

        /**
         * Fires for each non-matching finger while the prompt stays open, so the page can receive
         * several false results before a final success or error.
         */
        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            activity.notifyBiometricResult(false, "Bukan sidik jari terdaftar di perangkat!");
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            // Uses the system's error text when present and a fixed message otherwise.
            super.onAuthenticationError(errorCode, errString);
            activity.notifyBiometricResult(false, errString != null ? errString.toString() : "Gagal membaca sidik jari");
        }
    }

    /**
     * Results are posted to the WebView rather than evaluated inline, so every outcome path
     * reaches the page the same way.
     */
    private void notifyBiometricResult(boolean isSuccess, String message) {
        if (webView != null) {
            webView.post(new BiometricResultRunnable(webView, isSuccess, message));
        }
    }

    /**
     * Message escaping matches GoogleAccountRunnable; success true with message ok produces
     * onNativeBiometricResult(true, 'ok').
     */
    private static class BiometricResultRunnable implements Runnable {
        private final WebView webView;
        private final boolean isSuccess;
        private final String message;

        public BiometricResultRunnable(WebView webView, boolean isSuccess, String message) {
            this.webView = webView;
            this.isSuccess = isSuccess;
            this.message = message;
        }

        @Override
        public void run() {
            if (webView != null) {
                String safeMsg = message.replace("\\", "\\\\").replace("'", "\\'");
                webView.evaluateJavascript(
                        "if (typeof window.onNativeBiometricResult === 'function') { window.onNativeBiometricResult(" + isSuccess + ", '" + safeMsg + "'); }",
                        null
                );
            }
        }
    }

    /**
     * Callbacks arrive on a ConnectivityManager thread, so both forward through
     * handleNetworkChanged, which moves the work to the UI thread.
     */
    private static class AppNetworkCallback extends ConnectivityManager.NetworkCallback {
        private final MainActivity activity;

        public AppNetworkCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAvailable(Network network) {
            activity.handleNetworkChanged(true);
        }

        @Override
        public void onLost(Network network) {
            activity.handleNetworkChanged(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so later reads see the newest intent rather than the
        // launch one.
        setIntent(intent);
        handleApkUpdateIntent(intent);
    }

    /**
     * Needs the apk_update_url extra, a non-null URL and an existing bridge; apk_file_name may be
     * missing and is passed on as null.
     */
    private void handleApkUpdateIntent(Intent intent) {
        if (intent != null && intent.hasExtra("apk_update_url")) {
            String url = intent.getStringExtra("apk_update_url");
            String fileName = intent.getStringExtra("apk_file_name");
            if (url != null && bridge != null) {
                bridge.downloadAndInstallApk(url, fileName);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigates the WebView history first. At the start of the history the task moves to
        // the background instead of finishing, so the page and its state survive.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the callback so the system stops delivering network events to this destroyed
        // activity; errors during unregistering are ignored.
        if (networkCallback != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(networkCallback);
            } catch (Throwable ignore) {}
        }
        super.onDestroy();
    }
}
