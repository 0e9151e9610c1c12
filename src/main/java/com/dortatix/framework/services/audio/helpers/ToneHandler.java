package com.dortatix.framework.services.audio.helpers;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

/**
 * Plays a sine tone of the given frequency and length on one audio stream through AudioTrack, and
 * resolves the promise when the tone has played out or was stopped.
 */
public class ToneHandler {
    private final Promise promise;
    private final int frequency;
    private final int durationMs;
    private final int sampleRate;
    private final int streamType;
    private final Object lock = new Object();
    private volatile boolean stopped;

    public ToneHandler(Context context, boolean playNow, Promise promise, int frequency, int durationMs, int sampleRate, int streamType) {
        this.promise = promise;
        this.frequency = frequency;
        this.durationMs = durationMs;
        this.sampleRate = sampleRate;
        this.streamType = streamType;
        if (playNow) {
            play();
        }
    }

    public void play() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioTrack track = null;
                try {
                    long end = System.currentTimeMillis() + durationMs;
                    int samples = (int) ((long) sampleRate * durationMs / 1000);
                    byte[] chunk = new byte[Math.max(sampleRate / 10, 1) * 2];
                    int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT), chunk.length);
                    track = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                    track.play();
                    // Written a tenth of a second at a time, so that stop() ends the tone soon.
                    for (int done = 0; done < samples && !stopped; done += chunk.length / 2) {
                        int count = Math.min(chunk.length / 2, samples - done);
                        for (int i = 0; i < count; i++) {
                            // 16-bit little-endian samples
                            short sample = (short) (Math.sin(2 * Math.PI * frequency * (done + i) / sampleRate) * Short.MAX_VALUE);
                            chunk[2 * i] = (byte) sample;
                            chunk[2 * i + 1] = (byte) (sample >> 8);
                        }
                        track.write(chunk, 0, count * 2);
                    }
                    // The last buffer plays out before the tone counts as done.
                    synchronized (lock) {
                        while (!stopped && System.currentTimeMillis() < end) {
                            lock.wait(Math.max(1, end - System.currentTimeMillis()));
                        }
                    }
                    track.stop();
                } catch (Exception e) {
                    Logger.logWarning("[ToneHandler] (play) Exception " + e);
                } finally {
                    if (track != null) {
                        track.release();
                    }
                    promise.resolve(null);
                }
            }
        }).start();
    }

    public void stop() {
        synchronized (lock) {
            stopped = true;
            lock.notifyAll();
        }
    }
}
