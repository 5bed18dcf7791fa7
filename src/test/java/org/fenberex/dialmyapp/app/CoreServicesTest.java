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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.util.preferences.QueuePrefs;
import org.fenberex.dialmyapp.webview.R;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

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

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fileLoggingWritesItsLinesWithinTheSizeAndIsSwitchedOff() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        File log = new File(app.getFilesDir(), "dma.log");
        try {
            Files.write(log.toPath(), "stale\n".getBytes(StandardCharsets.UTF_8));
            BaseApplication.enableFileLogging(sdk, 1000);
            assertTrue(sdk.getPreferences().getBoolean("debug_log_activated", false));
            assertSame(sdk, Thread.getDefaultUncaughtExceptionHandler());
            assertFalse(read(log).contains("stale"));   // the first activation empties the file

            IllegalStateException failure = new IllegalStateException("broken");
            failure.setStackTrace(new StackTraceElement[] {new StackTraceElement("Caller", "run", "Caller.java", 7)});
            BaseApplication.i("first line");
            BaseApplication.e("failed", failure);
            String text = read(log);
            assertTrue(text, text.contains("first line\n"));
            assertTrue(text, text.contains("failed\njava.lang.IllegalStateException: broken\n\tat Caller.run(Caller.java:7)\n"));

            for (int n = 0; n < 50; n++) BaseApplication.w("line " + n);
            assertTrue(log.length() <= 1000);
            assertTrue(read(log).endsWith("line 49\n"));
            assertFalse(read(log).contains("first line"));

            BaseApplication.disableFileLogging(sdk);
            assertFalse(sdk.getPreferences().getBoolean("debug_log_activated", true));
            assertNull(Thread.getDefaultUncaughtExceptionHandler());
            BaseApplication.i("after");
            assertFalse(read(log).contains("after"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void loggedTextIsSentOnlyWithFileLogging() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        BackendServer server = SdkTestSupport.startBackend(app);
        try {
            BaseApplication.sendLogsThroughHttp(sdk);   // file logging off: nothing to send
            BaseApplication.enableFileLogging(sdk, 100_000);
            BaseApplication.i("call intercepted");
            BaseApplication.sendLogsThroughHttp(sdk);
            await(() -> !server.posted("/phone.logs").isEmpty());
            JSONObject posted = new JSONObject(server.posted("/phone.logs").get(0));
            assertEquals(sdk.getDmaDeviceId(), posted.getString("device"));
            assertTrue(posted.getString("logs").contains("call intercepted"));
            assertEquals(1, server.requests("/phone.logs").size());
        } finally {
            BaseApplication.disableFileLogging(sdk);
            Thread.setDefaultUncaughtExceptionHandler(previous);
            server.close();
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
