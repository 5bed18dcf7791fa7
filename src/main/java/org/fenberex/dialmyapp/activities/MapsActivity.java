package org.fenberex.dialmyapp.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.webview.R;
import org.fenberex.obfuscated.EditAddressFragment;
import org.fenberex.obfuscated.NoLocationAccessDialog;

/**
 * Address picker started by a page through UiPlugin "startActivity": finds where the device is, lets
 * the user correct street and number (EditAddressFragment) and reports the place to the page as the
 * app-local broadcast ACTION_COORDINATES_SELECTED (a bare one when the user leaves without choosing).
 * The intent's extras, if any, style the fragment and the dialog (their "ARG_BUNDLE_CONFIG").
 */
public class MapsActivity extends AppCompatActivity implements EditAddressFragment.OnAddressSubmitListener,
        NoLocationAccessDialog.NoLocationAccessListener, LocationListener {
    public static final String ACTION_COORDINATES_SELECTED = "ACTION_COORDINATES_SELECTED";
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final int LOCATION_PERMISSION_REQUEST = 131;
    public static final String DIALOG_TAG = "no_location_access";

    public LocationManager locationManager;
    public Geocoder geocoder;
    /** a permission request or a location lookup is under way */
    public boolean locating;
    public boolean submitted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dma_activity_maps);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        geocoder = new Geocoder(this, Locale.getDefault());
    }

    @Override
    public void onResume() {
        super.onResume();
        // also after coming back from the location settings
        if (!locating && getSupportFragmentManager().findFragmentById(R.id.maps_container) == null
                && getSupportFragmentManager().findFragmentByTag(DIALOG_TAG) == null)
            locate();
    }

    public final void locate() {
        if (!PermissionUtils.checkPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            locating = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            return;
        }
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) {
            NoLocationAccessDialog dialog = new NoLocationAccessDialog();
            dialog.setArguments(configArguments());
            dialog.show(getSupportFragmentManager(), DIALOG_TAG);
            return;
        }
        locating = true;
        Location last = locationManager.getLastKnownLocation(provider);
        if (last != null)
            onLocationChanged(last);
        else
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != LOCATION_PERMISSION_REQUEST)
            return;
        locating = false;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            locate();
        else
            finish();
    }

    @Override
    public void onEnable() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Looks up the street at the location off the UI thread, then shows it for editing.
     */
    @Override
    public void onLocationChanged(final Location location) {
        locationManager.removeUpdates(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Address address = null;
                try {
                    List<Address> found = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (found != null && !found.isEmpty())
                        address = found.get(0);
                } catch (Exception e) {
                    BaseApplication.i("no address for the location: " + e.getMessage());
                }
                final Bundle args = configArguments();
                args.putString("ARG_ADDRESS", address == null ? null : address.getThoroughfare());
                args.putString("ARG_CITY", address == null ? null : address.getLocality());
                args.putString("ARG_NUMBER", address == null ? null : address.getSubThoroughfare());
                args.putDouble("ARG_LAT", location.getLatitude());
                args.putDouble("ARG_LONG", location.getLongitude());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || getSupportFragmentManager().isStateSaved())
                            return;
                        EditAddressFragment fragment = new EditAddressFragment();
                        fragment.setArguments(args);
                        getSupportFragmentManager().beginTransaction().replace(R.id.maps_container, fragment).commit();
                        locating = false;
                    }
                });
            }
        }, "MapsActivity").start();
    }

    public final Bundle configArguments() {
        Bundle args = new Bundle();
        args.putBundle("ARG_BUNDLE_CONFIG", getIntent().getExtras());
        return args;
    }

    @Override
    public void onAddressSubmitted(String address, String number, LatLng location) {
        submitted = true;
        sendBroadcast(new Intent(ACTION_COORDINATES_SELECTED).setPackage(getPackageName())
                .putExtra(EXTRA_ADDRESS, address)
                .putExtra(EXTRA_NUMBER, number)
                .putExtra(EXTRA_LATITUDE, location.latitude)
                .putExtra(EXTRA_LONGITUDE, location.longitude));
        finish();
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        if (isFinishing() && !submitted)
            sendBroadcast(new Intent(ACTION_COORDINATES_SELECTED).setPackage(getPackageName()));
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
