package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Static helpers over WorkManager. One-time work is tagged "one_time_start_" + action. Periodic
 * work is tagged and uniquely named by the bare action.
 */
public class WakeUpServiceJob {
    public CountDownLatch startupLatch = new CountDownLatch(0);
    public String pendingAction = null;

    /**
     * Cancels only one-time work. Periodic work uses the bare tag, so use cancelJob for it.
     */
    public static void cancelOneTimeJob(String tag, Context context) {
        try {
            WorkManager workManager = getWorkManager(context);
            workManager.cancelAllWorkByTag("one_time_start_" + tag);
        } catch (Throwable e) {
            BaseApplication.i("WakeUpServiceJob exception: " + e);
        }
    }

    /**
     * Returns true when WorkManager is unavailable or the query fails, which makes callers skip
     * scheduling. A main-thread timeout returns false, so callers enqueue anyway. On the main
     * thread the wait is capped at 200 ms.
     */
    public static boolean isJobScheduled(String tag, Context context) {
        WorkManager workManager = getWorkManager(context);
        if (workManager == null)
            return true;
        Future<List<WorkInfo>> statuses = workManager.getWorkInfosByTag(tag);
        try {
            List<WorkInfo> workInfoList;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                workInfoList = statuses.get(200, TimeUnit.MILLISECONDS);
            }
            else {
                workInfoList = statuses.get();
            }
            boolean scheduled = false;
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                scheduled |= state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED;
            }
            return scheduled;
        }
        catch (ExecutionException e) {
            e.printStackTrace();
            return true;
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            return true;
        }
        catch (TimeoutException e) {
            BaseApplication.i("TimeoutException in get statuses tag=" + tag);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * getInstance() throws when WorkManager is not initialized. The default configuration is then
     * tried, and failures are swallowed. The result can still be null.
     */
    public static WorkManager getWorkManager(Context application) {
        WorkManager manager = null;
        try {
            manager = WorkManager.getInstance();
        } catch (Throwable th) {

        }
        if (manager == null) {
            try {
                WorkManager.initialize(application, new Configuration.Builder().build());
                manager = WorkManager.getInstance();
            } catch (Throwable th) {

            }
            BaseApplication.i("WorkManager getInstance() returned null, now: " + manager);

        }
        return manager;
    }

    public static void scheduleIntentJob(final String action, final Intent intent, final Context application, boolean forceReschedule) {
        enqueueIntentJob(action, intent, application, forceReschedule);
    }

    /**
     * Copies only String, Boolean, Double, Integer, Long and String[] values. Other types are
     * dropped. "force" and "action" are written last, so they override same-named bundle keys.
     * Data beyond WorkManager's size limit makes build throw.
     */
    public static Data buildData(Bundle data, String action) {
        final Data.Builder builder = new Data.Builder();
        if (data != null) {
            for (String s : data.keySet()) {
                final Object object = data.get(s);
                if (object instanceof String)
                    builder.putString(s, (String) object);
                if (object instanceof Boolean)
                    builder.putBoolean(s, (Boolean) object);
                if (object instanceof Double)
                    builder.putDouble(s, (Double) object);
                if (object instanceof Integer)
                    builder.putInt(s, (Integer) object);
                if (object instanceof Long)
                    builder.putLong(s, (Long) object);
                if (object instanceof String[])
                    builder.putStringArray(s, (String[]) object);
            }
        }
        builder.putBoolean("force", true);
        builder.putString("action", action);
        return builder.build();
    }

    /**
     * With forceReschedule=true, a RUNNING or ENQUEUED job with the same tag suppresses this one.
     * With false, a new job is always enqueued.
     */
    public static void enqueueIntentJob(final String action, final Intent intent, final Context application, boolean forceReschedule) {
        try {
            WorkManager manager = getWorkManager(application);
            if (manager == null) {
                throw new IllegalStateException("WorkManager is null");
            }
            String one_time_start_tag = "one_time_start_" + action;
            if (forceReschedule && isJobScheduled(one_time_start_tag, application)) {
                //WorkManager job already exists, don not need to reschedule
                BaseApplication.i("WorkManager job already exists action=" + one_time_start_tag);
                return;
            }

            BaseApplication.i("WakeUpServiceJob workmanager create action=" + one_time_start_tag);
            Bundle b = intent.getExtras();
            if (b == null) b = new Bundle();
            b.putString("intent_action", intent.getAction());
            if (intent.getData() != null)
                b.putString("intent_data", intent.getData().toString());
            b.putString("intent_type", intent.getType());
            b.putString("intent_package", intent.getPackage());

            Data data = buildData(b, action);

            OneTimeWorkRequest.Builder workRequestBuilder;
            workRequestBuilder = new OneTimeWorkRequest.Builder(DialMyAppIntentWorker.class);

            workRequestBuilder.addTag(one_time_start_tag);
            workRequestBuilder.setInitialDelay(10L, TimeUnit.MILLISECONDS);
            workRequestBuilder.setInputData(data);
            OneTimeWorkRequest oneTimeWorkRequest = workRequestBuilder.build();
            manager.enqueue(oneTimeWorkRequest);
        } catch (Throwable e) {
            BaseApplication.i("WakeUpServiceJob exception: " + e);
        }
    }

    /**
     * Skips whenever a one-time job with this tag is already running or enqueued.
     */
    public static void enqueueOneTimeJob(final String action, final long delay, final long key, final Bundle bundle, final Context application) {
        try {
            WorkManager manager = getWorkManager(application);
            if (manager == null) {
                throw new IllegalStateException("WorkManager is null");
            }
            String one_time_start_tag = "one_time_start_" + action;
            boolean isScheduled = isJobScheduled(one_time_start_tag, application);
            if (isScheduled) {
                //WorkManager job already exists, don not need to reschedule
                BaseApplication.i("WorkManager job already exists action=" + one_time_start_tag);
                return;
            }
            BaseApplication.i("WakeUpServiceJob workmanager create action=" + one_time_start_tag);
            Data data = buildData(bundle, action);

            OneTimeWorkRequest.Builder workRequestBuilder;
            workRequestBuilder = new OneTimeWorkRequest.Builder(DialMyAppWorker.class);
            workRequestBuilder.setInitialDelay(delay, TimeUnit.MILLISECONDS);
            workRequestBuilder.addTag(one_time_start_tag);
            // also tagged by the subsystem name (the action before "_"), so cancelOneTimeJob(name) reaches "name_<millis>" jobs
            workRequestBuilder.addTag("one_time_start_" + action.split("_")[0]);
            workRequestBuilder.setInputData(data);

            // Only the CONNECTED preference applies to one-time jobs. The charging and metered
            // preferences are read only for periodic work.
            boolean requiresConnected = new PreferencesHolder(application).getBoolean( one_time_start_tag + "_network_type_connected", false);

            Constraints.Builder builderNetworkConstraints = new Constraints.Builder();
            if (requiresConnected){
                builderNetworkConstraints.setRequiredNetworkType(NetworkType.CONNECTED);
            } else {
                // Constraints.NONE set here is replaced at the setConstraints call below. The
                // empty builder also yields no constraints.
                workRequestBuilder.setConstraints(Constraints.NONE);
            }
            Constraints networkConstraint = builderNetworkConstraints.build();
            workRequestBuilder.setConstraints(networkConstraint);

            OneTimeWorkRequest oneTimeWorkRequest = workRequestBuilder.build();
            manager.enqueue(oneTimeWorkRequest);
        } catch (Throwable e) {
            BaseApplication.i("WakeUpServiceJob exception: " + e);
        }
    }

    public static void scheduleIntentJobSafely(final String action, final Intent intent, final Context application, boolean forceReschedule) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Off the main thread, the work is posted to the main looper and this method returns
        // before anything is enqueued. On the main thread it runs synchronously.
        if ((Looper.myLooper() == null) || (!Looper.myLooper().equals(Looper.getMainLooper()))) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scheduleIntentJob(action, intent, application, forceReschedule);
                }
            });
        } else {
            enqueueIntentJob(action, intent, application, forceReschedule);
        }
    }

    public static void scheduleImmediateJobWithData(final String action, final Bundle data, final Context application) {
        // Immediate jobs are still deduplicated by tag in enqueueOneTimeJob.
        scheduleOneTimeJobSafely(action, 0L, 0L, data, application);
    }

    public static void scheduleOneTimeJobSafely(final String action, final long delay, final long key, final Bundle bundle, final Context application) {
        final Handler handler = new Handler(Looper.getMainLooper());
        if ((Looper.myLooper() == null) || (!Looper.myLooper().equals(Looper.getMainLooper()))) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    scheduleDelayedJob(action, delay, key, bundle, application);
                }
            });
        } else {
            enqueueOneTimeJob(action, delay, key, bundle, application);
        }
    }

    /**
     * Expects the full tag: the bare action for periodic work, or "one_time_start_" + action for
     * one-time work. A null manager throws inside the try and is only logged.
     */
    public static void cancelJob(final String tag, final Context application) {
        try {
            WorkManager manager = getWorkManager(application);
            manager.cancelAllWorkByTag(tag);
        } catch (Throwable e) {
            BaseApplication.i("WakeUpServiceJob exception: " + e);
        }
    }

    public static void scheduleDelayedJob(final String action, final long delay, final long key, final Bundle bundle, final Context application) {
        enqueueOneTimeJob(action, delay, key, bundle, application);
    }

    public static void scheduleImmediateJob(final String action, final Context application) {
        scheduleOneTimeJobSafely(action, 0L, 0L, new Bundle(), application);
    }

    public static void schedulePeriodicUpdate(String name, long interval, Bundle bundle, Context application) {
        schedulePeriodicJobSafely(name, 0L, interval, bundle, false, application);
    }

    /**
     * Same as schedulePeriodicUpdate, except that needRecreate is passed through. Both use no
     * initial delay.
     */
    public static void schedulePeriodicNoDelayUpdate(String name, long interval, Bundle bundle, boolean needRecreate, Context application) {
        schedulePeriodicJobSafely(name, 0, interval, bundle, needRecreate, application);
    }

    public static void schedulePeriodicJobSafely(final String tag, final long delay, final long interval, final Bundle bundle, boolean needRecreate, final Context application) {
        final Handler handler = new Handler(Looper.getMainLooper());
        if ((Looper.myLooper() == null) || (!Looper.myLooper().equals(Looper.getMainLooper()))) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    schedulePeriodicJob(tag, delay, interval, bundle, needRecreate, application);
                }
            });
        } else {
            enqueuePeriodicJob(tag, delay, interval, bundle, needRecreate, application);
        }
    }

    /**
     * WorkManager raises periods shorter than its 15-minute minimum up to that minimum.
     */
    public static void enqueuePeriodicJob(final String action, final long delay, final long interval, final Bundle bundle, final boolean needRecreate, final Context application) {
        try {
            WorkManager manager = getWorkManager(application);
            // With needRecreate=false an existing job returns early, and KEEP below covers a job
            // created in between. With true, UPDATE replaces the existing definition.
            if (isJobScheduled(action, application) && !needRecreate) {
                BaseApplication.i("WorkManager job already exists action=" + action);
                return;
            }
            BaseApplication.i("WakeUpServiceJob create action=" + action);
            Data data = buildData(bundle, action);
            PeriodicWorkRequest.Builder workRequestBuilder = new PeriodicWorkRequest.Builder(DialMyAppWorker.class, interval, TimeUnit.MILLISECONDS)
                    .setInputData(data)
                    .addTag(action);
            // A delay of 0 leaves no initial delay.
            if (delay != 0L) {
                workRequestBuilder.setInitialDelay(delay, TimeUnit.MILLISECONDS);
            }

            boolean requiresCharging = new PreferencesHolder(application).getBoolean(action + "_requires_charging", false);
            boolean requiresConnected = new PreferencesHolder(application).getBoolean(action + "_network_type_connected", false);
            boolean requiresMetered = new PreferencesHolder(application).getBoolean(action + "_network_type_metered", false);

            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            if (requiresCharging){
                constraintsBuilder.setRequiresCharging(true);
            }
            if (requiresConnected){
                constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
            }
            // When both network preferences are set, METERED wins because it is applied last.
            if (requiresMetered){
                constraintsBuilder.setRequiredNetworkType(NetworkType.METERED);
            }


            // Like the one-time case, this is overwritten by the setConstraints call below.
            if (!requiresCharging && !requiresConnected && !requiresMetered){
                workRequestBuilder.setConstraints(Constraints.NONE);
            }

            Constraints constraints = constraintsBuilder.build();

            workRequestBuilder.setConstraints(constraints);

            if (needRecreate) {
                manager.enqueueUniquePeriodicWork(action, ExistingPeriodicWorkPolicy.UPDATE, workRequestBuilder.build());
            }
            else manager.enqueueUniquePeriodicWork(action, ExistingPeriodicWorkPolicy.KEEP, workRequestBuilder.build());
        } catch (Throwable e) {
            BaseApplication.i("WakeUpServiceJob exception: " + e);
        }
    }

    public static void schedulePeriodicJob(final String tag, final long delay, final long interval, final Bundle bundle, final boolean needRecreate, final Context application) {
        enqueuePeriodicJob(tag, delay, interval, bundle, needRecreate, application);
    }

    public static void schedulePeriodicJobIfAbsent(final String tag, final long delay, final long interval, final Bundle bundle, final Context application) {
        schedulePeriodicJobSafely(tag, delay, interval, bundle, false, application);
    }
}
