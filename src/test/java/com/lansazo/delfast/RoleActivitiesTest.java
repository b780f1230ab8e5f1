/*
 * Exercises what a returning user sees: MainActivity forwarding straight to the role activity
 * saved in preferences, the sections each role activity's options menu opens, log-out, role
 * switching, the online status and the avatar. Every test first calls returningUser. It creates
 * the rating and user rows through REST, logs in through the Parse SDK, saves an avatar file on
 * the user, and stores the role with SharedPreferencesWorker after initialising it. menu builds
 * the activity's own menu into a RoboMenu and selects an item. settle then polls until no
 * SweetAlertDialog is showing, so the asserts run after a section's loads have answered.
 */
package com.lansazo.delfast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.lansazo.delfast.activities.ClientActivity;
import com.lansazo.delfast.activities.CourierActivity;
import com.lansazo.delfast.activities.MainActivity;
import com.lansazo.delfast.constants.GlobalConstants;
import com.lansazo.delfast.fragments.ClientProfileFragment;
import com.lansazo.delfast.fragments.CourierActiveTasksFragment;
import com.lansazo.delfast.fragments.CourierBalanceFragment;
import com.lansazo.delfast.fragments.CourierProfileFragment;
import com.lansazo.delfast.fragments.CourierTasksFragment;
import com.lansazo.delfast.fragments.FirstStepFragment;
import com.lansazo.delfast.utils.SharedPreferencesWorker;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** A returning user's start, the role activities' menus, and their avatar. */
@RunWith(RobolectricTestRunner.class)
public class RoleActivitiesTest {
    private static final Random RANDOM = new Random();

    @After
    public void tearDown() {
        ParseTestAccess.destroy();
    }

