/*
 * Plays PCM through Host, runs a VoiceRecorder with the given maximum speech time, speech timeout
 * and speech wait, and checks the order of its callbacks. Each case is joined into one string so
 * that a single assertion covers the whole run.
 */
package com.galnevio.speech.android.google;

import com.galnevio.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {
    /** The callbacks of one recording, voice buffers counted as "voice*N". */
    private String record(byte[] pcm, long maxSpeechTime, long speechTimeout, long speechWait) throws InterruptedException {
        Host.play(pcm);
        List<String> events = new ArrayList<>();
        // This is a one-element array so that the anonymous callback can increment the count,
        // since inner classes can only capture effectively final locals.
        int[] voices = new int[1];
        VoiceRecorder recorder = new VoiceRecorder(new VoiceRecorder.Callback() {
            public void onVoiceStart() { events.add("start"); }
            public void onVoice(byte[] data, int size) { voices[0]++; }
            // The tally is written only when the voice ends, so it sits between start and end in
            // the joined string, and a run without an end shows no count.
            public void onVoiceEnd() { events.add("voice*" + voices[0]); events.add("end"); }
            public void onVoiceTerm() { events.add("term"); }
        });
        recorder.start(maxSpeechTime, speechTimeout, speechWait);
        Thread.sleep(300);
        recorder.stop();
        // This is checked after stop, so every case also asserts the 16000 Hz rate.
        assertEquals(16000, recorder.getSampleRate());
        return String.join(" ", events);
    }

    @Test
    public void voiceStartsOnLoudnessAndEndsBySilenceMaxTimeOrWait() throws InterruptedException {
        // 100 ms buffers: voice from 300 to 700 ms, then 300 ms of silence
        assertEquals("start voice*8 end", record(Host.tone(200, 500), 10000, 300, 5000));
        // Here the 300 ms maximum speech time ends the voice before the 1500 ms timeout can, so
        // fewer buffers are counted.
        assertEquals("start voice*4 end", record(Host.tone(200, 400), 300, 1500, 5000));
        // No voice ever starts, so the 500 ms wait runs out and only onVoiceTerm fires.
        assertEquals("term", record(Host.tone(600, 0), 10000, 300, 500));
    }
}
