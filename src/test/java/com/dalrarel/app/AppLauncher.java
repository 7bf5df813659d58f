/*
 * Launcher shared by every test class. setOnline fakes the connectivity the app sees. launch
 * applies that state and then drives MainActivity through its normal lifecycle. start prints the
 * loaded URL, whether the WebView or the offline screen is visible, and which JavaScript
 * interfaces are registered. Calling setOnline before setup makes the state visible at startup,
 * and tests may call it again later to change the network.
 */
package com.dalrarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts Dar-Ling in its host, Robolectric, as Android would, with the network reported online,
 * and prints what the app shows. Not a test: README's start command runs it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /** Reports the active network as Wi-Fi with internet (online) or without any capabilities (offline). */
    static void setOnline(boolean online) {
        // The capabilities are attached to the current active network and replace any set earlier,
        // so repeated calls switch between online and offline.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A new instance has no transports or capabilities, so leaving it untouched is what
        // reports the network as offline.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Starts MainActivity the way Android does, online or offline. */
    static MainActivity launch(boolean online) {
        setOnline(online);
        // setup() takes the activity through create, start and resume until it is visible, so the
        // WebView, its clients and the bridge exist when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void start() {
        MainActivity activity = launch(true);
        ShadowWebView web = shadowOf(activity.webView);
        System.out.println("URL loaded: " + web.getLastLoadedUrl());
        System.out.println("WebView visible: " + (activity.webView.getVisibility() == View.VISIBLE));
        System.out.println("Offline screen visible: "
                + (activity.findViewById(R.id.offlineLayout).getVisibility() == View.VISIBLE));
        for (String name : new String[]{"Android", "AndroidBridge"}) {
            // A null result means nothing is registered under that name, and the line prints none.
            Object bridge = web.getJavascriptInterface(name);
            System.out.println("JavaScript interface " + name + ": "
                    + (bridge != null ? bridge.getClass().getSimpleName() : "none"));
        }
    }
}
