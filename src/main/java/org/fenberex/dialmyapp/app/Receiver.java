package org.fenberex.dialmyapp.app;

import android.content.Intent;

import org.fenberex.obfuscated.ReceiverContext;

/**
 * Called by ReceivingManager.dispatch for each matching registered action.
 */
public interface Receiver {
    void onReceive(ReceivingManager manager, AppReceiver receiver, Intent intent, ReceiverContext ctx);
}
