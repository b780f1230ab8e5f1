package ua.renlalix.paylibliqpay;

import android.app.Activity;
import android.provider.Settings;

import ua.renlalix.framework.api.Response;
import ua.renlalix.framework.api.ResponseListener;
import ua.renlalix.framework.network.NetDevice;
import ua.renlalix.paylibliqpay.api.nano.pay;
import ua.renlalix.paylibliqpay.models.PayData;
import ua.renlalix.paylibliqpay.models.Session;

/**
 * Pays through the payment service for one merchant. Errors of the requests go to the event
 * listener, and the payment's outcome to the PaymentCallBack, both on the looper of the thread
 * that built this Pay.
 */
public class Pay {

    public enum CURRENCIES {
        UAH
    }

    public enum LANGUAGES {
        ru
    }

    public interface PaymentCallBack {
        public void onPaymentSuccess(String paymentId);
        public void onPaymentFailed();
    }

    private final Api mApi;

    public Pay(Activity activity, Api.ApiEventListener<Api> eventListener, String merchant) {
        // The platform's per-device ANDROID_ID goes into the session.
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        mApi = new Api(new NetDevice(activity), new Session(false, deviceId, merchant), eventListener);
    }

    /**
     * Only an answer with status "success" is a payment; any other status, or a failed request,
     * is reported as failed.
     */
    public void pay(PayData payData, final PaymentCallBack callBack) {
        mApi.pay(payData, new ResponseListener() {
            @Override
            public void onResponseOk(Response response) {
                // The pay message decodes its answer into PayResponce, so the cast holds for this
                // request.
                pay.PayResponce payResponce = (pay.PayResponce) response;
                // Null-safe: a missing status counts as failed.
                if ("success".equals(payResponce.getPaymentStatus())) {
                    callBack.onPaymentSuccess(payResponce.getPaymentId());
                } else {
                    callBack.onPaymentFailed();
                }
            }

            @Override
            public void onResponseError() {
                // A request error and no network both count as a failed payment; there is no
                // retry.
                callBack.onPaymentFailed();
            }

            @Override
            public void onInternetAccessError() {
                callBack.onPaymentFailed();
            }
        });
    }
}
