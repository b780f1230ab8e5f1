/*
 * Shows the third step of a client's order: the courier who accepted it, the task details, and
 * buttons to call the courier, rate and comment, or start a new task. onCreateView binds the views
 * into a ThirdStepHolder, registers the fragment with ParseApi and PopUpWorker, and asks ParseApi
 * for the task by the id kept in SharedPreferencesWorker. loadedTask then stores the task and
 * calls fillViews. Courier data is read from the courier request stored in
 * SharedPreferencesWorker, not from the loaded task. A rating entered before a usable task exists
 * is parked in fields and saved on the next task load, and onPause writes this step's state back
 * to preferences.
 */
package com.lansazo.delfast.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lansazo.delfast.ParseObjects.Task;
import com.lansazo.delfast.R;
import com.lansazo.delfast.activities.ClientActivity;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.constants.EventCodes;
import com.lansazo.delfast.holders.ThirdStepHolder;
import com.lansazo.delfast.navigation.MFragmentManagerPlus;
import com.lansazo.delfast.utils.DistanceCalculation;
import com.lansazo.delfast.utils.PopUpWorker;
import com.lansazo.delfast.utils.SharedPreferencesWorker;
import com.lansazo.delfast.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Класс-фрагмент третьего этапа. Отображает все сведения о контрагенте-принявшем заказ.
 *
 */

