package org.fenberex.obfuscated;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * TLS with a client certificate: the PKCS#12 key store named by the preference
 * "dma_client_cert_file" (password "dma_client_cert_password") supplies the client key; servers are
 * checked against the platform's trusted certificates. Without a configured, readable key store
 * the result is null and the caller keeps the platform default.
 */
public class ClientCertSslFactory {
    public static Pair<SSLSocketFactory, TrustManager[]> createSslContext(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String path = prefs.getString("dma_client_cert_file", "");
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        char[] password = prefs.getString("dma_client_cert_password", "").toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), trustManagers, null);
            return Pair.create(sslContext.getSocketFactory(), trustManagers);
        } catch (Exception e) {
            BaseApplication.e("client certificate not usable: " + e.getMessage(), e);
            return null;
        }
    }
}
