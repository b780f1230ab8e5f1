/*
 * Tracks the device position by registering this object with the platform LocationManager for the
 * network and GPS providers, and keeps the best fix in static fields so getCurrentLocation works
 * without an instance. The constructor stores the context statically and calls
 * setupLocationService. That method checks which providers are enabled, registers for updates at
 * most every 10 seconds or 10 meters, seeds a fix from each provider's cached last location, and
 * chooses between them with getBetterLocation. Later fixes arrive in onLocationChanged, which
 * replaces the stored fix and uploads it through ParseApi. Enabling a provider calls restart,
 * which unregisters and then registers again.
 */
package com.lansazo.delfast.location;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.Toast;

import com.lansazo.delfast.R;
import com.lansazo.delfast.apis.ParseApi;
import com.google.android.gms.maps.model.LatLng;

/**
 * Custom location service class
 *
 */

public class LocationService extends Service implements LocationListener {

    // The minimum distance to change Updates in meters
    private static final long TEN_METERS = 10;

    // The minimum time between updates in milliseconds
    private static final long TEN_SECONDS = 10000;
    /**
     * 120000 ms: in getBetterLocation, a time gap larger than this decides the winner on age
     * alone.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    public static final int GPS_ACTIVITY_RESULT = 1011;
    /**
     * These four fields are static, so every instance reads and writes the same fix and context.
     * location is the chosen fix, lastKnownLocation is the last cached fix read from a provider,
     * and currentLocation is the last LatLng built by getCurrentLocation.
     */
    private static Location lastKnownLocation;
    private static Context context;
    private static LatLng currentLocation;
    private static Location location;
    // Declaring a Location Manager
    private LocationManager mLocationManager;
    // Flag for GPS status
    private boolean isGPSEnabled = false;
    // Flag for network status
    private boolean isNetworkEnabled = false;
    // Flag for location availability
    private boolean canGetLocation = false;
    /**
     * Caches for the getters: each stays 0.0 until a fix has been seen, then keeps the last value
     * read.
     */
    private double latitude;
    private double longitude;

    /**
     * Class constructor
     *
     * @param context - required parameter of the parent application context
     */
    public LocationService(Context context) {
        // context is static, so each new instance replaces the context used by showSettingsAlert
        // and the toasts for all instances.
        this.context = context;
        setupLocationService();
    }

