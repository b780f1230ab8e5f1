/*
 * Handles Parse push messages on the courier side. Every incoming push first triggers a bare
 * BROADCAST_ACTION broadcast, and then the default Parse handling runs. When the user opens a
 * notification, the "id" field of the JSON under com.parse.Data picks the start fragment. If the
 * process is in the foreground, the intent goes out as a broadcast and the in-app fragment manager
 * navigates; otherwise CourierActivity is started.
 */
package com.lansazo.delfast.receivers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lansazo.delfast.activities.CourierActivity;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.constants.GlobalConstants;
import com.lansazo.delfast.navigation.MFragmentManager;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends ParsePushBroadcastReceiver {

    public final static String BROADCAST_ACTION = "com.parse.push";
    private final static String PARSE_EXTRA = "com.parse.Data";

    //Action types
    private final static String PUSH_TYPE_COURIER_ACCEPTED = "courierSelected";


    @Override
    public void onReceive(Context context, Intent intent) {

        // The rebroadcast carries only the action and none of the push extras, so listeners learn
        // that a push arrived but not what it held.
        Intent i = new Intent(BROADCAST_ACTION);

        context.sendBroadcast(i);
        super.onReceive(context, intent);
    }

    @Override
    public void onPushOpen(Context context, Intent intent) {
        Intent i = new Intent(context, CourierActivity.class);
        i.putExtras(intent.getExtras());
        i.setAction(BROADCAST_ACTION);
        // A receiver context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle data = i.getExtras();

        if (data != null) {
            String extras = data.getString(PARSE_EXTRA);

            if (extras != null) {
                String taskId;
                try {
                    // optString with a null fallback, together with the catch, means that a
                    // missing id or malformed JSON leaves taskId null, and then nothing is opened.
                    taskId = new JSONObject(extras).optString("id", null);
                } catch (JSONException e) {
                    taskId = null;
                }
                if (taskId != null) {
                    // The courierSelected value opens the active tasks; any other value is treated
                    // as a task id, opens the new tasks and bumps that task's view count.
                    if (taskId.equals(PUSH_TYPE_COURIER_ACCEPTED)) {
                        i.putExtra(GlobalConstants.START_FRAGMENT, GlobalConstants.FRAGMENT_CURRENT_TASKS_FRAGMENT);
                    } else {
                        i.putExtra(GlobalConstants.START_FRAGMENT, GlobalConstants.FRAGMENT_CORIER_NEW_TASKS);
                        ParseApi.updateViewCount(taskId);
                    }

                    ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
                    // getMyMemoryState fills the passed object with this process's state; only its
                    // importance is read, to tell whether the process runs in the foreground.
                    ActivityManager.getMyMemoryState(appProcess);

                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    {
                        // Clearing the component turns the explicit activity intent into one
                        // delivered by action alone, so sendBroadcast reaches BROADCAST_ACTION
                        // receivers with the START_FRAGMENT extra attached.
                        i.setComponent(null);
                        context.sendBroadcast(i);
                        MFragmentManager.nextFragment(MFragmentManager.FRAGMENT_COURIER_NEW_TASKS);
                    } else {
                        context.startActivity(i);
                    }
                }
            }
        }
    }
}
