/*
 * Static store for account settings and draft task data. Scalar values go into one private
 * SharedPreferences file, and CourierRequest objects are serialized into two private files. init
 * must run first with an Activity, because every method uses the preferences or the activity it
 * sets and throws NullPointerException before that. Each setter commits on the calling thread.
 * Getters return a fixed default when a key is absent: -1 or null for the account and user values,
 * an empty string or zero for the SR_ form state, and true for the online and first-run flags.
 */
package com.lansazo.delfast.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lansazo.delfast.ParseObjects.CourierRequest;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Set;

public class SharedPreferencesWorker {

    /**
     * The string values, not the constant names, are what is stored; for example, USER_RATING
     * reads and writes the key user_progress. Changing any of these strings orphans data already
     * saved under it.
     */
    private static final String SHR_PR = "lansazo_shp";

    private static final String USER_ROLE_PREF = "user_role";

    private static final String USER_NAME = "user_name";
    private static final String USER_TEL = "user_tel";
    private static final String USER_CITY = "user_city";
    private static final String USER_EMAIL = "user_email";

    private static final String USER_TEL_SET = "user_tel_set";

    private static final String USER_TYPE = "user_type";
    private static final String USER_SOCIAL_ACCOUNT = "user_social_account";
    private static final String USER_RATING = "user_progress";
    private static final String USER_ONLINE_STATUS = "user_user_online";

    private static final String TASK_GEO_LAT = "task_geo_lat";
    private static final String TASK_GEO_LNG = "task_geo_lng";

    private static final String CLIENT_ACCOUNT_NAME = "client_account_name";
    private static final String CLIENT_ACCOUNT_EMAIL = "client_account_email";

    private static final String COURIER_SELECTED_TYPE = "courier_selected_type";
    private static final String CURRENT_CITY = "city";
    private static final String PARSE_OBJECT_ID = "parse_object";

    private static final String COURIER_ACCOUNT_NAME = "courier_account_name";
    private static final String COURIER_ACCOUNT_EMAIL = "courier_account_email";
    private static final String COURIER_ACCOUNT_TYPE = "courier_account_type";

    private static final String SAVED_FRAMENT_ID = "fragment_id";

    private static final String CREATED_TASK_ID_ON_FIRST_STEP = "first_step_task_id";

    private static final String FIRST_COURIER_RUN = "first_courier_run";

    private static final String COURIER_REQUEST = "cr_object";
    private static final String SECOND_STEP_FILTERED_USER = "second_step_filtered_user";
    /**
     * Names of private files in internal storage, each holding one serialized CourierRequest.
     */
    private static final String COURIER_OBJECT_SAVE_FNAME = "delfastcourier.sav";
    private static final String OBJECT_SAVE_FNAME = "delfast.sav";

    //fragment saved state
    private static final String SR_IS_SAVED = "is_saved_fs_fragment";
    private static final String SR_WHAT = "SR_WHAT";
    private static final String SR_START = "SR_START";
    private static final String SR_END = "SR_END";
    private static final String SR_ADDR_ONE = "SR_ADDR_ONE";
    private static final String SR_ADDR_TWO = "SR_ADDR_TWO";
    private static final String SR_ADITIONAL = "SR_ADITIONAL";
    private static final String SR_PRICE = "SR_PRICE";
    private static final String SR_DATE_FIRST = "SR_DATE_FIRST";
    private static final String SR_DATE_END = "SR_DATE_END";



    private static SharedPreferences sharedPreferences;

    /**
     * Held so the object files can be opened through its openFileOutput and openFileInput;
     * replaced on each init.
     */
    private static Activity activity;

    public static void init(Activity act) {
        activity = act;
        // MODE_PRIVATE makes the preferences file readable only by this app.
        sharedPreferences = activity.getSharedPreferences(SHR_PR, Context.MODE_PRIVATE);
    }

    public static void saveClientAccountName(String data) {
        saveString(CLIENT_ACCOUNT_NAME, data);
    }

