package org.fenberex.dialmyapp.messages;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.fenberex.dialmyapp.app.Subsystem;

/**
 * The profiles' messages, kept per profile key in the library preferences: each message has an
 * "id", "title", "body", "time" and "read" flag. Listeners hear of every change.
 */
public class MessageManager extends Subsystem {
    private static final String MESSAGES_KEY = "MessageManager_messages";
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    public MessageManager(Context context) {
        super(context, "MessageManager");
    }

    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addListener(MessageListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }

    private JSONObject load() {
        try {
            return new JSONObject(preferences.getString(MESSAGES_KEY, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private JSONArray messagesOf(JSONObject all, String profileKey) {
        JSONArray messages = all.optJSONArray(profileKey);
        return messages != null ? messages : new JSONArray();
    }

    private static int unreadCount(JSONArray messages) {
        int count = 0;
        for (int i = 0; i < messages.length(); i++) {
            if (!messages.optJSONObject(i).optBoolean("read"))
                count++;
        }
        return count;
    }

    /**
     * Adds the profile's messages and their unread count to the profile JSON.
     */
    public synchronized JSONObject putMessages(JSONObject profileJson, String profileKey) throws JSONException {
        JSONArray messages = messagesOf(load(), profileKey);
        profileJson.put("messages", messages);
        profileJson.put("unread", unreadCount(messages));
        return profileJson;
    }

    public synchronized Object putUnreadCount(JSONObject json, String profileKey) throws JSONException {
        return json.put("unread", unreadCount(messagesOf(load(), profileKey)));
    }

    /**
     * Removes one message.
     */
    public synchronized void updateUnreadCount(String profileKey, int messageId) {
        JSONObject all = load();
        JSONArray messages = messagesOf(all, profileKey);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            if (messages.optJSONObject(i).optInt("id") != messageId)
                kept.put(messages.optJSONObject(i));
        }
        save(all, profileKey, kept);
        for (MessageListener listener : listeners)
            listener.onUnreadCountChanged(profileKey, messageId);
    }

    /**
     * Removes all messages of the profile.
     */
    public synchronized void markRead(String profileKey) {
        JSONObject all = load();
        all.remove(profileKey);
        preferences.putString(MESSAGES_KEY, all.toString());
        for (MessageListener listener : listeners)
            listener.onProfileRead(profileKey);
    }

    public synchronized void updateUnread(String profileKey, int messageId, boolean read) {
        JSONObject all = load();
        JSONArray messages = messagesOf(all, profileKey);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message.optInt("id") == messageId)
                put(message, "read", read);
        }
        save(all, profileKey, messages);
        for (MessageListener listener : listeners)
            listener.onUnreadFlagChanged(profileKey, messageId, read);
    }

    /**
     * Adds a message the user wrote (chat); it counts as read.
     */
    public synchronized void addLocalMessage(String profileKey, String title, String body) {
        JSONObject all = load();
        JSONArray messages = messagesOf(all, profileKey);
        int id = 1;
        for (int i = 0; i < messages.length(); i++)
            id = Math.max(id, messages.optJSONObject(i).optInt("id") + 1);
        JSONObject message = new JSONObject();
        put(message, "id", id);
        put(message, "profile", profileKey);
        put(message, "title", title);
        put(message, "body", body);
        put(message, "time", System.currentTimeMillis());
        put(message, "local", true);
        put(message, "read", true);
        messages.put(message);
        save(all, profileKey, messages);
        for (MessageListener listener : listeners)
            listener.onMessageAdded(message);
    }

    public synchronized void markProfileRead(String profileKey) {
        JSONObject all = load();
        JSONArray messages = messagesOf(all, profileKey);
        for (int i = 0; i < messages.length(); i++)
            put(messages.optJSONObject(i), "read", true);
        save(all, profileKey, messages);
        for (MessageListener listener : listeners)
            listener.onProfileChanged(profileKey);
    }

    private void save(JSONObject all, String profileKey, JSONArray messages) {
        put(all, profileKey, messages);
        preferences.putString(MESSAGES_KEY, all.toString());
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Hears of message changes; every method does nothing unless overridden.
     */
    public static class MessageListener {
        public void onProfileRead(String profileKey) {
        }

        public void onUnreadFlagChanged(String profileKey, int messageId, boolean read) {
        }

        public void onUnreadCountChanged(String profileKey, int messageId) {
        }

        public void onProfileChanged(String profileKey) {
        }

        public void onMessageAdded(JSONObject message) {
        }
    }
}
