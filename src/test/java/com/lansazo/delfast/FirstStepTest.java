/*
 * Robolectric tests of ClientActivity's first step, the form where a customer describes a
 * delivery, driven against the live backend. A shadow Geocoder answers from two static fields that
 * setUp resets, since they outlive each test; setUp then creates a customer at a random point and
 * logs in. Tests fill the form through type() and click(), handle dialogs through touch() and
 * ok(), and wait with Backend.await. They then check the saved Tasks row with Backend.find, or
 * check which fragment sits in the container. click(), touch() and ok() each end in a
 * Backend.await call before the next step runs.
 */
package com.lansazo.delfast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.lansazo.delfast.activities.ClientActivity;
import com.lansazo.delfast.fragments.FirstStepFragment;
import com.lansazo.delfast.fragments.TaskWaitingFragment;
import com.lansazo.delfast.utils.SharedPreferencesWorker;
import com.lansazo.delfast.utils.googlePlaces.FetchAddressIntentService;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/** The client's first step, through ClientActivity against the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirstStepTest.ShadowNamedGeocoder.class)
public class FirstStepTest {
    /**
     * Shared by all tests for random phones and locations.
     */
    private static final Random RANDOM = new Random();

    /** The platform geocoder with static answers: places by exact name, and the address at any point. */
    @Implements(Geocoder.class)
    public static class ShadowNamedGeocoder {
        /**
         * Keyed by exact query text; static, so shared by every Geocoder instance and cleared in
         * setUp.
         */
        static final Map<String, List<Address>> places = new HashMap<>();
        /**
         * The answer to any reverse lookup; null makes that answer empty.
         */
        static Address here;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            List<Address> found = places.get(name);
            listener.onGeocode(found == null ? new ArrayList<Address>() : found);
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return here == null ? new ArrayList<Address>() : Arrays.asList(here);
        }
    }

    private ParseUser user;
    private ActivityController<ClientActivity> controller;
    private ClientActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowNamedGeocoder.places.clear();
        ShadowNamedGeocoder.here = null;
        // +380 and nine random digits, a new user each run.
        String phone = "+380" + (100000000 + RANDOM.nextInt(900000000));
        Backend.http("POST", "parse/users", new JSONObject().put("username", phone).put("password", "123321")
                .put("userNameMain", "Клиент").put("userRole", "customer")
                .put("location", Backend.geo(RANDOM.nextInt(120) - 60, RANDOM.nextInt(340) - 170)));
        user = ParseUser.logIn(phone, "123321");
    }

    @After
    public void tearDown() {
        ParseTestAccess.destroy();
    }

    @Test
    public void sendsTaskWithExtraAddressesWindowAndSeekBarPriceThenWaits() throws Exception {
        // Only the from text has a geocoder entry; the destination has none, yet the task is still
        // expected to save.
        Address kyiv = address("вул. Хрещатик, 1, Київ", 50.4501, 30.5234);
        ShadowNamedGeocoder.places.put("Хрещатик 1", Arrays.asList(kyiv));
        start();
        type(R.id.fs_editText_what, "Документы");
        type(R.id.fs_editText_from, "Хрещатик 1");
        type(R.id.fs_editText_dest, "Саксаганского 5");
        // Two presses show both extra address rows.
        click(R.id.fs_button_add_address);
        click(R.id.fs_button_add_address);
        type(R.id.fs_editText_adr_one, "Бессарабка");
        type(R.id.fs_editText_adr_two, "Олимпийская");
        type(R.id.fs_editText_aditional_info, "Позвонить");
        Calendar end = pickWindowEnd();
        ((SeekBar) activity.findViewById(R.id.fs_seekBar_price)).setProgress(120);
        assertEquals("120", text(R.id.fs_editText_price));
        click(R.id.fs_button_send);

        Backend.await("the waiting screen", () -> container() instanceof TaskWaitingFragment);
        JSONArray tasks = Backend.find("Tasks", new JSONObject().put("createdBy", Backend.pointer("_User", user.getObjectId())));
        assertEquals(1, tasks.length());
        JSONObject task = tasks.getJSONObject(0);
        assertEquals("Документы", task.getString("whatNeedDelivery"));
        assertEquals("Хрещатик 1", task.getString("startAddress"));
        assertEquals("Саксаганского 5", task.getString("endAddress"));
        assertEquals("Бессарабка", task.getString("adrOne"));
        assertEquals("Олимпийская", task.getString("adrTwo"));
        assertEquals("Позвонить", task.getString("aditionalInfo"));
        assertEquals(120, task.getInt("price"));
        assertEquals("open_st", task.getString("taskStatus"));
        // Defaults checked in one string: rating -1, debt 0, not paid, no views, not archived,
        // sendPush true, courierPushSent false.
        assertEquals("-1 0 false 0 false true false", task.getInt("rating") + " " + task.getInt("debt") + " "
                + task.getBoolean("isPayed") + " " + task.getInt("viewedCount") + " " + task.getBoolean("archive") + " "
                + task.getBoolean("sendPush") + " " + task.getBoolean("courierPushSent"));
        assertFalse(task.getString("installationId").isEmpty());
        // geoStart comes from the geocoder's Kyiv address for the from text.
        assertEquals(50.4501, task.getJSONObject("geoStart").getDouble("latitude"), 1e-6);
        assertEquals(30.5234, task.getJSONObject("geoStart").getDouble("longitude"), 1e-6);
        long begin = Instant.parse(task.getJSONObject("deliveryBegin").getString("iso")).toEpochMilli();
        long finish = Instant.parse(task.getJSONObject("deliveryEnd").getString("iso")).toEpochMilli();
        // The window begins at sending time, with two minutes allowed either way.
        assertTrue(Math.abs(System.currentTimeMillis() - begin) < 120000);
        // Compared to the minute, since the Calendar keeps the current seconds while the pickers
        // set only the date, hour and minute.
        assertEquals(end.getTimeInMillis() / 60000, finish / 60000);
        // The sent task's objectId is kept in shared preferences.
        assertEquals(task.getString("objectId"), SharedPreferencesWorker.getTaskObjFirstStep());
    }

    @Test
    public void shortWhatZeroPriceAndUnknownFromSaveNothing() throws Exception {
        ShadowNamedGeocoder.places.put("Хрещатик 1", Arrays.asList(address("вул. Хрещатик, 1, Київ", 50.45, 30.52)));
        start();
        // Three letters are one too few: the rule needs more than three.
        type(R.id.fs_editText_what, "Чай");
        type(R.id.fs_editText_from, "Хрещатик 1");
        type(R.id.fs_editText_dest, "Саксаганского 5");
        click(R.id.fs_button_send);
        assertEquals("Нужно больше 3 символов", String.valueOf(field(R.id.fs_editText_what).getError()));

        type(R.id.fs_editText_what, "Документы");
        // 0 fails the price minimum of 1.
        type(R.id.fs_editText_price, "0");
        click(R.id.fs_button_send);
        assertEquals("Цена должна быть не меньше 1", String.valueOf(field(R.id.fs_editText_price).getError()));

        type(R.id.fs_editText_price, "30");
        // A name with no geocoder entry gets an empty result, a toast, and no task.
        type(R.id.fs_editText_from, "Нигдеград");
        click(R.id.fs_button_send);
        assertEquals("Адрес отправления не найден", ShadowToast.getTextOfLatestToast());

        // After one more wait the form is still shown and no task exists, so nothing arrived late.
        Backend.await("a quiet moment", () -> true);
        assertTrue(container() instanceof FirstStepFragment);
        assertEquals(0, Backend.find("Tasks", new JSONObject().put("createdBy", Backend.pointer("_User", user.getObjectId()))).length());
    }

    @Test
    public void helperListsEarlierTasksAndPickFillsField() throws Exception {
        earlierTask("Ярославов Вал 10");
        earlierTask("Подол, Сагайдачного 3");
        earlierTask("Подол, Сагайдачного 3"); // a repeated value: the rows no longer match the tasks
        start();
        // Opens the helper for the from field, which lists from-addresses of the user's earlier
        // tasks.
        click(R.id.fs_imageButton_from);
        Backend.await("the helper list", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Откуда забрать".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog helper = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Two distinct addresses from three tasks, the repeated one first.
        assertEquals(2, helper.getAdapter().getCount());
        assertEquals("Подол, Сагайдачного 3", helper.getAdapter().getItem(0));
        assertEquals("Ярославов Вал 10", helper.getAdapter().getItem(1));
        helper.clickOnItem(1);
        assertEquals("Ярославов Вал 10", text(R.id.fs_editText_from));
    }

    @Test
    public void okOnFromPromptFillsCurrentAddress() throws Exception {
        ShadowNamedGeocoder.here = address("вул. Володимирська, 60, Київ", 50.44, 30.51);
        // Device location and the geocoder's reverse answer point at the same place.
        Backend.here(50.44, 30.51);
        start();
        // Touching the empty from field asks whether to fill in the current address.
        touch(activity.findViewById(R.id.fs_editText_from));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Подставить текущий адрес?", String.valueOf(shadowOf(prompt).getTitle()));
        ok(prompt);

        // Robolectric only records started services, so the test takes the
        // FetchAddressIntentService intent and runs it by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(FetchAddressIntentService.class, started).create().startCommand(0, 1);
        Backend.await("the current address", () -> "вул. Володимирська, 60, Київ".equals(text(R.id.fs_editText_from)));
        assertEquals("Адрес найден", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typingInFromOffersGeocoderPlaces() throws Exception {
        ShadowNamedGeocoder.places.put("Хрещатик", Arrays.asList(address("вул. Хрещатик, 1, Київ", 50.45, 30.52),
                address("вул. Хрещатик, 22, Київ", 50.44, 30.52)));
        start();
        AutoCompleteTextView from = activity.findViewById(R.id.fs_editText_from);
        // The field is focused before text is set, as it would be for a user typing.
        from.requestFocus();
        from.setText("Хрещатик");
        // Both geocoder addresses come back as AutocompletePrediction items in the order of the
        // stored list.
        Backend.await("the suggestions", () -> from.getAdapter().getCount() == 2);
        assertEquals("вул. Хрещатик, 1, Київ", ((AutocompletePrediction) from.getAdapter().getItem(0)).getFullText(null).toString());
        assertEquals("вул. Хрещатик, 22, Київ", ((AutocompletePrediction) from.getAdapter().getItem(1)).getFullText(null).toString());
    }

    @Test
    public void leavingAndComingBackRestoresDraftUntilItIsSent() throws Exception {
        ShadowNamedGeocoder.places.put("Хрещатик 1", Arrays.asList(address("вул. Хрещатик, 1, Київ", 50.45, 30.52)));
        start();
        type(R.id.fs_editText_what, "Торт");
        type(R.id.fs_editText_from, "Хрещатик 1");
        type(R.id.fs_editText_dest, "Саксаганского 5");
        click(R.id.fs_button_add_address);
        click(R.id.fs_button_add_address);
        type(R.id.fs_editText_adr_one, "Бессарабка");
        type(R.id.fs_editText_adr_two, "Олимпийская");
        type(R.id.fs_editText_aditional_info, "Осторожно");
        type(R.id.fs_editText_price, "75");
        // Picks a delivery window end, which the later check on the delay button's background
        // relies on.
        pickWindowEnd();
        // A recreated screen (as on rotation) keeps the form
        activity = controller.recreate().get();
        Backend.await("the first step recreated", () -> container() instanceof FirstStepFragment);
        assertEquals("Торт", text(R.id.fs_editText_what));
        assertEquals("Олимпийская", text(R.id.fs_editText_adr_two));

        // Leaves the first step for active tasks; with none, the not_found_current_tasks toast
        // marks the answer.
        shadowOf(activity).clickMenuItem(R.id.menu_client_active_tasks);
        Backend.await("the active tasks' answer", () -> activity.getString(R.string.not_found_current_tasks)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Coming back should rebuild the form from the draft.
        shadowOf(activity).clickMenuItem(R.id.menu_client_new_task);
        Backend.await("the first step again", () -> container() instanceof FirstStepFragment);

        assertEquals("Торт", text(R.id.fs_editText_what));
        assertEquals("Хрещатик 1", text(R.id.fs_editText_from));
        assertEquals("Саксаганского 5", text(R.id.fs_editText_dest));
        assertEquals("Бессарабка", text(R.id.fs_editText_adr_one));
        assertEquals("Олимпийская", text(R.id.fs_editText_adr_two));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fs_ll_adr_two).getVisibility());
        assertEquals("Осторожно", text(R.id.fs_editText_aditional_info));
        assertEquals("75", text(R.id.fs_editText_price));
        // the window comes back: "delay" is the highlighted (dark) button
        assertEquals(R.drawable.button_dark_green_rectangle,
                shadowOf(activity.findViewById(R.id.fs_button_delay).getBackground()).getCreatedFromResId());
        // with two rows the button removes the second one
        TextView addOrRemove = activity.findViewById(R.id.fs_button_add_address);
        assertEquals(activity.getString(R.string.step_one_del_address_button), addOrRemove.getText().toString());
        // Pressing it removes the second row and leaves the first.
        click(R.id.fs_button_add_address);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fs_ll_adr_one).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fs_ll_adr_two).getVisibility());

        // Once sent, the task is no draft: the next first step starts empty
        click(R.id.fs_button_send);
        Backend.await("the waiting screen", () -> container() instanceof TaskWaitingFragment);
        shadowOf(activity).clickMenuItem(R.id.menu_client_new_task);
        Backend.await("a new first step", () -> container() instanceof FirstStepFragment);
        assertEquals("", text(R.id.fs_editText_what));
        assertEquals("", text(R.id.fs_editText_from));
    }

    private void start() {
        // Waits for both the fragment and its what field before the tests type.
        controller = Robolectric.buildActivity(ClientActivity.class).setup();
        activity = controller.get();
        Backend.await("the first step", () -> container() instanceof FirstStepFragment
                && activity.findViewById(R.id.fs_editText_what) != null);
    }

    private Object container() {
        // The fragment now in the container, used to tell which screen is shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** "delay", then the end field, tomorrow 15:30 on the pickers, OK, and OK on the window. */
    private Calendar pickWindowEnd() {
        click(R.id.fs_button_delay);
        AlertDialog window = ShadowAlertDialog.getLatestAlertDialog();
        // Touching the end field opens the date and time picker as a second dialog.
        touch(window.findViewById(R.id.time_editText_to));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(window, picker);
        Calendar end = Calendar.getInstance();
        // Tomorrow, so the end lies after now; the hour and minute match the 15:30 set on the
        // picker.
        end.add(Calendar.DAY_OF_MONTH, 1);
        end.set(Calendar.HOUR_OF_DAY, 15);
        end.set(Calendar.MINUTE, 30);
        ((DatePicker) picker.findViewById(R.id.select_datePicker_date)).updateDate(end.get(Calendar.YEAR),
                end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        TimePicker time = picker.findViewById(R.id.select_timePicker_time);
        time.setHour(15);
        time.setMinute(30);
        ok(picker);
        // The window's end field has to end with the picked time.
        assertTrue(((EditText) window.findViewById(R.id.time_editText_to)).getText().toString().endsWith("15:30"));
        ok(window);
        return end;
    }

    private static void ok(AlertDialog dialog) {
        // Presses the positive button, then waits until the dialog is dismissed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.await("the dialog's answer", () -> !dialog.isShowing());
    }

    private void earlierTask(String from) throws Exception {
        // Seeds an earlier open task of this user whose startAddress the helper list shows.
        Backend.create("Tasks", new JSONObject().put("whatNeedDelivery", "Книги").put("startAddress", from)
                .put("endAddress", "Лавра").put("adrOne", "").put("adrTwo", "").put("price", 40).put("debt", 0)
                .put("taskStatus", "open_st").put("createdBy", Backend.pointer("_User", user.getObjectId())));
    }

    private static Address address(String line, double lat, double lng) {
        // An Address whose first line, latitude and longitude the shadow geocoder hands back.
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Dispatches only an ACTION_DOWN at (1, 1), recycles the event as MotionEvent.obtain
        // expects, then gives Backend.await one turn.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
        Backend.await("the touch", () -> true);
    }

    private EditText field(int id) {
        // The generic findViewById lets the same lookup serve EditText and AutoCompleteTextView
        // fields.
        return activity.findViewById(id);
    }

    private String text(int id) {
        return field(id).getText().toString();
    }

    private void type(int id, String text) {
        field(id).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // The always-true condition only gives Backend.await one turn after the click.
        Backend.await("the click", () -> true);
    }
}
