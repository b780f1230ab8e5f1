/*
 * Fixed strings for SMS verification: a service label, a sender number, a portal code and
 * confirmation text.
 */
package com.lansazo.delfast.constants;

public class TwilioCodes {
    final public static String SMS_FROM_SERVICE ="sms";
    final public static String SMS_FROM_NUMBER ="+15550100000";
    final public static String SMS_FROM_PORTAL ="4116";
    final public static String SMS_NUMBER_CONFIRM_CODE = "Thank you for registration. Yours, Example Service";
}
