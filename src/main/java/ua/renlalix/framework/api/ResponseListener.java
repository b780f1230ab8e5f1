package ua.renlalix.framework.api;

/**
 * Gets the outcome of one request, on the looper of the Api that sent it.
 */
public interface ResponseListener {
    public void onResponseOk(Response response);
    public void onResponseError();
    /**
     * Pay reports this and onResponseError alike as a failed payment.
     */
    public void onInternetAccessError();
}
