/*
 * Builds the saved-card request and decodes its reply into a list of Card objects. getUrl appends
 * "card_list" to the superclass URL. decodeJSON reads the "card_list" array and builds one Card
 * per entry from its is_default, card_token and name values.
 */
package ua.renlalix.paylibliqpay.api.nano;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Response;
import ua.renlalix.paylibliqpay.Api;
import ua.renlalix.paylibliqpay.api.JSONNanoMessage;
import ua.renlalix.paylibliqpay.models.Card;
import ua.renlalix.paylibliqpay.models.Session;

public final class get_card_list extends JSONNanoMessage {


    public get_card_list(Api api, Session session) {
        super(api, session);
    }

    @Override
    public String getUrl() {
        return super.getUrl() + "card_list";
    }

    @Override
    public CardListResponse decodeJSON(JSONObject json) throws JSONException {
        CardListResponse cardListResponse = new CardListResponse();

        // getJSONArray and the get* calls below throw JSONException when a key is missing or has
        // the wrong type, so one bad entry fails the whole decode instead of being skipped.
        final JSONArray list = json.getJSONArray("card_list");
        final Card[] cards = new Card[list.length()];
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.getJSONObject(i);

            Card card = new Card();
            card.setDefault_card(obj.getBoolean("is_default"));
            card.setToken(obj.getString("card_token"));
            card.setNameCard(obj.getString("name"));

            cards[i] = card;
        }
        // The array is copied into the response in index order, so the list keeps the server's
        // order.
        for (Card t : cards) {
            cardListResponse.add(t);
        }
        return cardListResponse;
    }

    /**
     * An ArrayList of Card that is also a framework Response, so decodeJSON can return the list
     * directly.
     */
    public static final class CardListResponse extends ArrayList<Card> implements Response {

    }

}
