/*
 * A short-lived activity started with a phone number, a profile key, or both in its intent extras.
 * For a phone number it asks CompanyProfileManager for the matching entry. It runs that entry
 * through call-state, time-of-day, scripted and daily-limit checks. It then either schedules a
 * delayed wake-up job or passes a Bundle to a Handler, which opens the intercept screen and may
 * end the call. For a profile key it refreshes the profile, shows it and may post an end-call
 * request. The activity closes itself after a fixed delay or when the callbacks return, and a
 * PhoneStateListener records off-hook state for the Handler's idle loop.
 */
package org.fenberex.dialmyapp.activities;

import android.content.Context;
import android.content.Intent;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ContextWrapperEx;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.services.ActivityStarted;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.InterceptUtils;
import org.fenberex.dialmyapp.util.NetworkManager;
import org.fenberex.dialmyapp.util.RhinoHelper;
import org.fenberex.dialmyapp.util.Utils;
import org.fenberex.dialmyapp.util.ZipCacheManager;
import org.fenberex.dialmyapp.webview.R;
import org.fenberex.obfuscated.AbstractCallReceiver;
import org.fenberex.obfuscated.CompanyProfile;
import org.fenberex.obfuscated.FeatureFlags;
import org.fenberex.obfuscated.HttpMethod;
import org.fenberex.obfuscated.HttpRequest;
import org.fenberex.obfuscated.ProfileEntry;
import org.fenberex.obfuscated.RequestClient;

public class LoadProfileActivity extends AppAwareActivity {
    public CompanyProfileManager profileManager;

    public NetworkManager networkManager;

    public RequestClient restClient;
    public ZipCacheManager zipCacheManager;
    public PhoneManager phoneManager;
    public TelephonyManager telephonyManager;

    /**
     * Set by loadDontDropCallFlag. When true, this activity never ends the active call itself:
     * both the what=1 branch of handleCallMessage and ShowProfileRunnable skip endCall.
     */
    public boolean dontDropCall;

    /**
     * Copy of the "state" intent extra, -1 when absent. It selects which URL of a ProfileEntry
     * applies and gates isEligibleState.
     */
    public int callState;

    /**
     * Written by CallStateListener from the telephony callback and read by handleCallMessage's
     * idle loop, hence volatile. Once true, it stops the retry counting early.
     */
    public volatile boolean callOffHook = false;
    /**
     * Registered in onCreate and unregistered in onDestroy. It stays null when onCreate exits
     * early on the stopped state.
     */
    public CallStateListener phoneStateListener = null;

    /**
     * Static accessors let the nested callback and runnable classes reach the activity's state.
     */
    public static BaseApplication getApplication(LoadProfileActivity activity) {
        return activity.application;
    }

    public static NetworkManager getNetworkManager(LoadProfileActivity activity) {
        return activity.networkManager;
    }

    public static String getIntentSetPropsFrom(LoadProfileActivity activity) {
        return activity.getIntentSetProps();
    }

    public static void sendEndCallFrom(LoadProfileActivity activity) {
        activity.sendEndCall();
    }

    public static boolean isDontDropCall(LoadProfileActivity activity) {
        return activity.dontDropCall;
    }

    public static BaseApplication getAppForDelayedUi(LoadProfileActivity activity) {
        return activity.application;
    }

    public static BaseApplication getAppForUiThread(LoadProfileActivity activity) {
        return activity.application;
    }

    public static void finishFrom(LoadProfileActivity activity) {
        activity.finishActivity();
    }

    public static BaseApplication getAppForConfiguration(LoadProfileActivity activity) {
        return activity.application;
    }

    public static BaseApplication getAppForSound(LoadProfileActivity activity) {
        return activity.application;
    }

    public static BaseApplication getAppForResources(LoadProfileActivity activity) {
        return activity.application;
    }

    public static BaseApplication getAppForPreferences(LoadProfileActivity activity) {
        return activity.application;
    }