    /**
     * Getter for get last known current location
     *
     * @return returns last known current location
     */
    public static LatLng getCurrentLocation() {
        // Prefers the chosen fix and falls back to the cached provider fix. With neither, it
        // returns the previous LatLng, which is null if none was ever built.
        if (location != null) {
            currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
        } else if (lastKnownLocation != null) {
            currentLocation = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        }
        return currentLocation;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Function to get location
     *
     * @return returns location
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Function to get latitude
     *
     * @return returns latitude
     */
    public double getLatitude() {
        // With no fix, this returns the previously cached latitude, or 0.0 if none was ever read.
        if (location != null) {
            latitude = location.getLatitude();
        }

        return latitude;
    }

    /**
     * Function to get longitude
     *
     * @return returns longitude
     */
    public double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }
        return longitude;
    }

    /**
     * Method to check GPS/Wifi enabled
     *
     * @return returns boolean status
     */
    public boolean canGetLocation() {
        // True only means at least one provider was enabled at the last setup; it does not promise
        // that a fix exists.
        return this.canGetLocation;
    }

    /**
     * Method to start service
     */
    public void setupLocationService() {
        try {
            // The manager is created once and reused, so restart unregisters from and registers
            // with the same instance.
            if (mLocationManager == null)
                mLocationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);

            // getting GPS status
            this.isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            this.isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // The flags and canGetLocation are refreshed only by this method, for example through
            // restart.
            if (this.isGPSEnabled || this.isNetworkEnabled) {
                this.canGetLocation = true;

                Location gpsLocation = null;
                Location networkLocation = null;
                if (this.isNetworkEnabled) {
                    // Network is registered before GPS. Each call returns the shared location
                    // field, so if GPS has no cached fix, gpsLocation is the network fix (or an
                    // older fix).
                    networkLocation = requestUpdatesFromProvider(
                            LocationManager.NETWORK_PROVIDER, R.string.not_support_network);
                }

                // if GPS Enabled get lat/long using GPS Services
                if (this.isGPSEnabled) {
                    gpsLocation = requestUpdatesFromProvider(
                            LocationManager.GPS_PROVIDER, R.string.not_support_gps);
                }

                // With two fixes, the GPS one is passed as the candidate and the network one as
                // the current best.
                if (gpsLocation != null && networkLocation != null) {
                    updateLocation(getBetterLocation(gpsLocation, networkLocation));
                } else {
                    if (gpsLocation != null)
                        updateLocation(gpsLocation);
                    else if (networkLocation != null)
                        updateLocation(networkLocation);
                }
            } else {
                // Neither provider is enabled, so no listener is registered and the stored fix is
                // left unchanged.
                this.canGetLocation = false;
            }

        } catch (
                Exception e)
        {
            // Any failure here, including a null manager or a missing permission, is printed and
            // leaves canGetLocation false, as nothing may be registered.
            this.canGetLocation = false;
            e.printStackTrace();
        }

    }

    /**
     * Method to stop GPS
     */
    public void stopLocationService() {
        // removeUpdates unregisters this listener from every provider it was registered with.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(LocationService.this);
        }
    }

    /**
     * Method to restart service
     */
    public void restart() {
        // Unregisters first and then runs setup again, so registration reflects the providers
        // enabled right now.
        stopLocationService();
        setupLocationService();
    }

    // Picks the more reliable of two location fixes by age, accuracy and provider
    private Location getBetterLocation(Location newLocation, Location currentBestLocation) {
        // With no existing fix, the candidate wins.
        if (currentBestLocation == null) {
            return newLocation;
        }

        // Fix times are in milliseconds. Example: a candidate taken 150000 ms after the best is
        // more than 120000 ms newer, so it wins before accuracy is compared.
        long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return newLocation;
        } else if (isSignificantlyOlder) {
            return currentBestLocation;
        }

        // Accuracy is a radius in meters, so smaller is better, and the cast drops the fraction.
        // Example: candidate 250 m against best 30 m gives 220, which is over 200, so the best is
        // kept. Candidate 80 m against 30 m gives 50, so a newer fix from the same provider still
        // wins.
        int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
                currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return newLocation;
        } else if (isNewer && !isLessAccurate) {
            return newLocation;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return newLocation;
        }
        return currentBestLocation;
    }

    /**
     * Null-aware comparison: two null provider names count as the same provider.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    private void updateLocation(Location location) {
        // Writes the static field, so the change is seen by every instance and by
        // getCurrentLocation.
        this.location = location;
    }

    /**
     * Function to show settings alert dialog
     */
    public static void showSettingsAlert() {

        // Setting Dialog Title
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // Uses the static context set by the constructor, so an instance must have been created
        // before this is called.
        alertDialog.setTitle(context.getString(R.string.dialog_location_title));
        alertDialog.setMessage(context.getString(R.string.dialog_location_message));
        alertDialog.setPositiveButton(context.getString(R.string.action_settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The positive button opens the system screen for location sources.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });

        alertDialog.setNegativeButton(context.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    private Location requestUpdatesFromProvider(String provider, int errorResId) {
        // The provider is checked again here. This listener is registered with a minimum of 10
        // seconds and 10 meters between updates.
        if (mLocationManager.isProviderEnabled(provider)) {
            mLocationManager.requestLocationUpdates(provider, TEN_SECONDS, TEN_METERS, this);
            // The cached fix can be null. Only a non-null one replaces location, so an earlier fix
            // is kept otherwise.
            lastKnownLocation = mLocationManager.getLastKnownLocation(provider);
            if (lastKnownLocation != null) location = lastKnownLocation;
        } else {
            // A disabled provider only gets the toast chosen by the caller's string resource.
            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
        }
        // Returns the shared field, which is not necessarily a fix from this provider.
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each incoming fix replaces the stored one without going through getBetterLocation, and
        // is then uploaded.
        updateLocation(location);
        ParseApi.uploadCurrentLocation();
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only shows a toast; canGetLocation and the registrations are left as they are.
        Toast.makeText(context, provider + " disabled", Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Re-runs setup so the newly enabled provider gets registered and can seed a fix.
        restart();
        Toast.makeText(context, provider + " enabled", Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