public class ThirdStepFragment extends Fragment implements View.OnClickListener, ParseApi.OnTaskLoadListener,
        PopUpWorker.OnCommentRatingListener, ParseApi.OnCommentRatingSaveListener{

    /**
     * Bundle key for the section number; onAttach reads it, and moveToFirstStep sets it to 0 on
     * the fragment that replaces this one.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String LOG_TAG = "first_step";
    public static final String FRAGMENT_TAG = "fragment_third_step";

    /**
     * True only while a rating and comment wait for a task load; loadedTask then saves them
     * instead of refilling the views, and onResume resets it.
     */
    private boolean isTaskComment;
    /**
     * Comment and rating held from setRatingComment until loadedTask can save them with the loaded
     * task's Parse object.
     */
    private String memComment;
    private int memRating;

    /**
     * Created in onCreateView; fillViews assumes it is set, so the views can only be filled after
     * onCreateView has run.
     */
    private ThirdStepHolder holder;
    /**
     * Stays null until loadedTask runs with no rating pending; while it is null, fillViews skips
     * the task section and setRatingComment loads the task by the stored id.
     */
    private Task task;


    /**
     * Android recreates fragments through a public no-argument constructor, so any input comes in
     * through setArguments, as moveToFirstStep does for the first step.
     */
    public ThirdStepFragment() {
    }


    /**
     * Inflates the layout, wires all three buttons to onClick and starts the task load; the views
     * are filled later, when ParseApi calls loadedTask.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_third_step, container, false);
        holder = new ThirdStepHolder();

        holder.buttonCall = (Button) rootView.findViewById(R.id.ths_button_call);
        holder.buttonRate = (Button) rootView.findViewById(R.id.ths_button_rate);
        holder.buttonNewTask = (Button) rootView.findViewById(R.id.ths_button_new_task);
        holder.buttonCall.setOnClickListener(this);
        holder.buttonRate.setOnClickListener(this);
        holder.buttonNewTask.setOnClickListener(this);

        holder.linearLayoutAddrOne = (LinearLayout) rootView.findViewById(R.id.ths_ll_addr_one);
        holder.linearLayoutAddrTwo = (LinearLayout) rootView.findViewById(R.id.ths_ll_addr_two);
        holder.ratingBarRating = (RatingBar) rootView.findViewById(R.id.ths_rating_courier);
        holder.circleImageViewAvatar = (CircleImageView) rootView.findViewById(R.id.ths_courier_image_profile);
        holder.imageViewCourierType = (ImageView) rootView.findViewById(R.id.ths_imageView_courier_type);
        holder.textViewName = (TextView) rootView.findViewById(R.id.ths_textView_name);
        holder.textViewTel = (TextView) rootView.findViewById(R.id.ths_textView_tel);
        holder.textViewEmail = (TextView) rootView.findViewById(R.id.ths_textView_email);
        holder.textViewDistance = (TextView) rootView.findViewById(R.id.ths_textView_distance);
        holder.textViewPrice = (TextView) rootView.findViewById(R.id.ths_textView_price);
        holder.textViewWhat = (TextView) rootView.findViewById(R.id.ths_textView_what);
        holder.textViewBegin = (TextView) rootView.findViewById(R.id.ths_textView_begin);
        holder.textViewEnd = (TextView) rootView.findViewById(R.id.ths_textView_end);
        holder.textViewAddrOne = (TextView) rootView.findViewById(R.id.ths_textView_addr_one);
        holder.textViewAddrTwo = (TextView) rootView.findViewById(R.id.ths_textView_addr_two);
        holder.textViewTime = (TextView) rootView.findViewById(R.id.ths_textView_time);

        // ParseApi is initialised and both listeners are set before the request below, so the load
        // result and any later save result reach this fragment.
        ParseApi.init(getActivity());
        ParseApi.setOnTaskLoadListener(this);
        ParseApi.setOnCommentRatingSaveListener(this);
        // Lets the popup opened by the rate button report back through setRatingComment.
        PopUpWorker.setOnCommentRatingListener(this);

        ParseApi.getTaskById(SharedPreferencesWorker.getTaskObjFirstStep());

        return rootView;
    }


    /**
     * Метод заполняет все представления в соответствии с полученными из sharedPreference данными.
     */
    private void fillViews(){

        // With no task, only the courier part below is filled; the address rows, description and
        // time keep whatever the layout holds.
        if (task != null) {
            // An empty address hides its whole row, and a non-empty one shows the row and its
            // text, so the row becomes visible again if it was hidden before.
            if (task.getAdrOne().length() == 0) {
                holder.linearLayoutAddrOne.setVisibility(View.GONE);
            } else {
                holder.linearLayoutAddrOne.setVisibility(View.VISIBLE);
                holder.textViewAddrOne.setText(task.getAdrOne());
            }

            if (task.getAdrTwo().length() == 0) {
                holder.linearLayoutAddrTwo.setVisibility(View.GONE);
            } else {
                holder.linearLayoutAddrTwo.setVisibility(View.VISIBLE);
                holder.textViewAddrTwo.setText(task.getAdrTwo());
            }

            holder.textViewWhat.setText(task.getWhat());
            holder.textViewBegin.setText(task.getFrom());
            holder.textViewEnd.setText(task.getDest());

            // A time is shown only when both delivery dates are set, and then only the end date is
            // formatted; if either date is null, the time_now string is shown instead.
            if (task.getWhen().getDeliveryDateBegin() != null && task.getWhen().getDeliveryDateEnd() != null) {
                holder.textViewTime.setText(Utils.timeFormatterToEnd(task.getWhen().getDeliveryDateEnd()));
            } else {
                holder.textViewTime.setText(getActivity().getString(R.string.time_now));
            }
        }

        // Rating, avatar, courier type, contacts, distance and price all come from the courier
        // request stored in preferences, so they are shown even when task is null.
        holder.ratingBarRating.setRating(SharedPreferencesWorker.getCourierRequestObjSecondStep().user.getRating());
        Utils.changeStarColor(holder.ratingBarRating);

        // Avatar bytes, when present, are decoded straight into a bitmap; otherwise Picasso loads
        // the avatar URL into the same view.
        if (SharedPreferencesWorker.getCourierRequestObjSecondStep().user.getAvatar() != null) {
            Bitmap bmpToHolder;
            BitmapFactory.Options options = new BitmapFactory.Options();
            bmpToHolder = BitmapFactory.decodeByteArray(SharedPreferencesWorker.getCourierRequestObjSecondStep().user.getAvatar(),
                    0, SharedPreferencesWorker.getCourierRequestObjSecondStep().user.getAvatar().length, options);
            holder.circleImageViewAvatar.setImageBitmap(bmpToHolder);
        } else {
            Picasso.with(getActivity())
                    .load(SharedPreferencesWorker.getCourierRequestObjSecondStep().user.getAvatarUrl())
                    .into(holder.circleImageViewAvatar);
        }

        Utils.setCourierTypeImage(holder.imageViewCourierType,
                                  SharedPreferencesWorker.getCourierRequestObjSecondStep().user.getCourierType());

        holder.textViewName.setText(SharedPreferencesWorker.getCourierRequestObjSecondStep().user.getUsername());
        holder.textViewTel.setText(SharedPreferencesWorker.getCourierRequestObjSecondStep().user.getUsertel());
        holder.textViewEmail.setText(SharedPreferencesWorker.getCourierRequestObjSecondStep().user.getUsermail());

        // дистанция
        double distance = DistanceCalculation.distance(new LatLng(SharedPreferencesWorker.getTaskGeoLat().floatValue(),
                                                           SharedPreferencesWorker.getTaskGeoLng().floatValue()),
                                                new LatLng(SharedPreferencesWorker.getCourierRequestObjSecondStep().user.getLocation().getLatitude(),
                                                           SharedPreferencesWorker.getCourierRequestObjSecondStep().user.getLocation().getLongitude()));
        // Distance runs from the stored task coordinates, cast to float, to the courier's
        // location; dividing by 1000 gives kilometres, e.g. 2345 becomes 2.345, which then goes
        // through Utils.round with 2 and Utils.distanceFormatter.
        float distanceKm = (float) distance / 1000.0f;
        String distanceFormat = Utils.distanceFormatter(Utils.round(distanceKm, 2));
        holder.textViewDistance.setText(distanceFormat);

        // цена
        holder.textViewPrice.setText(Integer.toString(SharedPreferencesWorker
                                                      .getCourierRequestObjSecondStep().requestPrice));
    }


    /**
     * Метод осуществляет переход на отображение первого этапа с нулевыми значениями.
     */
    private void moveToFirstStep(){

        // Utils.clearFragments runs first; then a new FirstStepFragment with section number 0
        // replaces the content of R.id.container under the tag fragment_first_step. No back-stack
        // entry is added, so Back does not return to this step.
        Utils.clearFragments();

        FirstStepFragment firstStepFragment = new FirstStepFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, 0);
        firstStepFragment.setArguments(args);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, firstStepFragment, "fragment_first_step");
        fragmentTransaction.commit();
    }


    /**
     * Requires the host to be a ClientActivity and the arguments to be set: any other host throws
     * ClassCastException, and missing arguments throw NullPointerException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            ((ClientActivity) context).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.ths_button_call:

                // The number is the courier's phone from the stored courier request, with the tel:
                // scheme that ACTION_CALL expects.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + SharedPreferencesWorker.getCourierRequestObjSecondStep().user.getUsertel()));

                // The call starts only if CALL_PHONE is already granted; otherwise the tap does
                // nothing, because no permission request is made here.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED)  {

                    getActivity().startActivity(callIntent);
                }
                break;


            case R.id.ths_button_rate:
                // Opens the rating popup, whose answer comes back in setRatingComment.
                PopUpWorker.rateAndComment();
                break;


            case R.id.ths_button_new_task:
                moveToFirstStep();
                break;
        }
    }


    /**
     * A task load serves two cases. If a rating is pending, the flag is cleared and the rating is
     * saved against the loaded task's Parse object, leaving the task field and views untouched;
     * otherwise the task is stored and the views are filled.
     */
    @Override
    public void loadedTask(Task task) {

        if (isTaskComment) {
            isTaskComment = false;
            ParseApi.saveCommentAndRating(memComment, memRating, task.getParseObject());
        } else {
            this.task = task;
            fillViews();
        }
    }


    /**
     * Ignores a rating of -1 or a null comment. When a task with a Parse object is already loaded,
     * the save starts at once and its outcome is reported to commentRatingSavingResult.
     */
    @Override
    public void setRatingComment(int rating, String comment) {

        if (rating != -1 && comment != null) {
            if (task != null && task.getParseObject() != null) {
                ParseApi.saveCommentAndRating(comment, rating, task.getParseObject());
            } else {
                // Without a Parse object, or before the task has loaded, the task is loaded by id;
                // the input is kept until loadedTask sees the flag.
                ParseApi.getTaskById(task != null ? task.getObjectId() : SharedPreferencesWorker.getTaskObjFirstStep());
                // The flag and values are set just after the load request; loadedTask reads them
                // to route the loaded task into saving rather than display.
                isTaskComment = true;
                memComment = comment;
                memRating = rating;
            }
        }
    }


    /**
     * Reports how the rating save went: a short toast on success and a long one on failure.
     */
    @Override
    public void commentRatingSavingResult(int resultFlag) {

        switch (resultFlag){

            // Any other value shows nothing.
            case EventCodes.COMMENT_SAVING_OK:
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.rating_saving_ok), Toast.LENGTH_SHORT).show();
                break;

            case EventCodes.COMMENT_SAVING_ERROR:
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.rating_saving_error), Toast.LENGTH_LONG).show();
                break;
        }
    }


    @Override
    public void onResume() {
        // A rating parked before the pause is dropped here, so the next task load fills the views
        // instead of saving.
        isTaskComment = false;
        super.onResume();
    }


    @Override
    public void onPause() {
        // This screen's id and the task and courier request are stored so this step can be restored.
        SharedPreferencesWorker.saveFragmentId(MFragmentManagerPlus.CLIENT_THIRD_STEP_FRAGMENT);
        // The task value and the courier request are read from their step slots and written back
        // through saveParseObject and saveCourierRequestObj, next to the step id above.
        SharedPreferencesWorker.saveParseObject(SharedPreferencesWorker.getTaskObjFirstStep());
        SharedPreferencesWorker.saveCourierRequestObj(SharedPreferencesWorker.getCourierRequestObjSecondStep());
        super.onPause();
    }
}
