package br.com.oi.tecnicovirtual;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The data notifications received through the push library, one row each.
 */
public class DataNotificationRepository extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "data_notifications.db";
    static final String TABLE = "notifications";

    public DataNotificationRepository(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, title TEXT, paragraph TEXT, link TEXT, "
                + "buttonText TEXT, buttonAction TEXT, iconPath TEXT, products TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Whether a row has the value in the column. */
    public boolean isDataAlreadyExists(String column, String value, SQLiteDatabase db) {
        try (Cursor cursor = db.query(TABLE, new String[]{column}, column + " = ?", new String[]{value}, null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    public void saveNotification(NotificationDAO notification, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("id", notification.id);
        values.put("title", notification.title);
        values.put("paragraph", notification.paragraph);
        values.put("link", notification.link);
        values.put("buttonText", notification.buttonText);
        values.put("buttonAction", notification.buttonAction);
        values.put("iconPath", notification.iconPath);
        values.put("products", notification.products);
        db.insert(TABLE, null, values);
    }
}
