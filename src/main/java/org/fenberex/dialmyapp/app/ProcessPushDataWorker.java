package org.fenberex.dialmyapp.app;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.URISyntaxException;

import org.json.JSONArray;
import org.fenberex.dialmyapp.company.BloomerManager;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.services.ProcessPushDataService;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.webview.R;

/**
 * Runs one push-triggered action, passed as an intent URI in the "intentString" input.
 */
public class ProcessPushDataWorker extends Worker {
    public ProcessPushDataWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public final void forceUpdateProfiles(@NonNull BaseApplication application, Intent intent) {
        BaseApplication.i("ProcessPushDataWorker: start forceUpdateProfiles");
        CompanyProfileManager profileManager = application.get(CompanyProfileManager.class);
        // "full" defaults to false and is passed to both the filtered and the full profile update.
        final boolean sendFullPayload = intent.getBooleanExtra("full", false);
        // An absent "profiles" extra updates every profile, while a present but empty one updates
        // nothing.
        if (intent.hasExtra("profiles")) {
            String profiles = intent.getStringExtra("profiles");
            if (!TextUtils.isEmpty(profiles)) {
                // A malformed array is only logged and does not fall back to updating all
                // profiles.
                try {
                    JSONArray profilesToUpdate = new JSONArray(profiles);
                    BaseApplication.i("ProcessPushDataWorker: number of profiles to update -> " + profilesToUpdate.length());
                    if (profilesToUpdate.length() > 0) {
                        // The update is handed to application.execute, so this method returns
                        // before the update finishes.
                        application.execute(() -> profileManager.updateProfilesFiltered(profilesToUpdate, true, false, sendFullPayload));
                    }
                } catch (Exception ex) {
                    BaseApplication.i("ProcessPushDataWorker: errors in parsing profiles to update: " + ex.getLocalizedMessage());
                }
            } else {
                BaseApplication.i("ProcessPushDataWorker: profiles list to update is empty; stopping");
                return;
            }
        } else {
            BaseApplication.i("ProcessPushDataWorker: no extras found for update specific profiles; Start checking all profiles!");
            application.execute(() -> profileManager.updateAllProfiles(ITypedCallback.NOOP, sendFullPayload));
        }
        BaseApplication.i("ProcessPushDataWorker end forceUpdateProfiles");
    }

    public final void sendBloomerUpdate(@NonNull BaseApplication application){
        BaseApplication.i("ProcessPushDataWorker: start bloomerManagerTrySendUpdate");
        BloomerManager bloomerManager = InjectingRef.getManager(application).get(BloomerManager.class);
        // A manager missing from the injector is skipped without error.
        if (bloomerManager != null){
            bloomerManager.forceUpdate();
        }
    }

    public final void sendUserDataUpdate(@NonNull BaseApplication application){
        BaseApplication.i("ProcessPushDataWorker: start userDataManagerTrySendUpdate");
        UserDataManager userDataManager = InjectingRef.getManager(application).get(UserDataManager.class);
        if (userDataManager != null) {
            userDataManager.sendUpdate(true);
        }
    }

    public final void sendWellKnownUpdate(@NonNull BaseApplication application){
        BaseApplication.i("ProcessPushDataWorker: start wellKnownManagerTrySendUpdate");
        WellknownManager wellknownManager = InjectingRef.getManager(application).get(WellknownManager.class);
        if (wellknownManager != null) {
            wellknownManager.sendUpdate(true);
        }
    }

    /**
     * Every path returns success, including parse failures and unknown actions, so WorkManager
     * never retries this work.
     */
    @NonNull
    @Override
    public Result doWork() {
        try {
            final String intentStr = getInputData().getString("intentString");
            BaseApplication.i("ProcessPushDataWorker, intent=" + intentStr);
            if (intentStr != null){
                // URI_INTENT_SCHEME expects the "intent:" form, the one Intent.toUri produces with
                // the same flag.
                Intent intent = Intent.parseUri(intentStr, Intent.URI_INTENT_SCHEME);
                BaseApplication application = InjectingRef.getApplicationInstance(getApplicationContext());
                if (application == null) {
                    BaseApplication.i("ApplicationInstance is NULL");
                }
                if (intent != null && intent.getAction() != null) {
                    String action = intent.getAction();
                    // Actions not listed here fall through and do nothing.
                    switch(action) {
                        case ProcessPushDataService.FORCE_UPDATE_PROFILES_ACTION:{
                            forceUpdateProfiles(application, intent);
                            break;
                        }
                        case ProcessPushDataService.USER_DATA_MANAGER_SEND_UPDATE_ACTION: {
                            sendUserDataUpdate(application);
                            break;
                        }
                        case ProcessPushDataService.WELL_KNOWN_MANAGER_SEND_UPDATE_ACTION: {
                            sendWellKnownUpdate(application);
                            break;
                        }
                        case ProcessPushDataService.BLOOMER_MANAGER_SEND_UPDATE_ACTION: {
                            sendBloomerUpdate(application);
                            break;
                        }
                        case ProcessPushDataService.APP_CONFIG_UPDATE_ACTION: {
                            sendAppConfigUpdate(application);
                            break;
                        }
                    }
                }else{
                    BaseApplication.i("Error: Intent is NOT ready!");
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }catch (Exception ex){
            BaseApplication.e("cannot ProcessPushDataWorker " + ex.getLocalizedMessage());
        }
        return Result.success();
    }

    /**
     * Builds the info synchronously and returns it in an already completed future.
     */
    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        BaseApplication.i("ProcessPushDataWorker foreground info async");
        return Futures.immediateFuture(getForegroundInfo());
    }

    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        Notification.Builder noteBuilder;
        // Notification channels exist only from Android O, so older releases use the constructor
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            noteBuilder =
                    new Notification.Builder(getApplicationContext(), InjectingRef.RINGER_ALARM_CHANNEL_ID);
        } else {
            noteBuilder = new Notification.Builder(getApplicationContext());
        }
        Notification notification = noteBuilder
                .setContentTitle(getApplicationContext().getString(R.string.updating))
                .setContentText("")
                .setSmallIcon(R.drawable.da_transparent_icon)
                .setWhen(System.currentTimeMillis())
                .build();


        // The service's notification id, and posting another notification with this id replaces this
        // one.
        return new ForegroundInfo(ProcessPushDataService.PROCESS_PUSH_SERVICE_NOTIFICATION_ID, notification);
    }

    public final void sendAppConfigUpdate(@NonNull BaseApplication application){
        BaseApplication.i("ProcessPushDataWorker: start appConfigTrySendUpdate");
        ConfigurationDataManager configurationDataManager = InjectingRef.getManager(application).get(ConfigurationDataManager.class);
        if (configurationDataManager != null) {
            configurationDataManager.sendUpdate(true);
        }
    }
}
