/*
 * Requests the transaction report and turns its "data" array into a list of Transaction objects
 * sorted newest first. convertUTC formats each entry's create and end dates, given in epoch
 * milliseconds, as UTC text. The comparator parses that same text back to order the list. Other
 * fields are copied with optString, so absent ones become empty strings. getUrl appends the
 * class's simple name, "report", to the superclass URL.
 */
package ua.renlalix.paylibliqpay.api.nano;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Api;
import ua.renlalix.framework.api.Response;
import ua.renlalix.paylibliqpay.api.JSONNanoMessage;
import ua.renlalix.paylibliqpay.models.Session;
import ua.renlalix.paylibliqpay.models.Transaction;

public final class report extends JSONNanoMessage {

    public report(Api api, Session session) {
        super(api, session);
    }

    @Override
    public String getUrl() {
        return super.getUrl() + getClass().getSimpleName();
    }

    @Override
    public ArchivResponse decodeJSON(JSONObject json) throws JSONException {
        ArchivResponse archivResponse = new ArchivResponse();

        final JSONArray list = json.getJSONArray("data");
        final Transaction[] arr = new Transaction[list.length()];
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.getJSONObject(i);

            Transaction transaction = new Transaction();
            // Only the id is read with getString, so an entry without "id" throws JSONException
            // and fails the whole report.
            transaction.setId(obj.getString("id"));
            transaction.setAmount(obj.optString("amount"));
            transaction.setAmountOrigin(obj.optString("amount_origin"));
            transaction.setCurrency(obj.optString("currency"));
            transaction.setCurrencyOrigin(obj.optString("currency_origin"));
            // An absent create_date gives an empty string, and Long.parseLong then throws
            // NumberFormatException, so every entry needs one. The value is milliseconds since the
            // epoch.
            transaction.setCreateDate(convertUTC(Long.parseLong(obj.optString("create_date"))));
            String endDate = obj.optString("end_date", null);
            // A missing key gives null, and optString turns a JSON null into the text "null", so
            // both are skipped and the end date stays null.
            if (endDate != null && !endDate.equals("null")) {
                transaction.setEndDate(convertUTC(Long.parseLong(endDate)));
            }
            transaction.setDescription(obj.optString("description"));
            transaction.setReceiverCard(obj.optString("receiver_card"));
            transaction.setSenderCard(obj.optString("sender_card"));
            transaction.setStatus(obj.optString("status"));
            transaction.setStatusErrCode(obj.optString("status_err_code"));
            transaction.setType(obj.optString("type"));
            transaction.setTransactionType(obj.optString("transaction_type"));

            arr[i] = transaction;
        }

        // newest transactions first
        final SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        // Both dates are parsed with the same pattern that convertUTC writes. If parsing throws,
        // the exception is swallowed and the pair compares as equal (0).
        Arrays.sort(arr, new Comparator<Transaction>() {
            @Override
            public int compare(Transaction lhs, Transaction rhs) {
                int result = 0;
                try {
                    Date date1 = format.parse(lhs.getCreateDate());
                    Date date2 = format.parse(rhs.getCreateDate());
                    // The comparison is reversed: if lhs is one second later than rhs,
                    // date1.getTime() exceeds date2.getTime() by 1000, -1 is returned, and lhs
                    // sorts first.
                    result = date1.getTime() > date2.getTime() ? -1 : (date1.getTime() < date2.getTime() ? 1 : 0);
                } catch (Exception ex) {
                }
                return result;
            }
        });

        // The sorted array is copied into the response in order, so the list keeps the
        // newest-first order.
        for (Transaction t : arr) {
            archivResponse.add(t);
        }
        return archivResponse;

    }


    /**
     * Formats epoch milliseconds as "yyyy:MM:dd HH:mm:ss", with colons also between the date
     * parts. The calendar and the formatter both use UTC, so the device time zone does not shift
     * the text. Each call creates its own SimpleDateFormat, so no instance is shared between
     * calls.
     */
    private static String convertUTC(long millis) {
        final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(millis);
        final SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(calendar.getTime());
    }


    /**
     * A list of transactions that is also the framework Response returned by decodeJSON.
     */
    public static class ArchivResponse extends ArrayList<Transaction> implements Response {
    }
}
