/*
 * Bridges a Unity player to Google speech recognition. Unity calls the UNITY_RequestTo methods,
 * and every state change and result goes back through UnityPlayer.UnitySendMessage to the game
 * object named in GameObjectNameInUnity. A start request stores the session parameters and sends a
 * local "SR_BROADCAST_TO_APP" broadcast to the receiver registered in onStart. While a
 * VoiceRecorder runs, its callbacks stream audio to SpeechService and also copy it into
 * speechData. A final result stops the recorder and queues a copy of that audio with its results,
 * and a worker thread started in onStart takes it from the queue and hands it to
 * RecordAudioClient.
 */
package com.galnevio.speech.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.galnevio.speech.android.google.SpeechService;
import com.galnevio.speech.android.google.VoiceRecorder;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;

/**
 * A single activity instance holds all session state. Audio callbacks, speech service callbacks,
 * Unity calls and the worker thread all read and write these fields.
 */
public class MainActivity extends UnityPlayerActivity {
    public static final String TAG = MainActivity.class.getName();

    public static final int SPEECH_GOOGLE = 0;
    public int speechMode = SPEECH_GOOGLE;

    /**
     * Set in onCreate so that code outside the activity can reach the current instance through a
     * static reference.
     */
    public static MainActivity instance = null;
    private Context m_context = null;
    /**
     * Because this constant is true, onCreate always tries to read the access token from the
     * launch intent.
     */
    private static final boolean IS_NEGU_NEMO = true;

    /**
     * Created only once per activity instance. The null check in onStart keeps a second onStart
     * from starting another worker loop.
     */
    private Thread mRecordExec;
    private RecordAudioClient mRecordAudio = new RecordAudioClient();

    private String[] mPhrases = new String[]{};
    /**
     * This field is static, so a value set through UNITY_RequestToSetMaxAlternatives applies to
     * every instance. It is passed to startRecognizing at the next voice start.
     */
    private static int maxAlternatives = 5;
    private VoiceRecorder mVoiceRecorder;
    private SpeechService mSpeechService;
    private byte[] speechData = new byte[1920000]; // 60 sec of pcm-16bit data : 16000 * 2 * 60
    /**
     * Holds the count of valid bytes in speechData. startVoiceRecorder resets it to 0, and after a
     * final result it is reset once the audio has been queued.
     */
    private int speechIndex = 0;
    /**
     * reqRecording clears the queue before adding to it. At most one utterance therefore waits for
     * the worker, and an utterance not yet taken is replaced by the newer one.
     */
    private BlockingQueue<RecognitionValue> mQueue = new ArrayBlockingQueue<>(10);

    private String mToken;
    private String mAppId;
    private String mUserId;
    private String mTurnId;
    private String mLabel;
    private int mRealTalk;

    /**
     * These three values are in milliseconds and are passed to VoiceRecorder.start.
     * UNITY_RequestToSetTime changes them, and a change takes effect from the next
     * startVoiceRecorder call.
     */
    private long maxSpeechTime = 30000;
    private long speechTimeout = 1500; // 1.5 sec;
    private long speechWait = 5000; // 5 sec;

    /**
     * Separates the fields of the text messages sent to Unity and of the summary string passed to
     * RecordAudioClient.
     */
    public final String SPLITMARK = "/";
    public String GameObjectNameInUnity = "SR";  // Unity상의 오브젝트명
    public String UNITY_ONREADIED_SR = "onReadyForSpeech";
    public String UNITY_ONENDED_SR = "onEndOfSpeechRecognition";
    public String UNITY_ONBEGINNING_SPEECH = "onBeginningOfSpeech";
    public String UNITY_ONENDED_SPEECH = "onEndOfSpeech";
    public String UNITY_ONSRRESULT = "onResults";
    public String UNITY_ONSRRESULT_PARTIAL = "onPartialResults";
    public String UNITY_ONCHANGED_RMS = "onRmsChanged";
    public String UNITY_ONERROR = "onError";

