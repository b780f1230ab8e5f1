/*
 * Runs the first step of a client's delivery order: a form for what, from, destination, up to two
 * extra addresses, a delivery time and a price, which is checked on send, geocoded from the "from"
 * text and saved or updated through ParseApi. Values move from the views into one Task field,
 * while callbacks from ParseApi and PopUpWorker bring back helper lists, picked helper entries,
 * delivery dates and loaded tasks. Every pause writes a draft of the form to
 * SharedPreferencesWorker, and the next view creation restores it once unless a task was sent. A
 * GoogleApiClient, connected between onStart and onStop, supplies place suggestions and the last
 * known location. FetchAddressIntentService turns that location into an address, which
 * AddressResultReceiver writes into the "from" field.
 */
package com.lansazo.delfast.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lansazo.delfast.R;
import com.lansazo.delfast.ParseObjects.DeliveryDate;
import com.lansazo.delfast.ParseObjects.Task;
import com.lansazo.delfast.activities.ClientActivity;
import com.lansazo.delfast.adapters.GooglePlacesAdapter;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.constants.EventCodes;
import com.lansazo.delfast.constants.GlobalConstants;
import com.lansazo.delfast.constants.ParseConstants;
import com.lansazo.delfast.location.LocationService;
import com.lansazo.delfast.navigation.MFragmentManagerPlus;
import com.lansazo.delfast.utils.GeoUtils;
import com.lansazo.delfast.utils.PopUpWorker;
import com.lansazo.delfast.utils.SharedPreferencesWorker;
import com.lansazo.delfast.utils.Utils;
import com.lansazo.delfast.utils.googlePlaces.Constants;
import com.lansazo.delfast.utils.googlePlaces.FetchAddressIntentService;
import com.lansazo.delfast.utils.googlePlaces.PlaceAutocompleteAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * The fragment registers itself with ParseApi and PopUpWorker during onCreateView, so their
 * answers arrive through the interface methods below: resultCodes, helperObjects, onTaskCreated,
 * loadedTask, deliveryDateSelected and selectedHelperId.
 */
