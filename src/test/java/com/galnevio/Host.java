package com.galnevio;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/** The device's part, for the example and the tests: microphone, recognition service, and Unity's messages. */
public class Host {
    /** Each recording hears the given 16-bit PCM from its start, then silence. */
    public static void play(byte[] pcm) {
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(audioRecord -> sources.computeIfAbsent(audioRecord, record -> new ShadowAudioRecord.AudioRecordSource() {
            private int at;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int n = Math.max(0, Math.min(size, pcm.length - at));
                System.arraycopy(pcm, at, data, offset, n);
                Arrays.fill(data, offset + n, offset + size, (byte) 0);
                at += n;
                if (n == 0) {
                    try {
                        Thread.sleep(1); // silence comes at once; this only keeps the recorder from spinning
                    } catch (InterruptedException ignored) {
                    }
                }
                return size;
            }
        }));
    }

    /** 16 kHz PCM: silentMs of silence, then loudMs of a loud 400 Hz tone. */
    public static byte[] tone(int silentMs, int loudMs) {
        byte[] pcm = new byte[(silentMs + loudMs) * 32];
        for (int i = silentMs * 16; i < pcm.length / 2; i++) {
            short sample = (short) (16384 * Math.sin(2 * Math.PI * 400 * i / 16000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /** Makes Android's recognition service available. */
    public static void addRecognizer() {
        ComponentName recognizer = new ComponentName("android.speech", "RecognitionService");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** The listener that the plug-in gave the latest recognizer: what the recognition service reports to. */
    public static RecognitionListener recognizer() {
        ShadowSpeechRecognizer shadow = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(shadow, "getState"), "recognitionListener");
    }

    /** "hi/0.9/high/0.5" with scores, "hi/high" without. */
    public static Bundle results(String text) {
        String[] parts = text.split("/");
        boolean scored = parts.length % 2 == 0 && parts[1].matches("-?[0-9.]+");
        ArrayList<String> phrases = new ArrayList<>();
        float[] scores = new float[parts.length / 2];
        for (int i = 0; i < parts.length; i += scored ? 2 : 1) {
            if (scored) {
                scores[i / 2] = Float.parseFloat(parts[i + 1]);
            }
            phrases.add(parts[i]);
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, phrases);
        if (scored) {
            bundle.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, scores);
        }
        return bundle;
    }

    /** Unity's messages so far, as "SR.method(text)". */
    public static List<String> unity() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Runs the main looper until Unity has a message that starts with the given text, for 10 s at most. */
    public static List<String> await(String message) throws InterruptedException {
        for (int i = 0; i < 1000 && unity().stream().noneMatch(m -> m.startsWith(message)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return unity();
    }
}
