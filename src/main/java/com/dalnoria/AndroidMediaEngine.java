package com.dalnoria;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.ToneGenerator;

import java.util.Arrays;

/**
 * Java half of the media engine: the native engine records the microphone and plays the local
 * DTMF tones through it.
 */
class AndroidMediaEngine {
    static {
        // Runs once, when the class is first initialized; if the library cannot be found, that
        // first use fails with UnsatisfiedLinkError.
        System.loadLibrary("dalnoria");
    }

    private static AndroidMediaEngine engineInst = null;

    /**
     * Synchronized so that two threads asking at the same time still share one engine.
     */
    static synchronized AndroidMediaEngine instance() {
        if (engineInst == null)
            engineInst = new AndroidMediaEngine();
        return engineInst;
    }

    /**
     * Mono 16-bit samples at 8000 Hz, so a 160-sample frame holds 20 ms of sound.
     */
    private static final int SAMPLE_RATE = 8000;
    private AudioManager audioManager = null;
    private AudioRecord recorder = null;
    private ToneGenerator toneGenerator = null;
    /**
     * Volatile because mute and unmute take no lock while read runs under one; the next read sees
     * the change.
     */
    private volatile boolean muted = false;

    void setAudioManager(AudioManager manager) {
        audioManager = manager;
    }

    private AudioRecord createRecorder() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        return new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    /**
     * True when a recorder with the call's settings can be built; the test recorder is released.
     */
    boolean testRecorder() {
        AudioRecord test = createRecorder();
        boolean isWorking = test.getState() == AudioRecord.STATE_INITIALIZED;
        // Released at once so the check does not keep hold of the microphone.
        test.release();
        return isWorking;
    }

    /**
     * Called by the native engine when a call's audio is attached.
     */
    synchronized void startRecording() {
        // Starting a second time while recording keeps the running recorder.
        if (recorder != null)
            return;
        // The mode is set before the recorder is built; stopRecording sets MODE_NORMAL, not the
        // mode found here.
        if (audioManager != null)
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        recorder = createRecorder();
        recorder.startRecording();
        PhoneAPI.instance().onStartRecording();
    }

    /**
     * Called by the native engine when the call's audio ends.
     */
    synchronized void stopRecording() {
        // Stopping when nothing is recording does nothing and sends no onStopRecording.
        if (recorder == null)
            return;
        recorder.stop();
        recorder.release();
        recorder = null;
        if (audioManager != null)
            audioManager.setMode(AudioManager.MODE_NORMAL);
        PhoneAPI.instance().onStopRecording();
    }

    synchronized boolean isRecordingStarted() {
        return recorder != null;
    }

    /**
     * Fills buffer with the microphone's frames for the native engine, all zeros while muted.
     */
    synchronized int read(short[] buffer) {
        // When nothing is recording, no samples are read and 0 is returned.
        if (recorder == null)
            return 0;
        // Only the samples actually read are zeroed; a result of 0 or a negative error code is
        // returned unchanged and leaves the buffer alone.
        int read = recorder.read(buffer, 0, buffer.length);
        if (muted && read > 0)
            Arrays.fill(buffer, 0, read, (short) 0);
        return read;
    }

    void mute() {
        muted = true;
    }

    void unmute() {
        muted = false;
    }

    /**
     * The digit is the tone: 0 to 9 are TONE_DTMF_0 to TONE_DTMF_9, 10 is '*' and 11 is '#'.
     */
    synchronized void startPlayDigit(int digit) {
        // Made on the first digit and kept for later ones.
        if (toneGenerator == null)
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(digit);
    }

    synchronized void stopPlayDigit() {
        // Before any digit has played there is no tone to stop.
        if (toneGenerator != null)
            toneGenerator.stopTone();
    }
}
