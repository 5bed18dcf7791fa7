package org.fenberex.dialmyapp.messages.fcm;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.obfuscated.HttpMethod;
import org.fenberex.obfuscated.HttpRequest;
import org.fenberex.obfuscated.HttpResult;
import org.fenberex.obfuscated.RequestClient;
import org.fenberex.obfuscated.TextResponseParser;

/**
 * Static entry points for push token registration and incoming push payloads. All state lives in
 * preferences, not in fields.
 */
public class FcmHandler {
    private static final String FCM_SUBSCRIBE_PATH = "/frontier-api/pushes/firebase/subscribe";
    private static final String PUSH_PROVIDER_TAG = "provider";
    private static final String FCM_TOKEN_KEY = "userId";
    private static final String PUSH_RECEIVED_TIME = "push_received_time";
    private static final String PUSH_TOKEN_LAST_SUBSCRIPTION = "push_token_last_subscription";
    public static final String TAG = "FcmHandler";
    public static final String FCM_LOG_TAG = "FCM:";
    public static final String LIB_LOG_TAG = "DMA_LIB:";

    public static String getToken(Context context) {
        PreferencesHolder sharedPreferences = new PreferencesHolder(context);
        return sharedPreferences.getString(FCM_TOKEN_KEY);
    }

    private static void storeToken(final Context context, final String fcmToken) {
        PreferencesHolder sharedPreferences = new PreferencesHolder(context);
        sharedPreferences.putString(FCM_TOKEN_KEY, fcmToken);
    }

    private static void clearToken(final Context context) {
        PreferencesHolder sharedPreferences = new PreferencesHolder(context);
        sharedPreferences.remove(FCM_TOKEN_KEY);
    }

    /**
     * A token stays stored only until a subscribe succeeds and clears it. A non-empty value here
     * therefore means the last subscribe never completed, so a one-time retry job is scheduled.
     */
    public static void checkPushSubscription(Context context) {
        final String sendKey = getToken(context);
        if (!TextUtils.isEmpty(sendKey)) {
            BaseApplication.i("checkPushSubscription: unsent push service token is detected - schedule job to subscribe on pushes...");
            scheduleRepeatSubscribeWork(context);
        }
    }

