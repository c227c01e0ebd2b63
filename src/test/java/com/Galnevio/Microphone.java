package com.galnevio;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** The host's microphone: each recording hears the given 16-bit PCM from its start, then silence. */
public class Microphone {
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
}
