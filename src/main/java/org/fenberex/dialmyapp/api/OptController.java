package org.fenberex.dialmyapp.api;

import android.content.Context;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * The intercepting state when the opt feature is on: the user's choice is kept as the SDK's
 * stored intercepting state and reported to the listener.
 */
public class OptController {
    public static void checkInterceptingState(Context context, DMAController.OnOptStatusListener listener) {
        listener.onInterceptingChanged(DMAController.getStoredInterceptingState(context));
    }

    public static void resumeIntercepting(Context context, DMAController.OnOptStatusListener listener) {
        DMAController.setStoredInterceptingState(new PreferencesHolder(context), true);
        listener.onInterceptingChanged(true);
    }

    public static void stopIntercepting(Context context, DMAController.OnOptStatusListener listener) {
        DMAController.setStoredInterceptingState(new PreferencesHolder(context), false);
        listener.onInterceptingChanged(false);
    }
}
