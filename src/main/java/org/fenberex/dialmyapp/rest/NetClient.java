/*
 * Abstract base for the app's REST clients. It gives subclasses shared pieces: stored upload
 * credentials, a client-certificate SSL setup, a User-Agent string built from configuration,
 * version and device data, and error logging that also reports an analytics event. Subclasses
 * supply the actual sync and async request execution, and baseUri is never set in this class.
 */
package org.fenberex.dialmyapp.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Pair;

import java.net.URI;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoverableSubsystem;
import org.fenberex.dialmyapp.app.DiscoveryManager;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.obfuscated.ApiRequest;
import org.fenberex.obfuscated.ClientCertSslFactory;
import org.fenberex.obfuscated.DeviceIdentity;
import org.fenberex.obfuscated.HttpResponse;
import org.fenberex.obfuscated.ResponseCallback;

public abstract class NetClient extends DiscoverableSubsystem
{

    public DiscoveryManager discoveryManager;
    public URI baseUri;

    public NetClient(Context context, String name) {
        super(context, name);
    }

    /**
     * Reads both values from the default shared preferences and returns "" for any that was never
     * stored.
     */
    public Pair<String, String> getCredentials() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        String user = prefs.getString("dma_user_for_send_file", "");
        String pwd = prefs.getString("dma_pwd_to_send_file", "");
        return Pair.create(user, pwd);
    }


    /**
     * Returns the SSL socket factory together with the trust managers the factory helper builds
     * for the application.
     */
    public Pair<SSLSocketFactory, TrustManager[]> getSslFactoryAndTrust() {
        return ClientCertSslFactory.createSslContext(application);
    }

    public String getUserAgent()
    {
        IConfiguration config = application.getConfiguration();
        // With no configuration the prefix and its dot are left out, so the string starts at
        // "DMA/".
        String ua = config == null? "" : (config.getUserAgentStringPrefix(application) + ".");
        // For version name N, code C and config prefix P, the result reads "P.DMA/N:C (Linux; U;
        // Android <release>; <model> Build/<id>) <device key>; dmaPackage <package>".
        ua += "DMA/" + discoveryManager.getVersionName() + ":" + discoveryManager.getVersionCode() + " (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ") " + DeviceIdentity.getDeviceKey(application)+"; dmaPackage " + BaseApplication.getPackageForNetwork(application);
        // Logs the full string on every call.
        i("UserAgent="+ua);
        return ua;
    }

    @Override
    public void e(String msg, Throwable e) {
        // Logs through the base class first, then sends only the message to analytics as
        // "rest_client_error"; the throwable is not passed on.
        super.e(msg, e);
        GAManager.reportNativeEvent(application, "rest_client_error", msg);
    }

    @Override
    public void e(String msg) {
        super.e(msg);
        GAManager.reportNativeEvent(application, "rest_client_error", msg);
    }

    public URI getBaseUri() {
        return baseUri;
    }

    /**
     * The blocking variant, which gives back the response or throws; executeAsync reports through
     * the callback instead.
     */
    public abstract HttpResponse executeOrThrow(ApiRequest apiRequest) throws Exception;

    public abstract void executeAsync(ApiRequest apiRequest, ResponseCallback callback);
}
