/*
 * Exposes phone, SMS, permission, sound and auth-token operations to the web view as named
 * actions, answered through Cordova callbacks. handleAction compares the action string against
 * each supported name and either answers at once or returns an ActionResult that tells
 * PlatformPlugin.execute how to finish the callback. A CallStateListener registered in initialize
 * merges call and data state into one map and pushes it as an event whenever it changes and a
 * subscriber exists. The playSound path shares mediaPlayer, soundCleanup and the static
 * loadingSound flag and lock. soundCleanup undoes the audio mode, speakerphone and sensor changes
 * a sensor-driven sound made, either on completion or through endSound. Permission requests store
 * their arguments or callback first and finish in onRequestPermissionResult.
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.Interceptor;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.MobileNetworkUtils;
import org.fenberex.dialmyapp.util.NetworkManager;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.PrefetchManager;
import org.fenberex.obfuscated.AuthTokenStore;
import org.fenberex.obfuscated.ContactInfo;
import org.fenberex.obfuscated.DeviceIdentity;
import org.fenberex.obfuscated.PhoneNumberReader;

public class PhonePlugin extends SubscribePlugin {
    public PhoneManager phoneManager;
    /**
     * Latest callback passed to handleAction or onRestoreStateForActivityResult;
     * onRequestPermissionResult answers a getPermissions request on whatever callback is stored
     * here when the result arrives.
     */
    public CallbackContext callbackContext;
    /**
     * Created with the plugin so it exists before initialize registers it; the subscribe action
     * also reads its lastState.
     */
    public final CallStateListener stateListener = new CallStateListener();
    public PrefetchManager prefetchManager;
    public NetworkManager networkManager;

    /**
     * Player for the current or last playSound; each accepted playSound replaces it, and stopSound
     * stops it without dropping the object.
     */
    public MediaPlayer mediaPlayer = null;
    /** Undoes what a sound played with the sensor set up (listener, audio mode, speaker); null once run. */
    public MediaPlayer.OnCompletionListener soundCleanup = null;
    /**
     * True from the moment playSound accepts a request until the player starts or loading fails;
     * static, so it is shared by all plugin instances, like soundLock.
     */
    public static volatile Boolean loadingSound = false;

    /**
     * Serialises playSound's check of the current player and its replacement.
     */
    public static final Object soundLock = new Object();


    /**
     * Merges the separate telephony callbacks into one map, so a change in any single field sends
     * the whole state.
     */
    public class CallStateListener extends PhoneStateListener {
        /**
         * currentState holds the latest value of each key; lastState is the snapshot that was last
         * compared and sent.
         */
        public final Map<String, Object> currentState = new HashMap<String, Object>();
        public final Map<String, Object> lastState = new HashMap<String, Object>();

        @Override
        synchronized public void onCallStateChanged(final int state, final String incomingNumber) {
            currentState.put("callState", state);
            currentState.put("incomingNumber", incomingNumber);
            notifyIfChanged();
        }

        @Override
        synchronized public void onDataActivity(int direction) {
            currentState.put("dataActivity", direction);
            notifyIfChanged();
        }

        @Override
        synchronized public void onDataConnectionStateChanged(final int state) {
            currentState.put("dataConnectionState", state);
            notifyIfChanged();
        }

        /**
         * Sends only when the maps differ, so repeated identical callbacks produce no event.
         * lastState is updated even when nobody has subscribed, so a change seen before
         * subscribing is not sent later as an event, though subscribe reports lastState directly.
         */
        public final synchronized void notifyIfChanged() {
            if (!currentState.equals(lastState)) {
                lastState.clear();
                lastState.putAll(currentState);
                if (subscribeCallback != null) {
                    // new JSONObject copies the entries of lastState into JSON at send time.
                    sendEvent(new JSONObject(lastState));
                }
            }
        }

        @Override
        synchronized public void onDataConnectionStateChanged(int state, int networkType) {
            currentState.put("dataConnectionState", state);
            currentState.put("networkType", networkType);
            notifyIfChanged();
        }

        /**
         * Seeds currentState from direct reads without notifying, so lastState only catches up on
         * the next callback that changes something; getCallState yields -1 if its read throws.
         */
        public synchronized void updateFrom(TelephonyManager tm) {
            currentState.put("callState", getCallState(tm));
            currentState.put("dataConnectionState", tm.getDataState());
            try {
                // A missing READ_PHONE_STATE permission leaves networkType out rather than
                // aborting the rest of the seed.
                currentState.put("networkType", getNetworkType(tm));
            } catch (SecurityException e) {
               BaseApplication.i("getNetworkType(init) not possible to call, as READ_PHONE_STATE is not granted, continue without it");
            }
            currentState.put("dataActivity", tm.getDataActivity());
        }

    }

    public TelephonyManager telephonyManager;

    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);

        try {
            // Runs after super.initialize because telephonyManager is read here and this class
            // never assigns it; any failure, including a null manager, is only logged and leaves
            // the plugin without state events.
            telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY);
            stateListener.updateFrom(telephonyManager);
        } catch (Exception e) {
            BaseApplication.i("Exception in TelephonyManager listener: " + e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // LISTEN_NONE stops all callbacks before the plugin is torn down.
            telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            BaseApplication.i("Exception in TelephonyManager listener: " + e);
        }
        super.onDestroy();
    }

    /**
     * Returns null for a missing array; each element becomes its string form, e.g. ["a", 5] gives
     * {"a", "5"}.
     */
    public static String[] toStringArray(JSONArray from) {
        if (null == from) return null;
        String[] answer = new String[from.length()];
        for (int i = 0; i < answer.length; ++i)
            answer[i] = from.optString(i);
        return answer;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

        // 127 is the code the sendSms action uses to ask for SEND_SMS. A single denial drops the
        // send with no reply, since that callback was already finished when the action returned
        // SYNC.
        if (requestCode == 127) {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    return;
                }
            }

            // Sends with the arguments stored when the request was made; a later sendSms call
            // would have overwritten them.
            sendSms(pendingArgs);
        }

        // 1121 matches the code getPermissions uses; an empty grantResults array still answers OK.
        final int PERMISSIONS_REQ_CODE = 1121;
        if (requestCode == PERMISSIONS_REQ_CODE) {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    callbackContext.error("NOK");
                    return;
                }
            }
            callbackContext.success("OK");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public CordovaArgs pendingArgs = null;

    @Override
    public ActionResult handleAction(String action, CordovaArgs args, CallbackContext callbackContext, boolean uiThread) throws JSONException {
        // Stored for every action, so a pending permission result answers the most recent caller's
        // callback.
        this.callbackContext = callbackContext;
        if ("subscribe".equals(action)) {
            // ASYNC keeps this callback open so later state events reuse it; the first event
            // combines the last sent state with a phone info snapshot.
            subscribeCallback = callbackContext;
            final JSONObject event = new JSONObject();
            try {
                event.put("state", new JSONObject(stateListener.lastState));
                event.put("info", buildPhoneInfo());
            } catch (JSONException e) {
                // ignore
            }
            sendEvent(event);
            return ActionResult.ASYNC;
        }
        if ("getPhoneInfo".equals(action)) {
            callbackContext.success(buildPhoneInfo());
            return ActionResult.SYNC;
        }
        if ("sendSms".equals(action)) {

            // Stored so onRequestPermissionResult can send once SEND_SMS is granted.
            pendingArgs = args;

            if (cordova.hasPermission(Manifest.permission.SEND_SMS)) {
                sendSms(pendingArgs);
            } else {
                cordova.requestPermissions(this, 127, new String[]{Manifest.permission.SEND_SMS});
            }

            // SYNC either way, so the caller gets success at once, before any permission answer or
            // send.
            return ActionResult.SYNC;
        }
        if (action.equals("getLocation")) {
            // Only logs; SYNC then completes the callback with success.
            BaseApplication.i("functionality of action getLocation was deleted");
            return ActionResult.SYNC;
        }

        if (action.equals("setCustomInterceptors")) {
            // Each entry maps phoneNumber to a parsed intent. A missing field becomes an empty
            // string, and a duplicate number keeps the last entry. A missing or empty array skips
            // the controller call entirely.
            final Map<String, Interceptor> numbers = new HashMap<String, Interceptor>();
            JSONArray all = args.optJSONArray(0);
            if (null != all && all.length() > 0) {
                for (int i = 0; i < all.length(); ++i) {
                    final JSONObject one = all.getJSONObject(i);
                    numbers.put(one.optString("phoneNumber", ""), Interceptor.parse(one.optString("intent", "")));
                }
                DMAController.setCustomInterceptionNumbers(cordova.getActivity(), numbers);
            }
            return ActionResult.SYNC;
        }
        if (action.equals("updateEmergencyPhones")) {
            // Only logs; SYNC then completes the callback with success.
            BaseApplication.i("functionality of action updateEmergencyPhones was deleted");
            return ActionResult.SYNC;
        }
        if ("endCall".equals(action)) {
            phoneManager.endCall();
            return ActionResult.SYNC;
        }
        if ("answerCall".equals(action)) {
            phoneManager.answerCall();
            return ActionResult.SYNC;
        }
        if ("callNumber".equals(action)) {
            // The first pass runs off the UI thread and returns UI_SYNC, so PlatformPlugin
            // finishes the callback and dispatches again with uiThread true, where the call is
            // placed.
            if (!uiThread) return ActionResult.UI_SYNC;
            placeCall(args);
            return ActionResult.SYNC;
        }
        if ("isInRoaming".equals(action)) {
            // Booleans are returned as the strings "true" or "false".
            callbackContext.success(String.valueOf(networkManager.ifInRoaming()));
            return ActionResult.SYNC;
        }
        if ("hasPermission".equals(action)) {
            String permission = args.optString(0);
            callbackContext.success(String.valueOf(cordova.hasPermission(permission)));
            return ActionResult.SYNC;
        }
        if ("getPermissions".equals(action)) {
            // Answered asynchronously in onRequestPermissionResult with OK or NOK; a missing array
            // passes null as the permission list.
            final int PERMISSIONS_REQ_CODE = 1121;
            String[] permissions = toStringArray(args.optJSONArray(0));
            cordova.requestPermissions(this, PERMISSIONS_REQ_CODE, permissions);
            return ActionResult.ASYNC;
        }
        if ("playSound".equals(action)) {
            synchronized (PhonePlugin.soundLock) {
                BaseApplication.i("playSound called, action=" + action);
                // A live player blocks a new sound while it plays or loads, unless argument 2
                // (forceStop) is true. Argument 0 is the sound file and argument 1 selects
                // proximity-sensor routing.
                if (null != mediaPlayer) {
                    boolean forceStop = args.optBoolean(2);
                    if ((mediaPlayer.isPlaying() || loadingSound) && !forceStop) {
                        BaseApplication.i("playSound called reject, as either mediaPlayer isPlaying or loadingSound, action=" + action);
                        return ActionResult.SYNC;
                    }
                }
                final String soundFile = args.optString(0);
                final boolean useSensor = args.optBoolean(1);
                // Set before the old player is dropped, so a concurrent request is rejected while
                // this one loads.
                loadingSound = true;
                if (null != mediaPlayer) {
                    // The old player is released, then endSound undoes the previous sound's audio
                    // and sensor changes; the cleanup never uses the player it receives.
                    mediaPlayer.release();
                    endSound();
                }
                mediaPlayer = new MediaPlayer();
                prefetchManager.getData(soundFile, new ITypedCallback<InputStream>() {
                    @Override
                    public void onSucceed(InputStream inputStream) {
                        // A null stream only clears the loading flag, and nothing plays.
                        if (inputStream == null) {
                            loadingSound = false;
                            return;
                        }

                        try {
                            // The cast assumes a file-backed stream; any other type throws and
                            // lands in the catch below. MediaPlayer allows the descriptor to be
                            // closed once setDataSource returns, so the stream is closed straight
                            // away.
                            mediaPlayer.setDataSource(((FileInputStream) inputStream).getFD());
                            inputStream.close();

                            if (useSensor) {
                                final AudioManager audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
                                // Speakerphone state and audio mode are captured before they are
                                // changed, so soundCleanup can restore them.
                                final boolean speakerphoneOn = audioManager.isSpeakerphoneOn();
                                final int mode = audioManager.getMode();

                                // The voice-call stream type routes the sound like call audio,
                                // which lets it play from the earpiece.
                                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).build());
                                // MODE_IN_CALL is used with a headset, MODE_IN_COMMUNICATION
                                // without one; the speakerphone starts off either way.
                                if (PhonePlugin.isHeadsetPlugged(audioManager)) {
                                    BaseApplication.i("audioManager set MODE_IN_CALL");
                                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                                } else {
                                    BaseApplication.i("audioManager set MODE_IN_COMMUNICATION");
                                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                }
                                audioManager.setSpeakerphoneOn(false);
                                final SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
                                final Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                                final SensorEventListener listener = new SensorEventListener() {
                                    // -1 means no reading yet, so the first event always applies a
                                    // route; 0 is near, 1 is far, and only a change of state
                                    // re-routes.
                                    public int rangeState = -1;

                                    @Override
                                    public void onSensorChanged(SensorEvent event) {
                                        BaseApplication.i("SensorEvent received accuracy=" + event.accuracy + " values=" + event.values[0]);
                                        // While a headset is connected, readings are ignored and
                                        // audio stays on the headset.
                                        if (!PhonePlugin.isHeadsetPlugged(audioManager)) {
                                            // A reading below the sensor's maximum range counts as
                                            // near. For example, with a maximum of 5, a value of 0
                                            // routes to the earpiece and a value of 5 routes to
                                            // the speaker.
                                            if ((event.values[0] < proximitySensor.getMaximumRange()) && (rangeState != 0)) {
                                                rangeState = 0;
                                                BaseApplication.i("SensorEvent range change to near");
                                                audioManager.setSpeakerphoneOn(false);
                                                // On Android 12 and later the communication device
                                                // is set too, using the type of the first output
                                                // device, or the earpiece when none is listed.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                                    final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                                                    BaseApplication.i("got AudioDeviceInfo[]=" + devices.length);
                                                    if (devices.length > 0) {
                                                        setCommunicationDeviceType(application, devices[0].getType());
                                                    } else {
                                                        setCommunicationDeviceType(application, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
                                                    }
                                                }
                                            } else if (event.values[0] >= proximitySensor.getMaximumRange() && rangeState != 1) {
                                                BaseApplication.i("SensorEvent Range changed to far");
                                                BaseApplication.i("changing to speaker");
                                                rangeState = 1;
                                                audioManager.setSpeakerphoneOn(true);
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                                    setCommunicationDeviceType(application, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                                    }
                                };
                                // Stays registered until soundCleanup runs, either on completion
                                // or through endSound.
                                sensorManager.registerListener(listener, proximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
                                // Stored in soundCleanup so endSound can run it early; it clears
                                // the field first, so a later endSound does not repeat it.
                                mediaPlayer.setOnCompletionListener(soundCleanup = new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        soundCleanup = null;
                                        if (null != sensorManager)
                                            sensorManager.unregisterListener(listener);
                                        audioManager.setMode(mode);
                                        audioManager.setSpeakerphoneOn(speakerphoneOn);
                                        if (null != inputStream) {
                                            try {
                                                inputStream.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            } else {
                                // Without the sensor, no cleanup is installed and the player is
                                // set to full volume on both channels.
                                mediaPlayer.setVolume(1.0F, 1.0F);
                            }

                            // prepare is synchronous, so start follows directly; the loading flag
                            // clears only once playback has begun.
                            mediaPlayer.prepare();
                            mediaPlayer.setLooping(false);
                            mediaPlayer.start();
                            loadingSound = false;
                        } catch (Exception e) {
                            // Any failure clears the flag and runs the cleanup if one was already
                            // installed.
                            loadingSound = false;
                            endSound();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int code, String error) {
                        // A fetch error only clears the flag; the new player stays unprepared.
                        loadingSound = false;
                    }
                });
            }
            return ActionResult.SYNC;
        } else if ("stopSound".equalsIgnoreCase(action)) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                endSound();
            }
            return ActionResult.SYNC;
        } else if ("askNotificationPermission".equals(action)) {
            // Arguments in order: tablet flag, then the title, message and button text passed to
            // the permission prompt.
            boolean isTablet = args.optBoolean(0);
            String title = args.optString(1);
            String message = args.optString(2);
            String button = args.optString(3);
            PhoneUtils.askNotificationPermission(phoneManager, cordova.getActivity(), isTablet, title, message, button);
            return ActionResult.SYNC;
        } else if ("getAuthToken".equals(action)) {
            callbackContext.success(AuthTokenStore.getAuthToken(application));
            return ActionResult.SYNC;
        } else if ("getAuthTokenExpiration".equals(action)) {
            // Validity is returned as a decimal string.
            callbackContext.success(AuthTokenStore.getAuthTokenValidity(application) + "");
            return ActionResult.SYNC;
        } else if ("isAuthTokenExpired".equals(action)) {
            // Reports the negation of isTokenValidFor with 0 as a "true" or "false" string.
            callbackContext.success(!AuthTokenStore.isTokenValidFor(application, 0L) + "");
            return ActionResult.SYNC;
        } else if ("refreshAuthToken".equals(action)) {
            // Triggers verification and then reports the validity read right away; the callback is
            // already answered, so ASYNC leaves nothing pending.
            InjectingRef.getManager(application).getTokenVerification();
            callbackContext.success(AuthTokenStore.getAuthTokenValidity(application) + "");
            return ActionResult.ASYNC;
        } else if ("externalEncryptPhoneNumber".equals(action)) {
            // Triggers token verification, but this action always reports failure
            InjectingRef.getManager(application).getTokenVerification();
            callbackContext.error(-1);
            return ActionResult.SYNC;
        } else if ("isMultipleSIMActive".equalsIgnoreCase(action)) {
            // Needs Android 6.0 and READ_PHONE_STATE, otherwise the answer is "false"; more than
            // one call-capable phone account counts as multiple SIMs.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && PermissionUtils.checkPermissionGranted(application, Manifest.permission.READ_PHONE_STATE)) {
                TelecomManager telecomManager = (TelecomManager) application.getSystemService(Context.TELECOM_SERVICE);
                List<PhoneAccountHandle> phoneAccountHandleList = telecomManager.getCallCapablePhoneAccounts();
                if (phoneAccountHandleList != null && phoneAccountHandleList.size() > 1) {
                    callbackContext.success("true");
                } else {
                    callbackContext.success("false");
                }
            } else {
                callbackContext.success("false");
            }
            return ActionResult.SYNC;
        } else if ("deletePhoneNumber".equalsIgnoreCase(action)) {
            try {
                phoneManager.deletePhoneNumbers();
                callbackContext.success();
                BaseApplication.i("Successfully deleted associated phone numbers");
            } catch (Exception e) {
                BaseApplication.i("Error while phone numbers deletion: " + e);
                callbackContext.error("Failed to delete phones");
            }
            return ActionResult.SYNC;
        } else if ("getMultipleSIMActive".equalsIgnoreCase(action)) {
            // Returns an empty object unless there is more than one call-capable account. In that
            // case SIMs lists each active subscription with a 1-based slot, e.g. slot index 0
            // becomes 1. A failure while reading leaves SIMs out but still succeeds.
            JSONObject result = new JSONObject();
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && PermissionUtils.checkPermissionGranted(application, Manifest.permission.READ_PHONE_STATE)) {
                TelecomManager telecomManager = (TelecomManager) application.getSystemService(Context.TELECOM_SERVICE);
                List<PhoneAccountHandle> phoneAccountHandleList = telecomManager.getCallCapablePhoneAccounts();
                if (phoneAccountHandleList != null && phoneAccountHandleList.size() > 1) {
                    try {
                        SubscriptionManager subscriptionManager = (SubscriptionManager) application.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                        List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                        JSONArray sims = new JSONArray();

                        for (SubscriptionInfo subscriptionInfo : activeSubscriptionInfoList) {
                            JSONObject sim = new JSONObject();
                            sim.put("displayName", subscriptionInfo.getDisplayName());
                            sim.put("simSlotIndex", subscriptionInfo.getSimSlotIndex() + 1);
                            sims.put(sim);
                        }
                        result.put("SIMs", sims);
                    } catch (Exception e) {
                        BaseApplication.i("exception during retrieving the SIM card information: " + e);
                    }
                }
            }
            callbackContext.success(result);
            return ActionResult.SYNC;
        }
        return ActionResult.WRONG;
    }

    /**
     * Runs the pending sensor cleanup, if any; soundCleanup is only set for sensor-driven sounds,
     * so otherwise nothing happens.
     */
    public final void endSound() {
        if (soundCleanup != null) {
            soundCleanup.onCompletion(mediaPlayer);
        }
    }

    /**
     * Arguments in order: number, allowEmergency, allowExcessiveSymbols, voipOnly and SIM
     * selection; a missing boolean is false and a missing SIM number is 0.
     */
    public void placeCall(CordovaArgs args) {
        String number = args.optString(0);
        boolean allowEmergency = args.optBoolean(1);

        boolean allowExcessiveSymbols = args.optBoolean(2);

        boolean voipOnly = args.optBoolean(3);

        int simSelectionNumber = args.optInt(4);

        phoneManager.callNumber(number, allowEmergency, allowExcessiveSymbols, voipOnly, simSelectionNumber);
    }

    /**
     * Builds device, network and sim sections plus the own contact; a JSONException stops filling
     * and returns what was built up to that point.
     */
    public final JSONObject buildPhoneInfo() {
        final TelephonyManager tm = telephonyManager;
        final JSONObject response = new JSONObject();
        try {
            ContactInfo me = phoneManager.getOwnContactInfo(false);

            final JSONObject device = new JSONObject();
            String deviceId = null;
            // Without READ_PHONE_STATE, the device id and software version are left out.
            try {
                deviceId = DeviceIdentity.getDeviceId(application);
                device.put("id", deviceId);
                device.put("softwareVersion", tm.getDeviceSoftwareVersion());
            } catch (SecurityException e) {
                // ignore
                BaseApplication.i("getDeviceId not possible to call, as READ_PHONE_STATE is not granted, continue without it");
            }
            device.put("number", phoneManager.getPhoneNumber());

            // Only when this configuration flag is set is the number from PhoneNumberReader added.
            if (application.getConfiguration().shouldDiscoverTelcelPhoneNumberOverWebPage())
                device.put("telcelToken", PhoneNumberReader.getPhoneNumber(application));

            Set<String> phones = me.getPhoneNumbers();
            // Takes the first number in iteration order; org.json drops a key put with null, so
            // guessNumber is absent when the set is empty.
            device.put("guessNumber", phones.isEmpty() ? null : phones.iterator().next());
            response.put("device", device);

            final JSONObject network = new JSONObject();
            network.put("countryISO", tm.getNetworkCountryIso());
            network.put("operator", tm.getNetworkOperator());
            network.put("operatorName", tm.getNetworkOperatorName());
            try {
                network.put("type", getNetworkType(tm));
            } catch (SecurityException e) {
                // ignore
                BaseApplication.i("getNetworkType(preparePhoneInfo) not possible to call, as READ_PHONE_STATE is not granted, continue without it");
            }
            network.put("cellId", MobileNetworkUtils.getCellId(application));
            response.put("network", network);

            final JSONObject sim = new JSONObject();
            sim.put("countryISO", tm.getSimCountryIso());
            sim.put("operator", tm.getSimOperator());
            sim.put("operatorName", tm.getSimOperatorName());
            response.put("sim", sim);

            response.put("me", me.toJson(true, application));
        } catch (JSONException e) {
            // ignore
        }
        return response;
    }

    /**
     * -1 marks an unreadable call state, separate from the TelephonyManager constants 0 to 2.
     */
    public final int getCallState(TelephonyManager tm) {
        int state;

        try {
            state = tm.getCallState();
        } catch (Exception e) {
            BaseApplication.e("getCallState: " + e.getLocalizedMessage());
            state = -1;
        }

        return state;
    }

    /**
     * Argument 0 is the number and 1 is the message; missing values become empty strings.
     */
    public final void sendSms(CordovaArgs args) {
        String number = args.optString(0);
        String message = args.optString(1);

        phoneManager.sendSms(number, message);
    }

    public static boolean isHeadsetPlugged(AudioManager audioManager) {
        return detectHeadset(audioManager);
    }

    /**
     * On Android 6.0 and later, any wired headset, wired headphones or Bluetooth A2DP output
     * counts as a headset, and every output is scanned and logged. Older versions fall back to
     * isWiredHeadsetOn.
     */
    public static boolean detectHeadset(AudioManager audioManager) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            BaseApplication.i("got AudioDeviceInfo[]");
            for (int i = 0; i < devices.length; i += 1) {
                if ((devices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) || (devices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) || (devices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)) {
                   BaseApplication.i("find wiredHeadset!!!");
                    result = true;
                } else {
                    BaseApplication.i("find device type: " + devices[i].getType() + ", id: " + devices[i].getProductName());
                }
            }
        } else {
            BaseApplication.i("BuildVersion<M");
            result = audioManager.isWiredHeadsetOn(); // this method is now deprecated :(
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.S)
    public static void setCommunicationDeviceType(Context context, Integer deviceType) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
        for (AudioDeviceInfo device : devices) {
            if (device.getType() == deviceType) {
                boolean result = audioManager.setCommunicationDevice(device);
               BaseApplication.i("result change to device type " + deviceType + " = " + result);
            }
        }
    }


    @SuppressLint("MissingPermission")
    public final int getNetworkType(TelephonyManager tm) {
        // Returns 0 for a null manager; Android 7.0 and later read the data network type instead
        // of the general one.
        if (tm == null) return 0;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? tm.getDataNetworkType() : tm.getNetworkType();
    }

    @Override
    public void onRestoreStateForActivityResult(final Bundle state, CallbackContext callbackContext) {
        // Rebinds the callback when state is restored for an activity result, so a pending
        // permission result is answered on it.
        this.callbackContext = callbackContext;
    }

}
