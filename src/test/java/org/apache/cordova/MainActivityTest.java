/*
 * Starts MainActivity under Robolectric, where the signature check fails and the start is refused
 * before any view exists. It then calls loadUrl itself to check the launch page and the Provider
 * bridge.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import nlch.game.imouto.mz.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Cordova's WebView client calls ServiceWorkerController, which this shadow supplies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Test
    public void startIsRefusedBySignatureCheckAndLoadsThePageWithProviderBehindIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(activity.appView);

        // Cordova's loadUrl runs init when appView is null, so this builds the WebView with
        // Provider attached and loads launchUrl despite the refused start.
        activity.loadUrl(activity.launchUrl);
        // Lets queued main-thread work finish before the WebView shadow is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = (WebView) activity.appView.getEngine().getView();
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("Provider") instanceof Provider);
    }
}