public class FirstStepFragment extends Fragment implements View.OnClickListener,
        DiscreteSeekBar.OnProgressChangeListener, ParseApi.ParseFirstStepListener,
        PopUpWorker.OnPopUpWorkerFirstStep, ParseApi.OnTaskLoadListener, TextWatcher, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    private final static String TAG = "first_step";
    public static final String FRAGMENT_TAG = "fragment_first_step";
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    // constants and values
    private static final int GOOGLE_API_CLIENT_ID = 0;
    /**
     * The seek bar starts at DEFAULT_PRICE within MIN_PRICE..MAX_PRICE. MIN_PRICE is also the
     * floor a price must reach on send, and the value saved in onPause when the price field is
     * empty.
     */
    private static final int DEFAULT_PRICE = 50;
    private static final int MIN_PRICE = 1;
    private static final int MAX_PRICE = 200;



    // views
    private EditText editText_what;
    /**
     * Takes place suggestions, and its first touch offers to fill it from the device's current
     * address.
     */
    private AutoCompleteTextView editText_from;
    private AutoCompleteTextView editText_dest;
    private EditText editText_aditional_info;
    private EditText editText_price;
    private AutoCompleteTextView editText_adr_one;
    private AutoCompleteTextView editText_adr_two;
    /**
     * The label of this button is also its state: the add-address text means the next press shows
     * a row, and the delete text means the next press hides one.
     */
    private Button button_add_address;
    private Button button_now;
    private Button button_delay;
    private Button button_send_task;
    private ImageButton imageButton_what;
    private ImageButton imageButton_from;
    private ImageButton imageButton_to;
    private ImageButton imageButton_adr_one;
    private ImageButton imageButton_adr_two;
    private DiscreteSeekBar seekBar_price;

    private LinearLayout linearLayout_adr_one;
    private LinearLayout linearLayout_adr_two;

    // values
    private boolean calledAtOnce;
    /**
     * Static, so it is shared by every instance of this fragment. It holds which field the last
     * helper button was for, and helperObjects passes it on with the fetched list.
     */
    private static int selectedHelper = 0;
    /**
     * Number of extra address rows shown, from 0 to 2. The add/delete button, updateViewsState and
     * selectedHelperId keep it in step with the row visibility.
     */
    private int adedAddreses = 0;
    // Set once a send has gone out, so that onPause keeps no draft of it
    private boolean taskSent;

    /**
     * The order being built. The price watcher, the delivery-time buttons and the send button
     * write into it, and SELECT_WHAT in selectedHelperId replaces it with a task from the helper
     * or from loading.
     */
    private Task task;
    /**
     * Null means a send creates a new task. A non-null id, set by setEditTaskId, makes the next
     * send update that task, after which the id is cleared.
     */
    private String editTaskId = null;
    /**
     * Last delivery window from the date popup or the restored draft. onPause saves it only when
     * both its begin and end dates are set.
     */
    private DeliveryDate deliveryDate ;
    /**
     * Start point found for the "from" text during the last send. Null there stops the send with a
     * location error.
     */
    private ParseGeoPoint parseGeoPoint;
    private ArrayList<Task> helperList;

    // Google Places

    private static final LatLngBounds BOUNDS_POLAND_UKRAINE = new LatLngBounds(
            new LatLng(45.529441, 14.831543), new LatLng(55.658996, 39.836426));
    private GooglePlacesAdapter mGooglePlacesAdapter;
    /**
     * One suggestion adapter is shared by all four address fields, but only "from" and "dest" get
     * the click listener that fetches place details.
     */
    private PlaceAutocompleteAdapter mAdapter;

    /**
     * Fetches full place details for a tapped suggestion. The result goes only to
     * mUpdatePlaceDetailsCallback, which logs it and does not change any field.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            /*
             Retrieve the place ID of the selected item from the Adapter.
             The adapter stores each Place suggestion in a AutocompletePrediction from which we
             read the place ID and title.
             */
            final AutocompletePrediction item = mAdapter.getItem(position);
            final String placeId = item.getPlaceId();
            final CharSequence primaryText = item.getPrimaryText(null);

            Log.i(TAG, "Autocomplete item selected: " + primaryText);

            /*
             Issue a request to the Places Geo Data API to retrieve a Place object with additional
             details about the place.
              */
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);
            // The request runs asynchronously through mGoogleApiClient, so it can only succeed
            // while the client is connected, which is between onStart and onStop.
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);

            Log.i(TAG, "Called getPlaceById to get Place details for " + placeId);
        }
    };
    /**
     * Callback for results from a Places Geo Data API query that logs the first place result.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // The buffer is released on both the failure and success paths, because a PlaceBuffer
            // holds resources until release is called.
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                Log.e(TAG, "Place query did not complete. Error: " + places.getStatus().toString());
                places.release();
                return;
            }
            // Get the Place object from the buffer.
            final Place place = places.get(0);

            Log.i(TAG, "Place details received: " + place.getName());

            places.release();
        }
    };

    /* Google MAPS stuff */
    protected GoogleApiClient mGoogleApiClient;

    // Keys for storing activity state.
    protected static final String ADDRESS_REQUESTED_KEY = "address-request-pending";
    protected static final String LOCATION_ADDRESS_KEY = "location-address";

    /**
     * Filled in onConnected from the fused location provider, and only when a location permission
     * is granted. It stays null when no fix is available.
     */
    protected Location mLastLocation;

    /**
     * True from the moment the user accepts the current-address dialog until AddressResultReceiver
     * gets a result. While it is true, onConnected starts the address lookup itself once a
     * location is known.
     */
    protected boolean mAddressRequested;

    /**
     * Address text or error message from the lookup service. It is also restored from the saved
     * instance bundle and written into the "from" field.
     */
    protected String mAddressOutput;

    /**
     * Created in onCreateView with a Handler on the thread running that method, so its results are
     * delivered on that thread.
     */
    private AddressResultReceiver mResultReceiver;

    public FirstStepFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set up to call once listeners
        calledAtOnce = true;
        // google maps init
        mAddressRequested = false;
        mAddressOutput = "";
        // The client is built here but connected only in onStart, so getLastLocation and Places
        // requests wait for onConnected.
        buildGoogleApiClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_first_step, container, false);

        mResultReceiver = new AddressResultReceiver(new Handler());

        editText_what = (EditText) rootView.findViewById(R.id.fs_editText_what);
        editText_from = (AutoCompleteTextView) rootView.findViewById(R.id.fs_editText_from);
        // Returning false leaves the normal touch handling in place, so focus and the cursor still
        // work after the dialog is offered.
        editText_from.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isCalledAtOnce()) {
                    getCurrentAddress();
                }
                return false;
            }
        });
        editText_dest = (AutoCompleteTextView) rootView.findViewById(R.id.fs_editText_dest);
        editText_aditional_info = (EditText) rootView.findViewById(R.id.fs_editText_aditional_info);
        editText_price = (EditText) rootView.findViewById(R.id.fs_editText_price);

        editText_adr_one = (AutoCompleteTextView) rootView.findViewById(R.id.fs_editText_adr_one);
        editText_adr_two = (AutoCompleteTextView) rootView.findViewById(R.id.fs_editText_adr_two);

        button_add_address = (Button) rootView.findViewById(R.id.fs_button_add_address);
        button_now = (Button) rootView.findViewById(R.id.fs_button_now);
        button_delay = (Button) rootView.findViewById(R.id.fs_button_delay);
        button_send_task = (Button) rootView.findViewById(R.id.fs_button_send);

        imageButton_what = (ImageButton) rootView.findViewById(R.id.fs_imageButton_what);
        imageButton_from = (ImageButton) rootView.findViewById(R.id.fs_imageButton_from);
        imageButton_to = (ImageButton) rootView.findViewById(R.id.fs_imageButton_dest);
        imageButton_adr_one = (ImageButton) rootView.findViewById(R.id.fs_imageButton_adr_one);
        imageButton_adr_two = (ImageButton) rootView.findViewById(R.id.fs_imageButton_adr_two);

        seekBar_price = (DiscreteSeekBar) rootView.findViewById(R.id.fs_seekBar_price);

        // added adresses layout
        linearLayout_adr_one = (LinearLayout) rootView.findViewById(R.id.fs_ll_adr_one);
        linearLayout_adr_two = (LinearLayout) rootView.findViewById(R.id.fs_ll_adr_two);
        // Both extra address rows start hidden and empty. loadSavedState or a picked helper task
        // may show them again further down.
        hideAdrOne();
        hideAdrTwo();

        // price seek bar listener
        seekBar_price.setOnProgressChangeListener(this);
        seekBar_price.setTrackColor(Color.GRAY);
        seekBar_price.setScrubberColor(Color.parseColor(GlobalConstants.SEEK_BAR_SCRUBBER_COLOR));
        seekBar_price.setThumbColor(Color.parseColor(GlobalConstants.SEEK_BAR_THUMB_COLOR),
                Color.parseColor(GlobalConstants.SEEK_BAR_THUMB_COLOR));
        // listeners
        // new order
        imageButton_what.setOnClickListener(this);
        imageButton_from.setOnClickListener(this);
        imageButton_to.setOnClickListener(this);
        imageButton_adr_one.setOnClickListener(this);
        imageButton_adr_two.setOnClickListener(this);
        button_add_address.setOnClickListener(this);
        button_now.setOnClickListener(this);
        button_delay.setOnClickListener(this);
        button_send_task.setOnClickListener(this);

        // text watchers
        initTextWatchers();


        // The task must exist before initViews sets the price text, because that text change
        // reaches afterTextChanged, which writes the price into task.
        task = new Task();
        // set up parse
        ParseApi.init(getActivity());
        // Listeners are set through static ParseApi and PopUpWorker methods each time the view is
        // created, so callbacks go to the latest fragment that registered.
        ParseApi.setFirstStepListener(this);
        ParseApi.setOnTaskLoadListener(this);

        // dialog listener
        PopUpWorker.setOnDeliveryDateSelected(this);

        // Set up the AutocompleteAdapter
        editText_from.setOnItemClickListener(mAutocompleteClickListener);
        editText_dest.setOnItemClickListener(mAutocompleteClickListener);
        // Set up the adapter that will retrieve suggestions from the Places Geo Data API, biased
        // to the Poland/Ukraine bounds.
        mAdapter = new PlaceAutocompleteAdapter(getActivity(), mGoogleApiClient, BOUNDS_POLAND_UKRAINE,
                null);

        editText_from.setAdapter(mAdapter);
        editText_dest.setAdapter(mAdapter);
        editText_adr_one.setAdapter(mAdapter);
        editText_adr_two.setAdapter(mAdapter);

        // Sets the default price before loading any state, so a restored draft price or bundle
        // value overrides it.
        initViews();

        updateValuesFromBundle(savedInstanceState);
        // Runs after updateValuesFromBundle, so a saved draft's "from" text wins over an address
        // restored from the bundle.
        loadSavedState();

        return rootView;
    }

    private boolean isCalledAtOnce() {
        if (calledAtOnce) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Asks whether to fill "from" from the current location. OK starts the reverse-geocoding
     * service at once if a location is ready, otherwise it shows the location settings alert.
     */
    private void getCurrentAddress() {
        // Cleared before the dialog is built, so cancelling still prevents the dialog from
        // appearing again on later touches.
        calledAtOnce = false;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.dialog_location_title_2);

        alertDialogBuilder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (mGoogleApiClient.isConnected() && mLastLocation != null) {
                    startIntentService();
                } else {
                    LocationService.showSettingsAlert();
                }
                // Set even when the settings alert was shown, so onConnected starts the lookup
                // once a location becomes available.
                mAddressRequested = true;
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks this screen as the one to return to.
        SharedPreferencesWorker.saveFragmentId(MFragmentManagerPlus.CLIENT_FIRST_STEP_FRAGMENT);
        SharedPreferencesWorker.saveWhat(editText_what.getText().toString());
        SharedPreferencesWorker.saveFromAddr(editText_from.getText().toString());
        SharedPreferencesWorker.saveDestAddr(editText_dest.getText().toString());
        SharedPreferencesWorker.saveAddrOne(editText_adr_one.getText().toString());
        SharedPreferencesWorker.saveAddrTwo(editText_adr_two.getText().toString());

        if (deliveryDate != null) {
            if (deliveryDate.getDeliveryDateBegin() != null
                    && deliveryDate.getDeliveryDateEnd() != null) {
                SharedPreferencesWorker.saveDateFirst(deliveryDate.getDeliveryDateBegin().getTime());
                SharedPreferencesWorker.saveDateEnd(deliveryDate.getDeliveryDateEnd().getTime());
            }
        }

        SharedPreferencesWorker.saveAditional(editText_aditional_info.getText().toString());
        String priceStr = Utils.validPriceFormat(editText_price.getText().toString());
        // An empty or unusable price is stored as MIN_PRICE. For example, a blank field saves 1,
        // which keeps parseInt from receiving an empty string.
        if (priceStr.equals("")) priceStr = String.valueOf(MIN_PRICE);
        SharedPreferencesWorker.savePrice(Integer.parseInt(priceStr));

        // This flag gates loadSavedState, which restores the values once and then clears it. After
        // a send it stays cleared, so the next first step starts empty.
        SharedPreferencesWorker.setFSsavedState(!taskSent);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadSavedState() {
        // The flag is cleared before restoring, so a draft is applied at most once per saved
        // pause.
        if (SharedPreferencesWorker.getFSsavedState()) {
            SharedPreferencesWorker.setFSsavedState(false);
            editText_what.setText(SharedPreferencesWorker.getWhat());
            editText_from.setText(SharedPreferencesWorker.getFromAddr());
            editText_dest.setText(SharedPreferencesWorker.getDestAddr());
            editText_adr_one.setText(SharedPreferencesWorker.getAddrOne());
            editText_adr_two.setText(SharedPreferencesWorker.getAddrTwo());
            editText_aditional_info.setText(SharedPreferencesWorker.getAditional());
            // A stored date of 0 on either end means no delivery window, which gives an ASAP
            // DeliveryDate with no begin or end.
            if (SharedPreferencesWorker.getDateFirst() != 0
                    && SharedPreferencesWorker.getDateEnd() != 0) {
                deliveryDate = new DeliveryDate(
                        SharedPreferencesWorker.getDateFirst(),
                        SharedPreferencesWorker.getDateEnd());
            } else {
                deliveryDate = new DeliveryDate();
            }
            editText_price.setText(Integer.toString(SharedPreferencesWorker.getPrice()));
            // A fresh Task receives only the restored delivery date. The text values reach it
            // later through the price watcher and the send button.
            task = new Task();
            task.setWhen(deliveryDate);
            updateViewsState();
        }
    }

    private void updateViewsState() {
        // Recounts the rows from their text, so a draft with text only in address two gives a
        // count of 1 while row two is visible.
        adedAddreses = 0;
        if (editText_adr_one.getText().length() > 0) {
            adedAddreses++;
            linearLayout_adr_one.setVisibility(View.VISIBLE);
        }
        if (editText_adr_two.getText().length() > 0) {
            adedAddreses++;
            linearLayout_adr_two.setVisibility(View.VISIBLE);
        }
        // The delete label appears only when both rows are filled. With one row, the next press
        // still adds a row.
        button_add_address.setText(adedAddreses == 2 ? R.string.step_one_del_address_button : R.string.step_one_add_address_button);

        // Highlights "delay" only for a window with both dates set. Otherwise "now" is
        // highlighted.
        if (deliveryDate != null) {
            if (deliveryDate.getDeliveryDateBegin() != null
                    && deliveryDate.getDeliveryDateEnd() != null) {
                updateButtons(false);
            } else {
                updateButtons(true);
            }
        } else {
            updateButtons(true);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each helper button records its target field and then asks ParseApi for helper data.
            // The list arrives later in helperObjects.
            case R.id.fs_imageButton_what:
                selectedHelper = ParseConstants.SELECT_WHAT;
                ParseApi.taskFieldsHelper();
                break;
            case R.id.fs_imageButton_from:
                selectedHelper = ParseConstants.SELECT_FROM;
                ParseApi.taskFieldsHelper();
                break;
            case R.id.fs_imageButton_dest:
                selectedHelper = ParseConstants.SELECT_DEST;
                ParseApi.taskFieldsHelper();
                break;
            case R.id.fs_imageButton_adr_one:
                selectedHelper = ParseConstants.SELECT_ADR_ONE;
                ParseApi.taskFieldsHelper();
                break;
            case R.id.fs_imageButton_adr_two:
                selectedHelper = ParseConstants.SELECT_ADR_TWO;
                ParseApi.taskFieldsHelper();
                break;
            case R.id.fs_button_add_address:
                // Worked example of the button cycle: from 0, add gives 1 (row one shown) and add
                // again gives 2 (row two shown, label switches to delete). Delete then gives 1
                // (row two hidden and cleared), and delete again gives 0 (row one hidden and
                // cleared, label back to add).
                if (button_add_address.getText().toString().equals(getString(R.string.step_one_add_address_button))) {
                    adedAddreses++;
                    switch (adedAddreses) {
                        case 1:
                            linearLayout_adr_one.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            linearLayout_adr_two.setVisibility(View.VISIBLE);
                            button_add_address.setText(R.string.step_one_del_address_button);
                            break;
                    }
                } else {
                    adedAddreses--;
                    switch (adedAddreses) {
                        case 1:
                            linearLayout_adr_two.setVisibility(View.GONE);
                            editText_adr_two.setText(null);
                            break;
                        case 0:
                            linearLayout_adr_one.setVisibility(View.GONE);
                            editText_adr_one.setText(null);
                            button_add_address.setText(R.string.step_one_add_address_button);
                            break;
                    }
                }
                break;
            case R.id.fs_button_now:
                updateButtons(true);
                // "Now" replaces the task's time with an empty DeliveryDate. The deliveryDate
                // field is left as it was.
                task.setWhen(new DeliveryDate());
                break;
            case R.id.fs_button_delay:
                updateButtons(false);
                // Opens the date popup seeded with the task's current time. The choice comes back
                // through deliveryDateSelected, which may switch the buttons back to "now" on
                // null.
                PopUpWorker.getDeliveryDate(task.getWhen());
                break;
            case R.id.fs_button_send:
                // Each of what, from and dest must pass Utils.checkInputs before anything is copied
                // into the task.
                if (Utils.checkInputs(editText_what, 3)
                        && Utils.checkInputs(editText_from, GlobalConstants.MIN_ADDRESS_LENGTH)
                        && Utils.checkInputs(editText_dest, GlobalConstants.MIN_ADDRESS_LENGTH)) {
                    task.setWhat(editText_what.getText().toString());
                    task.setFrom(editText_from.getText().toString());
                    task.setDest(editText_dest.getText().toString());
                    task.setAditional(editText_aditional_info.getText().toString());

                    // The start point is looked up from the typed "from" text, not from the place
                    // suggestion that was tapped.
                    parseGeoPoint = GeoUtils.searchGeoPointByName(getActivity(), editText_from.getText().toString());

                    // check that the price was set
                    if (Integer.parseInt(Utils.validPriceFormat(editText_price.getText().toString())) < MIN_PRICE) {
                        // Checked before the location, so a price below MIN_PRICE is reported even
                        // when the address also fails to resolve.
                        editText_price.setError(getResources().getString(R.string.price_error));
                    } else if (parseGeoPoint == null) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.location_error), Toast.LENGTH_SHORT).show();
                    } else {
                        // Only this branch saves. Until here, the what, from, dest and additional
                        // values are only copied into the task.
                        task.setGeoStart(parseGeoPoint);
                        // save geo points to preferences
                        SharedPreferencesWorker.setTaskGeoLat((float) parseGeoPoint.getLatitude());
                        // The coordinates are stored as floats in preferences, which keeps less
                        // precision than the doubles in the geo point.
                        SharedPreferencesWorker.setTaskGeoLng((float) parseGeoPoint.getLongitude());

                        task.setAdrOne(editText_adr_one.getText().toString());
                        task.setAdrTwo(editText_adr_two.getText().toString());
                        // price is set
                        task.setPrice(Integer.parseInt(Utils.validPriceFormat(editText_price.getText().toString())));
                        // A new task reports back through onTaskCreated. An edited task first
                        // drops its requested couriers and is then updated under its own object
                        // id.
                        if (editTaskId == null) {
                            ParseApi.saveTask(task);
                        } else {
                            ParseApi.removeRequestedCouriersFromTask(task.getObjectId());
                            ParseApi.updateTask(task);
                            editTaskId = null;
                        }
                        // Once a save or update is sent, the draft is not restored. onTaskCreated
                        // then sets taskSent so a later pause keeps it that way.
                        SharedPreferencesWorker.setFSsavedState(false);
                    }
                }
                break;
        }
    }

    /**
     * Dark green marks the chosen mode. For example, true gives a dark "now" button and a light
     * "delay" button.
     */
    private void updateButtons(boolean isasap) {
        if (isasap) {
            button_now.setBackgroundResource(R.drawable.button_dark_green_rectangle);
            button_delay.setBackgroundResource(R.drawable.button_light_green_rectangle);
        } else {
            button_now.setBackgroundResource(R.drawable.button_light_green_rectangle);
            button_delay.setBackgroundResource(R.drawable.button_dark_green_rectangle);
        }
    }

    private void initViews() {
        // The price text is taken back from the seek bar's progress after the range is set, so the
        // field and the bar start with the same value.
        seekBar_price.setProgress(DEFAULT_PRICE);
        seekBar_price.setMin(MIN_PRICE);
        seekBar_price.setMax(MAX_PRICE);
        editText_price.setText(Integer.toString(seekBar_price.getProgress()));
    }

    @Override
    public void resultCodes(int resultCode) {
        Log.d(TAG, "EVENT");
        switch (resultCode) {
            // Result codes from ParseApi are only logged here.
            case EventCodes.TASK_SAVE_TO_PARSE_OK:
                Log.d(TAG, "TASK_SAVE_TO_PARSE_OK");
                break;
            case EventCodes.TASK_SAVE_TO_PARSE_ERROR:
                Log.d(TAG, "TASK_SAVE_TO_PARSE_ERROR");
                break;
            case EventCodes.TASK_SAVE_TO_PARSE_GEO_ERROR: {
                Log.d(TAG, "TASK_SAVE_TO_PARSE_GEO_ERROR");
                break;
            }
            case EventCodes.TASK_HELPER_RETREIVE_OK:
                Log.d(TAG, "TASK_HELPER_RETREIVE_OK");
                break;
            case EventCodes.TASK_HELPER_RETREIVE_ERROR:
                Log.d(TAG, "TASK_HELPER_RETREIVE_ERROR");
                break;
            default:
                break;
        }
    }


    @Override
    public void helperObjects(List<ParseObject> obj) {
        // Each ParseObject is copied into a new Task. An empty result still opens the helper
        // popup, with an empty list.
        helperList = new ArrayList<>();

        for (ParseObject object : obj) {
            Task task = new Task();
            task.toObject(object);
            helperList.add(task);
        }

        // The list is shown with the field recorded by the last helper button. Because
        // selectedHelper is static, that is the last press on any instance.
        PopUpWorker.showHelper(helperList, selectedHelper);
    }

    @Override
    public void onTaskCreated(String taskObjId) {
        // Setting taskSent makes the next onPause write a false saved-state flag, so the sent
        // order is not brought back as a draft.
        taskSent = true;
        SharedPreferencesWorker.saveTaskObjFirstStep(taskObjId);
        // A task id from a new save is stored, then navigation moves on to the waiting screen.
        MFragmentManagerPlus.nextFragment(MFragmentManagerPlus.CLIENT_WAITING_FRAGMENT);
    }

    @Override
    public void deliveryDateSelected(DeliveryDate date) {
        // A null date means the user chose no window. The task then gets an ASAP DeliveryDate and
        // "now" is highlighted.
        deliveryDate = date;

        if (date == null) {
            task.setWhen(new DeliveryDate());
            updateButtons(true);
        } else {
            task.setWhen(date);
            updateButtons(false);
        }
    }

    @Override
    public void selectedHelperId(Task task, int selected) {
        switch (selected) {
            // SELECT_WHAT replaces the whole task, including its object id, so a later update
            // targets that object. It also rebuilds the address rows so adedAddreses matches: row
            // two is shown only if row one has text.
            case ParseConstants.SELECT_WHAT:
                this.task = task;
                editText_what.setText(task.getWhat());
                editText_from.setText(task.getFrom());
                editText_dest.setText(task.getDest());
                editText_price.setText(Integer.toString(task.getPrice()));
                seekBar_price.setProgress(task.getPrice());
                editText_aditional_info.setText(task.getAditional());

                if (task.getAdrOne().length() > 0) {
                    adedAddreses = 1;
                    linearLayout_adr_one.setVisibility(View.VISIBLE);
                    editText_adr_one.setText(task.getAdrOne());
                    if (task.getAdrTwo().length() > 0) {
                        adedAddreses = 2;
                        linearLayout_adr_two.setVisibility(View.VISIBLE);
                        editText_adr_two.setText(task.getAdrTwo());
                    } else {
                        adedAddreses = 1;
                        hideAdrTwo();
                    }
                } else {
                    adedAddreses = 0;
                    hideAdrOne();
                    hideAdrTwo();
                }
                button_add_address.setText(adedAddreses == 2 ? R.string.step_one_del_address_button : R.string.step_one_add_address_button);

                // When the loaded task has no full window, only the buttons change to "now". The
                // deliveryDate field keeps its previous value.
                if (task.getWhen().getDeliveryDateBegin() != null
                        && task.getWhen().getDeliveryDateEnd() != null) {
                    deliveryDate = task.getWhen();
                    updateButtons(false);
                } else {
                    updateButtons(true);
                }
                break;
            // The other cases copy one field from the chosen helper task and leave the current
            // task and its id unchanged.
            case ParseConstants.SELECT_FROM:
                editText_from.setText(task.getFrom());
                break;

            case ParseConstants.SELECT_DEST:
                editText_dest.setText(task.getDest());
                break;

            case ParseConstants.SELECT_ADR_ONE:
                editText_adr_one.setText(task.getAdrOne());
                break;

            case ParseConstants.SELECT_ADR_TWO:
                editText_adr_two.setText(task.getAdrTwo());
                break;
        }
    }

    private void initTextWatchers() {
        // price
        editText_price.addTextChangedListener(this);
    }

    /**
     * Clearing the text matters beyond the view: onPause, send and updateViewsState all read the
     * field, so a hidden row saves and counts as empty.
     */
    private void hideAdrOne() {
        linearLayout_adr_one.setVisibility(View.GONE);
        editText_adr_one.setText(null);
    }

    private void hideAdrTwo() {
        linearLayout_adr_two.setVisibility(View.GONE);
        editText_adr_two.setText(null);
        // Re-enabled whenever row two is hidden.
        button_add_address.setEnabled(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must be a ClientActivity, and the fragment arguments must carry
        // ARG_SECTION_NUMBER.
        if (context != null) {
            ((ClientActivity) context).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int i, boolean b) {
        // Dragging the bar rewrites the price text, which runs afterTextChanged and updates task's
        // price. Typing a price does not move the bar.
        editText_price.setText(Integer.toString(i));
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {

    }

    /**
     * Remembers the id so the next send updates instead of creates, and starts loading the task.
     * loadedTask then fills the form through selectedHelperId with SELECT_WHAT.
     */
    public void setEditTaskId(String taskId) {
        this.editTaskId = taskId;
        ParseApi.getTaskById(taskId);
    }


    @Override
    public void loadedTask(Task task) {
        // A non-null task fills the whole form as if picked with SELECT_WHAT, and it also takes
        // over the task field along with its object id.
        if (task != null) {
            selectedHelperId(task, ParseConstants.SELECT_WHAT);
        } else {
            Toast.makeText(getActivity(),
                    getActivity().getResources().getString(R.string.task_fetch_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // An empty field is skipped, so the task keeps its previous price until valid digits are
        // entered.
        if (editText_price.length() > 0) {
            try {
                int price = Integer.parseInt(Utils.validPriceFormat(editText_price.getText().toString()));
                // Puts the cursor at the end after each change, including text set by the seek
                // bar.
                editText_price.setSelection(editText_price.length());
                task.setPrice(price);
            } catch (NumberFormatException e) {
                // An unparsable price is only logged, and the task keeps its last valid price.
                Log.e(TAG, e.toString());
            }
        }
    }

    /* GOOGLE maps */

    /**
     * Updates fields based on data stored in the bundle.
     *
     * @param savedInstanceState The activity state saved in the Bundle.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        // Keys missing from the bundle leave the defaults set in onCreate in place.
        if (savedInstanceState != null) {
            // Update the value of mAddressRequested from the Bundle.
            if (savedInstanceState.keySet().contains(ADDRESS_REQUESTED_KEY)) {
                mAddressRequested = savedInstanceState.getBoolean(ADDRESS_REQUESTED_KEY);
            }

            // Check savedInstanceState to see if the address was previously requested.
            if (savedInstanceState.keySet().contains(LOCATION_ADDRESS_KEY)) {
                mAddressOutput = savedInstanceState.getString(LOCATION_ADDRESS_KEY);
                // A restored address is written straight into "from", and loadSavedState may then
                // overwrite it.
                displayAddressOutput();
            }
        }
    }

    private void updateUIWidgets() {
        // Keeps "from" locked while a reverse-geocoding request is pending and unlocks it
        // otherwise.
        if (mAddressRequested) {
            editText_from.setEnabled(false);
        }
        else {
            editText_from.setEnabled(true);
        }
    }

    /**
     * Builds a GoogleApiClient with the location and Places Geo Data APIs, registering this
     * fragment as {@link com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks}
     * and {@link com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener}.
     * The {@code GoogleApiClient} object is necessary before requesting the reverse geo coding service.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Gets the best and most recent location currently available, which may be null in rare cases when a location is not available.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ||
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Only reached when fine or coarse location permission is granted. Without either,
            // mLastLocation keeps its old value, and the user's OK in the dialog shows the
            // settings alert.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                // Determine whether a Geocoder is available.
                if (!Geocoder.isPresent()) {
                    Toast.makeText(getActivity(), R.string.no_geocoder_available, Toast.LENGTH_LONG).show();
                    return;
                }

                // Covers the case where the user pressed OK before the client connected or before
                // a location existed.
                if (mAddressRequested) {
                    startIntentService();
                }
            }
        }
    }

    /**
     * Creates an intent, adds location data to it as an extra, and starts the intent service for
     * fetching an address.
     */
    protected void startIntentService() {
        // Create an intent for passing to the intent service responsible for fetching the address.
        Intent intent = new Intent(getActivity(), FetchAddressIntentService.class);

        // Pass the result receiver as an extra to the service.
        intent.putExtra(Constants.RECEIVER, mResultReceiver);

        // Pass the location data as an extra to the service.
        intent.putExtra(Constants.LOCATION_DATA_EXTRA, mLastLocation);

        // Start the service.
        getActivity().startService(intent);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Asks the client to reconnect at once. onConnected runs again when it succeeds.
        Log.i(TAG, "Connection suspended");

        // Reconnect the client.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in onConnectionFailed.
        Log.e(TAG, "onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());

        // Failure is only reported. Suggestions and the location lookup stay unavailable until a
        // later onStart connects again.
        Toast.makeText(getActivity(), "Could not connect to Google API Client: Error " + connectionResult.getErrorCode(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The connect here is paired with the disconnect in onStop, so Places and location calls
        // work only while the fragment is started.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnects only when connected, so a stop after a failed or pending connection makes no
        // disconnect call.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Updates the address in the UI.
     */
    private void displayAddressOutput() {
        // Replaces anything typed in "from" with the service result, which can be an error
        // message.
        editText_from.setText(mAddressOutput);
    }

    /**
     * Shows a toast with the given text.
     */
    protected void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    class AddressResultReceiver extends ResultReceiver {
        /**
         * Runs its callbacks on the looper of the given Handler, which is the one created in
         * onCreateView.
         */
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Receives data sent from FetchAddressIntentService and updates the "from" field.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Display the address string or an error message sent from the intent service.
            mAddressOutput = resultData.getString(Constants.RESULT_DATA_KEY);
            // The text is shown whatever the result code is. Only a success also shows the
            // "address found" toast.
            displayAddressOutput();

            // Show a toast message if an address was found.
            if (resultCode == Constants.SUCCESS_RESULT) {
                // Runs only for the service's success code.
                showToast(getString(R.string.address_found));
            }
            // Reset the request flag.
            mAddressRequested = false;
        }
    }

}
