/*
 * Holds string keys built by appending a suffix to one shared package prefix, and two integer
 * result codes: zero for success, one for failure.
 */
package com.lansazo.delfast.utils.googlePlaces;

public final class Constants {
    public static final String PACKAGE_NAME = "cua.com.mrnrg.locaddresstest";

    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";

    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";

    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
}
