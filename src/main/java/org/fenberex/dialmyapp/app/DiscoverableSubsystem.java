package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.os.Bundle;

/**
 * A subsystem DiscoveryManager tells about package replacement and other SDK apps, and asks for
 * the capabilities it publishes.
 */
public class DiscoverableSubsystem extends ReceivingSubsystem {
    public DiscoverableSubsystem(Context context, String name) {
        super(context, name);
    }

    public void onPackageReplaced() {
    }

    public void onReceivedOtherData(Bundle data) {
    }

    public void fillCapabilities(Bundle capabilities) {
    }
}
