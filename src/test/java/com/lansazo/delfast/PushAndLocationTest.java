/*
 * Checks against the live backend that location fixes reach the logged-in user's row and that
 * Parse push broadcasts steer CourierActivity. Each test first creates a courier with a rating row
 * and a stored location, logs in through the SDK (loginCourier, which sets userId), and creates
 * open tasks near that location. A RECEIVE push makes a shown task list reload. An OPEN push
 * counts a view on the task named in its data and starts CourierActivity at the section the push
 * selects. When the process reports itself in front, the OPEN push instead sends a com.parse.push
 * broadcast and starts no activity.
 */
package com.lansazo.delfast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.widget.ListView;

import com.lansazo.delfast.activities.CourierActivity;
import com.lansazo.delfast.adapters.CourierTasksAdapter;
import com.lansazo.delfast.constants.GlobalConstants;
import com.lansazo.delfast.fragments.CourierTasksFragment;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** The device's fixes go to the user on the server; pushes reload the new tasks and open them. */
@RunWith(RobolectricTestRunner.class)
public class PushAndLocationTest {
    private static final Random RND = new Random();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by loginCourier and read by the tests' polling lambdas; JUnit makes a new instance for
     * each test, so it never carries over.
     */
    private String userId;

    @After
    public void tearDown() {
        ParseTestAccess.destroy();
    }

    @Test
    public void newFixEndsUpAsTheUsersLocation() throws Exception {
        double lat = randomLat(), lng = randomLng();
        loginCourier(lat, lng);
        Robolectric.buildActivity(CourierActivity.class).setup();

        // The fix is half a degree away from the stored location, so the poll cannot pass on the
        // value the user already had.
        Location fix = fix(lat + 0.5, lng - 0.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Backend.await("the fix on the server", () -> {
            JSONObject at = Backend.get("_User", userId).getJSONObject("location");
            // Each axis is compared within 1e-6 degrees rather than exactly.
            return Math.abs(at.getDouble("latitude") - fix.getLatitude()) < 1e-6
                    && Math.abs(at.getDouble("longitude") - fix.getLongitude()) < 1e-6;
        });
    }

    @Test
    public void pushMakesTheShownNewTasksLoadAgain() throws Exception {
        double lat = randomLat(), lng = randomLng();
        loginCourier(lat, lng);
        deviceAt(lat, lng);
        // The first task lies 0.01 degrees north of the device and is created before the activity
        // starts, so the first load shows it.
        String first = openTask(lat + 0.01, lng);
        CourierActivity activity = Robolectric.buildActivity(CourierActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.ct_listView_tasks);
        Backend.await("the first task", () -> shows(list, first));

        String second = openTask(lat - 0.01, lng);
        // Created after the list loaded, the second task is not shown until something reloads the
        // list.
        assertFalse(shows(list, second));
        // A RECEIVE push whose data holds only an alert is enough to reload the list.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
                .putExtra("com.parse.Data", new JSONObject().put("alert", "Новая заявка").toString()));
        Backend.await("the task added meanwhile", () -> shows(list, second));
    }

