/*
 * Creates and caches one instance per class for each application context, and also sets up
 * notification channels and the delayed startup work that schedules periodic jobs. getManager maps
 * an application context to a Manager. Manager.get picks a ref kind from the requested type
 * (subsystem, application or plain reflective) and registers it, and InjectingRef.get builds the
 * instance once using double-checked locking. Building the application runs its configure steps,
 * and each subsystem attaches itself to the application. destroyAll tears instances down in
 * reverse creation order and removes the Manager from the map. defineApplication must run first so
 * that getApplicationInstance knows which class to build.
 */
package org.fenberex.dialmyapp.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.messages.fcm.FcmHandler;
import org.fenberex.dialmyapp.phone.PhoneNumberDetectionManager;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.Injectable;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.ReferrerHelper;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.R;
import org.fenberex.obfuscated.FeatureFlags;
import org.fenberex.obfuscated.ResultMarker;

/**
 * Base for a holder of one cached instance. Subclasses supply create. The volatile instance field
 * is read without a lock in get and is cleared by destroy or by Manager.destroyAll.
 */
public abstract class InjectingRef<T extends Injectable> {
    /**
     * Compared by identity, not equals. getManager only ever stores application contexts, so each
     * application context has at most one Manager. All access locks on this map.
     */
    private static final IdentityHashMap<Context, InjectingRef.Manager> map = new IdentityHashMap<Context, InjectingRef.Manager>();

    public final static String RATE_CHANNEL_ID = "org.fenberex.dialmyapp.app.rate_channel";
    public final static String RATE_CHANNEL_NAME = "Rate channel";

    public final static String RINGER_ALARM_CHANNEL_ID = "org.fenberex.dialmyapp.app.ringer_channel";
    public final static String RINGER_ALARM_CHANNEL_NAME = "DMA alarm channel";

    public final static String INFO_CHANNEL_ID = "org.fenberex.dialmyapp.app.info_channel";
    public final static String INFO_CHANNEL_NAME = "Info channel";

    /**
     * A private channel that is only created and deleted again by
     * requestPostNotificationsTargetingApi32.
     */
    private final static String DMA_API32_CHANNEL_ID = "dma_api32_channel_id";
    private final static String DMA_API32_CHANNEL_NAME = "dma_api32_channel_name";

    public final static String START_PAGE_FROM_BACKGROUND_CHANNEL_ID = "org.fenberex.dialmyapp.app.start_page_from_background_channel";
    public final static String START_PAGE_FROM_BACKGROUND_CHANNEL_NAME = "DMA info channel";

    private static final int DELAY_EXTRACT_REFERRER = 2 * 1000;
    /**
     * 10 * 1000 = 10,000 ms, so defineApplication's startup task runs ten seconds after the call.
     */
    private static final int INITIALIZE_PHONE_DELAYED = 10 * 1000;

    public static final String REF_CREATED = "Ref created";
    public static final String REF_DESTROYED = "Ref destroyed";
    private final Manager manager;
    protected volatile T instance;

    /**
     * Registering here lets destroyAll find every ref, including one that never built an instance.
     * Constructing a ref does not create its instance.
     */
    public InjectingRef(Manager manager) {
        this.manager = manager;
        manager.registered.add(this);
    }

    public abstract T create(Context context);

    /**
     * Only clears the field; subclasses override it for their own teardown. Manager.destroyAll has
     * already nulled the field before it calls this.
     */
    public void destroy(T instance) {
        this.instance = null;
    }

        /**
         * Builds a channel with lights, a nine-step vibration pattern, a badge and public
         * lock-screen visibility. Callers add sound if they need it and then register the channel.
         * NotificationChannel needs API 26, which is why defineApplication checks the version
         * before the threaded call.
         */
        private static NotificationChannel createChannel(String channelId, String title, int importance){
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    title,
                    importance);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{
                    100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            return channel;
        }

