/*
 * Sends a one-time password with a phone number to a path given by the caller, and decodes the
 * reply into an OtpResponse. encodeJSON writes the code and the phone, adding a leading "+" when
 * it is absent. onReceive passes the response body to decodeJSON only when its status is "ok" or
 * "3ds_cvv_verify"; any other status goes to onReceiveError.
 */
package ua.renlalix.paylibliqpay.api.nano;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Response;
import ua.renlalix.paylibliqpay.Api;
import ua.renlalix.paylibliqpay.api.JSONNanoMessage;
import ua.renlalix.paylibliqpay.models.Session;

public final class otp_verify extends JSONNanoMessage {

    private String mOtp;
    private String mPhone;
    /**
     * Path appended to the superclass URL in getUrl, so the endpoint depends on the caller.
     */
    private String mActionUrl;


    public otp_verify(Api api, Session session, String otp, String phone, String actionUrl) {
        super(api, session);
        mOtp = otp;
        mPhone = phone;
        mActionUrl = actionUrl;
    }

    @Override
    public String getUrl() {
        return super.getUrl() + mActionUrl;
    }

    @Override
    public void encodeJSON(JSONObject json) throws JSONException {
        json.put("otp", mOtp);
        // mPhone must not be null here, since startsWith is called on it; "12345" is sent as
        // "+12345", and "+12345" is sent unchanged.
        if (mPhone.startsWith("+")) {
            json.put("phone", mPhone);
        } else {
            json.put("phone", "+" + mPhone);
        }
    }

    @Override
    protected Response onReceive(String data) throws Exception {
        JSONObject responceBody = getResponseBody(new JSONObject(data));
        final String status = responceBody.getString("status");
        return !(status.equals("ok") || status.equals("3ds_cvv_verify")) ? onReceiveError(responceBody) : decodeJSON(responceBody);
    }

    @Override
    public OtpResponse decodeJSON(JSONObject json) throws JSONException {
        OtpResponse otpResponse = new OtpResponse();
        // optString returns an empty string, not null, when "redirect_to" is absent, so the URL is
        // always set, possibly to an empty string.
        String url = json.optString("redirect_to");
        if (url != null) {
            otpResponse.setUrl(url);
        }
        return otpResponse;
    }

    /**
     * Reuses pay.PayResponce, so it also has payment id and status fields, which this decode
     * leaves unset.
     */
    public static class OtpResponse extends pay.PayResponce {

    }
}
