/*
 * Holds the start and end of a delivery window as Dates, either both null (no-arg constructor) or
 * built from epoch milliseconds.
 */
package com.lansazo.delfast.ParseObjects;

import com.lansazo.delfast.utils.Utils;

import java.util.Date;

public class DeliveryDate {
    private Date deliveryDateBegin;
    private Date deliveryDateEnd;

    public DeliveryDate() {
        deliveryDateBegin = null;
        deliveryDateEnd = null;
    }

    public DeliveryDate(long dateBegin, long dateEnd) {
        deliveryDateBegin = new Date(dateBegin);
        deliveryDateEnd = new Date(dateEnd);
    }

    public Date getDeliveryDateBegin() {
        return deliveryDateBegin;
    }

    public Date getDeliveryDateEnd() {
        return deliveryDateEnd;
    }

    /**
     * Stores the given Date reference itself and then passes it to Utils.setTimeZone; the call is
     * skipped for null, so a missing bound simply stays null.
     */
    public void setDeliveryDateBegin(Date deliveryDateBegin) {
        this.deliveryDateBegin = deliveryDateBegin;
        if (this.deliveryDateBegin != null)
            Utils.setTimeZone(deliveryDateBegin);
    }

    public void setDeliveryDateEnd(Date deliveryDateEnd) {
        this.deliveryDateEnd = deliveryDateEnd;
        if (this.deliveryDateEnd != null)
            Utils.setTimeZone(deliveryDateEnd);
    }
}
