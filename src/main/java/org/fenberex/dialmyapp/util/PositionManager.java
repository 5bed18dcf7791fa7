package org.fenberex.dialmyapp.util;

import android.content.Context;

import org.fenberex.dialmyapp.app.Subsystem;

/**
 * The device position where allowed.
 */
public class PositionManager extends Subsystem {
    public PositionManager(Context context) {
        super(context, "PositionManager");
    }
}
