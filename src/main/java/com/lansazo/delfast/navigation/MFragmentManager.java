/*
 * Drives courier-side screen navigation through static state shared by all callers. init binds an
 * activity, takes its fragment manager and starts an empty stack of screen ids. nextFragment
 * pushes an id and replaces the content of R.id.container with the matching fragment, and
 * mainFragment pops the top id to choose the screen for going back. init must run before any other
 * method, because they all use the stack and manager it sets.
 */
package com.lansazo.delfast.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lansazo.delfast.R;
import com.lansazo.delfast.activities.ClientActivity;
import com.lansazo.delfast.activities.CourierActivity;
import com.lansazo.delfast.activities.MainActivity;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.fragments.BalanceHistoryFragment;
import com.lansazo.delfast.fragments.CourierActiveTasksFragment;
import com.lansazo.delfast.fragments.CourierBalanceFragment;
import com.lansazo.delfast.fragments.CourierDoneTasksFragment;
import com.lansazo.delfast.fragments.CourierProfileFragment;
import com.lansazo.delfast.fragments.CourierTasksFragment;
import com.lansazo.delfast.fragments.SesionLoginFragment;
import com.parse.ParseUser;

import java.util.Stack;

public class MFragmentManager {

    /**
     * Arguments for fargment view and content
     */

    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Settings for navigation drawer of couriers
     */

    public final static int FRAGMENTS_OF_COURIER = 100;
    /**
     * Screen ids used as stack entries and switch keys in nextFragment and mainFragment.
     */
    public final static int FRAGMENT_COURIER_NEW_TASKS = 1;
    public final static int FRAGMENT_COURIER_ACTIVE_TASKS = 2;
    public final static int FRAGMENT_COURIER_DONE_TASKS = 3;
    public final static int FRAGMENT_COURIER_BALANCE = 4;
    public final static int FRAGMENT_COURIER_PROFILE = 5;
    /**
     * These two ids start actions instead of showing a fragment, but nextFragment still pushes
     * them onto the stack.
     */
    public final static int COURIER_ABOUT = 10;
    public final static int COURIER_EXIT = 11;

    /**
     * Other fragments settings
     */
    public static final int FRAGMENT_SESSION_LOGIN = 808;
    public final static int FRAGMENT_BALANCE_HISTORY = 101;

    /**
     * Activity request settings
     */
    private static final int LOGIN_ACTIVITY = 10;


    /**
     * Static, so a later init call replaces the activity, manager and stack for all callers.
     */
    private static Activity activity;
    private static FragmentManager fragmentManager = null;
    // Fragment manager (simple stack)
    private static Stack<Integer> fragmentStack;   // Stack of fragment index


    /**
     * Basic fragment manager initialization
     */
    public static void init(Activity act) {
        activity = act;
        fragmentStack = new Stack<>();
        // Any activity that is not a CourierActivity is cast to ClientActivity, which throws
        // ClassCastException for other types.
        if (activity instanceof CourierActivity) {
            fragmentManager = ((CourierActivity) activity).getCurrFragmentManager();
        } else {
            fragmentManager = ((ClientActivity) activity).getCurrFragmentManager();
        }
    }