    @Test
    public void returningCourierOpensProfileOnFirstRunThenNewTasks() throws Exception {
        returningUser("courier");
        // With a user logged in and a role saved, MainActivity starts the role screen on setup
        // with no input; startedBy fails if it does not.
        Intent first = startedBy(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(CourierActivity.class.getName(), first.getComponent().getClassName());
        // Built from MainActivity's intent, the first start opens the profile section with its
        // title.
        ActivityController<CourierActivity> profile = Robolectric.buildActivity(CourierActivity.class, first).setup();
        CourierActivity courier = profile.get();
        assertTrue(section(courier) instanceof CourierProfileFragment);
        assertEquals(courier.getString(R.string.act_section_profile), courier.getTitle());
        menu(courier, R.id.menu_courier_balance);
        courier = profile.recreate().get(); // as on a rotation
        // Lets the recreated section's loads finish before it is checked.
        settle();
        assertTrue("a recreated activity keeps its section", section(courier) instanceof CourierBalanceFragment);
        profile.pause().stop().destroy(); // the profile's autosave timer stops with it, not saving into later tests

        // A second start of the same saved user opens the new tasks instead of the profile.
        Intent later = startedBy(Robolectric.buildActivity(MainActivity.class).setup().get());
        courier = Robolectric.buildActivity(CourierActivity.class, later).setup().get();
        assertTrue(section(courier) instanceof CourierTasksFragment);
    }

    @Test
    public void returningCustomerOpensNewTaskStep() throws Exception {
        returningUser("customer");
        Intent started = startedBy(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(ClientActivity.class.getName(), started.getComponent().getClassName());
        // For a customer the first section is the new-task step.
        ClientActivity client = Robolectric.buildActivity(ClientActivity.class, started).setup().get();
        assertTrue(section(client) instanceof FirstStepFragment);
    }

    @Test
    public void menuItemsOpenTheirSections() throws Exception {
        returningUser("courier");
        CourierActivity courier = Robolectric.buildActivity(CourierActivity.class).setup().get();
        menu(courier, R.id.menu_courier_balance);
        assertTrue(section(courier) instanceof CourierBalanceFragment);
        assertEquals(courier.getString(R.string.act_section_balance), courier.getTitle());
        menu(courier, R.id.menu_courier_active_tasks);
        assertTrue(section(courier) instanceof CourierActiveTasksFragment);
        // Back from the active tasks lands on the tasks section, not on the balance shown before
        // it.
        courier.onBackPressed();
        settle();
        assertTrue(section(courier) instanceof CourierTasksFragment);
        menu(courier, R.id.menu_courier_about);
        // The about item starts a market URI naming the app's package.
        assertEquals("market://details?id=com.lansazo.delfast",
                shadowOf(courier).getNextStartedActivity().getData().toString());

        // Menu picks and back work the same way on the client screen: the account section, then
        // back to the first step.
        ClientActivity client = Robolectric.buildActivity(ClientActivity.class).setup().get();
        menu(client, R.id.menu_client_account);
        assertTrue(section(client) instanceof ClientProfileFragment);
        assertEquals(client.getString(R.string.act_section_account), client.getTitle());
        client.onBackPressed();
        settle();
        assertTrue(section(client) instanceof FirstStepFragment);
    }

    @Test
    public void logOutReturnsToTheLoginScreen() throws Exception {
        String userId = returningUser("courier");
        CourierActivity courier = Robolectric.buildActivity(CourierActivity.class).setup().get();
        menu(courier, R.id.menu_courier_exit);
        // The exit item asks first; its positive button confirms.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await("the log out", () -> ParseUser.getCurrentUser() == null);
        // clients no longer count him as an online courier
        Backend.await("the user row", () -> "customer".equals(Backend.get("_User", userId).optString("userRole")));
        assertFalse(Backend.get("_User", userId).getBoolean("isOnline"));
        Intent login = shadowOf(courier).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        // settle drains pending loads, and still no further screen is started.
        settle();
        assertNull("no role screen opens after the log out", shadowOf(courier).getNextStartedActivity());

        // The login screen built from that intent shows its buttons and, with nobody logged in,
        // starts nothing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login).setup().get();
        assertNotNull(main.findViewById(R.id.button_login_courier));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void switchingRoleOpensTheOtherActivity() throws Exception {
        String userId = returningUser("courier");
        CourierActivity courier = Robolectric.buildActivity(CourierActivity.class).setup().get();
        // SET_ANOTHER_ROLE is a menu item id the activity builds; the other role's screen may
        // start after a load, so it is awaited.
        menu(courier, GlobalConstants.SET_ANOTHER_ROLE);
        Intent client = awaitStarted(courier);
        assertEquals(ClientActivity.class.getName(), client.getComponent().getClassName());
        // The switch finishes the courier screen, saves customer locally and on the installation,
        // marks the installation offline and, later, updates the user row.
        assertTrue(courier.isFinishing());
        assertEquals("customer", SharedPreferencesWorker.getUserRole());
        JSONObject installation = installation();
        assertEquals("customer", installation.getString("userRole"));
        assertFalse(installation.getBoolean("isOnline"));
        Backend.await("the user row", () -> "customer".equals(Backend.get("_User", userId).optString("userRole")));

        ClientActivity clientActivity = Robolectric.buildActivity(ClientActivity.class, client).setup().get();
        // Switching back from the client screen restores courier in all three places.
        menu(clientActivity, GlobalConstants.SET_ANOTHER_ROLE);
        assertEquals(CourierActivity.class.getName(), awaitStarted(clientActivity).getComponent().getClassName());
        assertEquals("courier", SharedPreferencesWorker.getUserRole());
        assertEquals("courier", installation().getString("userRole"));
        Backend.await("the user row", () -> "courier".equals(Backend.get("_User", userId).optString("userRole")));
    }

    @Test
    public void courierGoesOfflineAndOnline() throws Exception {
        String userId = returningUser("courier");
        CourierActivity courier = Robolectric.buildActivity(CourierActivity.class).setup().get();
        menu(courier, GlobalConstants.SET_OFFLINE);
        // optBoolean defaults to true here and to false below, so a missing field never passes as
        // the awaited state.
        Backend.await("the user offline", () -> !Backend.get("_User", userId).optBoolean("isOnline", true));
        menu(courier, GlobalConstants.SET_ONLINE);
        Backend.await("the user online", () -> Backend.get("_User", userId).optBoolean("isOnline", false));
        assertTrue(SharedPreferencesWorker.getUserOnlineStatus());
    }

    @Test
    public void roleActivityShowsTheUsersAvatar() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7 by 5 PNG: the unequal sides let width and height be checked apart.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        returningUser("customer", png.toByteArray());

        ClientActivity client = Robolectric.buildActivity(ClientActivity.class).setup().get();
        ImageView view = (ImageView) client.findViewById(R.id.activity_avatar);
        Backend.await("the avatar", () -> ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 7);
        assertEquals(5, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());
    }

    private static String returningUser(String role) throws Exception {
        // An empty avatar for tests that do not look at it.
        return returningUser(role, new byte[0]);
    }

    /** A user of an earlier run: on the server with its avatar, logged in, and the role the app saved. */
    private static String returningUser(String role, byte[] avatar) throws Exception {
        // Seven digits from 1000000 to 9999999 follow the prefix, so each run's user row is new.
        String phone = "+38063" + (1000000 + RANDOM.nextInt(9000000));
        String rating = Backend.create("UserRating", new JSONObject().put("userTaskCount", 0)
                .put("userRating", 5).put("userScore", 100));
        // The user is made through REST with a rating pointer and a random location in the same
        // ranges PushAndLocationTest uses; the SDK log-in then makes it current.
        JSONObject user = (JSONObject) Backend.http("POST", "parse/users", new JSONObject().put("username", phone)
                .put("password", "123321").put("userNameMain", "Пётр").put("courierType", 4)
                .put("userRating", Backend.pointer("UserRating", rating))
                .put("location", Backend.geo(RANDOM.nextDouble() * 120 - 60, RANDOM.nextDouble() * 340 - 170)));
        ParseUser.logIn(phone, "123321");
        // The file is saved before it is put on the user, and then the user is saved with it.
        ParseFile file = new ParseFile("avatar.png", avatar);
        file.save();
        ParseUser.getCurrentUser().put("avatar", file);
        ParseUser.getCurrentUser().save();
        // SharedPreferencesWorker is given a bare Activity as its context before the role is
        // saved.
        SharedPreferencesWorker.init(Robolectric.buildActivity(Activity.class).get());
        SharedPreferencesWorker.saveUserRole(role);
        return user.getString("objectId");
    }

    private static Intent startedBy(MainActivity main) {
        // Takes the intent, so later checks do not see it again.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull("a role screen is opened", intent);
        return intent;
    }

    private static Intent awaitStarted(Activity activity) {
        Backend.await("the other role's screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static JSONObject installation() {
        // Reads the server row of this device's current installation.
        return Backend.get("_Installation", ParseInstallation.getCurrentInstallation().getObjectId());
    }

    /** Picks the item from the menu the activity builds. */
    private static void menu(Activity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        // The activity fills the RoboMenu itself, so only items of its own menu can be picked; a
        // missing one fails the assert instead of passing null on.
        activity.onCreateOptionsMenu(menu);
        assertNotNull("the menu has the item", menu.findItem(id));
        activity.onOptionsItemSelected(menu.findItem(id));
        settle();
    }

    private static Fragment section(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Pumps until the section's loads have answered (the progress dialogs are gone). */
    private static void settle() {
        Backend.await("the section's loads", () -> {
            // Any SweetAlertDialog still showing keeps the poll going; other dialogs are ignored,
            // and an empty list ends it.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof SweetAlertDialog && dialog.isShowing()) return false;
            }
            return true;
        });
    }
}