    /**
     * Hold the latest results from the speech service, replaced on every callback.
     * startVoiceRecorder empties them so that one session never queues results left over from the
     * previous one.
     */
    private List<String> m_google_results = new ArrayList<String>();
    private float[] m_google_scores = new float[]{};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.w(TAG, "OnSpeech: onCreate");
        instance = this;
        this.m_context = this;

        if (IS_NEGU_NEMO == true) {
            // The "param" extra is parsed as JSON and its accessToken field replaces the raw text.
            // If parsing fails, mToken keeps the raw extra string. If the extra is absent, mToken
            // stays null.
            mToken = getIntent().getStringExtra("param");
            if (mToken != null && mToken.length() > 0) {
                try {
                    mToken = new JSONObject(mToken).getString("accessToken");
                    Log.w(TAG, "OnSpeech: IS_NEGU_NEMO accessToken received");
                }
                catch (Exception e) {
                    Log.w(TAG, "OnSpeech: IS_NEGU_NEMO accessToken error" , e);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.w(TAG, "OnSpeech: onStart");
        // Permissions are checked in order. A permission that needs a rationale shows a toast and
        // returns from onStart, which also skips creating the speech service, registering both
        // receivers and starting the worker thread.
        List<String> permissionList = new ArrayList<String>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(getApplicationContext(), "This app needs to record audio and recognize your speech.", Toast.LENGTH_LONG).show();
                return;
            }
            permissionList.add(Manifest.permission.RECORD_AUDIO);
        }
        else {
            Log.w(TAG, "OnSpeech: RECORD_AUDIO");
        }
        Log.w(TAG, "OnSpeech: start WRITE_EXTERNAL_STORAGE");
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(getApplicationContext(), "This app needs to write external storage.", Toast.LENGTH_LONG).show();
                return;
            }
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else {
            Log.w(TAG, "OnSpeech: WRITE_EXTERNAL_STORAGE");
        }
        Log.w(TAG, "OnSpeech: start REQUEST_INSTALL_PACKAGES");
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.REQUEST_INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
                Toast.makeText(getApplicationContext(), "This app needs to request install package.", Toast.LENGTH_LONG).show();
                return;
            }
            permissionList.add(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        }
        else {
            Log.w(TAG, "OnSpeech: REQUEST_INSTALL_PACKAGES");
        }

        if(permissionList.size()>0){
            Log.w(TAG, "OnSpeech: requestPermissions " + permissionList.size());
            // The request code passed here is the number of permissions being requested.
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[0]), permissionList.size());
        }

        // A new service is created on each onStart, and onStop destroys it.
        mSpeechService = new SpeechService(this);
        mSpeechService.addListener(mSpeechServiceListener);
        mSpeechService.onCreate();

        // 브로드 캐스트 등록
        LocalBroadcastManager.getInstance(this).registerReceiver(this.m_broadcastReceiver, new IntentFilter("SR_BROADCAST_TO_APP"));
        Log.w(TAG, "OnSpeech: registerReceiver m_broadcastReceiver: ");

        // This receiver is registered on the activity itself, not through LocalBroadcastManager.
        // finish unregisters both receivers.
        this.registerReceiver(this.m_nuguReceiver, new IntentFilter(NuguBroadcastReceiver.NUGU_EVENT));
        Log.w(TAG, "OnSpeech: registerReceiver m_nuguReceiver: ");

        // The worker blocks on mQueue.take, so it has to run off the main thread.
        if(mRecordExec == null) {
            mRecordExec = new Thread(new Runnable() {
                @Override
                public void run() {
                    execRecording();
                }
            });
            mRecordExec.start();
            Log.w(TAG, "OnSpeech: Record Exec thread start");
        }
    }


    @Override
    protected void onStop() {
        // Leaving the foreground ends the whole session: the service is destroyed, Unity is told
        // recognition ended, and the activity finishes.
        Log.w(TAG, "OnSpeech: onStop");
        if (mSpeechService != null) {
            mSpeechService.onDestroy();
        }

        UNITY_NotyfyUnityAbout_EndSR();
        finish();

        super.onStop();
    }


    @Override
    public void finish() {
        // Exceptions from unregistering are swallowed so that super.finish always runs. This
        // covers the case where onStart returned before registering the receivers, and the case
        // where finish is called again.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.m_broadcastReceiver);
            Log.w(TAG, "OnSpeech: un registerReceiver m_broadcastReceiver: ");
            this.unregisterReceiver(this.m_nuguReceiver);
        }
        catch (Exception ex) {}
        super.finish();
    }


    public void startVoiceRecorder() {
        // Only the Google mode records. In any other mode the call does nothing.
        if (speechMode != SPEECH_GOOGLE) {
            return;
        }

        // A recorder that is still running is stopped, and Unity is told its speech ended before
        // the new session begins.
        if (mVoiceRecorder != null) {
            mVoiceRecorder.stop();
            UNITY_NotyfyUnityAbout_onEndOfSpeech();
        }

        m_google_results = new ArrayList<String>();
        m_google_scores = new float[]{};

        // Resetting the index makes the new session's audio overwrite speechData from the start.
        speechIndex = 0;
        mVoiceRecorder = new VoiceRecorder(mVoiceCallback);
        mVoiceRecorder.start(maxSpeechTime, speechTimeout, speechWait);
        UNITY_NotyfyUnityAbout_onBeginningOfSpeech();
    }

    public void stopVoiceRecorder(boolean finalResult) {
        Log.w(TAG, "OnSpeech: stopVoiceRecorder: " + finalResult);

        if (mVoiceRecorder != null) {
            mVoiceRecorder.stop();
            mVoiceRecorder = null;
        }

        // Only a final result with recorded audio is queued. Stops from onVoiceTerm,
        // endOfSingleUtterance or Unity pass false, and their audio is not sent.
        if (finalResult == true && speechIndex > 0) {
            reqRecording(speechIndex, finalResult);
            speechIndex = 0;
        }

        UNITY_NotyfyUnityAbout_onEndOfSpeech();
    }

    private void reqRecording(Integer speechIndex, boolean isFinal) {
        Log.w(TAG, "OnSpeech: reqRecording: " + speechIndex);

        // Arrays.copyOf takes the first speechIndex bytes into a new array. The worker then reads
        // its own copy while the next session overwrites speechData.
        mQueue.clear();
        RecognitionValue recognitionValue = new RecognitionValue(speechIndex, isFinal, mAppId, mUserId, mTurnId, mLabel, mRealTalk,
                Arrays.copyOf(speechData, speechIndex), m_google_results, m_google_scores);
        mQueue.add(recognitionValue);
    }

    private void execRecording() {
        // Runs for as long as the thread lives. take blocks until reqRecording adds a value.
        while (true) {
            try {
                RecognitionValue recognitionValue = mQueue.take();
                StringBuilder srResult = new StringBuilder();
                // Builds the result count followed by result and score pairs. For example, results
                // ["hi", "high"] with scores [0.9, 0.5] give "2/hi/0.9/high/0.5/".
                srResult.append(recognitionValue.results.size()).append(SPLITMARK);
                for(int idx = 0; idx < recognitionValue.results.size(); idx++) {
                    srResult.append(recognitionValue.results.get(idx)).append(SPLITMARK);
                    srResult.append(recognitionValue.scores[idx]).append(SPLITMARK);
                }
                Map<String, Object> resData = mRecordAudio.doRecordAudio(recognitionValue.speechData, recognitionValue.speechIndex, recognitionValue.mAppId,
                        recognitionValue.mUserId, recognitionValue.mTurnId, recognitionValue.mLabel, recognitionValue.mRealTalk, srResult.toString());
                Log.w(TAG, "OnSpeech: execRecording: " + resData);
            }
            catch (Exception ex) {
                Log.w(TAG, "OnSpeech: execRecording", ex);
            }
        }
    }

    private final VoiceRecorder.Callback mVoiceCallback = new VoiceRecorder.Callback() {
        @Override
        public void onVoiceStart() {
            if (mSpeechService != null && speechMode == SPEECH_GOOGLE) {
                // The recognizer is started with the sample rate of the recorder that produced the
                // audio.
                mSpeechService.startRecognizing(mVoiceRecorder.getSampleRate(), mPhrases, maxAlternatives);
            }
        }

        @Override
        public void onVoice(byte[] data, int size) {
            if (mSpeechService != null && speechMode == SPEECH_GOOGLE) {
                mSpeechService.recognize(data, size);
            }

            // A chunk that does not fit entirely is dropped, not cut, but recognition above still
            // receives it. For example, with speechIndex 1919000 and size 1000 the sum 1920000 is
            // not below the length, so the chunk is skipped.
            if (speechIndex + size < speechData.length) {
                System.arraycopy(data, 0, speechData, speechIndex, size);
                speechIndex += size;
            }
        }

        @Override
        public void onVoiceEnd() {
            if (mSpeechService != null && speechMode == SPEECH_GOOGLE) {
                mSpeechService.finishRecognizing();
                Log.w(TAG, "OnSpeech: onVoiceEnd: ");
            }
        }

        @Override
        public void onVoiceTerm() {
            Log.w(TAG, "OnSpeech: stopVoiceRecorder by onVoiceTerm");
            // The recorder ending by itself counts as a non-final stop, so no audio is queued.
            stopVoiceRecorder(false);
        }
    };


    /**
     * Adds endOfSingleUtterance to the speech service's listener callbacks.
     */
    public interface SpeechServiceListener extends SpeechService.Listener {
        void endOfSingleUtterance();
    }


    private final SpeechServiceListener mSpeechServiceListener =
            new SpeechServiceListener() {
                @Override
                public void onSpeechReady() {
                    UNITY_NotyfyUnityAbout_onReadyForSpeech();
                }

                @Override
                public void onSpeechRecognized(List<String> results, float[] scores, List<String> stableResults, boolean isFinal) {
                    Log.w(TAG, "OnSpeech: onSpeechRecognized: " + results);
                    // Stored before stopVoiceRecorder runs, so the value queued for a final result
                    // carries these same results and scores.
                    m_google_results = results;
                    m_google_scores = scores;

                    // On a final result the recorder is dismissed and stopped with true, which
                    // queues the audio, and only then are the results sent to Unity.
                    if (isFinal) {
                        if (mVoiceRecorder != null) {
                            mVoiceRecorder.dismiss();
                        }

                        stopVoiceRecorder(isFinal);
                        UNITY_NotyfyUnityAbout_onResults(results, scores);
                    }
                    else {
                        UNITY_NotyfyUnityAbout_onPartialResults(results, scores);
                    }
                }

                @Override
                public void endOfSingleUtterance() {
                    Log.w(TAG, "OnSpeech: stopVoiceRecorder by endOfSingleUtterance");
                    stopVoiceRecorder(false);
                }
            };


    /**
     * Both receivers are built as the activity is constructed and get this activity as their
     * argument. onStart registers them.
     */
    private SRBroadcastReceiver m_broadcastReceiver = new SRBroadcastReceiver(this);

    private NuguBroadcastReceiver m_nuguReceiver = new NuguBroadcastReceiver(this);

    // Unity에 시작을 알림
    private void UNITY_NotyfyUnityAbout_onReadyForSpeech()
    {
        UnityPlayer.UnitySendMessage(this.GameObjectNameInUnity, this.UNITY_ONREADIED_SR, "");
    }

    // Unity에 종료를 알림
    private void UNITY_NotyfyUnityAbout_EndSR()
    {
        UnityPlayer.UnitySendMessage(this.GameObjectNameInUnity, this.UNITY_ONENDED_SR, "");
    }

    // Unity에 음성입력 시작을 알림
    private void UNITY_NotyfyUnityAbout_onBeginningOfSpeech()
    {
        UnityPlayer.UnitySendMessage(this.GameObjectNameInUnity, this.UNITY_ONBEGINNING_SPEECH, "");
    }


    // Unity에 음성입력 종료를 알림
    private void UNITY_NotyfyUnityAbout_onEndOfSpeech()
    {
        UnityPlayer.UnitySendMessage(this.GameObjectNameInUnity, this.UNITY_ONENDED_SPEECH, "");
    }

    // Unity에 음성입력 변화를 알림
    private void UNITY_NotyfyUnityAbout_onRmsChanged(float fCurValue)
    {
        UnityPlayer.UnitySendMessage(this.GameObjectNameInUnity, this.UNITY_ONCHANGED_RMS, Float.toString(fCurValue));
    }

    // Unity에 음성입력 결과를 텍스트로 알림
    private void UNITY_NotyfyUnityAbout_onResults(List<String> results, float[] scores)
    {
        StringBuilder sb = new StringBuilder();
        // The leading count is capped at 1 while every pair is still appended. For example, ["hi",
        // "high"] with scores [0.9, 0.5] is sent as "1/hi/0.9/high/0.5/", and an empty list is
        // sent as "0/".
        sb.append(Math.min(results.size(), 1)).append(SPLITMARK);
        for(int idx = 0; idx < results.size(); idx++) {
            sb.append(results.get(idx)).append(SPLITMARK);
            sb.append(scores[idx]).append(SPLITMARK);
        }
        Log.w(TAG, "OnSpeech: UNITY_NotyfyUnityAbout_onResults: " + sb);
        UnityPlayer.UnitySendMessage(this.GameObjectNameInUnity, this.UNITY_ONSRRESULT, sb.toString());
    }

    // Unity에 음성입력 결과 중간값을 통보
    private void UNITY_NotyfyUnityAbout_onPartialResults(List<String> results, float[] scores)
    {
        StringBuilder sb = new StringBuilder();
        // Uses the same format and the same count cap as the final results.
        sb.append(Math.min(results.size(), 1)).append(SPLITMARK);
        for(int idx = 0; idx < results.size(); idx++) {
            sb.append(results.get(idx)).append(SPLITMARK);
            sb.append(scores[idx]).append(SPLITMARK);
        }
        Log.w(TAG, "OnSpeech: UNITY_NotyfyUnityAbout_onPartialResults: " + sb);
        UnityPlayer.UnitySendMessage(this.GameObjectNameInUnity, this.UNITY_ONSRRESULT_PARTIAL, sb.toString());
    }

    // Unity에 에러발생을 알림
    private void UNITY_NotyfyUnityAbout_ERROR(ERRKind errkind)
    {
        UnityPlayer.UnitySendMessage(this.GameObjectNameInUnity, this.UNITY_ONERROR, errkind.toString());
    }


    /**
     * Unity receives the constant's name as text, so renaming a constant changes the message Unity
     * gets.
     */
    public enum ERRKind
    {
        ERR_START_ALREADY,
        ERR_START_STOPPING,
        ERR_STOP_NOTSTARTYET,
        ERR_SR_NETWORK_TIMEOUT,
        ERR_SR_NETWORK,
        ERR_SR_AUDIO,
        ERR_SR_SERVER,
        ERR_SR_CLIENT,
        ERR_SR_RECOGNIZER_BUSY,
        ERR_SR_INSUFFICIENT_PERMISSIONS,
    }

    public enum Status
    {
        STARTED,
        STOPPING,
        STOPPED,
    }

    /**
     * Static, so the new count applies to every instance from the next voice start.
     */
    public static void UNITY_RequestToSetMaxAlternatives(int maxResultCount) {
        Log.w(TAG, "OnSpeech: UNITY_RequestToSetMaxAlternatives: " + maxResultCount);
        maxAlternatives = maxResultCount;
    }

    // Unity로부터의 SR 시작 요청
    public void UNITY_RequestToStartSR(String[] phrases, String appId, String userId, String turnId, String label, int realTalk)
    {
        // A request made while a recorder exists is only logged. The stored parameters are kept
        // and nothing starts.
        if (mVoiceRecorder == null) {
            Log.w(TAG, "OnSpeech: UNITY_RequestToStartSR");

            mPhrases = phrases;
            mAppId = appId;
            mUserId = userId;
            mTurnId = turnId;
            mLabel = label;
            mRealTalk = realTalk;

            // The local broadcast reaches m_broadcastReceiver, which was registered for this
            // action in onStart.
            Intent intent = new Intent("SR_BROADCAST_TO_APP");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        else {
            Log.w(TAG, "OnSpeech: UNITY_RequestToStartSR already on");
        }
    }


    // Unity로부터의 SR 중지 요청
    public void UNITY_RequestToStopSR()
    {
        Log.w(TAG, "OnSpeech: stopVoiceRecorder by UNITY_RequestToStopSR");
        stopVoiceRecorder(false);
    }


    public void UNITY_RequestToForceStopSR()
    {
        Log.w(TAG, "OnSpeech: stopVoiceRecorder by UNITY_RequestToForceStopSR");
        // After the recorder stops, onStop destroys the service, tells Unity recognition ended and
        // finishes the activity.
        stopVoiceRecorder(false);
        onStop();
    }


    public void UNITY_RequestToSetTime(long maxTalkTime, long talkTimeout, long boardingTime) {
        Log.w(TAG, "OnSpeech: UNITY_RequestToSetTime: " + maxTalkTime + ", " + talkTimeout + ", " + boardingTime);

        maxSpeechTime = maxTalkTime;
        speechTimeout = talkTimeout;
        speechWait = boardingTime;
    }


    public void UNITY_RequestToInstallPackage(String apkPath) {
        // The FileProvider authority is the package name plus ".provider" and must match a
        // provider declared in the manifest. getUriForFile throws if the path is outside that
        // provider's configured paths.
        File installFile = new File(apkPath);

        Uri contentUri = FileProvider.getUriForFile(m_context, m_context.getApplicationContext().getPackageName() + ".provider", installFile);
        Log.w(TAG, "OnSpeech: " + apkPath + " / " + contentUri);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Every activity that can handle the install intent is granted read and write access to
        // the content URI, because the URI is not readable without a grant.
        List<ResolveInfo> resInfoList = m_context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            m_context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        Log.w(TAG, "OnSpeech: startActivity");
        // The activity is started from the application context, so FLAG_ACTIVITY_NEW_TASK must be
        // set on the intent.
        getApplicationContext().startActivity(intent);
    }


    public String UNITY_RequestToGetToken() {
        // Returns the parsed token, the raw extra if parsing failed, or null if there was no
        // extra.
        return mToken;
    }


    public void UNITY_RequestToRequestNLU(String requestText) {
        Log.w(TAG, "OnSpeech: UNITY_RequestToRequestNLU: " + requestText);

        Intent intent = new Intent();
        // The text is trimmed before it is sent. startActivity throws ActivityNotFoundException if
        // no activity handles this action.
        intent.putExtra("requestText", requestText.trim());
        intent.setAction("nugu.intent.action.REQUEST_NLU");
        startActivity(intent);
    }


    /**
     * Holds one utterance for the worker: the session parameters captured when it was queued, its
     * audio length, and its results and scores.
     */
    private class RecognitionValue {
        private final boolean isFinal;
        private final Integer speechIndex;
        private final String mAppId;
        private final String mUserId;
        private final String mTurnId;
        private final String mLabel;
        private final int mRealTalk;
        // the utterance's own audio and results: the next session reuses the activity's
        private final byte[] speechData;
        private final List<String> results;
        private final float[] scores;

        public RecognitionValue(Integer speechIndex, boolean isFinal, String appId, String userId, String turnId, String label, int realTalk,
                                byte[] speechData, List<String> results, float[] scores) {
            this.speechIndex = speechIndex;
            this.isFinal = isFinal;
            this.mAppId = appId;
            this.mUserId = userId;
            this.mTurnId = turnId;
            this.mLabel = label;
            this.mRealTalk = realTalk;
            this.speechData = speechData;
            this.results = results;
            this.scores = scores;
        }
    }
}
