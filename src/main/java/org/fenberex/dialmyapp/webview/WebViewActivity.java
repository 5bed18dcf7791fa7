/*
 * Hosts a Cordova web view inside an Android activity and serves as the CordovaInterface its
 * plugins call back into. onCreate records or restores the launch intent and, unless the
 * controller reports a stopped state, runs its steps in a fixed order: initialize, initViews,
 * onBeforeWebViewCreated, initCordovaWebView, initLucyConnector, then onAfterWebViewCreated, which
 * loads the intent's "url" extra only if it passes a scheme and host check. The lifecycle
 * callbacks pass pause and resume on to the web view and switch a phone-state listener on and off;
 * that listener shows an end-call panel during a call. Plugins' activity results and permission
 * answers come back through one callback field and a map keyed by request code.
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.InboxActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoveryManager;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.BloomerManager;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.UtilsHuawei;
import org.fenberex.obfuscated.AlertWebChromeClient;
import org.fenberex.obfuscated.FeatureFlags;
import org.fenberex.obfuscated.SharedProperties;

public class WebViewActivity extends AppAwareActivity implements CordovaInterface {
    /**
     * Both views are looked up in initViews. The phone-state listener reads them when it fires,
     * and it is only registered in onResume, which runs after onCreate.
     */
    public LinearLayout buttonPanel;
    public Button       endCallButton;

    /**
     * Static, so one value is shared by every instance in the process. onCreate sets it before
     * showing the protected-apps dialog, so a recreated activity does not show the dialog again.
     */
    public static boolean huaweiDialogShown; // only show once per app lifetime

    // request code used for the app's own permission check
    public final int permissionRequestCode=124;

    /**
     * destroyWebView sets this to true and initCordovaWebView sets it back to false, so it reports
     * whether the current web view has been torn down.
     */
    public boolean destroyed = false;
    public CordovaWebView webView;
    /**
     * startActivityForResult copies this into previousKeepRunning before it clears it for a plugin
     * that waits on a result.
     */
    public boolean        keepRunning;
    public boolean        previousKeepRunning;

    /**
     * The plugin that receives onActivityResult. Both startActivityForResult and
     * setActivityResultCallback overwrite it, and a null command also clears it.
     */
    public CordovaPlugin activityResultCallback = null;
    /**
     * Used only in onResume and onPause, inside try/catch blocks. Any exception from listen,
     * including one from a null reference, is only logged.
     */
    public TelephonyManager telephonyManager;
    public PhoneStateListener phoneStateListener;
    /**
     * The end-call button reads this to learn whether a call is still active and to end it.
     */
    public PhoneManager phoneManager;

    /**
     * Built in initLucyConnector and exposed to page JavaScript as "__LucyConnector__". onDestroy
     * removes it from the page.
     */
    public SharedProperties lucyConnector;
    /**
     * configureWebSettings reads its version name and code for the user agent, so it must be set
     * before initCordovaWebView runs.
     */
    public DiscoveryManager discoveryManager;
    
    /** plugins which asked for permissions */
    public Map<Integer, CordovaPlugin> pluginPermissionCallbacks = new HashMap<Integer, CordovaPlugin>();

    /**
     * The views do not exist when the constructor runs, so the listener reads buttonPanel and
     * endCallButton only at the moment it fires.
     */
    public WebViewActivity() {
        phoneStateListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                logInfo("onCallStateChanged, state=" + state + " , incomingNumber=" +incomingNumber);
                // IDLE hides the whole panel. OFFHOOK and RINGING show the panel and the end-call
                // button only when the feature flag is on and the preference
                // "DMA_show_reject_button" (default true) is set. Otherwise the panel keeps its
                // current visibility.
                switch (state)
                {
                    case TelephonyManager.CALL_STATE_IDLE:
                        buttonPanel.setVisibility(View.GONE);
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (FeatureFlags.rejectButtonEnabled) {
                            if(application.getPreferences().getBoolean("DMA_show_reject_button", true)){
                                buttonPanel.setVisibility(View.VISIBLE);
                                endCallButton.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                    	if (FeatureFlags.rejectButtonEnabled) {
                    		if(application.getPreferences().getBoolean("DMA_show_reject_button", true)){
	                            buttonPanel.setVisibility(View.VISIBLE);
	                            endCallButton.setVisibility(View.VISIBLE);
                    		}
	                    }
                        break;
                }
            }
        };
    }
    public boolean isWebViewDestroyed() {
        return destroyed;
    }

    /**
     * When the activity is relaunched from recents, the intent stored on an earlier launch is
     * restored. On any other launch the current intent is saved as an intent-scheme URI. onCreate
     * calls this before its stopped-state check, so the intent is recorded even when nothing else
     * runs.
     */
    public final void checkReCreateLogic() {
        try {
            if (getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                try {
                    BaseApplication.i("FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY detected");
                    // A missing or unparsable stored string throws here. The inner catch only logs
                    // it, and the current intent stays in place.
                    String intentKey = application.getPreferences().getString("intent_key");
                    Intent prevIntent = android.content.Intent.parseUri(intentKey, Intent.URI_INTENT_SCHEME);
                    if (prevIntent != null) {
                        // parseUri starts from ACTION_VIEW unless the string names an action. When
                        // the stored URI has no "action=" part, the action is cleared so the
                        // restored intent matches the one that was saved.
                        if (!intentKey.contains("action=")) {
                            prevIntent.setAction(null);
                        }
                        setIntent(prevIntent);
                        BaseApplication.i("ReCreate: intent restored: " + prevIntent.toUri(Intent.URI_INTENT_SCHEME));
                    }
                } catch (Exception e) {
                    BaseApplication.i("ReCreate: restore intent exception: " + e.getLocalizedMessage());
                }
            } else {
                if (getIntent() != null) {
                    String intentKey = getIntent().toUri(Intent.URI_INTENT_SCHEME);
                    // Overwritten on every normal launch, so only the latest intent is restored
                    // later.
                    application.getPreferences().putString("intent_key", intentKey);
                    BaseApplication.i("ReCreate: intent stored: " + intentKey);
                }
            }
        } catch (Exception e) {
            BaseApplication.i("checkReCreateLogic ex: " + e.getLocalizedMessage());
        }
    }

    /**
     * Click handler of the close button. It only runs the flavor hook and does not finish the
     * activity.
     */
    public void closeAdvert(View view) {
        notifyFlavorBeforeDestroy();
    }

    /**
     * notifyFlavorBeforeDestroy does nothing while this is null.
     */
    public View flavorView = null;

    /**
     * Returns the base context rather than the activity, so plugins that use it cannot start
     * activities tied to this task.
     */
    public Context getContext() {
        return this.getBaseContext();
    }

    /**
     * Plugins share the application's executor instead of having a pool of their own.
     */
    public ExecutorService getThreadPool() {
        return application.getSharedExecutor().getExecutorService();
    }

    public boolean hasPermission(String permission){
        return PermissionUtils.checkPermissionGranted(application.getApplicationContext(), permission);
    }
    /**
     * Passes permissionRequestCode, the code that the first case of onRequestPermissionsResult
     * handles.
     */
    public boolean hasAllPermissions(){
        return PermissionUtils.checkAllPermissions(this, permissionRequestCode);
    }
    @Override
    public AppCompatActivity getActivity() {
        return this;
    }

    /**
     * Parses the "push_data" extra as JSON; a missing or malformed value gives a null object.
     * Every entry of the "sharedProps" bundle is then copied into the connector. The web view must
     * already exist, which is why onCreate calls this after initCordovaWebView.
     */
    public final void initLucyConnector(){
        String pushData = getIntent().getStringExtra("push_data");
        JSONObject obj;
        if(pushData != null) {
            try {
                obj = new JSONObject(pushData);
            } catch (JSONException e) {
                BaseApplication.e(e.getMessage());
                obj = null;
            }
        } else {
            obj = null;
        }
        lucyConnector = new SharedProperties(this.application, obj);
        Bundle bundle = getIntent().getBundleExtra("sharedProps");
        if(bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                lucyConnector.setSharedProp(key, bundle.get(key));
            }
        }
        ((WebView)webView.getView()).addJavascriptInterface(lucyConnector, "__LucyConnector__");
    }

    /** Subclasses' first step of onCreate, before the views exist (only while the SDK runs). */
    public void initialize() {
    }

    /** Runs after the views exist and before the web view is built (subclasses may still change the intent). */
    public void onBeforeWebViewCreated() {
    }

    /** Runs once the web view and the page connector exist; loads the intent's URL. */
    public void onAfterWebViewCreated() {
        loadStartUrl();
    }

    /**
     * The engine is torn down only if the web view was initialized, but the destroyed flag is set
     * in both cases.
     */
    public void destroyWebView() {
        if (webView.isInitialized()) {
            webView.stopLoading();
            // Plugins receive onDestroy while the engine still exists, before the engine itself is
            // destroyed.
            webView.getPluginManager().onDestroy();
            webView.getEngine().destroy();
            webView.hideCustomView();
        }
        this.destroyed = true;
    }

    /**
     * An overridable factory. The engine of the returned client backs both the chrome client and
     * the CordovaWebViewImpl, so the three share one engine.
     */
    public PlatformWebViewClient createWebViewClient(final WebViewActivity act, CordovaPreferences preferences) {
        return new PlatformWebViewClient(act, preferences);
    }

    /**
     * Final. The dialog title comes from the app-name string resource.
     */
    public final AlertWebChromeClient createWebChromeClient(final Context context, CordovaPreferences preferences, SystemWebViewEngine engine) {
    	return new AlertWebChromeClient(context, getString(R.string.dialmyapp_name), preferences, engine);
    }

    public void initCordovaWebView() {
        LinearLayout wrapper = findViewById(R.id.webview);

        // The custom parser also sets the "hostname" preference to the API server host after
        // reading res/xml/dma_config.xml.
        ConfigXmlParser parser = new DmaConfigXmlParser();
        parser.parse(this);
        CordovaPreferences preferences = parser.getPreferences();
        // Makes the intent's extras available to Cordova's preference lookups alongside the values
        // from the config file.
        preferences.setPreferencesBundle(getIntent().getExtras());
        ArrayList<PluginEntry> pluginEntries = parser.getPluginEntries();

        PlatformWebViewClient webViewClient = createWebViewClient(this, preferences);
        AlertWebChromeClient webChromeClient = createWebChromeClient(this, preferences, webViewClient.getEngine());

        webView = new CordovaWebViewImpl(webViewClient.getEngine());
        // init must run before the view is configured below, because getView and the settings
        // depend on the initialized engine.
        webView.init(this, pluginEntries, preferences);
        ((WebView)webView.getView()).setWebChromeClient(webChromeClient);
        webView.getView().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        wrapper.addView(webView.getView());
        // On older platform versions, CookieSyncManager must exist before cookies can be synced.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        configureWebSettings();

        // Reset here so a rebuilt web view does not report itself as destroyed.
        this.destroyed = false;
    }

    /**
     * Skips the web history check in onBackPressed and uses the activity's default back behavior.
     */
    public void defaultBackPressed() {
        super.onBackPressed();
    }

    /**
     * The first-launch flag is cleared right away, so this work happens once even though every
     * permission result with permissionRequestCode calls this method. The bloomer listener is
     * one-shot.
     */
    public void handleFirstLaunch() {
        final CompanyProfileManager profileManager = InjectingRef.getManager(application).get(CompanyProfileManager.class);
        boolean firstLaunch = profileManager.isFirstLaunch();
        BaseApplication.i("firstLaunch=" + firstLaunch);

        if (firstLaunch) {
            profileManager.setFirstLaunch(false);
            InboxActivity.firstLaunch = true;
            BaseApplication.i("firstLaunch inside");
            final BloomerManager bloomerManager = InjectingRef.getManager(this.application).get(BloomerManager.class);
            bloomerManager.addListener(new BloomerManager.BloomerListener() {
                @Override
                public void onLoaded() {
                    BaseApplication.i("bloomer updated");
                    // Unregisters itself at once, so a later bloomer load does not repeat the
                    // profile handling.
                    bloomerManager.removeListener(this);
                    try {
                        String profileToShow = getProfileToShow();
                        BaseApplication.i("profileToShow=" + profileToShow);
                        // Proceeds only when a profile name exists and is not the excluded default
                        // name.
                        if (!TextUtils.isEmpty(profileToShow) && !"DialMyApp".equals(profileToShow))
                        {
                            // WebView calls must happen on the UI thread, so stopping the page is
                            // posted there. The profile open that follows runs on the callback's
                            // own thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(webView != null) {
                                        webView.stopLoading();
                                    }
                                }
                            });
                            if (FeatureFlags.openProfileOnFirstLaunch) {
                                ViewProfileActivity.openProfileByName(profileManager, profileToShow);
                            }
                        }
                    } catch (Exception e)
                    {
                    }
                }
            });
        }
    }

    /**
     * Called from initCordovaWebView and again before each start-URL load. Example user agent:
     * with config prefix "P", version "2.1", code 45, Android "12", model "M" and build "B", it
     * reads "P.DMA/2.1:45 (Linux; U; Android 12; M Build/B) <deviceId>; dmaPackage <package>".
     */
    public void configureWebSettings() {
        WebView view = (WebView) webView.getView();
        WebSettings settings = view.getSettings();

        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setTextZoom(100);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        IConfiguration config = application.getConfiguration();
        // Without a configuration the prefix and its dot are both left out, so the string starts
        // with "DMA/".
        String prefix = config != null ? config.getUserAgentStringPrefix(application) + "." : "";

        String userAgentString = prefix + "DMA/" + discoveryManager.getVersionName() + ":" + discoveryManager.getVersionCode() + " (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ") " + application.getDmaDeviceId() + "; dmaPackage " + BaseApplication.getPackageForNetwork(application);
        settings.setUserAgentString(userAgentString);
        // The cache mode can be overridden through the default shared preference "DMA_CACHE_MODE".
        // By default the cache is used even when it is stale, and the network is used only on a
        // miss.
        settings.setCacheMode(PreferenceManager.getDefaultSharedPreferences(application).getInt("DMA_CACHE_MODE", WebSettings.LOAD_CACHE_ELSE_NETWORK));
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        this.activityResultCallback = command;
        this.previousKeepRunning = this.keepRunning;

        // a plugin waiting for a result turns keepRunning off
        if (command != null) {
            this.keepRunning = false;
        }


        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // super runs first so the activity's own handling happens before the plugin. A
        // RuntimeException from the plugin is logged instead of crashing the activity.
        super.onActivityResult(requestCode, resultCode, intent);
        CordovaPlugin callback = this.activityResultCallback;
        if(callback != null) {
            try {
                callback.onActivityResult(requestCode, resultCode, intent);
            } catch (RuntimeException e) {
                BaseApplication.i("exception in callback" + e);
            }
        }
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
    }


    @Override
    public void onBackPressed() {
        // When stopped, onCreate returns before the web view is built, so webView may be null. The
        // default back action is used without touching it.
        if(DMAController.getStoppedState(getApplicationContext())) {
            defaultBackPressed();
            return;
        }

        // Back first walks the page history, and only leaves the activity when there is no page to
        // go back to.
        if(webView.canGoBack()) {
            ((WebView)webView.getView()).goBack();
        } else {
            defaultBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        // super must run first; application and other base state are used right after.
        super.onCreate(savedInstanceState);


        checkReCreateLogic();
        if(DMAController.getStoppedState(getApplicationContext())) {
            return;
        }

        boolean dmaNoOpenEvent = PreferenceManager.getDefaultSharedPreferences(application).getBoolean("dma_no_open_event_on_activity_removed", FeatureFlags.noOpenEventOnActivityRemoved);
        if(dmaNoOpenEvent &&
                savedInstanceState != null && getIntent()!= null && getIntent().getStringExtra("url") != null &&
                getIntent().getStringExtra("url").equalsIgnoreCase(savedInstanceState.getString("urlFromIntent"))){
            BaseApplication.i("Setting up the noOpenEvent, as activity returned with same url=" + savedInstanceState.getString("urlFromIntent"));
            getIntent().putExtra("noOpenEvent", true);
        }

        initialize();
        initViews();

        onBeforeWebViewCreated();
        // The order is required: the connector needs the web view, and the URL load in
        // onAfterWebViewCreated needs the connector to be registered.
        initCordovaWebView();
        initLucyConnector();
        onAfterWebViewCreated();

        // show the Huawei protected apps dialog once
        IConfiguration config = application.getConfiguration();
        if( config.shouldShowHuaweiDialog() && !huaweiDialogShown ) {
            huaweiDialogShown = true;
            UtilsHuawei.handleProtectedAppsAlert(this,
                    getString(R.string.huawei_dialog_title),
                    getString(R.string.huawei_dialog_message),
                    getString(R.string.huawei_dialog_ok_button),
                    getString(R.string.huawei_dialog_dont_show_again));
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

 

    @Override
    public void onPause() {
        // When stopped, only the framework's pause runs. No listener or web view is touched.
        if(DMAController.getStoppedState(getApplicationContext())) {
            super.onPause();
            return;
        }

        try {
            // Stops call-state updates so the panel is not changed while the activity is in the
            // background.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            BaseApplication.i("Exception in TelephonyManager listener: " + e);
        }
        if(DMAController.getStoppedState(getApplicationContext())) {
            return;
        }
        super.onPause();

        if(webView != null) {
            BaseApplication.i("handlePause for webview");
            // With true, Cordova does not pause the engine, so page timers keep running in the
            // background. Plugins still receive their pause event.
            webView.handlePause(true);
        }
    }

    public void onPauseHook() {

    }

    /**
     * Called when the system returns the results of permission requests
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // With permissionRequestCode, each returned permission named READ_PHONE_STATE (any case)
        // schedules user-data collection. This happens whatever the grant result, and first-launch
        // handling follows. Any other code goes to the plugin that registered it.
        logInfo( "onRequestPermissionsResult called");
        switch(requestCode) {
            case permissionRequestCode:
            {

                logInfo( "requestCode=REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS. permissions=" + permissions + " grantResults=" + grantResults);
                for (String permission : permissions) {
                    if( "android.permission.READ_PHONE_STATE".equalsIgnoreCase( permission ) ) {
                        Bundle trackerBundle = new Bundle();
                        trackerBundle.putBoolean("force", true);
                        final UserDataManager userDataManager = InjectingRef.getManager( getApplicationContext() ).get( UserDataManager.class );
                        // Collection runs 30 seconds after the answer arrives.
                        userDataManager.executeDelayed(new Runnable() {
                            @Override
                            public void run() {
                                userDataManager.collectUserData(false);
                            }
                        }, 30, TimeUnit.SECONDS);
                    }


                }
                handleFirstLaunch();
            }break;

            // A plugin that asks with code 124 never reaches this branch, because that code is
            // matched by the first case. The entry is removed before the callback, so each
            // registration gets exactly one answer.
            default: if(pluginPermissionCallbacks.containsKey(requestCode)) {
                CordovaPlugin plugin = pluginPermissionCallbacks.get(requestCode);
                try {
                    pluginPermissionCallbacks.remove(requestCode);
                    plugin.onRequestPermissionResult(requestCode, permissions, grantResults);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        BaseApplication.i("handleResume");
        super.onResume();

        if(DMAController.getStoppedState(getApplicationContext())) {
            return;
        }

        try {
            // Started here and stopped in onPause, so the end-call panel reacts only while the
            // activity is in the foreground.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            BaseApplication.i("Exception in TelephonyManager listener: " + e);
        }

        if( webView != null ) {
            BaseApplication.i("handleResume for webview");
            // Resumes plugins and the engine to match handlePause in onPause.
            webView.handleResume(true);
        }


    }

    /**
     * Nothing loads without an intent or a "url" extra. Settings are applied again first, so the
     * user agent is current for this load.
     */
    public void loadStartUrl() {
        if(getIntent() == null){
            return;
        }
        String url = getIntent().getStringExtra("url");

        configureWebSettings();

        if(url != null){
            // Only http or https URLs pass whose host, as the URL parses, is one label (letters,
            // digits, hyphens) in front of the domain in the pattern, or whose authority is the
            // configured API host (where the SDK builds its pages). Matching is done on
            // lower-cased copies, but the URL is loaded with its original case.
            String simpleVerifyRegexp = "[a-zA-Z0-9-]*\\.dialmyapp\\.com";
            String apiHost = RestClientConfiguration.getAPIServerHost(this);
            Uri parsed = Uri.parse(url);
            String host = parsed.getHost();
            if(url.toLowerCase().matches("https?://.*") && ((host != null && host.toLowerCase().matches(simpleVerifyRegexp)) || apiHost.equalsIgnoreCase(parsed.getAuthority()))) {

                if(FeatureFlags.modernStandardPage) {
                    // This runs after the check, so the rewritten URL keeps the host that was
                    // already checked. Every occurrence of the substring is replaced.
                    url = url.replace("standard.html","standard-modern.html");
                }

                // The flag is added to the query, before any fragment, e.g. "...?id=7" becomes
                // "...?id=7&noOpenEvent=true" and "...html" becomes "...html?noOpenEvent=true".
                if(getIntent().getBooleanExtra("noOpenEvent",false)){
                    url = Uri.parse(url).buildUpon().appendQueryParameter("noOpenEvent", "true").build().toString();
                    BaseApplication.i( "Url noOpenEvent=" + url);
                    webView.loadUrl(url);
                }else{
                    webView.loadUrl(url);
                }

            } else {
                // A rejected URL is only logged. The web view stays on whatever it last showed.
                BaseApplication.i("url mismatch; skip loading");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(getIntent()!=null){
            outState.putString("urlFromIntent",getIntent().getStringExtra("url"));
        }
        super.onSaveInstanceState(outState);
        if(webView != null) {
            ((WebView)webView.getView()).saveState(outState);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the web view already exists here. restoreState brings back the
        // history written in onSaveInstanceState.
        if(webView != null) {
            ((WebView)webView.getView()).restoreState(savedInstanceState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        // Another request with the same code replaces the earlier plugin, so only the latest
        // requester gets the answer.
        pluginPermissionCallbacks.put(requestCode, plugin);
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        pluginPermissionCallbacks.put(requestCode, plugin);
        // Same map as requestPermission. The plugin is called once from onRequestPermissionsResult
        // and then removed.
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }


    @Override
    public void onStop() {
        super.onStop();

        // The preference overrides the feature-flag default. When it is true, leaving the activity
        // finishes it, so a return builds a new web view.
        boolean stopWebviewInOnStop = PreferenceManager.getDefaultSharedPreferences(application).getBoolean("dma_stop_webview_in_on_stop", FeatureFlags.stopWebViewInOnStop);
        if(stopWebviewInOnStop){
            finish();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Cleared first, so pending plugin permission callbacks are dropped.
            pluginPermissionCallbacks = null;
            if(DMAController.getStoppedState(getApplicationContext())) {
                super.onDestroy();
                return;
            }

            notifyFlavorBeforeDestroy();

            ((WebView)webView.getView()).removeJavascriptInterface("__LucyConnector__");
            LinearLayout layout = findViewById(R.id.webview);
            layout.removeView(webView.getView());
            ((WebView)webView.getView()).removeAllViews();
            destroyWebView();
            webView = null;
        } catch (Throwable ex) {
            logInfo("exception in onDestroy:" + ex.getMessage());
        }
        super.onDestroy();
    }



    public final String getProfileToShow() {
        return null;
    }

    public void initViews() {
        // The layout must be set before any findViewById below; otherwise those lookups return
        // null.
        setContentView(R.layout.dma_webview);

        findViewById(R.id.button_close_advert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAdvert(view);
            }
        });


        buttonPanel = findViewById(R.id.button_panel);
        endCallButton = findViewById(R.id.endCallButton);
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The call is ended only when it is still active, the notification listener is
                // allowed by the flag or by the "can_use_notification_listener" preference, and
                // READ_PHONE_STATE is granted. The panel is hidden in every case.
                if (!phoneManager.isCallEnded() &&
                        ((FeatureFlags.canUseNotificationListener || (phoneManager.application.getPreferences().getBoolean("can_use_notification_listener",false)))) &&
                        (ActivityCompat.checkSelfPermission(getBaseContext(),
                                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                    PhoneUtils.endCall(phoneManager, WebViewActivity.this, true, null,null,null);
                }
                buttonPanel.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Looks up the static method beforeWebViewDestroyed(Activity, View, View) by class name and
     * calls it with a null receiver. It passes this activity, flavorView and the web view
     * container. Any reflection failure only prints a stack trace.
     */
    public void notifyFlavorBeforeDestroy() {
        if (flavorView != null) {
            try {
                Class.forName("org.fenberex.dialmyapp.util.ProdFlavorBehavior").getDeclaredMethod("beforeWebViewDestroyed", Activity.class, View.class, View.class).invoke(null, this, flavorView, this.findViewById(R.id.webview));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }



}
