/*
 * Controls device audio as a command service: it reads and sets stream volume by raw level or by
 * percent, detects and watches wired or USB headphones, plays a tone, and reports the first active
 * microphone's position. Each public command returns a Promise; most resolve at once, while
 * listenToHeadphonesStateChanges and playTone stay pending, emit events or wait, and end on a
 * "stop" notification or, for the listener, on a timeout. The audio source number picks the stream
 * through getStreamTypeForAudioSource, where 0 selects the voice-call stream and any other value
 * selects the music stream. setServiceMethodsMap ties command ids to these methods and their JSON
 * argument keys for the base class's reflective dispatch.
 */
package com.dortatix.framework.services.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MicrophoneInfo;
import android.os.Build;

import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.audio.helpers.ToneHandler;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Audio extends Service {
    /**
     * Values callers send as audioSource; only EARPIECE changes the stream and only LOUDSPEAKER
     * turns the speakerphone on, so HEADPHONES and UNKNOWN behave the same.
     */
    public static class AudioSource {
        public static int UNKNOWN = -1;
        public static int EARPIECE = 0;
        public static int HEADPHONES = 2;
        public static int LOUDSPEAKER = 1;
    }

    /**
     * 0 gives STREAM_VOICE_CALL; 1, 2, -1 and any other value give STREAM_MUSIC.
     */
    public static int getStreamTypeForAudioSource(int audioSource) {
        return (audioSource == Audio.AudioSource.EARPIECE) ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
    }

    /**
     * Works on the stream's raw volume index; the double is truncated when set, so 7.9 sets 7. It
     * resolves null even when no AudioManager is available.
     */
    public Promise setDeviceVolumeByLevel(double volumeLevelToSet, int audioSource) {
        Promise promise = new Promise();

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            final int ear = getStreamTypeForAudioSource(audioSource);
            double currentVolume = (double) audioManager.getStreamVolume(ear);

            // The comparison is done on doubles, so a request of 7.5 with a current level of 7
            // still calls the setter, which sets 7 again; flag 0 asks for no volume UI.
            if (currentVolume != volumeLevelToSet) {
                audioManager.setStreamVolume(ear, (int) volumeLevelToSet, 0);
            }

            // Turns the speakerphone off for every source except LOUDSPEAKER.
            audioManager.setSpeakerphoneOn(audioSource == AudioSource.LOUDSPEAKER);
        }

        promise.resolve(null);
        return promise;
    }

    /**
     * Converts a percentage to a stream index: with a maximum of 15, a request of 50 gives 7.5,
     * truncated to 7. The current level 7 is 46.67 percent, which differs from 50, so the setter
     * runs.
     */
    public Promise setDeviceVolumeByPercent(int volumePercent, int audioSource) {
        Promise promise = new Promise();

        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            final int ear = getStreamTypeForAudioSource(audioSource);

            // Unlike the level version, the speakerphone is switched before the volume is changed.
            audioManager.setSpeakerphoneOn(audioSource == AudioSource.LOUDSPEAKER);

            final int volumeLevel = audioManager.getStreamVolume(ear);
            final int maxVolume = audioManager.getStreamMaxVolume(ear);

            final double currentPercent = volumeLevel * 100.0 / maxVolume;
            if (currentPercent != volumePercent) {
                audioManager.setStreamVolume(ear, (int) (volumePercent * maxVolume / 100.0), 0);
            }
        }

        promise.resolve(null);
        return promise;
    }


    /**
     * Resolves with the raw index, or -1 when no AudioManager is available.
     */
    public Promise getDeviceVolumeByLevel(int audioSource) {
        Promise promise = new Promise();

        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int volume = -1;
        if (audioManager != null) {
            final int ear = getStreamTypeForAudioSource(audioSource);
            volume = audioManager.getStreamVolume(ear);
        }

        promise.resolve(volume);
        return promise;
    }

    /**
     * Resolves with a double, e.g. 7 of 15 gives 46.666..., or with the integer -1 when no
     * AudioManager is available.
     */
    public Promise getDeviceVolumeByPercent(int audioSource) {
        Promise promise = new Promise();

        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        Number percent = -1;
        if (audioManager != null) {
            final int ear = getStreamTypeForAudioSource(audioSource);
            final int volumeLevel = audioManager.getStreamVolume(ear);
            final int maxVolume = audioManager.getStreamMaxVolume(ear);

            percent = volumeLevel * 100.0 / maxVolume;
        }

        promise.resolve(percent);
        return promise;
    }

    /**
     * Resolves true at the first wired headphone, wired headset, USB accessory or USB headset
     * device; below Android M it resolves false without checking.
     */
    public Promise isHeadphoneConnected() {
        Promise promise = new Promise();

        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        boolean isHeadphone = false;
        // Device types can only be listed from Android M on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && audioManager != null) {
            AudioDeviceInfo[] devicesInfo = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo deviceInfo : devicesInfo) {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || deviceInfo.getType() == AudioDeviceInfo.TYPE_USB_ACCESSORY
                        || deviceInfo.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    isHeadphone = true;
                    break;
                }
            }
        }

        promise.resolve(isHeadphone);
        return promise;
    }

    /**
     * Registers a receiver for headset plug broadcasts and emits an event for each one. A
     * durationMs of -1 or less listens until a "stop" notification; 0 or more schedules
     * unregistering and resolving after that many milliseconds, e.g. 5000 ends after five seconds.
     */
    public Promise listenToHeadphonesStateChanges(int durationMs) {
        final Promise promise = new Promise();

        final BroadcastReceiver headphonesListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // first get state and microphone information
                boolean isHeadsetPlugged = false, isHeadsetSupportsMic = false;
                try {
                    // Plugged state
                    int state = intent.getIntExtra("state", 0);
                    // A missing extra reads as 0, which is reported as unplugged; only 1 counts as
                    // plugged.
                    isHeadsetPlugged = (state == 1);
                    // microphone connection
                    int microphone = intent.getIntExtra("microphone", 0);
                    isHeadsetSupportsMic = (microphone == 1);
                } catch (Exception e) {
                    Logger.logWarning("[Audio] (listenToHeadphonesStateChanges) Exception try to obtain headset state: " + e);
                }

                // Second get type of headset
                try {
                    String portName = intent.getStringExtra("portName");
                    // A plugged USB port without a microphone sends no event; e.g. a portName of
                    // "USB-C" with microphone 0 returns here.
                    if (portName != null && portName.toLowerCase().contains("usb") && isHeadsetPlugged && !isHeadsetSupportsMic) {
                        return;
                    }
                } catch (Exception e) {
                    Logger.logWarning("[Audio] (listenToHeadphonesStateChanges) Exception try to obtain headset portName: " + e);
                }

                // Finally, send the event
                try {
                    // Event shape:
                    // {"name":"headphoneStateChanged","data":{"isHeadsetPlugged":...,"isHeadsetSupportsMic":...}}.
                    promise.emitEvent(new JSONObject().put("name", "headphoneStateChanged")
                            .put("data", new JSONObject()
                                    .put("isHeadsetPlugged", isHeadsetPlugged)
                                    .put("isHeadsetSupportsMic", isHeadsetSupportsMic)));
                } catch (JSONException e) {
                    Logger.logWarning("[Audio] (listenToHeadphonesStateChanges) failed to post event: " + e);
                }
            }
        };
        // Registered before any timer exists, so broadcasts are delivered from this point on.
        mContext.registerReceiver(headphonesListener, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // Set a timeout
        ScheduledExecutorService testTimer = null;
        if (durationMs > -1) {
            testTimer = Executors.newSingleThreadScheduledExecutor();
            testTimer.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The receiver will be released, so no more events will pass on
                        mContext.unregisterReceiver(headphonesListener);
                        // Resolve the promise
                        promise.resolve(null);
                    } catch (Exception e) {
                        Logger.logWarning("[Audio] (listenToHeadphonesStateChanges) failed to report timeout " + e);
                    }
                }

            }, durationMs, TimeUnit.MILLISECONDS);
            // The timeout task still runs; the thread ends after it.
            testTimer.shutdown();
        }

        // Register listener for notification
        final ScheduledExecutorService finalTestTimer = testTimer;
        // Expects data like {"notification":{"name":"stop"}}; any other name is ignored.
        // Cancelling the timer first keeps the pending timeout from unregistering the receiver a
        // second time.
        promise.onNotification(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object data) {
                try {
                    if (((JSONObject) data).getJSONObject("notification").getString("name").equals("stop")) {
                        if (finalTestTimer != null) {
                            finalTestTimer.shutdownNow();
                        }
                        // The receiver will be released, so no more events will pass on
                        mContext.unregisterReceiver(headphonesListener);
                        promise.resolve(null);
                    }
                } catch (JSONException e) {
                    Logger.logWarning("[Audio] (listenToHeadphonesStateChanges) (onTrigger) Exception " + e);
                }
            }
        });
        return promise;
    }

    /**
     * Reads volumeLevel, frequency and duration as ints from args; if any is missing, the promise
     * is failed and the values that were not read stay 0.
     */
    public Promise playTone(JSONObject args, int audioSource) {
        final Promise promise = new Promise();
        int volumeLevel = 0;
        int frequency = 0;
        int duration = 0;

        try {
            volumeLevel = args.getInt("volumeLevel");
            frequency = args.getInt("frequency");
            duration = args.getInt("duration");
        } catch (Exception e) {
            Logger.logWarning("[playTone] failed to get values from json " + e);
            promise.fail(null);
        }

        // volumeLevel is treated as a percentage, so it goes through the percent setter, which
        // also sets the speakerphone for this source.
        setDeviceVolumeByPercent(volumeLevel, audioSource);
        final int ear = getStreamTypeForAudioSource(audioSource);

        final ToneHandler toneHandler = new ToneHandler(mContext, true, promise, frequency,
                duration, 44100, ear);
        // A "stop" notification, shaped like {"notification":{"name":"stop"}}, stops the tone and
        // resolves with null.
        promise.onNotification(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object data) {
                try {
                    if (((JSONObject) data).getJSONObject("notification").getString("name").equals("stop")) {
                        toneHandler.stop();
                        promise.resolve(null);
                    }
                } catch (JSONException e) {
                    Logger.logError("[playTone] Exception (onTrigger): " + e);
                }
            }
        });
        return promise;
    }

    /**
     * Reaches playTone with LOUDSPEAKER, which selects the music stream and turns the speakerphone
     * on.
     */
    public Promise playToneLoudspeaker(JSONObject args) {
        return playTone(args, AudioSource.LOUDSPEAKER);
    }

    /**
     * Reaches playTone with EARPIECE, which selects the voice-call stream and turns the
     * speakerphone off.
     */
    public Promise playToneEarpiece(JSONObject args) {
        return playTone(args, AudioSource.EARPIECE);
    }

    /**
     * Returns the microphone (3D) location of the device
     * @return A JSON object holding x, y, z coordinate
     */
    public Promise getMicrophoneLocation() {
        // Uses only the first microphone in the active list; an empty list makes get(0) throw,
        // which fails the promise with null.
        Promise promise = new Promise();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                AudioRecord audioRecord = new AudioRecord.Builder().build();
                List<MicrophoneInfo> microphones = audioRecord.getActiveMicrophones();

                MicrophoneInfo.Coordinate3F location = microphones.get(0).getPosition();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("x", location.x);
                jsonObject.put("y", location.y);
                jsonObject.put("z", location.z);
                promise.resolve(jsonObject);
            } else {
                Logger.logWarning("[Audio] (getMicrophoneLocation) Call requires API level 28 (current device's API is " + Build.VERSION.SDK_INT + ")");
                // "notSupported" lets callers tell an old API level apart from other failures,
                // which fail with null.
                promise.fail("notSupported");
            }
        } catch (Exception exception) {
            Logger.logWarning("[Audio] (getMicrophoneLocation) Exception " + exception);
            promise.fail(null);
        }


        return promise;
    }

    @Override
    public void setServiceName() {
        // The key under which initialize registers this service.
        mServiceName = "audio";
    }

    /**
     * getMicrophoneLocation has no names or types entry, so dispatch looks it up with null types
     * and invokes it with no arguments. setDeviceVolumeByPercent reads its percentage from the key
     * "volumeLevelToSet".
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.protocol.request.PLAY_TONE_EARPIECE, "playToneEarpiece");
        mServiceMethodsMap.put(IPC.protocol.request.GET_DEVICE_VOLUME_BY_LEVEL, "getDeviceVolumeByLevel");
        mServiceMethodsMap.put(IPC.protocol.request.GET_DEVICE_VOLUME_BY_PERCENT, "getDeviceVolumeByPercent");
        mServiceMethodsMap.put(IPC.protocol.request.SET_DEVICE_VOLUME_BY_LEVEL, "setDeviceVolumeByLevel");
        mServiceMethodsMap.put(IPC.protocol.request.SET_DEVICE_VOLUME_BY_PERCENT, "setDeviceVolumeByPercent");
        mServiceMethodsMap.put(IPC.protocol.request.PLAY_TONE_LOUDSPEAKER, "playToneLoudspeaker");
        mServiceMethodsMap.put(IPC.protocol.request.IS_HEADPHONES_CONNECTED, "isHeadphoneConnected");
        mServiceMethodsMap.put(IPC.protocol.request.LISTEN_TO_HEADPHONE_STATE, "listenToHeadphonesStateChanges");
        mServiceMethodsMap.put(IPC.protocol.request.GET_MICROPHONE_LOCATION, "getMicrophoneLocation");

        // Tone commands take their three settings as one JSON object under the key "params".
        mNativeMethodParamNames.put("playToneEarpiece", new String[]{"params"});
        mNativeMethodParamNames.put("getDeviceVolumeByLevel", new String[]{"audioSource"});
        mNativeMethodParamNames.put("getDeviceVolumeByPercent", new String[]{"audioSource"});
        mNativeMethodParamNames.put("setDeviceVolumeByLevel", new String[]{"volumeLevelToSet", "audioSource"});
        mNativeMethodParamNames.put("setDeviceVolumeByPercent", new String[]{"volumeLevelToSet", "audioSource"});
        mNativeMethodParamNames.put("playToneLoudspeaker", new String[]{"params"});
        mNativeMethodParamNames.put("isHeadphoneConnected", new String[]{});
        mNativeMethodParamNames.put("listenToHeadphonesStateChanges", new String[]{"durationMs"});

        // These classes must match the public method signatures exactly, or getMethod fails and
        // the call is answered with a failed promise.
        mNativeMethodParamTypes.put("playToneEarpiece", new Class[]{JSONObject.class});
        mNativeMethodParamTypes.put("getDeviceVolumeByLevel", new Class[]{int.class});
        mNativeMethodParamTypes.put("getDeviceVolumeByPercent", new Class[]{int.class});
        mNativeMethodParamTypes.put("setDeviceVolumeByLevel", new Class[]{double.class, int.class});
        mNativeMethodParamTypes.put("setDeviceVolumeByPercent", new Class[]{int.class, int.class});
        mNativeMethodParamTypes.put("playToneLoudspeaker", new Class[]{JSONObject.class});
        mNativeMethodParamTypes.put("isHeadphoneConnected", new Class[]{});
        mNativeMethodParamTypes.put("listenToHeadphonesStateChanges", new Class[]{int.class});
    }
}
