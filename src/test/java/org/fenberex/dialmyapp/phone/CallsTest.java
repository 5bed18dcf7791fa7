package org.fenberex.dialmyapp.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.time.Duration;
import java.util.Collections;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.activities.IncomingCallActivity;
import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.activities.OutgoingCallActivity;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.Interceptor;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.services.IncommingCallService;
import org.fenberex.dialmyapp.userdata.SIM;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.fenberex.dialmyapp.webview.R;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelecomManager;

import stubs.backend.BackendServer;

/**
 * Calls to and from company numbers, from the broadcast the system sends (through the manifest's
 * AppReceiver and the SDK's receivers) to the screen that opens, on numbers the backend stand-in
 * serves: +5521990000002 has an outgoing page only, +5521990000001 also an after-call page,
 * +5511980000010 an incoming page and a fall-back notification.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private Application app;
    private BackendServer server;
    private TelephonyManager telephony;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.setUp();
        server = SdkTestSupport.startBackend(app);
        RestClientConfiguration.setGAServerHost(server.host(), app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS);
        telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimCountryIso("br");
        shadowOf(telephony).setSimSerialNumber("8955170000000000001");
        shadowOf(telephony).setLine1Number("21990001234");
        assertNotNull(InjectingRef.getApplicationInstance(app));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void phoneState(String state, String number) {
        shadowOf(telephony).setCallState(TelephonyManager.EXTRA_STATE_IDLE.equals(state) ? TelephonyManager.CALL_STATE_IDLE
                : TelephonyManager.EXTRA_STATE_RINGING.equals(state) ? TelephonyManager.CALL_STATE_RINGING : TelephonyManager.CALL_STATE_OFFHOOK);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void dial(String number) {
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (its clock too: polls and delays are posted there) until an activity is started. */
    private Intent awaitStarted() throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) == null) {
            assertTrue("no activity started", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return started;
    }

    /** Runs the pending repeat start of StartActivityWorker and forgets what was started. */
    private void drainStarted() throws Exception {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    /** Lets lookups and polls finish, then tells that nothing was started. */
    private void assertNothingStarted() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void outgoingCallToCompanyOpensProfileScreenThroughWorker() throws Exception {
        dial("+5521990000002");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);

        Intent screen = awaitStarted();
        assertEquals(OutgoingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("+5521990000002", screen.getStringExtra("contact_point"));
        assertTrue(screen.getStringExtra("url").endsWith("profile=acme-telecom&phone=outgoing"));
        assertEquals("acme-telecom", screen.getStringExtra("profile json"));
        // no ActivityStarted from the screen within 1.8 s: the worker starts it once more
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(OutgoingCallActivity.class.getName(), awaitStarted().getComponent().getClassName());
        // the interception is reported, and pushes are ignored for a while
        SdkTestSupport.await(() -> server.hits().stream().anyMatch(hit -> hit.contains("call+interception") && hit.contains("5521990000002")));
        assertTrue(IntercommunicationHelper.isInIgnorePushPeriodAfterInterceptEvent(app));
    }

    @Test
    public void outgoingCallOpensNothingWithoutProfileOrInterception() throws Exception {
        dial("+5599990000000");
        SdkTestSupport.await(() -> !server.requests("/phone.check").isEmpty());
        assertNothingStarted();
        // a silent entry only reports calls, even with an outgoing page
        server.data.profiles.get("city-power").getJSONArray("phones").getJSONObject(0).put("silent-mode", true);
        dial("+5531970000100");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        SdkTestSupport.await(() -> server.requests("/phone.check").size() == 2);
        assertNothingStarted();

        DMAController.setStoredInterceptingState(new PreferencesHolder(app), false);
        dial("+5521990000002");
        DMAController.setStoredInterceptingState(new PreferencesHolder(app), true);
        DMAController.stopDMA(app);
        dial("+5521990000002");
        assertNothingStarted();
        assertEquals(2, server.requests("/phone.check").size());
    }

    @Test
    public void customInterceptionNumberStartsHostIntent() throws Exception {
        DMAController.setCustomInterceptionNumbers(app, Collections.singletonMap("+5521990000002",
                new Interceptor(new Intent("br.com.oi.tecnicovirtual.CUSTOM_CALL"), "custom")));
        dial("+55 21 99000-0002");

        assertEquals("br.com.oi.tecnicovirtual.CUSTOM_CALL", awaitStarted().getAction());
        assertNothingStarted();
        assertTrue(server.requests("/phone.check").isEmpty());
    }

    @Test
    public void incomingCallOpensIncomingScreenOrWatchesCall() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+5511980000010");
        Intent screen = awaitStarted();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getStringExtra("url").endsWith("profile=blue-bank&phone=incoming"));

        // an entry with an after-call page is watched until the call ends
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+5521990000001");
        final Intent[] watch = new Intent[1];
        SdkTestSupport.await(() -> {
            Intent service = watch[0] = shadowOf(app).getNextStartedService();
            return service != null && IncommingCallService.class.getName().equals(service.getComponent().getClassName());
        });
        // the SDK stopped before the watch starts: the service still goes foreground, then stops itself
        DMAController.stopDMA(app);
        IncommingCallService service = Robolectric.buildService(IncommingCallService.class, watch[0]).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void callEndOpensAfterCallPageAndCancelsDelayedStart() throws Exception {
        WakeUpServiceJob.scheduleOneTimeJobSafely("StartProfileIfCallInProgress_" + System.currentTimeMillis(), 60_000, 10_000L, new Bundle(), app);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+5521990000001");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+5521990000001");

        Intent page = awaitStarted();
        assertEquals(OutgoingCallActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("profile=acme-telecom&phone=after"));
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosByTag("one_time_start_StartProfileIfCallInProgress").get())
            assertEquals(WorkInfo.State.CANCELLED, work.getState());
        drainStarted();

        // a call that went off hook longer ago than the limit (15 s) gets no after-call page
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+5521990000001");
        app.getSharedPreferences("AbstractCallReceiverPreferences", 0).edit().putLong("dma_lastOffHookKey", System.currentTimeMillis() - 60_000).commit();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+5521990000001");
        assertNothingStarted();
    }

    @Test
    public void delayedProfileStartOpensOnlyDuringCall() throws Exception {
        server.data.profiles.get("city-power").getJSONArray("phones").getJSONObject(0).put("open-after-delay", 2);
        Intent load = new Intent(app, LoadProfileActivity.class).putExtra("phoneNumber", "+5531970000100").putExtra("state", 0);
        Robolectric.buildActivity(LoadProfileActivity.class, load).create();
        SdkTestSupport.await(() -> !WorkManager.getInstance(app).getWorkInfosByTag("one_time_start_StartProfileIfCallInProgress").get().isEmpty());
        // the call goes off hook while the start waits
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Intent screen = awaitStarted();
        assertEquals(OutgoingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("ignoreOpenAfterDelay", false));
        assertTrue(screen.getStringExtra("url").endsWith("profile=city-power&phone=outgoing"));
        drainStarted();

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Robolectric.buildActivity(LoadProfileActivity.class, load).create();
        assertNothingStarted();
    }

    @Test
    public void numberMatchedByOperatorCodeOpensOnlyNationWideEntriesAndTheScreenCloses() throws Exception {
        Intent load = new Intent(app, LoadProfileActivity.class).putExtra("phoneNumber", "+5531970000100").putExtra("state", 0)
                .putExtra("matchedWithOperatorCodeDDD", true);
        LoadProfileActivity screen = Robolectric.buildActivity(LoadProfileActivity.class, load).create().get();
        // closed on the answer, before its 2 s time-out
        SdkTestSupport.await(screen::isFinishing);
        assertNothingStarted();
    }

    @Test
    public void ownerNumberAndSimData() throws Exception {
        PreferencesHolder preferences = new PreferencesHolder(app);
        assertEquals("br", preferences.getString(SIM.SIM_COUNTRY_ISO));
        assertEquals("8955170000000000001", preferences.getString(SIM.SIM_SERIAL));
        SdkTestSupport.runDelayedStart();
        assertEquals("+5521990001234", InjectingRef.getManager(app).get(PhoneManager.class).getOwnNumber());
    }

    /** Robolectric's TelecomManager ends no call; this one counts the requests. */
    @Implements(TelecomManager.class)
    public static class ShadowEndingTelecomManager extends ShadowTelecomManager {
        static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    @Test
    @Config(shadows = ShadowEndingTelecomManager.class)
    public void profileScreenEndsCall() {
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        new PreferencesHolder(app).putBoolean("can_use_notification_listener", true);
        ShadowEndingTelecomManager.ended = 0;
        OutgoingCallActivity screen = Robolectric.buildActivity(OutgoingCallActivity.class, new Intent(app, OutgoingCallActivity.class)
                .putExtra("url", server.url("https", "/assets/lucy/standard.html?profile=acme-telecom")).putExtra("contact_point", "+5521990000002")).setup().get();

        screen.endCallButton.performClick();
        assertEquals(1, ShadowEndingTelecomManager.ended);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void xiaomiBackgroundStartRestrictionIsTold() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(10021, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        dial("+5511980000010");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);

        assertEquals(OutgoingCallActivity.class.getName(), awaitStarted().getComponent().getClassName());
        // on Xiaomi the fall-back is immediate: the screen as a full-screen notification, with the profile's texts
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        SdkTestSupport.await(() -> shadowOf(notifications).getNotification(PhoneUtils.NOTIFICATION_ID) != null);
        Notification page = shadowOf(notifications).getNotification(PhoneUtils.NOTIFICATION_ID);
        assertEquals("Blue Bank", shadowOf(page).getContentTitle());
        assertEquals("Tap to see your cards", shadowOf(page).getContentText());
        assertNotNull(page.fullScreenIntent);
        // no ActivityStarted within 2.5 s and the app-op denied: the user is told (the worker posts
        // that check just after the notification)
        SdkTestSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
            return shadowOf(notifications).getNotification(10021) != null;
        });
        assertEquals(app.getString(R.string.xiaomi_restriction_title), shadowOf(shadowOf(notifications).getNotification(10021)).getContentTitle());
    }
}
