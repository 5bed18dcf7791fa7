package org.fenberex.dialmyapp.app;

import static org.fenberex.dialmyapp.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.util.preferences.QueuePrefs;
import org.fenberex.dialmyapp.webview.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest {
    private Application app;
    private BaseApplication sdk;

    @Before
    public void setUp() {
        app = SdkTestSupport.setUp();
        sdk = InjectingRef.getApplicationInstance(app);
    }

    @Test
    public void discoveryKnowsTheAppVersionAndOnAirTellsItsListenersOnce() throws Exception {
        final DiscoveryManager discovery = sdk.get(DiscoveryManager.class);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        await(() -> discovery.packageInfo != null);
        assertEquals(info.versionName, discovery.getVersionName());
        assertEquals(info.versionCode, discovery.getVersionCode());
        assertEquals(33, discovery.getTargetSdkVersion());

        OnAirManager onAir = sdk.get(OnAirManager.class);
        final AtomicInteger calls = new AtomicInteger();
        onAir.listeners.add(calls::incrementAndGet);
        onAir.setOnAir(true);
        onAir.setOnAir(true);
        assertEquals(1, calls.get());
        assertTrue(sdk.getPreferences().getBoolean("onAir", false));
        assertTrue(discovery.buildBundle().getBoolean("onAir"));
    }

    @Test
    public void sharedExecutorRunsTasksOffAndOnTheMainThread() throws Exception {
        final AtomicReference<Thread> background = new AtomicReference<>();
        final AtomicReference<Thread> ui = new AtomicReference<>();
        sdk.executeDelayed(() -> background.set(Thread.currentThread()), 10, TimeUnit.MILLISECONDS);
        sdk.runOnUiThread(() -> ui.set(Thread.currentThread()));
        await(() -> background.get() != null && ui.get() != null);
        assertTrue(background.get().getName().startsWith("SharedExecutor #"));
        assertSame(Looper.getMainLooper().getThread(), ui.get());
        await(() -> sdk.getSharedExecutor().taskCount.get() == 0);
    }

    @Test
    public void fileLoggingIsSwitchedOnAndOff() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            BaseApplication.enableFileLogging(sdk, 1000);
            assertTrue(sdk.getPreferences().getBoolean("debug_log_activated", false));
            assertSame(sdk, Thread.getDefaultUncaughtExceptionHandler());
            BaseApplication.disableFileLogging(sdk);
            assertFalse(sdk.getPreferences().getBoolean("debug_log_activated", true));
            assertNull(Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void launcherShortcutsAreAskedForOnlyWithThePermission() {
        Intent target = new Intent(Intent.ACTION_VIEW).setClassName(app, "br.com.oi.tecnicovirtual.MainActivity");
        sdk.createShortcut("Profile", R.drawable.dma_dialmyapp_ic_launcher, target);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        shadowOf(app).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT", "com.android.launcher.permission.UNINSTALL_SHORTCUT");
        sdk.createShortcut("Profile", R.drawable.dma_dialmyapp_ic_launcher, target);
        sdk.removeShortcut("Profile", target);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
        assertEquals("Profile", sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(target.getComponent(), ((Intent) sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent());
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", sent.get(1).getAction());
    }

    @Test
    public void analyticsReportsAreQueuedUntilSent() {
        GAManager.reportEvent(sdk, "Call", "open profile", "Company", "", "");
        GAManager.reportEventWithTid(sdk, "Call", "dropped", "", "", "", "");
        GAManager.reportNativeEvent(sdk, "rest_client_error", "no native tracking id: dropped");

        List<String> queued = new QueuePrefs(sdk, "GAManager").getAll();
        assertEquals(queued.toString(), 1, queued.size());
        String hit = queued.get(0);
        assertTrue(hit, hit.contains("t=event") && hit.contains("ec=Call") && hit.contains("ea=open+profile") && hit.contains("el=Company"));
        assertTrue(hit, hit.contains("cid=" + sdk.getDmaDeviceId()));
    }
}
