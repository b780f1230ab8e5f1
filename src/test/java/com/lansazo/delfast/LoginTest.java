/*
 * Drives the phone sign-in screen end to end against a live backend. Each test fills in the number
 * and name, then presses a role button. It reads the SMS the backend queued for that number from
 * its outbox and feeds it back as an SMS_RECEIVED broadcast carrying a hand-built PDU. The first
 * test signs a fresh number up as courier and checks the user, rating, avatar and installation
 * rows, then logs the same number in as customer, first with a wrong code and then with the real
 * one. The second test checks that a foreign sender, a short name and texts without a proper code
 * start nothing.
 */
package com.lansazo.delfast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.lansazo.delfast.activities.ClientActivity;
import com.lansazo.delfast.activities.CourierActivity;
import com.lansazo.delfast.activities.MainActivity;
import com.lansazo.delfast.constants.TwilioCodes;
import com.lansazo.delfast.fragments.MainActivityFragment;
import com.lansazo.delfast.utils.SharedPreferencesWorker;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Random;

/** Sign in / sign up by phone, confirmed by the SMS of the backend's cloud function (MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void tearDown() {
        ParseTestAccess.destroy();
    }

    @Test
    public void newPhoneSignsUpAsCourierThenLogsInAsCustomer() throws Exception {
        // The prefix is followed by seven digits from 1000000 to 9999999, since nextInt(9000000)
        // gives 0 to 8999999; a draw of 42 gives +380501000042. The number must have no user yet,
        // as exactly one user row is asserted after sign-up.
        String phone = "+38050" + (1000000 + new Random().nextInt(9000000));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String typed = fill(main, "Иван Курьер", phone);
        // The SMS read from the outbox is delivered unchanged, so its code is the one the backend
        // sent.
        deliverSms(pressAndTakeSms(main, R.id.button_login_courier, phone));
        Intent courier = awaitStarted(main);
        assertEquals(CourierActivity.class.getName(), courier.getComponent().getClassName());

        JSONArray users = Backend.find("_User", new JSONObject().put("username", phone));
        assertEquals(1, users.length());
        String userId = users.getJSONObject(0).getString("objectId");
        // The row is polled until it has an avatar, and only then are its fields read.
        Backend.await("the sign-up avatar", () -> Backend.get("_User", userId).has("avatar"));
        JSONObject user = Backend.get("_User", userId);
        assertEquals("Иван Курьер", user.getString("userNameMain"));
        assertEquals("File", user.getJSONObject("avatar").getString("__type"));
        // The user points at its UserRating row; a new courier starts at rating 5 and score 100.
        JSONObject rating = Backend.get("UserRating", user.getJSONObject("userRating").getString("objectId"));
        assertEquals(5, rating.getInt("userRating"));
        assertEquals(100, rating.getInt("userScore"));
        // This pointer filter finds the user's installation rows; it is reused after the customer
        // log-in to see the role change.
        JSONObject where = new JSONObject().put("user", Backend.pointer("_User", userId));
        Backend.await("the installation of the user", () -> Backend.find("_Installation", where).length() == 1);
        assertEquals("courier", Backend.find("_Installation", where).getJSONObject(0).getString("userRole"));

        // The same phone, now as a customer: a login of the same user under the new name
        ParseUser.logOut();
        // After log-out a new login screen is built; its number field's adapter offers the number
        // typed earlier as its first item.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AutoCompleteTextView tel = (AutoCompleteTextView) main.findViewById(R.id.editText_login_tel);
        assertEquals("the earlier number is offered", typed, tel.getAdapter().getItem(0));
        fill(main, "Иван Клиент", phone);
        JSONObject sms = pressAndTakeSms(main, R.id.button_login_customer, phone);
        // Only the code of this SMS is the password: another code logs nobody in
        deliverSms(new JSONObject(sms.toString()).put("text", TwilioCodes.SMS_NUMBER_CONFIRM_CODE + " 123321"));
        // Polls until the latest toast is the log-in error text; only then is it checked that no
        // role screen was started.
        Backend.await("the log-in's answer",
                () -> RuntimeEnvironment.getApplication().getString(R.string.login_login_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
        deliverSms(sms);
        Intent client = awaitStarted(main);
        assertEquals(ClientActivity.class.getName(), client.getComponent().getClassName());
        // The customer log-in reuses the courier's user: the same object id, still one row for the
        // number, and the installation's role is now customer.
        assertEquals(userId, ParseUser.getCurrentUser().getObjectId());
        assertEquals(1, Backend.find("_User", new JSONObject().put("username", phone)).length());
        assertEquals("customer", Backend.find("_Installation", where).getJSONObject(0).getString("userRole"));
        Backend.await("the new name", () -> "Иван Клиент".equals(Backend.get("_User", userId).getString("userNameMain")));
    }

    @Test
    public void shortNameOrWrongSmsLogsNobodyIn() throws Exception {
        String phone = "+38067" + (1000000 + new Random().nextInt(9000000));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The two-letter name gets through the button press; it is rejected only once the SMS
        // arrives, below.
        fill(main, "Ян", phone);
        JSONObject sms = pressAndTakeSms(main, R.id.button_login_courier, phone);

        // The confirmation text from another sender is not the service's SMS
        deliverSms(new JSONObject(sms.toString()).put("from", "+15550199999"));
        assertTrue(MainActivityFragment.getProgress().isShowing());

        deliverSms(sms);
        EditText name = (EditText) main.findViewById(R.id.editText_login_name);
        // The real SMS with the short name puts an error on the name field and saves no role.
        assertNotNull(name.getError());
        assertNull("no role chosen, no sign-up started", SharedPreferencesWorker.getUserRole());

        name.setText("Ян Петров");
        pressAndTakeSms(main, R.id.button_login_courier, phone);
        // The right sender with the code prefix but no digits, then a text without the prefix:
        // each gives the code-error toast.
        deliverSms(new JSONObject().put("from", TwilioCodes.SMS_FROM_NUMBER).put("text", TwilioCodes.SMS_NUMBER_CONFIRM_CODE));
        assertEquals(main.getString(R.string.twilio_code_error), ShadowToast.getTextOfLatestToast());
        deliverSms(new JSONObject().put("from", TwilioCodes.SMS_FROM_NUMBER).put("text", "Your code is 4711"));
        assertEquals(main.getString(R.string.twilio_code_error), ShadowToast.getTextOfLatestToast());
        // After these rejected texts the dialog is closed and nothing is saved: no role, no
        // current user, no started screen, no user row.
        assertFalse(MainActivityFragment.getProgress().isShowing());
        assertNull(SharedPreferencesWorker.getUserRole());
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(0, Backend.find("_User", new JSONObject().put("username", phone)).length());
    }

    /** Types the number, then the name: the number stays when the focus leaves it. */
    private static String fill(MainActivity main, String name, String phone) {
        EditText tel = (EditText) main.findViewById(R.id.editText_login_tel);
        tel.requestFocus();
        tel.setText(phone);
        EditText nameField = (EditText) main.findViewById(R.id.editText_login_name);
        nameField.requestFocus();
        nameField.setText(name);
        assertEquals(phone, tel.getText().toString());
        // Returns the field's own text, which the assert has just shown equals phone.
        return tel.getText().toString();
    }

    /** Presses the button, sees the progress dialog, waits for the cloud function's answer, reads the SMS sent. */
    private static JSONObject pressAndTakeSms(MainActivity main, int button, String phone) throws Exception {
        // Toasts are counted before the press, so the wait below ends only on a toast shown after
        // it.
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(button).performClick();
        assertTrue(MainActivityFragment.getProgress().isShowing());
        Backend.await("the cloud function's answer", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(main.getString(R.string.twilio_sms_sent), ShadowToast.getTextOfLatestToast());
        // The number is URL-encoded, so its leading plus is not read as a space in the query.
        JSONArray outbox = (JSONArray) Backend.http("GET", "sms/outbox?to=" + URLEncoder.encode(phone, "UTF-8"), null);
        return outbox.getJSONObject(outbox.length() - 1);
    }

    private static Intent awaitStarted(MainActivity main) {
        Backend.await("the role screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Delivers the SMS as the phone does: an SMS_RECEIVED broadcast with a GSM SMS-DELIVER PDU. */
    private static void deliverSms(JSONObject sms) throws Exception {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {pdu(sms.getString("from"), sms.getString("text"))});
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Backend.await("the broadcast", () -> true);
    }

    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Drops the leading plus, so from must be a plus followed by digits only.
        String digits = from.substring(1);
        out.write(0x00); // no SMSC
        out.write(0x04); // SMS-DELIVER, no more messages
        out.write(digits.length());
        out.write(0x91); // international number
        // Digits go in swapped pairs, and an odd last digit is paired with F: from +12345 the
        // bytes are 0x21, 0x43, 0xF5.
        for (int i = 0; i < digits.length(); i += 2) {
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(hi << 4 | digits.charAt(i) - '0');
        }
        out.write(0x00); // PID
        out.write(0x00); // GSM 7-bit
        out.write(new byte[] {0x62, 0x21, 0x21, 0x00, 0x00, 0x00, 0x00}, 0, 7);
        out.write(text.length());
        // Each character takes seven bits, rounded up to whole bytes: 10 characters give (70 + 7)
        // / 8 = 9 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            int c = text.charAt(i) & 0x7F; // ASCII letters, digits, space and ".," keep their GSM codes
            // Character i starts at bit 7i. Its low bits go into byte bit/8 at offset bit%8, and
            // when the offset is over 1 the rest spills into the next byte. For i = 2 (bit 14),
            // byte 1 gets c's low two bits in its top and byte 2 gets c >> 2.
            packed[bit / 8] |= (byte) (c << (bit % 8));
            if (bit % 8 > 1) packed[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
        }
        out.write(packed, 0, packed.length);
        return out.toByteArray();
    }
}
