package com.dortatix.diagnostics.AudioTests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.dortatix.diagnostics.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import testing.DiagnosticsSession;
import testing.Phone;
import testing.PhoneParts;

/** The audio screens, each started as ActivityLauncher starts it and driven through the audio shadows. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    final Context app = RuntimeEnvironment.getApplication();
    final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /** The audio source of each recorder the screens open. */
    final List<Integer> sources = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        Phone.reset();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        PhoneParts.microphone(sources);
    }

    static <T extends Activity> DiagnosticsSession<T> run(Class<T> type, String params) throws Exception {
        return DiagnosticsSession.start(type, new JSONObject(params), screen -> { });
    }

    void headset(int state, int microphone) {
        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", microphone));
    }

    @Test
    public void loudSpeakerPlaysOnTheSpeakerAndPassesOnYes() throws Exception {
        DiagnosticsSession<LoudSpeakerTest> test = run(LoudSpeakerTest.class, "{'testParam02': 1000}");
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        test.answer("1");
        assertEquals("pass", test.result().getString("result"));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        DiagnosticsSession<LoudSpeakerTest> unheard = run(LoudSpeakerTest.class, "{'testParam02': 0}");
        unheard.answer("2");
        assertEquals("Test Failed", unheard.result().getString("reason"));
    }

    @Test
    public void headsetPlaysOnceAHeadsetIsPluggedAndFailsWithoutOne() throws Exception {
        headset(1, 0);
        DiagnosticsSession<HeadsetTest> test = run(HeadsetTest.class, "{'testParam02': 0, 'testParam03': 0}");
        assertEquals(app.getString(R.string.headset_testinstructions2), ((TextView) test.screen.findViewById(R.id.generic_text_instructions)).getText().toString());
        test.answer("1");
        assertEquals("pass", test.result().getString("result"));

        headset(0, 0);
        JSONObject none = run(HeadsetTest.class, "{'timeout': 0}").result();
        assertEquals("fail", none.getString("result"));
        assertEquals("Timeout", none.getString("reason"));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void earpiecePlaysThroughTheEarpieceAndIsCanceledOnceWithoutOne() throws Exception {
        PhoneParts.audioOutputs();
        DiagnosticsSession<Earpiece> test = run(Earpiece.class, "{'testParam02': 1000, 'timeout': 20}");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        test.answer("1");
        assertEquals("pass", test.result().getString("result"));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        shadowOf(audio).setOutputDevices(new ArrayList<>());
        DiagnosticsSession<Earpiece> none = run(Earpiece.class, "{}");
        assertEquals("canceled", none.result().getString("result"));
        assertEquals(1, none.results.size());
    }

    @Test
    public void aCaptionWithACommaOrATimeoutThatIsNoNumberStillLetsTheAudioTestsAskAndEnd() throws Exception {
        DiagnosticsSession<VibrationTest> vibration = run(VibrationTest.class, "{'testParam01': 50, 'passKey': 'Yes, it did'}");
        vibration.answer("1");
        assertEquals("pass", vibration.result().getString("result"));

        JSONObject unanswered = run(LoudSpeakerTest.class, "{'testParam02': 0, 'timeout': 1, 'alertTimeout': 'x'}").result();
        assertEquals("fail", unanswered.getString("result"));
        assertEquals("Timeout", unanswered.getString("reason"));

        PhoneParts.audioOutputs();
        DiagnosticsSession<Earpiece> earpiece = run(Earpiece.class, "{'testParam02': 0, 'timeout': 'x'}");
        earpiece.answer("1");
        assertEquals("pass", earpiece.result().getString("result"));
    }

    @Test
    public void microphoneRecordsPlaysBackOnTheSecondScreenAndAsksThere() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Bundle secondMic = new Bundle();
        secondMic.putBoolean("secondMic", true);
        DiagnosticsSession<MicrophoneTest> test = DiagnosticsSession.start(MicrophoneTest.class,
                new JSONObject("{'testParam01': 1, 'testInstructions02': 'Listen now'}"), secondMic, screen -> { });
        assertEquals(app.getString(R.string.microphone_test_header2), ((TextView) test.screen.findViewById(R.id.generic_text_header)).getText().toString());
        Phone.idleUntil(() -> shadowOf(test.screen).peekNextStartedActivity() != null);
        Activity second = DiagnosticsSession.launched(test.screen);
        assertEquals("Listen now", ((TextView) second.findViewById(R.id.generic_text_instructions)).getText().toString());
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, (int) sources.get(0));
        test.answer("1");
        assertTrue(test.sent.get(0).send.getJSONObject("args").get("context") == second);
        assertEquals("pass", test.result().getString("result"));
        assertEquals(1, test.results.size());
        assertTrue(second.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        JSONObject denied = run(MicrophoneTest.class, "{}").result();
        assertEquals("aborted", denied.getString("result"));
        assertEquals("Missing Permission", denied.getString("reason"));
    }

    @Test
    public void aMicrophoneThatRecordsNothingEndsTheTestAsATestError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                throw new IllegalStateException("microphone gone");
            }
        });
        // Nothing recorded: the playback track cannot be made, and the recorder's runnable hands
        // that to the test.
        JSONObject broken = run(MicrophoneTest.class, "{'testParam01': 1}").result();
        assertEquals("canceled", broken.getString("result"));
        assertEquals("Test Error", broken.getString("reason"));
    }

    @Test
    public void earphonesRecordThroughTheHeadsetMicAndAskOnceUnplugged() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        headset(1, 1);
        DiagnosticsSession<EarphonesNew> test = run(EarphonesNew.class, "{'testParam01': 1}");
        Phone.idleUntil(() -> !sources.isEmpty());
        headset(0, 0);
        Phone.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("pass", test.result().getString("result"));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Thread.sleep(100);
        Phone.idleUntil(() -> true);
        assertEquals(1, test.results.size());

        headset(1, 0);
        JSONObject noMic = run(EarphonesNew.class, "{'timeout': 0}").result();
        assertEquals("Timeout", noMic.getString("reason"));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void speechRecognitionPassesWhenThePassWordIsHeard() throws Exception {
        JSONObject unsupported = run(SpeechRecognition.class, "{}").result();
        assertEquals("canceled", unsupported.getString("result"));
        assertEquals("Not Supported", unsupported.getString("reason"));

        PhoneParts.speechRecognizer();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DiagnosticsSession<SpeechRecognition> test = run(SpeechRecognition.class, "{'passKey': 'hello'}");
        assertEquals("Please say \"Hello\"", ((TextView) test.screen.findViewById(R.id.generic_text_instructions)).getText().toString());
        PhoneParts.say("yellow");
        assertEquals(app.getString(R.string.speech_recognition_no_matching_result), ((TextView) test.screen.findViewById(R.id.generic_text_instructions)).getText().toString());
        PhoneParts.say("Hello");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("pass", test.result().getString("result"));
    }

    @Test
    public void vibrationVibratesThenAsksAndIsCanceledWithoutAVibrator() throws Exception {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        DiagnosticsSession<VibrationTest> test = run(VibrationTest.class, "{'testParam01': 50}");
        test.answer("1");
        assertArrayEquals(new long[]{0, 50, 300}, shadowOf(vibrator).getPattern());
        assertEquals("pass", test.result().getString("result"));

        shadowOf(vibrator).setHasVibrator(false);
        JSONObject none = run(VibrationTest.class, "{}").result();
        assertEquals("canceled", none.getString("result"));
        assertEquals("Hardware isn't available", none.getString("reason"));
    }
}
