package org.fenberex.dialmyapp.company;

import static org.fenberex.dialmyapp.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.obfuscated.CompanyProfile;
import org.fenberex.obfuscated.ProfileEntry;

import stubs.backend.BackendData;
import stubs.backend.BackendServer;

/** The profile directory kept up to date by its periodic job, and lookups by phone number. */
@RunWith(RobolectricTestRunner.class)
public class CompanyProfilesTest {
    private static final String ACME = "+5521990000001", CITY = "+5531970000100", UNKNOWN = "+5500000000099";
    private Application app;
    private BackendServer server;
    private CompanyProfileManager manager;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.setUp();
        server = SdkTestSupport.startBackend(app);
        RestClientConfiguration.setStorageServerHost(server.host(), app);
        SdkTestSupport.runDelayedStart();
        manager = InjectingRef.getApplicationInstance(app).get(CompanyProfileManager.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private long lastUpdate() {
        return new PreferencesHolder(app).getLong("CompanyProfileManager_lastUpdate", 0);
    }

    private JSONObject addressBook() throws Exception {
        String content = StreamUtils.getStreamContents(CompanyProfileManager.addressBookFile(manager.application));
        return new JSONObject(BaseApplication.decode(content.substring(3)));
    }

    @Test
    public void theDirectoryJobFollowsTheCdnList() throws Exception {
        // the job scheduled at start fetches the list and the profiles marked for preload
        await(() -> lastUpdate() > 0);
        assertNotNull(manager.profileStore.getProfile("acme-telecom"));
        assertEquals(3, manager.profileStore.getProfile("blue-bank").getVersion());
        assertNull(manager.profileStore.getProfile("city-power"));
        assertEquals("Acme Telecom", manager.readProfile("acme-telecom").optString("name"));
        assertEquals("acme-telecom", addressBook().getJSONObject("phones").getString(ACME));
        assertEquals(2, server.requests("/phone.profile").size());

        // unchanged list: the stored ETag is sent, the server answers 304, nothing is fetched again
        long first = lastUpdate();
        WakeUpServiceJob.scheduleImmediateJobWithData("CompanyProfileManager", new Bundle(), app);
        await(() -> lastUpdate() > first);
        List<BackendServer.Recorded> lists = server.requests("/phone.address3");
        assertEquals(2, lists.size());
        assertNull(lists.get(0).header("If-None-Match"));
        assertNotNull(lists.get(1).header("If-None-Match"));
        assertEquals(2, server.requests("/phone.profile").size());

        // a newer profile is fetched, a disabled one leaves the directory; one notification, one save
        final List<HashSet<String>> changes = new CopyOnWriteArrayList<>();
        manager.addListener(changes::add);
        server.data.profiles.get("acme-telecom").put("version", 8);
        server.data.profiles.get("blue-bank").put("version", 4).put("disabled", true);
        WakeUpServiceJob.scheduleImmediateJobWithData("CompanyProfileManager", new Bundle(), app);
        await(() -> !changes.isEmpty());
        assertEquals(1, changes.size());
        assertEquals(new HashSet<>(List.of("acme-telecom", "blue-bank")), changes.get(0));
        assertNull(manager.profileStore.getProfile("blue-bank"));
        assertNull(manager.findProfileEntry("+5511980000010"));
        assertEquals(8, manager.profileStore.getProfile("acme-telecom").getVersion());
        assertEquals(8, addressBook().getJSONArray("profiles").getJSONObject(0).getLong("version"));
        assertEquals("Acme Telecom", addressBook().getJSONArray("profiles").getJSONObject(0).getString("search-title"));
        assertEquals(1, addressBook().getJSONArray("profiles").length());
    }

    @Test
    public void aNumberIsLookedUpThroughBloomFilterCacheAndPhoneCheck() throws Exception {
        await(() -> !manager.bloomer.hasNoFilter() && manager.profileStore.getProfile("acme-telecom") != null);

        // surely absent: answered at once, nothing asked
        final List<Object> absent = new CopyOnWriteArrayList<>();
        assertNull(manager.requestProfile(UNKNOWN, collect(absent)));
        assertEquals(1, absent.size());
        assertNull(absent.get(0));

        // maybe present, not cached: one phone check (by the number's hash) answers every waiter
        final List<Object> waiters = new CopyOnWriteArrayList<>();
        assertNull(manager.requestProfile(CITY, collect(waiters)));
        assertNull(manager.requestProfile(CITY, collect(waiters)));
        await(() -> waiters.size() == 2);
        assertEquals(1, server.requests("/phone.check").size());
        assertTrue(server.requests("/phone.check").get(0).query.contains("profile=" + BackendData.sha256(CITY, false)));
        ProfileEntry entry = (ProfileEntry) waiters.get(0);
        assertSame(entry, waiters.get(1));
        assertEquals("city-power", entry.profile.getProfileKeyValue());
        assertTrue(entry.getOutgoing().endsWith("profile=city-power&phone=outgoing"));
        assertFalse(entry.isHangup());

        // cached: answered at once
        ProfileEntry cached = manager.requestProfile(ACME, null);
        assertEquals("Customer service", cached.getJson().optString("name"));
        assertTrue(cached.hasOutgoingAfterFinish());
        assertEquals(1, server.requests("/phone.check").size());

        // a profile by key: the CDN list (now answered 304 from the stored list) names it
        final List<Object> refreshed = new CopyOnWriteArrayList<>();
        manager.requestProfileRefresh("city-power", false, collect(refreshed));
        assertEquals(1, refreshed.size());
        manager.profileStore.removeCompany("city-power");
        manager.requestProfileRefresh("city-power", false, collect(refreshed));
        await(() -> refreshed.size() == 2);
        assertEquals("city-power", ((CompanyProfile) refreshed.get(1)).getProfileKeyValue());
    }

    @Test
    public void waitersHearOfFailedChecksAndOfNumbersWhoseProfileIsMissing() throws Exception {
        await(() -> manager.profileStore.getProfile("acme-telecom") != null);

        // a number mapped to a profile that is not loaded waits for a new check
        manager.profileStore.phones.put(CITY, "city-power");
        final List<Object> waiters = new CopyOnWriteArrayList<>();
        assertNull(manager.requestProfile(CITY, collect(waiters)));
        await(() -> waiters.size() == 1);
        assertEquals("city-power", ((ProfileEntry) waiters.get(0)).profile.getProfileKeyValue());

        // a check that keeps failing is tried four times, then the waiters get null
        server.handle("/phone.check", ex -> ex.send(500, "text/plain", "down".getBytes()));
        manager.profileStore.removeCompany("blue-bank");
        final List<Object> failed = new CopyOnWriteArrayList<>();
        assertNull(manager.requestProfile("+5511980000010", collect(failed)));
        await(() -> failed.size() == 1);
        assertNull(failed.get(0));
        assertEquals(1 + 4, server.requests("/phone.check").size());

        // a check whose answer does not list the number: the waiters get null, the next lookup asks again
        server.handle("/phone.check", ex -> ex.json(200, new JSONObject().put("profiles", new JSONArray())));
        final List<Object> unlisted = new CopyOnWriteArrayList<>();
        assertNull(manager.requestProfile("+5511980000010", collect(unlisted)));
        await(() -> unlisted.size() == 1);
        assertNull(unlisted.get(0));
        assertNull(manager.requestProfile("+5511980000010", null));
        await(() -> server.requests("/phone.check").size() == 1 + 4 + 2);
    }

    @Test
    public void aFailingCdnListLeavesTheDirectoryAsItIs() throws Exception {
        await(() -> lastUpdate() > 0);
        long first = lastUpdate();
        server.handle("/phone.address3", ex -> ex.send(500, "text/plain", "down".getBytes()));
        WakeUpServiceJob.scheduleImmediateJobWithData("CompanyProfileManager", new Bundle(), app);
        await(() -> lastUpdate() > first);
        assertNotNull(manager.profileStore.getProfile("acme-telecom"));
        assertEquals(2, addressBook().getJSONArray("profiles").length());
    }

    @Test
    public void callersOfAnUpdateHearOfItsEndAlsoWhenItFindsNothingOrFails() throws Exception {
        await(() -> lastUpdate() > 0);
        // without the CDN: a failing update request, then one refused as too early: null
        final List<Object> fetched = new CopyOnWriteArrayList<>();
        PreferencesHolder preferences = new PreferencesHolder(app);
        preferences.putBoolean("DMA_USE_PROFILES_FROM_CDN", false);
        server.handle("/phone.address2", ex -> ex.send(500, "text/plain", "down".getBytes()));
        manager.fetchProfile("no-such-company", collect(fetched));
        await(() -> fetched.size() == 1);
        manager.fetchProfile("no-such-company", collect(fetched));
        await(() -> fetched.size() == 2);
        assertEquals(1, server.requests("/phone.address2").size());

        // through the CDN list: a full update tells its caller what changed; a profile the list
        // does not name, or a failing list, gives null
        preferences.putBoolean("DMA_USE_PROFILES_FROM_CDN", true);
        final List<Object> updated = new CopyOnWriteArrayList<>();
        server.data.profiles.get("acme-telecom").put("version", 8);
        manager.updateAllProfiles(collect(updated), false);
        await(() -> updated.size() == 1);
        assertEquals("acme-telecom\n", updated.get(0));
        manager.fetchProfile("no-such-company", collect(fetched));
        await(() -> fetched.size() == 3);
        server.handle("/phone.address3", ex -> ex.send(500, "text/plain", "down".getBytes()));
        manager.fetchProfile("no-such-company", collect(fetched));
        await(() -> fetched.size() == 4);
        assertEquals(java.util.Arrays.asList(null, null, null, null), fetched);
    }

    private static <T> ITypedCallback<T> collect(final List<Object> results) {
        return new ITypedCallback<T>() {
            @Override
            public void onSucceed(T data) {
                results.add(data);
            }
        };
    }
}
