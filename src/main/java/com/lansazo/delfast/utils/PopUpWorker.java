/*
 * Shows and drives every pop-up dialog of the app from one static helper, after init has stored
 * the hosting Activity and built a reusable progress dialog. Each dialog builds its view from a
 * layout, wires its buttons, and reports what the user chose through a static listener that the
 * host registers with the matching setter. The pickers share state: getDeliveryDate installs the
 * OnTimeSelect callback and sets the selector, and selectDateTime then calls that callback. The
 * task and courier cards keep their holder, index and current item in static fields. The update
 * methods refill an open card in place, and the host's swipe listeners trigger those updates.
 */
package com.lansazo.delfast.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.lansazo.delfast.ParseObjects.CourierRequest;
import com.lansazo.delfast.ParseObjects.DeliveryDate;
import com.lansazo.delfast.ParseObjects.PUser;
import com.lansazo.delfast.ParseObjects.RComments;
import com.lansazo.delfast.ParseObjects.Task;
import com.lansazo.delfast.R;
import com.lansazo.delfast.activities.CourierActivity;
import com.lansazo.delfast.adapters.RCommentAdapter;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.constants.GlobalConstants;
import com.lansazo.delfast.constants.ParseConstants;
import com.lansazo.delfast.holders.CourierCardHolder;
import com.lansazo.delfast.holders.TaskCardHolder;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * All state is static and kept for one Activity at a time, so calling init again with another
 * Activity makes every later dialog use it.
 */
public class PopUpWorker {

    // which time field is being edited: 1 - from, 2 - to
    private static int selectedTime;

    /**
     * Set only by setOnTimeChangeListener; selectDateTime calls whatever callback was installed
     * last.
     */
    private static OnTimeSelect onTimeSelect;
    /**
     * Receives both the delivery date result and the helper-list choice, so one host handles both
     * steps.
     */
    private static OnPopUpWorkerFirstStep onDeliveryDateSelected;
    private static OnUserNameEdit onUserNameEdit;
    private static OnSwipeTaskListener onSwipeTaskListener;
    private static OnTaskRequest onTaskRequest;
    private static OnSwipeUserListener onSwipeUserListener;
    private static OnCommentRatingListener onCommentRatingListener;
    private static OnBalancePlusListener onBalancePlusListener;

    /**
     * Position in the list passed to showTaskFullInfo; the swipe handlers move it one step and
     * bound it to the list.
     */
    private static int fullInfoTaskIndex;
    /**
     * Position the host gave for the task card; the arrows and swipes ask the listener for this
     * value minus or plus one.
     */
    private static int taskCardId;
    // The task the task card shows; its buttons act on it
    private static Task taskCardTask;
    /**
     * Position of the courier card shown now, used the same way as taskCardId for the courier
     * swipes and for selectedCourier.
     */
    private static int userCardId;

    /**
     * Views of the open task card; updateTaskCard writes into them, so showTaskFullInfoSwiper must
     * run before any update.
     */
    private static TaskCardHolder taskCardHolder;
    /**
     * Views of the open courier card, created by showCourierFullInfo and reused by updateUserCard
     * and updateUserCardComments.
     */
    private static CourierCardHolder courierCardHolder;

    /**
     * Made once in init and shown and hidden by the two progress methods, so both need init to
     * have run first.
     */
    private static SweetAlertDialog pDialog;

    /**
     * Context for every dialog, inflater and resource lookup; null until init is called.
     */
    private static Activity activity;

    /**
     * Must be called before any other method here. It builds the progress dialog with a green bar
     * and a waiting title, and makes it not cancelable so only dismissProgressDialog closes it.
     */
    public static void init(Activity act) {
        activity = act;
        pDialog = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pDialog.setTitleText(activity.getResources().getString(R.string.waiting));
        pDialog.setCancelable(false);
    }

    /**
     * Shows the single dialog made in init; calling it again while it is showing does not add a
     * second one.
     */
    public static void showProgressDialog() {
        pDialog.show();
    }

    public static void dismissProgressDialog() {
        pDialog.dismiss();
    }

