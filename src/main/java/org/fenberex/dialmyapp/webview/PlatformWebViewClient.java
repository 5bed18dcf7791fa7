package org.fenberex.dialmyapp.webview;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.webkit.WebView;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * The web view client of the SDK's screens: it builds the Cordova engine the screen runs on and
 * installs itself on the engine's view.
 */
public class PlatformWebViewClient extends SystemWebViewClient {
    /** when the last page started loading, to tell how long it took until the page reported ready */
    public static volatile long pageStartedAt;

    public PlatformWebViewClient(WebViewActivity activity, CordovaPreferences preferences) {
        super(new SystemWebViewEngine(activity, preferences));
        ((SystemWebView) parentEngine.getView()).setWebViewClient(this);
    }

    public SystemWebViewEngine getEngine() {
        return parentEngine;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        pageStartedAt = SystemClock.elapsedRealtime();
        super.onPageStarted(view, url, favicon);
    }

    /**
     * The page's "deviceReady" action: its scripts and the Cordova bridge are up.
     */
    public static void onDeviceReady() {
        BaseApplication.i("page ready " + (SystemClock.elapsedRealtime() - pageStartedAt) + " ms after it started");
    }
}
