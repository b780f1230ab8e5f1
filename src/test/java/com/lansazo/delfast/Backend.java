/*
 * Every REST helper goes through http, which returns parsed JSON and turns any HTTP error into an
 * IllegalStateException. create, get, update and find wrap the classes endpoints, pointer and geo
 * build the REST JSON forms that other fields reference, and appUser and savedTask compose those
 * into rows shaped like the app's own. backdate goes to the database directly, here feeds the
 * shadowed location service, and await drives the Robolectric main looper while a test waits for
 * asynchronous results.
 */
package com.lansazo.delfast;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/** The tests' side door to the local backend (stubs/server): REST with the master key, the main looper pump, and the device's place. */
public final class Backend {
    /**
     * Stripping "parse/" leaves the server root, so the Parse paths and the payment paths such as
     * pay/control/next-paid resolve against one host; the parse.server property overrides the
     * default.
     */
    static final String ROOT = System.getProperty("parse.server", "http://127.0.0.1:1337/parse/").replace("parse/", "");

    private static final java.util.Random RANDOM = new java.util.Random();

    private Backend() {}

    /**
     * Sends one request with the application id and master key headers. The answer comes back as a
     * JSONArray when it starts with "[", otherwise as a JSONObject, and an empty body becomes {}.
     * A null body sends no content.
     */
    public static Object http(String method, String path, Object body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(ROOT + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-Parse-Application-Id", "delfast");
            c.setRequestProperty("X-Parse-Master-Key", "delfast-master");
            c.setRequestProperty("Content-Type", "application/json");
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            int code = c.getResponseCode();
            // Statuses of 400 and above are read from the error stream so their text can go into
            // the exception; that stream may be null, which the read loop checks.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; in != null && (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            String text = buf.toString("UTF-8").trim();
            if (code >= 400) throw new IllegalStateException(method + " " + path + " -> " + code + " " + text);
            return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text.isEmpty() ? "{}" : text);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String create(String className, JSONObject fields) throws Exception {
        return ((JSONObject) http("POST", "parse/classes/" + className, fields)).getString("objectId");
    }

    public static JSONObject get(String className, String id) {
        return (JSONObject) http("GET", "parse/classes/" + className + "/" + id, null);
    }

    public static void update(String className, String id, JSONObject fields) {
        http("PUT", "parse/classes/" + className + "/" + id, fields);
    }

    public static JSONArray find(String className, JSONObject where) throws Exception {
        // The where object goes into the query string as URL-encoded JSON; null asks for the whole
        // class.
        String q = where == null ? "" : "?where=" + java.net.URLEncoder.encode(where.toString(), "UTF-8");
        return ((JSONObject) http("GET", "parse/classes/" + className + q, null)).getJSONArray("results");
    }

    public static JSONObject pointer(String className, String id) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
    }

    public static JSONObject geo(double lat, double lng) throws Exception {
        return new JSONObject().put("__type", "GeoPoint").put("latitude", lat).put("longitude", lng);
    }

    /** A user as the app's sign-up leaves it (UserRating row, empty avatar file, a password as the SMS code sets it), at the given place. */
    public static JSONObject appUser(String name, String role, int type, double rating, int taskCount, boolean online,
                                     JSONObject location) throws Exception {
        String ratingId = create("UserRating", new JSONObject().put("userTaskCount", taskCount)
                .put("userRating", rating).put("userScore", 100));
        // Uploads an empty body as avatar.png; the server's answer, tagged with __type File,
        // becomes the user's avatar field.
        JSONObject avatar = (JSONObject) http("POST", "parse/files/avatar.png", null);
        // 100000000 plus a value below 900000000 always gives nine digits after +380, random so
        // that separate calls are unlikely to share a username.
        JSONObject user = new JSONObject().put("username", "+380" + (100000000 + RANDOM.nextInt(900000000)))
                .put("password", "123321").put("userNameMain", name).put("courierType", type)
                .put("userRole", role).put("isOnline", online)
                .put("userRating", pointer("UserRating", ratingId))
                .put("location", location)
                .put("avatar", avatar.put("__type", "File"));
        // The result is the sent JSON plus the new objectId, password included, so a caller can
        // log in with it.
        return user.put("objectId", ((JSONObject) http("POST", "parse/users", user)).getString("objectId"));
    }

    /** The fields ParseApi.saveTask writes for an open task of the owner at the point; callers put what differs. */
    public static JSONObject savedTask(String what, String ownerId, JSONObject geoStart) throws Exception {
        return new JSONObject().put("whatNeedDelivery", what).put("startAddress", "Садовая 1")
                .put("endAddress", "Лесная 5").put("adrOne", "").put("adrTwo", "").put("aditionalInfo", "")
                .put("price", 100).put("rating", -1).put("debt", 0).put("isPayed", false)
                .put("taskStatus", "open_st").put("viewedCount", 0).put("createdBy", pointer("_User", ownerId))
                .put("sendPush", true).put("courierPushSent", false).put("archive", false)
                .put("geoStart", geoStart);
    }

    /** parse-server keeps createdAt to itself (a master key can't set it): sets it in its database. */
    public static void backdate(String className, String id, int hoursAgo) throws Exception {
        // ON_ERROR_STOP makes a failing statement end psql with a non-zero status, and the merged
        // error stream puts its message into the exception.
        Process p = new ProcessBuilder("/usr/lib/postgresql/15/bin/psql", "-q", "-h", "127.0.0.1", "-p", "55432",
                "-U", "delfast", "-d", "delfast", "-v", "ON_ERROR_STOP=1", "-c",
                "UPDATE \"" + className + "\" SET \"createdAt\" = now() - interval '" + hoursAgo + " hours' WHERE \"objectId\" = '"
                        + id + "'").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        if (p.waitFor() != 0) throw new IllegalStateException(out);
    }

    /** The device's place, as the location service reads it. */
    public static void here(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // The provider is switched on and given this fix, stamped with the current time, as its
        // last known location.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Runs the main looper until the condition holds; fails after the time-out. */
    public static void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                // Each pass idles the main looper so that results posted by background threads run
                // their callbacks before the condition is checked; the 25 ms sleep lets those
                // threads progress between passes.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
                Thread.sleep(25);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
