package org.fenberex.dialmyapp.activities;

import android.content.Context;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.services.ActivityStarted;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.webview.WebViewActivity;
import org.fenberex.obfuscated.CompanyProfile;
import org.fenberex.obfuscated.FeatureFlags;

public class OutgoingCallActivity extends WebViewActivity {
    @Override
    public void attachBaseContext(Context newBase) {
       super.attachBaseContext(newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      EventBus.getDefault().post(new ActivityStarted());
    }

    @Override
    public void onBeforeWebViewCreated() {
        try {
            application.debugBroadcast("OutgoingCallActivity.beforeWebViewCreated");
            super.onBeforeWebViewCreated();
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.getBoolean("hangup_call")) {
                logInfo("phoneEnd=" + phoneManager.endCall());
            }
        }
        catch(RuntimeException exception){
            BaseApplication.i("Runtime exception in beforeWebViewCreated" + exception);

        }
    }

    @Override
    public void onAfterWebViewCreated() {
        try {
            Bundle extras = getIntent().getExtras();

            String contact_point = null;
            if(extras != null) {
                contact_point = extras.getString("contact_point");
            }

            String profileJson = null;
            if(extras != null) {
                profileJson = extras.getString("profile json");
            }


            final String originalPhoneNumber;

            if(extras != null) {
                originalPhoneNumber = extras.getString("originalPhoneNumber");
            }
            else originalPhoneNumber = null;
            if (contact_point != null && contact_point.startsWith("**") || extras != null && extras.getBoolean("hangup_call")) {
                phoneManager.endCall();

                int timeout = application.getPreferences().getInt("DMA_KEY_TIMEOUT_END_CALL_OCA", 2000);
                application.executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        phoneManager.endCall();
                    }
                }, timeout/2, TimeUnit.MILLISECONDS);
                application.executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        phoneManager.endCall();
                    }
                }, timeout, TimeUnit.MILLISECONDS);
            }

            lucyConnector.setSharedProp("outgoingNumber", contact_point);
            if(profileJson != null) {
                lucyConnector.setSharedProp("profile", profileJson);
            }

            BaseApplication.i("originalPhoneNumber inside the OutgoingCallActivity: " + originalPhoneNumber);
            if(originalPhoneNumber != null){
                lucyConnector.setSharedProp("originalPhoneNumber", originalPhoneNumber);
            }


            application.debugBroadcast("OutgoingCallActivity.afterWebViewCreated");

            if (BaseApplication.IS_TEST) {
                finish();
            }

            super.onAfterWebViewCreated();

            boolean shouldPlaySound = application.getPreferences().getBoolean("SHOULD_PLAY_DEFAULT_SOUND", false);
            boolean shouldPlaySoundTwice = application.getPreferences().getBoolean("SHOULD_PLAY_DEFAULT_SOUND_TWICE", false);

            if(application.getConfiguration().shouldPlaySecondSoundDuringInterception() && (FeatureFlags.shouldPlayDefaultSound || shouldPlaySound)) {

                long delay = application.getPreferences().getInt("DMA_KEY_TIMEOUT_PLAY_SOUND_OCA", 1500);
                application.runOnUiThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AsyncPlayer asyncPlayer = new AsyncPlayer(application.getString(org.fenberex.dialmyapp.webview.R.string.dialmyapp_name));
                        asyncPlayer.play(application, Settings.System.DEFAULT_NOTIFICATION_URI, false, AudioManager.STREAM_NOTIFICATION);
                    }
                }, delay, TimeUnit.MILLISECONDS);

                if(FeatureFlags.shouldPlayDefaultSoundTwice || shouldPlaySoundTwice) {
                    application.runOnUiThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AsyncPlayer asyncPlayer = new AsyncPlayer(application.getString(org.fenberex.dialmyapp.webview.R.string.dialmyapp_name));
                            asyncPlayer.play(application, Settings.System.DEFAULT_NOTIFICATION_URI, false, AudioManager.STREAM_NOTIFICATION);
                        }
                    }, delay + 2500, TimeUnit.MILLISECONDS);
                }
            }

            InjectingRef.getManager(getApplicationContext()).get(CompanyProfileManager.class).requestProfileRefresh(profileJson, false, new ITypedCallback<CompanyProfile>() {
                        @Override
                        public void onSucceed(CompanyProfile result) {
                            if (result != null) {
                                onOutgoingNumber(result.getProfileKeyValue());
                                if(result.isShowAd()) {
                                    onPauseHook();
                                }
                            }
                        }
                    }
            );
        }
        catch (Throwable e){
            BaseApplication.i("Exception in afterWebViewCreated " + e);
            return;
        }
    }

    public final void onOutgoingNumber(String serverOutgoingNumber) {

    }
}
