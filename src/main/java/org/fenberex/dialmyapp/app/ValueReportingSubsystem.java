package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import org.fenberex.obfuscated.HttpMethod;
import org.fenberex.obfuscated.HttpRequest;
import org.fenberex.obfuscated.HttpResult;

/**
 * Reporter whose period comes from a per-name preference, falling back to
 * getDefaultUpdateInterval.
 */
public abstract class ValueReportingSubsystem extends ReportingSubsystem {
    static public Long defaultUpdatePeriod = TimeUnit.DAYS.toMillis(2);
    public long updatePeriod;
    public final AtomicBoolean reportPending = new AtomicBoolean(false);

    public final String lastUpdateKey;
    public final String savedDataKey;

    public ValueReportingSubsystem(final Context application, final String name, final String remoteName) {
        super(application, name, remoteName);

        // This calls the abstract getDefaultUpdateInterval from the constructor. The subclass
        // override runs before the subclass's own fields are initialized.
        loadUpdatePeriod();
        lastUpdateKey = name + "_lastUpdate";
        savedDataKey = name + "_savedData";
    }

    public static Long getDefaultUpdatePeriod() {
        return defaultUpdatePeriod;
    }

    public abstract Long getDefaultUpdateInterval();

    public void scheduleUpdateAt(final long triggerAtMillis, boolean force) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean("force", force);
    }

    /**
     * The key matches the one enqueuePeriodicJob reads when tag equals this subsystem's name.
     */
    public boolean requiresCharging(String tag){
        return preferences.getBoolean(tag + "_requires_charging", false);
    }

    public void setRequiresCharging(Boolean requiresCharging){
        preferences.putBoolean(name + "_requires_charging", requiresCharging);
    }

    public void updateChargingRequirement(Boolean requiresCharging){
        boolean savedRequireCharging = requiresCharging(name);
        if (requiresCharging != savedRequireCharging){
            setRequiresCharging(requiresCharging);
            // needRecreate=true makes the periodic work be re-enqueued with the UPDATE policy, so
            // the new charging constraint replaces the stored one.
            WakeUpServiceJob.schedulePeriodicNoDelayUpdate(name, updatePeriod, new Bundle(), true, application);
        }
    }

    public void rescheduleIfIntervalChanged(){
        Long interval = getUpdateInterval(name);
        // updatePeriod is a primitive, so interval is unboxed and the values are compared
        // numerically.
        if (interval != updatePeriod){
            loadUpdatePeriod();
            WakeUpServiceJob.schedulePeriodicNoDelayUpdate(name, updatePeriod, new Bundle(), true, application);
        }
    }

    public Long getUpdateInterval(final String subsystemName) {
        long defaultUpdatePeriod = getDefaultUpdateInterval();
        return preferences.getLong("UPDATE_INTERVAL_FROM_SERVER_" + subsystemName, defaultUpdatePeriod);
    }

    /**
     * Rate limit: returns false if less than minPeriod has passed since the last accepted call.
     * The default minPeriod is 3,600,000 ms, one hour. The timestamp is stored only when the call
     * passes. Example: last pass at 10:00 and a call at 10:30 gives false. A preference failure
     * returns true.
     */
    public synchronized boolean isUpdatePeriodPassed() {
        try {
            final String newLastUpdateKey = name + "_newlastupdate";
            final String minUpdatePeriodKey = name + "_minUpdatePeriod";
            final long minPeriod = preferences.getLong(minUpdatePeriodKey, 3600000L);
            if (System.currentTimeMillis() - preferences.getLong(newLastUpdateKey, 0L) < minPeriod) {
                BaseApplication.i(name + " update cancel. minimal update period is not passed yet");
                return false;
            }
            preferences.putLong(newLastUpdateKey, System.currentTimeMillis());
        } catch (Throwable ex) {
            BaseApplication.i("exception in udpatePeriod mechanism " + ex.getMessage());
        }
        return true;
    }

    @Override
    public void scheduleUpdateWhenNetworkNotAvailable() {
        scheduleNextUpdate();
    }

    @Override
    public void tryReport() {
    }

    public void loadUpdatePeriod() {
        updatePeriod = getUpdateInterval(name);
    }

    public void clearSavedData(){
        preferences.putString(savedDataKey, "");
        preferences.putLong(lastUpdateKey, 0);
    }

    public void saveDataAndReschedule(String data, long lastUpdated){
        preferences.putString(savedDataKey, data);
        preferences.putLong(lastUpdateKey, lastUpdated);

        // Adds up to coef × period of jitter. Example: coef 0.2 and a two-day period give 2.0 to
        // 2.4 days, logged as 2880 to 3456 min.
        float random = application.getPreferences().getFloat("DMA_KEY_UPDATE_PERIOD_RANDOM_PART_COEF_VRS", 0.2f);
        double updateMul = 1. + random * Math.random();
        long interval = (long) (updateMul * updatePeriod);
        i("Scheduling next update in " + interval / 60000 + " min");
        scheduleUpdateAt(lastUpdated + interval, false);
    }

    public void setLastUpdate(long lastUpdateTimestamp) {
        preferences.putLong(lastUpdateKey, lastUpdateTimestamp);
    }

    /**
     * Only forced requests report. Saved data is cleared and reportPending set before reporting.
     * onPackageReplaced passes false, so it has no effect.
     */
    public void sendUpdate(boolean force) {
        if (!force) {
            return;
        }

        i("try send update");
        clearSavedData();
        reportPending.set(true);
        super.tryReport();
    }

    public void scheduleNextUpdate() {
        float random = application.getPreferences().getFloat("DMA_KEY_UPDATE_PERIOD_RANDOM_PART_COEF_VRS", 0.2f);
        double updateMul = 1. + random * Math.random();
        long interval = (long) (updateMul * updatePeriod);
        i("Scheduling next update in " + interval / 60000 + " min");
        scheduleUpdateAt(System.currentTimeMillis() + interval, false);
    }

    @Override
    public void handleIntent(final Intent intent) {
        i(".handleIntent()");
        // Without a "force" extra this intent does nothing.
        sendUpdate(intent.getBooleanExtra("force", false));
    }

    @Override
    public void onPackageReplaced() {
        sendUpdate(false);
    }

    public void onStartup() {
        super.onStartup();
    }

    /**
     * While an update is pending, asks for this device and package.
     */
    @Override
    public Object wantToSend() {
        if (!reportPending.get())
            return null;
        try {
            return new JSONObject()
                    .put("device", application.getDmaDeviceId())
                    .put("package", BaseApplication.getPackageForNetwork(application));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Posts the data; an answer that is JSON is kept and applied, and the pending report cleared.
     */
    @Override
    public boolean doSend(Object data) throws Exception {
        HttpResult result = post(data);
        if (result == null || result.getBody() == null)
            return false;
        JSONObject answer = new JSONObject(String.valueOf(result.getBody()));
        reportPending.set(false);
        saveDataAndReschedule(String.valueOf(result.getBody()), System.currentTimeMillis());
        apply(answer);
        return true;
    }

    /**
     * Posts the data's text to this subsystem's URL.
     */
    protected HttpResult post(Object data) {
        HttpRequest request = new HttpRequest(HttpMethod.POST, url);
        request.setBody(data.toString());
        request.setAllowCache(Boolean.TRUE);
        return netConnection.executeTask(request);
    }

    /**
     * Takes in the answer of an update; nothing by default.
     */
    protected void apply(JSONObject answer) {
    }
}
