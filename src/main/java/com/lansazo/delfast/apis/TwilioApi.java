/*
 * Asks the Parse Cloud function smsValidationTwilio to text a code to a number and shows a toast
 * with the result. On failure it also closes the progress dialog held by MainActivityFragment. One
 * static listener slot holds a callback for received codes.
 */
package com.lansazo.delfast.apis;

import android.content.Context;
import android.widget.Toast;

import com.lansazo.delfast.R;
import com.lansazo.delfast.fragments.MainActivityFragment;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

public class TwilioApi {
    /**
     * Static, so one listener is shared by the whole process; each set replaces the previous one,
     * and it is null until something registers.
     */
    private static TwilioCodeListener twilioCodeListener = null;

    public static TwilioCodeListener getTwilioCodeListener() {
        return twilioCodeListener;
    }

    public static void setTwilioCodeListener(TwilioCodeListener twilioCodeListener) {
        TwilioApi.twilioCodeListener = twilioCodeListener;
    }

    public interface TwilioCodeListener {
        void onCodeReceived(String code);
    }

    public static void twilioNumberCheck(final Context context, String number) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("number", number);
        ParseCloud.callFunctionInBackground("smsValidationTwilio", params, new FunctionCallback<String>() {
            @Override
            public void done(String incomeString, ParseException e) {

                // The exception is checked first, so the reply is only read after a successful
                // call; any reply other than exactly "SMS sent!" counts as an error.
                if (e == null && incomeString.equals("SMS sent!")) {
                    Toast.makeText(context, R.string.twilio_sms_sent, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.twilio_sms_error, Toast.LENGTH_SHORT).show();
                    // The progress dialog is closed only on this error path; after a successful
                    // send it stays open.
                    MainActivityFragment.getProgress().dismiss();
                }
            }

        });
    }

}
