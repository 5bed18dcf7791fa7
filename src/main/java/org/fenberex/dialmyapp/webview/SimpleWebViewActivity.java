/*
 * Shows one URL in a full-screen WebView with a close button. createIntent packs the URL into an
 * extra that onCreate reads and loads; in-page navigation stays inside the same view.
 */
package org.fenberex.dialmyapp.webview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

public class SimpleWebViewActivity extends AppCompatActivity {

    public WebView webView;
    public ImageButton closeButton;
    public static String URL_EXTRA = "urlExtraKey";

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, SimpleWebViewActivity.class)
                .putExtra(URL_EXTRA, url);

        // NEW_TASK lets callers start this activity from an application or service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_web_view);

        webView = findViewById(R.id.webview);

        // JavaScript is on while file access, geolocation and plugins are off.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.OFF);

        webView.setWebChromeClient(new WebChromeClient());
        WebViewClient localClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request != null) {
                    view.loadUrl(request.getUrl().toString());
                }

                return true;
            }
        };
        webView.setWebViewClient(localClient);

        // A missing extra gives null, which is passed to loadUrl unchanged.
        String url = getIntent().getStringExtra(URL_EXTRA);
        webView.loadUrl(url);

        closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before the activity itself finishes tearing down.
        webView.destroy();
        super.onDestroy();
    }
}
