package org.fenberex.dialmyapp.util;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.fenberex.dialmyapp.app.Subsystem;

/**
 * The device position where allowed.
 */
public class PositionManager extends Subsystem {
    public PositionManager(Context context) {
        super(context, "PositionManager");
    }

    /**
     * The newest last-known location of any provider, or null without a location permission or
     * when none is known.
     */
    public Location getLastLocation() {
        if (!PermissionUtils.checkPermissionGranted(application, Manifest.permission.ACCESS_FINE_LOCATION)
                && !PermissionUtils.checkPermissionGranted(application, Manifest.permission.ACCESS_COARSE_LOCATION))
            return null;
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return null;
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
        } catch (SecurityException e) {
            e(e);
        }
        return best;
    }
}
