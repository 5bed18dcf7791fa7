package org.fenberex.dialmyapp.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * A persistent first-in first-out queue of strings, one preferences file per name.
 */
public class QueuePrefs {
    private static final String KEY = "queue";
    private final SharedPreferences preferences;

    public QueuePrefs(BaseApplication application, String name) {
        preferences = application.getSharedPreferences("QueuePrefs_" + name, Context.MODE_PRIVATE);
    }

    public synchronized void put(String value) {
        List<String> all = getAll();
        all.add(value);
        save(all);
    }

    /**
     * The head, or null when the queue is empty.
     */
    public synchronized String get() {
        List<String> all = getAll();
        return all.isEmpty() ? null : all.get(0);
    }

    public synchronized void remove() {
        remove(1);
    }

    /**
     * Drops the first count entries (all of them when there are fewer).
     */
    public synchronized void remove(int count) {
        List<String> all = getAll();
        save(new ArrayList<>(all.subList(Math.min(count, all.size()), all.size())));
    }

    public synchronized List<String> getAll() {
        List<String> all = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++)
                all.add(array.getString(i));
        } catch (JSONException e) {
            BaseApplication.e("QueuePrefs: unreadable queue dropped", e);
        }
        return all;
    }

    private void save(List<String> all) {
        preferences.edit().putString(KEY, new JSONArray(all).toString()).commit();
    }
}
