/*
 * Launches MainActivity under Robolectric with a WebView package version set, then checks how the
 * bridge is set up. The checks cover the registered AzamatFiles plug-in, a user agent carrying the
 * app suffix once, overscroll turned off, and the bridge origin as the loaded URL. They also check
 * that a loader script is injected only when a page finishes. The launch helper is shared with the
 * plug-in tests.
 */
package ru.torteria.azamat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity as the device does, with the device's WebView package (version 120) in place. */
    static MainActivity launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchStartsBridgeWithPortalAndLoader() {
        MainActivity activity = launch();

        assertNotNull(activity.getBridge().getPlugin("AzamatFiles"));
        WebView webView = activity.getBridge().getWebView();
        String ua = webView.getSettings().getUserAgentString();
        assertTrue(ua, ua.endsWith(" AzamatAndroid/1.0.1"));
        // Equal first and last indexes mean the app tag appears once, so it was not appended
        // twice.
        assertEquals(ua.indexOf("AzamatAndroid/"), ua.lastIndexOf("AzamatAndroid/"));
        assertEquals(WebView.OVER_SCROLL_NEVER, webView.getOverScrollMode());
        assertEquals(MainActivity.BRIDGE_ORIGIN, shadowOf(webView).getLastLoadedUrl());
        // the loader goes into the portal's page once it has loaded, not into the page it replaces
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        // Overriding getProgress to return 100 makes this view count as fully loaded when the
        // client receives it.
        WebView loaded = new WebView(activity) {
            @Override
            public int getProgress() {
                return 100;
            }
        };
        shadowOf(webView).getWebViewClient().onPageFinished(loaded, MainActivity.BRIDGE_ORIGIN);
        // The script must land in the view passed to onPageFinished, and its src carries the app
        // version 1.0.1, the same version as the user-agent suffix.
        assertTrue(shadowOf(loaded).getLastEvaluatedJavascript().contains(
                "s.src='https://portal.example/downloads/azamat-security.js?v=1.0.1'"));
    }
}
