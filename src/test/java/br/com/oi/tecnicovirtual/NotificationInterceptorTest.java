package br.com.oi.tecnicovirtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;

import com.onesignal.NotificationExtenderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationInterceptorTest {

    private static boolean deliver(String data) {
        Intent intent = new Intent("com.onesignal.NotificationExtender")
                .putExtra(NotificationExtenderService.EXTRA_ADDITIONAL_DATA, data);
        NotificationInterceptor service = Robolectric.buildIntentService(NotificationInterceptor.class, intent).create().get();
        service.onHandleIntent(intent);
        return service.wasDisplayed();
    }

    private static long storedRows(Application app) {
        return DatabaseUtils.queryNumEntries(new DataNotificationRepository(app).getReadableDatabase(), "notifications");
    }

    @Test
    public void dataNotificationIsStoredOnceAndSetsTheBadge() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        String data = "{\"id\":\"n1\",\"silent\":false,\"title\":\"Visita\",\"text\":\"Técnico a caminho\",\"link\":\"https://app.example/os\"}";
        assertTrue(deliver(data));
        assertEquals(1, storedRows(app));
        Intent badge = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(1, badge.getIntExtra("badge_count", 0));

        assertFalse("the same id again is not shown", deliver(data));
        assertEquals(1, storedRows(app));

        assertFalse(deliver("{\"id\":\"n2\",\"silent\":true,\"title\":\"t\",\"text\":\"x\"}"));
        assertEquals(2, storedRows(app));

        assertTrue("without silent/title/text it is shown", deliver("{\"id\":\"n3\",\"title\":\"t\"}"));
        assertEquals(2, storedRows(app));
    }
}
