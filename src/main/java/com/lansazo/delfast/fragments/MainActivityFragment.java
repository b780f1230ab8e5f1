/*
 * Runs phone-number login: the user enters a name and phone number and taps the courier or the
 * customer button. The tap shows a progress dialog and asks TwilioApi, off the UI thread, to check
 * the number. When the SMS code comes back in onCodeReceived, finishLogin saves the number for
 * autocomplete, validates the inputs and calls ParseApi with the code as the password, storing the
 * chosen role. ParseApi reports back through resultCodes. Successful login or sign-up updates the
 * installation id, and once that is saved, loginComplete opens the activity that matches the
 * stored role.
 */
package com.lansazo.delfast.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.lansazo.delfast.R;
import com.lansazo.delfast.activities.ClientActivity;
import com.lansazo.delfast.activities.CourierActivity;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.apis.TwilioApi;
import com.lansazo.delfast.constants.EventCodes;
import com.lansazo.delfast.constants.GlobalConstants;
import com.lansazo.delfast.constants.TwilioCodes;
import com.lansazo.delfast.receivers.SmsReceiver;
import com.lansazo.delfast.utils.SharedPreferencesWorker;
import com.lansazo.delfast.utils.Utils;
import com.lansazo.delfast.utils.formatter.PhoneFormatter;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivityFragment extends Fragment implements View.OnClickListener,ParseApi.ParseAutorizationListener, TwilioApi.TwilioCodeListener {

    private static final String LOG_TAG = "main_activ_fragment";

    /**
     * Request codes passed with the courier and client activity launches.
     */
    public static final int COURIER_ACTIVITY_RESULT = 1111;
    public static final int CLIENT_ACTIVITY_RESULT = 1010;

    /**
     * Static so that code outside this fragment can reach it through getProgress; each button tap
     * replaces it with a new dialog.
     */
    private static SweetAlertDialog progress;

    private EditText editTextUsername;
    private AutoCompleteTextView editTextUserTel;

    private Button buttonCourier;
    private Button buttonCustomer;
    /**
     * Saved at tap time because finishLogin runs later, from the SMS callback, and must know which
     * role was picked.
     */
    private int buttonId;

    private PhoneFormatter pf;
    /**
     * Returns null until the first button tap has created a dialog.
     */
    public static SweetAlertDialog getProgress() {
        return progress;
    }

    public static MainActivityFragment newInstance() {
        MainActivityFragment fragment = new MainActivityFragment();

        return fragment;
    }

    public MainActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        buttonCourier = (Button) rootView.findViewById(R.id.button_login_courier);
        buttonCustomer = (Button) rootView.findViewById(R.id.button_login_customer);

        buttonCourier.setOnClickListener(this);
        buttonCustomer.setOnClickListener(this);

        editTextUsername = (EditText) rootView.findViewById(R.id.editText_login_name);
        editTextUserTel = (AutoCompleteTextView) rootView.findViewById(R.id.editText_login_tel);
        // The formatter is bound to the phone field and supplies both the field formatting and the
        // prefix used in the hint.
        pf = new PhoneFormatter(editTextUserTel, getActivity());
        // Autocomplete tel numbers
        Set<String> set = SharedPreferencesWorker.getTelSet();
        // A null set means no number has been saved yet, so the field gets no suggestions.
        if(set != null) {
            List<String> list = new ArrayList<String>(set);
            ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list);
            editTextUserTel.setAdapter(adapter);
        }
        editTextUserTel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus wipes whatever is in the field and reapplies the phone format;
                // losing focus leaves the text alone.
                if (!hasFocus) return;
                TextKeyListener.clear(editTextUserTel.getText());
                pf.formatPhoneNumber();
            }
        });

        editTextUserTel.setHint(pf.getPhoneIndex()+" "+
                getString(R.string.login_tel_hint));
        // Enter on key-down hides the keyboard and consumes the event; every other key returns
        // false, so normal input handling still runs.
        editTextUserTel.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Hide keyboard
                    Utils.hideKeyboard(editTextUserTel);

                    return true;
                }
                return false;
            }
        });
        // Init and both listeners are set before the logged-in check, because loginComplete can
        // itself call ParseApi.
        ParseApi.init(getActivity());

        TwilioApi.setTwilioCodeListener(this);
        ParseApi.setAutorizationListener(this);
        // Check if user is logined
        if(ParseUser.getCurrentUser() != null) {
            loginComplete();
        }

        return rootView;
    }

    /**
     * Both login buttons share this handler; the id of the tapped button is kept for finishLogin.
     */
    @Override
    public void onClick(View view) {

        buttonId = view.getId();
        progress = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        progress.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progress.setTitleText(getString(R.string.twilio_progress_dialog_title));
        progress.setContentText(getString(R.string.twilio_progress_dialog_text));
        progress.show();

        // Send code
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The typed number is normalized before it is checked, so a value like +1 (555)
                // 010-0000 is sent as +15550100000.
                TwilioApi.twilioNumberCheck(getActivity(), PhoneNumberUtils.normalizeNumber(editTextUserTel.getText().toString()));
            }
        }).start();

    }

    /**
     * On login, sign-up or role lookup success, it updates the installation id with the stored
     * role. Saving that id then leads to loginComplete. Login and sign-up errors blank the stored
     * role, which then matches neither role branch in loginComplete.
     */
    @Override
    public void resultCodes(int resultCode) {
        switch (resultCode) {
            case EventCodes.LOGIN_OK:
                Log.d(LOG_TAG, "LOGIN_OK");
                ParseApi.updateInstallationId(SharedPreferencesWorker.getUserRole());
                break;
            case EventCodes.LOGIN_ERROR:
                Log.d(LOG_TAG, "LOGIN_ERROR");
                Toast.makeText(getActivity(), getResources().getString(R.string.login_login_error), Toast.LENGTH_LONG).show();
                SharedPreferencesWorker.saveUserRole("");
                break;
            case EventCodes.SIGHIN_OK:
                Log.d(LOG_TAG, "SIGHIN_OK");
                ParseApi.updateInstallationId(SharedPreferencesWorker.getUserRole());
                break;
            case EventCodes.SIGNIN_ERROR:
                Log.d(LOG_TAG, "SIGNIN_ERROR");
                Toast.makeText(getActivity(), getResources().getString(R.string.login_signin_error), Toast.LENGTH_LONG).show();
                SharedPreferencesWorker.saveUserRole("");
                break;
            case EventCodes.USER_EXISTS:
                Log.d(LOG_TAG, "USER_EXISTS");
                break;
            case EventCodes.USER_NOT_EXISTS:
                Log.d(LOG_TAG, "USER_NOT_EXISTS");
                break;
            case EventCodes.USER_ROLE_GET_OK:
                Log.d(LOG_TAG, "USER_ROLE_GET_OK");
                break;
            case EventCodes.USER_ROLE_GET_ERROR:
                Log.d(LOG_TAG, "USER_ROLE_GET_ERROR");
                Toast.makeText(getActivity(), getResources().getString(R.string.login_getuserrole_error), Toast.LENGTH_LONG).show();
                break;
            case EventCodes.USER_GET_ERROR:
                Log.d(LOG_TAG, "USER_GET_ERROR");
                break;
            case EventCodes.USER_NOT_LOGINED:
                Log.d(LOG_TAG, "USER_NOT_LOGINED");
                break;
            case EventCodes.USER_LOGINED:
                Log.d(LOG_TAG, "USER_LOGINED");
                break;
            case EventCodes.SAVE_INSTALL_ID_OK:
                Log.d(LOG_TAG, "SAVE_INSTALL_ID_OK");
                loginComplete();
                break;
            case EventCodes.SAVE_INSTALL_ID_ERROR:
                Log.d(LOG_TAG, "SAVE_INSTALL_ID_ERROR");
                break;
            case EventCodes.GET_USER_ROLE_FROM_USERTABLE_OK:
                Log.d(LOG_TAG, "GET_USER_ROLE_FROM_USERTABLE_OK");
                // Shows the stored role to the user as a toast.
                Toast.makeText(getActivity(), "USER_ROLE: " + SharedPreferencesWorker.getUserRole(), Toast.LENGTH_LONG).show();
                ParseApi.updateInstallationId(SharedPreferencesWorker.getUserRole());
                break;
            case EventCodes.GET_USER_ROLE_FROM_USERTABLE_ERROR:
                Log.d(LOG_TAG, "GET_USER_ROLE_FROM_USERTABLE_ERROR");
                break;

            default:
                break;
        }

    }

    /**
     * Routes by the role kept in shared preferences. A null role triggers an installation id
     * update with that same null value, while a role other than courier or customer does nothing.
     */
    private void loginComplete() {
        // Read user role
        String userRole = SharedPreferencesWorker.getUserRole();

        if(userRole == null) {
            ParseApi.updateInstallationId(SharedPreferencesWorker.getUserRole());
        } else if(userRole.equals("courier")) {
            // If courier -> Go to courier activity

            Intent intent = new Intent(this.getActivity(), CourierActivity.class);
            // The first courier launch opens the profile fragment and clears the flag, so later
            // launches open the new-tasks fragment.
            if (SharedPreferencesWorker.getFirstCourierRun()) {
                SharedPreferencesWorker.setFirstCourierRun(false);
                intent.putExtra(GlobalConstants.START_FRAGMENT, GlobalConstants.FRAGMENT_CORIER_PROFILE);

            } else {
                intent.putExtra(GlobalConstants.START_FRAGMENT, GlobalConstants.FRAGMENT_CORIER_NEW_TASKS);
            }
            // Launched through the host activity with a request code, so the result goes back to
            // that activity.
            getActivity().startActivityForResult(intent, COURIER_ACTIVITY_RESULT);
        } else if(userRole.equals("customer")) {
            // If customer -> Go to customer activity

            Intent intent = new Intent(this.getActivity(), ClientActivity.class);
            getActivity().startActivityForResult(intent, CLIENT_ACTIVITY_RESULT);
        }
    }



    /**
     * Working copy of the saved phone numbers, rebuilt on each finishLogin call.
     */
    private Set<String> set;

    /**
     * Dismisses the progress dialog shown by onClick, so onClick must have run first. A message
     * made of the confirmation prefix followed by a space and 4821 yields the password 4821. A
     * message without the prefix, or with nothing after it, shows the error toast instead.
     */
    @Override
    public void onCodeReceived(String code) {
        progress.dismiss();
        // The SMS carries the confirmation text and the code sent for this request
        String password = code.startsWith(TwilioCodes.SMS_NUMBER_CONFIRM_CODE)
                ? code.substring(TwilioCodes.SMS_NUMBER_CONFIRM_CODE.length()).trim() : "";
        if(!password.isEmpty()) {
            Toast.makeText(getActivity(), R.string.twilio_code_confirmed, Toast.LENGTH_SHORT).show();
            finishLogin(password);
        } else {
            // If code is wrong
            Toast.makeText(getActivity(), R.string.twilio_code_error, Toast.LENGTH_SHORT).show();
        }

        // Enable smsReceiver
        ComponentName receiver = new ComponentName(getActivity(), SmsReceiver.class);
        PackageManager pm = getActivity().getPackageManager();

        // The SMS receiver component is enabled after both the success and the failure branches.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

    }

    /**
     * If code ok -> save the phone number and log in with the chosen role, the code as the password
     */
    private void finishLogin(String password){

        set =  SharedPreferencesWorker.getTelSet();
        if(set != null) {
            // A copy: the stored set changed in place is not written back
            set = new HashSet<>(set);
            // The number is stored as typed, not normalized, so autocomplete suggests it in the
            // same form the user entered it.
            set.add(editTextUserTel.getText().toString());
        } else {
            set = new HashSet<>();
            set.add(editTextUserTel.getText().toString());
        }
        SharedPreferencesWorker.saveTelSet(set);

        switch (buttonId) {
            case R.id.button_login_courier:
                // Choose courier role
                if (Utils.checkInputs(editTextUsername, GlobalConstants.MIN_NAME_LENGTH)
                        && Utils.checkInputs(editTextUserTel, GlobalConstants.MIN_TEL_LENGTH)) {

                    // The normalized phone number, the name and the SMS code are passed as the
                    // password; the result comes back later through resultCodes.
                    ParseApi.checkUserNameAvailability(PhoneNumberUtils.normalizeNumber(editTextUserTel.getText().toString()), editTextUsername.getText().toString(), password);
                    // The role is stored only when both inputs meet the length checks; if either
                    // fails, nothing is sent and the role is left unchanged.
                    SharedPreferencesWorker.saveUserRole("courier");
                }
                break;
            case R.id.button_login_customer:
                // Choose customer role
                if (Utils.checkInputs(editTextUsername, GlobalConstants.MIN_NAME_LENGTH)
                        && Utils.checkInputs(editTextUserTel, GlobalConstants.MIN_TEL_LENGTH)) {
                    ParseApi.checkUserNameAvailability(PhoneNumberUtils.normalizeNumber(editTextUserTel.getText().toString()), editTextUsername.getText().toString(), password);
                    SharedPreferencesWorker.saveUserRole("customer");
                }
                break;
            default:
                break;
        }

    }
}
