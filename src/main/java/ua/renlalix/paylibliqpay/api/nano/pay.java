/*
 * Builds a payment request from a PayData and decodes the reply into a PayResponce. getUrl appends
 * the class's simple name, "pay", to the superclass URL. encodeJSON always writes amount, currency
 * and description, and adds phone, card token and language only when they are set. decodeJSON
 * copies status, redirect URL and payment id from the reply.
 */
package ua.renlalix.paylibliqpay.api.nano;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Response;
import ua.renlalix.paylibliqpay.Api;
import ua.renlalix.paylibliqpay.api.JSONNanoMessage;
import ua.renlalix.paylibliqpay.models.PayData;
import ua.renlalix.paylibliqpay.models.Session;

public final class pay extends JSONNanoMessage {

    public pay(Api api, Session session, PayData payData) {
        super(api, session);
        mPayData = payData;
    }

    PayData mPayData;

    @Override
    protected String getUrl() {
        // getSimpleName returns "pay", so renaming this class changes the endpoint path.
        return super.getUrl() + getClass().getSimpleName();
    }

    @Override
    public void encodeJSON(JSONObject json) throws JSONException {
        // The phone is optional here, unlike in otp_verify; when present, a leading "+" is added
        // if missing.
        if (mPayData.getPhone() != null){
            if (mPayData.getPhone().startsWith("+")) {
                json.put("phone", mPayData.getPhone());
            } else {
                json.put("phone", "+" + mPayData.getPhone());
            }
        }
        json.put("amount", mPayData.getAmount());
        // The currency must be set before encoding, because toString is called on it.
        json.put("currency", mPayData.getCurrency().toString());
        json.put("description", mPayData.getDescription());
        if (mPayData.getCardToken() != null) {
            json.put("card_token", mPayData.getCardToken());
        }
        if (mPayData.getLanguage() != null) {
            json.put("language", mPayData.getLanguage().toString());
        }
    }

    @Override
    public PayResponce decodeJSON(JSONObject json) throws JSONException {
        PayResponce payResponce = new PayResponce();
        // optString gives an empty string for a missing key, so each of these fields is empty, not
        // null, when the server omits it.
        payResponce.setPaymentStatus(json.optString("status"));
        payResponce.setUrl(json.optString("redirect_to"));
        payResponce.setPaymentId(json.optString("payment_id"));
        return payResponce;
    }


    /**
     * Extends PayData, so a response also carries the request fields, which decodeJSON does not
     * fill. It adds payment id, status and redirect URL.
     */
    public static class PayResponce extends PayData implements Response {

        private String paymentId;
        private String paymentStatus;
        private String url;

        public void setPaymentId(String paymentId) {
            this.paymentId = paymentId;
        }

        public String getPaymentId() {
            return paymentId;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getPaymentStatus() {
            return paymentStatus;
        }

        public void setPaymentStatus(String paymentStatus) {
            this.paymentStatus = paymentStatus;
        }

    }

}
