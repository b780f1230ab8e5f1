/*
 * Client-side counterpart of the courier navigator, with the same static stack of screen ids and
 * the same init and nextFragment flow. Its commits skip the fragment back stack, so going back
 * runs only through mainFragment and its pop rules. The courier tracking fragment is also kept in
 * a static field for getFragment. init must be called first, because the stack and fragment
 * manager start out null.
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
import com.lansazo.delfast.fragments.ClientActiveTasksFragment;
import com.lansazo.delfast.fragments.ClientProfileFragment;
import com.lansazo.delfast.fragments.CourierLocationTrackingFragment;
import com.lansazo.delfast.fragments.FirstStepFragment;
import com.lansazo.delfast.fragments.SecondStepFragment;
import com.lansazo.delfast.fragments.TaskWaitingFragment;
import com.lansazo.delfast.fragments.ThirdStepFragment;
import com.parse.ParseUser;

import java.util.Stack;

public class MFragmentManagerPlus {

    /**
     * Arguments for fragment view and content
     */

    public static final String ARG_SECTION_NUMBER = "section_number";

    public static final int FRAGMENTS_OF_CLIENT = 100;
    public static final int FRAGMENTS_OF_COURIER = 100;
    public static final int CLIENT_FIRST_STEP_FRAGMENT = 1;
    public static final int CLIENT_ACTIVE_TASKS_FRAGMENT = 2;
    public static final int CLIENT_RATE_LAST_FRAGMENT = 3;
    public static final int CLIENT_MY_ACCOUNT_FRAGMENT = 4;
    /**
     * Ids for the waiting, second-step and third-step screens. mainFragment gives the second and
     * third steps their own back rules.
     */
    public static final int CLIENT_WAITING_FRAGMENT = 20;
    public static final int CLIENT_SECOND_STEP_FRAGMENT = 21;
    public static final int CLIENT_THIRD_STEP_FRAGMENT = 22;
    public static final int SHOW_COURIER_LOCATION = 12;

    /**
     * Settings for navigation drawer of clients
     */

    public final static int CLIENT_ABOUT = 10;
    /**
     * About and exit are actions: nextFragment pushes them but shows no fragment for them.
     */
    public final static int CLIENT_EXIT = 11;

    /**
     * Activity request settings
     */
    private static final int LOGIN_ACTIVITY = 10;


    private static Activity activity;
    private static FragmentManager fragmentManager = null;
    // Fragment manager (simple stack)
    private static Stack<Integer> fragmentStack;   // Stack of fragment index
    /**
     * Holds the last courier tracking fragment created by nextFragment, or whatever setFragment
     * was given. It is not cleared when the user navigates away.
     */
    public static Fragment fragment = null;

    /**
     * Basic fragment manager initialization
     */
    public static void init(Activity act) {
        activity = act;
        fragmentStack = new Stack<>();
        // The reverse of the courier navigator: any activity that is not a ClientActivity is cast
        // to CourierActivity.
        if (activity instanceof ClientActivity) {
            fragmentManager = ((ClientActivity) activity).getCurrFragmentManager();
        } else {
            fragmentManager = ((CourierActivity) activity).getCurrFragmentManager();
        }
    }

    /**
     * Beginning of fragment transaction
     */
    public static void nextFragment(int nextFragmentId) {
        // The push comes before the switch, so action ids and unknown ids also end up on the
        // stack.
        fragmentStack.push(nextFragmentId);

        // Arguments for fragments---------
        Bundle newArguments = new Bundle();
        newArguments.putInt(ARG_SECTION_NUMBER, nextFragmentId);
        Fragment newFragment = null;
        // Arguments for fragments---------

        switch (nextFragmentId) {
            case CLIENT_FIRST_STEP_FRAGMENT:
                newFragment = new FirstStepFragment();
                break;
            case CLIENT_ACTIVE_TASKS_FRAGMENT:
                // Active tasks and rate-last both build ClientActiveTasksFragment and differ only
                // in the task context they set.
                newFragment = new ClientActiveTasksFragment();
                ((ClientActiveTasksFragment) newFragment).setContextOfTasks(ClientActiveTasksFragment.CURRENT_ACTIVE_TASKS_CONTEXT);
                break;
            case CLIENT_RATE_LAST_FRAGMENT:
                newFragment = new ClientActiveTasksFragment();
                ((ClientActiveTasksFragment) newFragment).setContextOfTasks(ClientActiveTasksFragment.CURRENT_DONE_TASKS_CONTEXT);
                break;
            case CLIENT_MY_ACCOUNT_FRAGMENT:
                newFragment = new ClientProfileFragment();
                break;
            case CLIENT_ABOUT:
                openGooglePlay();
                break;
            case CLIENT_EXIT:
                exit();
                break;
            case CLIENT_WAITING_FRAGMENT:
                newFragment = new TaskWaitingFragment();
                break;
            case CLIENT_SECOND_STEP_FRAGMENT:
                newFragment = new SecondStepFragment();
                break;
            case CLIENT_THIRD_STEP_FRAGMENT:
                newFragment = new ThirdStepFragment();
                break;
            case SHOW_COURIER_LOCATION:
                newFragment = new CourierLocationTrackingFragment();
                // The fragment is stored before commit, so getFragment returns it even before the
                // transaction runs.
                setFragment(newFragment);
                break;
            default:
                break;
        }
        commitFragment(newFragment, newArguments);
    }

    private static void commitFragment(
            Fragment newFragment,
            Bundle newArguments) {

        if (newFragment != null) {
            newFragment.setArguments(newArguments);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // No addToBackStack here, so the fragment manager keeps no history of these screens
            // and only fragmentStack records it.
            transaction.replace(R.id.container, newFragment);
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
        // Stack.pop throws EmptyStackException if nothing was pushed since init.
        int lastFragmentId = fragmentStack.pop();
        switch (lastFragmentId) {
            case SHOW_COURIER_LOCATION:
                nextFragment(CLIENT_ACTIVE_TASKS_FRAGMENT);
                break;
            case CLIENT_SECOND_STEP_FRAGMENT:
                // && binds tighter than ||, so this reads (size > 0 && top == 2) || size == 0.
                // Examples: [2, 21] returns to active tasks, [1, 21] to the first step, and [21]
                // alone to active tasks.
                if (fragmentStack.size() > 0 && fragmentStack.peek() == CLIENT_ACTIVE_TASKS_FRAGMENT || fragmentStack.size() == 0) {
                    nextFragment(CLIENT_ACTIVE_TASKS_FRAGMENT);
                } else {
                    nextFragment(CLIENT_FIRST_STEP_FRAGMENT);
                }
                // This clear runs after nextFragment has pushed, so the stack ends empty.
                fragmentStack.clear();
                break;
            case CLIENT_THIRD_STEP_FRAGMENT:
                // Clearing before the push leaves the stack as [1].
                fragmentStack.clear();
                nextFragment(CLIENT_FIRST_STEP_FRAGMENT);
                break;
            default:
                // The push comes before the clear, so the stack ends empty.
                nextFragment(CLIENT_FIRST_STEP_FRAGMENT);
                fragmentStack.clear();
                break;
        }
    }

    public static void loadSavedState() {
        // Only a ClientActivity gets the first-step screen; any other activity gets nothing.
        if (activity instanceof ClientActivity) {
            nextFragment(CLIENT_FIRST_STEP_FRAGMENT);
        }
    }

    public static int getFragmentStackSize() {
        return fragmentStack.size();
    }

    /**
     * Returns null until the courier location screen has been opened or setFragment has been
     * called.
     */
    public static Fragment getFragment() {
        return fragment;
    }

    public static void setFragment(Fragment fragment) {
        MFragmentManagerPlus.fragment = fragment;
    }

}
