package org.fenberex.dialmyapp.app;

import android.content.Context;

import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;

/**
 * The SDK application of this app (MainApplication defines it).
 */
public class DialMyAppComponent extends BaseApplication {
    public DialMyAppComponent(Context context) {
        super(context, "DialMyAppComponent");
    }

    /**
     * Besides the default subsystems, those that receive broadcasts or are woken by jobs must
     * exist before configure(): only they register receivers and are found by name.
     */
    @Override
    public void createSubsystems() {
        super.createSubsystems();
        get(ReceivingManager.class, DiscoveryManager.class, OnAirManager.class,
                CompanyProfileManager.class, WellknownManager.class);
    }
}
