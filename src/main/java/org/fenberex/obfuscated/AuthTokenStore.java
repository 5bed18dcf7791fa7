/*
 * Reads an auth token and its expiry time from a preferences store that getPreferences picks on
 * each call. On API 23 and up it opens an encrypted file keyed by the default master key. Below
 * that, or when opening the encrypted file throws, it uses the default preferences instead, so a
 * token is found only if it was written to the same store. The expiry is an epoch time in
 * milliseconds, compared against System.currentTimeMillis.
 */
package org.fenberex.obfuscated;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.fenberex.dialmyapp.app.BaseApplication;

public class AuthTokenStore {
    public static boolean isTokenValidFor(Context context, long timePeriod){
        SharedPreferences sp = getPreferences(context);
        long tokenValidUntil = sp.getLong("DMA_authTokenValidity", 0);
        // True only when more than timePeriod ms of validity remain. An expiry of now+60000 with
        // timePeriod 30000 gives 60000 > 30000, so true. A missing expiry reads as 0, so the
        // difference is negative and any non-negative timePeriod gives false.
        return tokenValidUntil - System.currentTimeMillis() > timePeriod;
    }
    public static String getAuthToken(Context context){
        SharedPreferences sp = getPreferences(context);
        return sp.getString("DMA_authToken", null);
    }
    public static long getAuthTokenValidity(Context context){
        SharedPreferences sp = getPreferences(context);
        return sp.getLong("DMA_authTokenValidity", 0);
    }
    public static boolean hasAuthToken(Context context){
        SharedPreferences sp = getPreferences(context);
        return !TextUtils.isEmpty(sp.getString("DMA_authToken", null));
    }

    public static SharedPreferences getPreferences(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                MasterKey masterKey
                        = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();

                SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                        context,
                        "DMA_secretSharedPrefs",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
                return sharedPreferences;
            } catch (GeneralSecurityException e) {
                BaseApplication.i("Exception in secured shared preferences="+e);
            } catch (IOException e) {
                BaseApplication.i("Exception in secured shared preferences="+e);
            }
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
