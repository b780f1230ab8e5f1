/*
 * Static helpers for an Android app that share one Activity stored by init: they check form fields
 * and set or clear EditText errors, build date and distance text from string resources, load and
 * save avatar images, pick courier-type icons, tint rating bars and launch email or browser
 * intents. init must run before any method that reads the stored activity (resources, system
 * services, cache dir, Picasso, fragment popping, email). Otherwise those calls throw a
 * NullPointerException. The field checks hide the keyboard, mark the field with an error text and
 * return a boolean, so the caller can stop on false. The avatar round-trips through one PNG file
 * named "avatar" in the cache directory: saveAvatar writes it and getAvatar reads it back.
 */
package com.lansazo.delfast.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.lansazo.delfast.ParseObjects.DeliveryDate;
import com.lansazo.delfast.R;
import com.lansazo.delfast.activities.ClientActivity;
import com.lansazo.delfast.constants.GlobalConstants;
import com.lansazo.delfast.constants.ParseConstants;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Read by every method that needs resources or a context. Each call to init replaces it, so
     * the last Activity passed is the one used, and it stays referenced until replaced.
     */
    private static Activity activity;

    public static void init(Activity act) {
        activity = act;
    }

    /**
     * Text that is not a number becomes 0 and so falls into the error branch. For example, "0.005"
     * parses below 0.01 and gets balance_plus_error, while "2.5" passes and clears any earlier
     * error.
     */
    public static boolean checkBalancePlus(EditText et) {
        hideKeyboard(et);
        boolean res;

        float numberBalance;
        try {
            numberBalance = Float.parseFloat(et.getText().toString());
        } catch (NumberFormatException e) {
            numberBalance = 0;
        }
        // Any amount below one cent, zero, negative, empty or not a number, is rejected.
        if(numberBalance>=0.01F){
            et.setError(null);
            res = true;
        } else {
            et.setError(activity.getResources().getString(R.string.balance_plus_error));
            res = false;
        }
        return res;
    }

    /**
     * The length must exceed minLen, not just reach it: with minLen 2, "ab" fails and "abc"
     * passes. The error text joins the begin string, the number and the end string with spaces.
     */
    public static boolean checkInputs(EditText et, int minLen) {
        hideKeyboard(et);
        boolean res;

        int length=et.getText().length();
        if (length <= minLen) {
            et.setError(activity.getResources().getString(R.string.min_name_length_begin) + " " + Integer.toString(minLen) + " " +
                    activity.getResources().getString(R.string.min_name_length_end));
            res = false;
        } else {
            et.setError(null);
            res = true;
        }
        return res;
    }

    public static boolean numberValidation(EditText et) {
        return false;
    }

    //when a price field is empty or just "." the price is "0"
    public static String validPriceFormat(String value) {
        String result = "0";
        if (!value.equals(".") && value.length() > 0) {
            // Pattern.quote makes split treat the dot literally instead of as the regex
            // any-character. Only the part before the first dot is kept, so "12.99" gives "12" and
            // "7" stays "7".
            String[] fields = value.split(Pattern.quote("."));
            result = fields[0];
        }
        return result;
    }

    /**
     * Uses the view's window token, taken from the view, and the input service of the stored
     * activity.
     */
    public static void hideKeyboard(View v){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Going through Float.toString makes the BigDecimal hold the printed decimal rather than the
     * float's binary expansion. ROUND_DOWN truncates toward zero, so round(2.789f, 2) gives 2.78
     * and round(-2.789f, 2) gives -2.78. The result goes back to a float, so it may not be exactly
     * that decimal.
     */
    public static float round(float value, int decimalPlace) {
        BigDecimal bd = new BigDecimal(Float.toString(value));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_DOWN);
        return bd.floatValue();
    }

    public static boolean checkTimeInput(EditText et1, EditText et2) {
        // The && short-circuits: if et1 is empty, et2 is never checked, gets no error text, and
        // focus stays on et1.
        if (checkTimeInput(et1) && checkTimeInput(et2)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only emptiness is checked; any non-empty text passes. On failure the field also takes focus
     * so the error shows.
     */
    public static boolean checkTimeInput(EditText et1) {
        boolean res;
        if(et1.getText().length() == 0) {
            et1.setError(activity.getResources().getString(R.string.time_error_message));
            et1.requestFocus();
            res = false;
        } else {
            et1.setError(null);
            res = true;
        }
        return res;
    }

    public static String timeFormatter(Date dateBegin, Date dateEnd){
        // Two lines: the "from" label with the begin time, a newline, then the "to" label with the
        // end time.
        return activity.getResources().getString(R.string.time_from) + " " + timeFormatter(dateBegin) + "\n"
                + activity.getResources().getString(R.string.time_to) + " " + timeFormatter(dateEnd);
    }
    public static String timeFormatterToEnd(Date dateEnd){
        return activity.getResources().getString(R.string.time_to) + " " + timeFormatter(dateEnd);
    }
    public static String timeFormatter(Date date) {
        // Hour and minute on a 24-hour clock, then two-digit day, month and year in brackets.
        // Locale.ROOT keeps the digits and separators the same on every device locale; the
        // device's default time zone applies.
        String format = "HH:mm (dd.MM.yy)";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ROOT);
        String outputDate = sdf.format(date);
        return outputDate;
    }

    public static String timeFormatterToId(Date date) {
        // Twelve digits with no separators, day-month-year then time to the second. Two dates
        // within the same second give the same string.
        String format = "ddMMyyHHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ROOT);
        String outputDate = sdf.format(date);
        return outputDate;
    }

    /**
     * A null bitmap does nothing. Otherwise the PNG, which is lossless so the quality value has no
     * effect, overwrites any earlier avatar file; write errors are printed and swallowed.
     */
    public static void saveAvatar(Bitmap bp) {
        if (bp != null) {
            String filename = "avatar";
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bp.compress(Bitmap.CompressFormat.PNG, 100, bytes);

            try (FileOutputStream fos = new FileOutputStream(new File(activity.getCacheDir(), filename))) {
                fos.write(bytes.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static Bitmap getAvatar() {
        Bitmap bm = null;
        String filename = "avatar";

        // The buffer is sized by available(), which is the file length here, and the whole file is
        // read at once. If the file is missing or unreadable the exception is printed and null is
        // returned; bytes that fail to decode also give null.
        try (FileInputStream fis = new FileInputStream(new File(activity.getCacheDir(), filename))) {
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer, 0, size);
            BitmapFactory.Options options = new BitmapFactory.Options();
            bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bm;
    }

    /**
     * Null data throws on data.length inside the try and so also yields null, as does any byte
     * array that BitmapFactory cannot decode.
     */
    public static Bitmap getImageFromData(byte[] data) {
        Bitmap bm = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }

    //get image URL: check for null when use
    public static Bitmap getImage(URL url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return BitmapFactory.decodeStream(connection.getInputStream());
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    //get image URL: check for null when use
    public static Bitmap getImage(String urlString) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(urlString);
            bitmap = getImage(url);
        } catch (MalformedURLException e) {
        }
        return bitmap;
    }

    /**
     * Takes the content Uri from a picker-style result intent. Picasso loads asynchronously, fit
     * sizes the image to the view's measured bounds, and centerCrop fills the circle without
     * distortion.
     */
    public static void setAvatar(Intent data, CircleImageView iv) {
        Uri uri = data.getData();
        Picasso.with(activity)
                .load(uri)
                .fit().centerCrop()
                .into(iv);
    }

    public static void setAvatarFromCamera(Intent data, CircleImageView iv) {
        // The camera returns only a small thumbnail in the "data" extra. A PNG copy is written to
        // external storage under a millisecond timestamp name; if writing fails, the error is
        // printed and the view is still updated.
        Bitmap bp = (Bitmap) data.getExtras().get("data");
        if (bp != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            File destination = new File(Environment.getExternalStorageDirectory(),
                    System.currentTimeMillis() + ".png");
            try {
                destination.createNewFile();
                try (FileOutputStream fo = new FileOutputStream(destination)) {
                    fo.write(bytes.toByteArray());
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            iv.setImageBitmap(bp);
        }
    }

    public static void setCourierTypeImage(ImageView im, int type) {
        // Sets the background rather than the image source. An unknown type leaves the current
        // background unchanged.
        switch (type) {
            case ParseConstants.COURIER_TYPE_UNDEFINED:
                im.setBackgroundResource(R.mipmap.undefined);
                break;
            case ParseConstants.COURIER_TYPE_PROF:
                im.setBackgroundResource(R.mipmap.prof_act);
                break;
            case ParseConstants.COURIER_TYPE_CYCLE:
                im.setBackgroundResource(R.mipmap.velo_act);
                break;
            case ParseConstants.COURIER_TYPE_MOTO:
                im.setBackgroundResource(R.mipmap.moto_act);
                break;
            case ParseConstants.COURIER_TYPE_AVTO:
                im.setBackgroundResource(R.mipmap.avto_act);
                break;
            case ParseConstants.COURIER_TYPE_WALK:
                im.setBackgroundResource(R.mipmap.walk_act);
                break;
            default:
                break;
        }
    }


    //re-sets the date's time through a Calendar instance
    public static void setTimeZone(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        date.setTime(cal.getTimeInMillis());
    }

    /**
     * popBackStack only queues a pop, so the entry count stays the same while the loop runs, and
     * one pop is queued per entry. Activities other than ClientActivity are left alone.
     */
    public static void clearFragments() {
        if (activity instanceof ClientActivity) {
            FragmentManager fm = ((ClientActivity) activity).getCurrFragmentManager();
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack();
            }
        }
    }

    public static class Operations {

        /**
         * A null active network, for example with no connection at all, gives false. Connecting
         * counts as online, so a request made right away may still fail.
         */
        public static boolean isOnline(Context context) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }
            return false;
        }
    }

    public static void changeStarColor(RatingBar ratingBar){
        // The default star colour comes from GlobalConstants, with an opaque light grey for empty
        // stars.
        changeStarColor(ratingBar, Color.parseColor(GlobalConstants.STAR_COLOR), 0xffcccccc);
    }

    /**
     * Assumes the progress drawable is a LayerDrawable with at least three layers; otherwise the
     * cast or getDrawable throws. Layer 0 is the empty-star background and layer 2 the filled
     * stars; layer 1, the secondary progress, is left untinted.
     */
    public static void changeStarColor(RatingBar ratingBar, int starColor, int starBg) {
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(0).setColorFilter(starBg, PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(2).setColorFilter(starColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Both the begin and the end must lie in the future; a window that has started but not ended
     * gives false.
     */
    public static boolean isDateAfterNow(DeliveryDate date) {
        return(isDateAfterNow(date.getDeliveryDateBegin()) && isDateAfterNow(date.getDeliveryDateEnd()));
    }

    public static boolean isDateAfterNow(Date date) {
        Calendar c = Calendar.getInstance();
        Date dateNow = c.getTime();
        long timeDelivery = date.getTime();
        long timeNow = dateNow.getTime();
        // The comparison is strict, so a date equal to now, to the millisecond, is not after now.
        return(timeDelivery > timeNow);
    }

    private static String distanceString(int distance) {
        // Values below 1 show the min_one_km text instead of a number. For example, 0.4 rounds to
        // 0 and shows that text, 0.5 rounds to 1 and gives "1", and 1.5 gives "2", each followed
        // by the km unit.
        String res = (distance < 1) ? activity.getResources().getString(R.string.min_one_km) : Integer.toString(distance);
        res +=  " " + activity.getResources().getString(R.string.km);
        return res;
    }

    public static String distanceFormatter(double dist) {
        return distanceString((int) Math.round(dist));
    }

    public static String distanceFormatter(float dist) {
        return distanceString(Math.round(dist));
    }

    public static void sendProfiEmail() {
        // Reads the currently logged-in Parse user, so a user must be logged in; the username is
        // the value placed on the phone line.
        String mailbody =
                activity.getResources().getString(R.string.mail_name) + " " + ParseUser.getCurrentUser().getString("userNameMain") + "\n" +
                        activity.getResources().getString(R.string.mail_city) + " " + ParseUser.getCurrentUser().getString("city") + "\n" +
                        activity.getResources().getString(R.string.mail_tel) + " " + ParseUser.getCurrentUser().getUsername() + "\n" +
                        activity.getResources().getString(R.string.mail_email) + " " + ParseUser.getCurrentUser().getEmail();

        // ACTION_SENDTO with a mailto Uri limits handlers to email apps. If no activity can start,
        // the exception is swallowed and nothing is shown.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + activity.getResources().getString(R.string.mail)));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.mail_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, mailbody);
        try {
            activity.startActivity(Intent.createChooser(emailIntent, activity.getResources().getString(R.string.mail_title)));
        } catch (ActivityNotFoundException ex) {
        }
    }

    public static int getIconId(int type, boolean readyForTask) {
        // An undefined or unknown type returns 0, which is not a valid resource id; the _2
        // drawables are for couriers ready for a task.
        int icon = 0;

        switch (type) {
            case ParseConstants.COURIER_TYPE_PROF:
                if (readyForTask) icon = R.drawable.type_pro_2;
                else icon = R.drawable.type_pro_1;
                break;
            case ParseConstants.COURIER_TYPE_CYCLE:
                if (readyForTask) icon = R.drawable.type_cycle_2;
                else icon = R.drawable.type_cycle_1;
                break;
            case ParseConstants.COURIER_TYPE_MOTO:
                if (readyForTask) icon = R.drawable.type_moto_2;
                else icon = R.drawable.type_moto_1;
                break;
            case ParseConstants.COURIER_TYPE_AVTO:
                if (readyForTask) icon = R.drawable.type_auto_2;
                else icon = R.drawable.type_auto_1;
                break;
            case ParseConstants.COURIER_TYPE_WALK:
                if (readyForTask) icon = R.drawable.type_walk_2;
                else icon = R.drawable.type_walk_1;
                break;
        }
        return icon;
    }

    public static Bitmap loadBitmapFromView(View v) {
        // UNSPECIFIED specs let the view take its preferred size. It is then laid out at the
        // origin and drawn into a bitmap of exactly that size. A measured width or height of 0
        // makes createBitmap throw.
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(c);
        return bitmap;
    }

    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        // Taking the smaller ratio keeps both sides within maxImageSize and keeps the aspect
        // ratio. For example, 800x400 with max 200 gives ratios 0.25 and 0.5, so the result is
        // 200x100. Smaller images are scaled up: 100x50 with max 200 also becomes 200x100.
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width,
                height, filter);
        return newBitmap;
    }

    public static void openWebURL(Context context, String inURL) {
        // No handler for the URL throws ActivityNotFoundException, which is not caught here. A
        // non-Activity context without FLAG_ACTIVITY_NEW_TASK can also make startActivity throw.
        Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( inURL ) );
        context.startActivity( browse );
    }
}