    public static String getClientAccountName () {
        return getString(CLIENT_ACCOUNT_NAME);
    }

    public static void saveClientAccountEmail(String data) {
        saveString(CLIENT_ACCOUNT_EMAIL, data);
    }


    public static void saveCourierType (int type) {
        saveInt(COURIER_SELECTED_TYPE, type);
    }

    public static int getCourierType () {
        return getInt(COURIER_SELECTED_TYPE);
    }

    public static String getCurrentCity() {
        return getString(CURRENT_CITY);
    }

    /**
     * Writes the CURRENT_CITY key that getCurrentCity reads.
     */
    public static void saveCurrentAddress (String city) {
        saveString(CURRENT_CITY, city);
    }

    /**
     * Reads what saveClientAccountEmail stores.
     */
    public static String getClietAccountEmail () {
        return getString(CLIENT_ACCOUNT_EMAIL);
    }

    public static void saveFragmentId (int fragmentId) {
        saveInt(SAVED_FRAMENT_ID, fragmentId);
    }

    public static void saveCourierAccountName (String data) {
        saveString(COURIER_ACCOUNT_NAME, data);
    }

    public static String getCourierAccountName () {
        return getString(COURIER_ACCOUNT_NAME);
    }

    public static void saveCourierAccountEmail(String data) {
        saveString(COURIER_ACCOUNT_EMAIL, data);
    }

    public static String getCourierAccountEmail () {
        return getString(COURIER_ACCOUNT_EMAIL);
    }

    /**
     * Stored as a long; reads fall back to getLong's -1 default.
     */
    public static void saveCourierAccountType(long data) {
        saveLong(COURIER_ACCOUNT_TYPE, data);
    }

    public static long getCourierAccountType () {
        return getLong(COURIER_ACCOUNT_TYPE);
    }

    private static void saveLong (String TAG, long data) {
        // commit writes synchronously and returns a success flag, which is dropped here as in
        // every setter of this class.
        sharedPreferences.edit().putLong(TAG, data).commit();
    }

    /**
     * Returns -1 when absent, so a stored -1 cannot be told apart from no value.
     */
    private static long getLong (String TAG) {
        return sharedPreferences.getLong(TAG, -1);
    }

    public static int getSavedFragmentId () {
        return getInt(SAVED_FRAMENT_ID);
    }

    /**
     * A single slot: each save replaces the previous id.
     */
    public static void saveParseObject(String objectId) {
        saveString(PARSE_OBJECT_ID, objectId);
    }

    public static String getParseObjectId() {
        return getString(PARSE_OBJECT_ID);
    }

    private static void saveInt (String TAG, int data) {
        sharedPreferences.edit().putInt(TAG, data).commit();
    }

    /**
     * Uses the same -1 default as getLong, so getCourierType and getSavedFragmentId report -1
     * until something is saved.
     */
    private static int getInt (String TAG) {
        return sharedPreferences.getInt(TAG, -1);
    }

    private static void saveString (String TAG, String data) {
        sharedPreferences.edit().putString(TAG, data).commit();
    }

    private static String getString (String TAG) {
        // Returns null when absent, so the account and id getters built on it return null until a
        // value is saved.
        return sharedPreferences.getString(TAG, null);
    }

    public static void saveTaskObjFirstStep (String objectId) {
        saveString(CREATED_TASK_ID_ON_FIRST_STEP, objectId);
    }

    public static String getTaskObjFirstStep() {
        return getString(CREATED_TASK_ID_ON_FIRST_STEP);
    }

    public static void saveCourierRequestObjSecondStep (CourierRequest courierRequest) {
        // The second-step request and the general request live in separate files, so saving one
        // never overwrites the other.
        saveCoureierObj(courierRequest, COURIER_OBJECT_SAVE_FNAME);
    }

    public static CourierRequest getCourierRequestObjSecondStep () {
        return getCourierObj(COURIER_OBJECT_SAVE_FNAME);
    }

