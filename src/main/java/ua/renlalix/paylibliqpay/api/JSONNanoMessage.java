package ua.renlalix.paylibliqpay.api;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Api;
import ua.renlalix.framework.api.Message;
import ua.renlalix.framework.api.Response;
import ua.renlalix.paylibliqpay.models.Session;

/**
 * A request to the payment service with a JSON body and a JSON answer. The body always carries
 * the session's public key; each message adds its own fields in encodeJSON, appends its endpoint
 * to getUrl and decodes the answer in decodeJSON.
 */
public abstract class JSONNanoMessage extends Message<Session, Response> {

    private static final String SERVER_SETTING = "pay.server";
    /**
     * Used when the system property pay.server is unset; the tests point it elsewhere.
     */
    private static final String SERVER_URL = "http://127.0.0.1:1337/pay/";

    public JSONNanoMessage(Api api, Session session) {
        super(api, session);
    }

    @Override
    protected String getUrl() {
        // Read on every call, so a changed property applies to the next message.
        return System.getProperty(SERVER_SETTING, SERVER_URL);
    }

    @Override
    protected String getMimeType() {
        return "application/json";
    }

    @Override
    protected String onSend() {
        JSONObject json = new JSONObject();
        try {
            // Put first, so a subclass putting public_key in encodeJSON replaces it.
            json.put("public_key", session.mPublicKey);
            encodeJSON(json);
        } catch (JSONException e) {
            // onSend declares no checked exception, so the JSON error is rethrown unchecked.
            throw new RuntimeException(e);
        }
        return json.toString();
    }

    public void encodeJSON(JSONObject json) throws JSONException {
    }

    public abstract Response decodeJSON(JSONObject json) throws JSONException;

    @Override
    protected Response onReceive(String data) throws Exception {
        // The answer must be a JSON object; anything else throws JSONException.
        return decodeJSON(getResponseBody(new JSONObject(data)));
    }

    /**
     * The part of the answer that holds the result; the service sends it as the whole body.
     */
    protected JSONObject getResponseBody(JSONObject body) throws JSONException {
        return body;
    }

    /**
     * An answer the message does not accept: the Api reports it as a server error, keeping its
     * status as the fail code.
     */
    protected Response onReceiveError(JSONObject body) {
        // optString gives "" when the answer has no status.
        throw new ServerError(body.optString("status"));
    }
}
