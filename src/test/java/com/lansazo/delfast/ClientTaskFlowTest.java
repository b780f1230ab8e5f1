/*
 * Runs the client's task flow in ClientActivity under Robolectric against the backend: the waiting
 * screen with its map, the courier choosing screen with filtering, sorting and the swipeable
 * courier card, accepting a courier, rating on the third step, editing a task, and the error when
 * the task vanishes. Tasks and courier requests are written to the backend the way the app's own
 * API writes them. The screens are then driven through clicks, and Backend.await waits out each
 * asynchronous update. A shadow Geocoder answers every address lookup with coordinates the test
 * controls. `tearDown` destroys the activity and the Parse state after each test.
 */
package com.lansazo.delfast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.lansazo.delfast.ParseObjects.CourierRequest;
import com.lansazo.delfast.ParseObjects.MParseGeoPoint;
import com.lansazo.delfast.ParseObjects.PUser;
import com.lansazo.delfast.activities.ClientActivity;
import com.lansazo.delfast.adapters.CouriersListAdapter;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.fragments.ClientActiveTasksFragment;
import com.lansazo.delfast.fragments.FirstStepFragment;
import com.lansazo.delfast.fragments.SecondStepFragment;
import com.lansazo.delfast.fragments.TaskWaitingFragment;
import com.lansazo.delfast.fragments.ThirdStepFragment;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Through ClientActivity against the backend: the waiting screen, choosing the courier and the
 * delivery step, with couriers who requested the task the way ParseApi.requestTask records it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClientTaskFlowTest.ShadowPlaceGeocoder.class, qualifiers = "h1600dp")
public class ClientTaskFlowTest {
    /**
     * Shared generator; every test instance draws its own place from it.
     */
    private static final Random RANDOM = new Random();
    /**
     * Latitude in [-60, 60) and longitude in [-170, 170) keep the later offsets of up to 0.05
     * degrees within valid coordinates.
     */
    private final double lat = RANDOM.nextDouble() * 120 - 60;
    private final double lng = RANDOM.nextDouble() * 340 - 170;
    private JSONObject client;
    private ActivityController<ClientActivity> controller;