    @Test
    public void openedPushCountsTheViewAndOpensTheNewTasks() throws Exception {
        double lat = randomLat(), lng = randomLng();
        loginCourier(lat, lng);
        deviceAt(lat, lng);
        String task = openTask(lat + 0.01, lng);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

        // the app is not in front: CourierActivity is started at the new tasks
        inFront(am, false);
        openPush(task);
        // The opened push counts one view of the task, up from the 0 it was created with.
        Backend.await("the view counted", () -> Backend.get("Tasks", task).optInt("viewedCount") == 1);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CourierActivity.class.getName(), started.getComponent().getClassName());
        // -1 is only the default for a missing extra, so this also proves the extra is set.
        assertEquals(GlobalConstants.FRAGMENT_CORIER_NEW_TASKS, started.getIntExtra(GlobalConstants.START_FRAGMENT, -1));
        CourierActivity activity = Robolectric.buildActivity(CourierActivity.class, started).setup().get();
        assertEquals(CourierTasksFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        ListView list = (ListView) activity.findViewById(R.id.ct_listView_tasks);
        Backend.await("the pushed task", () -> shows(list, task));

        // the courier was chosen: the active tasks
        openPush("courierSelected");
        assertEquals(GlobalConstants.FRAGMENT_CURRENT_TASKS_FRAGMENT,
                shadowOf(app).getNextStartedActivity().getIntExtra(GlobalConstants.START_FRAGMENT, -1));

        // the app is in front: the shown activity switches to the new tasks, none is started
        shadowOf(activity).clickMenuItem(R.id.menu_courier_balance);
        Backend.await("the balance", () -> activity.getString(R.string.balance_done_tasks_not_found)
                .equals(ShadowToast.getTextOfLatestToast()));
        inFront(am, true);
        // Collects the com.parse.push broadcasts that an open in front sends instead of starting
        // an activity.
        List<Intent> heard = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.parse.push"));
        openPush(task);
        assertEquals(GlobalConstants.FRAGMENT_CORIER_NEW_TASKS, heard.get(heard.size() - 1).getIntExtra(GlobalConstants.START_FRAGMENT, -1));
        Backend.await("the new tasks", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof CourierTasksFragment);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The second open of the same task raises its count to 2.
        Backend.await("the second view", () -> Backend.get("Tasks", task).optInt("viewedCount") == 2);
    }

    /** A returning courier whose location on the server is (lat, lng). */
    private void loginCourier(double lat, double lng) throws Exception {
        // Nine digits from 100000000 to 999999999 follow +380; a draw of 5 gives +380100000005.
        String phone = "+380" + (100000000 + RND.nextInt(900000000));
        String rating = Backend.create("UserRating", new JSONObject().put("userTaskCount", 0).put("userRating", 0)
                .put("userScore", 0));
        // The user row is made through the REST route with the given location; the SDK log-in
        // after it makes this user the current one.
        userId = ((JSONObject) Backend.http("POST", "parse/users", new JSONObject().put("username", phone)
                .put("password", "123321").put("userNameMain", "Курьер " + phone).put("courierType", 0)
                .put("userRating", Backend.pointer("UserRating", rating)).put("location", Backend.geo(lat, lng))))
                .getString("objectId");
        ParseUser.logIn(phone, "123321");
    }

    private String openTask(double lat, double lng) throws Exception {
        // Tasks start open with viewedCount 0, so the view counts checked above are exact.
        return Backend.create("Tasks", new JSONObject().put("whatNeedDelivery", "Посылка").put("price", 50)
                .put("debt", 10).put("taskStatus", "open_st").put("viewedCount", 0).put("geoStart", Backend.geo(lat, lng)));
    }

    /** The device's last known position, which LocationService takes when the activity starts. */
    private void deviceAt(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lng));
        // Both providers report the same fix, whichever one is asked.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(lat, lng));
    }

    private static Location fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** The app's process in front or in the background, as ActivityManager tells it. */
    private static void inFront(ActivityManager am, boolean front) {
        // A single process entry with this process's pid and the app's package name; its
        // importance decides front or background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                "com.lansazo.delfast", Process.myPid(), new String[] {"com.lansazo.delfast"});
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    private void openPush(String id) throws Exception {
        // PushReceiver reads the id from the push data, whatever else it holds
        String data = "{\"alert\":\"Новая заявка, id: 7\",\"push_id\":\"p1\",\"id\":" + JSONObject.quote(id) + "}";
        app.sendBroadcast(new Intent("com.parse.push.intent.OPEN").putExtra("com.parse.Data", data));
        // Runs what the receiver posted to the main thread before the caller's asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(ListView list, String taskId) {
        CourierTasksAdapter adapter = (CourierTasksAdapter) list.getAdapter();
        // Walks the adapter's filtered tasks; an empty list gives false.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getFilteredTask(i).getObjectId().equals(taskId)) return true;
        }
        return false;
    }

    private static double randomLat() {
        // Latitude falls in [-60, 60), so with the tests' ±0.5 offsets it stays within ±90; a draw
        // of 0.25 gives -30.
        return RND.nextDouble() * 120 - 60;
    }

    private static double randomLng() {
        // Longitude falls in [-170, 170), leaving room for the same offsets within ±180; a draw of
        // 0.25 gives -85.
        return RND.nextDouble() * 340 - 170;
    }
}
