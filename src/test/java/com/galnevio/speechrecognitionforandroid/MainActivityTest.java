/*
 * Drives MainActivity's Unity entry points under Robolectric and checks the messages it sends to
 * the Unity scene. Host.unity() returns these in the stub player's Object.method(text) form.
 * Recognizer callbacks are imitated by calling the registered listener directly. Time is moved by
 * idling the main looper, which is needed after each start request and before any check that
 * depends on posted or delayed work.
 */
package com.galnevio.speechrecognitionforandroid;

import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.galnevio.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Registers a recognizer only when available is true, then builds and sets up the activity and
     * requests a session. It idles the main looper so that queued start work has run before the
     * caller goes on.
     */
    private MainActivity start(boolean available) {
        if (available) {
            Host.addRecognizer();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.UNITY_RequestToStartSR();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void sessionSendsRecognizerCallbacksToUnity() {
        MainActivity activity = start(true);
        // This is the listener the activity gave the recognizer, and calling its methods stands in
        // for real recognizer callbacks.
        RecognitionListener listener = Host.recognizer();
        listener.onReadyForSpeech(new Bundle());
        listener.onBeginningOfSpeech();
        listener.onRmsChanged(6.5f);
        listener.onPartialResults(Host.results("hel"));
        listener.onResults(Host.results("hi/0.9/high/0.5"));
        listener.onEndOfSpeech();
        // Results reach Unity as a count followed by text and confidence pairs, each ending in a
        // slash. Two alternatives give 2/hi/0.9/high/0.5/, and a partial without a confidence
        // shows -1.0. The end of recognition follows the final results, ahead of onEndOfSpeech.
        assertEquals(Arrays.asList("SR.onReadyForSpeech()", "SR.onBeginningOfSpeech()", "SR.onRmsChanged(6.5)",
                "SR.onPartialResults(1/hel/-1.0/)", "SR.onResults(2/hi/0.9/high/0.5/)", "SR.onEndOfSpeechRecognition()",
                "SR.onEndOfSpeech()"), Host.unity());
        // The recognizer is kept so that the next start can be checked to have destroyed the one
        // from the ended session.
        SpeechRecognizer ended = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        activity.UNITY_RequestToStartSR();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(ended).isDestroyed());
    }

    @Test
    public void startRefusedWhenUnavailableOrAlreadyStarted() {
        MainActivity activity = start(false);
        // With no recognizer registered, the start is refused at once.
        assertEquals(Arrays.asList("SR.onError(ERR_SR_UNAVAILABLE)"), Host.unity());
        Host.addRecognizer();
        activity.UNITY_RequestToStartSR();
        // Of two back-to-back requests, only the second is refused, with ERR_START_ALREADY.
        activity.UNITY_RequestToStartSR();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("SR.onError(ERR_SR_UNAVAILABLE)", "SR.onError(ERR_START_ALREADY)"), Host.unity());
    }

    @Test
    public void stopEndsAfterDelayAndIsIgnoredWhenStopped() {
        MainActivity activity = start(true);
        activity.UNITY_RequestToStopSR();
        // Idling one millisecond short of DelayTimeForStop leaves the session stopping, with
        // nothing sent to Unity yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.DelayTimeForStop - 1));
        assertEquals(0, Host.unity().size());
        activity.UNITY_RequestToStartSR();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("SR.onError(ERR_START_STOPPING)"), Host.unity());
        // The last millisecond of the delay completes the stop and destroys the recognizer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        activity.UNITY_RequestToStopSR();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.DelayTimeForStop));
        // Across the end of the first delay and the second stop, only one end of recognition
        // reaches Unity.
        assertEquals(Arrays.asList("SR.onError(ERR_START_STOPPING)", "SR.onEndOfSpeechRecognition()"), Host.unity());
        // results end a stopping session; a session started within the delay outlives the old teardown
        activity.UNITY_RequestToStartSR();
        shadowOf(Looper.getMainLooper()).idle();
        activity.UNITY_RequestToStopSR();
        Host.recognizer().onResults(Host.results("hi"));
        // The results already ended the session, so this start is accepted instead of being
        // refused with ERR_START_STOPPING.
        activity.UNITY_RequestToStartSR();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.DelayTimeForStop));
        assertEquals(Arrays.asList("SR.onError(ERR_START_STOPPING)", "SR.onEndOfSpeechRecognition()", "SR.onResults(1/hi/-1.0/)",
                "SR.onEndOfSpeechRecognition()"), Host.unity());
        // Idling the full delay runs the old stop's teardown, and the latest recognizer, which
        // belongs to the new session, must survive it.
        assertFalse(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    @Test
    public void forceStopEndsAtOnce() throws InterruptedException {
        // Force stop is called from a thread other than the main one, and the join plus idle let
        // anything it posted run before the checks.
        Thread unity = new Thread(start(true)::UNITY_RequestToForceStopSR);
        unity.start();
        unity.join();
        shadowOf(Looper.getMainLooper()).idle();
        // No delay is idled, yet the session has already ended.
        assertEquals(Arrays.asList("SR.onEndOfSpeechRecognition()"), Host.unity());
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    @Test
    public void errorsReachUnityByNameAndEndTheSessionButAnEarlyNoMatch() throws InterruptedException {
        MainActivity activity = start(true);
        int[] codes = {SpeechRecognizer.ERROR_AUDIO, SpeechRecognizer.ERROR_CLIENT, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS,
                SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
                SpeechRecognizer.ERROR_SERVER};
        List<String> errors = new ArrayList<>();
        // The names line up by index with codes, so each code expects ERR_SR_ plus its name,
        // followed by an end of recognition.
        for (String kind : new String[]{"AUDIO", "CLIENT", "INSUFFICIENT_PERMISSIONS", "NETWORK", "NETWORK_TIMEOUT", "RECOGNIZER_BUSY", "SERVER"}) {
            errors.addAll(Arrays.asList("SR.onError(ERR_SR_" + kind + ")", "SR.onEndOfSpeechRecognition()"));
        }
        for (int code : codes) {
            Host.recognizer().onError(code);
            // Each error ends the session, so a new one is started for the next code.
            activity.UNITY_RequestToStartSR();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A no-match this soon after the start adds nothing to the messages.
        Host.recognizer().onError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(errors, Host.unity());
        Thread.sleep(500);
        Host.recognizer().onError(SpeechRecognizer.ERROR_NO_MATCH);
        // After 500 ms the same error ends the session, and the first message it sends is the end
        // of recognition, not an error name.
        assertEquals("SR.onEndOfSpeechRecognition()", Host.unity().get(errors.size()));
        start(true);
        Host.recognizer().onError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        // The late no-match and the speech timeout on a fresh session add two messages between
        // them.
        assertEquals(errors.size() + 2, Host.unity().size());
    }
}
