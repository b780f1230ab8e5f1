/*
 * Pairs a user with an integer request price in a serializable bean; serializing it also
 * serializes the PUser, whose Parse object reference is transient and so dropped.
 */
package com.lansazo.delfast.ParseObjects;

import java.io.Serializable;

public class CourierRequest implements Serializable {
    public PUser user;
    public int requestPrice;

    public CourierRequest() {
    }

    public CourierRequest(PUser user, int requestPrice) {
        this.user = user;
        this.requestPrice = requestPrice;
    }

    public PUser getUser() {
        return user;
    }

    public void setUser(PUser user) {
        this.user = user;
    }

    public int getRequestPrice() {
        return requestPrice;
    }

    public void setRequestPrice(int requestPrice) {
        this.requestPrice = requestPrice;
    }
}
