package org.fenberex.dialmyapp.services;

import android.content.Intent;

import org.fenberex.dialmyapp.app.AppAwareService;
import org.fenberex.dialmyapp.app.IllegalStateAppNull;
import org.fenberex.dialmyapp.app.Subsystem;

/**
 * Target of the alarm wakeups: the intent's action is the name of the subsystem to wake.
 */
public class WakeupService extends AppAwareService {
    public WakeupService() {
        super("WakeupService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && intent.getAction() != null) {
                Subsystem subsystem = getDMAApplication().subsystemsByName.get(intent.getAction());
                if (subsystem != null)
                    subsystem.handleIntentAsync(intent);
            }
        } catch (IllegalStateAppNull e) {
            e(e);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
