package org.fenberex.dialmyapp.app;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.configuration.ConfigurationDefault;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.services.WakeupService;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.userdata.SIM;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.AppUtils;
import org.fenberex.dialmyapp.util.CopyUtil;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.Injectable;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.PositionManager;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.Utils;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.obfuscated.DeviceIdentity;
import org.fenberex.obfuscated.FeatureFlags;
import org.fenberex.obfuscated.FileLogger;

public abstract class BaseApplication extends ContextWrapperEx
        implements Thread.UncaughtExceptionHandler, Injectable
{
    private final InjectingRef.Manager manager;
    public final SharedExecutor sharedExecutor;
    private final String name;
    private String deviceId = null;
    protected PreferencesHolder preferences;
    public List<Subsystem> subsystems = new CopyOnWriteArrayList<>();
    public Map<String, Subsystem> subsystemsByName = Collections.synchronizedMap(new HashMap<>());
    private final AtomicBoolean startupFlag = new AtomicBoolean();
    private IConfiguration configuration = new ConfigurationDefault();

    private static final Map<String, Object> services = new HashMap<String, Object>();

    public static final String LUCY_ME_DEBUG = "lucy.me.debug.events";

    public static boolean IS_TEST = false;

    public static String TAG = "DMA:";

    public BaseApplication(Context delegate, String name) {
        super(delegate);
        if (DMAController.getStoppedState(delegate)) {
            this.name = name;
            manager = null;
            deviceId = null;
            sharedExecutor = null;
        }
        else {
            manager = InjectingRef.getManager(delegate);
            manager.checkApplicationInstance(this);

            deviceId = getDmaDeviceId();

            this.name = name;
            TAG = "DMA:" + name;

            sharedExecutor = manager.get(SharedExecutor.class);
        }
    }

    static {
        services.put(WindowManager.class.getName(), Context.WINDOW_SERVICE);
        services.put(LayoutInflater.class.getName(), Context.LAYOUT_INFLATER_SERVICE);
        services.put(ActivityManager.class.getName(), Context.ACTIVITY_SERVICE);
        services.put(PowerManager.class.getName(), Context.POWER_SERVICE);
        services.put(AlarmManager.class.getName(), Context.ALARM_SERVICE);
        services.put(NotificationManager.class.getName(), Context.NOTIFICATION_SERVICE);
        services.put(KeyguardManager.class.getName(), Context.KEYGUARD_SERVICE);
        services.put(LocationManager.class.getName(), Context.LOCATION_SERVICE);
        services.put(SearchManager.class.getName(), Context.SEARCH_SERVICE);
        services.put(SensorManager.class.getName(), Context.SENSOR_SERVICE);
        services.put(StorageManager.class.getName(), Context.STORAGE_SERVICE);
        services.put(Vibrator.class.getName(), Context.VIBRATOR_SERVICE);
        services.put(ConnectivityManager.class.getName(), Context.CONNECTIVITY_SERVICE);
        services.put(WifiManager.class.getName(), Context.WIFI_SERVICE);
        services.put(AudioManager.class.getName(), Context.AUDIO_SERVICE);
        services.put(TelephonyManager.class.getName(), Context.TELEPHONY_SERVICE);
        services.put(InputMethodManager.class.getName(), Context.INPUT_METHOD_SERVICE);
        services.put(UiModeManager.class.getName(), Context.UI_MODE_SERVICE);

        services.put(BaseApplication.class.getName(), new ServiceFactory() {
            @Override
            public Object create(BaseApplication app) {
                return app;
            }
        });
        services.put(ContentResolver.class.getName(), new ServiceFactory() {
            @Override
            public Object create(BaseApplication app) {
                return app.getContentResolver();
            }
        });
        services.put(PackageManager.class.getName(), new ServiceFactory() {
            @Override
            public Object create(BaseApplication app) {
                return app.getPackageManager();
            }
        });
        services.put(LocalBroadcastManager.class.getName(), new ServiceFactory() {
            @Override
            public Object create(BaseApplication app) {
                return LocalBroadcastManager.getInstance(app);
            }
        });
        services.put(PreferencesHolder.class.getName(), new ServiceFactory() {
            @Override
            public Object create(BaseApplication app) {
                return app.getPreferences();
            }
        });
        services.put(Geocoder.class.getName(), new BaseApplication.ServiceFactory() {
            @Override
            public Object create(BaseApplication app) {
                return new Geocoder(app);
            }
        });
    }

    /**
     * Creates services that are not obtained through getSystemService
     */
    public static abstract class ServiceFactory {
        abstract public Object create(BaseApplication app);
    }

    public Object lazyCreateSystemService(Class<?> type) {
        Object tmpl = services.get(type.getName());
        if (tmpl != null) {
            return (tmpl instanceof String) ? getSystemService((String) tmpl) : ((ServiceFactory) tmpl).create(this);
        }
        return null;
    }

    static public void cancelWakeup(String actionName, Context ctx) {
        AlarmManager alrm = ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));

        final Intent intent = new Intent(ctx, WakeupService.class);
        intent.setAction(actionName);
        final PendingIntent pendingIntent = PendingIntent.getService(ctx, 0, intent, Utils.getPendingIntentFlag());
        alrm.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    private List<Field> findInjectableFields(Class<?> clazz) {
        Class<?> superClass = clazz.getSuperclass();
        List<Field> ret = null;
        if (superClass != null) {
            ret = findInjectableFields(superClass);
        } else {
            ret = new ArrayList<>(2);
        }

        for (Field field : clazz.getDeclaredFields()) {
            Class<?> fldType = field.getType();
            if (fldType.isPrimitive()) {
                continue;
            }

            int mods = field.getModifiers();
            if (Modifier.isStatic(mods) || Modifier.isFinal(mods)) {
                continue;
            }

            if (Injectable.class.isAssignableFrom(fldType) || services.get(fldType.getName()) != null) {
                ret.add(field);
            }
        }
        return ret;
    }

    public void inject(Object obj) {
        Class<?> objClass = obj.getClass();
        List<Field> fields = findInjectableFields(objClass);

        for (Field field : fields) {
            field.setAccessible(true);
            try {
                Class<?> type = field.getType();
                Object tmpl = services.get(type.getName());
                if (tmpl != null) {
                    Object srv = (tmpl instanceof String) ? getSystemService((String) tmpl) : ((ServiceFactory)tmpl).create(this);
                    field.set(obj, srv);
                } else {
                    if (Subsystem.class.isAssignableFrom(type)) {
                        field.set(obj, get(type));
                    } else {
                        Object fieldObject = type.getDeclaredConstructor(Context.class).newInstance(this);
                        field.set(obj, fieldObject);
                    }
                }
            } catch (Exception e) {
                throw e instanceof RuntimeException ? ((RuntimeException) e) : new RuntimeException(e);
            }
        }
    }

    public void addSubsystem(Subsystem subsys) {
        try {
            subsystems.add(subsys);
            subsystemsByName.put(subsys.name, subsys);
        } catch (UnsupportedOperationException e) {
            e(subsys.name + " created after startup()", e);
        }
    }

    public void configure() {
        i("configure: app " + this.getClass().getSimpleName());
        for (Subsystem s : subsystems)
            s.configure();
    }

    public PreferencesHolder createPreferences() {
        return new PreferencesHolder(this);
    }

    private void checkIfCreateShortcutSupported() {
        getConfiguration().shouldCreateShortcut();
    }

    /*
     * Installs a launcher shortcut for the given shortcutIntent, using an icon resource
     *
     * @param name name of the shortcut
     * @param icon icon resource id
     * @param shortcutIntent intent started by the shortcut
     */
    public void createShortcut(final String name, final int icon, final Intent shortcutIntent) {
        if (!PermissionUtils.checkPermissionGranted(this.getApplicationContext(), Manifest.permission.INSTALL_SHORTCUT)) {
            return;
        }
        checkIfCreateShortcutSupported();
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                Intent shortcut = new Intent();
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                Intent.ShortcutIconResource shortcutIconResource = Intent.ShortcutIconResource.fromContext(BaseApplication.this, icon);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIconResource);
                shortcut.putExtra("duplicate", false);
                shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                sendBroadcast(shortcut);
            }
        });
    }

    /**
     * Installs a launcher shortcut for the given shortcutIntent, using a bitmap icon
     *
     * @param name name of the shortcut
     * @param bitmap icon of the shortcut
     * @param shortcutIntent intent started by the shortcut
     */
    public void createShortcut(final String name, final Bitmap bitmap, final Intent shortcutIntent) {
        if (!PermissionUtils.checkPermissionGranted(this.getApplicationContext(), Manifest.permission.INSTALL_SHORTCUT)) {
            return;
        }

        checkIfCreateShortcutSupported();
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                Intent shortcut = new Intent();
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);

                shortcut.putExtra("duplicate", false);
                shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                sendBroadcast(shortcut);
            }
        });
    }

    /*
     * Installs a launcher shortcut that starts the given activity
     */
    public void createShortcut(String name, int icon, Class<? extends Activity> activity) {
        checkIfCreateShortcutSupported();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent shortcutIntent = new Intent();
                shortcutIntent.setClassName(BaseApplication.this, activity.getName());
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                createShortcut(name, icon, shortcutIntent);
            }
        });
    }

    public void removeShortcut(final String name, final Intent shortcutIntent){
        if (!PermissionUtils.checkPermissionGranted(this.getApplicationContext(), Manifest.permission.UNINSTALL_SHORTCUT)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent shortcut = new Intent();
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                shortcut.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
                sendBroadcast(shortcut);
            }
        });
    }

    public void createSubsystems() {
        List<Class<?>> list= new ArrayList<>();

        list.add(MessageManager.class);
        list.add(SIM.class);
        list.add(UserDataManager.class);
        list.add(PhoneManager.class);
        list.add(PositionManager.class);
        list.add(GAManager.class);
        list.add(ConfigurationDataManager.class);
        list.add(StartProfileIfCallInProgress.class);
        list.add(IntercommunicationWorkHelper.class);
        list.add(PushSubscribeWorkHelper.class);

        get(list.toArray(new Class[] {}));
    }

    @Override
    public void destroy() {
    }

    public final void execute(final Runnable runnable){
        sharedExecutor.executeOnPool(runnable);
    }

    public final void executeDelayed(final Runnable runnable, long delay, TimeUnit timeUnit){
        sharedExecutor.executeOnPoolDelayed(new Runnable() {
            @Override
            public void run() {
                execute(runnable);
            }
        }, delay, timeUnit);
    }

    public <C> C get(Class<C> c) {
        return manager.get(c);
    }

    public void get(Class... classes) {
        manager.get(classes);
    }

    public IConfiguration getConfiguration() {
        return configuration;
    }

    public String getDmaDeviceId() {
        String deviceKey = DeviceIdentity.getDeviceKey(this);
        if (TextUtils.isEmpty(deviceId) || !deviceId.equals(deviceKey)) {
            deviceId = deviceKey;
            calculateSecretKeySpec();
        }
        return deviceId;
    }

    @Override
    public String getName(){
        return name;
    }

    public PreferencesHolder getPreferences() {
        return preferences;
    }

    public SharedExecutor getSharedExecutor() {
        return sharedExecutor;
    }

    private Context testContext;

    public Context getTestContext() {
        return testContext;
    }

    public void setTestContext(Context testContext) {
        this.testContext = testContext;
    }

    public void localBroadcast(Intent intent) {
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    public void d(Throwable t) {
        if (FeatureFlags.debugLogging) Log.d(TAG, t.getMessage(), t);
    }

    public void d(String msg) {
        if (FeatureFlags.debugLogging) Log.d(TAG, msg);
    }

    public void d(String msg, Throwable t) {
        if (FeatureFlags.debugLogging) Log.d(TAG, msg, t);
    }

    public void e(Throwable t) {
        if (logger != null) try {
            logger.logInfo("", TAG, t);
        } catch (NullPointerException ignored) {
            // It is possible, that logger will be modified during executing this block
            // Let's ignore this - we don't want to change workflow of the application
            // only because of debug logs
        }
        if (logsCallback != null) try {
            logsCallback.onSucceed(TAG + formatException(t));
        } catch (NullPointerException ignored){
            // It is possible, that logger will be modified during executing this block
            // Let's ignore this - we don't want to change workflow of the application
            // only because of debug logs
        }
        if (FeatureFlags.debugLogging) Log.e(TAG, t.getMessage(), t);
    }

    public void v(Throwable t) {
        if (FeatureFlags.debugLogging) Log.v(TAG, t.getMessage(), t);
    }

    public void v(String msg) {
        if (FeatureFlags.debugLogging) Log.v(TAG, msg);
    }

    public void v(String msg, Throwable t) {
        if (FeatureFlags.debugLogging) Log.v(TAG, msg, t);
    }

    public void onStartup() {
        if (DMAController.getStoppedState(this.getApplicationContext()))
            return;

        for (Subsystem s : subsystems)
            s.onStartup();
    }

    // Logs an event with name/value pairs; in test mode it is also sent as a local broadcast
    public void debugBroadcast(String... args) {
        StringBuilder builder = new StringBuilder("ev: ");
        builder.append(args[0]);
        Intent intent = new Intent(LUCY_ME_DEBUG).putExtra("event", args[0]);
        for (int idx = 1; idx < args.length; idx += 2) {
            String key = args[idx];
            int valueIdx = idx + 1;
            intent.putExtra(key, args[valueIdx]);
            builder.append(", ");
            builder.append(args[idx]);
            builder.append(": ");
            builder.append(args[valueIdx]);
        }
        i(builder.toString());
        if (IS_TEST) {
            localBroadcast(intent);
        }
    }

    public boolean onUncaughtException(Thread thread, Throwable e) {
        debugBroadcast("onUncaughtException", "message", e.getMessage());

        if (e instanceof ActivityNotFoundException)
            return true;

        return false;
    }

    public void postConfigure() {
        subsystems = Collections.unmodifiableList(subsystems);
        for (Subsystem s : subsystems) {
            s.postConfigure();
        }
    }

    public void preConfigure() {
        i("preConfigure: app " + this.getClass().getSimpleName());
        preferences = createPreferences();
        if (getPreferences().getBoolean("debug_log_activated", false)) {
            enableFileLogging(this, DEFAULT_MAX_LOG_FILE_SIZE);
        }
    }

    public void runOnUiThread(Runnable r) {
        sharedExecutor.runOnUiThread(r);
    }
    public void runOnUiThreadDelayed(Runnable r, long delay, TimeUnit timeUnit) {
        sharedExecutor.runOnUiThreadDelayed(r, delay, timeUnit);
    }

    public void scheduleRepeatingWakeup(String action, long startMillis, long intervalMillis, final Bundle data) {
        WakeUpServiceJob.schedulePeriodicUpdate(action, intervalMillis, data, getApplicationContext());
    }

    public void scheduleWakeup(final String actionName, final long millisPeriod, final Bundle extras) {
        final Intent intent = new Intent(this, WakeupService.class);
        intent.setAction(actionName);
        if (extras != null) {
            intent.putExtras(extras);
        }
        final PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, Utils.getPendingIntentFlag());

        AlarmManager a = getAlarmManager();
        a.set(AlarmManager.RTC, millisPeriod, pendingIntent);
    }

    public void scheduleWakeupOnce(String actionName, long start, final Bundle data) {
        final long fiveMinutes = 5 * 60 * 1000L;
        WakeUpServiceJob.scheduleOneTimeJobSafely(actionName, start, start + fiveMinutes, data, getApplicationContext());
    }

    public void startActivity(JSONObject extraParameters) {
        AppUtils.startActivity(this, extraParameters, null);
    }
    public void startActivity(JSONObject extraParameters, CallbackContext callbackContext) {
        AppUtils.startActivity(this, extraParameters, callbackContext);
    }

    public void startup() {
        if (startupFlag.compareAndSet(false, true)) onStartup();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        e("uncaughtException: " + e.getMessage(), e);
        if (!onUncaughtException(thread, e)) {
            System.exit(2);
        }
    }

    ///
    /// File logging
    ///
    private static final int AES_KEY_LENGTH = 16;

    private static FileLogger logger = null;
    private static final long DEFAULT_MAX_LOG_FILE_SIZE = 1000000;

    private static ITypedCallback<String> logsCallback = null;

    private SecretKeySpec secretKeySpec;

    public static void disableFileLogging(BaseApplication application) {
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (logger != null) {
            application.getPreferences().putBoolean("debug_log_activated", false);
            logger = null;
        }
    }

    public static void enableFileLogging(final BaseApplication application, long maxFileSize) {
        try {
            logger = new FileLogger(application.getFilesDir());
            logger.setMaxFileSize(maxFileSize);
            if (!application.getPreferences().getBoolean("debug_log_activated", false)) {
                // This is first activation
                logger.flush();
            }
            application.getPreferences().putBoolean("debug_log_activated", true);

            Thread.setDefaultUncaughtExceptionHandler(application);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void sendLogsThroughHttp(BaseApplication application) {
        LogsSender.sendLogs(application, logger);
    }

    private static String formatException(Throwable e){
        if (e == null) return "";
        final StringBuilder builder = new StringBuilder(256);
        builder.append(e.getClass());
        builder.append(": ");
        builder.append(e.getMessage());
        builder.append('\n');
        for (final StackTraceElement el : e.getStackTrace()) {
            builder.append(" at ");
            builder.append(el.getClassName());
            builder.append('.');
            builder.append(el.getMethodName());
            builder.append('(');
            builder.append(el.getFileName());
            builder.append(':');
            builder.append(el.getLineNumber());
            builder.append(")\n");
        }
        return builder.toString();
    }

    public static void e(String msg) {
        if (logger != null) try {
            logger.logInfo(msg, TAG);
        } catch (NullPointerException ignored) {
            // It is possible, that logger will be modified during executing this block
            // Let's ignore this - we don't want to change workflow of the application
            // only because of debug logs
        }
        if (logsCallback != null) try {
            logsCallback.onSucceed(TAG + msg);
        } catch (NullPointerException ignored) {
            // It is possible, that logger will be modified during executing this block
            // Let's ignore this - we don't want to change workflow of the application
            // only because of debug logs
        }
        if (FeatureFlags.debugLogging) Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        if (logger != null) try {
            logger.logInfo(msg, TAG, t);
        } catch (NullPointerException ignored) {
            // It is possible, that logger will be modified during executing this block
            // Let's ignore this - we don't want to change workflow of the application
            // only because of debug logs
        }
        if (logsCallback != null) try {
            logsCallback.onSucceed(TAG + formatException(t));
        } catch (NullPointerException ignored) {
            // It is possible, that logger will be modified during executing this block
            // Let's ignore this - we don't want to change workflow of the application
            // only because of debug logs
        }
        if (FeatureFlags.debugLogging) Log.e(TAG, msg, t);
    }

    public static void i(String msg) {
        if (logger != null) try {
            logger.logWarning(msg, TAG);
        } catch (NullPointerException ignored) {
            // It is possible, that logger will be modified during executing this block
            // Let's ignore this - we don't want to change workflow of the application
            // only because of debug logs
        }
        if (logsCallback != null) try {
            logsCallback.onSucceed(TAG + msg);
        } catch (NullPointerException ignored) {
            // It is possible, that logger will be modified during executing this block
            // Let's ignore this - we don't want to change workflow of the application
            // only because of debug logs
        }
        if (FeatureFlags.debugLogging) Log.i(TAG, msg);
    }

    public static void i(String msg, Throwable t) {
        if (logger != null) try {
            logger.logWarning(msg, TAG, t);
        } catch (NullPointerException ignored) {
            // It is possible, that logger will be modified during executing this block
            // Let's ignore this - we don't want to change workflow of the application
            // only because of debug logs
        }
        if (logsCallback != null) try {
            logsCallback.onSucceed(TAG + msg + formatException(t));
        } catch (NullPointerException ignored) {
            // It is possible, that logger will be modified during executing this block
            // Let's ignore this - we don't want to change workflow of the application
            // only because of debug logs
        }
        if (FeatureFlags.debugLogging) Log.i(TAG, msg, t);
    }

    public static void i(Throwable t) {
        if (logger != null) try {
            logger.logWarning("", TAG, t);
        } catch (NullPointerException ignored) {
            // It is possible, that logger will be modified during executing this block
            // Let's ignore this - we don't want to change workflow of the application
            // only because of debug logs
        }
        if (logsCallback != null) try {
            logsCallback.onSucceed(TAG + formatException(t));
        } catch (NullPointerException ignored) {
            // It is possible, that logger will be modified during executing this block
            // Let's ignore this - we don't want to change workflow of the application
            // only because of debug logs
        }
        if (FeatureFlags.debugLogging) Log.i(TAG, t.getMessage(), t);
    }

    public static void w(String msg) {
        if (logger != null) try {
            logger.logWarning(msg, TAG);
        } catch (NullPointerException ignored) {
            // It is possible, that logger will be modified during executing this block
            // Let's ignore this - we don't want to change workflow of the application
            // only because of debug logs
        }
        if (logsCallback != null) try {
            logsCallback.onSucceed(TAG + msg);
        } catch (NullPointerException ignored) {
            // It is possible, that logger will be modified during executing this block
            // Let's ignore this - we don't want to change workflow of the application
            // only because of debug logs
        }
        if (FeatureFlags.debugLogging) Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable t) {
        if (logger != null) try {
            logger.logWarning(msg, TAG, t);
        } catch (NullPointerException ignored) {
            // It is possible, that logger will be modified during executing this block
            // Let's ignore this - we don't want to change workflow of the application
            // only because of debug logs
        }
        if (logsCallback != null) try {
            logsCallback.onSucceed(TAG + msg + formatException(t));
        } catch (NullPointerException ignored) {
            // It is possible, that logger will be modified during executing this block
            // Let's ignore this - we don't want to change workflow of the application
            // only because of debug logs
        }
        if (FeatureFlags.debugLogging) Log.w(TAG, msg, t);
    }

    public static void w(Throwable t) {
        if (logger != null) try {
            logger.logWarning("", TAG, t);
        } catch (NullPointerException ignored) {
            // It is possible, that logger will be modified during executing this block
            // Let's ignore this - we don't want to change workflow of the application
            // only because of debug logs
        }
        if (logsCallback != null) try {
            logsCallback.onSucceed(TAG + formatException(t));
        } catch (NullPointerException ignored) {
            // It is possible, that logger will be modified during executing this block
            // Let's ignore this - we don't want to change workflow of the application
            // only because of debug logs
        }
        if (FeatureFlags.debugLogging) Log.w(TAG, t.getMessage(), t);
    }

    private void calculateSecretKeySpec() {
        if (deviceId != null) {
            byte[] keyBytes = new byte[0];
            try {
                keyBytes = deviceId.getBytes("UTF-8");
                for (int i = 0, j = keyBytes.length - 1; i < j; i++, j--) {
                    byte t = keyBytes[i];
                    keyBytes[i] = keyBytes[j];
                    keyBytes[j] = t;
                }
                secretKeySpec = new SecretKeySpec(Arrays.copyOf(keyBytes, AES_KEY_LENGTH), "AES");
            } catch (UnsupportedEncodingException e) {
                // May not occur
            }
        }
    }

    public static void removeLogsCallback() {
        logsCallback = null;
    }

    public static void setLogsCallback(ITypedCallback<String> callback) {
        logsCallback = callback;
    }

    public static void writeEncryptedFile(Context context, File fileDir, final String fileName, String content) throws GeneralSecurityException, IOException {
        MasterKey masterKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

        final File encFile = new File(fileDir, fileName);
        if (encFile.exists()) encFile.delete();

        EncryptedFile encryptedFile = new EncryptedFile.Builder(
                context,
                encFile,
                masterKey,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build();

        FileOutputStream eos = encryptedFile.openFileOutput();

        CopyUtil.copy(new StringReader(content), eos, Charset.defaultCharset());

        eos.close();
    }

    public static String readEncryptedFile(Context context, File fileDir, final String fileName) throws GeneralSecurityException, IOException {
        MasterKey masterKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

        final File encFile = new File(fileDir, fileName);
        EncryptedFile encryptedFile = new EncryptedFile.Builder(
                context,
                encFile,
                masterKey,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build();

        FileInputStream eis = encryptedFile.openFileInput();

        return StreamUtils.getStreamContents(eis);
    }

    public static String decode(String m) throws UnsupportedEncodingException {
        byte [] enc = Base64.decode(m, Base64.DEFAULT);
        return new String(enc, "UTF-8");
    }

    public static String encode(String m) throws UnsupportedEncodingException {
        byte [] enc = m.getBytes("UTF-8");
        return Base64.encodeToString(enc, Base64.DEFAULT);
    }

    public JSONObject encriptJson(JSONObject json) {
        try{
            JSONObject jsonEnc = new JSONObject();
            jsonEnc.put("imei", getDmaDeviceId());
            jsonEnc.put("signature", encode(json.toString()));
            jsonEnc.put("version", 2);
            return jsonEnc;
        } catch (Exception ex){

            return json;
        }
    }

    public static class Empty extends BaseApplication {
        public Empty(Context context) {
            super(context, "Empty");
        }

        @Override
        public void createSubsystems() {
        }
    }

    public static String getPackageForNetwork(Context context) {
        final SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        String pkg = sharedPreference.getString("DMA_appPackage", null);
        return (TextUtils.isEmpty(pkg)) ? context.getPackageName() : pkg;
    }
}
