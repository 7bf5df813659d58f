/*
 * Exposes native Android features to JavaScript running in a WebView. Each @JavascriptInterface
 * method wraps one platform action: notifications, settings screens, image saving,
 * foreground-service commands, biometrics, launching other apps, the clipboard or APK updates.
 * Each method catches its own exceptions and turns a failure into a toast, a fallback screen or a
 * default return value. All work goes through the single Activity given to the constructor, and
 * some calls are forwarded to MainActivity when the host is one. The update flow runs in order:
 * the update notification carries the APK URL, downloadAndInstallApk enqueues the download on the
 * UI thread, and ApkInstallReceiver waits for that download id before starting the installer.
 */
package com.dalrarel.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;

/**
 * ============================================================
 * AndroidBridge.java — Dar-Ling JavaScript Interface
 * Jembatan langsung dari WebView (HTML/JS) ke Native Android
 * ============================================================
 */
public class AndroidBridge {

    /**
     * Fallback channel, used only when reading R.string.app_role throws; otherwise
     * showNotification picks one of the two role channels below.
     */
    public static final String CHANNEL_ID = "darling_notifications";
    /**
     * Channel for every build whose app_role is not "driver", compared ignoring case.
     */
    public static final String CHANNEL_ID_USER   = "darling_user_orders";
    public static final String CHANNEL_ID_DRIVER = "darling_driver_orders";
    /**
     * Static, so every bridge instance in the process shares it. Each post reads the current value
     * and then increments it, so ids start here and rise by one per plain notification and by two
     * per update notification.
     */
    private static int notificationId = 2000;

    /**
     * Acts as the Context for every system service, toast, intent and resource lookup here, and is
     * cast to MainActivity after an instanceof check for the calls only that class provides.
     */
    private final Activity activity;

    /**
     * The activity is stored as given; of the methods here, only saveBase64Image checks it for
     * null.
     */
    public AndroidBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * Mengecek apakah perangkat memiliki akses ke jaringan.
     */
    @JavascriptInterface
    public boolean isOnline() {
        // Only MainActivity provides a connectivity check, so any other host makes this return
        // true, and a false can only come from MainActivity.
        if (activity instanceof MainActivity) {
            return ((MainActivity) activity).isNetworkAvailable();
        }
        return true;
    }

