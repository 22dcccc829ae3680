/*
 * Delivers fused-provider location fixes to registered LocationListener objects. onCreate checks
 * Google Play services and, once location permission is granted, builds a LocationRequest and
 * client from the protected interval, priority and displacement fields. setLocationEnabled then
 * starts or stops updates; onPause always stops them and onResume restarts them while the enabled
 * flag is set. Each fix becomes currentLocation, stamps lastUpdateTime and is passed to every
 * listener in order, and the enabled flag, last fix and its time go through the saved-state
 * bundle.
 */
package app.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base activity that delivers location updates to registered listeners.
 */
public abstract class BaseLocationActivity extends BaseActivity {

    /**
     * Request parameters for location updates.
     */
    protected LocationRequest locationRequest;
    /**
     * Time of the last location update received.
     */
    protected Date lastUpdateTime;
    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    protected long updateInterval = 5000;
    /**
     * The distance filter in meters
     */
    protected float smallestDisplacement = 0;
    /**
     * Priority for location updates. Can be BALANCED, HIGH, LOW or PASSIVE power accuracy.
     */
    protected int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;

    /**
     * Created only by createLocationRequest after the permission check passes. While it is null,
     * startLocationUpdates and stopLocationUpdates do nothing.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Current location received from the API
     */
    private Location currentLocation;
    /**
     * Records whether the caller wants updates, not whether they are running. onPause stops
     * updates without clearing it, so onResume can restart them.
     */
    private boolean locationEnabled;
    /**
     * Callback for Location events.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // getLastLocation gives the newest location in the result. A result without one is
            // ignored and leaves currentLocation and lastUpdateTime unchanged.
            Location location = locationResult.getLastLocation();
            if (location == null) {
                return;
            }
            currentLocation = location;
            // Records when the fix arrived on this device, not the fix's own timestamp.
            lastUpdateTime = new Date();
            // Listeners are called in registration order, on the looper that was passed to
            // requestLocationUpdates.
            for (int i = 0; i < locationListeners.size(); i++) {
                LocationListener listener = locationListeners.get(i);
                listener.onLocationChanged(location);
            }
        }
    };
    private List<LocationListener> locationListeners = new ArrayList<LocationListener>();

    /**
     * Create connection to Location Services
     */
    private void createLocationRequest() {
        // Permission is requested only when both fine and coarse location are denied, so coarse
        // access alone is enough to continue. Below API 23 no runtime check happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                ) {

            // The permission result is not handled by this class. locationRequest stays null, so
            // the next startLocationUpdates call repeats this check and builds the request if
            // access has been granted by then.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    48499);
            return;
        }

        // The request is built once from priority, updateInterval and smallestDisplacement, so a
        // subclass must set those fields before this runs. Later changes have no effect while
        // locationRequest is non-null.
        this.locationRequest = LocationRequest.create();
        locationRequest.setPriority(priority);
        locationRequest.setInterval(updateInterval);
        // The fastest interval is half the desired one. For example, the default 5000 ms gives
        // 2500 ms, so updates caused by other requesters can arrive up to twice as often.
        locationRequest.setFastestInterval(updateInterval / 2);

