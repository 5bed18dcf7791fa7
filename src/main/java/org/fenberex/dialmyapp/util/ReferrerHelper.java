package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Reads the install referrer from Google Play once and keeps it in the library preferences.
 */
public class ReferrerHelper {
    public static final String REFERRER_KEY = "DMA_INSTALL_REFERRER";
    public static final String REFERRER_EXTRACTED_KEY = "DMA_INSTALL_REFERRER_EXTRACTED";

    public static void extractReferrer(Context context) {
        final PreferencesHolder preferences = new PreferencesHolder(context);
        if (preferences.getBoolean(REFERRER_EXTRACTED_KEY, false))
            return;
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context.getApplicationContext()).build();
        try {
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    try {
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            ReferrerDetails details = client.getInstallReferrer();
                            preferences.putString(REFERRER_KEY, details.getInstallReferrer());
                            preferences.putBoolean(REFERRER_EXTRACTED_KEY, true);
                            BaseApplication.i("install referrer: " + details.getInstallReferrer());
                        } else if (responseCode == InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                            preferences.putBoolean(REFERRER_EXTRACTED_KEY, true);
                        } else {
                            BaseApplication.i("install referrer unavailable: " + responseCode);
                        }
                    } catch (RemoteException e) {
                        BaseApplication.i("install referrer failed: " + e);
                    } finally {
                        client.endConnection();
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (Throwable t) {
            BaseApplication.i("install referrer failed: " + t);
        }
    }
}
