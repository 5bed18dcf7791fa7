package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenberex.obfuscated.ReceiverContext;

public class ReceivingManager extends Subsystem {
    /**
     * Mutable only until postConfigure. After that, adding a new action throws
     * UnsupportedOperationException, while lists already present stay ArrayLists.
     */
    public Map<String, List<Receiver>> receiversByAction = new HashMap<>();

    public ReceivingManager(Context context) {
        super(context, "ReceivingManager");
    }

    /**
     * Receivers run on the calling thread in registration order. An action with none registered,
     * including null, is ignored.
     */
    public void dispatch(AppReceiver appReceiver, final Intent intent, ReceiverContext ctx) {
        String action = intent.getAction();
        List<Receiver> receivers = receiversByAction.get(action);
        if (receivers != null)
            for (Receiver receiver : receivers) {
                receiver.onReceive(this, appReceiver, intent, ctx);
            }
    }

    @Override
    public void configure() {
        super.configure();

        // Each ReceivingSubsystem registers its receivers here, and registration of new actions
        // must finish before postConfigure.
        for (Subsystem subsystem : application.subsystems) {
            if (subsystem instanceof ReceivingSubsystem) {
                ReceivingSubsystem rs = (ReceivingSubsystem) subsystem;
                rs.configureReceivers();
            }
        }
    }

    @Override
    public void postConfigure() {
        receiversByAction = Collections.unmodifiableMap(receiversByAction);
    }

    /**
     * Registering the same receiver twice for one action makes it run twice per dispatch.
     */
    public void registerReceiver(String action, Receiver receiver) {
        List<Receiver> list = receiversByAction.get(action);
        if (list == null) {
            list = new ArrayList<>();
            receiversByAction.put(action, list);
        }
        list.add(receiver);
    }

    public void registerReceiver(List<String> actions, Receiver receiver) {
        for (String action : actions) {
            registerReceiver(action, receiver);
        }
    }
}
