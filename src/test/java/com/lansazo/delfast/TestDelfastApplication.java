package com.lansazo.delfast;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * The Application of the tests (robolectric.properties): grants what a device grants at install time before
 * DelfastApplication starts the SDKs, and makes the Play services advertising-id binding fail as on a device
 * without Play services (Robolectric would hand the Facebook SDK a null binder).
 */
public class TestDelfastApplication extends DelfastApplication {
    @Override
    public void onCreate() {
        // This must come before super.onCreate(), which starts the SDKs, so they find the
        // permissions already granted.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.CALL_PHONE);
        // Binding this action now fails, as on a device without Play services.
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