        // A zero or negative displacement leaves the library's default distance filter in place.
        if (smallestDisplacement > 0) {
            locationRequest.setSmallestDisplacement(smallestDisplacement);
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    /**
     * Returns the listener so the caller can keep it for removeLocationListener. A listener added
     * twice is called twice per fix.
     */
    public LocationListener addLocationListener(LocationListener listener) {
        locationListeners.add(listener);
        return listener;
    }

    public void removeLocationListener(LocationListener listener) {
        locationListeners.remove(listener);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    protected boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Request code for the resolution dialog; its result arrives through onActivityResult.
        int RESOLUTION_REQUEST_CODE = 45656;
        if (resultCode != ConnectionResult.SUCCESS) {
            // Both failure paths return false. A resolvable error shows the library's dialog; any
            // other error shows only a toast.
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Dialog dialog = apiAvailability.getErrorDialog(this, resultCode, RESOLUTION_REQUEST_CODE);
                dialog.show();

            } else {
                Toast.makeText(this, "Please Install google play services to use this application", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Enables or disables location event updates
     *
     * @param newState True if location updates are enabled.
     */
    public void setLocationEnabled(boolean newState) {
        // start or stop is called only on a real change, so enabling twice does not register the
        // callback twice. The new state is stored even when startLocationUpdates returned early
        // for lack of permission, so onResume tries again.
        boolean currentState = locationEnabled;

        if (newState) {
            if(!currentState) {
                startLocationUpdates();
            }
        } else {
            if(currentState) {
                stopLocationUpdates();
            }
        }
        this.locationEnabled = newState;
    }


    /**
     * Request location updates
     */
    public void startLocationUpdates() {
        // Same permission check as in createLocationRequest, so a user who denied access is asked
        // again each time updates are started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                ) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    48499);
            return;
        }

        // The request and client are made here when onCreate could not make them before location
        // was granted.
        if (locationRequest == null) {
            createLocationRequest();
        }

        if(fusedLocationClient != null) {
            // Looper.myLooper() ties the callbacks to the calling thread's looper. The lifecycle
            // methods call this on the main thread.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    public void stopLocationUpdates() {
        // It is a good practice to remove location requests when the activity is in a paused or
        // stopped state. Doing so helps battery performance and is especially
        // recommended in applications that request frequent location updates.
        if(fusedLocationClient != null) {
            // Passing the same callback object removes the single registration made by
            // requestLocationUpdates.
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /*---------------------------------------------------------------------------------------------*/
    /* Activity lifecycle                                                                          */
    /*---------------------------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BaseActivity.onCreate has already dispatched to this class's onRestoreInstanceState. The
        // flag is reset here and read back below, so it is true only when the saved state says so.
        locationEnabled = false;

        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        if (!checkPlayServices()) {
            // When checkPlayServices fails, the user sees its dialog or toast plus this toast, and
            // no request is built. startLocationUpdates will still try to build it later.
            Toast.makeText(this, "Google play service not available", Toast.LENGTH_SHORT).show();
        } else {
            // Always null on a new instance unless a subclass assigned locationRequest before
            // calling super.onCreate.
            if(locationRequest == null) {
                createLocationRequest();
            }
        }
    }

    @Override
    protected void onPause() {
        // Updates stop before the framework pause so no fixes reach listeners of a paused
        // activity. locationEnabled is kept for onResume.
        stopLocationUpdates();
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Each key is checked separately, so a bundle missing one key leaves that field at its
            // current value.
            if (savedInstanceState.keySet().contains("BaseLocationActivity.mLastUpdateTime")) {
                final long LastUpdateTime = savedInstanceState.getLong("BaseLocationActivity.mLastUpdateTime");
                lastUpdateTime = new Date(LastUpdateTime);
            }

            if (savedInstanceState.keySet().contains("BaseLocationActivity.mCurrentLocation")) {
                // Restore the last received location.
                currentLocation = savedInstanceState.getParcelable("BaseLocationActivity.mCurrentLocation");
            }

            // Check savedInstanceState to see if the location updates were being requested when the
            // activity was last destroyed.
            if (savedInstanceState.keySet().contains("BaseLocationActivity.mEnabled")) {
                // Only the flag is restored here; the updates themselves restart in onResume.
                locationEnabled = savedInstanceState.getBoolean("BaseLocationActivity.mEnabled");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Within {@code onPause()}, we pause location updates, but leave the
        // connection to Google Play services intact. Here, we resume receiving
        // location updates if the user has requested them.
        if (locationEnabled) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A null lastUpdateTime is not written, so the restore path skips it. currentLocation is
        // written even when null and reads back as null.
        if (lastUpdateTime != null) {
            outState.putLong("BaseLocationActivity.mLastUpdateTime", lastUpdateTime.getTime());
        }
        outState.putParcelable("BaseLocationActivity.mCurrentLocation", currentLocation);
        outState.putBoolean("BaseLocationActivity.mEnabled", locationEnabled);
        super.onSaveInstanceState(outState);
    }

    public static interface LocationListener {
        void onLocationChanged(Location location);
    }

}
