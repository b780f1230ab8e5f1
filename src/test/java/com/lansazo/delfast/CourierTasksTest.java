/*
 * Robolectric tests of CourierActivity's new-tasks list, run against the shared backend. setUp
 * picks a random point, creates a logged-in courier and a customer there, and seeds six tasks
 * north of it. Of these, only near, mid and close are open, owned by someone else and within 50
 * km. start() puts the device at that point through Backend.here, builds the activity and waits
 * for rows. The other helpers read the laid-out rows or poll stored tasks through Backend.await.
 */
package com.lansazo.delfast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lansazo.delfast.activities.CourierActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Random;

/** The courier's new tasks within 50 km, their sort and filters, taking a task or offering a price. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp") // room for every row
public class CourierTasksTest {
    private final Random random = new Random();
    /**
     * The test's own point; tasks are placed north of it along the same longitude.
     */
    private double lat;
    private double lng;
    private String courierId;
    private String clientId;
    private CourierActivity activity;
    private ListView list;
    private final Map<String, String> ids = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // A place of its own, far from other tests' tasks
        lat = -50 + random.nextDouble() * 100;
        // Latitude falls in [-50, 50) and longitude in [-160, 160).
        lng = -160 + random.nextDouble() * 320;
        // user() logs in only the courier; the customer just owns the tasks.
        courierId = user("courier").getString("objectId");
        clientId = user("customer").getString("objectId");
        // 0.018 degrees of latitude is about 2 km at roughly 111 km a degree; creation order makes
        // the newest-first sort close, mid, near.
        task("near", 40, lat + 0.018, "open_st", clientId); // ~2 km, oldest
        task("mid", 100, lat + 0.18, "open_st", clientId);  // ~20 km
        task("close", 60, lat + 0.072, "open_st", clientId); // ~8 km, newest
        task("far", 80, lat + 1.0, "open_st", clientId);    // ~111 km
        // Close by but already in progress, so not among the new tasks.
        task("busy", 90, lat + 0.01, "progress_st", clientId);
        // Created by the courier itself at the very point, yet left out of the list the courier
        // sees.
        task("own", 70, lat, "open_st", courierId);
    }

    @After
    public void tearDown() {
        ParseTestAccess.destroy();
    }

    @Test
    public void newTasksWithin50kmAreSortedAndFiltered() {
        start();
        assertEquals(List.of("close", "mid", "near"), titles()); // newest first

        // Position 2 sorts by price, highest first: 100, 60, 40.
        select(R.id.ct_spinner_sort_top, 2); // price
        assertEquals(List.of("mid", "close", "near"), titles());
        select(R.id.ct_spinner_sort_top, 1); // distance
        assertEquals(List.of("near", "close", "mid"), titles());
        // near, 0.018 degrees north, is shown rounded to 2 км.
        assertEquals("2 км", rowText(0, R.id.item_textView_descr));
        select(R.id.ct_spinner_distance_filter, 3); // up to 10 km
        assertEquals(List.of("near", "close"), titles());
        select(R.id.ct_spinner_distance_filter, 5); // up to 50 km
        // A price from 50 drops near at 40 and leaves close at 60 and mid at 100, still in
        // distance order.
        select(R.id.ct_spinner_price_filter, 5); // from 50
        assertEquals(List.of("close", "mid"), titles());
    }

    @Test
    public void takeAtTaskPriceOrOfferOwnPrice() throws Exception {
        start();
        // Row 1 in the newest-first order is mid, priced 100.
        Button take = row(1).findViewById(R.id.item_button_take);
        take.performClick();
        JSONObject mid = await("mid", "whoTake");
        // Taking at the task price records the courier in whoTake and 100 in whoTakePrice, and
        // disables the row's take button.
        assertEquals(new JSONArray().put(courierId).toString(), mid.getJSONArray("whoTake").toString());
        assertEquals("[100]", mid.getJSONArray("whoTakePrice").toString());
        assertFalse(((Button) row(1).findViewById(R.id.item_button_take)).isEnabled());

        // The card opens on the task just taken; the next one is offered from it
        row(1).performClick();
        AlertDialog card = (AlertDialog) ShadowDialog.getLatestDialog();
        // My-price is off on a task the courier has already taken.
        assertFalse(card.findViewById(R.id.sw_ts_button_my_price).isEnabled());
        card.findViewById(R.id.swipe_right_img).performClick();
        // Swiping right moves the card to the next task, shown in upper case.
        assertEquals("NEAR", ((TextView) card.findViewById(R.id.sw_ts_textView_what)).getText().toString());
        card.findViewById(R.id.sw_ts_button_my_price).performClick();
        Dialog priceDialog = ShadowDialog.getLatestDialog();
        EditText price = priceDialog.findViewById(R.id.set_editText_price);
        // An empty price sets an error on the field and keeps the dialog open.
        price.setText("");
        priceDialog.findViewById(R.id.set_button_ok).performClick();
        assertNotNull(price.getError());
        assertTrue(priceDialog.isShowing());
        price.setText("75");
        priceDialog.findViewById(R.id.set_button_ok).performClick();
        JSONObject near = await("near", "whoTake");
        assertEquals("[75]", near.getJSONArray("whoTakePrice").toString());
        // The offer lands on near only; mid keeps its earlier 100.
        assertEquals("[100]", Backend.get("Tasks", ids.get("mid")).getJSONArray("whoTakePrice").toString());
        assertFalse(card.isShowing());
    }

    private void start() {
        // Set before the activity is built so distances are measured from the test's point.
        Backend.here(lat, lng);
        activity = Robolectric.buildActivity(CourierActivity.class).setup().get();
        Backend.await("the new tasks", () -> {
            list = activity.findViewById(R.id.ct_listView_tasks);
            return list != null && list.getChildCount() > 0;
        });
    }

    private void select(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // The selection triggers the redraw; the always-true condition only gives Backend.await
        // one turn.
        Backend.await("the list redrawn", () -> true);
    }

    private View row(int i) {
        // Waits until at least i + 1 rows are laid out.
        Backend.await("the rows", () -> list.getChildCount() > i);
        return list.getChildAt(i);
    }

    private String rowText(int i, int id) {
        return ((TextView) row(i).findViewById(id)).getText().toString();
    }

    private List<String> titles() {
        // Reads the titles of laid-out rows only, which at the h1500dp height covers every row.
        Backend.await("the rows", () -> true);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_textView_title)).getText().toString());
        }
        return titles;
    }

    private JSONObject await(String what, String field) throws Exception {
        JSONObject[] found = new JSONObject[1];
        // Polls the task named what until the field exists and returns that fetch.
        Backend.await(what + " " + field, () -> (found[0] = Backend.get("Tasks", ids.get(what))).has(field));
        return found[0];
    }

    private JSONObject user(String role) throws Exception {
        // Places the user at the test's point; only the courier is logged in.
        String phone = "+380" + (100000000 + random.nextInt(900000000));
        JSONObject user = new JSONObject().put("username", phone).put("password", "123321")
                .put("userNameMain", role + phone.substring(9)).put("userRole", role).put("courierType", 1)
                .put("location", Backend.geo(lat, lng));
        JSONObject made = (JSONObject) Backend.http("POST", "parse/users", user);
        if (role.equals("courier")) ParseUser.logIn(phone, "123321");
        return made;
    }

    private void task(String what, int price, double taskLat, String status, String owner) throws Exception {
        // Builds on Backend.savedTask, then overrides the addresses, price and status; taskLat
        // moves the task north while lng stays shared.
        ids.put(what, Backend.create("Tasks", Backend.savedTask(what, owner, Backend.geo(taskLat, lng))
                .put("startAddress", "from " + what).put("endAddress", "to " + what).put("price", price)
                .put("taskStatus", status)));
    }
}
