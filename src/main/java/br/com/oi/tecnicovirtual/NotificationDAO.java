package br.com.oi.tecnicovirtual;

import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONObject;

class NotificationDAO {

    /**
     * Plain data holder; every field is a String and starts null.
     */
    String id;
    String title;
    String paragraph;
    String link;
    String buttonText;
    String buttonAction;
    String iconPath;
    String products;

    /**
     * Fills the fields from the notification's data: keys "id", "title", "text" (paragraph),
     * "link", "buttonText", "buttonAction", "icon" (iconPath) and "products"; a missing key
     * leaves its field null.
     */
    NotificationDAO(OSNotificationReceivedResult receivedResult) {
        JSONObject data = receivedResult.payload.additionalData;
        if (data == null) {
            return;
        }
        id = value(data, "id");
        title = value(data, "title");
        paragraph = value(data, "text");
        link = value(data, "link");
        buttonText = value(data, "buttonText");
        buttonAction = value(data, "buttonAction");
        iconPath = value(data, "icon");
        products = value(data, "products");
    }

    private static String value(JSONObject data, String key) {
        Object value = data.opt(key);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }
}
