package com.lansazo.delfast.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.lansazo.delfast.apis.TwilioApi;
import com.lansazo.delfast.constants.TwilioCodes;

/**
 * Hands the text of an SMS from the confirmation service to the login screen.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        String format = intent.getStringExtra("format");
        // The parts of a long SMS come in one broadcast
        StringBuilder text = new StringBuilder();
        for (Object pdu : pdus) {
            SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu, format);
            String sender = sms.getOriginatingAddress();
            if (TwilioCodes.SMS_FROM_SERVICE.equals(sender) || TwilioCodes.SMS_FROM_NUMBER.equals(sender)
                    || TwilioCodes.SMS_FROM_PORTAL.equals(sender)) {
                text.append(sms.getMessageBody());
            }
        }
        if (text.length() > 0 && TwilioApi.getTwilioCodeListener() != null) {
            TwilioApi.getTwilioCodeListener().onCodeReceived(text.toString());
        }
    }
}
