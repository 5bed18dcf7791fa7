/*
 * Handles incoming OneSignal pushes by storing each new data notification in a local SQLite
 * repository and deciding whether OneSignal should still show it. The payload's additional data
 * must carry "silent", "title" and "text" keys, or the push is left for OneSignal to show as
 * usual. A new notification id is saved and the launcher badge is set. The return value, which
 * OneSignal reads as "stop display", is the payload's silent flag for new ids and always true for
 * ids already stored.
 */
package br.com.oi.tecnicovirtual;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class NotificationInterceptor extends NotificationExtenderService {
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        try {
            JSONObject dataJson = receivedResult.payload.additionalData;
            if (dataJson == null){
                return false;
            }
            Context context = getBaseContext();
            NotificationDAO notification = new NotificationDAO(receivedResult);
            // Checked after the NotificationDAO is built, so a push without the three keys still
            // creates the DAO but is never written to the database.
            if (!isValidDataNotification(dataJson)){
                return false;
            }
            // getBoolean throws if "silent" is not a boolean, and the catch below then lets
            // OneSignal display the push.
            boolean isSilent = dataJson.getBoolean("silent");
            DataNotificationRepository notificationRepository = new DataNotificationRepository(context);
            SQLiteDatabase db = notificationRepository.getWritableDatabase();
            // Deduplication is by the notification id column, so a repeated delivery of the same
            // id is hidden and never saved twice.
            if (!notificationRepository.isDataAlreadyExists("id", notification.id, db)) {
                notificationRepository.saveNotification(notification, db);
                if (ShortcutBadger.isBadgeCounterSupported(context)) {
                    // Sets the badge to 1 rather than incrementing it, so several new
                    // notifications still show a count of 1.
                    ShortcutBadger.applyCountOrThrow(context, 1);
                }
                return isSilent;
            } else {
                return true;
            }
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
    public boolean isValidDataNotification(JSONObject dataJson){
        return dataJson.has("silent") && dataJson.has("title") && dataJson.has("text");
    }
}
