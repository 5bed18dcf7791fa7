/*
 * Bridges a Cordova web page to the app's company profiles, unread messages, stored preferences
 * and several system permission and settings screens. handleAction picks a branch by action name;
 * many branches first return ASYNC_POOL and do their work only when called with fromPool set. The
 * "subscribe" action stores a long-lived callback in subscribeCallback, and the listeners
 * registered in initialize then push JSON events through sendEvent while it is set, until
 * onDestroy unregisters them. Actions that open a settings screen or a permission prompt park
 * their callback in pendingCallback or lastCallback, and the result handlers answer it by request
 * code.
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.sms.DMASMSBroadcastReceiver;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.AutoStartHelper;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.ProfileLauncher;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;
import org.fenberex.dialmyapp.util.SimUtil;
import org.fenberex.dialmyapp.util.XiaomiUtils;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.obfuscated.AbstractCallReceiver;
import org.fenberex.obfuscated.CompanyProfile;
import org.fenberex.obfuscated.FeatureFlags;
import org.fenberex.obfuscated.ProfileEntry;
import org.fenberex.obfuscated.UserDataBuilder;

public class ProfilePlugin extends SubscribePlugin {

    /**
     * Registered with messageManager in initialize; turns message changes into events for the
     * subscriber.
     */
    public MessageListener messageListener = new MessageListener();
    /**
     * Registered with preferenceManager, not profileManager, so profile-set changes arrive through
     * that instance.
     */
    public CompanyProfileManager.ProfileSetListener profilesListener = new ProfilesListener();
    /**
     * Set from the first argument of "subscribe"; fillProfileInfo adds a "loaded" entry only while
     * it is non-empty and matches a known profile.
     */
    public String currentProfile = null;
    /**
     * Holds only the newest waiting request; a second prompt started before the first returns
     * overwrites it. Codes 123, 456 and 789 answer it.
     */
    public CallbackContext pendingCallback;
    /**
     * Reassigned at the start of every action, so request code 41 answers whichever action arrived
     * last.
     */
    public CallbackContext lastCallback;
    public CompanyProfileManager profileManager;
    public MessageManager messageManager;
    public CompanyProfileManager preferenceManager;
    public UserDataManager userDataManager;

    /**
     * Fills the event in place: "loaded" with the current profile's data, messages, logo and
     * parsed preferences, then "profiles" with one summary per known profile. With currentProfile
     * empty, or naming no known profile, only "profiles" is added.
     */
    public final void fillProfileInfo(JSONObject event) throws JSONException {
        if (!TextUtils.isEmpty(currentProfile)) {
            CompanyProfile profile = profileManager.findProfile(currentProfile);

            if (profile != null) {
                // copyJson gives a new top-level object, so the messages and keys added here start
                // from a copy; nested values stay shared with the profile.
                JSONObject loaded = messageManager.putMessages(copyJson(profile.getProfile()), profile.getProfileKeyValue());
                loaded.put("logo", profile.getLogo());
                // Stored preferences are text; an unknown profile yields "{}", and text that is
                // not valid JSON throws JSONException out of this method.
                loaded.put("prefs", new JSONObject(readPrefs(profile.getProfileKeyValue())));
                event.put("loaded", loaded);
            }
        }

        JSONArray profiles = new JSONArray();
        for (CompanyProfile profile : profileManager.getProfiles()) {
            JSONObject profileInfo = new JSONObject();
            profileInfo.put("profile", profile.getProfileKeyValue());
            profileInfo.put("logo", profile.getLogo());
            profileInfo.put("search-title", profile.getSearchTitle());
            // The array receives whatever putUnreadCount returns for the summary object, so the
            // unread count is attached per profile.
            profiles.put(messageManager.putUnreadCount(profileInfo, profile.getProfileKeyValue()));
        }
        event.put("profiles", profiles);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        messageManager.addListener(messageListener);
        preferenceManager.addListener(profilesListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 456:
                pendingCallback.success("ok");
                break;
            case 41:
                lastCallback.success("ok");
                break;
            case 789:
                pendingCallback.success("ok");
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy() {
        // Mirrors initialize, in reverse order, before the base class tears down.
        preferenceManager.removeListener(profilesListener);
        messageManager.removeListener(messageListener);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        if (requestCode == 123) {
            pendingCallback.success("ok");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 123) {
            pendingCallback.success("ok");
        }
    }

    @Override
    public ActionResult handleAction(final String action, final CordovaArgs args, CallbackContext callbackContext, boolean fromPool) throws JSONException {
        lastCallback = callbackContext;

        if ("subscribe".equals(action)) {
            // Stored before the worker thread starts, so listener events can flow even while the
            // first event is still being built.
            subscribeCallback = callbackContext;

            // Runs off the calling thread. On a JSONException the partly filled event is still
            // sent.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject event = new JSONObject();

                    try {
                        // optString gives "" when no argument is passed, which leaves out
                        // "loaded".
                        setCurrentProfile(ProfilePlugin.this, args.optString(0));
                        event.put("event", "onsubscribed");
                        event.put("user", new UserDataBuilder(cordova.getActivity()).toProfileJson(true, true));
                        fillProfiles(ProfilePlugin.this, event);
                    } catch (JSONException e) {
                    }

                    sendEvent(event);
                }
            }).start();

            // The reply arrives later through sendEvent, which keeps the callback open for further
            // events.
            return ActionResult.ASYNC;
        } else if ("getByName".equals(action)) {
            String profileName = args.optString(0);
            // An unknown name answers an empty object rather than an error.
            CompanyProfile profile = profileManager.findProfile(profileName);
            if (profile != null) {
                callbackContext.success(messageManager.putMessages(copyJson(profile.getProfile()), profile.getProfileKeyValue()));
            } else {
                callbackContext.success(new JSONObject());
            }
        } else if ("getByPhone".equals(action)) {
            String phone = args.optString(0);
            // Looks up by phone number; the entry wraps the matching profile.
            ProfileEntry entry = profileManager.getProfile(phone);
            if (entry != null) {
                callbackContext.success(messageManager.putMessages(copyJson(entry.profile.getProfile()), entry.profile.getProfileKeyValue()));
            } else {
                callbackContext.success(new JSONObject());
            }
        } else if ("removeMessage".equals(action)) {
            // Pool pattern used below: the first call returns ASYNC_POOL without side effects, and
            // the work happens only on the call with fromPool set.
            if (!fromPool)
                return ActionResult.ASYNC_POOL;
            String profileId = args.optString(0);
            // optInt yields 0 when the argument is missing or not numeric.
            int messageId = args.optInt(1);
            messageManager.updateUnreadCount(profileId, messageId);
            callbackContext.success();
        } else if ("removeAllMessages".equals(action)) {
            if (!fromPool)
                return ActionResult.ASYNC_POOL;

            String profileId = args.optString(0);
            messageManager.markRead(profileId);
            callbackContext.success();
        } else if ("readUnreadMessage".equals(action)) {
            if (!fromPool)
                return ActionResult.ASYNC_POOL;

            String profileId = args.optString(0);
            int messageId = args.optInt(1);
            boolean read = args.optBoolean(2);
            messageManager.updateUnread(profileId, messageId, read);
            callbackContext.success();
        } else if ("postChat".equals(action)) {
            if (!fromPool)
                return ActionResult.ASYNC_POOL;
            String profileId = args.optString(0);
            String title = args.optString(1);
            String body = args.optString(2);
            messageManager.addLocalMessage(profileId, title, body);
            callbackContext.success();
        } else if ("readAll".equals(action)) {
            if (!fromPool)
                return ActionResult.ASYNC_POOL;
            String profileId = args.optString(0);
            messageManager.markProfileRead(profileId);
            callbackContext.success();
        } else if ("getPrefs".equals(action)) {
            if (!fromPool)
                return ActionResult.ASYNC_POOL;
            callbackContext.success(new JSONObject(readPrefs(args.optString(0))));
        } else if ("setPrefs".equals(action)) {
            if (!fromPool) {
                return ActionResult.ASYNC_POOL;
            }
            String prefs = args.optString(0);

            // Only this key, matched without case, merges into the stored object. Example: stored
            // {"lang":"en","x":1} plus incoming {"lang":"fr"} saves {"lang":"fr","x":1}.
            if ("DMA Start".equalsIgnoreCase(prefs)) {
                // Merge the new values into the stored "DMA Start" preferences
                JSONObject pref = args.optJSONObject(1);

                JSONObject preference = new JSONObject(readPrefs("DMA Start"));
                for (Iterator<String> iter = pref.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    Object value = pref.get(key);
                    preference.putOpt(key, value);
                }

                // Saved under prefs exactly as the caller spelled it, while the merge above read
                // the key in its fixed spelling.
                preferenceManager.getPreferences().putString(prefs, preference.toString());
                callbackContext.success();
                // Language change runs after the success reply, so the page hears back before
                // resources are updated.
                if (!TextUtils.isEmpty(pref.optString("lang"))) {
                    setLanguage(pref.optString("lang"));
                }
            } else {
                // Every other kind replaces the whole stored object, then user data is refreshed.
                JSONObject pref = args.optJSONObject(1);
                preferenceManager.getPreferences().putString(prefs, pref.toString());
                userDataManager.refresh(false);
                callbackContext.success();
            }
        } else if ("getPrefsInFile".equals(action)) {
            if (!fromPool)
                return ActionResult.ASYNC_POOL;
            // Arguments are file kind, key and type name; see readPrefValue for defaults.
            callbackContext.success(readPrefValue(args.optString(0), args.optString(1), args.optString(2)));
        } else if ("setPrefsInFile".equals(action)) {
            if (!fromPool)
                return ActionResult.ASYNC_POOL;
            // opt(2) passes the raw JSON value, so its runtime type must suit dataType or
            // writePrefValue throws ClassCastException.
            writePrefValue(args.optString(0), args.optString(1), args.opt(2), args.optString(3));
            callbackContext.success();
        } else if ("hasAndroidPermissionInterception".equals(action)) {
            List<String> permissions = PermissionUtils.permissionsFromManifest(application);
            // Checks only that all three permissions are declared in the manifest, not that they
            // are granted.
            if (permissions.contains(Manifest.permission.PROCESS_OUTGOING_CALLS)
                    && permissions.contains(Manifest.permission.ANSWER_PHONE_CALLS)
                    && permissions.contains(Manifest.permission.READ_CALL_LOG)) {
                callbackContext.success("true");
            } else {
                callbackContext.success("false");
            }
            return ActionResult.SYNC;
        } else if ("setDMASendPrivateInfo".equals(action)) {
            // Sets the flag to true; the callback receives no reply from this branch.
            RequestSendPrivateInfoHelper.setSendPrivateInfoValue(application, true);
            return ActionResult.SYNC;
        } else if ("requestInterceptionPermissions".equals(action)) {
            this.pendingCallback = callbackContext;
            // When checkAllPermissions returns true the reply is sent at once; otherwise it comes
            // from the permission-result handlers for code 123.
            if (PermissionUtils.checkAllPermissions(this, 123))
                callbackContext.success("ok");
            return ActionResult.ASYNC;
        } else if ("needToAskOverlayPermission".equals(action)) {
            // "true" only on API 29 and above while overlays are not allowed; lower versions never
            // ask.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(cordova.getActivity()))
                callbackContext.success("true");
            else callbackContext.success("false");
            return ActionResult.SYNC;
        } else if ("checkIfOverlayPermissionGranted".equals(action)) {
            // Below API 23 this always reports "true". On API 23 to 28 it can report "false" while
            // needToAskOverlayPermission still answers "false".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(cordova.getActivity()))
                callbackContext.success("false");
            else callbackContext.success("true");
            return ActionResult.SYNC;
        } else if ("askOverlayPermission".equals(action)) {
            this.pendingCallback = callbackContext;
            // Opens the overlay settings page for this package; the reply comes from
            // onActivityResult with code 456.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + cordova.getActivity().getPackageName()));
            cordova.startActivityForResult(this, intent, 456);
            return ActionResult.ASYNC;
        } else if ("needToRequestAutoStart".equals(action)) {
            // "true" only when auto-start is detected and has never been requested before.
            if (AutoStartHelper.isAutoStartDetected(application) &&
                    !AutoStartHelper.hasEverRequested(application)) {
                callbackContext.success("true");
            } else
                callbackContext.success("false");
            return ActionResult.SYNC;
        } else if ("requestAutoStart".equals(action)) {
            this.pendingCallback = callbackContext;
            AutoStartHelper.requestAutoStartWithOnResult(this, 789, false);
            return ActionResult.ASYNC;
        } else if ("needToRequestXiaomiPermission".equals(action)) {
            XiaomiUtils instance = XiaomiUtils.newInstance(application);
            // "false" when the helper cannot be created for this device or a manual request was
            // already made.
            if (instance == null || XiaomiUtils.hasEverRequestedManually(application)) {
                callbackContext.success("false");
            } else
                callbackContext.success("true");
            return ActionResult.SYNC;
        } else if ("requestXiaomiPermission".equals(action)) {
            XiaomiUtils instance = XiaomiUtils.newInstance(application);
            // Fire-and-forget: no reply is sent, and a null helper does nothing.
            if (instance != null)
                instance.queryXiaomiOtherPermissions(application, true);
            return ActionResult.SYNC;
        } else if ("checkCanUseFsi".equals(action)) {
            final NotificationManager notifManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

            // Full-screen intent permission exists from API 34; below that the answer is always
            // "true".
            if (Build.VERSION.SDK_INT >= 34 && !notifManager.canUseFullScreenIntent()) {
                callbackContext.success("false");
            } else {
                callbackContext.success("true");
            }
            return ActionResult.SYNC;
        } else if ("askUseFsi".equals(action)) {
            // Below API 34 the reply is immediate; otherwise onActivityResult answers lastCallback
            // with code 41.
            if (Build.VERSION.SDK_INT >= 34) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + cordova.getActivity().getPackageName()));
                cordova.startActivityForResult(this, intent, 41);
            } else {
                callbackContext.success("ok");
            }
            return ActionResult.ASYNC;
        } else if ("getMiTelcelId".equals(action)) {
            if (!fromPool)
                return ActionResult.ASYNC_POOL;

            // Always answers an empty string.
            callbackContext.success("");
        } else if ("clearOutgoingCallCounters".equals(action)) {
            AbstractCallReceiver.clearSameCallCounter(application);
            return ActionResult.SYNC;
        } else if ("startSmsRetriever".equals(action)) {
            //REFLECTIONS
            try {
                try {

                    // The method is found by name and by the (Context, ITypedCallback) parameter
                    // list and invoked as static with a null receiver. If lookup or invocation
                    // fails the error is only printed and the callback is never answered, yet
                    // ASYNC is still returned.
                    Class startSMSListenerClazz = DMASMSBroadcastReceiver.class;

                    Method startSMSRetrieverMethod = startSMSListenerClazz.getDeclaredMethod("startSMSRetriever", Context.class, ITypedCallback.class);

                    ITypedCallback<String> callback = new ITypedCallback<String>() {
                        @Override
                        public void onSucceed(String result) {
                            // Any Throwable from replying is swallowed so it cannot escape into
                            // the retriever.
                            try {
                                BaseApplication.i("Retrieve sms message:" + result);
                                callbackContext.success(result);
                            } catch (Throwable ignored) {
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            BaseApplication.i("Error in SMSRetriever:" + message);
                            // Only the numeric code reaches the page; the message is logged.
                            callbackContext.error(code);
                        }

                    };

                    startSMSRetrieverMethod.invoke(null, application, callback);

                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }

            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
            //REFLECTIONS
            return ActionResult.ASYNC;
        } else if ("onSkipClick".equals(action)) {
            if (!fromPool)
                return ActionResult.ASYNC_POOL;
            // Records the skip time under the profile name given as the first argument.
            ProfileLauncher.saveSkipEventTime(application, args.optString(0));
            callbackContext.success();
        } else if ("getIccId".equals(action)) {
            if (!fromPool)
                return ActionResult.ASYNC_POOL;
            // Reads the SIM identifier via SimUtil on the pool call.
            callbackContext.success(SimUtil.getIccId(application));
        }

        // Reached for unknown actions and also after branches that reply without returning early,
        // such as getByName and pool branches once fromPool is set.
        return ActionResult.WRONG;
    }

    /**
     * Defaults to "{}" so callers can always parse the result as a JSON object.
     */
    public final String readPrefs(String kind) {
        return preferenceManager.getPreferences().getString(kind, "{}");
    }

    public final String readPrefValue(String kind, String key, String dataType) {
        // With the flag on, every kind reads one shared file and kind is ignored.
        String file = FeatureFlags.useLibraryPreferences ? "DialMyAppLibrary_preferences" : kind;
        PreferencesHolder sp = new PreferencesHolder(application.getSharedPreferences(file, Context.MODE_PRIVATE));
        // Missing keys give 0, 0, 0.0 or false; an unknown type name falls back to String.
        // Example: type "Int" with 5 stored returns "5".
        switch (dataType) {
            case "Int":
                return Integer.toString(sp.getInt(key, 0));
            case "Long":
                return Long.toString(sp.getLong(key, 0));
            case "Float":
                return Float.toString(sp.getFloat(key, 0));
            case "Boolean":
                return Boolean.toString(sp.getBoolean(key, false));
            case "String":
            default:
                return sp.getString(key);
        }
    }

    public final void writePrefValue(String kind, String key, Object value, String dataType) {
        String file = FeatureFlags.useLibraryPreferences ? "DialMyAppLibrary_preferences" : kind;
        PreferencesHolder sp = new PreferencesHolder(application.getSharedPreferences(file, Context.MODE_PRIVATE));
        // Numeric cases accept any Number, so a JSON integer arriving as Integer, Long or Double
        // all convert. Boolean and String cases need exactly that type.
        switch (dataType) {
            case "Int":
                sp.putInt(key, ((Number) value).intValue());
                break;
            case "Long":
                sp.putLong(key, ((Number) value).longValue());
                break;
            case "Float":
                sp.setFloat(key, ((Number) value).floatValue());
                break;
            case "Boolean":
                sp.putBoolean(key, (Boolean) value);
                break;
            case "String":
            default:
                sp.putString(key, (String) value);
                break;
        }
    }

    /**
     * Static entry for code outside the plugin; writes the same storage readPrefs and setPrefs
     * use, fetching the manager from the application's InjectingRef container.
     */
    public static void savePrefs(Context context, String profile, JSONObject preferences) {
        InjectingRef.getManager(context.getApplicationContext()).get(CompanyProfileManager.class)
                .getPreferences().putString(profile, preferences.toString());
    }

    public static JSONObject loadPrefs(Context context, String profile) {
        CompanyProfileManager profileManager = InjectingRef.getManager(context.getApplicationContext()).get(CompanyProfileManager.class);
        JSONObject result = new JSONObject();
        try {
            // Unparseable stored text is logged and an empty object returned instead.
            result = new JSONObject(profileManager.getPreferences().getString(profile, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Change app language
     *
     * @param pref: the language to set
     */
    public void setLanguage(String pref) {
        // The argument is treated as a language code. Nothing happens when it equals the current
        // default locale, so repeated calls are cheap.
        Locale newLocale = new Locale(pref);
        Locale currentLocale = Locale.getDefault();

        if (!currentLocale.equals(newLocale)) {
            Locale.setDefault(newLocale);
            Configuration config = new Configuration();
            config.locale = newLocale;

            // Only the locale is set on the new Configuration before it is applied to the
            // activity's base resources; the choice is then saved under "dma_language".
            cordova.getActivity().getBaseContext().getResources()
                    .updateConfiguration(config, cordova.getActivity().getBaseContext().getResources().getDisplayMetrics());
            application.getPreferences().putString("dma_language", pref);
        }
    }

    public final JSONObject copyJson(JSONObject object) throws JSONException {
        // Shallow copy: top-level keys are copied, nested objects and arrays are shared. A null
        // input yields an empty object.
        JSONObject obj = new JSONObject();
        if (object != null) {
            for (Iterator<String> iter = object.keys(); iter.hasNext(); ) {
                String key = iter.next();
                Object value = object.opt(key);
                obj.put(key, value);
            }
        }
        return obj;
    }

    /**
     * Static wrappers let the anonymous thread and the listeners reach instance members through an
     * explicit plugin reference.
     */
    public static String setCurrentProfile(ProfilePlugin plugin, String profile) {
        plugin.currentProfile = profile;
        return profile;
    }

    public static void fillProfiles(ProfilePlugin plugin, JSONObject event) throws JSONException {
        plugin.fillProfileInfo(event);
    }

    /**
     * Each callback sends an event only while a subscriber exists. Event names differ from the
     * callback names (onProfileRead sends "onremoveall", onProfileChanged sends "onreadall",
     * onUnreadCountChanged sends "onmessageremoved"), so the page keys on the strings.
     */
    public class MessageListener extends MessageManager.MessageListener {
        @Override
        public void onProfileRead(String profileKey) {
            if (subscribeCallback != null) {
                JSONObject event = new JSONObject();
                try {
                    event.put("event", "onremoveall");
                    event.put("profile", profileKey);
                } catch (JSONException ignored) {

                }
                sendEvent(event);
            }
        }

        @Override
        public void onUnreadFlagChanged(String profile, int messageId, boolean isRead) {
            JSONObject event = new JSONObject();
            if (subscribeCallback != null) {
                try {
                    event.put("event", "readunreadchanged");
                    event.put("profile", profile);
                    event.put("id", messageId);
                    // The isRead argument is passed through unchanged under the key "unread".
                    event.put("unread", isRead);
                } catch (JSONException ignored) {

                }
                sendEvent(event);
            }
        }

        @Override
        public void onUnreadCountChanged(String profile, int messageId) {
            if (subscribeCallback != null) {
                JSONObject event = new JSONObject();
                try {
                    event.put("event", "onmessageremoved");
                    event.put("profile", profile);
                    event.put("id", messageId);
                } catch (JSONException ignored) {
                }
                sendEvent(event);
            }
        }

        @Override
        public void onProfileChanged(String profileKey) {
            if (subscribeCallback != null) {
                JSONObject event = new JSONObject();
                try {
                    event.put("event", "onreadall");
                    event.put("profile", profileKey);
                } catch (JSONException ignored) {

                }
                sendEvent(event);
            }
        }

        @Override
        public void onMessageAdded(JSONObject message) {
            if (subscribeCallback != null) {
                JSONObject event = new JSONObject();
                try {
                    event.put("event", "onmessagereceived");
                    event.put("message", message);
                } catch (JSONException ignored) {

                }
                sendEvent(event);
            }
        }
    }

    public class ProfilesListener implements CompanyProfileManager.ProfileSetListener {
        @Override
        public void onProfilesChanged(HashSet<String> profiles) {
            if (subscribeCallback != null) {
                JSONObject event = new JSONObject();
                try {
                    event.put("event", "profilesupdated");
                    fillProfiles(ProfilePlugin.this, event);
                } catch (JSONException ignored) {

                }
                sendEvent(event);
            }
        }
    }
}
