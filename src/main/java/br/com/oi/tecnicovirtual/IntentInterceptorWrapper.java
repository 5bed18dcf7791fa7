package br.com.oi.tecnicovirtual;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

/**
 * Context wrapper that records the intents passed to startActivity/startActivities
 * instead of launching them, so the caller can inspect the last requested intents.
 */
public class IntentInterceptorWrapper extends ContextWrapper {
    /**
     * Holds the intents of the latest start call; a null single intent resets it to null.
     */
    public Intent[] lastIntents;

    public IntentInterceptorWrapper(Context base) {
        super(base);
    }

    @Override
    public void startActivity(Intent intent) {
        lastIntents = (intent != null) ? new Intent[] { intent } : null;
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        lastIntents = (intent != null) ? new Intent[] { intent } : null;
    }

    @Override
    public void startActivities(Intent[] intents) {
        // The caller's array is kept as given, so later changes to it show up here.
        lastIntents = intents;
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        lastIntents = intents;
    }
}
