package org.fenberex.dialmyapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.configuration.ConfigurationDefault;
import org.fenberex.dialmyapp.netconnection.OkHttpClient;
import org.fenberex.obfuscated.RequestClient;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;
import stubs.backend.BackendTls;

/**
 * Test support for the SDK, shared by the SDK's tests.
 *
 * WorkManager: in the app, androidx.startup's InitializationProvider (from the library manifests)
 * initialises WorkManager with a default Configuration before Application.onCreate. Robolectric
 * reads no library manifest, so setUp() gives each test the same default Configuration on a
 * fresh in-memory database (WorkManager keeps a process-wide instance that would otherwise leak
 * from one test to the next).
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /**
     * The manifest application (MainApplication) with its own WorkManager and every backend host
     * on a closed loopback port.
     */
    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        initWorkManager(app);
        RestClientConfiguration.setAPIServerHost("127.0.0.1:1", app);
        RestClientConfiguration.setGAServerHost("127.0.0.1:1", app);
        RestClientConfiguration.setStorageServerHost("127.0.0.1:1", app);
        return app;
    }

    /**
     * Starts the backend stand-in on a free port with its certificate trusted and points the API
     * host at it; the SDK's HTTP clients are made anew, so they trust it too.
     */
    public static BackendServer startBackend(Application app) throws Exception {
        BackendTls.trustItsCertificate();
        BackendServer server = BackendServer.start(0);
        RestClientConfiguration.setAPIServerHost(server.host(), app);
        OkHttpClient.instance = null;
        RequestClient.instance = null;
        return server;
    }

    /**
     * Gives the started SDK a configuration that filters the owner's phone numbers.
     */
    public static BaseApplication filterOwnerNumbers(Application app) throws Exception {
        BaseApplication application = InjectingRef.getApplicationInstance(app);
        Field configuration = BaseApplication.class.getDeclaredField("configuration");
        configuration.setAccessible(true);
        configuration.set(application, new ConfigurationDefault() {
            @Override
            public boolean shouldFilterUserPhoneNumber() {
                return true;
            }
        });
        return application;
    }

    public static WorkManager initWorkManager(Context context) {
        Configuration configuration = new Configuration.Builder().setMinimumLoggingLevel(Log.INFO)
                .setDefaultProcessName(context.getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context.getApplicationContext(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        return WorkManager.getInstance(context);
    }

    /**
     * Lets the start MainApplication scheduled run: the main looper passes the 10 s delay.
     */
    public static void runDelayedStart() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    /**
     * Polls until the condition holds, running the main looper meanwhile (work and callbacks
     * are posted there); fails after 30 s.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
