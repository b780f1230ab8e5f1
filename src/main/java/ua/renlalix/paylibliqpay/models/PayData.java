/*
 * Carries the inputs of one payment as plain mutable fields. pay.encodeJSON reads them to build
 * the request, and pay.PayResponce inherits them.
 */
package ua.renlalix.paylibliqpay.models;

import ua.renlalix.paylibliqpay.Pay;

public class PayData {

    /**
     * Optional: pay omits the phone when it is null and adds a leading "+" when one is missing.
     */
    private String mPhone;
    private String mAmount;
    /**
     * Set through setCcy but read through getCurrency. pay.encodeJSON calls toString on it, so it
     * must be set before a payment is encoded.
     */
    private Pay.CURRENCIES mCurrency;
    private String mDescription;
    /**
     * Both the card token and the language are optional; pay leaves each out of the request when
     * it is null.
     */
    private String mCardToken;
    private Pay.LANGUAGES mLanguage;


    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    public String getAmount() {
        return mAmount;
    }

    public void setAmount(String amount) {
        this.mAmount = amount;
    }

    public Pay.CURRENCIES getCurrency() {
        return mCurrency;
    }

    public void setCcy(Pay.CURRENCIES currency) {
        this.mCurrency = currency;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getCardToken() {
        return mCardToken;
    }

    public void setCardToken(String cardToken) {
        this.mCardToken = cardToken;
    }

    public Pay.LANGUAGES getLanguage() {
        return mLanguage;
    }

    public void setLanguage(Pay.LANGUAGES language) {
        this.mLanguage = language;
    }
}
