/*
 * Bridges Unity and Android's SpeechRecognizer. Unity calls UNITY_RequestToStartSR, which sends a
 * broadcast limited to this package; the receiver registered in onCreate picks it up and calls
 * startListening, and stop requests schedule a delayed cancel. The inner Listener turns recognizer
 * callbacks into UnitySendMessage calls on a named game object, with results encoded as
 * slash-separated strings. A shared m_status (STARTED, STOPPING, STOPPED) decides which requests
 * and callbacks take effect, and endSR moves it to STOPPED and tells Unity the session ended.
 * onCreate must run before any request, since it builds the intent, the handler and the receiver.
 */
package com.galnevio.speechrecognitionforandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends UnityPlayerActivity
{
	/**
	 * Singlton Pattern
	 */
	public static MainActivity instance;

	/**
	 * Conext
	 */
	Context m_context = null;


	/**
	 * Speech Recognizer
	 */
	SpeechRecognizer m_recognizer;

	/**
	 * Speech Recognizer Intent
	 */
	Intent m_intent;
	/**
	 * Wall-clock time of the last startListening. onError compares against it to tell an immediate
	 * no-match (under 500 ms) from a real one.
	 */
	long m_startListeningTime = 0;

	/**
	 * Handlers
	 */
	Handler m_handler;
	/**
	 * Runs the delayed stop teardown. Handler() binds to the looper of the thread that creates it,
	 * which is the main thread in onCreate. It is cleared before each new session and each stop,
	 * so at most one teardown is pending.
	 */
	Handler m_checkForUserPauseAndSpeak;

	/**
	 * Android Status
	 */
	enum Status { STARTED, STOPPING, STOPPED };
	/**
	 * Session state: STARTED after startListening, STOPPING between a stop request and its delayed
	 * teardown, STOPPED after endSR. Listener callbacks check it to drop events that belong to no
	 * session.
	 */
	Status m_status = Status.STOPPED;

	/**
	 * Timer value for delay of stop
	 */
	public int DelayTimeForStop = 2000;

	/**
	 * Complete Silence Time For Speech Input
	 */
	public int CompleteSlilenceTimeBySpeechInput = 2000;

 	/**
	 * minimum time for recognition in ms
	 */
	public int MinimumTimeBySpeechInput = 30000;

	/**
	 * Language Code
	 */
	public String LanguageCode = "en_US";

	/** 
	 * BroadcastReceiver for Android SpeechRecognizer
	 */
	BroadcastReceiver m_broadcastReceiver;
	
	/**
	 * Logging Tag
	 */
	private final String TAG = "SpeechRecognition";

	/**
	 * Broadcast action that starts recognition
	 */
	private final String BROADCAST = "broadcast";

	/**
	 *  Split Mark for Sending message between Unity and Android
	 */
	public final String SPLITMARK = "/";

	public final String ERR_OK = "OK";

	/**
	 * SendMessage to Game Object in Unity
	 */
	public String  GameObjectNameInUnity = "SR";

	/**
	 * Method names called on the Unity game object through UnitySendMessage. The game object needs
	 * methods with exactly these names to receive the messages.
	 */
	public String UNITY_ONREADIED_SR = "onReadyForSpeech";
	public String UNITY_ONENDED_SR = "onEndOfSpeechRecognition";
	public String UNITY_ONBEGINNING_SPEECH = "onBeginningOfSpeech";
	public String UNITY_ONENDED_SPEECH = "onEndOfSpeech";
	public String UNITY_ONSRRESULT = "onResults";
	public String UNITY_ONSRRESULT_PARTIAL = "onPartialResults";
	public String UNITY_ONCHANGED_RMS = "onRmsChanged";
	public String UNITY_ONERROR = "onError";
	
	private void addLog( final String log )
	{
		Log.d(TAG, log);
	}

	/**
	 * Builds the one intent that every session reuses. LanguageCode and the two timing fields are
	 * read only here, so changing them after onCreate has no effect until this runs again.
	 */
	private void createRecognizerIntent()
	{
		m_intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		m_intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		m_intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
		m_intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, LanguageCode);
		m_intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, LanguageCode);
		m_intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    		m_intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, CompleteSlilenceTimeBySpeechInput);
		m_intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, MinimumTimeBySpeechInput);
		addLog("createRecognizerIntent");
	}

	/**
	 * Sets the static instance, the handler and the intent, then registers the receiver. The
	 * receiver is what turns a start request into a startListening call on the main thread.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MainActivity.instance = this;
		m_context = getApplicationContext();
		m_checkForUserPauseAndSpeak = new Handler();
		m_status = Status.STOPPED;

		// create recognizer intent
		createRecognizerIntent();
		
		// register broadcast receiver
		m_broadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Logs with the action string as both tag and message.
				Log.d(action, action);

				// Only the action added in registerBroadcastReceiver starts a session.
				if (action.equals(BROADCAST)) {
					startListening();
				}
			}
		};

		registerBroadcastReceiver();
	}

	/**
	 * When the status is STOPPING, reports ERR_START_STOPPING and starts nothing. Otherwise, if
	 * recognition is available, it replaces any old recognizer with a new one bound to a fresh
	 * Listener and starts it with the shared intent. If recognition is unavailable, it reports
	 * ERR_SR_UNAVAILABLE and leaves the status unchanged.
	 */
	private void startListening() {
		// check if start already
		if( m_status == Status.STARTED )
		{
			m_status = Status.STOPPED;
			UNITY_NotyfyUnityAbout_ERROR( ERRKind.ERR_START_ALREADY );
		}

		// check if still stopping
		if( m_status == Status.STOPPING )
		{
			UNITY_NotyfyUnityAbout_ERROR( ERRKind.ERR_START_STOPPING );
		}
		// start process 
		else if (SpeechRecognizer.isRecognitionAvailable(m_context))
		{
			// The previous session's delayed teardown and recognizer go before the new session starts.
			m_checkForUserPauseAndSpeak.removeCallbacksAndMessages(null);
			if (m_recognizer != null)
				m_recognizer.destroy();
			m_recognizer = SpeechRecognizer.createSpeechRecognizer(m_context);
			m_recognizer.setRecognitionListener(new Listener());
			m_recognizer.startListening(m_intent);

			// save start time
			m_startListeningTime = System.currentTimeMillis();
			// The start time is stored just before the status becomes STARTED; the no-match check
			// in onError measures from that time.
			startSR();
		}
		else
		{
			UNITY_NotyfyUnityAbout_ERROR( ERRKind.ERR_SR_UNAVAILABLE );
		}
	}

	/**
	 * When STOPPED, only reports ERR_STOP_NOTSTARTYET. Otherwise it enters STOPPING and schedules,
	 * after DelayTimeForStop ms (2000 by default), a cancel, then endSR, then destroy. Results
	 * that arrive during the delay still reach Unity, because onResults only skips them in
	 * STOPPED.
	 */
	private void stopListening(boolean destroyNow)
	{
		if( m_status == Status.STOPPED )
		{
			UNITY_NotyfyUnityAbout_ERROR( ERRKind.ERR_STOP_NOTSTARTYET );
			addLog("is not stated!");
		}
		else
		{
			// Entered the process state of stopping.
			m_status = Status.STOPPING;

			// Drops any earlier pending teardown, so a repeated stop request restarts the delay
			// instead of adding a second teardown.
			m_checkForUserPauseAndSpeak.removeCallbacksAndMessages(null);
			m_checkForUserPauseAndSpeak.postDelayed(new Runnable() {
				@Override
				public void run() {
					m_recognizer.cancel();
					endSR();
					m_recognizer.destroy();
				}
			}, DelayTimeForStop);
			
			if(destroyNow )
			{
				m_recognizer.destroy();
			}
		}
	}

	private void startSR()
	{
		addLog("\n-------------------[start]------------------------\n");
		// set state
		m_status = Status.STARTED;
	}

	/**
	 * Notify Android's ending to unity
	 */
	private void endSR()
	{
		// The guard makes endSR run once per session. For example, if onResults calls endSR and
		// the delayed teardown calls it again, Unity gets onEndOfSpeechRecognition only once.
		if( m_status != Status.STOPPED )
		{
			m_status = Status.STOPPED;

			UNITY_NotyfyUnityAbout_EndSR();
			addLog("\n-------------------[end]--------------------------");
		}
	}
	
	public void registerBroadcastReceiver()
	{
		IntentFilter intent = new IntentFilter();
		intent.addAction(BROADCAST);
		// The RECEIVER_NOT_EXPORTED flag exists only from API 33 (TIRAMISU) on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver( m_broadcastReceiver, intent, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			// Below API 33 the receiver is exported: this signature permission, declared in the manifest,
			// keeps other apps' broadcasts from reaching it.
			registerReceiver( m_broadcastReceiver, intent, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Undoes the registration made in onCreate.
		unregisterReceiver( m_broadcastReceiver );
		super.onDestroy();
	}

	private void UNITY_NotyfyUnityAbout_onReadyForSpeech() {
		UnityPlayer.UnitySendMessage(GameObjectNameInUnity, UNITY_ONREADIED_SR, "");
	}

	private void UNITY_NotyfyUnityAbout_onBeginningOfSpeech() {
		UnityPlayer.UnitySendMessage(GameObjectNameInUnity, UNITY_ONBEGINNING_SPEECH, "");
	}

	private void UNITY_NotyfyUnityAbout_onEndOfSpeech() {
		UnityPlayer.UnitySendMessage(GameObjectNameInUnity, UNITY_ONENDED_SPEECH, "");
	}

	private void UNITY_NotyfyUnityAbout_onRmsChanged(float rmsdB) {
		UnityPlayer.UnitySendMessage(GameObjectNameInUnity, UNITY_ONCHANGED_RMS, Float.toString(rmsdB));
	}

	/**
	 * Encoding: the count, then each hypothesis's text and confidence, each followed by "/". For
	 * example, ["hi","high"] with scores [0.9,0.1] gives "2/hi/0.9/high/0.1/". When there is no
	 * score array, every confidence is sent as -1.0.
	 */
	private void UNITY_NotyfyUnityAbout_onResults(ArrayList<String> result, float[] confidenceScore) {
		String data = result.size() + SPLITMARK;
		for (int i = 0; i < result.size(); i++) {
			float confitdenceTemp = -1;
			if (confidenceScore != null)
				confitdenceTemp = confidenceScore[i];

			data += result.get(i) + SPLITMARK + confitdenceTemp + SPLITMARK;

			addLog("[" + i + "] " + result.get(i) + " : " + confitdenceTemp);
		}
		UnityPlayer.UnitySendMessage(GameObjectNameInUnity, UNITY_ONSRRESULT, data);
	}

	/**
	 * Same encoding as final results, sent to onPartialResults instead.
	 */
	private void UNITY_NotyfyUnityAbout_onPartialResults(List<String> result, float[] confidenceScore) {
		String data = result.size() + SPLITMARK;
		for (int i = 0; i < result.size(); i++) {
			float confitdenceTemp = -1;
			if (confidenceScore != null)
				confitdenceTemp = confidenceScore[i];

			data += result.get(i) + SPLITMARK + confitdenceTemp + SPLITMARK;

			addLog("Partial [" + i + "] " + result.get(i) + " : " + confitdenceTemp);
		}
		UnityPlayer.UnitySendMessage(GameObjectNameInUnity, UNITY_ONSRRESULT_PARTIAL, data);
	}

	private void UNITY_NotyfyUnityAbout_EndSR() {
		UnityPlayer.UnitySendMessage(GameObjectNameInUnity, UNITY_ONENDED_SR, "");
	}

	/**
	 * Unity receives these names as text through toString, so renaming a constant changes what
	 * Unity gets.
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
		ERR_SR_UNAVAILABLE,
		ERR_SR_RECOVERED
	}

	public void UNITY_NotyfyUnityAbout_ERROR(ERRKind errKind) {
		UnityPlayer.UnitySendMessage(GameObjectNameInUnity, UNITY_ONERROR, errKind.toString());
	}

	class Listener implements RecognitionListener
	{
		@Override
		public void onReadyForSpeech(Bundle params)
		{
			// Forwarded only in STARTED, so a ready signal arriving after a stop is not reported.
			if( m_status != Status.STARTED )
			{
				addLog( "skip!! onReadyForSpeech - is not stated!" );
			}
			else
			{
				addLog( "onReadyForSpeech" );
				UNITY_NotyfyUnityAbout_onReadyForSpeech();
			}
		}

		@Override
		public void onBeginningOfSpeech()
		{
			addLog( "onBeginningOfSpeech" );
			UNITY_NotyfyUnityAbout_onBeginningOfSpeech();
		}

		@Override
		public void onEndOfSpeech()
		{
			addLog( "onEndOfSpeech" );
			UNITY_NotyfyUnityAbout_onEndOfSpeech();
		}

		@Override
		public void onRmsChanged(float rmsdB)
		{
			UNITY_NotyfyUnityAbout_onRmsChanged( rmsdB );
		}

		@Override
		public void onBufferReceived(byte[] buffer)
		{
			addLog( "onBufferReceived" );
		}

		/**
		 * Each listed recognizer error is mapped to an ERRKind that is sent to Unity, then logged,
		 * and the session ends. Speech timeout ends the session without an ERRKind. An unlisted
		 * code leaves errorMessage empty, sends no ERRKind, and still ends the session.
		 */
		@Override
		public void onError(int errorCode)
		{
			String errorMessage = "";

			switch( errorCode )
			{
				case SpeechRecognizer.ERROR_AUDIO: 
					errorMessage = "Audio recording error";
					UNITY_NotyfyUnityAbout_ERROR( ERRKind.ERR_SR_AUDIO );
					break;

				case SpeechRecognizer.ERROR_CLIENT: 
					errorMessage = "Other client side errors.";
					UNITY_NotyfyUnityAbout_ERROR( ERRKind.ERR_SR_CLIENT );
					break;

				case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: 
					errorMessage = " Insufficient permissions ";
					UNITY_NotyfyUnityAbout_ERROR( ERRKind.ERR_SR_INSUFFICIENT_PERMISSIONS );
					break;

				case SpeechRecognizer.ERROR_NETWORK: 
					errorMessage = " Other network related errors" ;
					UNITY_NotyfyUnityAbout_ERROR( ERRKind.ERR_SR_NETWORK );
					break;

				case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: 
					errorMessage = "Network operation timed out." ;
					UNITY_NotyfyUnityAbout_ERROR( ERRKind.ERR_SR_NETWORK_TIMEOUT );
					break;

				case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: 
					errorMessage = "RecognitionService busy." ;
					UNITY_NotyfyUnityAbout_ERROR( ERRKind.ERR_SR_RECOGNIZER_BUSY );
					break;

				case SpeechRecognizer.ERROR_SERVER: 
					errorMessage = "Server sends error status." ;
					UNITY_NotyfyUnityAbout_ERROR( ERRKind.ERR_SR_SERVER );
					break;

				case SpeechRecognizer.ERROR_NO_MATCH: 
					// An immediate no-match right after starting is logged and ignored
					long duration = System.currentTimeMillis() - m_startListeningTime;
					// For example, a no-match 120 ms after start is only logged, and the status
					// stays STARTED. At 3000 ms, it ends the session.
					if (duration < 500)
					{
						addLog( "!!Skip!!\n" );
						addLog( "onError (" + errorCode + ") -No recognition result matched.." );
						addLog("See below for a skipped reason :  \n" + "Doesn't seem like the system tried to listen at all. \n" + "duration = " + duration + "ms. \n" + "This might be a bug with onError and startListening methods of SpeechRecognizer");
						addLog("");
					}
					else
					{
						addLog( "onError (" + errorCode + ") -No recognition result matched.." );
						endSR();
					}
					// Returning here skips the generic error log and endSR at the end of the method. No
					// ERRKind is sent for a no-match.
					return;

				case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: 
					addLog("onError (" + errorCode + ") -No speech input ");
					endSR();
					return;
			}

			addLog("onError (" + errorCode + ") -" + errorMessage);
			endSR();
		}

		/**
		 * In STOPPED, the result belongs to no session, and the recognizer is destroyed. Otherwise
		 * the results go to Unity and endSR follows, so a final result always closes the session.
		 */
		@Override
		public void onResults(Bundle results)
		{
			// check status
			if( m_status == Status.STOPPED )
			{
				addLog( "skip!! onResults - (m_status != Status.STOPPED) " );
				m_recognizer.destroy();
			}
			else
			{
				// get result
				ArrayList<String> str = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				float[] confidenceScore = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);

				// notify unity about results
				UNITY_NotyfyUnityAbout_onResults( str, confidenceScore );

				// notify unity about end of recognition
				endSR();
			}
		}

		@Override
		public void onPartialResults(Bundle results)
		{
			// check status
			if( m_status == Status.STOPPED )
			{
				addLog( "skip!! onPartialResults -  (m_status != Status.STOPPED) " );
				m_recognizer.destroy();
			}
			else
			{
				// A partial bundle may lack the recognition key; such bundles are only logged.
				// Partial results never end the session.
				if( results != null && results.containsKey(SpeechRecognizer.RESULTS_RECOGNITION) )
				{
					// get result
					ArrayList<String> str = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					float[] confidenceScore = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);

					// notify unity about results
					UNITY_NotyfyUnityAbout_onPartialResults( str, confidenceScore );
				}
				else
				{
					addLog( "partialResults" );
				}
			}
		}

		@Override
		public void onEvent(int eventType, Bundle params)
		{
			addLog( "onEvent" );
		}
	}

	/**
	 * Start Speech Recognition
	 */
	public void UNITY_RequestToStartSR()
	{
		// setPackage keeps delivery inside this app. The receiver runs on the main thread, so
		// startListening runs there whatever thread Unity called from.
		Intent broadcastIntent = new Intent(BROADCAST);
		broadcastIntent.setPackage(getPackageName());
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Stop Speech Recognition
	 */
	public void UNITY_RequestToStopSR()
	{
		// Does nothing when already STOPPED, so this path never reaches the ERR_STOP_NOTSTARTYET
		// report in stopListening.
		if( m_status != Status.STOPPED )
			stopListening(false);
	}

	/**
	 * Stop Speech Recognition - force
	 */
	public void UNITY_RequestToForceStopSR()
	{
		// Unity calls this on its own thread, and the recognizer has to be used on the main thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// m_recognizer stays null until the first session starts.
				if (m_recognizer != null) {
					m_recognizer.cancel();
					// endSR runs between cancel and destroy, so Unity is told the session ended
					// whether it was STARTED or STOPPING.
					endSR();
					m_recognizer.destroy();
				}
			}
		});
	}
}
