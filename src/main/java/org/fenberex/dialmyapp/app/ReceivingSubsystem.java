package org.fenberex.dialmyapp.app;

import android.content.Context;

import java.util.List;

/**
 * A subsystem that receives broadcasts: ReceivingManager calls configureReceivers during
 * configure, where it registers its Receivers.
 */
public class ReceivingSubsystem extends Subsystem {
    public ReceivingSubsystem(Context context, String name) {
        super(context, name);
    }

    public void configureReceivers() {
    }

    public void registerReceiver(String action, Receiver receiver) {
        application.get(ReceivingManager.class).registerReceiver(action, receiver);
    }

    public void registerReceiver(List<String> actions, Receiver receiver) {
        application.get(ReceivingManager.class).registerReceiver(actions, receiver);
    }
}
