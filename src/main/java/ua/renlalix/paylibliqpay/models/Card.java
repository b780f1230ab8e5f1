/*
 * Holds one saved card as decoded by get_card_list: a display name, a token and whether it is the
 * default card.
 */
package ua.renlalix.paylibliqpay.models;

public class Card  {

    private String mName;
    private String mToken;
    /**
     * Stays false until setDefault_card is called with the reply's is_default flag.
     */
    private boolean mDefaultCard;

    public void setNameCard(String name) {
        this.mName = name;
    }

    public String getNameCard() {
        return mName;
    }

    public boolean getDefault_card() {
        return mDefaultCard;
    }

    public void setDefault_card(boolean default_card) {
        this.mDefaultCard = default_card;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }
}
