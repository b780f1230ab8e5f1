/*
 * Extends the framework session with the imei and public key strings, both final and set once in
 * the constructor.
 */
package ua.renlalix.paylibliqpay.models;

public class Session extends ua.renlalix.framework.api.Session {

    public final String mImei;
    public final String mPublicKey;

    public Session(boolean debug, String imei, String publicKey) {
        super(debug);
        mImei = imei;
        mPublicKey = publicKey;
    }
}
