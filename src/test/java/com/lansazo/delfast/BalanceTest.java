/*
 * Runs CourierActivity under Robolectric against the live backend. Each test logs in a fresh
 * courier whose UserRating holds a known score, seeds closed tasks or arms the payment server
 * through Backend, and opens the balance screen from the menu. It then waits on the UI and on the
 * stored rows. Loading and paying are asynchronous, so each figure that arrives later is checked
 * through Backend.await. tearDown restores the pay.server property, which one test points
 * elsewhere.
 */
package com.lansazo.delfast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lansazo.delfast.activities.CourierActivity;
import com.lansazo.delfast.fragments.BalanceHistoryFragment;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Random;

/** The balance section of CourierActivity, its period figures and the top-up through the payment library. */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {
    private static final Random RND = new Random();
    /**
     * Read when the test instance is built, so tearDown can put the value back, or clear the
     * property when none was set.
     */
    private final String payServer = System.getProperty("pay.server");

    private CourierActivity activity;
    private String ratingId;
    private String courierId;

    @After
    public void tearDown() {
        if (payServer == null) System.clearProperty("pay.server"); else System.setProperty("pay.server", payServer);
        ParseTestAccess.destroy();
    }

    @Test
    public void balanceAndPeriodFiguresMatchTheDoneTasks() throws Exception {
        // Thirteen closed tasks. Prices are 100+50+30+10×10 = 280 and debts are 20+10+6+10×2 = 56,
        // so profit is 280−56 = 224, with two of the tasks paid. Today holds the 100 task and the
        // ten 10s: 11 tasks, 1 paid, income 200, profit 200−40 = 160.
        loginCourier(12.5);
        done(100, 20, true, 0);
        done(50, 10, false, 400 * 24);
        // Twenty-six hours back always falls on an earlier day, so this task is outside the day
        // filter.
        done(30, 6, true, 26);
        for (int i = 0; i < 10; i++) {
            done(10, 2, false, 0); // the newest: the first page of ten holds only these
        }
        openBalance();

        assertFigures("13", "2", 280, 224);
        assertEquals(String.format("%.2f", 12.5f), text(R.id.fb_textView_balance));

        spinner(4); // day: only today's tasks
        assertFigures("11", "1", 200, 160);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.HOUR_OF_DAY, -26);
        // The 26-hour task counts for the year only while that moment is still in the current
        // year. Then the figures are 12 tasks, 2 paid, income 230, profit 230−46 = 184; just after
        // a new year begins, it drops out like the 400-day one.
        boolean sameYear = yesterday.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        spinner(1); // year: not the one of 400 days ago
        if (sameYear) assertFigures("12", "2", 230, 184); else assertFigures("11", "1", 200, 160);
        spinner(0);
        assertFigures("13", "2", 280, 224);
    }

    @Test
    public void refusedTopUpsLeaveTheBalance() throws Exception {
        loginCourier(40);
        openBalance();

        EditText amount = topUpDialog("");
        assertEquals(activity.getString(R.string.balance_plus_error), String.valueOf(amount.getError()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The error is cleared by hand, so the next assertion passes only if the "0" click sets it
        // again.
        amount.setError(null);
        amount.setText("0");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.set_button_ok).performClick();
        assertEquals(activity.getString(R.string.balance_plus_error), String.valueOf(amount.getError()));

        // the payment stand-in answers unpaid unless the test armed it
        amount.setText("25");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.set_button_ok).performClick();
        Backend.await("the failure toast", () -> "pay fail.".equals(ShadowToast.getTextOfLatestToast()));

        // the payment service down: the library's network error, reported as a failed payment
        ShadowToast.reset();
        // JSONNanoMessage.getUrl reads this property on each request, so the next top-up goes to
        // this address.
        System.setProperty("pay.server", "http://127.0.0.1:9/pay/");
        topUpDialog("25");
        Backend.await("the failure toast", () -> "pay fail.".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(String.format("%.2f", 40f), text(R.id.fb_textView_balance));
        assertEquals(40, Backend.get("UserRating", ratingId).getDouble("userScore"), 0.001);
        assertEquals(0, history().length());
    }

    @Test
    public void paidTopUpRaisesTheBalanceAndIsInTheHistory() throws Exception {
        loginCourier(12.5);
        openBalance();

        // Arms the payment server so that its next pay answer is a success; without it the top-up
        // fails as in refusedTopUpsLeaveTheBalance.
        Backend.http("POST", "pay/control/next-paid", new JSONObject());
        topUpDialog("25");
        // balancePlusStarter waits 3 s on its own executor before ParseApi.balancePlus
        Backend.await("the new balance", () -> String.format("%.2f", 37.5f).equals(text(R.id.fb_textView_balance)));
        assertEquals(37.5, Backend.get("UserRating", ratingId).getDouble("userScore"), 0.001);
        Backend.await("the history row", () -> history().length() == 1);
        JSONObject row = history().getJSONObject(0);
        assertEquals(25, row.getDouble("balancePlus"), 0.001);
        // The transaction field holds the payment id from the pay answer, which the history list
        // must show unchanged.
        String paymentId = row.getString("transaction");
        assertFalse(paymentId.isEmpty());

        activity.findViewById(R.id.fb_button_balance_history).performClick();
        Backend.await("the history screen", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof BalanceHistoryFragment);
        ListView list = (ListView) activity.findViewById(R.id.listView_balance_history);
        Backend.await("the history list", () -> list.getAdapter().getCount() == 1);
        TextView shown = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.bh_textView_transaction);
        assertEquals(paymentId, shown.getText().toString());
    }

    /** A returning courier with a UserRating holding the score, far from other tests' data. */
    private void loginCourier(double score) throws Exception {
        // The same nine-digit scheme as Backend.appUser; the random place spans latitudes −60 to
        // 60 and longitudes −170 to 170.
        String phone = "+380" + (100000000 + RND.nextInt(900000000));
        ratingId = Backend.create("UserRating", new JSONObject().put("userTaskCount", 0).put("userRating", 0)
                .put("userScore", score));
        courierId = ((JSONObject) Backend.http("POST", "parse/users", new JSONObject().put("username", phone)
                .put("password", "123321").put("userNameMain", "Курьер " + phone).put("courierType", 0)
                .put("userRating", Backend.pointer("UserRating", ratingId))
                .put("location", Backend.geo(RND.nextDouble() * 120 - 60, RND.nextDouble() * 340 - 170))))
                .getString("objectId");
        // Logs in through the SDK with the password the user was created with, so the activity
        // starts as this courier.
        ParseUser.logIn(phone, "123321");
    }

    /** A task the courier has delivered, created the given hours ago. */
    private void done(int price, double debt, boolean paid, int hoursAgo) throws Exception {
        // A closed_st task pointing at the courier; with hoursAgo 0 it keeps the creation time the
        // server gives it.
        String id = Backend.create("Tasks", new JSONObject().put("whatNeedDelivery", "Посылка").put("price", price)
                .put("debt", debt).put("isPayed", paid).put("taskStatus", "closed_st")
                .put("courier", Backend.pointer("_User", courierId)));
        if (hoursAgo > 0) {
            Backend.backdate("Tasks", id, hoursAgo);
        }
    }

    /** Starts CourierActivity (new tasks first) and opens the balance from the menu. */
    private void openBalance() {
        activity = Robolectric.buildActivity(CourierActivity.class).setup().get();
        // The activity first loads the new tasks; the empty-list toast shows that load has ended
        // before the menu is used.
        Backend.await("the new tasks", () -> activity.getString(R.string.available_tasks_not_found)
                .equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(activity).clickMenuItem(R.id.menu_courier_balance);
        Backend.await("the balance", () -> activity.findViewById(R.id.fb_textView_balance) != null
                && !text(R.id.fb_textView_balance).isEmpty());
        // Clears that toast, so later waits on toast text see only new ones.
        ShadowToast.reset();
    }

    private EditText topUpDialog(String sum) {
        activity.findViewById(R.id.fb_button_balance_plus).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText amount = (EditText) dialog.findViewById(R.id.set_editText_price);
        amount.setText(sum);
        // Checked before the click, so an error seen afterwards comes from validating this sum.
        assertNull(amount.getError());
        dialog.findViewById(R.id.set_button_ok).performClick();
        return amount;
    }

    private void spinner(int position) {
        ((Spinner) activity.findViewById(R.id.fb_spinner_filter)).setSelection(position);
    }

    private void assertFigures(String count, String paid, double income, double profit) {
        String money = activity.getString(R.string.money);
        // Waits on the counts, which change when the spinner's reload arrives, then reads the
        // money figures once; each is two decimals followed by the money suffix.
        Backend.await("the figures " + count + "/" + paid, () -> count.equals(text(R.id.item_tv_task_count))
                && paid.equals(text(R.id.item_tv_paid_tasks)));
        assertEquals(String.format("%.2f%s", income, money), text(R.id.item_tv_income));
        assertEquals(String.format("%.2f%s", profit, money), text(R.id.item_tv_profit));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private JSONArray history() throws Exception {
        // Reads the BalanceHistory rows that point at this courier directly from the server, not
        // through the app.
        return Backend.find("BalanceHistory", new JSONObject().put("user", Backend.pointer("_User", courierId)));
    }
}