    /**
     * Beginning of fragment transaction
     */
    public static void nextFragment(int nextFragmentId) {
        // The push happens before the switch, so action ids and unknown ids are recorded too.
        // Example: nextFragment(11) pushes 11 and shows the logout dialog; a later mainFragment
        // pops 11 and goes to new tasks.
        fragmentStack.push(nextFragmentId);

        // Arguments for fragments---------
        Bundle newArguments = new Bundle();
        // Each fragment receives its own id under "section_number".
        newArguments.putInt(ARG_SECTION_NUMBER, nextFragmentId);
        Fragment newFragment = null;
        String fragmentTag = null;
        // Arguments for fragments---------

        switch (nextFragmentId) {
            // Couriers navigation drawer options
            case FRAGMENT_COURIER_NEW_TASKS:
                newFragment = new CourierTasksFragment();
                break;
            case FRAGMENT_COURIER_ACTIVE_TASKS:
                newFragment = new CourierActiveTasksFragment();
                break;
            case FRAGMENT_COURIER_DONE_TASKS:
                newFragment = new CourierDoneTasksFragment();
                break;
            case FRAGMENT_COURIER_BALANCE:
                newFragment = new CourierBalanceFragment();
                break;
            case FRAGMENT_COURIER_PROFILE:
                newFragment = new CourierProfileFragment();
                break;
            case COURIER_ABOUT:
                openGooglePlay();
                break;
            case COURIER_EXIT:
                exit();
                break;
            case FRAGMENT_BALANCE_HISTORY:
                newFragment = new BalanceHistoryFragment();
                // Only these two screens give their back-stack entry a name; the others use a null
                // tag.
                fragmentTag = "c_d_fragment";
                break;
            case FRAGMENT_SESSION_LOGIN:
                newFragment = new SesionLoginFragment();
                fragmentTag = "soc_login_fragment";
                break;
            default:
                break;
        }
        commitFragment(newArguments, newFragment, fragmentTag);
    }

    private static void commitFragment(Bundle newArguments, Fragment newFragment, String fragmentTag) {
        // A null fragment (action or unknown id) commits nothing.
        if (newFragment != null) {
            newFragment.setArguments(newArguments);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The transaction is added to the back stack under the tag, so the system back action
            // can reverse this replace.
            transaction.addToBackStack(fragmentTag);
            transaction.replace(R.id.container, newFragment);
            // commit schedules the transaction rather than running it at once, and it throws
            // IllegalStateException if called after the activity saved its state.
            transaction.commit();
        }

    }

    private static void exit() {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.logout_dialog_title))
                .setMessage(activity.getString(R.string.logout_dialog_text))
                .setPositiveButton(activity.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // On confirm, the user role is set to "customer" before logging out, then
                        // MainActivity is started with request code 10.
                        ParseApi.changeUserRole("customer", false);
                        ParseUser.logOut();
                        Intent intent = new Intent(activity, MainActivity.class);
                        activity.startActivityForResult(intent, LOGIN_ACTIVITY);
                    }
                })
                .setNegativeButton(activity.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    private static void openGooglePlay() {
        final String appPackageName = activity.getPackageName();
        try {
            // Tries the market: link first and falls back to the web listing when no activity can
            // handle it.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Navigates back from the current fragment
     */
    public static void mainFragment() {
        // Stack.pop throws EmptyStackException if the stack is empty, for example right after
        // init.
        int lastFragmentId = fragmentStack.pop();
        switch (lastFragmentId) {
            case FRAGMENT_BALANCE_HISTORY:
                // Example: from balance history the stack goes from [4, 101] to [4, 4], because
                // the balance id is pushed again.
                nextFragment(FRAGMENT_COURIER_BALANCE);
                break;
            case FRAGMENT_COURIER_BALANCE:
                // Clearing before the push leaves the stack as [1].
                fragmentStack.clear();
                nextFragment(FRAGMENT_COURIER_NEW_TASKS);
                break;
            case FRAGMENT_SESSION_LOGIN:
                // The login id is removed and profile is pushed on top of whatever remains.
                nextFragment(FRAGMENT_COURIER_PROFILE);
                break;
            default:
                // Here the push comes before the clear, so the stack ends empty, unlike the
                // balance case that ends as [1].
                nextFragment(FRAGMENT_COURIER_NEW_TASKS);
                fragmentStack.clear();
                break;
        }
    }

    /**
     * Only a CourierActivity gets the new-tasks screen; any other activity gets nothing.
     */
    public static void loadSavedState() {
        if (activity instanceof CourierActivity) {
            nextFragment(FRAGMENT_COURIER_NEW_TASKS);
        }
    }

    /**
     * The count includes action ids pushed by nextFragment, not only screens shown.
     */
    public static int getFragmentStackSize() {
        return fragmentStack.size();
    }

}
