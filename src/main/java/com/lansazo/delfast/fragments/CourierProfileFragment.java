/*
 * Shows and edits the signed-in courier's profile: phone, city, email, display name, courier type,
 * avatar and rating. It also has buttons that move to other screens or sign out of linked social
 * accounts. onCreateView binds the views into a ProfileHolder and fills them from the current
 * ParseUser, then from values saved by onPause. It then registers this fragment as the ParseApi
 * and PopUpWorker listener and starts a repeating timer. Edits, spinner choices and new avatars
 * set the shared isChangedInfo flag. The timer, the save button and onStop all go through
 * updateInfo, which checks the three text fields, hands the holder to ParseApi and clears the
 * flag.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lansazo.delfast.DelfastApplication;
import com.lansazo.delfast.R;
import com.lansazo.delfast.activities.CourierActivity;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.constants.EventCodes;
import com.lansazo.delfast.constants.GlobalConstants;
import com.lansazo.delfast.constants.ParseConstants;
import com.lansazo.delfast.holders.ProfileHolder;
import com.lansazo.delfast.location.LocationService;
import com.lansazo.delfast.navigation.MFragmentManager;
import com.lansazo.delfast.utils.PopUpWorker;
import com.lansazo.delfast.utils.SharedPreferencesWorker;
import com.lansazo.delfast.utils.Utils;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.vk.sdk.VKSdk;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance handles all view clicks, spinner choices, name edits and ParseApi callbacks.
 * onAttach requires the host to be a CourierActivity and the arguments to hold ARG_SECTION_NUMBER.
 */
