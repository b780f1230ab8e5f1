package com.lansazo.delfast;

import android.app.Application;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.lansazo.delfast.constants.ParseConstants;
import com.parse.Parse;
import com.vk.sdk.VKSdk;

public class DelfastApplication extends Application {

    private static final String LOG_TAG = "delfast_analytics";

    private static DelfastApplication instance;

    public static DelfastApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The server address is a setting (system property parse.server), the fixed address is
        // the fallback.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("delfast")
                .clientKey("delfast-client")
                .server(System.getProperty("parse.server", ParseConstants.PARSE_SERVER_URL))
                .build());
        FacebookSdk.sdkInitialize(getApplicationContext());
        VKSdk.initialize(this);
    }

    /**
     * Analytics is not available here, so the event is only logged.
     */
    public void trackEvent(String category, String action, String label) {
        Log.d(LOG_TAG, category + " / " + action + " / " + label);
    }
}
