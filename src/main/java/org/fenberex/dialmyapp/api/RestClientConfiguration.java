/*
 * Reads and writes the server host names the client uses, each under its own preference key with a
 * built-in default. Overloads take either a Context, which builds a new PreferencesHolder on every
 * call, or an existing holder. The suffix variants check a per-suffix key first, then fall back to
 * the plain key, then to the default.
 */
package org.fenberex.dialmyapp.api;

import android.content.Context;

import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class RestClientConfiguration {
	
	/**
	 * Preference keys; the suffix overloads append their suffix to these, so each suffix gets a
	 * separate key.
	 */
	final private static String API_SERVER_HOST = "dma_api_server_host";
    final private static String GA_SERVER_HOST = "dma_ga_server_host";
    final private static String CDN_SERVER_HOST = "dma_cdn_server_host";
    final private static String END_CALL_IVR_SERVER_HOST = "dma_end_call_ivr_server_host";

	/**
	 * Defaults returned while the matching key has never been written.
	 */
	final private static String APIServerHostDefault = "rest.example";
    final private static String GAServerHostDefault = "stats.example";
    final private static String StorageServerHostDefault = "storage.example";
    final private static String EndCallServerHostDefault = "endcall.example";


    public static String getAPIServerHost(Context context) {
		return new PreferencesHolder(context).getString(API_SERVER_HOST, APIServerHostDefault);
	}
	
    public static String getGAServerHost(Context context) {
		return new PreferencesHolder(context).getString(GA_SERVER_HOST, GAServerHostDefault);
	}

	public static String getIVREndCallServerHost(Context context) {
		return new PreferencesHolder(context).getString(END_CALL_IVR_SERVER_HOST, EndCallServerHostDefault);
	}

    public static String getStorageServerHost(Context context) {
		return new PreferencesHolder(context).getString(CDN_SERVER_HOST, StorageServerHostDefault);
	}
	
	/**
	 * Overwrites the stored host. Later getters without a suffix return it, and suffix getters
	 * return it only when no suffixed key exists.
	 */
	public static void setAPIServerHost(String host, Context context) {
		new PreferencesHolder(context).putString(API_SERVER_HOST, host);
	}
	
	public static void setGAServerHost(String host, Context context) {
		new PreferencesHolder(context).putString(GA_SERVER_HOST, host);
	}
	
    public static void setStorageServerHost(String host, Context context) {
		new PreferencesHolder(context).putString(CDN_SERVER_HOST, host);
	}

    public static String getAPIServerHost(PreferencesHolder preferencesHolder){
        return preferencesHolder.getString(API_SERVER_HOST, APIServerHostDefault);
    }

    /**
     * Two-step lookup: with suffix "_eu" it returns dma_ga_server_host_eu if stored, else
     * dma_ga_server_host, else the default. The fallback value is read on every call, even when
     * the suffixed key exists. The storage and API suffix overloads below work the same way.
     */
    public static String getGAServerHost(Context context, String suffix){
        PreferencesHolder preferencesHolder = new PreferencesHolder(context);
        return preferencesHolder.getString(GA_SERVER_HOST + suffix, preferencesHolder.getString(GA_SERVER_HOST, GAServerHostDefault));
    }

    public static String getIVREndCallServerHost(PreferencesHolder preferencesHolder){
        return preferencesHolder.getString(END_CALL_IVR_SERVER_HOST, EndCallServerHostDefault);
    }

    public static String getStorageServerHost(Context context, String suffix){
        PreferencesHolder preferencesHolder = new PreferencesHolder(context);
        return preferencesHolder.getString(CDN_SERVER_HOST + suffix, preferencesHolder.getString(CDN_SERVER_HOST, StorageServerHostDefault));
    }

    public static String getAPIServerHost(PreferencesHolder preferencesHolder, String suffix) {
        return preferencesHolder.getString(API_SERVER_HOST + suffix, preferencesHolder.getString(API_SERVER_HOST, APIServerHostDefault));
    }

}