    /**
     * Membuka pengaturan notifikasi aplikasi secara langsung.
     */
    @JavascriptInterface
    public void openNotificationSettings() {
        try {
            Intent intent;
            // Both branches open the same settings action. From API 26 the package goes in
            // EXTRA_APP_PACKAGE, while the older branch passes the package and uid under literal
            // extra keys instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else {
                intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", activity.getPackageName());
                intent.putExtra("app_uid", activity.getApplicationInfo().uid);
            }
            // NEW_TASK lets the settings screen start as its own task; every external launch in
            // this class adds the same flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            // Reached when the notification screen cannot be started, for example when no activity
            // handles the action and startActivity throws. It falls back to the general
            // app-details page, and failing that, a toast tells the user where to look.
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception ex) {
                android.widget.Toast.makeText(activity, "Buka: Pengaturan → Aplikasi → Notifikasi untuk mengaktifkan", android.widget.Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Meminta izin notifikasi secara manual dari JS (mengarahkan ke native settings jika ditolak).
     */
    @JavascriptInterface
    public void requestNotificationPermission() {
        try {
            // From API 33, posting notifications needs a runtime permission. The user's answer
            // arrives asynchronously in the activity's onRequestPermissionsResult under request
            // code 2002, so this returns at once without knowing the outcome.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 2002);
                    return;
                }
            }
            // Reached when the runtime permission is not needed or is already granted.
            // Notifications can still be switched off in system settings, and only the settings
            // screen can change that.
            if (!isNotificationEnabled()) {
                openNotificationSettings();
            } else {
                android.widget.Toast.makeText(activity, "Izin notifikasi aktif di pengaturan HP", android.widget.Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any failure while checking or requesting permission falls through to the settings
            // screen.
            openNotificationSettings();
        }
    }

    /**
     * Mengecek status izin notifikasi global di pengaturan Android.
     */
    @JavascriptInterface
    public boolean isNotificationEnabled() {
        try {
            // Returns false only when the API 33 permission is missing or the manager reports
            // notifications as disabled. Below API 26, and on any exception, it returns true, so
            // callers should read true as "not known to be blocked".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                return nm != null && nm.areNotificationsEnabled();
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Menampilkan notifikasi sistem Android.
     */
    @JavascriptInterface
    public void showNotification(String title, String body) {
        try {
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager the call returns silently and does not advance the id
            // counter.
            if (nm == null) return;

            // Starts with the generic channel so that a failed role lookup still leaves a usable
            // id; the catch takes any Throwable from the resource read.
            String selectedChannelId = CHANNEL_ID;
            try {
                String role = activity.getString(R.string.app_role);
                // Example: app_role "Driver" selects CHANNEL_ID_DRIVER, while "user", an empty
                // string or any other value selects CHANNEL_ID_USER.
                if ("driver".equalsIgnoreCase(role)) {
                    selectedChannelId = CHANNEL_ID_DRIVER;
                } else {
                    selectedChannelId = CHANNEL_ID_USER;
                }
            } catch (Throwable ignored) {}

            // Buat Notification Channel di Android 8.0+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created only when none exists with this id. After the first
                // creation, the app cannot change the channel's importance this way; only the user
                // can.
                NotificationChannel channel = nm.getNotificationChannel(selectedChannelId);
                if (channel == null) {
                    channel = new NotificationChannel(
                            selectedChannelId,
                            "Notifikasi Dar-Ling Resmi",
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    channel.enableVibration(true);
                    channel.enableLights(true);
                    nm.createNotificationChannel(channel);
                }
            }

            // Intent untuk membuka MainActivity saat notifikasi di-tap
            final Intent tapIntent = new Intent(activity, MainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward and
            // delivers the tap to it instead of stacking a second copy.
            tapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code is the current counter value, the same number used as the
            // notification id below. Each notification therefore gets its own PendingIntent and
            // does not overwrite another's through FLAG_UPDATE_CURRENT. On API 31+ a mutability
            // flag is mandatory.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    activity, notificationId, tapIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // ========================================================
            //   DESAIN NOTIFIKASI RESMI DAR-LING
            // ========================================================
            Notification.Builder builder;
            // From API 26 the builder must name a channel or the notification is not shown. Older
            // releases use the channel-less constructor and rely on the priority and defaults set
            // below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(activity, selectedChannelId);
            } else {
                builder = new Notification.Builder(activity);
            }

            // A null title is replaced by a fixed title and a null body by an empty string.
            // PRIORITY_HIGH and DEFAULT_ALL only take effect below API 26, where channels do not
            // exist.
            builder.setContentTitle(title != null ? title : "Dar-Ling")
                   .setContentText(body != null ? body : "")
                   .setSmallIcon(R.mipmap.ic_launcher)
                   .setAutoCancel(true)
                   .setContentIntent(pendingIntent)
                   .setDefaults(Notification.DEFAULT_ALL)
                   .setPriority(Notification.PRIORITY_HIGH);

            // PUBLIC lets the full title and text show on the lock screen.
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);



            // Example: with the counter at 2000, the PendingIntent above used request code 2000,
            // this posts id 2000, and the counter moves to 2001 for the next call.
            nm.notify(notificationId++, builder.build());
        } catch (Exception e) {
            // Failures are only logged, so the JavaScript caller gets no signal that nothing was
            // shown.
            e.printStackTrace();
        }
    }

    /**
     * Membuka pengaturan lokasi Android agar GPS bisa diaktifkan.
     */
    @JavascriptInterface
    public void openLocationSettings() {
        try {
            // Opens the system location-source screen; when no activity handles it, the toast
            // gives the user the settings path instead.
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            android.widget.Toast.makeText(activity,
                "Buka Pengaturan HP → Lokasi",
                android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toast message dari JavaScript (alternatif pengganti alert).
     */
    @JavascriptInterface
    public void showToast(String message) {
        try {
            // Every exception is swallowed, so a failed toast never propagates to JavaScript or to
            // the other methods here that call this.
            android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_SHORT).show();
        } catch (Exception e) {}
    }

    /**
     * Menerima Base64 Data Gambar dari JavaScript Web (misalnya QRIS)
     * untuk disimpan langsung ke Galeri / Folder Unduhan HP pengguna secara native luring.
     */
    @JavascriptInterface
    public void saveBase64Image(String base64Data, String fileName) {
        // Checked before any work, because the activity supplies the content resolver, the toasts
        // and the media scanner.
        if (activity == null) return;

        try {
            // Potong prefix kontrol jika disertakan (e.g. "data:image/png;base64,iVBORw0KGgoAA...")
            String base64String = base64Data;
            // Strips a data-URL header by cutting after the first comma. Example:
            // "data:image/png;base64," followed by the payload becomes just the payload, and a
            // bare Base64 string with no comma passes through unchanged.
            if (base64String != null && base64String.contains(",")) {
                base64String = base64String.substring(base64String.indexOf(",") + 1);
            }

            // A null, empty or whitespace-only payload stops here with a toast and never reaches
            // the decoder.
            if (base64String == null || base64String.trim().isEmpty()) {
                showToast("Data gambar tidak valid");
                return;
            }

            // Base64.decode throws IllegalArgumentException on malformed input. That lands in the
            // outer catch and is shown as a failure toast with the exception message.
            byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
            // A blank name is replaced by a millisecond-timestamped one, so repeated saves without
            // a name get distinct files.
            String finalFileName = (fileName != null && !fileName.trim().isEmpty())
                    ? fileName.trim()
                    : "QRIS_DARLING_" + System.currentTimeMillis() + ".png";

            // The check is case-insensitive and accepts only .png or .jpg. Example: "qris" becomes
            // "qris.png", "Qr.JPG" is kept, and "qr.jpeg" becomes "qr.jpeg.png".
            if (!finalFileName.toLowerCase().endsWith(".png") && !finalFileName.toLowerCase().endsWith(".jpg")) {
                finalFileName += ".png";
            }

            // Set to true only after bytes are written through MediaStore. It stays false below
            // API 29 or after any MediaStore failure, which sends control to the direct-file path.
            boolean saved = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // ── Android 10+ (Scoped Storage menggunakan MediaStore) ──
                try {
                    // Under scoped storage the file is described by columns and placed in
                    // Pictures/DarLing through RELATIVE_PATH. The app needs no storage permission
                    // to create its own MediaStore entries.
                    android.content.ContentValues values = new android.content.ContentValues();
                    values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, finalFileName);
                    values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png");
                    values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DarLing");

                    // insert can return null; in that case nothing is written and saved stays
                    // false.
                    Uri uri = activity.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        // openOutputStream can also return null. The try-with-resources closes the
                        // stream even when write throws, and the Throwable catch below sends any
                        // failure to the fallback path.
                        try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                            if (out != null) {
                                out.write(decodedBytes);
                                out.flush();
                                out.close();
                                saved = true;
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Fallback untuk Android 9 ke bawah atau jika MediaStore gagal
            if (!saved) {
                // The fallback writes straight into the public Downloads/DarLing folder, creating
                // it first. If the folder cannot be created, FileOutputStream throws and the outer
                // catch reports the failure.
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DarLing");
                if (!folder.exists()) folder.mkdirs();

                // FileOutputStream truncates by default, so an existing file with the same name is
                // overwritten.
                File file = new File(folder, finalFileName);
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(decodedBytes);
                    fos.flush();
                    fos.close();
                }

                // Update media scanner supaya muncul di galeri langsung
                android.media.MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, new String[]{"image/png"}, null);
            }

            // Reached after either path succeeds; the message is the same whether the image went
            // to Pictures or to Downloads.
            showToast("✅ Berhasil menyimpan QRIS ke Galeri / Download HP!");

        } catch (Exception e) {
            e.printStackTrace();
            // getMessage can be null, in which case the toast ends with the text "null".
            showToast("Gagal menyimpan gambar: " + e.getMessage());
        }
    }

    /**
     * Memulai Foreground Service di latar belakang.
     */
    @JavascriptInterface
    public void startBackgroundService() {
        try {
            // All three service commands in this class target the same component and differ only
            // in this action string.
            Intent serviceIntent = new Intent(activity, ForegroundOrderService.class);
            serviceIntent.setAction("com.dalrarel.app.START_FOREGROUND");
            // From API 26, startForegroundService is used, and the platform then requires the
            // service to call startForeground within a short time or the app is stopped. Older
            // releases use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(serviceIntent);
            } else {
                activity.startService(serviceIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Menghentikan Foreground Service di latar belakang.
     */
    @JavascriptInterface
    public void stopBackgroundService() {
        try {
            Intent serviceIntent = new Intent(activity, ForegroundOrderService.class);
            // Sent through startService rather than stopService, so the stop request reaches the
            // service as a command and is not a direct stop.
            serviceIntent.setAction("com.dalrarel.app.STOP_FOREGROUND");
            activity.startService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Memicu pemutaran suara notifikasi pesanan melalui ForegroundOrderService.
     */
    @JavascriptInterface
    public void playOrderAlertSound(String message) {
        try {
            Intent soundIntent = new Intent(activity, ForegroundOrderService.class);
            soundIntent.setAction("com.dalrarel.app.PLAY_ORDER_SOUND");
            // A null or empty message is replaced by a fixed order-alert text, which reaches the
            // service in the sound_text extra.
            soundIntent.putExtra("sound_text", message != null && !message.isEmpty() ? message : "Dar-Ling! Ada orderan bahan dapur masuk!");
            // Uses the same foreground start as startBackgroundService, so this call also starts
            // the service if it is not already running.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(soundIntent);
            } else {
                activity.startService(soundIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Memicu pemilihan akun Google di perangkat secara langsung.
     */
    @JavascriptInterface
    public void pickGoogleAccount() {
        try {
            // JavaScript interface calls arrive on a WebView background thread, so the account
            // picker is posted to the UI thread. For a host that is not MainActivity, this does
            // nothing.
            if (activity instanceof MainActivity) {
                activity.runOnUiThread(() -> {
                    ((MainActivity) activity).pickGoogleAccount();
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mengecek ketersediaan sensor biometrik / fingerprint (sidik jari) pada perangkat.
     */
    @JavascriptInterface
    public boolean isBiometricSupported() {
        try {
            // Cek menggunakan BiometricManager (Android 11 / API 30 ke atas)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.hardware.biometrics.BiometricManager biometricManager = 
                    (android.hardware.biometrics.BiometricManager) activity.getSystemService(Context.BIOMETRIC_SERVICE);
                if (biometricManager != null) {
                    int canAuth = biometricManager.canAuthenticate(
                        android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG | 
                        android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK
                    );
                    if (canAuth == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS) {
                        return true;
                    }
                }
            }

            // Fallback ke FingerprintManager lama
            FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
            // True only when fingerprint hardware exists and at least one fingerprint is enrolled;
            // a null manager gives false.
            return fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        } catch (Throwable t) {
            // Any Throwable from either check is reported as true, so the page will still offer
            // the biometric option.
            return true;
        }
    }

    /**
     * Memicu dialog biometrik (sidik jari / keamanan perangkat) secara langsung.
     */
    @JavascriptInterface
    public void authenticateBiometric() {
        try {
            // Posted to the UI thread because the prompt is UI work. The instanceof check runs
            // inside the posted task, so a host that is not MainActivity does nothing.
            activity.runOnUiThread(() -> {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).promptBiometricAuthentication();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Membuka aplikasi Pembayaran eksternal (GoPay, DANA, OVO, BCA, Mandiri) secara native.
     * @param appName Nama aplikasi (gopay, dana, ovo, bca, mandiri, atau nama paket / URI)
     * @param uri Tidak digunakan
     * @return true jika aplikasi berhasil dibuka, false jika gagal/belum terpasang
     */
    @JavascriptInterface
    public boolean openPaymentApp(String appName, String uri) {
        try {
            PackageManager pm = activity.getPackageManager();
            Intent intent = null;
            // Only the known wallet and bank names are compared in this trimmed, lower-cased form,
            // while the final else still uses the raw appName. Example: " DANA " matches the
            // "dana" branch.
            String name = appName != null ? appName.toLowerCase().trim() : "";

            // Branches with a URI scheme try the package's launch intent first, then the scheme,
            // then the Play Store. startActivity throws ActivityNotFoundException when no app
            // handles a scheme, and that moves control to the next fallback.
            if ("gopay".equals(name) || "gojek".equals(name)) {
                // 1. Coba paket GoPay Wallet (com.gopay.wallet)
                intent = pm.getLaunchIntentForPackage("com.gopay.wallet");
                // A second package is tried when the first has no launch intent.
                if (intent == null) {
                    // 2. Coba paket Gojek (com.gojek.app)
                    intent = pm.getLaunchIntentForPackage("com.gojek.app");
                }
                // Returns true as soon as a scheme intent starts, without knowing which screen the
                // target app shows.
                if (intent == null) {
                    // Fallback ke scheme URI gopay://
                    try {
                        Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("gopay://pay"));
                        fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(fallback);
                        return true;
                    } catch (Exception ex) {
                        // Fallback ke gojek://
                        try {
                            Intent goFallback = new Intent(Intent.ACTION_VIEW, Uri.parse("gojek://"));
                            goFallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(goFallback);
                            return true;
                        } catch (Exception goEx) {
                            // Only the first package is opened in the Play Store, and the false
                            // return tells JavaScript that no app was opened.
                            openPlayStore("com.gopay.wallet");
                            showToast("Membuka Play Store untuk memasang GoPay...");
                            return false;
                        }
                    }
                }
            } else if ("dana".equals(name)) {
                // 1. Coba peluncur paket DANA secara langsung
                intent = pm.getLaunchIntentForPackage("id.dana");
                if (intent == null) {
                    // Fallback ke dana scheme
                    try {
                        Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("dana://"));
                        fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(fallback);
                        return true;
                    } catch (Exception e) {
                        openPlayStore("id.dana");
                        showToast("Membuka Play Store untuk memasang DANA...");
                        return false;
                    }
                }
            } else if ("ovo".equals(name)) {
                // 1. Coba peluncur paket OVO secara langsung
                intent = pm.getLaunchIntentForPackage("ovo.id");
                if (intent == null) {
                    // Fallback ke ovo scheme
                    try {
                        Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("ovo://"));
                        fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(fallback);
                        return true;
                    } catch (Exception e) {
                        openPlayStore("ovo.id");
                        showToast("Membuka Play Store untuk memasang OVO...");
                        return false;
                    }
                }
            } else if ("shopeepay".equals(name) || "shopee".equals(name)) {
                // Banking branches have no scheme fallback: without a launch intent they open the
                // Play Store and return false.
                intent = pm.getLaunchIntentForPackage("com.shopee.id");
                if (intent == null) {
                    openPlayStore("com.shopee.id");
                    showToast("Membuka Play Store untuk memasang Shopee...");
                    return false;
                }
            } else if ("bca".equals(name)) {
                // The second package is tried when the first is absent, but the Play Store
                // fallback always points at the first.
                intent = pm.getLaunchIntentForPackage("com.bca");
                if (intent == null) {
                    intent = pm.getLaunchIntentForPackage("com.bca.mybca");
                }
                if (intent == null) {
                    openPlayStore("com.bca");
                    showToast("Membuka Play Store untuk memasang BCA Mobile...");
                    return false;
                }
            } else if ("mandiri".equals(name) || "livin".equals(name)) {
                intent = pm.getLaunchIntentForPackage("id.co.bankmandiri.livin");
                if (intent == null) {
                    openPlayStore("id.co.bankmandiri.livin");
                    showToast("Membuka Play Store untuk memasang Livin' Mandiri...");
                    return false;
                }
            } else if ("brimo".equals(name) || "bri".equals(name)) {
                intent = pm.getLaunchIntentForPackage("id.co.bri.brimo");
                if (intent == null) {
                    openPlayStore("id.co.bri.brimo");
                    showToast("Membuka Play Store untuk memasang BRImo...");
                    return false;
                }
            } else if ("bni".equals(name)) {
                intent = pm.getLaunchIntentForPackage("src.com.bni");
                if (intent == null) {
                    openPlayStore("src.com.bni");
                    showToast("Membuka Play Store untuk memasang BNI Mobile...");
                    return false;
                }
            } else {
                // Coba paket lain berdasarkan nama/identifier paket langsung
                intent = pm.getLaunchIntentForPackage(appName);
                if (intent == null) {
                    // Buka sebagai URI jika valid
                    try {
                        Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse(appName));
                        fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(fallback);
                        return true;
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }

            // Every branch that found a launch intent ends here; branches that already started a
            // scheme or the Play Store returned earlier.
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            // Covers failures outside the per-branch fallbacks, such as startActivity throwing for
            // a resolved launch intent; the result is then false.
            e.printStackTrace();
            showToast("Tidak dapat membuka aplikasi pembayaran");
        }
        return false;
    }

    /**
     * Membuka halaman aplikasi di Google Play Store secara langsung.
     */
    @JavascriptInterface
    public void openPlayStore(String packageName) {
        // Blank package names are ignored, so no store URI is built without an id.
        if (packageName == null || packageName.trim().isEmpty()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName.trim()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            // Fallback ke web Play Store
            try {
                Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName.trim()));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(fallback);
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    /**
     * Memeriksa apakah aplikasi pembayaran/pihak ketiga terpasang di perangkat.
     */
    @JavascriptInterface
    public boolean isAppInstalled(String packageName) {
        if (packageName == null || packageName.trim().isEmpty()) return false;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed or
            // not visible to this app, which maps to false. The activity data that GET_ACTIVITIES
            // adds is never read.
            activity.getPackageManager().getPackageInfo(packageName.trim(), PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Menyalin nominal/text ke Clipboard pada perangkat secara langsung luring.
     */
    @JavascriptInterface
    public void copyToClipboard(String text) {
        try {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The label is metadata for the clip; only the text becomes the clipboard content.
            android.content.ClipData clip = android.content.ClipData.newPlainText("DarLing Payment", text);
            clipboard.setPrimaryClip(clip);
            // The toast repeats whatever text was copied, even when it is not an amount.
            showToast("Nominal disalin ke Clipboard: " + text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mendapatkan versi APK secara dinamis dari sistem (PackageManager).
     */
    @JavascriptInterface
    public String getAppVersion() {
        try {
            PackageManager pm = activity.getPackageManager();
            // The result comes from the installed package's versionName. If that lookup throws,
            // the app_version resource is tried, and then a fixed literal, so JavaScript never
            // receives an exception.
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            try {
                return activity.getString(R.string.app_version);
            } catch (Exception ex) {
                return "2.6.0";
            }
        }
    }

    /**
     * Mendapatkan identitas peran (role) APK ini secara dinamis dari sistem.
     */
    @JavascriptInterface
    public String getAppRole() {
        try {
            // Reads the same app_role resource that showNotification uses to choose a channel; if
            // the lookup fails, the result is "user".
            return activity.getString(R.string.app_role);
        } catch (Exception e) {
            return "user";
        }
    }

    /**
     * Menampilkan notifikasi Native Android khusus untuk pembaruan resmi APK Dar-Ling.
     */
    @JavascriptInterface
    public void showApkUpdateNotification(String title, String body, String apkUrl, String fileName) {
        try {
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // Update notifications use their own channel, separate from the role channels, so they
            // can be muted independently of order notifications.
            String channelId = "darling_apk_updates";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = nm.getNotificationChannel(channelId);
                if (channel == null) {
                    channel = new NotificationChannel(
                            channelId,
                            "Pembaruan Resmi Dar-Ling",
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    channel.setDescription("Notifikasi unduhan dan pembaruan APK resmi Dar-Ling");
                    channel.enableVibration(true);
                    channel.enableLights(true);
                    nm.createNotificationChannel(channel);
                }
            }

            // Intent ke MainActivity dengan membawa URL dan nama berkas pembaruan
            final Intent tapIntent = new Intent(activity, MainActivity.class);
            tapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // These extras carry the URL and file name to MainActivity when the notification is
            // tapped; either one is null if JavaScript passed null.
            tapIntent.putExtra("apk_update_url", apkUrl);
            tapIntent.putExtra("apk_file_name", fileName);

            // Example: with the counter at 2000, this PendingIntent uses request code 2000, the
            // notify call below posts id 2001, and the counter ends at 2002. A distinct request
            // code stops FLAG_UPDATE_CURRENT from replacing the extras of another pending update
            // notification.
            int updateId = notificationId++;
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    activity, updateId, tapIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(activity, channelId);
            } else {
                builder = new Notification.Builder(activity);
            }

            // PRIORITY_MAX only affects releases below API 26; on newer releases the channel's
            // high importance decides how the notification appears.
            builder.setContentTitle(title != null ? title : "Pembaruan Dar-Ling Siap!")
                   .setContentText(body != null ? body : "Versi APK baru tersedia. Ketuk untuk pasang sekarang.")
                   .setSmallIcon(R.mipmap.ic_launcher)
                   .setAutoCancel(true)
                   .setContentIntent(pendingIntent)
                   .setDefaults(Notification.DEFAULT_ALL)
                   .setPriority(Notification.PRIORITY_MAX);

            builder.setVisibility(Notification.VISIBILITY_PUBLIC);

            // The catch takes Throwable, not just Exception, so even errors while building the
            // notification are only logged.
            nm.notify(notificationId++, builder.build());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Memulai pengunduhan APK resmi dari URL langsung menggunakan Android DownloadManager
     * lalu langsung memicu Intent Install ketika selesai diunduh.
     */
    @JavascriptInterface
    public void downloadAndInstallApk(String downloadUrl, String fileName) {
        // Rejects a null or blank URL before anything is scheduled.
        if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
            showToast("URL APK pembaruan tidak valid");
            return;
        }

        String fullUrl = downloadUrl.trim();
        // A leading slash marks a site-relative path, which is joined to target_url after removing
        // the base's trailing slash. Example: base "B/" and path "/files/u.apk" give
        // "B/files/u.apk". If the resource lookup fails, the literal default base is used instead.
        if (fullUrl.startsWith("/")) {
            // Relatif URL, buat menjadi absolut menggunakan base URL
            String targetUrl = "https://shop.example";
            try {
                targetUrl = activity.getString(R.string.target_url);
                if (targetUrl.endsWith("/")) {
                    targetUrl = targetUrl.substring(0, targetUrl.length() - 1);
                }
            } catch (Exception ignored) {}
            fullUrl = targetUrl + fullUrl;
        }

        // A blank name falls back to a fixed APK file name, which becomes the file name in the
        // public Downloads folder.
        final String finalName = (fileName != null && !fileName.trim().isEmpty())
                ? fileName.trim()
                : "DarLing-Update.apk";

        // Runs on the UI thread because the runnable shows toasts and registers a receiver on the
        // activity.
        activity.runOnUiThread(new DownloadApkRunnable(activity, fullUrl, finalName));
    }

    /**
     * Runnable untuk memulai unduhan APK lewat DownloadManager
     * serta mendaftarkan BroadcastReceiver pemasang APK secara otomatis.
     */
    private static class DownloadApkRunnable implements Runnable {
        /**
         * The activity, URL and file name are fixed at construction, so each update request gets
         * its own runnable.
         */
        private final Activity activity;
        private final String fullUrl;
        private final String outFileName;

        public DownloadApkRunnable(Activity activity, String fullUrl, String outFileName) {
            this.activity = activity;
            this.fullUrl = fullUrl;
            this.outFileName = outFileName;
        }

        @Override
        public void run() {
            // Declared outside the try so it can be registered after the enqueue block. The catch
            // returns early, so registration only happens once a receiver has been assigned.
            ApkInstallReceiver receiver;
            try {
                android.widget.Toast.makeText(activity, "Sedang mengunduh " + outFileName + " di latar belakang...", android.widget.Toast.LENGTH_SHORT).show();

                DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                // Without a DownloadManager, the URL is handed to whatever app can view it and no
                // receiver is registered, so no automatic install follows.
                if (downloadManager == null) {
                    // Fallback manual
                    Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
                    fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(fallbackIntent);
                    return;
                }

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fullUrl));
                String appName = "Dar-Ling";
                // The download title uses app_name when it can be read, otherwise the fixed name
                // above.
                try {
                    appName = activity.getString(R.string.app_name);
                } catch (Exception e) {}

                request.setTitle("Pembaruan " + appName);
                request.setDescription("Mengunduh versi terbaru " + outFileName);
                // The system download notification stays visible after completion; the receiver's
                // error toast points the user to it.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Saves into the public Downloads folder under outFileName and marks the file with
                // the APK MIME type.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, outFileName);
                request.setMimeType("application/vnd.android.package-archive");

                // enqueue returns the id that ApkInstallReceiver later compares with the
                // broadcast's EXTRA_DOWNLOAD_ID.
                long downloadId = downloadManager.enqueue(request);

                receiver = new ApkInstallReceiver(downloadId);
            } catch (Exception e) {
                e.printStackTrace();
                android.widget.Toast.makeText(activity, "Gagal memulai unduhan otomatis: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
                return;
            }

            // Register BroadcastReceiver untuk instal otomatis saat unduhan selesai
            try {
                // From API 33 the export flag is passed explicitly. If that call throws, the retry
                // below uses the older overload; a second failure leaves the download running with
                // no automatic install.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
                } else {
                    activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }
            } catch (Throwable t) {
                // Coba ulang tanpa flag receiver
                try {
                    activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * BroadcastReceiver yang berjalan otomatis ketika DownloadManager menyelesaikan
     * pengunduhan APK. Bertanggung jawab memicu Intent untuk memasang APK.
     */
    public static class ApkInstallReceiver extends BroadcastReceiver {
        /**
         * Id of the one download this receiver waits for, because DOWNLOAD_COMPLETE is broadcast
         * for every finished download, not just this one.
         */
        private final long targetDownloadId;

        public ApkInstallReceiver(long targetDownloadId) {
            this.targetDownloadId = targetDownloadId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the id extra yields -1 and is ignored, like the completion of
            // any other download.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId == targetDownloadId) {
                // Unregistering comes first, so the receiver acts at most once even if the steps
                // below fail.
                try {
                    // Hapus receiver agar tidak bocor memori
                    try { context.unregisterReceiver(this); } catch (Exception ignored) {}

                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    if (dm == null) return;

                    // getUriForDownloadedFile returns a content URI for a successful download and
                    // null when the download failed or is unknown; null leads to the system
                    // downloads list.
                    Uri downloadedFileUri = dm.getUriForDownloadedFile(targetDownloadId);
                    if (downloadedFileUri != null) {
                        // Pasang APK secara otomatis dengan memicu standard Package Installer Intent
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Check permission first
                            if (!context.getPackageManager().canRequestPackageInstalls()) {
                                // Alihkan ke setelan instal aplikasi tak dikenal
                                android.widget.Toast.makeText(context, "Izinkan pemasangan aplikasi ini untuk menginstal update", android.widget.Toast.LENGTH_LONG).show();
                                // Without install permission, the user is sent to this app's
                                // unknown-sources setting and the method returns. The receiver is
                                // already unregistered, so this download will not trigger another
                                // install attempt.
                                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
                                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(settingsIntent);
                                return;
                            }
                        }

                        // ACTION_VIEW with the APK MIME type hands the file to the system package
                        // installer. READ_URI_PERMISSION lets the installer read the content URI
                        // owned by the download provider.
                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        installIntent.setDataAndType(downloadedFileUri, "application/vnd.android.package-archive");
                        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        context.startActivity(installIntent);
                    } else {
                        // Opens the system downloads list, so the user can find the file or retry
                        // by hand.
                        Intent openDownloadsIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                        openDownloadsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(openDownloadsIntent);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    // Any failure in the install steps ends with a toast pointing to the
                    // completed-download notification, which the request kept visible.
                    android.widget.Toast.makeText(context, "Pembaruan berhasil diunduh. Silakan buka dari panel notifikasi untuk memasang.", android.widget.Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