public class CourierProfileFragment extends Fragment implements View.OnClickListener, ParseApi.ParseCourierProfileListener,
        PopUpWorker.OnUserNameEdit, AdapterView.OnItemSelectedListener {

    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String LOG_TAG = "courier_profile";
    private static final int PICK_IMAGE_REQUEST = 11;
    private Activity activity;
    /**
     * isChangedInfo marks unsaved edits and is read both by timer threads and by onStop.
     * isProfessioanl records whether the stored courier type is the professional one, which
     * suppresses the professional-type prompt in onItemSelected.
     */
    private boolean isChangedInfo, isProfessioanl = false;
    private ProfileHolder profileHolder;
    /**
     * Created with the fragment; onSave schedules the autosave on it, and onStop cancels it and
     * drops the reference.
     */
    private Timer timer = new Timer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_courier_profile, container, false);
        // A new holder is built each time the view is inflated, and every later method reaches the
        // widgets only through it.
        profileHolder = new ProfileHolder();

        profileHolder.setEditTex_tel((EditText) v.findViewById(R.id.profile_editText_tel));
        // Each text field gets its own watcher instance, so each field keeps its own delay timer.
        profileHolder.getEditTex_tel().addTextChangedListener(new ProfileTextWatcher());

        profileHolder.setEditTex_city((EditText) v.findViewById(R.id.profile_editText_city));
        profileHolder.getEditTex_city().addTextChangedListener(new ProfileTextWatcher());

        profileHolder.setEditTex_email((EditText) v.findViewById(R.id.profile_editText_email));
        profileHolder.getEditTex_email().addTextChangedListener(new ProfileTextWatcher());

        profileHolder.setSpinner_category((Spinner) v.findViewById(R.id.profile_spinner_category));

        profileHolder.setImageView_email_ver((ImageView) v.findViewById(R.id.profile_imageView_email_check));
        profileHolder.setImageCityVer((ImageView) v.findViewById(R.id.profile_imageView_city_check));
        profileHolder.setImageView_courier_type((ImageView) v.findViewById(R.id.profile_imageView_courier_type));

        profileHolder.setTextView_username((TextView) v.findViewById(R.id.profile_textView_username));
        profileHolder.setButton_edit_name((Button) v.findViewById(R.id.profile_button_edit_name));
        profileHolder.setButton_tasks((Button) v.findViewById(R.id.profile_button_tasks));
        profileHolder.setButton_bal((Button) v.findViewById(R.id.profile_button_bal));
        profileHolder.setButton_save((ImageButton) v.findViewById(R.id.profile_button_save));
        profileHolder.setRatingBar_rating((RatingBar) v.findViewById(R.id.profile_ratingBar_rating));
        profileHolder.setCircleImageView((CircleImageView) v.findViewById(R.id.profile_image));
        profileHolder.setHelpButton((ImageView) v.findViewById(R.id.help_btn));
        profileHolder.setBtnSocNet((Button) v.findViewById(R.id.profile_soc_net));

        profileHolder.getButton_edit_name().setOnClickListener(this);
        profileHolder.getButton_tasks().setOnClickListener(this);
        profileHolder.getButton_bal().setOnClickListener(this);
        profileHolder.getButton_save().setOnClickListener(this);
        profileHolder.getCircleImageView().setOnClickListener(this);
        profileHolder.getSpinner_category().setOnItemSelectedListener(this);
        profileHolder.getHelpButton().setOnClickListener(this);
        profileHolder.getBtnSocNet().setOnClickListener(this);

        // Captured before the adapter, initFields and the dialogs use it, since all of them need a
        // context.
        activity = getActivity();

        String[] dataForSpinner = activity.getResources().getStringArray(R.array.profile_courier_types);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, R.id.row, dataForSpinner);
        profileHolder.getSpinner_category().setAdapter(adapter);
        Utils.changeStarColor(profileHolder.getRatingBar_rating());
        // Runs after the adapter is set, so the selection index taken from courierType lands on a
        // populated list.
        initFields();

        ParseApi.init(activity);
        PopUpWorker.setOnUserNameEdit(this);
        ParseApi.setParseCourierProfileListener(this);

        // The button offers sign-in only when no VK session can be restored and no Facebook access
        // token exists. If either is present, it offers logout.
        if (!VKSdk.wakeUpSession(getContext()) && AccessToken.getCurrentAccessToken() == null) {
            profileHolder.getBtnSocNet().setText(R.string.action_sign_in);
        } else profileHolder.getBtnSocNet().setText(R.string.logout);

        // The autosave timer starts only after the fields are filled.
        onSave();
        return v;
    }

    /**
     * Periodically saves changed profile data
     */
    private void onSave() {
        // The first check runs 9 s after scheduling and then every 3 s. A tick saves only if
        // isChangedInfo is set, and it hops to the UI thread because updateInfo reads and changes
        // views.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isChangedInfo) update();
            }

            private void update() {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            updateInfo();
                        }
                    });
                }
            }
        }, 9 * 1000, 3 * 1000);
    }

    /**
     * Restores the name, email, city and courier type stored by onPause, but only when name, email
     * and city are all non-null and the type is not undefined; otherwise the server values set in
     * initFields stay. The stored name, email and type are cleared in every case, so they are
     * applied at most once. The stored city is left as it is.
     */
    private void loadSavedItems() {
        if (SharedPreferencesWorker.getCourierAccountName() != null
                && SharedPreferencesWorker.getCourierAccountEmail() != null
                && SharedPreferencesWorker.getCourierAccountType() != ParseConstants.COURIER_TYPE_UNDEFINED
                && SharedPreferencesWorker.getCurrentCity() != null) {
            profileHolder.getTextView_username().setText(SharedPreferencesWorker.getCourierAccountName());
            profileHolder.getEditTex_email().setText(SharedPreferencesWorker.getCourierAccountEmail());
            profileHolder.getEditTex_city().setText(SharedPreferencesWorker.getCurrentCity());
            // The spinner position doubles as the courier type code, so the stored type is cast to
            // int and used directly as the selection index.
            isProfessioanl = ((int) SharedPreferencesWorker.getCourierAccountType() == ParseConstants.COURIER_TYPE_PROF);
            profileHolder.getSpinner_category().setSelection((int) SharedPreferencesWorker.getCourierAccountType());
            Utils.setCourierTypeImage(profileHolder.getImageView_courier_type(),
                    (int) SharedPreferencesWorker.getCourierAccountType());
        }
        SharedPreferencesWorker.saveCourierAccountName(null);
        SharedPreferencesWorker.saveCourierAccountEmail(null);
        SharedPreferencesWorker.saveCourierAccountType(ParseConstants.COURIER_TYPE_UNDEFINED);
    }

    /**
     * Fills profile fields from the current user and saved values
     */
    private void initFields() {
        // A locally cached avatar is used first. Without one, ParseApi is asked to load it, and
        // the image arrives later through userAvatar.
        Bitmap bmAvatar = Utils.getAvatar();
        if (bmAvatar != null) {
            profileHolder.getCircleImageView().setImageBitmap(bmAvatar);
        } else {
            ParseApi.getUserAvatar(ParseUser.getCurrentUser());
        }

        profileHolder.getEditTex_tel()
                .setText(ParseUser.getCurrentUser().getUsername());
        profileHolder.getEditTex_email()
                .setText(ParseUser.getCurrentUser().getEmail());
        profileHolder.getEditTex_city()
                .setText(ParseUser.getCurrentUser().getString("city"));
        profileHolder.getTextView_username()
                .setText(ParseUser.getCurrentUser().getString("userNameMain"));
        // courierType is used directly as the spinner index; for example, type 0 selects the first
        // entry of profile_courier_types.
        profileHolder.getSpinner_category()
                .setSelection(ParseUser.getCurrentUser().getInt("courierType"));
        isProfessioanl = ParseUser.getCurrentUser().getInt("courierType") == ParseConstants.COURIER_TYPE_PROF;

        // Called after the server values are set, so any values saved by onPause overwrite them.
        loadSavedItems();
        // The city check mark depends only on whether LocationService has a current location, not
        // on the text in the city field.
        profileHolder.getImageCityVer().setImageResource(LocationService.getCurrentLocation() == null
                ? R.mipmap.unchecked : R.mipmap.checked);

        Utils.setCourierTypeImage(profileHolder.getImageView_courier_type(),
                ParseUser.getCurrentUser().getInt("courierType"));
        // Passes the email field and its icon to ParseApi, which sets the verification mark.
        ParseApi.checkEmail(profileHolder.getEditTex_email(), profileHolder.getImageView_email_ver());

        // The rating is fetched only when the user has a rating object. A failed fetch resets the
        // bar to 0, and with no rating object the bar keeps its layout value.
        if (ParseUser.getCurrentUser().getParseObject("userRating") != null) {
            ParseUser.getCurrentUser().getParseObject("userRating")
                    .fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            if (e == null) {
                                profileHolder.getRatingBar_rating()
                                        .setProgress(parseObject.getInt("userRating"));
                            } else profileHolder.getRatingBar_rating().setProgress(0);
                        }
                    });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The section number from the arguments tells the host activity which section is showing.
        if (context != null) ((CourierActivity) context)
                .onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.profile_button_save:
                updateInfo();
                break;
            case R.id.profile_image:
                selectImage();
                break;
            case R.id.profile_button_edit_name:
                // Opens the rename popup with the current name; the chosen name comes back through
                // editedName.
                PopUpWorker.changeUserName(profileHolder.getTextView_username().getText().toString());
                break;
            case R.id.help_btn:
                showHelpToast();
                break;
            case R.id.profile_button_tasks:
                MFragmentManager.nextFragment(MFragmentManager.FRAGMENT_COURIER_NEW_TASKS);
                break;
            case R.id.profile_button_bal:
                MFragmentManager.nextFragment(MFragmentManager.FRAGMENT_COURIER_BALANCE);
                break;
            case R.id.profile_soc_net:
                // This check uses VKSdk.isLoggedIn, while onCreateView uses wakeUpSession. With
                // neither VK nor Facebook signed in, the button opens the login screen. Otherwise
                // both SDKs are logged out, the stored social URL is cleared, the event is
                // tracked, and the profile fragment is opened again.
                if (!VKSdk.isLoggedIn() && AccessToken.getCurrentAccessToken() == null) {
                    MFragmentManager.nextFragment(MFragmentManager.FRAGMENT_SESSION_LOGIN);
                } else {
                    VKSdk.logout();
                    LoginManager.getInstance().logOut();
                    ParseApi.setSocialAccountUrl("");
                    profileHolder.getBtnSocNet().setText(R.string.action_sign_in);
                    DelfastApplication.getInstance()
                            .trackEvent("Social network", "sign Out", "Social network");
                    MFragmentManager.nextFragment(MFragmentManager.FRAGMENT_COURIER_PROFILE);
                }
                break;
            default:
                break;
        }
    }

    private void showHelpToast() {
        // The hint appears only while the first spinner entry is selected. An ArrayAdapter's item
        // id equals its position, so id 0 is the first entry.
        if (profileHolder.getSpinner_category().getSelectedItemId() == 0 && activity != null) {
            Toast t = Toast.makeText(activity, getString(R.string.courier_prof_type_hint), Toast.LENGTH_LONG);
            t.getView().setBackgroundResource(R.drawable.custom_toast_background);
            // Places the toast 25 px from the left edge and 300 px above the bottom.
            t.setGravity(Gravity.BOTTOM, 25, 300);
            t.show();
        }
    }

    /**
     * Offers a request for the professional courier type: Yes calls Utils.sendProfiEmail, and
     * Cancel just closes the dialog.
     */
    public void showAlertDialog() {
        if (activity != null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

            alertDialog.setTitle(activity.getString(R.string.courier_prof_type_title));
            alertDialog.setMessage(activity.getString(R.string.courier_prof_type_hint));
            alertDialog.setPositiveButton(activity.getString(R.string.dialog_yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.sendProfiEmail();
                        }
                    });
            alertDialog.setNegativeButton(activity.getString(R.string.cancel_button),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            alertDialog.show();
        }
    }

    private void updateInfo() {
        // Saves only when Utils.checkInputs accepts each field with its limit: MIN_TEL_LENGTH for
        // the phone, 2 for the city and 5 for the email.
        if (Utils.checkInputs(profileHolder.getEditTex_tel(), GlobalConstants.MIN_TEL_LENGTH)
                && Utils.checkInputs(profileHolder.getEditTex_city(), 2)
                && Utils.checkInputs(profileHolder.getEditTex_email(), 5)) {
            ParseApi.updateCourierProfile(profileHolder);
            // The cast requires the image view's drawable to be a BitmapDrawable. Its bitmap is
            // cached through Utils, and the host activity is then told to refresh its avatar.
            Utils.saveAvatar(((BitmapDrawable) profileHolder.getCircleImageView()
                    .getDrawable()).getBitmap());
            ((CourierActivity) activity).updateUserAvatar();
        }
        // Cleared even when the checks fail, so an invalid edit is not retried until another
        // change sets the flag again.
        isChangedInfo = false;
    }

    @Override
    public void resultCodes(int resultCode) {
        // Most codes are only logged. A successful profile update is the only one that shows the
        // user anything, a short toast.
        switch (resultCode) {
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
                if (activity != null)
                    Toast.makeText(activity, activity.getResources().getString(R.string.user_data_updated), Toast.LENGTH_SHORT).show();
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
            default:
                break;
        }
    }

    @Override
    public void userAvatar(byte[] image) {
        // The bytes must be non-null because their length is read. They are decoded into a bitmap
        // for the round avatar view.
        Bitmap myBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        profileHolder.getCircleImageView().setImageBitmap(myBitmap);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The gallery picker started in selectImage must give back a content URI.
            if (requestCode == EventCodes.PICK_IMAGE_REQUEST && data != null && data.getData() != null) {
                // Marking the profile changed makes the next timer tick or onStop upload the new
                // avatar through updateInfo.
                isChangedInfo = true;
                Utils.setAvatar(data, profileHolder.getCircleImageView());
            } else if (requestCode == EventCodes.CAMERA_REQUEST) {
                isChangedInfo = true;
                Utils.setAvatarFromCamera(data, profileHolder.getCircleImageView());
            }
        }
    }

    private void selectImage() {
        // The clicked index is compared with GlobalConstants values, so the order of
        // add_photo_menu must match AVATAR_TAKE_CAPTURE, AVATAR_CHOOSE_FROM_LIBRARY and
        // AVATAR_CANCEL.
        final CharSequence[] items = getResources().getStringArray(R.array.add_photo_menu);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.add_photo);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == GlobalConstants.AVATAR_TAKE_CAPTURE) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(takePictureIntent, EventCodes.CAMERA_REQUEST);
                } else if (item == GlobalConstants.AVATAR_CHOOSE_FROM_LIBRARY) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    // The chooser wraps the pick intent, and the chosen image returns to
                    // onActivityResult under PICK_IMAGE_REQUEST.
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)),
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
        // Only the label changes and isChangedInfo is not set, so the new name reaches ParseApi
        // with the next updateInfo call, made by the save button or by another change.
        profileHolder.getTextView_username().setText(name);
    }

    @Override
    public void onPause() {
        // Stores the screen id and the current name, email and courier type so loadSavedItems can
        // restore them when the view is created again. The spinner's item id equals its position,
        // which is the type code.
        SharedPreferencesWorker.saveFragmentId(MFragmentManager.FRAGMENT_COURIER_PROFILE);
        SharedPreferencesWorker.saveCourierAccountName(
                profileHolder.getTextView_username().getText().toString());
        SharedPreferencesWorker.saveCourierAccountEmail(
                profileHolder.getEditTex_email().getText().toString());
        SharedPreferencesWorker.saveCourierAccountType(
                profileHolder.getSpinner_category().getSelectedItemId());
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The timer is cancelled before the final save so no tick runs after this point. Any
        // pending change is then saved directly.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (isChangedInfo) updateInfo();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 for a non-professional user is taken as interest in the professional type:
        // the help button appears and the request dialog opens, and no change is marked. Any other
        // position, or position 0 for a user who is already professional, updates the type icon
        // and marks the profile changed. Spinners also report their initial selection, so showing
        // the screen can reach this method.
        if (position == 0 && !isProfessioanl) {
            profileHolder.getHelpButton().setVisibility(View.VISIBLE);
            showAlertDialog();
        } else {
            profileHolder.getHelpButton().setVisibility(View.GONE);
            Utils.setCourierTypeImage(profileHolder.getImageView_courier_type(), position);
            isChangedInfo = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Marks the profile changed 2 s after the last counted edit of its field, and any change while
     * a timer exists restarts the wait. While no timer exists, a change with start and before both
     * 0 is not counted. For example, setting "x" into an empty field gives start 0 and before 0,
     * and setText replacing "abc" with "abc" gives before 3 and count 3, which returns early.
     */
    private class ProfileTextWatcher implements TextWatcher {

        /**
         * Null until the first counted change, then replaced on every later change of this field.
         */
        private Timer timer;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (timer != null) {
                timer.cancel();
                timer = null;
                // A cancelled java.util.Timer cannot schedule again, so a new one is created for
                // the restarted delay.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        isChangedInfo = true;
                    }
                }, 2000);
            } else if (start != 0 || before != 0) {
                if (before == count) {
                    return;
                }

                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        isChangedInfo = true;
                    }
                }, 2000);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }
}
