/*
 * Runs a foreground service that keeps an ongoing driver notification and reads incoming-order
 * text aloud with TextToSpeech. onStartCommand handles each start intent. The stop action leaves
 * the foreground and ends the service. Any other action posts the notification again, and the
 * order-sound action also hands its text to speak. The speech engine starts asynchronously, so
 * text is held in pendingText until onInit reports success, and then speakPending drains it.
 * onDestroy shuts the engine down.
 */
package com.dalrarel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Layanan latar depan driver Dar-Ling: tetap aktif menunggu orderan dan membacakan peringatan orderan masuk.
 */
public class ForegroundOrderService extends Service implements TextToSpeech.OnInitListener {

    public static final String ACTION_STOP = "com.dalrarel.app.STOP_FOREGROUND";
    public static final String ACTION_PLAY_ORDER_SOUND = "com.dalrarel.app.PLAY_ORDER_SOUND";
    /**
     * Used both as the foreground notification id and as the PendingIntent request code. Every
     * start therefore replaces the same notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1001;

    private TextToSpeech textToSpeech;
    /**
     * Becomes true only after a successful onInit. Until then speak just stores the text.
     */
    private boolean ttsReady = false;
    /**
     * Holds at most one message. A second speak call before the engine is ready overwrites the
     * first, so only the latest text is read.
     */
    private String pendingText;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the system restarts a sticky service it can deliver a null intent. That gives a
        // null action, which falls through to posting the notification.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Runs on every start other than stop, including the order-sound start. The service must
        // be in the foreground before it does any work.
        startForeground(NOTIFICATION_ID, buildNotification());
        if (ACTION_PLAY_ORDER_SOUND.equals(action)) {
            speak(intent.getStringExtra("sound_text"));
        }
        // START_STICKY asks the system to recreate the service if it is killed, so the driver
        // stays reachable.
        return START_STICKY;
    }

    private Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only on API 26 and later, and only if it is missing. An existing
        // channel with this id is reused unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null
                && nm.getNotificationChannel(AndroidBridge.CHANNEL_ID_DRIVER) == null) {
            NotificationChannel channel = new NotificationChannel(
                    AndroidBridge.CHANNEL_ID_DRIVER,
                    "Orderan Dar-Ling Driver",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.enableVibration(true);
            channel.enableLights(true);
            nm.createNotificationChannel(channel);
        }

        Intent tapIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new one on each tap.
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, NOTIFICATION_ID, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, AndroidBridge.CHANNEL_ID_DRIVER);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setContentTitle("Dar-Ling Driver aktif")
                .setContentText("Siap menerima orderan masuk")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    private void speak(String text) {
        // The text is stored before the engine check. Text that arrives while the engine is still
        // initialising is then spoken by onInit.
        pendingText = text;
        if (textToSpeech == null) {
            try {
                // The service itself is the init listener. If construction throws, textToSpeech
                // stays null and the next speak call tries to build the engine again.
                textToSpeech = new TextToSpeech(this, this);
            } catch (Throwable ttsErr) {
                ttsErr.printStackTrace();
            }
        } else if (ttsReady) {
            speakPending();
        }
    }

    @Override
    public void onInit(int status) {
        // If status is not SUCCESS, ttsReady stays false and the text stays pending. Later speak
        // calls then only replace pendingText, because the engine field is no longer null.
        if (status == TextToSpeech.SUCCESS && textToSpeech != null) {
            textToSpeech.setLanguage(new Locale("id", "ID"));
            ttsReady = true;
            speakPending();
        }
    }

    private void speakPending() {
        if (pendingText != null) {
            // QUEUE_ADD plays after any utterance already in progress. The time-based suffix gives
            // each utterance id a different value per call.
            textToSpeech.speak(pendingText, TextToSpeech.QUEUE_ADD, null, "darling_order_" + System.currentTimeMillis());
            pendingText = null;
        }
    }

    @Override
    public void onDestroy() {
        if (textToSpeech != null) {
            try {
                // Exceptions from shutdown are swallowed so that super.onDestroy still runs.
                textToSpeech.shutdown();
            } catch (Throwable ignore) {}
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable, so it is controlled only through start
        // intents.
        return null;
    }
}