    /**
     * Opens the from/to time dialog for the given DeliveryDate, which is changed in place and then
     * handed to the listener. OK passes the same object to deliveryDateSelected, and Cancel passes
     * null. The fields open the date-and-time picker, so the result arrives through the
     * OnTimeSelect callback set up here.
     */
    public static void getDeliveryDate(final DeliveryDate date) {
        AlertDialog ad = new AlertDialog.Builder(activity).create();
        View v = activity.getLayoutInflater().inflate(R.layout.date_time_picker, null);
        ad.setTitle(activity.getResources().getString(R.string.lebel_select_time));
        ad.setView(v);
        ad.setCancelable(false);
        final EditText editTextFrom = (EditText) v.findViewById(R.id.time_editText_from);
        final EditText editTextTo = (EditText) v.findViewById(R.id.time_editText_to);

        // Prefills each field only when that end of the range is already set, so a new date shows
        // empty fields.
        if (date.getDeliveryDateBegin() != null)
            setTime(editTextFrom, date.getDeliveryDateBegin());

        if (date.getDeliveryDateEnd() != null)
            setTime(editTextTo, date.getDeliveryDateEnd());

        // Handles the picker's result according to the field last touched; the selector is a
        // static int, so the most recent touch decides.
        OnTimeSelect onTimeSelectListener = new OnTimeSelect() {
            @Override
            public void selectedTime(Date selectedDate) {
                switch (getTimeSelector()) {
                    case 1:
                        break;
                    case 2:
                        //set from time real current
                        setTime(editTextFrom, new Date());
                        // Writing into the passed DeliveryDate right away means the values stay on
                        // that object even if this dialog is then cancelled; Cancel only sends
                        // null to the listener.
                        date.setDeliveryDateBegin(new Date());
                        //set end time selected time
                        setTime(editTextTo, selectedDate);
                        date.setDeliveryDateEnd(selectedDate);
                        break;
                }
            }
        };
        // Must come before any touch opens selectDateTime, because that picker calls whatever
        // OnTimeSelect is installed at the moment OK is pressed.
        setOnTimeChangeListener(onTimeSelectListener);

        // Returning true consumes every touch event, so the field's own touch handling does not
        // run and its value comes from the picker. Only ACTION_DOWN opens the picker, so one tap
        // opens one dialog.
        editTextFrom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    setTimeSelector(1);
                    selectDateTime();
                }
                return true;
            }
        });

        editTextTo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    setTimeSelector(2);
                    selectDateTime();
                }
                // Clears any error on the "to" field for each touch event, not only the down
                // event.
                editTextTo.setError(null);
                return true;
            }
        });

        // Each text change, including those made by setTime, runs Utils.checkTimeInput on the
        // field.
        editTextFrom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                Utils.checkTimeInput(editTextFrom);
            }
        });

        editTextTo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                Utils.checkTimeInput(editTextTo);
            }
        });

        // Standard AlertDialog buttons close the dialog after their handler runs, so no dismiss
        // call is needed here.
        ad.setButton(AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(R.string.ok_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int i) {
                        onDeliveryDateSelected.deliveryDateSelected(date);
                    }
                });

        // Reports null so the host can tell a cancelled dialog from a chosen date.
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancel_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onDeliveryDateSelected.deliveryDateSelected(null);
                    }
                });
        ad.show();
    }

    /**
     * Opens a date picker and a 24-hour time picker and, on OK, passes the combined moment to the
     * installed OnTimeSelect. Cancel does nothing, and the dialog cannot be closed with Back.
     */
    public static void selectDateTime() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View v = activity.getLayoutInflater().inflate(R.layout.single_time_picker, null);
        final TimePicker timePicker = (TimePicker) v.findViewById(R.id.select_timePicker_time);
        timePicker.setIs24HourView(true);
        final DatePicker datePicker = (DatePicker) v.findViewById(R.id.select_datePicker_date);
        builder.setTitle(activity.getResources().getString(R.string.lebel_select_time));
        builder.setView(v);
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                    Date date = new Date();
                    // Calendar.getInstance starts at the current moment, and set with five values
                    // leaves seconds and milliseconds as they were. The result therefore carries
                    // the current seconds, not zero. DatePicker months are zero-based like
                    // Calendar, so they are passed unchanged.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(datePicker.getYear(), datePicker.getMonth(),
                            datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
                            timePicker.getCurrentMinute());
                    date.setTime(calendar.getTimeInMillis());
                    // Uses the callback installed by getDeliveryDate; if none was set, this call
                    // throws NullPointerException.
                    onTimeSelect.selectedTime(date);
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {}
        });
        builder.create().show();
    }

    /**
     * Only the two touch handlers in getDeliveryDate set the selector, with 1 for the from field
     * and 2 for the to field.
     */
    private static void setTimeSelector(int select) {
            selectedTime = select;
    }

    private static int getTimeSelector() {
        return selectedTime;
    }

    /**
     * Replaces the single callback, so only the last caller gets picker results.
     */
    public static void setOnTimeChangeListener(OnTimeSelect listener) {
        onTimeSelect = listener;
    }

    /**
     * The pattern gives abbreviated weekday and month, a two-digit day and 24-hour time with no
     * year, formatted in the default locale.
     */
    public static void setTime(EditText et, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm");
        et.setText(sdf.format(date));
    }

    /**
     * Opens a non-cancelable name editor prefilled with name. A valid entry goes to editedName and
     * closes the dialog, and Cancel returns the original name unchanged.
     */
    public static void changeUserName(final String name) {
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(activity);
        adBuilder.setCancelable(false);
        View v = activity.getLayoutInflater().inflate(R.layout.username_editor, null);
        final EditText editText = (EditText) v.findViewById(R.id.editor_editText_username);
        editText.setText(name);
        adBuilder.setView(v);
        adBuilder.setTitle(activity.getResources().getString(R.string.name_editor_title));
        // The empty handler only makes the button appear; the real click handler is set in onShow.
        adBuilder.setPositiveButton(activity.getResources().getString(R.string.ok_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) { }
                });
        adBuilder.setNegativeButton(activity.getResources().getString(R.string.cancel_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Sends back the name the dialog started with, so the host can treat
                        // cancel like an unchanged edit.
                        onUserNameEdit.editedName(name);
                    }
                });
        final Dialog dialog = adBuilder.create();
        // getButton returns the button only once the dialog is shown, so the handler is replaced
        // here. A View click listener on the button stops the automatic dismiss, and the dialog
        // stays open while the input fails the check.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {  //override alert buttons for custom alerts
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button buttonOk = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog closes only when Utils.checkInputs accepts the field.
                        if (Utils.checkInputs(editText, GlobalConstants.MIN_NAME_LENGTH)){
                            onUserNameEdit.editedName(editText.getText().toString());
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Lists the non-empty values of one field across taskHelperList, with whatNeed choosing the
     * field and the title. Duplicates are removed, and the tapped value's task goes to
     * selectedHelperId.
     */
    public static void showHelper(final ArrayList<Task> taskHelperList, final int whatNeed) {
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(activity);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, R.layout.helper_item);
        for (Task task : taskHelperList) {
            // The title is set inside the loop, so an empty task list leaves the dialog without a
            // title and shows only the placeholder row.
            switch (whatNeed) {
                case ParseConstants.SELECT_WHAT:
                    adBuilder.setTitle(activity.getResources().getString(R.string.lebel_select_what));
                    // Empty field values are skipped, so a task with a blank entry adds no row for
                    // that field.
                    if (task.getWhat().length() > 0)
                        arrayAdapter.add(task.getWhat());
                    break;
                case ParseConstants.SELECT_FROM:
                    adBuilder.setTitle(activity.getResources().getString(R.string.lebel_select_from));
                    if (task.getFrom().length() > 0)
                        arrayAdapter.add(task.getFrom());
                    break;
                case ParseConstants.SELECT_DEST:
                    adBuilder.setTitle(activity.getResources().getString(R.string.lebel_select_dest));
                    if (task.getDest().length() > 0)
                        arrayAdapter.add(task.getDest());
                    break;
                case ParseConstants.SELECT_ADR_ONE:
                    adBuilder.setTitle(activity.getResources().getString(R.string.step_one_title_adr_one));
                    if (task.getAdrOne().length() > 0)
                        arrayAdapter.add(task.getAdrOne());
                    break;
                case ParseConstants.SELECT_ADR_TWO:
                    adBuilder.setTitle(activity.getResources().getString(R.string.step_one_title_adr_two));
                    if (task.getAdrTwo().length() > 0)
                        arrayAdapter.add(task.getAdrTwo());
                    break;
            }
        }

        // When nothing matched, one placeholder row is added so the list is never empty; tapping
        // it fills nothing.
        if (arrayAdapter.getCount() == 0) {
            arrayAdapter.add(activity.getResources().getString(R.string.records_not_found));
        } else {  //remove duplicates
            ArrayList<String> tempList = new ArrayList<>();
            // ArrayAdapter.remove drops the first equal string, which is the earlier copy, and the
            // index steps back so the row that moved into this slot is checked. For example,
            // ["a","b","a"] keeps "a" and "b" in tempList, then removes the first "a" at i=2,
            // leaving ["b","a"].
            for (int i = 0; i < arrayAdapter.getCount(); i++) {
                if (tempList.contains(arrayAdapter.getItem(i))) {
                    arrayAdapter.remove(arrayAdapter.getItem(i));
                    i--;
                } else
                    tempList.add(arrayAdapter.getItem(i));
            }
            tempList.clear();
        }

        adBuilder.setNegativeButton(activity.getResources().getString(R.string.cancel_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {}
                });

        // Tapping a row closes the dialog, and the handler runs before that.
        adBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The rows are filtered and without duplicates: the row's text finds its task
                String value = arrayAdapter.getItem(which);
                for (Task task : taskHelperList) {
                    String[] fields = {task.getWhat(), task.getFrom(), task.getDest(), task.getAdrOne(), task.getAdrTwo()};
                    // The field array is indexed by whatNeed - 1, so this relies on the SELECT_
                    // constants mapping to positions 1 to 5 in this order. The first task in list
                    // order with a matching value is reported, and the placeholder row reports
                    // nothing unless a task field equals that text.
                    if (value.equals(fields[whatNeed - 1])) {
                        onDeliveryDateSelected.selectedHelperId(task, whatNeed);
                        return;
                    }
                }
            }
        });
        adBuilder.create().show();
    }

    /**
     * Opens a read-only card for taskList at position id and lets swipes move through the list in
     * the same dialog. id must be a valid index, and an empty list throws on the first get.
     */
    public static void showTaskFullInfo(final ArrayList<Task> taskList, int id) {
        final View v = activity.getLayoutInflater().inflate(R.layout.task_viewer, null);
        final LinearLayout llParent = (LinearLayout) v.findViewById(R.id.ts_ll_parent);
        fullInfoTaskIndex = id;
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(activity);
        adBuilder.setView(v);
        final Dialog dialog = adBuilder.create();

        // A right swipe steps back and a left swipe steps forward; at either end a toast is shown
        // and the index is left as it is.
        llParent.setOnTouchListener(new OnSwipeTouchListener(activity) {
            @Override
            public void onSwipeRight() {
                if (fullInfoTaskIndex == 0) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.this_is_first), Toast.LENGTH_SHORT).show();
                    return;
                }
                fullInfoTaskIndex--;
                showTaskFullInfo(taskList.get(fullInfoTaskIndex), v, dialog);
            }

            @Override
            public void onSwipeLeft() {
                if (fullInfoTaskIndex == taskList.size() - 1) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.this_is_last), Toast.LENGTH_SHORT).show();
                    return;
                }
                fullInfoTaskIndex++;
                showTaskFullInfo(taskList.get(fullInfoTaskIndex), v,dialog);
            }
        });

        // The first view uses the same rebind path as the swipes, which also shows the dialog.
        showTaskFullInfo(taskList.get(fullInfoTaskIndex), v, dialog);
    }

    /**
     * Rebinds the shared view to task and shows the dialog only if it is not already visible, so a
     * swipe refreshes the open card without stacking dialogs.
     */
    private static void showTaskFullInfo(final Task task, View v, final Dialog dialog) {
            PUser pUser = new PUser();
            pUser.toObjectForBalance(task.getCreatedBy());

            TextView textViewTaskNumber = (TextView) v.findViewById(R.id.ts_textView_task_number);
            TextView textViewPrice = (TextView) v.findViewById(R.id.ts_textView_price);
            TextView textViewWhatNeed = (TextView) v.findViewById(R.id.ts_textView_what_del);
            TextView textViewTime = (TextView) v.findViewById(R.id.ts_textView_time);
            TextView textViewBeginAdr = (TextView) v.findViewById(R.id.ts_textView_begin);
            TextView textViewEndAdr = (TextView) v.findViewById(R.id.ts_textView_end);
            TextView textViewOneAdr = (TextView) v.findViewById(R.id.ts_textView_addr_one);
            TextView textViewTwoAdr = (TextView) v.findViewById(R.id.ts_textView_addr_two);
            TextView textViewDescr = (TextView) v.findViewById(R.id.ts_textView_descr);
            TextView textViewClientName = (TextView) v.findViewById(R.id.ts_textView_client_name);
            TextView textViewClientTel = (TextView) v.findViewById(R.id.ts_textView_client_tel);
            TextView textViewClientEmail = (TextView) v.findViewById(R.id.ts_textView_client_email);
            TextView textViewDebtLabel = (TextView) v.findViewById(R.id.ts_textView_debt_label);
            TextView textViewDebt = (TextView) v.findViewById(R.id.ts_textView_debt);
            LinearLayout llDebt = (LinearLayout) v.findViewById(R.id.ts_ll_debt);

            final Button buttonExit = (Button) v.findViewById(R.id.ts_button_exit);

            // The debt row is shown only when the host is a CourierActivity, with a paid or debt
            // label and the amount followed by the money string.
            if (activity instanceof CourierActivity) {
                llDebt.setVisibility(View.VISIBLE);
                textViewDebtLabel.setText(task.isPayed() ?
                        activity.getResources().getString(R.string.payed_done_label) :
                        activity.getResources().getString(R.string.debt_label));
                textViewDebt.setText(Float.toString(task.getDebt())
                        + " " + activity.getResources().getString(R.string.money));
            } else
                llDebt.setVisibility(View.GONE);

            LinearLayout linearLayoutAddrOne = (LinearLayout) v.findViewById(R.id.ts_ll_addr_one);
            LinearLayout linearLayoutAddrTwo = (LinearLayout) v.findViewById(R.id.ts_ll_addr_two);

            // Optional address rows are hidden when their text is empty and shown again otherwise,
            // because the view is reused across swipes.
            if (task.getAdrOne().length() == 0)
                linearLayoutAddrOne.setVisibility(View.GONE);
            else
                linearLayoutAddrOne.setVisibility(View.VISIBLE);

            if (task.getAdrTwo().length() == 0)
                linearLayoutAddrTwo.setVisibility(View.GONE);
            else
                linearLayoutAddrTwo.setVisibility(View.VISIBLE);

            textViewPrice.setText(Integer.toString(task.getPrice()));
            textViewWhatNeed.setText(task.getWhat());
            textViewTaskNumber.setText(activity.getResources().getString(R.string.task_number)
                    + Utils.timeFormatterToId(task.getUpdatedAt()));

            // Only the start of the window is checked: a set start prints the from/to range, and a
            // null start shows the "now" text.
            if (task.getWhen().getDeliveryDateBegin() != null)
                textViewTime.setText(activity.getResources().getString(R.string.time_from)
                        + " " + Utils.timeFormatter(task.getWhen().getDeliveryDateBegin()) + " " +
                        activity.getResources().getString(R.string.time_to) + " "
                        + Utils.timeFormatter(task.getWhen().getDeliveryDateEnd()));
            else
                textViewTime.setText(activity.getResources().getString(R.string.time_now));

            textViewBeginAdr.setText(task.getFrom());
            textViewEndAdr.setText(task.getDest());
            textViewOneAdr.setText(task.getAdrOne());
            textViewTwoAdr.setText(task.getAdrTwo());
            textViewDescr.setText(task.getAditional());
            textViewClientName.setText(pUser.getUsername());
            textViewClientTel.setText(pUser.getUsertel());
            textViewClientEmail.setText(pUser.getUsermail());

            // The listener is set again on every rebind, but it always dismisses the same dialog.
            buttonExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            // Without this check, a rebind while the dialog is visible would call show again.
            if (!dialog.isShowing())
                dialog.show();
    }

    /**
     * Builds the swipeable task card and binds the given task through updateTaskCard. Arrows and
     * swipes only ask onSwipeTaskListener for an adjacent position, and the card changes only when
     * updateTaskCard is called with the new task.
     */
    public static void showTaskFullInfoSwiper(final Task task, int taskId) {
        taskCardId = taskId;
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(activity);
        View v = activity.getLayoutInflater().inflate(R.layout.task_viewer_swipe, null);
        adBuilder.setView(v);
        final AlertDialog ad = adBuilder.create();
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One listener serves all five clickable views, and each acts on the task the card
                // shows now, not the task passed in here.
                switch (view.getId()) {
                    case R.id.sw_ts_button_my_price:
                        setMyPrice(taskCardTask, ad);
                        break;
                    case R.id.sw_ts_button_take:
                        // Requests the task at its listed price, tells the host, and closes the
                        // card.
                        ParseApi.requestTask(taskCardTask, taskCardTask.getPrice());
                        onTaskRequest.requestedTask(taskCardTask);
                        ad.dismiss();
                        break;
                    case R.id.sw_ts_button_exit:
                        ad.dismiss();
                        break;
                    case R.id.swipe_left_img:
                        // The left arrow asks for the previous position and the right arrow for
                        // the next; no bounds check is made here.
                        onSwipeTaskListener.getTaskById(taskCardId - 1);
                        break;
                    case R.id.swipe_right_img:
                        onSwipeTaskListener.getTaskById(taskCardId + 1);
                        break;
                }
            }
        };

        taskCardHolder = new TaskCardHolder();
        taskCardHolder.textViewTaskId = (TextView) v.findViewById(R.id.sw_ts_textView_task_id);
        taskCardHolder.textViewPrice = (TextView) v.findViewById(R.id.sw_ts_textView_price);
        taskCardHolder.textViewWhat = (TextView) v.findViewById(R.id.sw_ts_textView_what);
        taskCardHolder.textViewFrom = (TextView) v.findViewById(R.id.sw_ts_textView_from);
        taskCardHolder.textViewTo = (TextView) v.findViewById(R.id.sw_ts_textView_to);
        taskCardHolder.textViewAddrOne = (TextView) v.findViewById(R.id.sw_ts_textView_addr_one);
        taskCardHolder.textViewAddrTwo = (TextView) v.findViewById(R.id.sw_ts_textView_addr_two);
        taskCardHolder.textViewDistance = (TextView) v.findViewById(R.id.sw_ts_textView_distance);
        taskCardHolder.textViewTime = (TextView) v.findViewById(R.id.sw_ts_textView_time);
        taskCardHolder.textViewAdditional = (TextView) v.findViewById(R.id.sw_ts_textView_additional);
        taskCardHolder.buttonMyPrice = (Button) v.findViewById(R.id.sw_ts_button_my_price);
        taskCardHolder.buttonTake = (Button) v.findViewById(R.id.sw_ts_button_take);
        taskCardHolder.buttonExit = (Button) v.findViewById(R.id.sw_ts_button_exit);
        taskCardHolder.swipeLeft = (ImageView) v.findViewById(R.id.swipe_left_img);
        taskCardHolder.swipeRight = (ImageView) v.findViewById(R.id.swipe_right_img);

        taskCardHolder.buttonMyPrice.setOnClickListener(onClickListener);
        taskCardHolder.buttonTake.setOnClickListener(onClickListener);
        taskCardHolder.buttonExit.setOnClickListener(onClickListener);
        taskCardHolder.swipeLeft.setOnClickListener(onClickListener);
        taskCardHolder.swipeRight.setOnClickListener(onClickListener);

        taskCardHolder.llAddrOne = (LinearLayout) v.findViewById(R.id.sw_ts_ll_addr_one);
        taskCardHolder.llAddrTwo = (LinearLayout) v.findViewById(R.id.sw_ts_ll_addr_two);
        taskCardHolder.llParent = (LinearLayout) v.findViewById(R.id.sw_ts_ll_parent);

        // Take and the custom price are turned off when the current user's id is already in the
        // task's request list, so one user cannot request the same task twice from here.
        if (task.getWhoRequest() != null && task.getWhoRequest().contains(ParseUser.getCurrentUser().getObjectId())) {
            taskCardHolder.buttonTake.setEnabled(false);
            taskCardHolder.buttonMyPrice.setEnabled(false);
        } else {
            taskCardHolder.buttonTake.setEnabled(true);
            taskCardHolder.buttonMyPrice.setEnabled(true);
        }

        // The swipe directions match the arrow buttons: right for the previous position and left
        // for the next.
        taskCardHolder.llParent.setOnTouchListener(new OnSwipeTouchListener(activity) {
            @Override
            public void onSwipeRight() {
                onSwipeTaskListener.getTaskById(taskCardId - 1);
            }

            @Override
            public void onSwipeLeft() {
                onSwipeTaskListener.getTaskById(taskCardId + 1);
            }
        });

        updateTaskCard(task, taskCardId);
        ad.show();
    }

    /**
     * Rebinds the open task card to task and records id and task for the buttons. It needs the
     * holder from showTaskFullInfoSwiper, otherwise it throws NullPointerException.
     */
    public static void updateTaskCard(Task task, int id) {
        taskCardId = id;
        taskCardTask = task;

        if (task.getAdrOne().length() == 0)
            taskCardHolder.llAddrOne.setVisibility(View.GONE);
        else {
            taskCardHolder.llAddrOne.setVisibility(View.VISIBLE);
            taskCardHolder.textViewAddrOne.setText(task.getAdrOne());
        }

        if (task.getAdrTwo().length() == 0)
            taskCardHolder.llAddrTwo.setVisibility(View.GONE);
        else {
            taskCardHolder.llAddrTwo.setVisibility(View.VISIBLE);
            taskCardHolder.textViewAddrTwo.setText(task.getAdrTwo());
        }

        taskCardHolder.textViewTaskId.setText(activity.getResources().getString(R.string.task_number)
                + Utils.timeFormatterToId(task.getUpdatedAt()));
        taskCardHolder.textViewPrice.setText(Integer.toString(task.getPrice()));
        // The "what" text is shown in upper case on this card only; the full-info view shows it as
        // stored.
        taskCardHolder.textViewWhat.setText(task.getWhat().toUpperCase());
        taskCardHolder.textViewFrom.setText(task.getFrom());
        taskCardHolder.textViewTo.setText(task.getDest());
        taskCardHolder.textViewDistance.setText(Utils.distanceFormatter(task.getDistance()));

        if (task.getWhen().getDeliveryDateBegin() != null)
            taskCardHolder.textViewTime.setText(activity.getResources().getString(R.string.time_from)
                    + " " + Utils.timeFormatter(task.getWhen().getDeliveryDateBegin()) + " " +
                    activity.getResources().getString(R.string.time_to) + " "
                    + Utils.timeFormatter(task.getWhen().getDeliveryDateEnd()));
        else
            taskCardHolder.textViewTime.setText(activity.getResources().getString(R.string.time_now));

        taskCardHolder.textViewAdditional.setText(task.getAditional());

        // The button state is worked out again for each task, so moving between tasks turns them
        // back on where the user has not requested.
        if (task.getWhoRequest() != null && task.getWhoRequest().contains(ParseUser.getCurrentUser().getObjectId())) {
            taskCardHolder.buttonTake.setEnabled(false);
            taskCardHolder.buttonMyPrice.setEnabled(false);
        } else {
            taskCardHolder.buttonTake.setEnabled(true);
            taskCardHolder.buttonMyPrice.setEnabled(true);
        }
    }

    /**
     * Asks for a custom price for task; a valid entry requests the task at that price, tells the
     * host, and closes both this dialog and the parent card.
     */
    public static void setMyPrice(final Task task, final AlertDialog parent) {
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(activity);
        // Not cancelable, so the dialog closes only through its own buttons.
        adBuilder.setCancelable(false);
        View v = activity.getLayoutInflater().inflate(R.layout.set_price, null);
        final EditText editText = (EditText) v.findViewById(R.id.set_editText_price);
        // The offered price starts at the default task price.
        editText.setText(Integer.toString(GlobalConstants.DEFAULT_PRICE));
        adBuilder.setView(v);
        final Dialog dialog = adBuilder.create();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.set_button_ok:
                        // When Utils.checkInputs passes, the text is parsed as an int, which throws
                        // NumberFormatException if it is not a whole number in int range.
                        if (Utils.checkInputs(editText, GlobalConstants.TASK_MIN_PRICE_LENGTH)) {
                            ParseApi.requestTask(task, Integer.parseInt(editText.getText().toString()));
                            onTaskRequest.requestedTask(task);
                            // Closing the parent card too returns the user straight to the list
                            // after a request.
                            dialog.dismiss();
                            parent.dismiss();
                        }
                        break;
                    case R.id.set_button_cancel:
                        dialog.dismiss();
                        break;
                }
            }
        };

        Button buttonOk = (Button) v.findViewById(R.id.set_button_ok);
        Button buttonCancel = (Button) v.findViewById(R.id.set_button_cancel);
        buttonOk.setOnClickListener(onClickListener);
        buttonCancel.setOnClickListener(onClickListener);

        dialog.show();
    }

    /**
     * Reuses the price layout with a balance title to ask for a top-up amount, sent as a float to
     * onBalancePlusListener once Utils.checkBalancePlus accepts it.
     */
    public static void showBalancePlusHelper() {
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(activity);
        final View v = activity.getLayoutInflater().inflate(R.layout.set_price, null);

        TextView textViewTitle = (TextView) v.findViewById(R.id.set_textView_title);
        Button buttonCancel = (Button) v.findViewById(R.id.set_button_cancel);
        Button buttonOk = (Button) v.findViewById(R.id.set_button_ok);
        final EditText editText = (EditText) v.findViewById(R.id.set_editText_price);
        // The amount field starts at 50.
        editText.setText(Integer.toString(50));

        textViewTitle.setText(activity.getResources().getString(R.string.balance_plus_title));

        adBuilder.setView(v);
        final AlertDialog ad = adBuilder.create();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.set_button_cancel:
                        ad.dismiss();
                        break;
                    case R.id.set_button_ok:
                        if (Utils.checkBalancePlus(editText)) {
                            // The dialog is closed before the listener runs, and the keyboard is
                            // hidden after the listener runs.
                            ad.cancel();
                            onBalancePlusListener.setBalancePlus(Float.parseFloat(editText.getText().toString()));
                            Utils.hideKeyboard(editText);
                            ad.dismiss();
                        }
                        break;
                }
            }
        };

        buttonCancel.setOnClickListener(onClickListener);
        buttonOk.setOnClickListener(onClickListener);

        ad.show();
    }

    /**
     * Builds the courier card, binds the courier through updateUserCard, then fills the comments
     * list directly. Later swipes go through updateUserCard and updateUserCardComments.
     */
    public static void showCourierFullInfo(final CourierRequest courierRequest, int uCardId,
                                           ArrayList<RComments> commentsList, float distance) {
        userCardId = uCardId;
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(activity);
        View v = activity.getLayoutInflater().inflate(R.layout.courier_card, null);
        adBuilder.setView(v);
        final AlertDialog ad = adBuilder.create();
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.cc_button_select:
                        onSwipeUserListener.selectedCourier(userCardId);
                        ad.dismiss();
                        break;
                    case R.id.cc_button_exit:
                        ad.dismiss();
                        break;
                    case R.id.swipe_left_img:
                        onSwipeUserListener.getUserById(userCardId - 1);
                        break;
                    case R.id.swipe_right_img:
                        onSwipeUserListener.getUserById(userCardId + 1);
                        break;
                    // The social link opens only when its text is not empty; updateUserCard keeps
                    // it empty and hidden when the courier has no URL.
                    case R.id.cc_textView_soc_acc:
                        String url = courierCardHolder.socialAccUrl.getText().toString();
                        if (url.length() > 0)
                            Utils.openWebURL(activity, url);
                        break;

                }
            }
        };
        courierCardHolder = new CourierCardHolder();
        courierCardHolder.circleImageViewAvatar = (CircleImageView) v.findViewById(R.id.cc_profile_avatar);
        courierCardHolder.imageViewType = (ImageView) v.findViewById(R.id.cc_imageView_type);
        courierCardHolder.textViewName = (TextView) v.findViewById(R.id.cc_textView_name);
        courierCardHolder.ratingBarRating = (RatingBar) v.findViewById(R.id.cc_ratingBar);
        courierCardHolder.textViewPrice = (TextView) v.findViewById(R.id.cc_textView_price);
        courierCardHolder.textViewTaskCount = (TextView) v.findViewById(R.id.cc_textView_tasks_count);
        courierCardHolder.listViewComments = (ListView) v.findViewById(R.id.cc_listView_comments);
        courierCardHolder.linearLayoutParent = (LinearLayout) v.findViewById(R.id.cc_ll_parent);
        courierCardHolder.buttonSelect = (Button) v.findViewById(R.id.cc_button_select);
        courierCardHolder.buttonBack = (Button) v.findViewById(R.id.cc_button_exit);
        courierCardHolder.swipeLeft = (ImageView) v.findViewById(R.id.swipe_left_img);
        courierCardHolder.swipeRight = (ImageView) v.findViewById(R.id.swipe_right_img);
        courierCardHolder.textViewDistnace = (TextView) v.findViewById(R.id.cc_textView_distance);
        courierCardHolder.progressBar = (ProgressBar) v.findViewById(R.id.cc_progressBar);
        courierCardHolder.socialAccUrl = (TextView) v.findViewById(R.id.cc_textView_soc_acc);

        courierCardHolder.socialAccUrl.setOnClickListener(onClickListener);
        courierCardHolder.buttonSelect.setOnClickListener(onClickListener);
        courierCardHolder.buttonBack.setOnClickListener(onClickListener);
        courierCardHolder.swipeLeft.setOnClickListener(onClickListener);
        courierCardHolder.swipeRight.setOnClickListener(onClickListener);
        // The distance is set here once, and later courier cards get theirs through
        // updateUserCardComments.
        courierCardHolder.textViewDistnace.setText(Utils.distanceFormatter(distance));

        // Rating stars are drawn green when filled and light grey when empty.
        Utils.changeStarColor(courierCardHolder.ratingBarRating, Color.parseColor(GlobalConstants.GREEN_STAR_COLOR), Color.LTGRAY);

        courierCardHolder.linearLayoutParent.setOnTouchListener(new OnSwipeTouchListener(activity) {
            @Override
            public void onSwipeRight() {
                onSwipeUserListener.getUserById(userCardId - 1);
            }

            @Override
            public void onSwipeLeft() {
                onSwipeUserListener.getUserById(userCardId + 1);
            }
        });

        // updateUserCard shows the progress bar and hides the list, so the next two lines turn
        // that back around because the comments for this first card are already here.
        updateUserCard(courierRequest, userCardId);
        courierCardHolder.progressBar.setVisibility(View.GONE);
        courierCardHolder.listViewComments.setVisibility(View.VISIBLE);
        RCommentAdapter adapter = new RCommentAdapter(activity);
        adapter.setData(commentsList);
        courierCardHolder.listViewComments.setAdapter(adapter);
        ad.show();
    }

    /**
     * Rebinds the open courier card to courierRequest and records its position. The progress bar
     * is shown and the comments hidden until updateUserCardComments brings the new comments, and
     * the distance keeps its old value until then.
     */
    public static void updateUserCard(CourierRequest courierRequest, int uCardId) {
        userCardId = uCardId;
        courierCardHolder.progressBar.setVisibility(View.VISIBLE);
        courierCardHolder.listViewComments.setVisibility(View.GONE);
        Utils.setCourierTypeImage(courierCardHolder.imageViewType, courierRequest.user.getCourierType());
        // The placeholder avatar is set first, so the previous courier's picture does not remain
        // while Picasso loads or when decoding yields no bitmap.
        courierCardHolder.circleImageViewAvatar.setImageResource(R.mipmap.no_avatar_full);
        // With no stored avatar bytes the image comes from the avatar URL through Picasso;
        // otherwise the stored bytes are decoded on the calling thread.
        if (courierRequest.user.getAvatar() == null) {
            Picasso.with(activity).load(courierRequest.user.getAvatarUrl())
                    .into(courierCardHolder.circleImageViewAvatar);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bm = BitmapFactory.decodeByteArray(courierRequest.user.getAvatar(), 0,
                    courierRequest.user.getAvatar().length, options);
            courierCardHolder.circleImageViewAvatar.setImageBitmap(bm);
        }

        courierCardHolder.textViewName.setText(courierRequest.user.getUsername());
        courierCardHolder.textViewPrice.setText(Integer.toString(courierRequest.requestPrice));
        courierCardHolder.textViewTaskCount.setText(activity.getResources().getString(R.string.tasks_done) + " "
                + Integer.toString(courierRequest.user.getTaskCount()));
        courierCardHolder.ratingBarRating.setRating(courierRequest.user.getRating());
        // Without a social URL the link is emptied and hidden, so none of the previous courier's
        // stays.
        try {
            if (courierRequest.user.getSocialAccountUrl() != null && courierRequest.user.getSocialAccountUrl().trim().length() > 0) {
                courierCardHolder.socialAccUrl.setText(courierRequest.user.getSocialAccountUrl());
                courierCardHolder.socialAccUrl.setVisibility(View.VISIBLE);
            } else {
                courierCardHolder.socialAccUrl.setText("");
                courierCardHolder.socialAccUrl.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
            Log.e("Social link", e.toString());
        }
    }

    /**
     * Ends the loading state that updateUserCard began, giving the new comments and distance to
     * the adapter that showCourierFullInfo installed; it needs that card to have been opened
     * first.
     */
    public static void updateUserCardComments(ArrayList<RComments> commentsList, float distance) {
        courierCardHolder.progressBar.setVisibility(View.GONE);
        courierCardHolder.listViewComments.setVisibility(View.VISIBLE);
        ((RCommentAdapter) courierCardHolder.listViewComments.getAdapter()).setData(commentsList);
        courierCardHolder.textViewDistnace.setText(Utils.distanceFormatter(distance));
    }

    /**
     * Opens a non-cancelable rating and comment dialog; both buttons hide the keyboard, report to
     * onCommentRatingListener and close.
     */
    public static void rateAndComment() {
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(activity);
        adBuilder.setCancelable(false);
        View v = activity.getLayoutInflater().inflate(R.layout.rate_and_comment, null);
        adBuilder.setView(v);
        final RatingBar ratingBar = (RatingBar) v.findViewById(R.id.rc_ratingBar_rating);
        final EditText editText = (EditText) v.findViewById(R.id.rc_editText_comment);
        Button btnCancel = (Button) v.findViewById(R.id.rc_button_cancel);
        Button btnOk = (Button) v.findViewById(R.id.rc_button_write);
        DrawableCompat.setTint(ratingBar.getProgressDrawable(), Color.parseColor(GlobalConstants.GREEN_STAR_COLOR));
        final AlertDialog ad = adBuilder.create();
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboard(editText);
                // A rating of -1 and a null comment mark a cancelled dialog.
                onCommentRatingListener.setRatingComment(-1, null);
                ad.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboard(editText);
                // The star rating is cut to an int, so 3.5 stars is reported as 3.
                onCommentRatingListener.setRatingComment((int) ratingBar.getRating(),
                        editText.getText().toString());
                ad.dismiss();
            }
        });
        ad.show();
    }

    /**
     * Each setter keeps one listener and replaces any earlier one. The matching dialog button
     * throws NullPointerException if its listener was never set.
     */
    public static void setOnDeliveryDateSelected(OnPopUpWorkerFirstStep onDeliveryDateSelected) {
        PopUpWorker.onDeliveryDateSelected = onDeliveryDateSelected;
    }

    public static void setOnUserNameEdit(OnUserNameEdit onUserNameEdit) {
        PopUpWorker.onUserNameEdit = onUserNameEdit;
    }

    public static void setOnSwipeTaskListener(OnSwipeTaskListener onSwipeTaskListener) {
        PopUpWorker.onSwipeTaskListener = onSwipeTaskListener;
    }

    public static void setOnTaskRequest(OnTaskRequest onTaskRequest) {
        PopUpWorker.onTaskRequest = onTaskRequest;
    }

    public static void setOnSwipeUserListener(OnSwipeUserListener onSwipeUserListener) {
        PopUpWorker.onSwipeUserListener = onSwipeUserListener;
    }

    public static void setOnCommentRatingListener(OnCommentRatingListener onCommentRatingListener) {
        PopUpWorker.onCommentRatingListener = onCommentRatingListener;
    }

    public static void setOnBalancePlusListener(OnBalancePlusListener onBalancePlusListener) {
        PopUpWorker.onBalancePlusListener = onBalancePlusListener;
    }

    /**
     * Called by selectDateTime with the chosen moment.
     */
    public interface OnTimeSelect {
        void selectedTime(Date selectedDate);
    }

    /**
     * Gets the helper row's task with its field selector, and the delivery date result, null when
     * cancelled.
     */
    public interface OnPopUpWorkerFirstStep {
        void selectedHelperId(Task task , int whatNeed);
        void deliveryDateSelected(DeliveryDate date);
    }

    /**
     * Gets the edited name, or the original one on cancel.
     */
    public interface OnUserNameEdit {
        void editedName(String name);
    }

    /**
     * Asked for the task at an adjacent card position.
     */
    public interface OnSwipeTaskListener {
        void getTaskById(int id);
    }

    /**
     * Told after a task request has been sent.
     */
    public interface OnTaskRequest {
        void requestedTask(Task requestedTask);
    }

    /**
     * Asked for an adjacent courier position, or told which position was picked.
     */
    public interface OnSwipeUserListener {
        void getUserById(int id);
        void selectedCourier(int id);
    }

    /**
     * Gets the whole-star rating and the comment, or -1 and null on cancel.
     */
    public interface OnCommentRatingListener {
        void setRatingComment(int rating, String comment);
    }

    /**
     * Gets the top-up amount entered in showBalancePlusHelper.
     */
    public interface OnBalancePlusListener {
        void setBalancePlus(float balance);
    }
}
