/*
 * Main Capacitor activity that registers the file plugin and tags the WebView user agent with the
 * app version. After each page load it injects a loader for a security script served from the
 * bridge origin.
 */
package ru.torteria.azamat;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    public static final String BRIDGE_HOST = "portal.example";
    public static final String BRIDGE_ORIGIN = "https://portal.example";

    /** Версия сборки: показывается в UA и в адресе подгружаемого скрипта. */
    public static final String APP_VERSION = "1.0.1";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which builds the Capacitor bridge and its plugin set.
        registerPlugin(AzamatFilesPlugin.class);
        super.onCreate(savedInstanceState);
        try {
            WebView webView = bridge != null ? bridge.getWebView() : null;
            if (webView == null) {
                return;
            }
            WebSettings settings = webView.getSettings();
            String ua = settings.getUserAgentString();
            if (ua == null) ua = "";
            // The check keeps the marker from being appended twice.
            if (!ua.contains("AzamatAndroid/")) {
                settings.setUserAgentString(ua + " AzamatAndroid/" + APP_VERSION);
            }
            webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
            // Loads azamat-security.js asynchronously unless window.AzamatSecurity is already
            // defined, so repeated page-loaded events on one page don't add the script twice; the
            // version query parameter changes the URL per build.
            String js =
                "(function(){if(window.AzamatSecurity)return;"
                + "var s=document.createElement('script');s.src='" + BRIDGE_ORIGIN + "/downloads/azamat-security.js?v=" + APP_VERSION + "';"
                + "s.async=true;document.documentElement.appendChild(s);})();";
            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView view) {
                    view.evaluateJavascript(js, null);
                }
            });
        } catch (Exception ignored) {
            // не мешаем запуску приложения
        }
    }
}
