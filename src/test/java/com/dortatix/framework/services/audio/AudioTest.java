package com.dortatix.framework.services.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.dortatix.framework.kernel.ServiceManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;

import testing.Phone;
import testing.PhoneParts;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private final AtomicInteger written = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener counter = (track, audioData, format) -> written.addAndGet(audioData.length);

    @After
    public void removeCounter() {
        ShadowAudioTrack.removeAudioDataListener(counter);
    }

    private static JSONObject stop() throws Exception {
        return new JSONObject().put("notification", new JSONObject().put("name", "stop"));
    }

    private static JSONObject tone(int durationMs) throws Exception {
        return new JSONObject().put("params", new JSONObject().put("volumeLevel", 50).put("frequency", 440).put("duration", durationMs));
    }

    @Test
    public void loudspeakerTonePlaysOutAtTheGivenVolume() throws Exception {
        ShadowAudioTrack.addAudioDataListener(counter);
        Phone phone = Phone.start().waitForBoot();
        Phone.Call c = phone.call("audio", IPC.protocol.request.PLAY_TONE_LOUDSPEAKER, tone(200));
        assertTrue(c.done());
        // 0.2 s of 16-bit mono at 44.1 kHz
        assertEquals(17640, written.get());
        AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void earpieceToneEndsOnlyOnTheNestedStopNotification() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        Phone.Call c = phone.send("audio", IPC.protocol.request.PLAY_TONE_EARPIECE, tone(60000));
        // notifications reach a call only once the service has taken it in
        phone.until(() -> !ServiceManager.getService("audio").mPromiseContextMap.isEmpty());
        phone.notify(c, new JSONObject().put("name", "stop"));
        assertFalse(phone.until(() -> c.end != null, 300));
        phone.notify(c, stop());
        phone.until(() -> c.end != null);
        assertTrue(c.done());
        AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void volumeIsSetAndReadByLevelAndByPercent() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        int earpiece = Audio.AudioSource.EARPIECE;
        phone.call("audio", IPC.protocol.request.SET_DEVICE_VOLUME_BY_LEVEL, new JSONObject().put("volumeLevelToSet", 3).put("audioSource", earpiece));
        assertEquals(3, phone.call("audio", IPC.protocol.request.GET_DEVICE_VOLUME_BY_LEVEL, new JSONObject().put("audioSource", earpiece)).result());
        phone.call("audio", IPC.protocol.request.SET_DEVICE_VOLUME_BY_PERCENT, new JSONObject().put("volumeLevelToSet", 100).put("audioSource", earpiece));
        assertEquals(100, phone.call("audio", IPC.protocol.request.GET_DEVICE_VOLUME_BY_PERCENT, new JSONObject().put("audioSource", earpiece)).result());
    }

    @Test
    public void headphonesAreSeenOnceAWiredHeadsetIsAttached() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        assertEquals(false, phone.call("audio", IPC.protocol.request.IS_HEADPHONES_CONNECTED, null).result());
        AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
        assertEquals(true, phone.call("audio", IPC.protocol.request.IS_HEADPHONES_CONNECTED, null).result());
    }

    @Test
    public void headphonePlugsAreStreamedUntilStopOrTimeout() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        Phone.Call c = phone.send("audio", IPC.protocol.request.LISTEN_TO_HEADPHONE_STATE, new JSONObject().put("durationMs", -1));
        phone.until(() -> !shadowOf(phone.app).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).isEmpty());
        phone.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        // Registering also hands on the phone's sticky plug state (no headset); Robolectric may
        // deliver it after the plug.
        phone.until(() -> c.events.size() == 2);
        JSONObject event = c.events.get(0).getJSONObject("result");
        JSONObject sticky = c.events.get(1).getJSONObject("result");
        if (!event.getJSONObject("data").getBoolean("isHeadsetPlugged")) {
            JSONObject plugged = sticky;
            sticky = event;
            event = plugged;
        }
        assertFalse(sticky.getJSONObject("data").getBoolean("isHeadsetPlugged"));
        assertEquals("headphoneStateChanged", event.getString("name"));
        assertTrue(event.getJSONObject("data").getBoolean("isHeadsetPlugged"));
        assertTrue(event.getJSONObject("data").getBoolean("isHeadsetSupportsMic"));
        phone.notify(c, stop());
        phone.until(() -> c.end != null);
        assertTrue(c.done());
        assertTrue(shadowOf(phone.app).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).isEmpty());

        Phone.Call timed = phone.call("audio", IPC.protocol.request.LISTEN_TO_HEADPHONE_STATE, new JSONObject().put("durationMs", 100));
        assertTrue(timed.done());
    }

    @Test
    @Config(shadows = PhoneParts.ActiveMicrophone.class)
    public void microphoneLocationIsTheFirstActiveMicrophone() throws Exception {
        Phone phone = Phone.start().waitForBoot();
        JSONObject location = (JSONObject) phone.call("audio", IPC.protocol.request.GET_MICROPHONE_LOCATION, null).result();
        assertEquals(0.5, location.getDouble("x"), 1e-6);
        assertEquals(0.1, location.getDouble("y"), 1e-6);
        assertEquals(0, location.getDouble("z"), 1e-6);
    }
}