    public static CompanyProfileManager getProfileManager(LoadProfileActivity activity) {
        return activity.profileManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logInfo("LoadProfileActivity.onCreate");
        EventBus.getDefault().post(new ActivityStarted());

        // In the stopped state the activity closes before any manager is created or listener
        // registered. onDestroy then skips unregistering because phoneStateListener is still null.
        if (DMAController.getStoppedState(getApplicationContext())) {
            finish();
            return;
        }
        // Must come first: loadDontDropCallFlag reads application preferences, and the requests
        // below use profileManager.
        initManagers();
        loadDontDropCallFlag();

        if (phoneStateListener == null) {
            phoneStateListener = new CallStateListener();
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // A failed registration is only logged. callOffHook then never turns true, and the
            // idle loop runs to its retry limit.
            try {
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (Exception e) {
                BaseApplication.i("Exception in TelephonyManager listener: " + e);
            }
        }

        String phoneNumber = getIntent().getStringExtra("phoneNumber");
        String profile = getIntent().getStringExtra("profile");

        String originalPhoneNumber = getIntent().getStringExtra("originalPhoneNumber");
        String queryParameters = getIntent().getStringExtra("queryParameters");

        logInfo("phoneNumber=" + phoneNumber + " originalPhoneNumber=" + originalPhoneNumber);

        // With no "state" extra this is -1. isEligibleState rejects -1 for every entry, so lookups
        // from such intents never intercept.
        callState = this.getIntent().getIntExtra("state", -1);

        // The lookup answers through ProfileLookupCallback. Whatever it does, the screen is also
        // closed after a fixed delay, 700 ms or 2000 ms on API 31 and later, so it cannot linger
        // if the callback is slow.
        if (phoneNumber != null) {
            profileManager.requestProfile(phoneNumber, new ProfileLookupCallback(this, phoneNumber, originalPhoneNumber));
            //finish over time
            long delay = 700L;

            if (Build.VERSION.SDK_INT >= 31) {
                delay = 2000L;
            }

            application.runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    logInfo("delay is over, close screen");
                    finishActivity();
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
        // Both extras may be present, in which case the number lookup and the profile refresh both
        // run.
        if (profile != null) {
            logInfo("Profile=" + profile);
            profileManager.requestProfileRefresh(profile, true, new ProfileLoadCallback(this, originalPhoneNumber, queryParameters));
        }
        // With neither extra there is nothing to load, so the activity just closes.
        if (phoneNumber == null && profile == null) {
            finish();
        }
        // Runs even after finish() above, since finish only asks for the activity to close.
        storeOpenedSource();
    }

    public static void onPhoneFoundFrom(LoadProfileActivity activity, ContextWrapperEx context, boolean interceptionEnabled, String phoneNumber, ProfileEntry entry, Intent startingIntent,
            String originalPhoneNumber) {
        activity.onPhoneFound(context, interceptionEnabled, phoneNumber, entry, startingIntent, originalPhoneNumber);
    }

    public final void loadDontDropCallFlag() {
        final String serviceIdentifier = application.getPreferences().getString("callservice.name", "");
        boolean tempDontDropCall = false;
        try {
            int pos = serviceIdentifier.lastIndexOf(":");
            if (pos != -1) {
                String jsonConfigUrlText = serviceIdentifier.substring(pos + 1);
                Uri jsonUri = Uri.parse(BaseApplication.decode(jsonConfigUrlText));
                tempDontDropCall = !TextUtils.isEmpty(jsonUri.getQueryParameter("dd"));
            }
        } catch (Exception e) {
            BaseApplication.e("Check DontDropCallFlag err: " + e.getLocalizedMessage());
        }
        dontDropCall = tempDontDropCall;
    }

    /**
     * Each field is filled only when null, so repeated calls keep existing instances. application
     * must be resolved first because the managers are looked up from it.
     */
    public final void initManagers() {
        if (application == null) {
            application = InjectingRef.getApplicationInstance(this);
        }

        if (restClient == null) {
            restClient = RequestClient.getInstance(application);
        }

        if (profileManager == null) {
            profileManager = InjectingRef.getManager(application).get(CompanyProfileManager.class);
        }

        if (networkManager == null) {
            networkManager = InjectingRef.getManager(application).get(NetworkManager.class);
        }

        if (zipCacheManager == null) {
            zipCacheManager = InjectingRef.getManager(application).get(ZipCacheManager.class);
        }

        if (phoneManager == null) {
            phoneManager = InjectingRef.getManager(application).get(PhoneManager.class);
        }

        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        }
    }

    /**
     * A missing or empty "source" extra leaves the stored "lpa_opened_source" value unchanged.
     */
    public final void storeOpenedSource() {
        try {
            String source = getIntent().getStringExtra("source");
            if (!TextUtils.isEmpty(source)) {
                application.getPreferences().putString("lpa_opened_source", source);
            }
        } catch (Exception e) {
            logInfo("Source of opening: " + e.getLocalizedMessage());
        }
    }

    /**
     * Posting to the UI thread lets the callbacks and the delayed runnable call this from any
     * thread. It can run several times per activity, once from the timer in onCreate and once from
     * each callback.
     */
    public final void finishActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Returns null when the extra is absent or reading it fails. The value is passed on to
     * ViewProfileActivity by ShowProfileRunnable.
     */
    public final String getIntentSetProps() {
        try {
            if (getIntent().hasExtra("intent_set_props")) {
                return getIntent().getStringExtra("intent_set_props");
            }
        } catch (Exception e) {
            logInfo("getIntentSetProps: " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Runs only when the starting intent sets "sendEndCall". The stored "dma_end_call_ivr_url"
     * overrides the default endpoint. The JSON goes as the request body. Failures are
     * logged, never thrown.
     */
    public final void sendEndCall() {
        if (getIntent().getBooleanExtra("sendEndCall", false)) {
            try {
                final String callId = application.getPreferences().getString("callservice.callId");
                final String serviceIdentifier = application.getPreferences().getString("callservice.name");

                final String url = application.getPreferences().getString("dma_end_call_ivr_url", "https://" + RestClientConfiguration.getIVREndCallServerHost(application) + "/integration/endCall");

                JSONObject content = new JSONObject();
                content.put("serviceName", serviceIdentifier);
                content.put("callerId", callId);

                HttpRequest request = new HttpRequest(HttpMethod.POST, url);

                request.setBody(content.toString());

                // Sent asynchronously, and the response is not inspected here.
                restClient.executeAsync(request);
            } catch (Exception ex) {
                BaseApplication.e("exception in sendEndCall request" + ex);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters only what onCreate registered, so early-finished instances skip the
        // TelephonyManager call.
        if (phoneStateListener != null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            try {
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception e) {
                BaseApplication.i("Exception in TelephonyManager listener: " + e);
            }
        }
        super.onDestroy();
    }


    /**
     * Entries that show a page after the call finishes are processed only in state 2, and all
     * other entries only in states 1 and 0. For example, an after-finish entry in state 1 gives
     * false, a plain entry in state 2 gives false, and state -1 gives false for every entry.
     */
    public static boolean isEligibleState(ProfileEntry entry, int callState) {
        boolean hasOutgoingAfterFinish = entry.hasOutgoingAfterFinish();

        if (hasOutgoingAfterFinish && callState == 2) {
            return true;
        }

        if (hasOutgoingAfterFinish) {
            return false;
        }

        return callState == 1 || callState == 0;
    }


    /**
     * The checks run in a fixed order, and any failing check returns without starting anything. A
     * null entry only logs.
     */
    public final void onPhoneFound(ContextWrapperEx context, boolean interceptionEnabled, String phoneNumber, ProfileEntry entry, Intent startingIntent, String originalPhoneNumber) {
        if (entry != null) {
            if (!isEligibleState(entry, callState)) {
                logInfo("should not process this state, returning from onPhoneFound");
                return;
            }

            // Script-based decision in RhinoHelper comes before the time window and custom checks
            // below.
            if (!RhinoHelper.shouldDoInterception(application, phoneNumber, entry)) {
                return;
            }

            // The interception time window is evaluated in the profile's own timezone.
            if (!Utils.isDayTimeEligibleForInterception(entry, entry.profile.getTimezone())) {
                BaseApplication.i("date time is not eligible for interception");
                return;
            }

            if (!InterceptUtils.shouldDoInterception(application, phoneNumber, entry, callState)) {
                logInfo("SKIP INTERCEPTION due to custom logic");
                return;
            }

            // After-finish path. If the entry has an open delay, a wake-up job is scheduled and
            // nothing else happens. Otherwise the flow continues only if the "duration" extra does
            // not exceed the allowed time after finish.
            if (entry.hasOutgoingAfterFinish() && callState == 2) {
                if (entry.getOpenAfterDelay() > 0) {
                    BaseApplication.i("Show after finish and open after delay after call stopped.");
                    String url = getUrlForState(entry);

                    Bundle bundle = new Bundle();
                    bundle.putString("phoneNumber", phoneNumber);
                    bundle.putString("contact_point", phoneNumber);
                    bundle.putBoolean("hangup_call", entry.isHangup());
                    bundle.putString("url", url);
                    bundle.putString("profile", entry.profile.getProfileKeyValue());
                    bundle.putString("profile json", entry.profile.getProfileKeyValue());
                    bundle.putString("originalPhoneNumber", originalPhoneNumber);
                    bundle.putBoolean("ignorePhoneState", true);

                    // The name is suffixed with the current time so that each schedule gets its
                    // own job. The delay is given in seconds and converted to milliseconds, so 3
                    // becomes 3000. "ignorePhoneState" is set only on this after-finish bundle.
                    WakeUpServiceJob.scheduleOneTimeJobSafely("StartProfileIfCallInProgress_" + System.currentTimeMillis(), entry.getOpenAfterDelay() * 1000,
                            10000L, bundle, application);

                    return;
                }

                long maxIdleTimeAfterFinish = entry.getMaxTimeAfterFinish();
                // A non-positive per-entry limit falls back to the stored
                // DMA_MAX_TIME_SHOW_PROFILE_AFTER_FINISH value, 15000 by default. For example, a
                // duration of 20000 against 15000 returns here.
                if (maxIdleTimeAfterFinish <= 0) {
                    maxIdleTimeAfterFinish = application.getPreferences().getLong("DMA_MAX_TIME_SHOW_PROFILE_AFTER_FINISH", 15000L);
                }

                long callDuration = startingIntent.getLongExtra("duration", 0);
                if (callDuration > maxIdleTimeAfterFinish) {
                    return;
                }
            }

            if (entry.isSilentMode() && callState == 2) {
                long callDuration = startingIntent.getLongExtra("duration", 0);
                long billingStep = entry.getSilentModeRp();
                // Rounds the reported value up to a whole number of billing steps. For example,
                // duration 65000 with step 30 gives 65000/30/1000 = 2 in integer division, then
                // (2+1)*30 = 90. An exact 60000 also gives 90, and step 0 reports the raw
                // duration.
                long rpTime = billingStep != 0 ? (callDuration / billingStep / 1000 + 1) * billingStep : callDuration;

                String profileId = entry.profile.getProfileKeyValue();
                GAManager.reportEvent(application, profileId, "called " + phoneNumber, rpTime + "", "", "");
            }

            // Silent-mode entries only report, and they never show a screen or end the call.
            if (entry.isSilentMode()) {
                return;
            }

            // Same scheduling as the after-finish case, for entries with an open delay. The
            // "ignoreOpenAfterDelay" extra skips this, so such an intent goes on to immediate
            // interception.
            if (entry.getOpenAfterDelay() > 0 && !startingIntent.getBooleanExtra("ignoreOpenAfterDelay", false)) {
                String url = getUrlForState(entry);

                Bundle bundle = new Bundle();
                bundle.putString("phoneNumber", phoneNumber);
                bundle.putString("contact_point", phoneNumber);
                bundle.putBoolean("hangup_call", entry.isHangup());
                bundle.putString("url", url);
                bundle.putString("profile", entry.profile.getProfileKeyValue());
                bundle.putString("profile json", entry.profile.getProfileKeyValue());
                bundle.putString("originalPhoneNumber", originalPhoneNumber);

                WakeUpServiceJob.scheduleOneTimeJobSafely("StartProfileIfCallInProgress_" + System.currentTimeMillis(), entry.getOpenAfterDelay() * 1000,
                        10000L, bundle, application);

                return;
            }


            // A JSON error is treated like a missing outgoing-intent, which sends the flow to the
            // URL path below.
            JSONObject intent = null;
            try {
                intent = getOutgoingIntent(entry);
            } catch (JSONException e) {
                //ignored
            }

            // Enabled by the stored preference, falling back to the feature flag. Numbers starting
            // with "**" stay exempt even when the daily limit is reached.
            if (application.getPreferences().getBoolean("dma_do_not_intercept_after_x_calls_within_day", FeatureFlags.doNotInterceptAfterXCallsWithinDay)) {
                logInfo("onPhoneFound checking for ignore intercept after X calls");

                boolean isOverDailyCallLimit = AbstractCallReceiver.isOverDailyCallLimit(phoneNumber, application);

                if (isOverDailyCallLimit && !phoneNumber.startsWith("**")) {
                    logInfo("Ignore intercept because of the rules to not intercep more than X calls a day");
                    return;
                }
            }


            // Intent path: the bundle carries the JSON as a string and has no "contact_point" key.
            // endCallIfNeeded therefore decides only by "hangup_call", and startInterceptActivity
            // hands the JSON to application.startActivity.
            if (intent != null) {
                logInfo("Intent: " + intent);
                Bundle bundle = new Bundle();
                bundle.putBoolean("hangup_call", entry.isHangup());
                bundle.putString("intent", intent.toString());
                bundle.putString("originalPhoneNumber", originalPhoneNumber);
                deliverInterception(application, bundle, entry);
            } else {
                final String workingUrl = getUrlForState(entry);

                // An empty URL for the current state means the entry defines nothing to show in
                // this state.
                if (TextUtils.isEmpty(workingUrl)) {
                    return;
                }

                logInfo("WorkingUrl: " + workingUrl);

                if (workingUrl.startsWith("zip://") && workingUrl.indexOf(".zip/") != -1 && !WellknownManager.isWellknown(workingUrl)) {
                    if (!isZipCached(workingUrl)) {
                        logInfo("Skipping call interception as the zip with the profile view is not available on the device yet - " + workingUrl);
                        return;
                    }
                }

                // There is no "intent" key here, so startInterceptActivity opens
                // OutgoingCallActivity with these values.
                Bundle bundle = new Bundle();
                bundle.putString("contact_point", phoneNumber);
                bundle.putBoolean("hangup_call", entry.isHangup());
                bundle.putString("url", workingUrl);
                bundle.putString("profile json", entry.profile.getProfileKeyValue());
                bundle.putString("originalPhoneNumber", originalPhoneNumber);

                deliverInterception(application, bundle, entry);
            }

        } else {
            logInfo("Phone not found: " + phoneNumber);
        }
    }

    /**
     * Any state other than 1 or 2, including -1, falls back to the outgoing URL. onPhoneFound
     * rejects an empty result before using it.
     */
    public String getUrlForState(ProfileEntry entry) {
        String url;
        // state extra: 1 incoming, 2 after the call finished, otherwise outgoing
        switch (callState) {
            case 1:
                url = entry.getIncoming();
                break;
            case 2:
                url = entry.getOutgoingAfterFinish();
                break;
            case 0:
                url = entry.getOutgoing();
                break;
            default:
                url = entry.getOutgoing();
        }
        return url;
    }

    /**
     * Re-posts the same runnable every waitInterval ms (50 by default) until the audio mode
     * reports MODE_IN_CALL. Only runnables are posted, so handleMessage is not reached from here.
     * The Handler binds to the looper of the calling thread.
     */
    public final void pollAudioMode(final Context context) {
        final int waitInterval = application.getPreferences().getInt("DMA_KEY_SPEAKER_ON_DELAYED_LAG_LPA", 50);

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleCallMessage(msg, this);
            }
        };

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AudioManager am = ContextWrapperEx.getAudioManager(context);
                if (am.getMode() != AudioManager.MODE_IN_CALL) {
                    handler.postDelayed(this, waitInterval);
                }
            }
        }, waitInterval);
    }

    public final boolean isZipCached(String zipUrl) {
        zipUrl = "http://" + zipUrl.substring(6);
        zipUrl = zipUrl.substring(0, zipUrl.indexOf(".zip/") + 4);
        return zipCacheManager.getIfCached(zipUrl) != null;
    }

    /**
     * An "outgoing-intent" on the entry takes precedence over one on the whole profile. The result
     * is null when neither has it.
     */
    public final JSONObject getOutgoingIntent(ProfileEntry entry) throws JSONException {

        JSONObject intent = entry.getJson().optJSONObject("outgoing-intent");
        if (intent != null) {
            return intent;
        }

        return entry.profile.getProfile().optJSONObject("outgoing-intent");
    }

    /**
     * Starts audio polling unless the call will be hung up. It then sends a what=1 message
     * carrying the bundle, with the application as msg.obj, after
     * DMA_KEY_SEND_MESSAGE_DELAYED_LAG_LPA ms (50 by default).
     */
    public final void deliverInterception(ContextWrapperEx context, Bundle bundle, ProfileEntry entry) {
        maybePollAudioMode(entry, application);

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleCallMessage(msg, this);
            }
        };

