/*
 * Drives ClientActivity through its menu under Robolectric, with users and tasks written straight
 * to the backend and the screens then checked: the active and done task lists, the courier
 * tracking map, rating a done task and editing the client profile. Each test seeds its own tasks,
 * then `open` logs in as the client, builds the activity and picks a menu item. Backend.await
 * waits for each asynchronous screen change. The tall h1600dp screen lets every list row be laid
 * out as a ListView child, and the `getChildCount` and `row` checks count only laid-out rows.
 * `tearDown` shuts down the activity and the Parse client after every test.
 */
package com.lansazo.delfast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.lansazo.delfast.activities.ClientActivity;
import com.lansazo.delfast.fragments.ClientActiveTasksFragment;
import com.lansazo.delfast.fragments.ClientProfileFragment;
import com.lansazo.delfast.fragments.CourierLocationTrackingFragment;
import com.lansazo.delfast.fragments.FirstStepFragment;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

/**
 * Through ClientActivity's menu against the backend: the active and done task lists, tracking the
 * courier of a task in progress, and the client profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ClientListsTest {
    /**
     * One generator for all instances; each test instance draws its own place from it.
     */
    private static final Random RANDOM = new Random();
    /**
     * Latitude is in [-60, 60) and longitude in [-170, 170), so the user offsets of up to 0.05
     * added later still give valid coordinates.
     */
    private final double lat = RANDOM.nextDouble() * 120 - 60;
    private final double lng = RANDOM.nextDouble() * 340 - 170;
    private JSONObject client;
    private JSONObject anna;
    /**
     * Stays null until `open` runs, which `tearDown` checks for.
     */
    private ActivityController<ClientActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Both users get stored rating 4 and task count 3; Анна's 4 is the base that
        // `doneListRatesATaskOnce` averages with the new rating.
        client = user("Клиент", "customer", 4);
        anna = user("Анна", "courier", 1);
    }

    @After
    public void tearDown() {
        // The finally block destroys the Parse state even if shutting down the activity throws, so
        // the next test starts clean.
        try {
            if (controller != null) controller.pause().stop().destroy();
        } finally {
            ParseTestAccess.destroy();
        }
    }

    @Test
    public void activeListShowsTheTaskInProgressAndLocateShowsTheCourierOnTheTrackingMap() throws Exception {
        // The closed task must not appear in the active list, so the list is expected to hold only
        // the in-progress and open tasks.
        Backend.create("Tasks", task("Документы", "progress_st").put("courier", pointer(anna)));
        Backend.create("Tasks", task("Цветы", "open_st"));
        Backend.create("Tasks", task("Книги", "closed_st").put("courier", pointer(anna)));
        ListView list = open(R.id.menu_client_active_tasks, ClientActiveTasksFragment.class, R.id.mt_listView_tasks);
        Backend.await("the two active tasks", () -> list.getChildCount() == 2);

        View open = row(list, "Цветы");
        // An open task has no courier yet, so there is nothing to locate.
        assertEquals(View.GONE, open.findViewById(R.id.ctl_button_locate).getVisibility());
        // A row with a courier is titled "what (courier name)".
        View progress = row(list, "Документы (Анна)");
        // The phone field shows the courier's username, which the users here are created with as
        // their phone.
        assertEquals(anna.getString("username"), text(progress, R.id.ctl_textView_tel));
        progress.findViewById(R.id.ctl_button_locate).performClick();

        Backend.await("the tracking screen", () -> current() instanceof CourierLocationTrackingFragment);
        assertEquals(activity().getString(R.string.act_section_courier_location), activity().getTitle());
        GoogleMap map = ((MapView) activity().findViewById(R.id.courier_tracking_map)).getMap();
        // The only marker is the courier's, placed at the location stored for Анна. The camera is
        // centred on the same latitude.
        assertEquals(1, map.getMarkers().size());
        Marker courier = map.getMarkers().get(0);
        JSONObject location = anna.getJSONObject("location");
        assertEquals(location.getDouble("latitude"), courier.getPosition().latitude, 1e-9);
        assertEquals(location.getDouble("longitude"), courier.getPosition().longitude, 1e-9);
        assertEquals(location.getDouble("latitude"), map.getCameraPosition().target.latitude, 1e-9);
        map.clickMarker(courier);
        // Clicking the marker opens the custom info window with the courier's name as title and
        // the username as snippet.
        assertEquals("Анна", text(map.getShownInfoWindow(), R.id.ciw_textView_title));
        assertEquals(anna.getString("username"), text(map.getShownInfoWindow(), R.id.ciw_textView_snippet));
    }

    @Test
    public void doneListRatesATaskOnce() throws Exception {
        String task = Backend.create("Tasks", task("Документы", "closed_st").put("courier", pointer(anna)));
        // Already rated 5 with a comment, so this row must offer no rating button.
        Backend.create("Tasks", task("Цветы", "closed_st").put("courier", pointer(anna))
                .put("rating", 5).put("comment", "Отлично"));
        ListView list = open(R.id.menu_client_done_tasks, ClientActiveTasksFragment.class, R.id.mt_listView_tasks);
        Backend.await("the two done tasks", () -> list.getChildCount() == 2);
        // In the done list the call button is reused. It is INVISIBLE on a rated task and labelled
        // rate_task on an unrated one.
        assertEquals(View.INVISIBLE, row(list, "Цветы (Анна)").findViewById(R.id.ctl_button_call).getVisibility());
        View rate = row(list, "Документы (Анна)").findViewById(R.id.ctl_button_call);
        assertEquals(activity().getString(R.string.rate_task), ((TextView) rate).getText().toString());

        rate.performClick();
        Dialog dialog = dialog(R.id.rc_button_write);
        ((RatingBar) dialog.findViewById(R.id.rc_ratingBar_rating)).setRating(5);
        ((EditText) dialog.findViewById(R.id.rc_editText_comment)).setText("Хорошо");
        dialog.findViewById(R.id.rc_button_write).performClick();
        // Both conditions are awaited together: the rating must reach the backend, and the row
        // must be redrawn without its rate button, so a task can be rated only once.
        Backend.await("the rating saved and no second one offered", () -> Backend.get("Tasks", task).getInt("rating") == 5
                && row(list, "Документы (Анна)").findViewById(R.id.ctl_button_call).getVisibility() != View.VISIBLE);
        assertEquals("Хорошо", Backend.get("Tasks", task).getString("comment"));
        assertEquals(activity().getString(R.string.rating_saving_ok), ShadowToast.getTextOfLatestToast());
        String ratingId = anna.getJSONObject("userRating").getString("objectId");
        // Anna started at 4, so 4.5 is (4 + 5) / 2, the stored rating averaged with the new 5.
        Backend.await("the courier's rating", () -> Backend.get("UserRating", ratingId).getDouble("userRating") == 4.5);
    }

    @Test
    public void profileSavesTheEditsAndShowsTheTaskCount() throws Exception {
        // Both tasks belong to the client, whatever their status, so the profile count is expected
        // to be "2".
        Backend.create("Tasks", task("Документы", "open_st"));
        Backend.create("Tasks", task("Цветы", "closed_st").put("courier", pointer(anna)));
        open(R.id.menu_client_account, ClientProfileFragment.class, R.id.fcl_textView_task_count);
        Backend.await("the task count", () -> text(activity(), R.id.fcl_textView_task_count).equals("2"));
        // The profile's phone field holds the client's username.
        assertEquals(client.getString("username"), text(activity(), R.id.fcl_editText_tel));

        activity().findViewById(R.id.fcl_button_edit_name).performClick();
        AlertDialog editor = (AlertDialog) dialog(R.id.editor_editText_username);
        ((EditText) editor.findViewById(R.id.editor_editText_username)).setText("Мария");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button must close the name editor before the profile is saved.
        assertFalse(editor.isShowing());
        // A random address makes a clash with another account's email unlikely.
        String email = "c" + RANDOM.nextInt(1000000000) + "@example.com";
        ((EditText) activity().findViewById(R.id.fcl_editText_city)).setText("Киев");
        ((EditText) activity().findViewById(R.id.fcl_editText_email)).setText(email);
        activity().findViewById(R.id.fcl_button_save).performClick();

        String saved = activity().getString(R.string.user_data_updated);
        Backend.await("the profile saved", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
        // Read back over HTTP so the check covers what the backend stored, not the local user
        // object.
        JSONObject user = (JSONObject) Backend.http("GET", "parse/users/" + client.getString("objectId"), null);
        assertEquals("Мария", user.getString("userNameMain"));
        assertEquals("Киев", user.getString("city"));
        assertEquals(email, user.getString("email"));
    }

    private JSONObject user(String name, String role, int type) throws Exception {
        // Each user is placed up to 0.05 degrees north of the test's place, at the same longitude.
        return Backend.appUser(name, role, type, 4, 3, true, Backend.geo(lat + RANDOM.nextDouble() * 0.05, lng));
    }

    private static JSONObject pointer(JSONObject user) throws Exception {
        return Backend.pointer("_User", user.getString("objectId"));
    }

    /** The fields ParseApi.saveTask writes, for the test's client, in the given status. */
    private JSONObject task(String what, String status) throws Exception {
        // Adds a debt of 20 to the fields Backend.savedTask writes.
        return Backend.savedTask(what, client.getString("objectId"), Backend.geo(lat, lng)).put("debt", 20)
                .put("taskStatus", status);
    }

    /** Logs the client in, starts ClientActivity and picks a section from its menu. */
    private <T extends View> T open(int menuItem, Class<? extends Fragment> section, int viewId) throws Exception {
        // Logs in before the activity is built, so ClientActivity starts with the client signed
        // in.
        ParseUser.logIn(client.getString("username"), "123321");
        controller = Robolectric.buildActivity(ClientActivity.class).setup();
        // The first step is the activity's opening section. Menu clicks are made only after it is
        // shown.
        Backend.await("the first step", () -> current() instanceof FirstStepFragment);
        shadowOf(activity()).clickMenuItem(menuItem);
        Backend.await("the section", () -> section.isInstance(current()));
        // Returns null if the section's layout lacks `viewId`. The `await` before it makes sure
        // the chosen fragment is current.
        return activity().findViewById(viewId);
    }

    private ClientActivity activity() {
        return controller.get();
    }

    private Fragment current() {
        return activity().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(Object owner, int id) {
        // `owner` must be a View or an Activity. Anything else throws a ClassCastException.
        View view = owner instanceof View ? ((View) owner).findViewById(id) : ((android.app.Activity) owner).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The row on screen whose title is the given text. */
    private static View row(ListView list, String who) {
        // Only rows currently laid out are searched. If none has the given title, the
        // AssertionError fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.ctl_textView_who).equals(who)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + who);
    }

    private static Dialog dialog(int viewId) {
        // Waits until the newest dialog is showing and holds `viewId`, so an older dialog is not
        // returned.
        Backend.await("a dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }
}
