package org.fenberex.dialmyapp.app;

import static org.fenberex.dialmyapp.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.util.List;

import br.com.oi.tecnicovirtual.MainApplication;
import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.ReferrerHelper;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    private static final String[] PERIODIC = {"GAManager", "UserDataManager", "WellknownManager", "ConfigurationDataManager", "CompanyProfileManager"};
    private Application app;
    private WorkManager workManager;
    private PreferencesHolder preferences;

    @Before
    public void setUp() {
        app = SdkTestSupport.setUp();
        workManager = WorkManager.getInstance(app);
        preferences = new PreferencesHolder(app);
    }

    @Test
    public void appStartCreatesChannelsAndTenSecondsLaterStartsTheSdk() throws Exception {
        assertTrue(app instanceof MainApplication);
        await(() -> InjectingRef.wereNotificationChannelsCreated(app));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(InjectingRef.RINGER_ALARM_CHANNEL_ID));
        assertNotNull(nm.getNotificationChannel(InjectingRef.START_PAGE_FROM_BACKGROUND_CHANNEL_ID));

        playStoreWithReferrer("utm_source=partner");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+5521999990000");

        SdkTestSupport.runDelayedStart();

        await(() -> "utm_source=partner".equals(preferences.getString(ReferrerHelper.REFERRER_KEY)));
        assertEquals("+5521999990000", preferences.getString(PhoneManager.OWNER_PHONE_NUMBER));
        assertTrue(preferences.getBoolean("old_alarms_removed3", false));
        for (String job : PERIODIC) {
            List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(job).get();
            assertEquals(job, 1, infos.size());
            assertTrue(job, infos.get(0).getTags().contains(job));
        }
        // owner filtering is off by default: no wildcard
        assertTrue(preferences.getStringSet("OWNER_WILDCARD_FROM_SERVER").isEmpty());
    }

    @Test
    public void laterStartsOnlyRunOverdueJobsAndAStoppedSdkStartsNothing() throws Exception {
        DMAController.stopDMA(app);
        // a caller on a background thread waits in its looper until the (stopped) start has run
        Thread caller = new Thread(() -> InjectingRef.defineApplication(app, DialMyAppComponent.class));
        caller.setDaemon(true);
        caller.start();
        await(() -> caller.getState() == Thread.State.WAITING || caller.getState() == Thread.State.TIMED_WAITING);
        SdkTestSupport.runDelayedStart();
        caller.join(10_000);
        assertFalse(caller.isAlive());
        assertFalse(preferences.getBoolean("old_alarms_removed3", false));
        assertTrue(workManager.getWorkInfosByTag("GAManager").get().isEmpty());

        // a later start: every periodic job exists already, user data is due, the rest is not
        DMAController.resumeDMA(app);
        for (String flag : new String[]{"GAM", "UDM", "WM", "CDM", "CPM"})
            preferences.putBoolean("new_alarm_created_" + flag, true);
        long now = System.currentTimeMillis();
        preferences.putLong("WellknownManager_lastUpdate", now);
        preferences.putLong("ConfigurationDataManager_lastUpdate", now);
        preferences.putLong("CompanyProfileManager_lastUpdate", now);
        InjectingRef.defineApplication(app, DialMyAppComponent.class);
        SdkTestSupport.runDelayedStart();

        assertFalse(workManager.getWorkInfosByTag("one_time_start_UserDataManager").get().isEmpty());
        // (the overdue UserDataManager run may already have scheduled its next period)
        for (String job : PERIODIC) {
            if (job.equals("UserDataManager"))
                continue;
            assertTrue(job, workManager.getWorkInfosForUniqueWork(job).get().isEmpty());
            assertTrue(job, workManager.getWorkInfosByTag("one_time_start_" + job).get().isEmpty());
        }
    }

    @Test
    public void ownerFilteringStoresTheWildcardAndSendsUserDataAgain() throws Exception {
        BaseApplication application = SdkTestSupport.filterOwnerNumbers(app);
        preferences.putBoolean("new_alarm_created_UDM", true);
        preferences.putLong("UserDataManager_lastUpdate", System.currentTimeMillis());

        SdkTestSupport.runDelayedStart();

        assertTrue(preferences.getStringSet("OWNER_WILDCARD_FROM_SERVER").contains("(.*)"));
        // updateUserData() forced a new report (no job ran for it): the saved report is cleared
        assertEquals(0L, preferences.getLong("UserDataManager_lastUpdate", -1L));
    }

    /**
     * Google Play as the install-referrer library finds it: the Play Store package and its
     * referrer service, answering with the given referrer.
     */
    private void playStoreWithReferrer(final String referrer) throws Exception {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(playStore);
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service), service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle answer = new Bundle();
                        answer.putString("install_referrer", referrer);
                        return answer;
                    }
                });
    }
}
