package com.galnevio.speech.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SRBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = SRBroadcastReceiver.class.getName();

    public static final String SR_EVENT = "SR_BROADCAST_TO_APP";

    private final MainActivity activity;


    public SRBroadcastReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w(TAG, "OnSpeech: SRBroadcastReceiver receive: " + intent.getAction());

        if (SR_EVENT.equals(intent.getAction())) {
            activity.startVoiceRecorder();
        }
    }
}
