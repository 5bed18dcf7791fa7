/*
 * Stores and reports the call-intercepting and stopped flags in preferences, and saves custom
 * interception numbers. The three intercepting methods each read DMA_USE_OPT_FEATURE, defaulting
 * to FeatureFlags.useOptFeatureDefault. When it is true they hand the work and the listener to
 * OptController. Otherwise they read or write DMA_INTERCEPTING_STATE themselves and call the
 * listener before returning. The stopped flag is kept under its own key, so stopping and resuming
 * leave the intercepting choice as it was.
 */
package org.fenberex.dialmyapp.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.obfuscated.FeatureFlags;

public class DMAController {

    /**
     * In this class only onInterceptingChanged is called, with the value just read or written.
     */
    public interface OnOptStatusListener {
        void onInterceptingChanged(boolean isSuppressed);

        void onStatusError(int statusCode, String errorMessage);
    }

    /**
     * Every read in this class defaults to true, so intercepting counts as on until the key is
     * first written.
     */
    private static final String DMA_INTERCEPTING_STATE = "DMA_INTERCEPTING_STATE";
    /**
     * Defaults to false, so the component counts as running until stopDMA writes the key.
     */
    private static final String DMA_STOPPED_STATE = "DMA_STOPPED_STATE";

    /**
     * With the feature off, the listener is called synchronously with the stored value; an unset
     * key reports true.
     */
    public static void checkInterceptingState(Context context, OnOptStatusListener onOptStatusListener) {
        PreferencesHolder preferencesHolder = new PreferencesHolder(context);
        if (preferencesHolder.getBoolean("DMA_USE_OPT_FEATURE", FeatureFlags.useOptFeatureDefault)) {
            OptController.checkInterceptingState(context, onOptStatusListener);
        } else {
            onOptStatusListener.onInterceptingChanged(
                    preferencesHolder.getBoolean(DMA_INTERCEPTING_STATE, true));
        }
    }

    public static boolean getStoppedState(Context context) {
        return new PreferencesHolder(context).getBoolean(DMA_STOPPED_STATE, false);
    }

    public static boolean getStoredInterceptingState(Context context) {
        return new PreferencesHolder(context).getBoolean(DMA_INTERCEPTING_STATE, true);
    }

    /**
     * Writes only when the flag is set, so resuming a component that is already running touches no
     * preferences.
     */
    public static void resumeDMA(Context context) {
        boolean isDMAStopped = getStoppedState(context);
        if (isDMAStopped) {
            new PreferencesHolder(context).putBoolean(DMA_STOPPED_STATE, false);
        }
    }

    public static void resumeIntercepting(Context context,
                                          OnOptStatusListener onOptStatusListener) {
        PreferencesHolder preferencesHolder = new PreferencesHolder(context);
        if (preferencesHolder.getBoolean("DMA_USE_OPT_FEATURE", FeatureFlags.useOptFeatureDefault)) {
            OptController.resumeIntercepting(context, onOptStatusListener);
        } else {
            setStoredInterceptingState(preferencesHolder, true);
            onOptStatusListener.onInterceptingChanged(true);
        }
    }

    /**
     * Serialises the whole map into one JSON object mapping each key to Interceptor.toString(),
     * and overwrites INTERCEPTORS_MAP with it. It uses the AbstractCallReceiverPreferences file,
     * not the holder that stores the flags. Interceptor.parse reads each value back, and an empty
     * map stores "{}".
     */
    public static void setCustomInterceptionNumbers(Context context, Map<String, Interceptor> map) {
        PreferencesHolder holder = new PreferencesHolder(context.getSharedPreferences("AbstractCallReceiverPreferences", Context.MODE_PRIVATE));

        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, Interceptor> entry : map.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toString());
        }
        String json = new JSONObject(result).toString();

        holder.putString("INTERCEPTORS_MAP", json);
    }

    public static void setStoredInterceptingState(PreferencesHolder preferencesHolder, boolean isChecked) {
        preferencesHolder.putBoolean(DMA_INTERCEPTING_STATE, isChecked);
    }

    /**
     * Sets the stopped flag first, then cancels the two named wakeups.
     */
    public static void stopDMA(Context context) {
        new PreferencesHolder(context).putBoolean(DMA_STOPPED_STATE, true);
        BaseApplication.cancelWakeup("WellknownManager", context);
        BaseApplication.cancelWakeup("UserDataManager", context);
    }

    /**
     * Mirrors resumeIntercepting with false, calling the listener only after the flag is stored.
     */
    public static void stopIntercepting(Context context, OnOptStatusListener onOptStatusListener) {
        PreferencesHolder preferencesHolder = new PreferencesHolder(context);
        if (preferencesHolder.getBoolean("DMA_USE_OPT_FEATURE", FeatureFlags.useOptFeatureDefault)) {
            OptController.stopIntercepting(context, onOptStatusListener);
        } else {
            setStoredInterceptingState(preferencesHolder, false);
            onOptStatusListener.onInterceptingChanged(false);
        }
    }

}
