package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Base for named application components. Subclasses that receive intents must override
 * handleIntent, or it throws UnsupportedOperationException.
 */
public class Subsystem extends AppAware {
    public static final String FIRST_LAUNCH = "firstLaunch";

    public Subsystem(final Context application, final String name) {
        super(application, name);
    }

    public void handleIntent(final Intent intent) {
        throw new UnsupportedOperationException();
    }

    public boolean checkIfNewWakeupSetup(){
        return false;
    }

    /**
     * Hands handleIntent to execute instead of calling it on the caller's stack.
     */
    public void handleIntentAsync(final Intent intent) {
        this.execute(new Runnable() {
            public void run() {
                handleIntent(intent);
            }
        });
    }

    public void onMessage(final JSONObject message) {
        e("Unexpected Message:\t" + message.toString());
    }

    public void localBroadcast(final Intent intent) {
        application.localBroadcast(intent);
    }

    public void debugBroadcast(final String... actions) {
        application.debugBroadcast(actions);
    }

    public void configure() {
        i("configure");
    }

    public void postConfigure() {
        i("postConfigure");
    }

    public void onStartup() {
        i("onStartup");
    }

    /**
     * Reads true until setFirstLaunch stores a value. The key is not prefixed with the subsystem
     * name.
     */
    public boolean isFirstLaunch() {
        return preferences.getBoolean(FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(final boolean firstLaunch) {
        preferences.putBoolean(FIRST_LAUNCH, firstLaunch);
    }

    /**
     * Field initializers run after the superclass constructor. Code running inside that
     * constructor would see this field as null.
     */
    protected final PreferencesHolder preferences = application.preferences;

    /**
     * Wakeups are keyed by this subsystem's name.
     */
    public void scheduleWakeupOnce(final long when, final Bundle data) {
        application.scheduleWakeupOnce(name, when, data);
    }

    public void scheduleRepeatingWakeup(final long timemillis, final long delta, final Bundle data) {
        application.scheduleRepeatingWakeup(name, timemillis, delta, data);
    }
}
