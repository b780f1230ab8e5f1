/*
 * Robolectric tests that run CourierActivity against a live Parse backend reached through the
 * Backend helper. Each setUp uploads an avatar file, creates a UserRating row, a customer and a
 * courier that points at that rating, and then logs in as the courier. Tests seed Tasks or
 * BalanceHistory rows, open one section with start(), act on the views, and poll with
 * Backend.await, directly or through rows() and awaitField(), until the screen or the stored rows
 * reach the expected state. tearDown shuts the activity down before ParseTestAccess.destroy()
 * resets Parse. The shared phone field makes the order of user() calls matter.
 */
package com.lansazo.delfast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.lansazo.delfast.activities.CourierActivity;
import com.lansazo.delfast.adapters.CourierStatCalculator;
import com.lansazo.delfast.constants.GlobalConstants;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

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

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/** The courier's active and done tasks, balance history, profile and social account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp") // room for every row
public class CourierAccountTest {
    private final Random random = new Random();
    /**
     * Task objectIds keyed by the what-text given to task(), so assertions can fetch a seeded task
     * by its label.
     */
    private final Map<String, String> ids = new HashMap<>();
    /**
     * Overwritten by every user() call; setUp logs in with whatever number the last call produced.
     */
    private String phone;
    private String courierId;
    /**
     * objectId of the courier's UserRating row, whose count and score the payment tests read back.
     */
    private String ratingId;
    private String clientId;
    /**
     * Kept so tearDown and the cancellation test can stop the activity; null when no activity was
     * started or it was already destroyed.
     */
    private ActivityController<CourierActivity> controller;
    private CourierActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server answers with its own stored name for the upload, and the File pointer below
        // must use that name rather than avatar.png.
        String file = ((JSONObject) Backend.http("POST", "parse/files/avatar.png", "png")).getString("name");
        JSONObject avatar = new JSONObject().put("__type", "File").put("name", file);
        // The starting userScore of 10 is what the payment tests subtract debts from: a debt of 4
        // leaves 6, and a debt of 50 is more than 6.
        ratingId = Backend.create("UserRating", new JSONObject().put("userTaskCount", 3).put("userRating", 4)
                .put("userScore", 10));
        // The customer is created before the courier so that phone ends up holding the courier's
        // number for the login below.
        clientId = user("customer").getString("objectId");
        Backend.update("_User", clientId, new JSONObject().put("avatar", avatar));
        courierId = user("courier").getString("objectId");
        Backend.update("_User", courierId, new JSONObject().put("avatar", avatar)
                .put("userRating", Backend.pointer("UserRating", ratingId)));
        // Logs in as the courier, since user("courier") was the last call to set phone.
        ParseUser.logIn(phone, "123321");
    }

    @After
    public void tearDown() {
        try {
            // stopped, the profile's autosave timer saves no stale fields into later tests
            if (controller != null) controller.pause().stop().destroy();
        } finally {
            // In finally so Parse is reset even when shutting the activity down throws.
            ParseTestAccess.destroy();
        }
    }

    @Test
    public void activeTaskDonePaysDebtFromBalanceOrSaysCashIsOver() throws Exception {
        // Debts of 4 and 50 against the userScore of 10: the first close can be paid, the second
        // cannot.
        task("cheap", 20, 4, "progress_st", false);
        task("dear", 250, 50, "progress_st", false);
        ListView list = start(GlobalConstants.FRAGMENT_CURRENT_TASKS_FRAGMENT, R.id.fas_listView, 2);
        // The later-created task sits in row 0, so the cheap one is expected in row 1.
        assertEquals("cheap", text(list.getChildAt(1), R.id.ctl_textView_what));

        // Closing cheap marks it paid and closed, raises userTaskCount from 3 to 4 and takes its
        // debt from userScore, 10 minus 4 giving 6.
        list.getChildAt(1).findViewById(R.id.ctl_button_end).performClick();
        awaitField("Tasks", ids.get("cheap"), "isPayed", true);
        assertEquals("closed_st", Backend.get("Tasks", ids.get("cheap")).getString("taskStatus"));
        JSONObject rating = awaitField("UserRating", ratingId, "userTaskCount", 4);
        assertEquals(6, rating.getDouble("userScore"), 0.001);
        // The closed task leaves the active list, so dear is now the only row, at index 0.
        assertEquals(1, list.getAdapter().getCount());

        list.getChildAt(0).findViewById(R.id.ctl_button_end).performClick();
        // dear never becomes paid, so the count reaching 5 is the sign that this close has been
        // processed.
        awaitField("UserRating", ratingId, "userTaskCount", 5);
        assertEquals(activity.getString(R.string.cash_is_over), ShadowToast.getTextOfLatestToast());
        JSONObject dear = Backend.get("Tasks", ids.get("dear"));
        assertEquals("closed_st", dear.getString("taskStatus"));
        assertFalse(dear.getBoolean("isPayed"));
        // Debt 50 exceeds the remaining 6, so the score stays at 6 and a cash_is_over toast
        // appears instead.
        assertEquals(6, Backend.get("UserRating", ratingId).getDouble("userScore"), 0.001);
    }

    @Test
    public void activeTaskWithoutItsClientShowsNoPhoneInARecycledRow() throws Exception {
        task("orphan", 20, 4, "progress_st", false);
        // A Parse Delete operation removes the createdBy pointer, leaving this task without a
        // client.
        Backend.update("Tasks", ids.get("orphan"), new JSONObject().put("createdBy", new JSONObject().put("__op", "Delete")));
        task("ordered", 30, 6, "progress_st", false);
        // The clientless task still appears, as the second of the two rows.
        ListView list = start(GlobalConstants.FRAGMENT_CURRENT_TASKS_FRAGMENT, R.id.fas_listView, 2);
        View row = list.getChildAt(0);
        assertEquals("ordered", text(row, R.id.ctl_textView_what));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ctl_button_call).getVisibility());

        // Handing row 0's view back as convertView makes the adapter reuse a row whose call button
        // was visible, so the asserts check that the orphan's row hides the call button and the
        // phone line instead of keeping the previous row's state.
        View recycled = list.getAdapter().getView(1, row, list);
        assertEquals("orphan", text(recycled, R.id.ctl_textView_what));
        assertEquals(View.INVISIBLE, recycled.findViewById(R.id.ctl_button_call).getVisibility());
        assertEquals(View.GONE, recycled.findViewById(R.id.ctl_ll_tel).getVisibility());
    }

    @Test
    public void doneTaskShowsDetailsAndPaysItsDebt() throws Exception {
        // Ten paid, closed tasks moved back by 24 * 400 in Backend.backdate's unit, far enough
        // that the year filter later leaves only the unpaid task.
        for (int i = 0; i < 10; i++) {
            task("old" + i, 10, 2, "closed_st", true);
            Backend.backdate("Tasks", ids.get("old" + i), 24 * 400);
        }
        // paid is backdated like the ten; unpaid keeps its current date and is the one task of the
        // year.
        task("paid", 10, 2, "closed_st", true);
        task("unpaid", 20, 4, "closed_st", false);
        Backend.backdate("Tasks", ids.get("paid"), 24 * 400);
        start(GlobalConstants.FRAGMENT_CORIER_NEW_TASKS, 0, 0);
        shadowOf(activity).clickMenuItem(R.id.menu_courier_done_tasks);
        // Waits for the first ten rows to load before the filter changes the list.
        ListView list = rows(R.id.fd_listView_tasks, 10);
        Spinner filter = activity.findViewById(R.id.fd_spinner_filter);
        filter.setSelection(CourierStatCalculator.FILTER_BY_YEAR);
        Backend.await("the year's tasks", () -> list.getAdapter().getCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("unpaid", text(row, R.id.cdt_textView_task));

        row.performClick();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("unpaid", text(details.getWindow().getDecorView(), R.id.ts_textView_what_del));
        assertEquals(activity.getString(R.string.debt_label), text(details.getWindow().getDecorView(), R.id.ts_textView_debt_label));
        details.findViewById(R.id.ts_button_exit).performClick();

        // Paying a done task takes its debt of 4 from the score of 10, leaving 6, while
        // userTaskCount stays at 3 because nothing new is closed.
        row.findViewById(R.id.cdt_button_pay).performClick();
        awaitField("Tasks", ids.get("unpaid"), "isPayed", true);
        JSONObject rating = awaitField("UserRating", ratingId, "userScore", 6);
        assertEquals(3, rating.getInt("userTaskCount"));
        // The row redraws in the paid state: the paid label shows and the pay button hides.
        Backend.await("the row paid", () -> list.getChildAt(0).findViewById(R.id.cdt_textView_payed).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.cdt_button_pay).getVisibility());

        // a scroll under the year's one row asks for the page after the ten tasks loaded
        ((AbsListView.OnScrollListener) activity.getSupportFragmentManager().findFragmentById(R.id.container))
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        filter.setSelection(CourierStatCalculator.FILTER_BY_ALL_PERIOD);
        // Waits for growth past ten, then demands exactly twelve: the ten old tasks plus paid and
        // unpaid, none repeated.
        Backend.await("the next page", () -> list.getAdapter().getCount() > 10);
        assertEquals("each task once", 12, list.getAdapter().getCount());
    }

    @Test
    public void leavingDoneTasksBeforeTheirAnswerKeepsTheAppRunning() throws Exception {
        // Opens done tasks and destroys the activity before the server can answer the load.
        start(GlobalConstants.FRAGMENT_CORIER_NEW_TASKS, 0, 0);
        shadowOf(activity).clickMenuItem(R.id.menu_courier_done_tasks);
        activity.getSupportFragmentManager().executePendingTransactions();
        controller.pause().stop().destroy();
        controller = null;
        // Two seconds of waiting give the pending answer time to arrive after the destroy; the
        // test passes if that arrival raises nothing.
        long answered = System.currentTimeMillis() + 2000;
        Backend.await("the answer of the done tasks", () -> System.currentTimeMillis() > answered);
    }

    @Test
    @Config(qualifiers = "h400dp") // a list to scroll
    public void balanceHistoryListsServerRowsNewestFirst() throws Exception {
        // Twelve rows with balancePlus 10 to 21 and transactions pay-0 to pay-11, created in that
        // order.
        for (int i = 0; i < 12; i++) {
            Backend.create("BalanceHistory", new JSONObject().put("user", Backend.pointer("_User", courierId))
                    .put("balancePlus", 10 + i).put("transaction", "pay-" + i));
        }
        start(GlobalConstants.FRAGMENT_CORIER_NEW_TASKS, 0, 0);
        shadowOf(activity).clickMenuItem(R.id.menu_courier_balance);
        // The history button only exists once the balance fragment has drawn.
        Backend.await("the balance screen", () -> activity.findViewById(R.id.fb_button_balance_history) != null);
        activity.findViewById(R.id.fb_button_balance_history).performClick();
        // The first page holds ten rows, newest first: pay-11 with balancePlus 21, shown as +21.00
        // грн, then pay-10.
        ListView list = rows(R.id.listView_balance_history, 10);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("pay-11", text(list.getChildAt(0), R.id.bh_textView_transaction));
        assertEquals("+21.00 грн", text(list.getChildAt(0), R.id.bh_textView_balance));
        assertEquals("pay-10", text(list.getChildAt(1), R.id.bh_textView_transaction));

        // Scrolling to the tenth loaded row, then idling the main looper for two seconds of its
        // clock, lets the smooth scroll finish and the list ask for the two older rows.
        list.smoothScrollToPosition(9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Backend.await("the next page", () -> list.getAdapter().getCount() == 12);
    }

    @Test
    public void profileEditsAreSavedAndProfessionalTypeOffersEmailRequest() throws Exception {
        start(GlobalConstants.FRAGMENT_CORIER_PROFILE, 0, 0);
        Backend.await("the profile", () -> activity.findViewById(R.id.profile_editText_city) != null);
        // Opens the name editor dialog, whose positive button carries the typed name back to the
        // profile.
        activity.findViewById(R.id.profile_button_edit_name).performClick();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The condition is already true; the call only gives Backend.await one turn before the
        // dialog's field is used.
        Backend.await("the name editor", () -> true);
        ((EditText) nameDialog.findViewById(R.id.editor_editText_username)).setText("Петро");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((EditText) activity.findViewById(R.id.profile_editText_city)).setText("Одеса");
        String email = "c" + phone.substring(4) + "@example.com";
        ((EditText) activity.findViewById(R.id.profile_editText_email)).setText(email);
        Spinner type = activity.findViewById(R.id.profile_spinner_category);
        // Category position 3 is expected to be stored as courierType 3.
        type.setSelection(3);
        Backend.await("the type chosen", () -> true);
        activity.findViewById(R.id.profile_button_save).performClick();

        // city is awaited as the sign that the save arrived; name, email and type are checked on
        // the same fetched row.
        JSONObject user = awaitField("_User", courierId, "city", "Одеса");
        assertEquals("Петро", user.getString("userNameMain"));
        assertEquals(email, user.getString("email"));
        assertEquals(3, user.getInt("courierType"));

        // Choosing position 0 brings up a dialog titled courier_prof_type_title, which is polled
        // for because other dialogs may have opened earlier.
        type.setSelection(0);
        String offerTitle = activity.getString(R.string.courier_prof_type_title);
        Backend.await("the offer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && offerTitle.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button is expected to start an activity for sending mail.
        Backend.await("the mail app", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // What starts is a chooser; the SENDTO intent travels in its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The request text has to carry the courier's phone.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(phone));
    }

    @Test
    public void socialAccountIsLinkedAndUnlinked() throws Exception {
        start(GlobalConstants.FRAGMENT_CORIER_PROFILE, 0, 0);
        Backend.await("the profile", () -> activity.findViewById(R.id.profile_soc_net) != null);
        activity.findViewById(R.id.profile_soc_net).performClick();
        Backend.await("the social screen", () -> activity.findViewById(R.id.btn_vk_login) != null);

        // The VK button is expected to start VKServiceActivity rather than a screen of the app.
        activity.findViewById(R.id.btn_vk_login).performClick();
        Intent vkLogin = shadowOf(activity).getNextStartedActivity();
        assertEquals(VKServiceActivity.class.getName(), vkLogin.getComponent().getClassName());
        // VK's login screen keeps the token and answers OK; the profile request that follows fails offline
        VKAccessToken.tokenFromUrlString("access_token=vk&expires_in=0&user_id=7").save();
        shadowOf(activity).receiveResult(vkLogin, Activity.RESULT_OK, null);
        assertTrue(VKSdk.isLoggedIn());
        // The failing profile request after login must not close the activity.
        assertFalse(activity.isFinishing());

        AccessToken.setCurrentAccessToken(new AccessToken("token", "app", "u" + courierId, null, null, null,
                new Date(System.currentTimeMillis() + 3600000), new Date()));
        Profile.setCurrentProfile(new Profile("4242" + courierId, "Petro", null, "P", "Petro P", Uri.parse("http://x")));
        awaitField("_User", courierId, "socialAccount", "http://facebook.com/4242" + courierId);

        // Back returns to the profile, whose social button now reads logout.
        activity.onBackPressed();
        Backend.await("the profile again", () -> activity.findViewById(R.id.profile_soc_net) != null);
        assertEquals(activity.getString(R.string.logout), text(activity.getWindow().getDecorView(), R.id.profile_soc_net));
        // Logging out is expected to clear socialAccount to an empty string and end both the
        // Facebook and the VK session.
        activity.findViewById(R.id.profile_soc_net).performClick();
        awaitField("_User", courierId, "socialAccount", "");
        assertEquals(null, AccessToken.getCurrentAccessToken());
        assertFalse(VKSdk.isLoggedIn());
    }

    /**
     * Starts CourierActivity on the given section through the START_FRAGMENT extra; a listId of 0
     * skips waiting for a list and returns null.
     */
    private ListView start(int section, int listId, int count) {
        Intent intent = new Intent().putExtra(GlobalConstants.START_FRAGMENT, section);
        controller = Robolectric.buildActivity(CourierActivity.class, intent).setup();
        activity = controller.get();
        return listId == 0 ? null : rows(listId, count);
    }

    /**
     * Waits until the list exists, its adapter has at least count items, and at least min(count,
     * 2) rows are laid out: for count 10 that is 2 rows, for count 1 just one. The one-slot array
     * lets the lambda hand the found view back.
     */
    private ListView rows(int listId, int count) {
        ListView[] list = new ListView[1];
        Backend.await("the rows", () -> (list[0] = activity.findViewById(listId)) != null
                && list[0].getAdapter().getCount() >= count && list[0].getChildCount() >= Math.min(count, 2));
        return list[0];
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Polls the stored row until field equals value and returns the last fetch. Numbers are
     * compared as doubles because 6 may be held as an Integer on one side and 6.0 as a Double on
     * the other, a pair that equals rejects.
     */
    private JSONObject awaitField(String className, String id, String field, Object value) {
        JSONObject[] row = new JSONObject[1];
        Backend.await(className + "." + field + " = " + value, () -> {
            row[0] = Backend.get(className, id);
            Object got = row[0].opt(field);
            return got instanceof Number && value instanceof Number
                    ? ((Number) got).doubleValue() == ((Number) value).doubleValue() : value.equals(got);
        });
        return row[0];
    }

    /**
     * Creates a user through the REST endpoint and records its phone: +380 and a number from
     * 100000000 to 999999999, 13 characters in all, of which substring(9) is the last four digits
     * used in the display name.
     */
    private JSONObject user(String role) throws Exception {
        phone = "+380" + (100000000 + random.nextInt(900000000));
        return (JSONObject) Backend.http("POST", "parse/users", new JSONObject().put("username", phone)
                .put("password", "123321").put("userNameMain", role + phone.substring(9)).put("userRole", role)
                .put("courierType", 1).put("city", "Київ").put("location", Backend.geo(10, 10)));
    }

    /**
     * Seeds a Tasks row assigned to the courier and created by the customer; what names it in ids
     * and fills its description and both addresses.
     */
    private void task(String what, int price, double debt, String status, boolean payed) throws Exception {
        ids.put(what, Backend.create("Tasks", new JSONObject().put("whatNeedDelivery", what)
                .put("startAddress", "from " + what).put("endAddress", "to " + what).put("adrOne", "")
                .put("adrTwo", "").put("aditionalInfo", "").put("price", price).put("rating", -1).put("debt", debt)
                .put("isPayed", payed).put("taskStatus", status).put("viewedCount", 0)
                .put("createdBy", Backend.pointer("_User", clientId)).put("courier", Backend.pointer("_User", courierId))
                .put("archive", false).put("geoStart", Backend.geo(10, 10))));
    }
}
