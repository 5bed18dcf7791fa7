package org.fenberex.dialmyapp.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.obfuscated.ReceiverContext;

public class DiscoveryManager extends ReceivingSubsystem implements Receiver {
    public PackageManager packageManager = null;
    public PackageInfo packageInfo = null;
    public int autoVersion; //  last auto-generated version
    final public String packageName;

    public DiscoveryManager(Context context) {
        super(context, DiscoveryManager.class.getName());
        packageManager = context.getPackageManager();
        packageName = application.getPackageName();

        executeDelayed(new Runnable() {
            @Override
            public void run() {
                PackageInfo info = null;
                try { info = packageManager.getPackageInfo(packageName, 0); } catch (PackageManager.NameNotFoundException e) { }
                packageInfo = info;
                try {
                    InputStream data = application.getAssets().open("native/config.json");
                    String contents = StreamUtils.getStreamContents(data);
                    try {
                        JSONObject json = new JSONObject(contents);
                        autoVersion = json.optInt("auto-version");
                    } catch (JSONException ignored) {}
                    data.close();
                } catch (IOException ignored) {}
            }
        }, 1, TimeUnit.MILLISECONDS);
    }

    @Override
    public void configure() {
        super.configure();
    }
    @Override
    public void configureReceivers() {
        super.configureReceivers();
        registerReceiver(Arrays.asList("org.fenberex.dialmyapp.DISCOVERY", Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_REMOVED, "org.fenberex.dialmyapp.VERSION_RE_INIT"), this);
        broadcastIntroduction();
    }

    public int getTargetSdkVersion() {
        try {
            if (null != packageInfo) {
                return packageInfo.applicationInfo.targetSdkVersion;
            }
        } catch (Exception ignore) {}
        return 0;
    }

    public int getVersionCode() {
        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    public String getVersionName() {
        return packageInfo != null ? packageInfo.versionName : "unknown";
    }

    public final void broadcastIntroduction() {
        if (Integer.MAX_VALUE < autoVersion) {
            Intent intent = new Intent("org.fenberex.dialmyapp.DISCOVERY");
            intent.putExtra("package", buildBundle());
            application.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle results = getResultExtras(false);
                    if (null != results) {
                        for (String otherPackage : results.keySet()) {
                            onReceivedOtherData(results.getBundle(otherPackage));
                        }
                    }
                    preferences.putInt("last-introduction", autoVersion);
                }
            }, null, 0, null, null);
        }
    }

    public boolean isVersionLatest() {
        application.d("@DiscoveryManager isVersionLatest");
        return true;
    }


    @Override
    public void onReceive(ReceivingManager manager, AppReceiver receiver, Intent intent, ReceiverContext context) {
        String action = intent.getAction();
        if ("org.fenberex.dialmyapp.DISCOVERY".equals(action)) {
            Bundle other = intent.getBundleExtra("package");
            String otherName = other.getString("package");
            if (packageName.equals(otherName)) {
                return;
            }
            onReceivedOtherData(other);
            Bundle subscriberExtras = receiver.getResultExtras(true);
            subscriberExtras.putBundle(packageName, buildBundle());
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            for (Subsystem s : application.subsystems) {
                if (s instanceof DiscoverableSubsystem) {
                    ((DiscoverableSubsystem) s).onPackageReplaced();
                }
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            application.debugBroadcast("PACKAGE_REMOVED_TEST_HANDLED");
            final String packageNameRemoved = intent.getData().getSchemeSpecificPart();
            application.d("@DiscoveryManager packageNameRemoved: " + packageNameRemoved);
        }
        else if ("org.fenberex.dialmyapp.VERSION_RE_INIT".equals(action)){
            application.d("@DiscoveryManager ORG_MBTE_DIALMYAPP_VERSION_RE_INIT");
            application.debugBroadcast("ORG_MBTE_DIALMYAPP_VERSION_RE_INIT_TEST_HANDLED");
            configure();
        }
    }

    public void onReceivedOtherData(final Bundle bundle) {
        i("Other: " + bundle.getString("package") + ":" + bundle.getInt("auto-version"));
        for (Subsystem s: application.subsystems) {
            if (s instanceof  DiscoverableSubsystem) {
                ((DiscoverableSubsystem) s).onReceivedOtherData(bundle);
            }
        }
    }

    public Bundle buildBundle() {
        Bundle result = new Bundle();
        result.putString("package", packageName);
        result.putInt("auto-version", autoVersion);
        for (Subsystem s: application.subsystems) {
            if (s instanceof  DiscoverableSubsystem) {
                ((DiscoverableSubsystem) s).fillCapabilities(result);
            }
        }
        return result;
    }
}
