package org.fenberex.dialmyapp.activities;

import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;
import org.fenberex.dialmyapp.services.ActivityStarted;
import org.fenberex.dialmyapp.webview.WebViewActivity;

/**
 * The page over a ringing call from a company number (started by IncomingCallReceiver). The web
 * view loads the "url" extra, the entry's incoming page; the page gets the profile key and the
 * caller's number like OutgoingCallActivity's.
 */
public class IncomingCallActivity extends WebViewActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().post(new ActivityStarted());
    }

    @Override
    public void onAfterWebViewCreated() {
        String profileJson = getIntent().getStringExtra("profile json");
        if (profileJson != null) {
            lucyConnector.setSharedProp("profile", profileJson);
        }
        lucyConnector.setSharedProp("originalPhoneNumber", getIntent().getStringExtra("contact_point"));
        super.onAfterWebViewCreated();
    }
}