    /**
     * The rate-limit check records the attempt time before the request is sent, so a failed
     * request still blocks another attempt for the whole period. The listener is only called from
     * the request outcome. An empty token, a blocked rate limit or a missing application returns
     * without calling it.
     */
    public static void onTokenReceived(final Context context, final String token, Bundle extras, final OnSubscribePushesListener listener) {
        try {
            log_fcm("onTokenReceived", true);
            if (token == null || token.isEmpty()) {
                log_fcm("Error subscribe on Pushes: token is empty");
                return;
            }

            if (!isRateLimitPassed(context)) {
                log_fcm("onTokenReceived err: send registration token - request rate limit is not passed yet", true);
                return;
            }

            // Bundle values are copied as they are. The token put below then overwrites any
            // "userId" key that came in the extras.
            JSONObject extrasJson = convertBundleToJson(extras);

            try {
                extrasJson.put(FCM_TOKEN_KEY, token);
                // optString gives "" for a missing key, so the provider defaults to "gms" unless
                // the extras supplied one.
                String providerValue = extrasJson.optString(PUSH_PROVIDER_TAG);
                if (providerValue.isEmpty()) {
                    extrasJson.put(PUSH_PROVIDER_TAG, "gms");
                }
            } catch (JSONException e) {
                log_fcm("Error subscribe on Pushes: " + e.getLocalizedMessage());
            }

            // The token is stored before the request, so checkPushSubscription can schedule a
            // retry if the request fails or never finishes.
            storeToken(context, token);

            final BaseApplication application = InjectingRef.getApplicationInstance(context);
            if (application == null) {
                log_fcm("application instance is null");
                return;
            }
            final RequestClient requestClient = RequestClient.getInstance(context);
            final HttpRequest request = new HttpRequest(HttpMethod.POST, FCM_SUBSCRIBE_PATH);
            request.setBody(extrasJson.toString());
            request.setStreaming(true);
            request.setParser(new TextResponseParser());

            application.execute(new Runnable() {
                @Override
                public void run() {
                    // This runs on the application's executor, off the UI thread. A null result
                    // (also on a transport error) is treated as a failed subscribe.
                    final HttpResult result = requestClient.executeTask(request);
                    final String requestResult = result == null ? null : (String) result.getBody();
                    if (requestResult == null) {
                        application.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                log_fcm("request_error " + request.getUrl());
                            }
                        });
                    }

                    // Listener callbacks always run on the UI thread. On failure this is a second
                    // UI post, after the request_error log above.
                    application.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (requestResult == null) {
                                log_fcm("Error register FCM");
                                if (listener != null) {
                                    listener.onError();
                                }
                            } else {
                                log_fcm("Success register FCM");
                                saveSuccessTimestampInPrefs(context);

                                if (listener != null) {
                                    listener.onSuccess();
                                }

                                // Once the token is cleared, checkPushSubscription stops
                                // scheduling retries.
                                clearToken(context);  // clear saved token, since it was normally registered
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            log_fcm("onTokenReceived: " + e.getLocalizedMessage(), true);
        }
    }

    /**
     * Allows at most one attempt per limit period, which defaults to one hour and can be
     * overridden in preferences. With a last attempt at t=0 and 3,600,000 ms, an attempt at
     * t=1,800,000 is rejected and one at t=3,600,000 passes. The stored default of 0 lets the
     * first attempt pass. Any exception counts as not passed.
     */
    private static boolean isRateLimitPassed(Context context) {
        try {
            PreferencesHolder sharedPreferences = new PreferencesHolder(context);
            long now = System.currentTimeMillis();

            final String SS_FCM_SUBSCRIBE_ATTEMPT = "FcmHandler_subscribeAttempt";
            final String SS_FCM_SUBSCRIBE_LIMIT_PERIOD = "FcmHandler_subscribeLimitPeriod";

            long lastRequestTimestamp = sharedPreferences.getLong(SS_FCM_SUBSCRIBE_ATTEMPT, 0);
            long limitPeriod = sharedPreferences.getLong(SS_FCM_SUBSCRIBE_LIMIT_PERIOD, TimeUnit.HOURS.toMillis(1));

            long elapsed = now - lastRequestTimestamp;
            if (elapsed < limitPeriod) {
                log_fcm("isRateLimitPassed: false");
                return false;
            }

            sharedPreferences.putLong(SS_FCM_SUBSCRIBE_ATTEMPT, now);
            log_fcm("isRateLimitPassed: true");
            return true;
        } catch (Throwable tr) {
            log_fcm("isRateLimitPassed err: " + tr.getLocalizedMessage());
        }

        return false;
    }

    /**
     * A null bundle yields an empty object. A key whose value put rejects is skipped, and the
     * other keys are kept.
     */
    private static JSONObject convertBundleToJson(Bundle extras) {
        JSONObject json = new JSONObject();
        Set<String> keys;
        if (extras == null) {
            keys = Collections.emptySet();
        } else {
            keys = extras.keySet();
        }

        for (String key : keys) {
            try {
                json.put(key, extras.get(key));
            } catch (JSONException e) {
                // Json structure is not complicated and there shouldn't be any exceptions in this method
            }
        }
        return json;
    }

    private static void saveTimeInPrefs(Context context) {
        try {
            final BaseApplication application = InjectingRef.getApplicationInstance(context);
            if (application != null) {
                application.getPreferences().putString(PUSH_RECEIVED_TIME, String.valueOf(System.currentTimeMillis()));
            }
        } catch (Exception ex) {
            log_fcm("saveTimeInPrefs: " + ex.getLocalizedMessage());
        }
    }

    private static void saveSuccessTimestampInPrefs(Context context) {
        try {
            final BaseApplication application = InjectingRef.getApplicationInstance(context);
            if (application != null) {
                application.getPreferences().putString(PUSH_TOKEN_LAST_SUBSCRIPTION, String.valueOf(System.currentTimeMillis()));
            }
        } catch (Exception ex) {
            log_fcm("saveSuccessTimestampInPrefs" + ex.getLocalizedMessage());
        }
    }

    /**
     * Only the "dma_library_data" object is passed on. The receive time is recorded only when that
     * object is present and non-empty.
     */
    private static void processingPayloadForLibrary(Context context, JSONObject payload) {
        log_fcm("Start parse push payload");
        try {
            JSONObject jsonObject = payload.optJSONObject("dma_library_data");
            if (jsonObject != null && jsonObject.length() > 0) {
                log_fcm("Payload for DMA library has FOUND");
                saveTimeInPrefs(context);

                PhoneUtils p = new PhoneUtils(context);
                p.processPushData(jsonObject);
            } else {
                log_fcm("Payload for DMA library HAS NOT found or empty");
            }
        } catch (Exception ex) {
            log_fcm("error parse push data:" + ex.getLocalizedMessage());
        }
        log_fcm("End parse push payload");
    }

    /**
     * Pushes inside an ignore period after intercept or CC events are dropped before parsing, so
     * they are neither stored nor processed. The raw payload is saved to the default shared
     * preferences only when it parses to a non-empty object, and each push overwrites the one
     * before.
     */
    public static void onNewMessageReceived(Context context, String payload) {
        try {
            log_fcm("onNewMessageReceived", true);

            if (context == null) {
                log_fcm("Context is required");
                return;
            }

            if (payload == null || payload.isEmpty()) {
                log_fcm("Push payload is empty");
                return;
            }

            boolean ignorePush = shouldIgnorePush(context);
            if (ignorePush) {
                log_fcm("Ignore push due to CC or Intercept events is confirmed; skip processing");
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(payload);
                if (jsonObject.length() != 0) {
                    PreferencesHolder defaultPrefs = new PreferencesHolder(PreferenceManager.getDefaultSharedPreferences(context));
                    defaultPrefs.putString("dma_latest_push_payload", payload);

                    processingPayloadForLibrary(context, jsonObject);
                } else {
                    log_fcm("Error onNewMessageReceived: json from payload is empty");
                }
            } catch (JSONException ex) {
                log_fcm("Error onNewMessageReceived: " + ex.getLocalizedMessage());
            }
        } catch (Exception ex) {
            log_fcm("onNewMessageReceived: " + ex.getLocalizedMessage(), true);
        }
    }

    /**
     * If the check throws, the push is processed rather than dropped.
     */
    private static boolean shouldIgnorePush(Context context) {
        try {
            boolean ignoreWhileIntercept = IntercommunicationHelper.isInIgnorePushPeriodAfterInterceptEvent(context);
            return ignoreWhileIntercept || IntercommunicationHelper.isInIgnorePushPeriodAfterCcEvent(context);
        } catch (Exception ex) {
            log_fcm("shouldIgnorePush: " + ex.getLocalizedMessage());
            return false;
        }
    }


    /**
     * The key must match the one in isRateLimitPassed. The delay equals the limit period, so the
     * retry arrives once an attempt is allowed again.
     */
    private static void scheduleRepeatSubscribeWork(Context context) {
        PreferencesHolder prefs = new PreferencesHolder(context);
        long limitPeriod = prefs.getLong("FcmHandler_subscribeLimitPeriod", TimeUnit.HOURS.toMillis(1));

        // The current time makes each call's work id different, so repeated calls add jobs rather
        // than share one id.
        final String uniqWorkId = "PushSubscribeWorkHelper_" + System.currentTimeMillis();
        WakeUpServiceJob.scheduleOneTimeJobSafely(uniqWorkId, limitPeriod, 10000L, null, context);
    }

    private static void log_fcm(String message) {
        log_fcm(message, false);
    }

    /**
     * Every message goes to the app log. Only flagged ones are also written to logcat, at info
     * level.
     */
    private static void log_fcm(String message, boolean logErrorOnLogcat) {
        BaseApplication.i(FCM_LOG_TAG + " " + LIB_LOG_TAG + " " + message);
        if (logErrorOnLogcat) {
            Log.i(FCM_LOG_TAG + " " + LIB_LOG_TAG, message);
        }
    }

    public interface OnSubscribePushesListener {
        void onSuccess();

        void onError();
    }
}
