package org.fenberex.dialmyapp.userdata;

import static org.fenberex.dialmyapp.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.telephony.TelephonyManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.obfuscated.DeviceIdentity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.backend.BackendServer;

/**
 * The user-data and configuration jobs as the SDK's start schedules them, against the backend
 * stand-in (the well-known job is tested with the profiles, UpdateProfileServiceTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDataJobsTest {
    private Application app;
    private BackendServer server;
    private PreferencesHolder preferences;
    private final List<String> logs = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.setUp();
        server = SdkTestSupport.startBackend(app);
        RestClientConfiguration.setStorageServerHost(server.host(), app);
        RestClientConfiguration.setGAServerHost(server.host(), app);
        preferences = new PreferencesHolder(app);
        BaseApplication.setLogsCallback(new ITypedCallback<String>() {
            @Override
            public void onSucceed(String line) {
                logs.add(line);
            }
        });
    }

    @After
    public void tearDown() {
        BaseApplication.removeLogsCallback();
        server.close();
    }

    @Test
    public void userDataJobSendsOncePerPeriodAndUpdateUserDataSendsAtOnce() throws Exception {
        server.handle("/phone.configuration", ex -> ex.json(200, new JSONObject()));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
        Uri ownerData = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor owner = new MatrixCursor(projection);
                if (uri.equals(ownerData))
                    owner.newRow().add(ContactsContract.Data.DISPLAY_NAME, "Ana Lima").add(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                            .add(Email.ADDRESS, "ana@example.com").add(Email.TYPE, Email.TYPE_WORK);
                return owner;
            }
            public boolean onCreate() { return true; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+5521999990000");
        RequestSendPrivateInfoHelper.setSendPrivateInfoValue(app, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-22.9);
        location.setLongitude(-43.2);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        SdkTestSupport.runDelayedStart();

        await(() -> server.requests("/phone.userdata").size() == 1);
        JSONObject sent = new JSONObject(server.requests("/phone.userdata").get(0).body);
        assertEquals(DeviceIdentity.getDeviceKey(app), sent.getString("device"));
        assertEquals("+5521999990000", sent.getJSONObject("owner").getJSONArray("phones").getJSONObject(0).getString("phone"));
        // the owner's own contact gives the name and the e-mails with their type
        assertEquals("Ana Lima", sent.getJSONObject("owner").getString("name"));
        assertEquals("[{\"email\":\"ana@example.com\",\"type\":\"2\"}]", sent.getJSONObject("owner").getJSONArray("emails").toString());
        assertEquals(-22.9, sent.getJSONObject("position").getDouble("lat"), 1e-9);
        await(() -> preferences.getLong("UserDataManager_lastUpdate", 0) > 0);

        // the job again within the minimal period sends nothing; updateUserData sends at once
        WakeUpServiceJob.scheduleImmediateJobWithData("UserDataManager", new Bundle(), app);
        await(() -> logs.stream().anyMatch(l -> l.contains("UserDataManager update cancel")));
        InjectingRef.getManager(app).get(UserDataManager.class).updateUserData();
        await(() -> server.requests("/phone.userdata").size() == 2);
        assertEquals(2, server.requests("/phone.userdata").size());
    }

    @Test
    public void filteredOwnerNumbersAndUnchangedDataAreNotSent() throws Exception {
        BaseApplication application = SdkTestSupport.filterOwnerNumbers(app);
        preferences.putStringSet("OWNER_WILDCARD_FROM_SERVER", Collections.singleton("\\+55.*"));
        RequestSendPrivateInfoHelper.setSendPrivateInfoValue(app, true);
        PhoneManager phoneManager = application.get(PhoneManager.class);
        phoneManager.setVerifiedNumber("+15550001111", null, null);
        phoneManager.handlePhoneNumber("+5521999990000", "line1");
        UserDataManager userData = application.get(UserDataManager.class);

        userData.collectUserData(false);
        await(() -> server.requests("/phone.userdata").size() == 1);
        JSONArray phones = new JSONObject(server.requests("/phone.userdata").get(0).body).getJSONObject("owner").getJSONArray("phones");
        assertEquals(1, phones.length());
        assertEquals("+5521999990000", phones.getJSONObject(0).getString("phone"));

        // once sent, the same data is not sent again; changed data is
        await(() -> preferences.getLong("UserDataManager_lastUpdate", 0) > 0);
        userData.collectUserData(false);
        phoneManager.handlePhoneNumber("+5521988880000", "line1");
        userData.collectUserData(false);
        await(() -> server.requests("/phone.userdata").size() == 2);
        assertTrue(server.requests("/phone.userdata").get(1).body.contains("+5521988880000"));
    }

    @Test
    public void configurationJobStoresAndAppliesTheConfiguration() throws Exception {
        SdkTestSupport.runDelayedStart();

        await(() -> preferences.getLong("UPDATE_INTERVAL_FROM_SERVER_UserDataManager", 0) == 86400000L
                && preferences.getLong("UPDATE_INTERVAL_FROM_SERVER_GAManager", 0) == 21600000L);
        assertTrue(ConfigurationDataManager.isEnabled(app));
        assertTrue(preferences.getStringSet("OWNER_WILDCARD_FROM_SERVER").contains("\\+55.*"));
        // the user-data job is scheduled again: once a day, only while charging
        await(() -> {
            WorkSpec spec = userDataWork();
            return spec != null && spec.intervalDuration == 86400000L && spec.constraints.requiresCharging();
        });

        // a configuration that switches the SDK off is stored as it is
        server.handle("/phone.configuration", ex -> ex.json(200, new JSONObject().put("enabled", false)));
        InjectingRef.getManager(app).get(ConfigurationDataManager.class).sendUpdate(true);
        await(() -> !ConfigurationDataManager.isEnabled(app));
    }

    private WorkSpec userDataWork() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("UserDataManager").get();
        for (WorkInfo info : infos) {
            if (info.getState() == WorkInfo.State.ENQUEUED || info.getState() == WorkInfo.State.RUNNING)
                return WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString());
        }
        return null;
    }
}
