/*
 * Closes the app when a broadcast asks it to. onReceive parses the JSON string extra "param" and
 * reads its "ctl_type". When the action matches NUGU_EVENT, ignoring case, and the type is "exit",
 * it finishes the held MainActivity and then ends the process.
 */
package com.galnevio.speech.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NuguBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = NuguBroadcastReceiver.class.getName();

    public static final String NUGU_EVENT = "NUGU_AI_BROADCAST_TO_APP";

    /**
     * The activity to finish on an exit command, supplied at construction.
     */
    private final MainActivity activity;


    public NuguBroadcastReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w(TAG, "OnSpeech: BroadcastReceiver receive: ");

        String action = intent.getAction();
        String param = intent.getStringExtra("param");

        String ctlType = null;
        if (param != null && param.length() > 0) {
            try {
                // getString throws when the key is missing, which leaves ctlType null so nothing
                // happens.
                ctlType = new JSONObject(param).getString("ctl_type");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            if (ctlType != null && action.equalsIgnoreCase(NUGU_EVENT) == true) {
                if (ctlType.equals("exit") == true) {
                    activity.finish();

                    // Ends the whole process, not just the finished activity.
                    System.exit(0);
                }
            }
        }
    }
}
