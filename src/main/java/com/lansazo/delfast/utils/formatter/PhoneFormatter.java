package com.lansazo.delfast.utils.formatter;

import android.app.Activity;
import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.AutoCompleteTextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the phone field of the login screen an international number of the user's country,
 * formatted as it is typed, e.g. "+380 50 123 4567".
 */
public class PhoneFormatter {

    // The users are in Ukraine: a country not listed here is taken as Ukraine
    private static final String DEFAULT_COUNTRY = "UA";
    /**
     * Upper-case ISO country codes to calling codes; only a country listed here is kept as
     * countryIso.
     */
    private static final Map<String, String> PHONE_INDEXES = new HashMap<>();

    static {
        PHONE_INDEXES.put("UA", "+380");
        PHONE_INDEXES.put("RU", "+7");
        PHONE_INDEXES.put("BY", "+375");
    }

    private AutoCompleteTextView editTextTel;
    private String countryIso;

    public PhoneFormatter(AutoCompleteTextView editTextTel, Activity activity) {
        this.editTextTel = editTextTel;
        // Country of the SIM, else of the network, else of the device locale
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm.getSimCountryIso();
        if (TextUtils.isEmpty(iso)) {
            iso = tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(iso)) {
            // An empty locale country is not a key either, so it ends as DEFAULT_COUNTRY.
            iso = Locale.getDefault().getCountry();
        }
        // TelephonyManager gives lower-case codes such as "ua"; Locale.US keeps the case mapping
        // the same on every device locale.
        iso = iso.toUpperCase(Locale.US);
        countryIso = PHONE_INDEXES.containsKey(iso) ? iso : DEFAULT_COUNTRY;
        editTextTel.addTextChangedListener(new PhoneNumberFormattingTextWatcher(countryIso));
    }

    /**
     * Calling code of the user's country, e.g. "+380".
     */
    public String getPhoneIndex() {
        // Never null: the constructor only keeps a countryIso that is a key.
        return PHONE_INDEXES.get(countryIso);
    }

    /**
     * Starts the field, which the login screen has just emptied, with the calling code, so the
     * number typed after it is international.
     */
    public void formatPhoneNumber() {
        // No filtering: the earlier numbers are not offered for the code alone
        editTextTel.setText(getPhoneIndex(), false);
        // Cursor after the code, so typing continues the number.
        editTextTel.setSelection(editTextTel.length());
    }
}
