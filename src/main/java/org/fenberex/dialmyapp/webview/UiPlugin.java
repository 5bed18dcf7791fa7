/*
 * Carries named actions from the web page to native UI work: toasts, window title and icon,
 * profile, chat, link and web-view screens, launching activities, sending SMS, and package and
 * preference queries. handleAction compares the action string with each known name in turn and
 * stores the latest CallbackContext in a field, which onEvent later answers once the profile
 * screen reports back. Actions that touch views return UI_SYNC when uiThread is false, so their
 * work runs only on a call with uiThread true. sendSms keeps its arguments in fields so the send
 * can happen after the permission prompt. Unmatched actions return WRONG.
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.MapsActivity;
import org.fenberex.dialmyapp.activities.NotificationActivity;
import org.fenberex.dialmyapp.activities.ViewChatActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.util.HawkHelper;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.IconManager;
import org.fenberex.dialmyapp.util.SmsUtils;
import org.fenberex.obfuscated.CompanyProfile;

public class UiPlugin extends PlatformPlugin {
    /**
     * Request code passed with the SEND_SMS permission request.
     */
    private static final int PERMISSIONS_CODE_SMS = 127;

    @Override
    public ActionResult handleAction(String action, CordovaArgs args, CallbackContext callbackContext, boolean uiThread) throws JSONException {
        // Stored before any dispatch so onEvent can reply to an earlier openProfile call; each
        // later action replaces it, so a reply goes to the most recent caller.
        this.callbackContext = callbackContext;
        if ("makeToast".equals(action)) {
            if (!uiThread)
                return ActionResult.UI_SYNC;

            // Argument 1 picks the duration: true gives LENGTH_LONG, false or absent gives
            // LENGTH_SHORT.
            Toast.makeText(application, args.getString(0), args.getBoolean(1) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            return ActionResult.WRONG;
        }

        if ("setWindowTitle".equals(action)) {
            if (!uiThread)
                return ActionResult.UI_SYNC;

            String title = args.getString(0);

            cordova.getActivity().setTitle(title);
            return ActionResult.WRONG;
        }

        if ("setWindowIcon".equals(action)) {
            String url = args.getString(0);
            // The bitmap is fetched asynchronously, and success is sent only from onSucceed, so
            // ASYNC below keeps the call open until then; setting the icon is posted to the UI
            // thread because Android views may only be changed there.
            iconManager.getData(url, new ITypedCallback<Bitmap>() {
                @Override
                public void onSucceed(final Bitmap bitmap) {
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An activity without an action bar skips the icon but still reports
                            // success.
                            if (cordova.getActivity().getSupportActionBar() != null)
                                cordova.getActivity().getSupportActionBar().setIcon(new BitmapDrawable(application.getResources(), bitmap));
                            callbackContext.success();
                        }
                    });
                }
            });
            return ActionResult.ASYNC;
        }

        if ("openProfile".equals(action)) {
            if (!uiThread)
                return ActionResult.UI_SYNC;

            // Registering lets onEvent report the profile screen's outcome; the isRegistered check
            // is needed because EventBus throws when the same subscriber registers twice.
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
            // The opt getters give defaults for missing arguments: an empty string, false or 0.
            String name = args.optString(0);
            boolean copyToAddressBook = args.optBoolean(1);
            boolean showAddToAddressBook = args.optBoolean(2);
            int addType = args.optInt(3);
            String templateName = args.optString(4);
            ViewProfileActivity.openProfileWithFlags(profileManager, name, copyToAddressBook, showAddToAddressBook, addType, templateName);
            return ActionResult.WRONG;
        }

        if ("openChat".equals(action)) {
            if (!uiThread)
                return ActionResult.UI_SYNC;
            String name = args.optString(0);
            ViewChatActivity.openChatForProfile(profileManager, name);
            return ActionResult.WRONG;
        }

        if ("openLink".equals(action)) {
            if (!uiThread)
                return ActionResult.UI_SYNC;
            handleOpenLink(args);
            return ActionResult.WRONG;
        }

        if ("showAppAbout".equals(action)) {
            if (!uiThread)
                return ActionResult.UI_SYNC;
            String title = args.optString(0);
            String imageUrl = args.optString(1);
            ((AppAwareActivity) cordova.getActivity()).showAlert(title, imageUrl);
            return ActionResult.WRONG;
        }

        if ("deviceReady".equals(action)) {
            // The lookup runs on the calling thread and only the hide is posted to the UI thread;
            // when no bar is found, onDeviceReady is not called and SYNC is still returned.
            final ProgressBar progressBar = cordova.getActivity().findViewById(R.id.progress1);
            if (progressBar != null) {
                try {
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PlatformWebViewClient.onDeviceReady();
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                } catch (Throwable e) {
                    BaseApplication.i("progressbar failed " + e.getMessage());
                }
            }
            return ActionResult.SYNC;
        }

        if ("startActivity".equals(action)) {
            // Argument 0 is an intent description object; its action and class fields choose one
            // of three launch paths.
            String eventAction = args.optJSONObject(0).optString("action");
            String eventClass = args.optJSONObject(0).optString("class");

            // SEND intents get the callbackContext so the application can answer the page itself,
            // hence ASYNC.
            if (!TextUtils.isEmpty(eventAction) && eventAction.equals("android.intent.action.SEND")) {
                application.startActivity(args.optJSONObject(0), callbackContext);
                return ActionResult.ASYNC;
            }

            if (!TextUtils.isEmpty(eventClass) && eventClass.equals(MapsActivity.class.getName())) {
                application.startActivity(args.optJSONObject(0));

                // MapsActivity sends the chosen coordinates back as this broadcast; the receiver
                // keeps the callbackContext to answer the page, and RECEIVER_NOT_EXPORTED limits
                // delivery to broadcasts from this app.
                IntentFilter filter = new IntentFilter("ACTION_COORDINATES_SELECTED");
                UIPluginBroadcastReceiver receiver = new UIPluginBroadcastReceiver(application, callbackContext);

                ContextCompat.registerReceiver(application, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
                return ActionResult.ASYNC;
            }

            // Any other activity is started only on the UI-thread call.
            if (!uiThread)
                return ActionResult.UI_SYNC;

            application.startActivity(args.optJSONObject(0));
            return ActionResult.WRONG;
        }

        if ("debugEvent".equals(action)) {
            // Argument 0 is handed to the application's debugBroadcast, and the call finishes at
            // once.
            application.debugBroadcast(args.optString(0));
            return ActionResult.SYNC;
        }

        if ("addProfileToAddressBook".equals(action)) {
            String profileName = args.optJSONObject(0).getString("profile");
            if (profileName == null) {
                callbackContext.error(1);
                return ActionResult.ASYNC;
            }
            return ActionResult.ASYNC;
        }
        if ("removeProfileFromAddressBook".equals(action)) {
            String profileName = args.optJSONObject(0).getString("profile");
            JSONObject obj = new JSONObject();
            obj.put("action", "phone.profile.linkage");
            obj.put("sub-action", "remove");
            JSONArray profileNames = new JSONArray();
            profileNames.put(profileName);
            obj.put("profiles", profileNames);

            return ActionResult.ASYNC;
        }
        if ("sendSms".equals(action)) {
            // stored for sendSms(), which may run only after the permission request is answered
            smsBody = args.optJSONObject(0).getString("body");
            smsTo = args.optJSONObject(0).getString("to");
            smsLocale = args.optJSONObject(0).getString("locale");

            // With the permission already granted the SMS goes out now; otherwise Cordova calls
            // onRequestPermissionResult, which sends using the fields set above.
            if (cordova.hasPermission(Manifest.permission.SEND_SMS)) {
                sendSms();
            } else {
                cordova.requestPermissions(this, PERMISSIONS_CODE_SMS, new String[]{Manifest.permission.SEND_SMS});
            }

            return ActionResult.ASYNC;
        }

        if ("checkPackageInstalled".equals(action)){
            String packageName = args.optJSONObject(0).getString("package");
            // The answer is the string "true" or "false", not a JSON boolean.
            this.application.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                if (isPackageInstalled(application, packageName)){
                    callbackContext.success("true");
                } else { //did not find package in package list
                    callbackContext.success("false");
                }

                }
            });

            return ActionResult.ASYNC;
        }

        if ("getPackageName".equalsIgnoreCase(action)) {
            JSONObject obj = new JSONObject();
            // Answers with a JSON object whose packageName key holds getPackageForNetwork's
            // result.
            obj.put("packageName", BaseApplication.getPackageForNetwork(application));
            callbackContext.success(obj);
            return ActionResult.SYNC;
        }

        if ("getHawkPreference".equalsIgnoreCase(action)) {
            // Argument 0 is the key passed to HawkHelper.getJson, whose result goes straight to
            // the page.
            callbackContext.success(HawkHelper.getJson(args.optString(0), application));
            return ActionResult.SYNC;
        }

        if ("openWebView".equalsIgnoreCase(action)) {
            String url = args.getString(0);
            // A null or empty URL opens nothing, yet the call still returns SYNC.
            if (url != null && !url.isEmpty()) {
                application.startActivity(SimpleWebViewActivity.createIntent(application, url));
            }
            return ActionResult.SYNC;
        }
        return ActionResult.WRONG;

    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
     * becomes false here.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * SUCCESS replies success(1) and FAILURE replies error(2); any other status sends no reply.
     * The subscriber unregisters after each event, so one openProfile registration receives one
     * event.
     */
    @Subscribe(sticky = false)
    public void onEvent(ViewProfileActivity.ProfileStatusEvent profileStatusEvent) {
        try {
            BaseApplication.i("ProfileEvents received:" + profileStatusEvent.getStatus());
            if (profileStatusEvent.getStatus() == ViewProfileActivity.ProfileStatusEvent.SUCCESS)
                callbackContext.success(1);
            if (profileStatusEvent.getStatus() == ViewProfileActivity.ProfileStatusEvent.FAILURE)
                callbackContext.error(2);

            EventBus.getDefault().unregister(this);
        } catch (Throwable t) {
            BaseApplication.i("exception in UiPlugin:" + t);
        }
    }

    /**
     * Arguments by position: 0 URL, 1 open externally, 2 profile name, 3 open in
     * NotificationActivity, 4 route to the configured link handler.
     */
    public final void handleOpenLink(CordovaArgs args) {
        final String url = args.optString(0);
        boolean showWeb = args.optBoolean(1);
        String profileName = args.optString(2);

        boolean showProfile = args.optBoolean(3);
        boolean isBq = args.optBoolean(4);

        showProfile |= showWeb;

        // When a link handler is configured and argument 4 is true, the handler takes the URL and
        // nothing else here runs.
        if (null != application.getConfiguration().getLinkHandler() && isBq) {
            application.getConfiguration().getLinkHandler().handleLink(Uri.parse(url));
            return;
        }

        Intent intent = null;
        // Example: showWeb false, showProfile true, name "Acme" gives a NotificationActivity
        // intent with url, title "Acme" and, if that profile exists, its logo as icon.
        if (showWeb) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (showProfile) {
            intent = new Intent(application, NotificationActivity.class)
                    .putExtra("url", url);
            if (profileName != null) {
                intent.putExtra("title", profileName);
                CompanyProfile companyProfile = profileManager.findProfile(profileName);
                if (companyProfile != null)
                    intent.putExtra("icon", companyProfile.getLogo());
            }
        } else {
            // In this path the URL loads in the current web view; the action bar gets the
            // profile's title and, once fetched, its logo, only when a name is given and a bar
            // exists.
            if (!TextUtils.isEmpty(profileName) && cordova.getActivity().getSupportActionBar() != null) {
                cordova.getActivity().getSupportActionBar().setTitle(profileName);
                final CompanyProfile companyProfile = profileManager.findProfile(profileName);
                if (companyProfile != null) {
                    iconManager.getData(companyProfile.getLogo(), new ITypedCallback<Bitmap>() {
                        @Override
                        public void onSucceed(final Bitmap icon) {
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cordova.getActivity().getSupportActionBar().setIcon(new BitmapDrawable(application.getResources(), icon));
                                }
                            });
                        }
                    });
                }
            }

            webView.loadUrl(url);
        }

        if (intent != null) {
            // The intent is started from application rather than the current Activity, and Android
            // requires FLAG_ACTIVITY_NEW_TASK for starts from outside an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        }
    }

    /**
     * Reads the fields the sendSms action stored, so it is correct both when called directly and
     * after the permission prompt.
     */
    public final void sendSms() {
        SmsUtils.sendSMS(application, smsTo, smsBody, smsLocale);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Any PERMISSION_DENIED entry cancels the send; in that case no message goes out and
        // nothing is returned to the page.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                return;
            }
        }
        sendSms();
    }


    public CallbackContext callbackContext;
    /**
     * Looks up company profiles by name for openProfile, openChat and handleOpenLink.
     */
    public CompanyProfileManager profileManager;
    /**
     * Fetches bitmaps by URL asynchronously for the window and action-bar icons.
     */
    public IconManager iconManager;
    // smsSender data
    public String smsBody = "";
    public String smsTo = "";
    public String smsLocale = "";
}
