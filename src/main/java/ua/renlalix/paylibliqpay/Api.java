package ua.renlalix.paylibliqpay;

import ua.renlalix.framework.api.Message;
import ua.renlalix.framework.api.ResponseListener;
import ua.renlalix.framework.network.NetDevice;
import ua.renlalix.paylibliqpay.api.nano.pay;
import ua.renlalix.paylibliqpay.models.PayData;
import ua.renlalix.paylibliqpay.models.Session;

/**
 * The payment service's requests. Every message is built with this Api and its session first,
 * then the request's own arguments.
 */
public class Api extends ua.renlalix.framework.api.Api<Api> {

    public Api(NetDevice netDevice, Session session, ApiEventListener<Api> eventListener) {
        super(netDevice, session, eventListener);
    }

    @Override
    protected Object[] createInitParams() {
        // The first constructor arguments of every message, in this order: this Api, then its
        // session.
        return new Object[] { this, mSession };
    }

    public Message pay(PayData payData, ResponseListener listener) {
        // payData follows the init params as the pay message's own argument.
        return makeRequest(listener, pay.class, payData);
    }
}