        /**
         * Registers two channels: a low-importance one with vibration and lights off but a
         * speech-typed sound, and a high-importance one from createChannel with an alarm-usage
         * sound from the app's raw resources. Any failure is logged and swallowed. The preference
         * flag read by wereNotificationChannelsCreated is set only when both registrations
         * returned.
         */
        public static void createNotificationChannel(final Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(
                 RINGER_ALARM_CHANNEL_ID,
                 RINGER_ALARM_CHANNEL_NAME,
                 NotificationManager.IMPORTANCE_LOW);

            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            notificationChannel.setSound(Uri.parse("android.resource:///lucy.me/raw/notification"),audioAttributes);
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationChannel notificationChannelFromBackground = createChannel(START_PAGE_FROM_BACKGROUND_CHANNEL_ID, START_PAGE_FROM_BACKGROUND_CHANNEL_NAME,  NotificationManager.IMPORTANCE_HIGH);
            // The sound setup has its own catch, so a failing resource URI still leaves the
            // channel registered, just without the custom sound.
            try {
                AudioAttributes alarmAudioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                notificationChannelFromBackground.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound), alarmAudioAttributes);

            } catch (Exception e) {
                BaseApplication.i("create notification channel err: " + e.getLocalizedMessage());
            }

            // Reached whether or not the sound step above succeeded.
            notificationManager.createNotificationChannel(notificationChannelFromBackground);

            new PreferencesHolder(context).putBoolean(
                    "were_notification_channels_created",
                    true
            );
        } catch (Throwable err) {
            BaseApplication.e("Could not create notification channel for some reason");
            }
        }


    /**
     * Registry for one application context. refs gives each class name one ref, and registered
     * keeps refs in creation order for teardown. defineApplication sets applicationClass and
     * tokenVerification.
     */
    public static class Manager {
        private final Context context;

        private final ConcurrentHashMap<String, InjectingRef> refs = new ConcurrentHashMap<>();
        private final CopyOnWriteArrayList<InjectingRef> registered = new CopyOnWriteArrayList<>();
        /**
         * True only while destroyAll is running.
         */
        private volatile boolean whileDestroy;

        private Class<? extends BaseApplication> applicationClass;

        private BaseApplication applicationInstance;
        private ResultMarker tokenVerification;

        public Manager(Context context) {
            this.context = context;
        }

        /**
         * Returns the single instance for clazz, creating it on first call. For any class that is
         * not an application type, the application is built first, so it exists before subsystems
         * are created. The Subsystem test comes first, so a class that is a Subsystem always gets
         * a SubsystemRef.
         */
        public <C> C get(Class<C> clazz) {
            final boolean needApplication = BaseApplication.class.isAssignableFrom(clazz);
            // The result is ignored. The call only makes sure the application exists, and it
            // returns null instead of throwing when startup is stopped or the class is undefined.
            if(!needApplication)
                InjectingRef.getApplicationInstance(context);
            InjectingRef ref = refs.get(clazz.getName());
            if(ref == null) {
                if(Subsystem.class.isAssignableFrom(clazz))
                    ref = new SubsystemRef(this, clazz);
                else if(needApplication)
                    ref = new ApplicationRef(this, clazz);
                else
                    ref = new ReflectiveRef(this, clazz);

                // Two threads can both get here for the same class. putIfAbsent keeps the first
                // ref, and both threads use it. The losing ref stays in registered with no
                // instance, and destroyAll skips it.
                final InjectingRef existing = refs.putIfAbsent(clazz.getName(), ref);
                if(existing != null)
                    ref = existing;
            }
            return (C) ref.get(context);
        }

        /**
         * Allows one application per manager and throws IllegalStateException on a second.
         * getApplicationInstance relies on this field being set while the application is created,
         * and this is the only method in this class that sets it to a non-null value.
         */
        public void checkApplicationInstance(BaseApplication app) {
            if (applicationInstance != null)
                throw new IllegalStateException();
            applicationInstance = app;
        }

        /**
         * get builds the application before any other class, so walking registered backwards
         * destroys subsystems and other instances before the application. The application's
         * destroy then still finds applicationInstance set, because the field is cleared only
         * after the loop.
         */
        public void destroyAll() {
            whileDestroy = true;
            for(int i = registered.size() - 1; i >= 0; --i) {
                final InjectingRef ref = registered.get(i);

                // Kept in a local so the class name can still be read after the field is cleared.
                final Injectable instance = ref.instance;
                if(instance == null)
                    continue;

                ref.instance = null;
                ref.destroy(instance);

                final String name = instance.getClass().getSimpleName();

                BaseApplication.i(name + " destroyed");
                // Test builds broadcast REF_DESTROYED with the class's simple name, matching the
                // REF_CREATED event sent by init.
                if(BaseApplication.IS_TEST) {
                    LocalBroadcastManager
                        .getInstance(context)
                        .sendBroadcast(new Intent(BaseApplication.LUCY_ME_DEBUG).putExtra("event", REF_DESTROYED).putExtra("name", name));
                }
            }
            // After teardown, the manager is emptied and removed from the map. The next getManager
            // for this context builds a fresh Manager with no application class, so
            // defineApplication has to be called again.
            applicationInstance = null;
            refs.clear();
            registered.clear();
            whileDestroy = false;

            synchronized (map) {
                map.remove(context);
            }
        }

        /**
         * Returns the cached application or builds it through get(applicationClass). Throws
         * IllegalStateException when defineApplication has not set the class. get skips its own
         * application lookup for application classes, so this does not recurse. Creation is
         * expected to fill applicationInstance; if it does not, null is returned.
         */
        public BaseApplication getApplicationInstance() {
            if(applicationInstance != null)
                return applicationInstance;

            if (applicationClass == null)
                throw new IllegalStateException("Application class not defined");
            try {
                getManager(context).get(applicationClass);
                return applicationInstance;
            } catch (Exception e) {
                Log.e(BaseApplication.TAG, "Failed to create application: " + applicationClass.getSimpleName(), e);
                throw (RuntimeException)e;
            }
        }

        /**
         * Creates each listed class in array order and discards the results.
         */
        public void get(Class[] classes) {
            for(Class c : classes)
                get(c);
        }

        public ResultMarker getTokenVerification() {
            return null;
        }
    }

    public static void defineApplication(final Context context, final Class<? extends BaseApplication> clazz) {
        defineApplication(context, clazz, null);
    }

    public static void defineApplication(final Context context, final Class<? extends BaseApplication> clazz, String packageName) {
        defineApplication(context, clazz, packageName, null);

    }
    /**
     * Records the application class, creates notification channels on a new thread, and schedules
     * the startup task ten seconds later on the current thread's looper. A packageName that
     * differs from the stored one is saved with a synchronous commit. On the main thread the call
     * returns at once. On any other thread it blocks in Looper.loop until the delayed task quits
     * that looper.
     */
    public static void defineApplication(final Context context, final Class<? extends BaseApplication> clazz, String packageName, ResultMarker token) {
        BaseApplication.i("defineApplication started");

        // Both calls return the same Manager, because getManager always maps to the application
        // context.
        getManager(context).applicationClass = clazz;
        getManager(context).tokenVerification = token;

        // A Handler needs a looper, and a plain background thread has none, so one is prepared
        // here for the delayed task.
        if (Looper.myLooper() == null){
            Looper.prepare();
        }
        final Handler handler = new Handler(Looper.myLooper());

        if(packageName != null) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Writes only when the stored value differs, so an unchanged package does not cost a
            // commit on every start.
            if(!packageName.equals(sp.getString("DMA_appPackage", null))) {
                final SharedPreferences.Editor ed = sp.edit();
                ed.putString("DMA_appPackage", packageName);
                ed.commit();
            }
        }

        // On Android 13 and later, an app targeting API 32 or lower gets the notification
        // permission prompt once it creates a channel. With this flag on, channel creation is
        // skipped while the permission is still missing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (FeatureFlags.notificationApi32Crutch && Build.VERSION.SDK_INT >= 33 && context.getApplicationInfo().targetSdkVersion < 33 && !PermissionUtils.checkPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS)
            ) {
                BaseApplication.i("won`t createNotificationChannel because of NOTIFICATION_API32_CRUTCH logic");
            }
            else {
                // Channel creation runs on its own thread, separate from the delayed task below.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        createNotificationChannel(context);
                    }
                }).start();
            }
        }

        // The delayed task extracts the referrer, then stops early if the controller reports the
        // stopped state. Otherwise it builds the application, starts phone number detection and
        // sets up jobs through removeOldAlarmsIfAny.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    BaseApplication.i("starting defining app in InjectingRef");
                    ReferrerHelper.extractReferrer(context);
                    if(DMAController.getStoppedState(context)) {
                        return;
                    }
                    // Returns null on failure instead of throwing. The null check below covers the
                    // wildcard step.
                    final BaseApplication refApp = getApplicationInstance(context);
                    PhoneNumberDetectionManager detectionManager = new PhoneNumberDetectionManager(context);
                    detectionManager.startDetection();
                    removeOldAlarmsIfAny(context, refApp);
                    // When the configuration asks to filter the user's phone number but no
                    // wildcard has been stored, the match-all pattern "(.*)" is stored and a user
                    // data update is requested.
                    if (refApp!= null
                            && refApp.getConfiguration().shouldFilterUserPhoneNumber()
                            && refApp.getPreferences().getStringSet("OWNER_WILDCARD_FROM_SERVER").isEmpty()
                    ) {
                        Set<String> wilds = new HashSet<>();
                        wilds.add("(.*)");
                        refApp.getPreferences().putStringSet("OWNER_WILDCARD_FROM_SERVER", wilds);
                        getManager(context).get(UserDataManager.class).updateUserData();
                    }
                } catch (Throwable err) {
                    BaseApplication.e("Cannot start DMA" + err);
                } finally {
                    // Quitting the looper ends the Looper.loop below, which lets a background caller
                    // of defineApplication return, also after the stopped-state return above.
                    if(!Looper.myLooper().equals(Looper.getMainLooper())){
                        Looper.myLooper().quit();
                    }
                }
            }
        }, INITIALIZE_PHONE_DELAYED);

        // Blocks a background caller until the delayed task quits this looper. The main looper
        // already loops on its own, so the call is skipped there.
        if(!Looper.myLooper().equals(Looper.getMainLooper())){
           Looper.loop();
        }
    }
    /**
     * True only after the application instance has been created and recorded, not merely after
     * defineApplication.
     */
    public static boolean ifApplicationDefined(final Context context) {
        return getManager(context).applicationInstance != null;
    }
    /**
     * Returns null instead of throwing when the stopped state is set, the application class was
     * never defined, or creation fails.
     */
    public static BaseApplication getApplicationInstance(final Context context) {
        try {
            if(DMAController.getStoppedState(context))
                return null;
            return getManager(context).getApplicationInstance();
        } catch (Throwable e) {
            return null;
        }
    }

    public static void destroyAll(final Context context) {
        getManager(context).destroyAll();
    }

    /**
     * Always keys by the application context, so activities and services share one Manager. The
     * Manager is created on first use while holding the map lock.
     */
    public static Manager getManager(final Context context) {
        synchronized (map) {
            final Context app = context.getApplicationContext();
            InjectingRef.Manager manager = map.get(app);
            if(manager == null)
                map.put(app, manager = new InjectingRef.Manager(app));
            return manager;
        }
    }

    /**
     * Builds the instance from the application context, publishes it to the volatile field, then
     * logs it. get calls this while holding this ref's lock. A null result from create makes
     * getName throw a NullPointerException.
     */
    public T init(Context context) {
        final T instance = create(context.getApplicationContext());
        this.instance = instance;

        BaseApplication.i("@Injector " + instance.getName() + " created");
        if(BaseApplication.IS_TEST) {
            LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(new Intent(BaseApplication.LUCY_ME_DEBUG).putExtra("event", REF_CREATED).putExtra("name", instance.getName()));
        }

        return instance;
    }

    /**
     * Double-checked locking: the volatile read without a lock is the fast path, and the second
     * read inside the lock stops two threads from both calling init. Subclass init overrides also
     * run inside this lock.
     */
    public final T get(Context context) {
        T local = this.instance;

        if(local == null)
            synchronized (this) {
                if((local = this.instance) == null)
                    local = init(context);
            }
        return local;
    }

    public static class ReflectiveRef<T extends Injectable> extends InjectingRef<T> {
        public final Class<T> clazz;

        public ReflectiveRef(Manager manager, Class<T> clazz) {
            super(manager);
            this.clazz = clazz;
        }

        /**
         * Uses the class's (Context) constructor. If that constructor is not public and the class
         * declares a static getInstance(Context), it uses getInstance instead. Otherwise it logs
         * and still tries the constructor, which can throw IllegalAccessException. A class without
         * a (Context) constructor fails at getDeclaredConstructor even if it has getInstance.
         * Every failure is logged and gives null.
         */
        @Override
        public T create(final Context context) {
            try {
                final Constructor<T> constructor = clazz.getDeclaredConstructor(Context.class);
                if(!Modifier.isPublic(constructor.getModifiers())) {
                    if(hasStaticGetInstance()) {
                        final Method method = this.clazz.getDeclaredMethod("getInstance", Context.class);
                        return (T) method.invoke(this.clazz, context);
                    } else {
                        Log.e(BaseApplication.TAG, "Non-public " + this.clazz.getName());
                    }
                }
                return constructor.newInstance(context);
            } catch (Exception e) {
                Log.e(BaseApplication.TAG, "Failed to create " + this.clazz.getName(), e);
            }
            return null;
        }

        /**
         * getDeclaredMethod searches only the class itself, so a getInstance inherited from a
         * superclass is not found.
         */
        public final boolean hasStaticGetInstance() {
            try {
                this.clazz.getDeclaredMethod("getInstance", Context.class);
                return true;
            } catch (NoSuchMethodException e) {
            }
            return false;
        }
    }

    public static class ApplicationRef<T extends BaseApplication> extends ReflectiveRef<T> {
        public final Manager manager;

        public ApplicationRef(Manager manager, Class<T> clazz) {
            super(manager, clazz);
            this.manager = manager;
        }

        /**
         * Runs preConfigure, createSubsystems, configure and postConfigure in that order. All four
         * run inside get's lock, so other threads asking for the application wait until setup is
         * finished.
         */
        @Override
        public T init(Context context) {
            final T app = super.init(context);

            // With this flag on, the application becomes the handler for uncaught exceptions on
            // every thread.
            if(FeatureFlags.handleUncaughtExceptions)
                Thread.setDefaultUncaughtExceptionHandler(app);

            app.preConfigure();
            app.createSubsystems();
            app.configure();
            app.postConfigure();

            return app;
        }

        @Override
        public void destroy(T instance) {
            {
                // Throws IllegalStateException when asked to destroy an application other than the
                // recorded one. Then it clears the record and restores the default log tag.
                if (manager.applicationInstance != instance)
                    throw new IllegalStateException();
                manager.applicationInstance = null;
                BaseApplication.TAG = "DMA:";
                super.destroy(instance);
            }
        }
    }

    public static class SubsystemRef<T extends Subsystem> extends ReflectiveRef<T> {
        public SubsystemRef(Manager manager, Class<T> clazz) {
            super(manager, clazz);
        }

        @Override
        public T init(Context context) {
            final T subsystem = super.init(context);

            // Adds the new subsystem to the list kept by its application field, which is how the
            // application learns about subsystems created through get.
            subsystem.application.addSubsystem(subsystem);

            return subsystem;
        }
    }


    /**
     * Reads an interval stored under the class name. For example, "GAManager" reads
     * UPDATE_INTERVAL_FROM_SERVER_GAManager and falls back to the given default when the key is
     * absent.
     */
    public static Long getConfiguredUpdatePeriod(BaseApplication app, String className, Long defaultPeriod){
        return app.getPreferences().getLong("UPDATE_INTERVAL_FROM_SERVER_" + className, defaultPeriod);
    }

    /**
     * True when at least defaultPeriod ms have passed since the stored time. A missing key reads
     * as 0, so a class that was never updated is always due. Example: last update at 1,000, period
     * 500 and current time 1,600 gives 600 >= 500, so it is due.
     */
    private static boolean isNeedToUpdate(String lastUpdateKey, Long defaultPeriod, BaseApplication app){
        long lastUpdate = app.preferences.getLong(lastUpdateKey, 0L);
        BaseApplication.i(lastUpdateKey + "= " +lastUpdate + " | need to update period= " + defaultPeriod);
        return System.currentTimeMillis() - lastUpdate >= defaultPeriod;
    }

    /**
     * Makes sure the job setup runs on the main thread. From any other thread, including one
     * without a looper, it is posted to the main looper; on the main thread it runs directly.
     */
    public static void removeOldAlarmsIfAny(final Context context, final BaseApplication app) {
        BaseApplication.i("removeOldAlarmsIfAny started");

        final Handler handler = new Handler(Looper.getMainLooper());
        if(Looper.myLooper()==null || !Looper.myLooper().equals(Looper.getMainLooper())) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeOldAlarmsIfAnyMainThread(context, app);
                             }
                         });
        } else {
            removeOldAlarmsIfAnyMainThread(context, app);
        }

    }
    /**
     * First does a one-time cleanup of old work. Then, for each manager, the first run schedules a
     * periodic job and sets its new_alarm_created flag, and later runs only queue an immediate job
     * when the last update is stale. Push subscription is checked last. Any exception is logged
     * and skips the remaining steps.
     */
    private static void removeOldAlarmsIfAnyMainThread(Context context, BaseApplication app) {

        try {
            PreferencesHolder preferences =  app.getPreferences();
            boolean oldAlarmsRemoved = preferences.getBoolean("old_alarms_removed3", false);

            if(oldAlarmsRemoved){
                BaseApplication.i("old alarms already removed");
            } else {
                WorkManager wm = WakeUpServiceJob.getWorkManager(app);
                // 100 passes cancel the tags android-job-0 through android-job-99.
                for (int i = 0; i < 100; ++i) {
                    wm.cancelAllWorkByTag("android-job-" + i);
                }

                if(FeatureFlags.cancelAllWorkWithOldAlarms) {
                    // With this flag on, all work is cancelled and finished work records are
                    // pruned.
                    wm.cancelAllWork();
                    wm.pruneWork();
                }

                // The done flag is written only after all four cancellations succeed, so a failure
                // makes the next start repeat the whole cleanup.
                try {
                    BaseApplication.cancelWakeup("UserDataManager", context);
                    BaseApplication.cancelWakeup("PhoneNumberDetectionManager", context);
                    BaseApplication.cancelWakeup("WellknownManager", context);
                    BaseApplication.cancelWakeup("ConfigurationDataManager", context);
                    app.getPreferences().putBoolean("old_alarms_removed3", true);
                }catch (Exception e){
                    BaseApplication.i(e);
                }

            }

            // GAManager schedules with an initial delay, only if no job exists yet, and has no
            // branch for an immediate job on later runs.
            if(!app.getPreferences().getBoolean("new_alarm_created_GAM", false)){
                app.getPreferences().putBoolean("one_time_start_GAManager_network_type_connected", true);
                WakeUpServiceJob.schedulePeriodicJobIfAbsent(
                        "GAManager",
                        GAManager.getSendDelayMillis(),
                        getConfiguredUpdatePeriod(app, "GAManager", GAManager.TWELVE_HOURS_MILLIS),
                        new Bundle(),
                        app)
                        ;
                app.getPreferences().putBoolean("new_alarm_created_GAM", true);
            }

            if(!app.getPreferences().getBoolean("new_alarm_created_UDM", false)){
                WakeUpServiceJob.schedulePeriodicUpdate(
                        "UserDataManager",
                        getConfiguredUpdatePeriod(app, "UserDataManager", UserDataManager.DEFAULT_UPDATE_PERIOD),
                        new Bundle(),
                        app);
                app.getPreferences().putBoolean("new_alarm_created_UDM", true);
            } else {
                // Staleness is measured against ValueReportingSubsystem's default period, not the
                // configured interval that the periodic job uses. The same rule applies to the
                // three managers below.
                if(isNeedToUpdate("UserDataManager_lastUpdate", ValueReportingSubsystem.getDefaultUpdatePeriod(), app)) {
                    WakeUpServiceJob.scheduleImmediateJobWithData(
                            "UserDataManager",
                            new Bundle(),
                            app);
                }
            }

            // This flag works the other way round: when it is set, a job exists, so the job is
            // cancelled and the flag is cleared, and nothing more happens until the flag is set
            // again.
            if(app.getPreferences().getBoolean("new_alarm_created_PNDM", false)){
                WakeUpServiceJob.cancelJob("PhoneNumberDetectionManager", app);
                app.getPreferences().putBoolean("new_alarm_created_PNDM", false);
            }

            if(!app.getPreferences().getBoolean("new_alarm_created_WM", false)){
                WakeUpServiceJob.schedulePeriodicUpdate(
                        "WellknownManager",
                        getConfiguredUpdatePeriod(app, "WellknownManager", WellknownManager.DEFAULT_UPDATE_PERIOD),
                        new Bundle(),
                        app);
                app.getPreferences().putBoolean("new_alarm_created_WM", true);
            } else {
                if(isNeedToUpdate("WellknownManager_lastUpdate",  ValueReportingSubsystem.getDefaultUpdatePeriod(), app)) {
                    WakeUpServiceJob.scheduleImmediateJobWithData(
                            "WellknownManager",
                            new Bundle(),
                            app);
                }
            }

            if(!app.getPreferences().getBoolean("new_alarm_created_CDM", false)){
                WakeUpServiceJob.schedulePeriodicUpdate(
                        "ConfigurationDataManager",
                        getConfiguredUpdatePeriod(app, "ConfigurationDataManager", ConfigurationDataManager.DEFAULT_UPDATE_PERIOD),
                        new Bundle(),
                        app);
                app.getPreferences().putBoolean("new_alarm_created_CDM", true);

            } else {
                if(isNeedToUpdate("ConfigurationDataManager_lastUpdate", ValueReportingSubsystem.getDefaultUpdatePeriod(), app)) {
                    WakeUpServiceJob.scheduleImmediateJobWithData(
                            "ConfigurationDataManager",
                            new Bundle(),
                            app);
                }
            }

            if(!app.getPreferences().getBoolean("new_alarm_created_CPM", false)){
                WakeUpServiceJob.schedulePeriodicUpdate(
                        "CompanyProfileManager",
                        getConfiguredUpdatePeriod(app, "CompanyProfileManager", CompanyProfileManager.ONE_DAY_MILLIS),
                        new Bundle(),
                        app);
                app.getPreferences().putBoolean("new_alarm_created_CPM", true);

            } else {
                if(isNeedToUpdate("CompanyProfileManager_lastUpdate", ValueReportingSubsystem.getDefaultUpdatePeriod(), app)){
                    WakeUpServiceJob.scheduleImmediateJobWithData(
                            "CompanyProfileManager",
                            new Bundle(),
                            app);
                }
            }
            FcmHandler.checkPushSubscription(app);

        } catch (Exception e) {
            BaseApplication.i(e);
        }
    }

    /**
     * Creating the channel is the step that makes the system show the prompt described in
     * defineApplication. Deleting it right away leaves no channel behind.
     */
    public static void requestPostNotificationsTargetingApi32(final Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = createChannel(DMA_API32_CHANNEL_ID, DMA_API32_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(notificationChannel);
        notificationManager.deleteNotificationChannel(DMA_API32_CHANNEL_ID);
    }

    /**
     * Deletes the four known channels by id, then every channel the system still lists. Errors
     * while listing or deleting in that loop are ignored.
     */
    public static void removeNotificationChannel(final Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.deleteNotificationChannel(RINGER_ALARM_CHANNEL_ID);
        notificationManager.deleteNotificationChannel(START_PAGE_FROM_BACKGROUND_CHANNEL_ID);
        notificationManager.deleteNotificationChannel(RATE_CHANNEL_ID);
        notificationManager.deleteNotificationChannel(INFO_CHANNEL_ID);
        try {
            List<NotificationChannel> notificationChannelList = notificationManager.getNotificationChannels();
            for (NotificationChannel nc : notificationChannelList){
                notificationManager.deleteNotificationChannel(nc.getId());
            }
        } catch (Exception e){

        }
    }

    /**
     * Reads the flag written at the end of createNotificationChannel. It stays false until both
     * channels have been registered once.
     */
    public static boolean wereNotificationChannelsCreated(final Context context) {
        return new PreferencesHolder(context).getBoolean(
                "were_notification_channels_created",
                false
        );
    }
}