    /**
     * Any write failure is only printed; the caller is not told and the old file may be left
     * partial. MODE_PRIVATE replaces the whole file on each save.
     */
    private static void saveCoureierObj(CourierRequest courierRequest, String tag) {
        // writeObject needs CourierRequest and everything it references to be Serializable;
        // otherwise the exception is swallowed like the others.
        try (ObjectOutputStream oos = new ObjectOutputStream(activity.openFileOutput(tag, Context.MODE_PRIVATE))) {
            oos.writeObject(courierRequest);
            oos.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static CourierRequest getCourierObj (String tag) {
        CourierRequest courierRequest = null;
        // A file that was never saved raises FileNotFoundException, and wrong content raises a
        // deserialization or cast exception; all are caught, so null means no readable object.
        try (ObjectInputStream ois = new ObjectInputStream(activity.openFileInput(tag))) {
            courierRequest = (CourierRequest) ois.readObject();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return courierRequest;
    }

    public static void saveCourierRequestObj (CourierRequest courierRequest) {
        saveCoureierObj(courierRequest, OBJECT_SAVE_FNAME);
    }

    public static CourierRequest getCourierRequestObj() {
        return getCourierObj(OBJECT_SAVE_FNAME);
    }

    /**
     * One flag covers the whole SR_ group, but the values are written by separate calls, each
     * committed on its own, so the flag and the values are not updated together.
     */
    public static void setFSsavedState(boolean isSaved) {
        sharedPreferences.edit().putBoolean(SR_IS_SAVED, isSaved).commit();
    }

    public static boolean getFSsavedState() {
        return sharedPreferences.getBoolean(SR_IS_SAVED, false);
    }

    public static void saveWhat(String what) {
        sharedPreferences.edit().putString(SR_WHAT, what).commit();
    }

    public static String getWhat() {
        // The SR_ getters return an empty string, 0 or 0L when nothing was saved.
        return sharedPreferences.getString(SR_WHAT, "");
    }

    public static void saveFromAddr(String from) {
        sharedPreferences.edit().putString(SR_START, from).commit();
    }

    public static String getFromAddr() {
        return sharedPreferences.getString(SR_START, "");
    }

    public static void saveDestAddr(String dest) {
        sharedPreferences.edit().putString(SR_END, dest).commit();
    }

    public static String getDestAddr() {
        return sharedPreferences.getString(SR_END, "");
    }

    public static void saveAddrOne(String one) {
        sharedPreferences.edit().putString(SR_ADDR_ONE, one).commit();
    }

    public static String getAddrOne() {
        return sharedPreferences.getString(SR_ADDR_ONE, "");
    }

    public static void saveAddrTwo(String two) {
        sharedPreferences.edit().putString(SR_ADDR_TWO, two).commit();
    }

    public static String getAddrTwo() {
        return sharedPreferences.getString(SR_ADDR_TWO, "");
    }

    public static void saveAditional(String aditional) {
        sharedPreferences.edit().putString(SR_ADITIONAL, aditional).commit();
    }

    public static String getAditional() {
        return sharedPreferences.getString(SR_ADITIONAL, "");
    }

    public static void savePrice(int price) {
        // Reads 0 both when nothing was saved and when a price of 0 was saved.
        sharedPreferences.edit().putInt(SR_PRICE, price).commit();
    }

    public static int getPrice() {
        return sharedPreferences.getInt(SR_PRICE, 0);
    }

    public static void saveDateFirst(long dFirst) {
        sharedPreferences.edit().putLong(SR_DATE_FIRST, dFirst).commit();
    }

    public static long getDateFirst() {
        return sharedPreferences.getLong(SR_DATE_FIRST, 0L);
    }

    public static void saveDateEnd(long dEnd) {
        sharedPreferences.edit().putLong(SR_DATE_END, dEnd).commit();
    }

    public static long getDateEnd() {
        return sharedPreferences.getLong(SR_DATE_END, 0L);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //COURIER PREFERENCES//////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public static void saveUserRole(String role) {
        sharedPreferences.edit().putString(USER_ROLE_PREF, role).commit();
    }

    public static Float getTaskGeoLat () {
        // Coordinates are kept as float, so near 50 degrees the step between values is about
        // 0.000004, and a latitude such as 50.4501234 comes back rounded near the sixth decimal.
        // 0f is returned when unset.
        return sharedPreferences.getFloat(TASK_GEO_LAT, 0f);
    }

    public static Float getTaskGeoLng () {
        return sharedPreferences.getFloat(TASK_GEO_LNG, 0f);
    }

    /**
     * The user getters return null for absent strings and -1 for absent type and rating.
     */
    public static String getUserRole() {
        return sharedPreferences.getString(USER_ROLE_PREF, null);
    }

    public static String getUserName() {
        return sharedPreferences.getString(USER_NAME, null);
    }

    public static String getUserTel() {
        return sharedPreferences.getString(USER_TEL, null);
    }

    public static String getUserCity() {
        return sharedPreferences.getString(USER_CITY, null);
    }

    public static String getUserEmail() {
        return sharedPreferences.getString(USER_EMAIL, null);
    }

    public static String getUserSocialAccount() {
        return sharedPreferences.getString(USER_SOCIAL_ACCOUNT, null);
    }

    public static int getUserType() {
        return sharedPreferences.getInt(USER_TYPE, -1);
    }

    public static void setTaskGeoLat (float geoLat) {
        sharedPreferences.edit().putFloat(TASK_GEO_LAT, geoLat).commit();
    }

    public static void setTaskGeoLng (float geoLng) {
        sharedPreferences.edit().putFloat(TASK_GEO_LNG, geoLng).commit();
    }

    //User info set data
    public static void setUserName(String name) {
        sharedPreferences.edit().putString(USER_NAME, name).commit();
    }

    public static void setUserTel(String userTel) {
        sharedPreferences.edit().putString(USER_TEL, userTel).commit();
    }

    public static void setUserCity(String userCity) {
        sharedPreferences.edit().putString(USER_CITY, userCity).commit();
    }

    public static void setUserEmail(String userEmail) {
        sharedPreferences.edit().putString(USER_EMAIL, userEmail).commit();
    }

    public static void setUserSocialAccount(String userSocialAccount) {
        sharedPreferences.edit().putString(USER_SOCIAL_ACCOUNT, userSocialAccount).commit();
    }

    public static void setUserType(int type) {
        sharedPreferences.edit().putInt(USER_TYPE, type).commit();
    }

    public static int getUserRating () {
        return sharedPreferences.getInt(USER_RATING, -1);
    }

    public static void setUserRating (int rating) {
        sharedPreferences.edit().putInt(USER_RATING, rating).commit();
    }

    public static void setUserOnlineStatus(boolean online) {
        sharedPreferences.edit().putBoolean(USER_ONLINE_STATUS, online).commit();
    }

    public static boolean getUserOnlineStatus() {
        // Defaults to true, so a user who never set the status reads as online.
        return sharedPreferences.getBoolean(USER_ONLINE_STATUS, true);
    }

    public static void setFirstCourierRun(boolean first) {
        sharedPreferences.edit().putBoolean(FIRST_COURIER_RUN, first).commit();
    }

    public static boolean getFirstCourierRun() {
        // Returns true until setFirstCourierRun(false) is stored.
        return sharedPreferences.getBoolean(FIRST_COURIER_RUN, true);
    }

    public static void saveTelSet(Set<String> tels) {
        // The whole set is replaced in one write; passing null removes the key.
        sharedPreferences.edit().putStringSet(USER_TEL_SET, tels).commit();
    }

    public static Set<String> getTelSet() {
        // Returns null when absent. The returned set must not be changed in place, since
        // SharedPreferences does not allow modifying it; copy it before editing.
        return sharedPreferences.getStringSet(USER_TEL_SET, null);
    }
}
