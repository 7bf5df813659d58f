/*
 * Tests ForegroundOrderService as the bridge starts it. A bridge call makes MainActivity start a
 * service intent. runStartedService takes that intent from the activity shadow and runs onCreate
 * and onStartCommand through a ServiceController. ShadowTextToSpeech stands in for the speech
 * engine, and the test fires its init listener by hand to model the asynchronous engine start. The
 * static bridge helper here is shared with the other test classes.
 */
package com.dalrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ForegroundOrderServiceTest {

    static AndroidBridge bridge(MainActivity activity) {
        // Returns null if nothing is registered under this name, and throws ClassCastException if
        // a different type is.
        return (AndroidBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidBridge");
    }

    /** Builds and starts the service from the next intent that the activity started for it. */
    private static ServiceController<ForegroundOrderService> runStartedService(MainActivity activity) {
        // getNextStartedService removes the intent from the queue. startCommand passes flags 0 and
        // start id 1.
        return Robolectric.buildService(ForegroundOrderService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void startRunsInTheForegroundWithAnOngoingDriverNotification() {
        MainActivity activity = AppLauncher.launch(true);
        bridge(activity).startBackgroundService();
        // peek leaves the intent queued so runStartedService can still consume it.
        assertEquals("com.dalrarel.app.START_FOREGROUND", shadowOf(activity).peekNextStartedService().getAction());

        ForegroundOrderService service = runStartedService(activity).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(AndroidBridge.CHANNEL_ID_DRIVER, notification.getChannelId());
        // setOngoing(true) sets FLAG_ONGOING_EVENT, which keeps the user from swiping the
        // notification away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void orderAlertSpeaksTheMessageOrTheDefaultText() {
        MainActivity activity = AppLauncher.launch(true);
        bridge(activity).playOrderAlertSound("Orderan baru: 2 ikat bayam");
        ServiceController<ForegroundOrderService> controller = runStartedService(activity);
        assertEquals(AndroidBridge.CHANNEL_ID_DRIVER, shadowOf(controller.get()).getLastForegroundNotification().getChannelId());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Nothing is spoken yet, because the text only waits in pendingText until the engine
        // reports ready.
        assertNull(tts.getLastSpokenText());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
        assertEquals("Orderan baru: 2 ikat bayam", tts.getLastSpokenText());
        // onInit set the engine language to Indonesian.
        assertEquals(new Locale("id", "ID"), tts.getCurrentLanguage());

        // The default sentence comes from the bridge when the message is empty. The second start
        // reaches the same service, whose ready engine speaks at once without another onInit.
        bridge(activity).playOrderAlertSound("");
        controller.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        assertEquals("Dar-Ling! Ada orderan bahan dapur masuk!", tts.getLastSpokenText());
    }

    @Test
    public void stopLeavesTheForegroundAndStopsAndTheSpeechEngineIsShutDown() {
        MainActivity activity = AppLauncher.launch(true);
        bridge(activity).playOrderAlertSound("Orderan baru");
        ServiceController<ForegroundOrderService> controller = runStartedService(activity);
        bridge(activity).stopBackgroundService();
        Intent stop = shadowOf(activity).getNextStartedService();
        assertEquals("com.dalrarel.app.STOP_FOREGROUND", stop.getAction());
        // The stop intent is delivered to the same service instance that is already running.
        controller.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // destroy runs onDestroy, which must shut down the engine created by the earlier alert.
        controller.destroy();
        assertTrue(shadowOf(tts).isShutdown());
    }
}
