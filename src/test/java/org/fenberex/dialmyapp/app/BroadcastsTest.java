package org.fenberex.dialmyapp.app;

import static org.fenberex.dialmyapp.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {
    private Application app;
    private final List<String> finished = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = SdkTestSupport.setUp();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onFinished(SubsystemFinishedEvent event) {
        finished.add(event.getSubsystemName());
    }

    @Test
    public void connectivityChangeMakesTheReportersTryToReport() throws Exception {
        InjectingRef.getApplicationInstance(app);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // GAManager has nothing queued: it tries, sends nothing and says it finished
        await(() -> finished.contains("GAManager"));
    }

    @Test
    public void anotherSdkAppIsAnsweredWithThisAppsCapabilities() throws Exception {
        BaseApplication application = InjectingRef.getApplicationInstance(app);
        application.get(OnAirManager.class).setOnAir(true);
        Bundle other = new Bundle();
        other.putString("package", "com.example.othersdk");
        other.putInt("auto-version", 7);
        final Bundle[] answer = new Bundle[1];
        app.sendOrderedBroadcast(new Intent("org.fenberex.dialmyapp.DISCOVERY").putExtra("package", other), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        answer[0] = getResultExtras(true);
                    }
                }, null, 0, null, null);

        await(() -> answer[0] != null);
        Bundle ours = answer[0].getBundle(app.getPackageName());
        assertNotNull(answer[0].keySet().toString(), ours);
        assertEquals(app.getPackageName(), ours.getString("package"));
        assertTrue(ours.getBoolean("onAir"));
    }
}
