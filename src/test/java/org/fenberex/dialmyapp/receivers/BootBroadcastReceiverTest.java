package org.fenberex.dialmyapp.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.activities.AskPermissionActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import sdk.core.internal.config.SdkFlags;

@RunWith(RobolectricTestRunner.class)
public class BootBroadcastReceiverTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = SdkTestSupport.setUp();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    @After
    public void tearDown() {
        SdkFlags.delayPermissionRequest = true;
    }

    @Test
    public void afterBootThePhonePermissionIsAskedForTwoMinutesLater() {
        long now = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.getTriggerAtMs() >= now + 120000);
        Intent prompt = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AskPermissionActivity.class.getName(), prompt.getComponent().getClassName());
        // Android 12+ refuses a PendingIntent without a mutability flag
        assertTrue((shadowOf(alarm.operation).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
    }

    @Test
    public void thePromptStartsAtOnceWhenNotDelayedAndNeverWithThePermission() {
        SdkFlags.delayPermissionRequest = false;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(AskPermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