    /** The name lookup of "from" answers the test's place. */
    @Implements(Geocoder.class)
    public static class ShadowPlaceGeocoder {
        /**
         * Static, because Robolectric creates the shadow instances itself. Tests set the answer
         * through these fields before a lookup.
         */
        static double lat;
        static double lng;

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            // Builds a single Address that keeps the looked-up name as its line and places it at
            // the current static coordinates.
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, name);
            address.setLatitude(lat);
            address.setLongitude(lng);
            // The listener is called synchronously, so the place is known before
            // `getFromLocationName` returns.
            listener.onGeocode(Collections.singletonList(address));
        }
    }

    @Before
    public void setUp() throws Exception {
        // The geocoder answers with the test's own place. Tasks, users and lookups then all share
        // one location.
        ShadowPlaceGeocoder.lat = lat;
        ShadowPlaceGeocoder.lng = lng;
        // The client is offline, so it does not appear among the online couriers on the waiting
        // map.
        client = user("Клиент", "customer", 4, 5, 0, false);
    }

    @After
    public void tearDown() {
        try {
            if (controller != null) controller.pause().stop().destroy();
        } finally {
            ParseTestAccess.destroy();
        }
    }

    @Test
    public void waitingShowsRequestsAndOnlineCouriersAndAnAnsweredMarkerLeadsToChoosing() throws Exception {
        // Three online couriers and an offline one. Only Анна and Борис request the task, so two
        // requests and three online couriers are expected.
        JSONObject anna = user("Анна", "courier", 1, 4, 3, true);
        JSONObject boris = user("Борис", "courier", 3, 4.8, 7, true);
        JSONObject vera = user("Вера", "courier", 2, 5, 1, true);
        user("Гриша", "courier", 2, 5, 1, false);
        String task = Backend.create("Tasks", task("Документы"));
        request(task, anna, 80);
        request(task, boris, 120);
        openWaiting();

        TextView requests = view(R.id.tw_textView_courier_count);
        GoogleMap map = ((MapView) view(R.id.task_waiting_map)).getMap();
        // Four markers are the client's own plus the three online couriers; Гриша is left out
        // because he is offline.
        Backend.await("two requests and the online couriers on the map",
                () -> requests.getText().toString().equals("2") && map.getMarkers().size() == 4);
        assertEquals("3", this.<TextView>view(R.id.tw_textView_courier_online_count).getText().toString());
        // The first marker is the client's, titled with the customer type string.
        assertEquals(activity().getString(R.string.type_customer), map.getMarkers().get(0).getTitle());

        // A courier who did not answer only shows his name and phone
        assertFalse(map.clickMarker(marker(map, vera)));
        View window = map.getShownInfoWindow();
        assertEquals("Вера", text(window, R.id.ciw_textView_title));
        assertEquals(vera.getString("username"), text(window, R.id.ciw_textView_snippet));
        // A courier who answered is handled by the click, which returns true and leads to the
        // choosing screen.
        assertTrue(map.clickMarker(marker(map, anna)));
        Backend.await("the choosing screen", () -> current() instanceof SecondStepFragment);
    }

    @Test
    public void choosingFiltersSortsSwipesTheCardAndTheAcceptedCourierIsRatedOnTheThirdStep() throws Exception {
        JSONObject anna = user("Анна", "courier", 1, 4, 3, true);
        JSONObject boris = user("Борис", "courier", 3, 4.8, 7, true);
        JSONObject vera = user("Вера", "courier", 2, 4.5, 1, true);
        // Ольга only writes the earlier review of Анна that her card must show.
        JSONObject olga = user("Ольга", "customer", 4, 5, 0, false);
        // From the client (on the task's place): Анна the nearest, then Вера, then Борис
        Backend.update("_User", anna.getString("objectId"), new JSONObject().put("location", Backend.geo(lat + 0.001, lng))
                .put("socialAccount", "http://vk.com/anna"));
        Backend.update("_User", vera.getString("objectId"), new JSONObject().put("location", Backend.geo(lat + 0.01, lng)));
        // The email is unique to Борис and is checked later on the third step.
        String borisMail = boris.getString("objectId").toLowerCase() + "@example.org";
        Backend.update("_User", boris.getString("objectId"), new JSONObject().put("location", Backend.geo(lat + 0.03, lng))
                .put("email", borisMail));
        // A closed task by another customer, rated with a comment, gives Анна one comment on her
        // card.
        Backend.create("Tasks", task("Цветы").put("createdBy", Backend.pointer("_User", olga.getString("objectId")))
                .put("courier", Backend.pointer("_User", anna.getString("objectId")))
                .put("taskStatus", "closed_st").put("rating", 4).put("comment", "Быстро и аккуратно"));
        String task = Backend.create("Tasks", task("Документы"));
        request(task, boris, 120);
        // Борис requested first, so he stays ahead of Вера when the list is sorted by price.
        request(task, vera, 120); // the same price, then another request
        request(task, anna, 80);
        Backend.here(lat, lng);
        openWaiting();
        // Opens the choosing screen before any row is tapped.
        this.<View>view(R.id.onCourierSelectBtn).performClick();
        Backend.await("the choosing screen", () -> current() instanceof SecondStepFragment);

        // Each row shows the price its courier asked, nearest courier first
        ListView list = view(R.id.st_listView_couriers);
        Spinner sort = view(R.id.st_spinner_sort);
        // Sort 0 is by distance. Offsets of 0.001, 0.01 and 0.03 degrees north put Анна, Вера and
        // Борис in that order.
        Backend.await("the couriers by distance", () -> rows(list).equals(List.of("Анна 80", "Вера 120", "Борис 120")));
        // Sort 3 is by rating: Борис 4.8, Вера 4.5, Анна 4.
        sort.setSelection(3);
        Backend.await("sorted by rating", () -> rows(list).equals(List.of("Борис 120", "Вера 120", "Анна 80")));
        // Sort 1 is by price: 80 comes first, then the two 120s in request order.
        sort.setSelection(1);
        Backend.await("sorted by price", () -> rows(list).equals(List.of("Анна 80", "Борис 120", "Вера 120")));
        // Анна, created with type 1, is the only courier who passes the cycle filter.
        this.<RadioButton>view(R.id.st_radioButton_cycle).performClick();
        Backend.await("only the cyclist", () -> rows(list).equals(List.of("Анна 80")));
        this.<RadioButton>view(R.id.st_radioButton_all).performClick();
        Backend.await("all again", () -> rows(list).equals(List.of("Анна 80", "Борис 120", "Вера 120")));

        // The card of the first courier shows his comments; a swipe to the left shows the next one
        row(list, 0).findViewById(R.id.cl_fl_parent).performClick();
        // The card opens as a dialog, found by its root view.
        Dialog card = dialog(R.id.cc_ll_parent);
        assertEquals("Анна", text(card, R.id.cc_textView_name));
        assertEquals("http://vk.com/anna", text(card, R.id.cc_textView_soc_acc));
        ListView comments = card.findViewById(R.id.cc_listView_comments);
        // Her one comment comes from Ольга's closed task.
        assertEquals(1, comments.getAdapter().getCount());
        assertEquals("Быстро и аккуратно", ((TextView) comments.getAdapter().getView(0, null, comments)
                .findViewById(R.id.cm_textView_comment)).getText().toString());
        // After the swipe, the await checks that the next card's data has finished loading, not
        // just that the name changed.
        fling(card.findViewById(R.id.cc_ll_parent));
        Backend.await("the next courier's card", () -> text(card, R.id.cc_textView_name).equals("Борис")
                && card.findViewById(R.id.cc_progressBar).getVisibility() == View.GONE);
        assertEquals("120", text(card, R.id.cc_textView_price));
        assertEquals(0, comments.getAdapter().getCount());
        // Анна's link is gone with her card: Борис has none
        assertEquals(View.GONE, card.findViewById(R.id.cc_textView_soc_acc).getVisibility());
        // The link text is cleared as well as hidden.
        assertEquals("", text(card, R.id.cc_textView_soc_acc));

        card.findViewById(R.id.cc_button_select).performClick();
        // Selecting from the card sets the courier on the task, and the task status turns to
        // progress_st.
        Backend.await("the courier set on the task", () -> "progress_st".equals(Backend.get("Tasks", task).optString("taskStatus")));
        JSONObject saved = Backend.get("Tasks", task);
        assertEquals(boris.getString("objectId"), saved.getJSONObject("courier").getString("objectId"));
        assertEquals(120, saved.getInt("price"));
        // A debt of 24 is 20% of Борис's price of 120.
        assertEquals(24.0, saved.getDouble("debt"), 0.001);
        Backend.await("the delivery step", () -> current() instanceof ThirdStepFragment
                && text(activity(), R.id.ths_textView_what).equals("Документы"));
        assertEquals("Борис", text(activity(), R.id.ths_textView_name));
        assertEquals(boris.getString("username"), text(activity(), R.id.ths_textView_tel));
        assertEquals("120", text(activity(), R.id.ths_textView_price));
        // The third step shows the chosen courier's data as stored on his user, email included.
        assertEquals(borisMail, text(activity(), R.id.ths_textView_email));

        this.<View>view(R.id.ths_button_rate).performClick();
        Dialog rate = dialog(R.id.rc_button_write);
        ((RatingBar) rate.findViewById(R.id.rc_ratingBar_rating)).setRating(4);
        ((EditText) rate.findViewById(R.id.rc_editText_comment)).setText("Спасибо");
        rate.findViewById(R.id.rc_button_write).performClick();
        String ratingId = boris.getJSONObject("userRating").getString("objectId");
        // Waits for a drop below 4.7. Борис starts at 4.8, so the change shows the rating was
        // saved.
        Backend.await("the courier's rating updated",
                () -> Backend.get("UserRating", ratingId).getDouble("userRating") < 4.7);
        saved = Backend.get("Tasks", task);
        assertEquals("closed_st", saved.getString("taskStatus"));
        assertEquals(4, saved.getInt("rating"));
        assertEquals("Спасибо", saved.getString("comment"));
        // 4.4 is (4.8 + 4) / 2, the stored rating averaged with the new 4.
        assertEquals(4.4, Backend.get("UserRating", ratingId).getDouble("userRating"), 0.001);
        assertEquals(activity().getString(R.string.rating_saving_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingBeforeAnyRequestShowsTheCourierWhoAnswersLater() throws Exception {
        JSONObject anna = user("Анна", "courier", 1, 4, 3, true);
        String task = Backend.create("Tasks", task("Документы"));
        openWaiting();
        this.<View>view(R.id.onCourierSelectBtn).performClick();
        // With no requests yet, the choosing screen opens with the not-found toast.
        Backend.await("no courier yet", () -> current() instanceof SecondStepFragment
                && activity().getString(R.string.not_found_available_couriers).equals(ShadowToast.getTextOfLatestToast()));
        // The request arrives while the choosing screen is open. The await then shows that the
        // screen picks it up without being reopened.
        request(task, anna, 80);
        ListView list = view(R.id.st_listView_couriers);
        Backend.await("the courier who answered", () -> rows(list).equals(List.of("Анна 80")));
    }

    @Test
    public void manyRequestsAreSortedByEachCriterion() throws Exception {
        Backend.here(lat, lng);
        start();
        ArrayList<CourierRequest> requests = new ArrayList<>();
        // Forty couriers with random task counts in [0, 50), ratings in [0, 4.9] and prices in
        // [50, 250). All are north of the client at its longitude.
        for (int i = 0; i < 40; i++) {
            PUser courier = new PUser("Курьер " + i, "", "", RANDOM.nextInt(50), "", RANDOM.nextInt(50) / 10f, "c" + i,
                    null, 1, null, "", new MParseGeoPoint(lat + RANDOM.nextDouble() / 10, lng));
            requests.add(new CourierRequest(courier, 50 + RANDOM.nextInt(200)));
        }
        // The adapter is tested directly, without a list view.
        CouriersListAdapter adapter = new CouriersListAdapter(activity(), null);
        adapter.setCouriersList(requests);
        // 0 nearest first (all north of the client), 1 cheapest first, 2 most tasks first, 3 best rated first
        for (int sort = 0; sort < 4; sort++) {
            adapter.sortCouriersRequest(sort);
            for (int i = 1; i < adapter.getCount(); i++) {
                CourierRequest a = adapter.getFilteredUsers(i - 1), b = adapter.getFilteredUsers(i);
                // For each sort, the difference of a neighbouring pair must be at most 0. Distance
                // order equals latitude order only because every courier shares the client's
                // longitude.
                double[] order = {a.user.getLocation().getLatitude() - b.user.getLocation().getLatitude(),
                        a.requestPrice - b.requestPrice, b.user.getTaskCount() - a.user.getTaskCount(),
                        b.user.getRating() - a.user.getRating()};
                assertTrue("sort " + sort + " at row " + i, order[sort] <= 0);
            }
        }
    }

    @Test
    public void changeTaskFromTheWaitingScreenEditsTheSameTask() throws Exception {
        JSONObject anna = user("Анна", "courier", 1, 4, 3, true);
        String task = Backend.create("Tasks", task("Документы"));
        request(task, anna, 80);
        openWaiting();
        // Opens the task form from the waiting screen.
        this.<View>view(R.id.ftw_button_change_task).performClick();

        Backend.await("the task in the form", () -> current() instanceof FirstStepFragment
                && text(activity(), R.id.fs_editText_what).equals("Документы"));
        this.<EditText>view(R.id.fs_editText_what).setText("Ключи от офиса");
        this.<EditText>view(R.id.fs_editText_from).setText("Лесная 9");
        // Moves the place the geocoder returns, so the new latitude of geoStart shows the edited
        // address was looked up and saved.
        ShadowPlaceGeocoder.lat = lat + 0.01;
        this.<View>view(R.id.fs_button_send).performClick();
        Backend.await("the edited task saved", () -> current() instanceof TaskWaitingFragment
                && "Ключи от офиса".equals(Backend.get("Tasks", task).optString("whatNeedDelivery")));
        // Exactly one task for the client shows the edit updated the task rather than creating a
        // second one.
        JSONArray tasks = Backend.find("Tasks", new JSONObject().put("createdBy",
                Backend.pointer("_User", client.getString("objectId"))));
        assertEquals(1, tasks.length());
        // After the edit, the task has no field `whoTake`, so Анна's earlier request is no longer
        // on it, and its rating is -1.
        assertFalse(tasks.getJSONObject(0).has("whoTake"));
        assertEquals(-1, tasks.getJSONObject(0).getInt("rating"));
        assertEquals(lat + 0.01, tasks.getJSONObject(0).getJSONObject("geoStart").getDouble("latitude"), 1e-6);
    }

    @Test
    public void acceptingWhenTheTaskIsGoneShowsTheFetchError() throws Exception {
        JSONObject anna = user("Анна", "courier", 1, 4, 3, true);
        String task = Backend.create("Tasks", task("Документы"));
        request(task, anna, 80);
        start();
        // An open task of the active list opens the choosing screen
        shadowOf(activity()).clickMenuItem(R.id.menu_client_active_tasks);
        Backend.await("the active list", () -> current() instanceof ClientActiveTasksFragment);
        ListView tasks = view(R.id.mt_listView_tasks);
        row(tasks, 0).findViewById(R.id.ctl_ll_parent).performClick();
        Backend.await("the choosing screen", () -> current() instanceof SecondStepFragment);
        ListView list = view(R.id.st_listView_couriers);
        Backend.await("the courier", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // Deletes the task on the backend while the screen still lists its courier. Accepting then
        // has to fetch a task that no longer exists.
        Backend.http("DELETE", "parse/classes/Tasks/" + task, null);
        row(list, 0).findViewById(R.id.cl_button_accept).performClick();
        String error = activity().getString(R.string.task_fetch_error);
        Backend.await("the fetch error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        // On the fetch error the client stays on the choosing screen.
        assertTrue(current() instanceof SecondStepFragment);

        // Leaving the screen stops its polling
        controller.pause();
        // Looks for any live thread whose class is nested in SecondStepFragment, so the fragment's
        // own threads are the only ones checked.
        Backend.await("no polling thread left", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(SecondStepFragment.class.getName() + "$")));
    }

    private JSONObject user(String name, String role, int type, double rating, int taskCount, boolean online)
            throws Exception {
        return Backend.appUser(name, role, type, rating, taskCount, online,
                Backend.geo(lat + RANDOM.nextDouble() * 0.05, lng));
    }

    /** The fields ParseApi.saveTask writes, for the test's client at the test's place. */
    private JSONObject task(String what) throws Exception {
        return Backend.savedTask(what, client.getString("objectId"), Backend.geo(lat, lng));
    }

    /** What ParseApi.requestTask adds to the task for a courier and his price. */
    private static void request(String task, JSONObject courier, int price) throws Exception {
        // Uses the backend's Add operation to append the courier's id and his price to two
        // parallel arrays; the order of calls sets the order of requests.
        Backend.update("Tasks", task, new JSONObject()
                .put("whoTake", new JSONObject().put("__op", "Add").put("objects", new JSONArray().put(courier.getString("objectId"))))
                .put("whoTakePrice", new JSONObject().put("__op", "Add").put("objects", new JSONArray().put(price))));
    }

    private void start() throws Exception {
        // Logs in before the activity is built, so ClientActivity starts with the client signed
        // in.
        ParseUser.logIn(client.getString("username"), "123321");
        controller = Robolectric.buildActivity(ClientActivity.class).setup();
        Backend.await("the first step", () -> current() instanceof FirstStepFragment);
    }

    /** As after saving a task: the first step takes the client's last task and the waiting screen follows. */
    private void openWaiting() throws Exception {
        start();
        // Called directly instead of through the form. The await below relies on its result moving
        // the activity to the waiting screen.
        ParseApi.getLastCreatedTask();
        Backend.await("the waiting screen", () -> current() instanceof TaskWaitingFragment);
    }

    private ClientActivity activity() {
        return controller.get();
    }

    private Fragment current() {
        return activity().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private <T extends View> T view(int id) {
        // Returns null if the current layout has no view with this id.
        return activity().findViewById(id);
    }

    private static String text(Object owner, int id) {
        View view = owner instanceof View ? ((View) owner).findViewById(id) : owner instanceof Dialog
                ? ((Dialog) owner).findViewById(id) : ((android.app.Activity) owner).findViewById(id);
        // A missing view reads as "". This lets a check like the one on the hidden social link
        // compare text without a null check.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private static Marker marker(GoogleMap map, JSONObject courier) throws Exception {
        for (Marker marker : map.getMarkers()) {
            // Markers are matched by snippet, which carries the courier's username.
            if (courier.getString("username").equals(marker.getSnippet())) return marker;
        }
        throw new AssertionError("no marker of " + courier.getString("userNameMain"));
    }

    private static View row(ListView list, int position) {
        // Waits until the list has laid out a child at this position.
        Backend.await("row " + position, () -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    /** The rows on screen as "name price". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Joins the name and price text of each laid-out row, as in "Анна 80".
            rows.add(((TextView) row.findViewById(R.id.cl_textView_courier_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.cl_textView_price)).getText());
        }
        return rows;
    }

    private static Dialog dialog(int viewId) {
        Backend.await("a dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** A quick fling from right to left across the view. */
    private static void fling(View view) {
        // The gesture moves 300 pixels leftward within 20 ms, from x 400 through 250 to 100, at a
        // fixed y.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 400, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, 250, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 100, 5, 0));
    }
}
