/*
 * Holds one entry of the transaction report as decoded by report.decodeJSON, with every field kept
 * as a String. Amount and currency come both as charged and in their origin form. Both dates are
 * UTC text in the form "yyyy:MM:dd HH:mm:ss". Each field has one getter and one setter, and
 * nothing is validated here.
 */
package ua.renlalix.paylibliqpay.models;

public class Transaction {

    private String mId;
    /**
     * The amount is kept as the server's text without parsing, so no rounding or number format is
     * applied. It is an empty string when the key is absent.
     */
    private String mAmount;
    private String mAmountOrigin;
    private String mCurrency;
    private String mCurrencyOrigin;
    /**
     * report writes this as formatted UTC text, and its sort parses it back with the same pattern.
     * A value in any other shape makes its comparisons return equal.
     */
    private String mCreateDate;
    /**
     * Stays null when the report entry has no end date or has a JSON null; otherwise it is
     * formatted like the create date.
     */
    private String mEndDate;
    private String mDescription;
    private String mReceiverCard;
    private String mSenderCard;
    private String mStatus;
    /**
     * An empty string, not null, when the entry has no status_err_code, like the other fields read
     * with optString.
     */
    private String mStatusErrCode;
    private String mType;
    /**
     * Filled from "transaction_type", which is separate from mType, filled from "type".
     */
    private String mTransactionType;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }
    public String getAmount() {
        return mAmount;
    }

    public void setAmount(String amount) {
        this.mAmount = amount;
    }

    public String getAmountOrigin() {
        return mAmountOrigin;
    }

    public void setAmountOrigin(String amountOrigin) {
        this.mAmountOrigin = amountOrigin;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        this.mCurrency = currency;
    }

    public String getCurrencyOrigin() {
        return mCurrencyOrigin;
    }

    public void setCurrencyOrigin(String currencyOrigin) {
        this.mCurrencyOrigin = currencyOrigin;
    }

    public String getCreateDate() {
        return mCreateDate;
    }

    public void setCreateDate(String createDate) {
        this.mCreateDate = createDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public void setEndDate(String endDate) {
        this.mEndDate = endDate;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getReceiverCard() {
        return mReceiverCard;
    }

    public void setReceiverCard(String receiverCard) {
        this.mReceiverCard = receiverCard;
    }

    public String getSenderCard() {
        return mSenderCard;
    }

    public void setSenderCard(String senderCard) {
        this.mSenderCard = senderCard;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public String getStatusErrCode() {
        return mStatusErrCode;
    }

    public void setStatusErrCode(String statusErrCode) {
        this.mStatusErrCode = statusErrCode;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getTransactionType() {
        return mTransactionType;
    }

    public void setTransactionType(String transactionType) {
        this.mTransactionType = transactionType;
    }
}
