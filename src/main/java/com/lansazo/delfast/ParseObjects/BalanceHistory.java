/*
 * Copies one balance record from a Parse object into a creation date, an amount and a transaction
 * id, which the getters then return.
 */
package com.lansazo.delfast.ParseObjects;

import com.parse.ParseObject;

import java.util.Date;

public class BalanceHistory {
    private Date date;
    private float balance;
    private String transactionID;

    public BalanceHistory(){
    }

    /**
     * Until this runs, the getters return null and 0; balancePlus must be present, because its
     * value goes to floatValue without a check.
     */
    public void toObject(ParseObject parseObject){
        date = parseObject.getCreatedAt();
        balance = parseObject.getNumber("balancePlus").floatValue();
        transactionID = parseObject.getString("transaction");
    }

    public Date getDate() {
        return date;
    }

    public float getBalance() {
        return balance;
    }

    public String getTransactionID() {
        return transactionID;
    }
}