        Message msg = handler.obtainMessage(1, 0, 0, application);
        msg.setData(bundle);

        // In test mode the message is also handled synchronously right away, in addition to the
        // delayed send below.
        if (BaseApplication.IS_TEST) {
            msg = handler.obtainMessage(1, 0, 0, application);
            msg.setData(bundle);

            handler.handleMessage(msg);
        }

        final int waitOnlyInterval = application.getPreferences().getInt("DMA_KEY_SEND_MESSAGE_DELAYED_LAG_LPA", 50);
        handler.sendMessageDelayed(msg, waitOnlyInterval);

        // The default notification sound plays through the notification stream, independently of
        // the message delivery.
        if (application.getConfiguration().shouldPlayFirstSoundDuringInterception()) {
            final AsyncPlayer player = new AsyncPlayer(application.getString(R.string.dialmyapp_name));
            final Uri notification = Settings.System.DEFAULT_NOTIFICATION_URI;
            player.play(application, notification, false, AudioManager.STREAM_NOTIFICATION);
        }
    }

    public void maybePollAudioMode(ProfileEntry entry, Context context) {
        if (!entry.isHangup()) {
            pollAudioMode(context);
        }
    }

    /**
     * msg.obj always carries the Context to start activities from. what=0 polls the call state:
     * while idle it re-sends what=0 every interval and counts "TriesCount" in the bundle. It moves
     * on to what=1 once the state is no longer idle, the count passes its limit, or off-hook has
     * been seen. what=1 ends the call unless dontDropCall is set, then opens the target screen.
     */
    public void handleCallMessage(Message msg, Handler handler) {
        Context context = (Context) msg.obj;

        if (msg.what == 0) {
            boolean idle = false;

            try {
                // A failed query leaves idle false, which goes straight to what=1.
                idle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
            } catch (Exception e) {
                logError("getCallState: " + e.getLocalizedMessage());
            }

            logInfo("Idle: " + idle);

            if (idle) {
                Message nextMessage = handler.obtainMessage(0, 0, 0, context);

                final int waitOnlyInterval = application.getPreferences().getInt("DMA_KEY_SEND_MESSAGE_DELAYED_LAG_LPA", 50);
                // The counter lives in the Bundle, which is handed on to each next message. With
                // the default limit of 30, tries 1 through 30 re-poll every 50 ms (about 1.5 s in
                // all), and the 31st send switches to what=1.
                if (msg.getData() != null) {
                    final int defaultTryCount = 30;
                    int currentCount = msg.getData().getInt("TriesCount") + 1;
                    if (currentCount <= application.getPreferences().getInt("DMA_KEY_MAX_TRIES_LPA", defaultTryCount) && !callOffHook) {
                        msg.getData().putInt("TriesCount", currentCount);
                    } else {
                        Message msgIntent = handler.obtainMessage(1, 0, 0, context);
                        msgIntent.setData(msg.getData());
                        handler.sendMessageDelayed(msgIntent, waitOnlyInterval);

                        return;
                    }
                }

                nextMessage.setData(msg.getData());
                handler.sendMessageDelayed(nextMessage, waitOnlyInterval);
            } else {
                Message msgIntent = handler.obtainMessage(1, 0, 0, context);
                msgIntent.setData(msg.getData());

                // Once the call is no longer idle, the final send waits
                // DMA_KEY_SEND_FINAL_MESSAGE_DELAYED_LAG_LPA ms, 0 by default.
                final int finalIntentInterval = application.getPreferences().getInt("DMA_KEY_SEND_FINAL_MESSAGE_DELAYED_LAG_LPA", 0);
                handler.sendMessageDelayed(msgIntent, finalIntentInterval);
            }
        } else if (msg.what == 1) {
            if (!dontDropCall) {
                endCallIfNeeded(msg);
            }
            startInterceptActivity(msg.getData(), (Context) msg.obj);
        }
    }

    /**
     * The call is ended when the contact point starts with "**" or the bundle asks for a hangup.
     * The end runs on the UI thread through the application.
     */
    public final void endCallIfNeeded(Message msg) {
        Bundle bundle = msg.getData();

        final String contactPoint = bundle.getString("contact_point");
        if ((contactPoint != null && contactPoint.startsWith("**")) || bundle.getBoolean("hangup_call")) {
            application.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    phoneManager.endCall();
                }
            });
        }
    }

    public void startInterceptActivity(Bundle bundle, Context context) {

        // Unparseable JSON leaves intent null, and that null is still passed to
        // application.startActivity.
        final String intentString = bundle.getString("intent");
        if (intentString != null) {
            JSONObject intent;
            try {
                intent = new JSONObject(intentString);
            } catch (JSONException e1) {
                intent = null;
            }

            application.startActivity(intent);
        } else {
            Intent intent = new Intent(context, OutgoingCallActivity.class);
            intent.putExtra("contact_point", bundle.getString("contact_point"));
            intent.putExtra("hangup_call", bundle.getBoolean("hangup_call"));
            intent.putExtra("url", bundle.getString("url"));
            intent.putExtra("profile json", bundle.getString("profile json"));
            intent.putExtra("originalPhoneNumber", bundle.getString("originalPhoneNumber"));
            // NEW_TASK is needed because the context is the application, not an activity.
            // CLEAR_TOP reuses an existing OutgoingCallActivity in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }
    }

    /**
     * Only ever sets callOffHook to true. Nothing in this activity resets it, so one off-hook
     * event ends idle polling for the rest of the activity's life.
     */
    public class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                callOffHook = true;
            }
        }
    }

    /**
     * Completes the profile-key path: it may play a sound, posts ShowProfileRunnable after
     * DMA_KEY_SHOW_PROFILE_DELAY_LPA ms (0 by default) and closes the activity at once. The
     * runnable later still reads the closed activity's fields and intent.
     */
    public static class ProfileLoadCallback extends ITypedCallback<CompanyProfile> {

        public final LoadProfileActivity activity;
        public final String originalPhoneNumber;
        public final String queryParameters;

        public ProfileLoadCallback(LoadProfileActivity activity, String originalPhoneNumber, String queryParameters) {
            this.activity = activity;
            this.originalPhoneNumber = originalPhoneNumber;
            this.queryParameters = queryParameters;
        }

        @Override
        public void onSucceed(final CompanyProfile profile) {
            activity.logInfo("Profile=" + profile + " loaded, showing activity");

            if (LoadProfileActivity.getAppForConfiguration(activity).getConfiguration().shouldPlayFirstSoundDuringInterception()) {
                final AsyncPlayer player = new AsyncPlayer(LoadProfileActivity.getAppForResources(activity).getString(R.string.dialmyapp_name));
                final Uri notification = Settings.System.DEFAULT_NOTIFICATION_URI;
                player.play(LoadProfileActivity.getAppForSound(activity), notification, false, AudioManager.STREAM_NOTIFICATION);
            }

            int delay = LoadProfileActivity.getAppForPreferences(activity).getPreferences().getInt("DMA_KEY_SHOW_PROFILE_DELAY_LPA", 0);
            LoadProfileActivity.getAppForDelayedUi(activity).runOnUiThreadDelayed(new ShowProfileRunnable(this, profile), delay, TimeUnit.MILLISECONDS);
            LoadProfileActivity.finishFrom(activity);
        }
    }

    /**
     * Completes the phone-number path. A null entry only closes the activity. An entry reached by
     * operator-code DDD matching must be a nationwide DDD number. Otherwise onPhoneFound is posted
     * to the UI thread, and the activity is closed right after posting.
     */
    public static class ProfileLookupCallback extends ITypedCallback<ProfileEntry> {

        public final LoadProfileActivity activity;
        public final String phoneNumber;
        public final String originalPhoneNumber;

        public ProfileLookupCallback(LoadProfileActivity activity, String phoneNumber, String originalPhoneNumber) {
            this.activity = activity;
            this.phoneNumber = phoneNumber;
            this.originalPhoneNumber = originalPhoneNumber;
        }

        @Override
        public void onSucceed(final ProfileEntry entry) {

            if (entry != null) {
                if (activity.getIntent().getBooleanExtra("matchedWithOperatorCodeDDD", false) && !entry.isNationalWideNumberDdd()) {
                    activity.logInfo("phone number is not eligible for processing with DDD");
                    LoadProfileActivity.finishFrom(activity);
                    return;
                }

                final BaseApplication application = LoadProfileActivity.getAppForUiThread(activity);
                final ProfileResultRunnable profileResultRunnable = new ProfileResultRunnable(this, entry);

                application.runOnUiThread(profileResultRunnable);
            }

            LoadProfileActivity.finishFrom(activity);
        }
    }

    /**
     * Reads the interception-enabled flag from NetworkManager on the UI thread and forwards it,
     * the entry and the starting intent to onPhoneFound.
     */
    public static class ProfileResultRunnable implements Runnable {

        public final ProfileLookupCallback callback;
        public final ProfileEntry entry;

        public ProfileResultRunnable(ProfileLookupCallback callback, ProfileEntry entry) {
            this.callback = callback;
            this.entry = entry;
        }

        @Override
        public void run() {
            callback.activity.logInfo("result received, will process");

            final LoadProfileActivity activity = callback.activity;

            final BaseApplication application = LoadProfileActivity.getApplication(activity);
            final boolean ifCallInterceptionIsEnabled = LoadProfileActivity.getNetworkManager(callback.activity).ifCallInterceptionIsEnabled();

            LoadProfileActivity.onPhoneFoundFrom(activity, application, ifCallInterceptionIsEnabled, callback.phoneNumber, entry, callback.activity.getIntent(), callback.originalPhoneNumber);
        }
    }

    /**
     * Shows the profile first, then posts the end-call request, which is sent only when the intent
     * set "sendEndCall". Finally it ends the active call itself unless dontDropCall is set.
     */
    public static class ShowProfileRunnable implements Runnable {

        public final ProfileLoadCallback callback;
        public final CompanyProfile profile;

        public ShowProfileRunnable(ProfileLoadCallback callback, CompanyProfile profile) {
            this.callback = callback;
            this.profile = profile;
        }

        @Override
        public void run() {
            final CompanyProfileManager profileManager = LoadProfileActivity.getProfileManager(callback.activity);

            ViewProfileActivity.showProfileWithUrl(
                    profile,
                    profileManager,
                    false,
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
                    null,
                    callback.originalPhoneNumber,
                    LoadProfileActivity.getIntentSetPropsFrom(callback.activity),
                    callback.queryParameters);

            LoadProfileActivity.sendEndCallFrom(callback.activity);

            if (!LoadProfileActivity.isDontDropCall(callback.activity)) {
                callback.activity.phoneManager.endCall();
            }
        }
    }
}
