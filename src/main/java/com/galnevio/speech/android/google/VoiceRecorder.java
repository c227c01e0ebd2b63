package com.galnevio.speech.android.google;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records 16-bit mono PCM from the microphone on a thread of its own and tells voice from silence by loudness.
 * Times are counted by the audio read (samples / rate), not by the clock.
 */
public class VoiceRecorder {
    private static final int[] SAMPLE_RATE_CANDIDATES = new int[]{16000, 11025, 22050, 44100};
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int AMPLITUDE_THRESHOLD = 1500;

    public interface Callback {
        /** The first loud buffer of an utterance was heard. */
        void onVoiceStart();

        /** Each buffer of an utterance, loud or not, until it ends. */
        void onVoice(byte[] data, int size);

        /** The utterance ended by silence or by its maximum length. */
        void onVoiceEnd();

        /** No voice was heard within the waiting time after the start. */
        void onVoiceTerm();
    }

    private final Callback mCallback;
    private final Object mLock = new Object();
    private AudioRecord mAudioRecord;
    private Thread mThread;
    private byte[] mBuffer;
    private int mSampleRate;
    private long mMaxSpeechTime;
    private long mSpeechTimeout;
    private long mSpeechWait;
    private long mSamples;
    private long mVoiceStartedAt = -1;
    private long mLastVoiceAt;
    private boolean mSpoken;

    public VoiceRecorder(Callback callback) {
        mCallback = callback;
    }

    public void start(long maxSpeechTime, long speechTimeout, long speechWait) {
        stop();
        synchronized (mLock) {
            mAudioRecord = createAudioRecord();
            if (mAudioRecord == null) {
                throw new RuntimeException("Cannot instantiate VoiceRecorder");
            }
            mMaxSpeechTime = maxSpeechTime;
            mSpeechTimeout = speechTimeout;
            mSpeechWait = speechWait;
            mSamples = 0;
            mVoiceStartedAt = -1;
            mSpoken = false;
            mAudioRecord.startRecording();
            mThread = new Thread(new ProcessVoice());
            mThread.start();
        }
    }

    /** Ends recording and releases the microphone; safe from the recorder's own thread. */
    public void stop() {
        synchronized (mLock) {
            mThread = null;
            if (mAudioRecord != null) {
                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
            }
        }
    }

    /** Ends the current utterance without more callbacks for it. */
    public void dismiss() {
        synchronized (mLock) {
            mVoiceStartedAt = -1;
        }
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    private AudioRecord createAudioRecord() {
        for (int sampleRate : SAMPLE_RATE_CANDIDATES) {
            int readSize = sampleRate / 10 * 2; // 100 ms
            int sizeInBytes = AudioRecord.getMinBufferSize(sampleRate, CHANNEL, ENCODING);
            if (sizeInBytes <= 0) {
                continue;
            }
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, CHANNEL, ENCODING,
                    Math.max(sizeInBytes, readSize));
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                mSampleRate = sampleRate;
                mBuffer = new byte[readSize];
                return audioRecord;
            }
            audioRecord.release();
        }
        return null;
    }

    private boolean isHearingVoice(byte[] buffer, int size) {
        for (int i = 0; i + 1 < size; i += 2) {
            int sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            if (Math.abs(sample) > AMPLITUDE_THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    private class ProcessVoice implements Runnable {
        @Override
        public void run() {
            Thread self = Thread.currentThread();
            while (true) {
                boolean start = false, voice = false, end = false, term = false;
                int size;
                synchronized (mLock) {
                    if (mThread != self) {
                        return;
                    }
                    size = mAudioRecord.read(mBuffer, 0, mBuffer.length);
                    if (size < 0) {
                        return;
                    }
                    mSamples += size / 2;
                    long now = mSamples * 1000 / mSampleRate;
                    if (isHearingVoice(mBuffer, size)) {
                        if (mVoiceStartedAt < 0) {
                            mVoiceStartedAt = now;
                            mSpoken = start = true;
                        }
                        mLastVoiceAt = now;
                    }
                    if (mVoiceStartedAt >= 0) {
                        voice = true;
                        if (now - mLastVoiceAt >= mSpeechTimeout || now - mVoiceStartedAt >= mMaxSpeechTime) {
                            mVoiceStartedAt = -1;
                            end = true;
                        }
                    }
                    else if (!mSpoken && now >= mSpeechWait) {
                        term = true;
                    }
                }
                if (start) {
                    mCallback.onVoiceStart();
                }
                if (voice) {
                    mCallback.onVoice(mBuffer, size);
                }
                if (end) {
                    mCallback.onVoiceEnd();
                }
                if (term) {
                    mCallback.onVoiceTerm();
                    return;
                }
            }
        }
    }
}
