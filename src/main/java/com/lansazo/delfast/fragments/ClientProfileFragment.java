/*
 * Shows and edits the client's profile: avatar, phone (the Parse username), email, city, display
 * name and task count. onCreateView binds every view into a ClientProfileHolder and fills the
 * fields. It then registers for ParseApi and PopUpWorker results, asks for the task count, and
 * starts an auto-save timer. Each edit field's ProfileTextWatcher sets isChangedInfo two seconds
 * after typing stops, and a new avatar from the camera or gallery sets it at once. The auto-save
 * timer checks the flag every three seconds and runs updateInfo on the UI thread. updateInfo
 * validates the fields, sends the holder to ParseApi and clears the flag. onPause stores the name
 * and email, which initFields uses once, on the next view, when a city is also stored.
 */
package com.lansazo.delfast.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansazo.delfast.R;
import com.lansazo.delfast.activities.ClientActivity;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.constants.EventCodes;
import com.lansazo.delfast.constants.GlobalConstants;
import com.lansazo.delfast.holders.ClientProfileHolder;
import com.lansazo.delfast.location.LocationService;
import com.lansazo.delfast.navigation.MFragmentManagerPlus;
import com.lansazo.delfast.utils.PopUpWorker;
import com.lansazo.delfast.utils.SharedPreferencesWorker;
import com.lansazo.delfast.utils.Utils;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Timer;
import java.util.TimerTask;

