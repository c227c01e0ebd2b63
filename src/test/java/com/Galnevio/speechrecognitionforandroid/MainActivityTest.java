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
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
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
        start(true);
        RecognitionListener listener = Host.recognizer();
        listener.onReadyForSpeech(new Bundle());
        listener.onBeginningOfSpeech();
        listener.onRmsChanged(6.5f);
        listener.onPartialResults(Host.results("hel"));
        listener.onResults(Host.results("hi/0.9/high/0.5"));
        listener.onEndOfSpeech();
        assertEquals(Arrays.asList("SR.onReadyForSpeech()", "SR.onBeginningOfSpeech()", "SR.onRmsChanged(6.5)",
                "SR.onPartialResults(1/hel/-1.0/)", "SR.onResults(2/hi/0.9/high/0.5/)", "SR.onEndOfSpeechRecognition()",
                "SR.onEndOfSpeech()"), Host.unity());
    }

    @Test
    public void startRefusedWhenUnavailableOrAlreadyStarted() {
        MainActivity activity = start(false);
        assertEquals(Arrays.asList("SR.onError(ERR_SR_UNAVAILABLE)"), Host.unity());
        Host.addRecognizer();
        activity.UNITY_RequestToStartSR();
        activity.UNITY_RequestToStartSR();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("SR.onError(ERR_SR_UNAVAILABLE)", "SR.onError(ERR_START_ALREADY)"), Host.unity());
    }

    @Test
    public void stopEndsAfterDelayAndIsIgnoredWhenStopped() {
        MainActivity activity = start(true);
        activity.UNITY_RequestToStopSR();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.DelayTimeForStop - 1));
        assertEquals(0, Host.unity().size());
        activity.UNITY_RequestToStartSR();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("SR.onError(ERR_START_STOPPING)"), Host.unity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        activity.UNITY_RequestToStopSR();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.DelayTimeForStop));
        assertEquals(Arrays.asList("SR.onError(ERR_START_STOPPING)", "SR.onEndOfSpeechRecognition()"), Host.unity());
    }

    @Test
    public void forceStopEndsAtOnce() {
        start(true).UNITY_RequestToForceStopSR();
        assertEquals(Arrays.asList("SR.onEndOfSpeechRecognition()"), Host.unity());
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    @Test
    public void errorsReachUnityByNameAndNoMatchOrTimeoutEndTheSession() throws InterruptedException {
        start(true);
        int[] codes = {SpeechRecognizer.ERROR_AUDIO, SpeechRecognizer.ERROR_CLIENT, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS,
                SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
                SpeechRecognizer.ERROR_SERVER, SpeechRecognizer.ERROR_NO_MATCH};
        for (int code : codes) {
            Host.recognizer().onError(code);
        }
        List<String> errors = Arrays.asList("SR.onError(ERR_SR_AUDIO)", "SR.onError(ERR_SR_CLIENT)",
                "SR.onError(ERR_SR_INSUFFICIENT_PERMISSIONS)", "SR.onError(ERR_SR_NETWORK)", "SR.onError(ERR_SR_NETWORK_TIMEOUT)",
                "SR.onError(ERR_SR_RECOGNIZER_BUSY)", "SR.onError(ERR_SR_SERVER)");
        assertEquals(errors, Host.unity());
        Thread.sleep(500);
        Host.recognizer().onError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("SR.onEndOfSpeechRecognition()", Host.unity().get(errors.size()));
        start(true);
        Host.recognizer().onError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertEquals(errors.size() + 2, Host.unity().size());
    }
}
