package org.fenberex.dialmyapp.userdata;

import android.content.Context;

import org.fenberex.dialmyapp.app.Subsystem;

/**
 * The SIM card data of the device.
 */
public class SIM extends Subsystem {
    public SIM(Context context) {
        super(context, "SIM");
    }
}