public class ClientProfileFragment extends Fragment implements
        View.OnClickListener, ParseApi.ParseCourierProfileListener, PopUpWorker.OnUserNameEdit, ParseApi.OnTaskCountListener {

    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    private static final String LOG_TAG = "client_profile";

    /**
     * Holds every profile view; updateInfo passes it whole to ParseApi.updateClientProfile.
     */
    private ClientProfileHolder holder;

    /**
     * Auto-save timer, started by onSave and cancelled in onDestroy.
     */
    private Timer timer;
    /**
     * Set by the text watchers' timers and by a new avatar; cleared by updateInfo.
     */
    private boolean isChangedInfo;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_client_profile, container, false);

        holder = new ClientProfileHolder();

        holder.buttonGetCourier = (Button) v.findViewById(R.id.fcl_button_call_courier);
        holder.buttonSave = (ImageButton) v.findViewById(R.id.fcl_button_save);
        holder.buttonTasks = (Button) v.findViewById(R.id.fcl_button_tasks);
        holder.buttoEditName = (Button) v.findViewById(R.id.fcl_button_edit_name);
        holder.imageViewEmailVer = (ImageView) v.findViewById(R.id.fcl_imageView_email_check);
        holder.imageCityVer = (ImageView) v.findViewById(R.id.fcl_imageView_city_check);
        holder.textViewUsername = (TextView) v.findViewById(R.id.fcl_textView_username);
        holder.textViewTaskCount = (TextView) v.findViewById(R.id.fcl_textView_task_count);
        holder.editTextCity = (EditText) v.findViewById(R.id.fcl_editText_city);
        // Each field gets its own watcher instance, so each has its own debounce timer.
        holder.editTextCity.addTextChangedListener(new ProfileTextWatcher());

        holder.editTextTel = (EditText) v.findViewById(R.id.fcl_editText_tel);
        holder.editTextTel.addTextChangedListener(new ProfileTextWatcher());

        holder.editTextEmail = (EditText) v.findViewById(R.id.fcl_editText_email);
        holder.editTextEmail.addTextChangedListener(new ProfileTextWatcher());

        holder.circleImageViewAvatar = (CircleImageView) v.findViewById(R.id.fcl_profile_image);

        holder.circleImageViewAvatar.setOnClickListener(this);
        holder.buttonGetCourier.setOnClickListener(this);
        holder.buttonSave.setOnClickListener(this);
        holder.buttonTasks.setOnClickListener(this);
        holder.buttoEditName.setOnClickListener(this);

        // Fields are filled while the watchers are attached. Setting text on an empty field
        // arrives as start 0, before 0, so it does not mark the profile changed.
        initFields();
        ParseApi.init(getActivity());
        PopUpWorker.setOnUserNameEdit(this);
        ParseApi.setParseCourierProfileListener(this);
        ParseApi.setOnTaskCountListener(this);
        ParseApi.getTasksCount();

        // Starts auto-saving for this view.
        onSave();

        return v;
    }

    private void onSave(){
        // One auto-save timer at a time: a new view replaces the last one's, onDestroy ends it
        if (timer != null) timer.cancel();
        timer = new Timer();
        // The first check runs 9000 ms after the view is created, then every 3000 ms: at 9 s, 12
        // s, 15 s and so on.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread. The save is posted to the UI thread, and skipped
                // while the fragment has no activity.
                if (isChangedInfo)
                    update();
            }

            private void update() {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateInfo();
                        }
                    });
            }
        }, 9000, 3000);
    }

    private void initFields(){
        Bitmap bmAvatar;
        // A locally stored avatar is used first. Otherwise it is fetched and arrives through
        // userAvatar.
        if ((bmAvatar = Utils.getAvatar()) != null)
            holder.circleImageViewAvatar.setImageBitmap(bmAvatar);
        else
            ParseApi.getUserAvatar(ParseUser.getCurrentUser()); // загружаем аватар из базы

        // The phone field shows the Parse username.
        holder.editTextTel.setText(ParseUser.getCurrentUser().getUsername());
        holder.editTextEmail.setText(ParseUser.getCurrentUser().getEmail());
        holder.editTextCity.setText(ParseUser.getCurrentUser().getString("city"));
        holder.textViewUsername.setText(ParseUser.getCurrentUser().getString("userNameMain"));
        // Stored values replace the server ones only when name, email and city are all present.
        if (SharedPreferencesWorker.getClientAccountName() != null
                && SharedPreferencesWorker.getClietAccountEmail() != null
                && SharedPreferencesWorker.getCurrentCity() != null){
            holder.textViewUsername.setText(SharedPreferencesWorker.getClientAccountName());
            holder.editTextEmail.setText(SharedPreferencesWorker.getClietAccountEmail());
            holder.editTextCity.setText(SharedPreferencesWorker.getCurrentCity());
        }

        // The city check icon shows whether LocationService has a location, not whether the typed
        // city is valid.
        holder.imageCityVer.setImageResource(LocationService.getCurrentLocation() != null ? R.mipmap.checked : R.mipmap.unchecked);

        // чистим настройки остальных полей
        SharedPreferencesWorker.saveClientAccountName(null);
        SharedPreferencesWorker.saveClientAccountEmail(null);
        // ParseApi gets the email field and its check icon together.
        ParseApi.checkEmail(holder.editTextEmail, holder.imageViewEmailVer); // проверяем верификацию електронки

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null)
            ((ClientActivity) context).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fcl_button_save:
                updateInfo();
                break;
            case R.id.fcl_profile_image:
                selectImage();
                break;
            case R.id.fcl_button_edit_name:
                // The edited name returns through editedName, which sets only the label. Renaming
                // alone does not set isChangedInfo.
                PopUpWorker.changeUserName(holder.textViewUsername.getText().toString());
                break;
            case R.id.fcl_button_call_courier:
                MFragmentManagerPlus.nextFragment(MFragmentManagerPlus.CLIENT_FIRST_STEP_FRAGMENT);
                break;
            case R.id.fcl_button_tasks:
                MFragmentManagerPlus.nextFragment(MFragmentManagerPlus.CLIENT_ACTIVE_TASKS_FRAGMENT);
                break;
        }
    }

    private void updateInfo(){
        // Each field must pass Utils.checkInputs with its own minimum: MIN_TEL_LENGTH for the
        // phone, 2 for the city, 5 for the email.
        if (Utils.checkInputs(holder.editTextTel, GlobalConstants.MIN_TEL_LENGTH) &&
                Utils.checkInputs(holder.editTextCity, 2) &&
                Utils.checkInputs(holder.editTextEmail, 5)) {
            ParseApi.updateClientProfile(holder);
            // Saves the shown avatar locally so the next initFields can skip the fetch, then tells
            // the activity to refresh its avatar.
            Utils.saveAvatar(((BitmapDrawable) holder.circleImageViewAvatar.getDrawable()).getBitmap());
            ((ClientActivity) getActivity()).updateUserAvatar();
        }
        // Cleared even when validation fails, so auto-save does not retry the same input every 3 s
        // until the next edit.
        isChangedInfo = false;
    }

    @Override
    public void resultCodes(int op_code) {
        // Only UPDATE_USER_FIELDS_OK shows a message; every other code is just logged.
        switch (op_code){
            case EventCodes.FETCH_USER_FIELDS_OK:
                Log.d(LOG_TAG, "FETCH_USER_FIELDS_OK");
                break;
            case EventCodes.FETCH_USER_FIELDS_ERROR:
                Log.d(LOG_TAG, "FETCH_USER_FIELDS_ERROR");
                break;
            case EventCodes.FETCH_USER_ERROR:
                Log.d(LOG_TAG, "FETCH_USER_ERROR");
                break;
            case EventCodes.UPDATE_USER_FIELDS_OK:
                Log.d(LOG_TAG, "UPDATE_USER_FIELDS_OK");
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.user_data_updated), Toast.LENGTH_SHORT).show();
                break;

            case EventCodes.UPDATE_USER_FIELDS_ERROR:
                Log.d(LOG_TAG, "UPDATE_USER_FIELDS_ERROR");
                break;
            case EventCodes.GET_USER_AVATAR_OK:
                Log.d(LOG_TAG, "GET_USER_AVATAR_OK");
                break;
            case EventCodes.GET_USER_AVATAR_ERROR:
                Log.d(LOG_TAG, "GET_USER_AVATAR_ERROR");
                break;
        }
    }

    @Override
    public void userAvatar(byte[] avatarArr) {
        // Decodes the whole byte array into the avatar view; avatarArr must not be null.
        Bitmap bm = BitmapFactory.decodeByteArray(avatarArr, 0, avatarArr.length);
        holder.circleImageViewAvatar.setImageBitmap(bm);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and cancelled captures change nothing.
        if (resultCode == Activity.RESULT_OK) {
            // The gallery pick's result must carry a data URI.
            if (requestCode == EventCodes.PICK_IMAGE_REQUEST && data != null && data.getData() != null) {
                isChangedInfo = true;
                Utils.setAvatar(data, holder.circleImageViewAvatar);

            } else if (requestCode == EventCodes.CAMERA_REQUEST) {
                // A camera result marks the profile changed before Utils.setAvatarFromCamera shows
                // the image.
                isChangedInfo = true;
                Utils.setAvatarFromCamera(data, holder.circleImageViewAvatar);
            }
        }
    }

    private void selectImage() {
        // Menu positions are compared with the GlobalConstants avatar indices, so the string
        // array's order must match them.
        final CharSequence[] items = getResources().getStringArray(R.array.add_photo_menu);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.add_photo);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == GlobalConstants.AVATAR_TAKE_CAPTURE) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The result returns to onActivityResult with CAMERA_REQUEST.
                    startActivityForResult(takePictureIntent, EventCodes.CAMERA_REQUEST);

                } else if (item == GlobalConstants.AVATAR_CHOOSE_FROM_LIBRARY) {
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(intent, getString(R.string.select_file)),
                            EventCodes.PICK_IMAGE_REQUEST);

                } else if (item == GlobalConstants.AVATAR_CANCEL) {
                    dialog.dismiss();
                }
            }
        });

        builder.show();
    }

    @Override
    public void editedName(String name) {
        holder.textViewUsername.setText(name);
    }

    @Override
    public void onDestroy() {
        // Stops auto-saving once the fragment is destroyed.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Name and email are saved here for initFields to reuse on the next view.
        SharedPreferencesWorker.saveFragmentId(MFragmentManagerPlus.CLIENT_MY_ACCOUNT_FRAGMENT);
        SharedPreferencesWorker.saveClientAccountName(holder.textViewUsername.getText().toString());
        SharedPreferencesWorker.saveClientAccountEmail(holder.editTextEmail.getText().toString());
        super.onPause();
    }

    @Override
    public void onTaskCountLoaded(int tasks_sum) {
        holder.textViewTaskCount.setText(Integer.toString(tasks_sum));

    }

    /**
     * Debounces edits: each change restarts a 2000 ms timer, so isChangedInfo is set 2 s after the
     * last keystroke.
     */
    private class ProfileTextWatcher implements TextWatcher{

        /**
         * Per-field timer. It stays non-null after it fires, so every later change goes through
         * the restart branch.
         */
        private Timer timer;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Once a timer exists, every change restarts it, including changes the later branches
            // would ignore. Typing three letters 0.5 s apart sets the flag 2 s after the third
            // one.
            if (timer != null) {
                timer.cancel();
                timer = null;
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        isChangedInfo = true;
                    }
                },2000);
            }else if (start == 0 && before == 0){
                // initial fill of the field, not a user edit
            }else if (before == count){
                // nothing actually changed in length
            }else {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        isChangedInfo = true;
                    }
                },2000);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
