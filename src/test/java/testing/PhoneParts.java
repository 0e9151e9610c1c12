package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Image;
import android.media.MicrophoneInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Environment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.util.Size;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageStatsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The parts of a phone that Robolectric leaves out. The start command's phone has all of them
 * ({@link #equip}); a test adds those it needs. The shadows among them (and
 * {@link WifiP2pShadow}) are in the start's shadow list.
 */
public final class PhoneParts {
    /** A phone's sensors: type, the feature that names it, maximum range, reading, how far its first value sways. */
    private static final Object[][] SENSORS = {
        {Sensor.TYPE_ACCELEROMETER, PackageManager.FEATURE_SENSOR_ACCELEROMETER, 20f, new float[]{1, 0.5f, 9.7f}, 1f},
        {Sensor.TYPE_MAGNETIC_FIELD, PackageManager.FEATURE_SENSOR_COMPASS, 2000f, new float[]{20, -5, -40}, 2f},
        {Sensor.TYPE_GYROSCOPE, PackageManager.FEATURE_SENSOR_GYROSCOPE, 35f, new float[]{0, 0.02f, -0.01f}, 0.1f},
        {Sensor.TYPE_LIGHT, PackageManager.FEATURE_SENSOR_LIGHT, 10000f, new float[]{300}, 20f},
        {Sensor.TYPE_PRESSURE, PackageManager.FEATURE_SENSOR_BAROMETER, 1100f, new float[]{1013.25f}, 0.1f},
        {Sensor.TYPE_PROXIMITY, PackageManager.FEATURE_SENSOR_PROXIMITY, 5f, new float[]{5}, 0f},
        {Sensor.TYPE_RELATIVE_HUMIDITY, PackageManager.FEATURE_SENSOR_RELATIVE_HUMIDITY, 100f, new float[]{45}, 1f},
        {Sensor.TYPE_HEART_RATE, PackageManager.FEATURE_SENSOR_HEART_RATE, 250f, new float[]{72}, 2f},
    };
    /** The other apps' screens that answer the app at once, by package: the result code each gives. */
    static final Map<String, ToIntFunction<Intent>> answers = new HashMap<>();
    /** The dialer's call that is up: its number and when it went off-hook (null: none). */
    static Object[] call;

    private final List<Object[]> sensors = new ArrayList<>();
    private long nextReading, nextFix;

    private PhoneParts() {
    }

    /**
     * Gives the phone, before the app starts, every part: each permission that the manifest asks
     * for granted, sensors, GPS (and a geocoder), a microphone (it hears a tone), cameras, NFC, a
     * fingerprint sensor, telephony with a cell, apps with storage stats, 64 GB of storage at
     * EXTERNAL_STORAGE (emptied first) with media files, contacts, call log, calendar and SMS, and
     * the other apps that answer the app's intents; a speech recognizer, an earpiece and a
     * speaker; the apps' sizes (PackageSizes).
     */
    static PhoneParts equip(Application app) throws Exception {
        PhoneParts parts = new PhoneParts();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (Object[] sensor : SENSORS) {
            parts.sensors.add(new Object[]{addSensor((String) sensor[1], (Integer) sensor[0], (Float) sensor[2]), sensor[3], sensor[4]});
        }
        gps();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        microphone(new CopyOnWriteArrayList<>());
        speechRecognizer();
        audioOutputs();
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT, PackageManager.FEATURE_CAMERA_FLASH}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        legacyCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        legacyCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        camera2("0", CameraCharacteristics.LENS_FACING_BACK, true, new int[]{0, 1});
        camera2("1", CameraCharacteristics.LENS_FACING_FRONT, false, new int[]{0, 1});
        nfc();
        fingerprint();
        cell();
        StatsByUid.byUid.put(app.getApplicationInfo().uid, stats(8 << 20, 2 << 20, 512 << 10));
        installApp("org.example.notes", 10101, 40 << 10);
        installApp("org.example.maps", 10102, 3 << 20);
        installApp("org.example.music", 10103, 12 << 20);
        String storage = System.getenv("EXTERNAL_STORAGE");
        if (storage != null) {
            Path root = Paths.get(storage);
            if (Files.exists(root)) {
                try (Stream<Path> old = Files.walk(root)) {
                    old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
            Files.createDirectories(root);
            ShadowEnvironment.setExternalStorageDirectory(root);
        }
        // 64 GB of storage, 20 GB of it free
        for (File volume : new File[]{Environment.getExternalStorageDirectory(), Environment.getDataDirectory()}) {
            ShadowStatFs.registerStats(volume, 16 << 20, 5 << 20, 5 << 20);
        }
        mediaFiles();
        providers();
        otherApps();
        return parts;
    }

    /** While the app runs: each sensor reports a reading every 200 ms and GPS a fix every second, to whoever listens. */
    void tick() {
        long now = System.currentTimeMillis();
        if (now >= nextReading) {
            nextReading = now + 200;
            for (Object[] sensor : sensors) {
                float[] values = ((float[]) sensor[1]).clone();
                values[0] += (Float) sensor[2] * (float) Math.sin(now / 1000.0);
                sense((Sensor) sensor[0], values);
            }
        }
        if (now >= nextFix) {
            nextFix = now + 1000;
            LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    shadowOf(locations).simulateLocation(fix(provider));
                } catch (RejectedExecutionException droppedAsOnAPhone) {
                    // A listener whose thread has quit: a phone drops the fix, Robolectric throws.
                }
            }
        }
    }

    /** Adds a sensor of that type and the feature that names it. */
    public static Sensor addSensor(String feature, int type, float maximumRange) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        Sensor sensor = SensorBuilder.newBuilder().setType(type).setMaximumRange(maximumRange).build();
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
        return sensor;
    }

    /** A reading to the listeners of the sensor. */
    public static void sense(Sensor sensor, float... values) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
    }

    /** A GPS receiver and network location, both on. */
    public static void gps() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Where the phone is, as the provider finds it. */
    public static Location fix(String provider) {
        Location fix = new Location(provider);
        fix.setLatitude(48.14);
        fix.setLongitude(11.58);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** The phone's geocoder, which knows the place where the phone is. */
    @Implements(Geocoder.class)
    public static class Bavaria {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setCountryCode("DE");
            address.setAdminArea("Bavaria");
            return Collections.singletonList(address);
        }
    }

    /** A microphone that hears a tone in real time, 8000 samples a second; the audio source of each recorder goes to sources. */
    public static void microphone(List<Integer> sources) {
        ShadowAudioRecord.setSourceProvider(record -> {
            sources.add(record.getAudioSource());
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    try {
                        Thread.sleep(size / 8);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                    for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 2 == 0 ? 1000 : -1000);
                    return size;
                }
            };
        });
    }

    /** The phone's built-in audio outputs: its earpiece and its speaker. */
    public static void audioOutputs() {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        for (int type : new int[]{AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER}) {
            shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(type).build(), false);
        }
    }

    /** A speech recognizer: the screen that ACTION_RECOGNIZE_SPEECH finds, and its RecognitionService. */
    public static void speechRecognizer() {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        addActivity(new ComponentName("org.example.speech", "VoiceSearch"), filter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
        ComponentName service = new ComponentName("org.example.speech", "Recognizer");
        shadowOf(packages).addServiceIfNotPresent(service);
        shadowOf(packages).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** The user says text: the speech recognizer that is listening hears it. */
    public static void say(String text) {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowSpeechRecognizer listening = recognizer == null ? null : Shadow.extract(recognizer);
        if (listening == null || listening.isDestroyed() || listening.getLastRecognizerIntent() == null) {
            throw new IllegalStateException("no speech recognizer is listening");
        }
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        listening.triggerOnResults(heard);
    }

    /**
     * A phone whose active microphone sits at (0.5, 0.1, 0): AudioRecord.getActiveMicrophones
     * hands the list that the audio HAL filled to AudioManager, which here adds it.
     */
    @Implements(AudioManager.class)
    public static class ActiveMicrophone extends ShadowAudioManager {
        @Implementation
        protected static void setPortIdForMicrophones(ArrayList<MicrophoneInfo> microphones) throws Exception {
            Constructor<MicrophoneInfo.Coordinate3F> point = MicrophoneInfo.Coordinate3F.class.getDeclaredConstructor(float.class, float.class, float.class);
            point.setAccessible(true);
            Constructor<MicrophoneInfo> microphone = MicrophoneInfo.class.getDeclaredConstructor(String.class, int.class, String.class, int.class, int.class, int.class,
                    MicrophoneInfo.Coordinate3F.class, MicrophoneInfo.Coordinate3F.class, List.class, List.class, float.class, float.class, float.class, int.class);
            microphone.setAccessible(true);
            microphones.add(microphone.newInstance("bottom", AudioDeviceInfo.TYPE_BUILTIN_MIC, "", 0, 1, 0,
                    point.newInstance(0.5f, 0.1f, 0f), point.newInstance(0f, 0f, 1f), null, null, 0f, 0f, 0f, 0));
        }
    }

    /** A legacy camera that opens only when it exists, finds faces, and takes pictures in JPEG. */
    @Implements(Camera.class)
    public static class LegacyCamera extends ShadowCamera {
        public static LegacyCamera last;

        @Implementation
        protected static Camera open(int cameraId) {
            if (cameraId >= Camera.getNumberOfCameras()) throw new RuntimeException("Fail to connect to camera service");
            Camera camera = ShadowCamera.open(cameraId);
            last = Shadow.extract(camera);
            return camera;
        }

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            if (parameters.get("max-num-detected-faces-hw") == null) parameters.set("max-num-detected-faces-hw", 4);
            return parameters;
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(jpeg(), null);
        }
    }

    /** Camera2 hands its callbacks to the caller's looper when no handler is given, as a phone does. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    public static class Camera2Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /**
     * A camera2 capture fills each of its targets: an ImageReader's surface gets a picture. A
     * repeating request gets a capture result for each frame, five a second while it runs, whose
     * STATISTICS_FACES holds the faces in front of the camera when it asks for face detection.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Camera2Session extends ShadowCameraCaptureSessionImpl {
        /** How many faces are in front of the cameras. */
        public static volatile int faces;
        @RealObject
        private CameraCaptureSession session;
        private Handler frames;
        private Runnable frame;

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            for (Surface target : request.getTargets()) {
                target.unlockCanvasAndPost(target.lockCanvas(null));
            }
            return 1;
        }

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            stopRepeating();
            frames = handler != null ? handler : new Handler(Looper.myLooper());
            frame = new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onCaptureCompleted(session, request, result(request));
                    frames.postDelayed(this, 200);
                }
            };
            frames.post(frame);
            return 1;
        }

        @Implementation
        protected void stopRepeating() {
            if (frame != null) frames.removeCallbacks(frame);
            frame = null;
        }

        @Implementation
        @Override
        protected void close() {
            stopRepeating();
            super.close();
        }

        private static TotalCaptureResult result(CaptureRequest request) {
            TotalCaptureResultBuilder result = TotalCaptureResultBuilder.newBuilder();
            Integer detection = request.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE);
            if (detection != null && detection != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
                Face[] seen = new Face[faces];
                for (int i = 0; i < seen.length; i++) {
                    seen[i] = new Face.Builder().setBounds(new Rect(100 + 200 * i, 100, 250 + 200 * i, 300)).setScore(90).build();
                }
                result.set(CaptureResult.STATISTICS_FACES, seen);
            }
            return result.build();
        }
    }

    /**
     * An ImageReader's image holds the camera's picture, jpeg(), in its one plane; with Robolectric's
     * ShadowImageReader, whose surface takes the capture (the start lists it: native graphics pick another).
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Picture extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            ByteBuffer data = ByteBuffer.wrap(jpeg());
            return new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return data;
                }
            }};
        }
    }

    public static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Adds a legacy camera facing this way (Camera.CameraInfo.CAMERA_FACING_*). */
    public static void legacyCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Adds a camera2 camera facing this way (CameraCharacteristics.LENS_FACING_*). */
    public static void camera2(String id, int facing, boolean flash, int[] faceModes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x22, new Size(640, 480)).addOutputSize(0x22, new Size(320, 240))
                        .addOutputSize(0x21, new Size(1280, 960)).build());
        shadow.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, faceModes);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    /** An NFC controller, switched on. */
    public static void nfc() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /**
     * The NFC adapter hands a tag held to the phone to the activity that enabled foreground
     * dispatch (until it disables it), as Android does: it sends the PendingIntent that the
     * activity gave, filled with ACTION_TAG_DISCOVERED, the tag and its id.
     */
    @Implements(NfcAdapter.class)
    public static class Nfc extends ShadowNfcAdapter {
        /** The activity dispatching now (Robolectric keeps the last one that enabled it, and its PendingIntent and filters). */
        private Activity dispatching;

        @Implementation
        @Override
        protected void enableForegroundDispatch(Activity activity, PendingIntent intent, IntentFilter[] filters, String[][] techLists) {
            super.enableForegroundDispatch(activity, intent, filters, techLists);
            dispatching = activity;
        }

        @Implementation
        @Override
        protected void disableForegroundDispatch(Activity activity) {
            super.disableForegroundDispatch(activity);
            if (activity == dispatching) dispatching = null;
        }

        /**
         * A tag held to the phone: the activity that it went to, or null when nothing took it (NFC
         * off, or no activity dispatching whose filters take a plain tag).
         */
        public static Activity tag() throws PendingIntent.CanceledException {
            Application app = RuntimeEnvironment.getApplication();
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
            Nfc nfc = adapter == null || !adapter.isEnabled() ? null : Shadow.extract(adapter);
            if (nfc == null || nfc.dispatching == null || nfc.dispatching.isFinishing()) return null;
            boolean taken = nfc.getFilters() == null;
            for (IntentFilter filter : taken ? new IntentFilter[0] : nfc.getFilters()) {
                taken |= filter.matchAction(NfcAdapter.ACTION_TAG_DISCOVERED);
            }
            if (!taken) return null;
            Tag tag = ShadowNfcAdapter.createMockTag();
            nfc.getIntent().send(app, 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId()));
            return nfc.dispatching;
        }
    }

    /**
     * A Wi-Fi radio with the networks in range (none at first): getScanResults lists them, and a
     * scan that an app starts is answered with SCAN_RESULTS_AVAILABLE, as on a phone, found any or not.
     */
    @Implements(WifiManager.class)
    public static class WifiScan extends ShadowWifiManager {
        public static final List<ScanResult> networks = new CopyOnWriteArrayList<>();

        /** A network in range: its name, access point address and signal level (dBm), on channel 1. */
        public static void inRange(String ssid, String bssid, int level) {
            networks.add(ShadowScanResult.newInstance(ssid, bssid, "", level, 2412));
        }

        @Implementation
        @Override
        protected List<ScanResult> getScanResults() {
            return new ArrayList<>(networks);
        }

        @Implementation
        @Override
        protected boolean startScan() {
            new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true)));
            return true;
        }
    }

    /** Telephony, and one cell in reach: a WCDMA cell whose signal is -90 dBm. */
    public static void cell() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setAllCellInfo(Collections.singletonList(CellInfoWcdmaBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-90).build()).build()));
    }

    /** A fingerprint sensor with one enrolled finger. */
    public static void fingerprint() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
    }

    /**
     * The user touches the fingerprint sensor with the enrolled finger or another: the
     * authentication that an app runs succeeds (and ends) or fails; false when none runs.
     */
    public static boolean finger(boolean enrolled) {
        if (ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback") == null) return false;
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        if (enrolled) {
            sensor.authenticationSucceeds();
            ReflectionHelpers.setStaticField(ShadowFingerprintManager.class, "pendingCallback", null);
        } else {
            sensor.authenticationFails();
        }
        return true;
    }

    /** Storage stats by app uid, which Robolectric's stats manager keeps only by package. */
    @Implements(StorageStatsManager.class)
    public static class StatsByUid extends ShadowStorageStatsManager {
        public static final Map<Integer, StorageStats> byUid = new HashMap<>();

        @Implementation
        protected StorageStats queryStatsForUid(UUID storageUuid, int uid) {
            return byUid.getOrDefault(uid, new StorageStats());
        }
    }

    /** The package manager answers an app's sizes (getPackageSizeInfo) from its storage stats, as {@link StatsByUid} has them. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class PackageSizes extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected void getPackageSizeInfoAsUser(String packageName, int userId, Object observer) {
            PackageStats sizes = new PackageStats(packageName);
            StorageStats stats = null;
            try {
                stats = StatsByUid.byUid.get(RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0).uid);
            } catch (PackageManager.NameNotFoundException notInstalled) {
                // answered as failed, with no sizes
            }
            boolean found = stats != null;
            if (found) {
                sizes.codeSize = stats.getAppBytes();
                sizes.dataSize = stats.getDataBytes();
                sizes.cacheSize = stats.getCacheBytes();
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    ((IPackageStatsObserver) observer).onGetStatsCompleted(sizes, found);
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            });
        }
    }

    private static StorageStats stats(long codeBytes, long dataBytes, long cacheBytes) {
        StorageStats stats = new StorageStats();
        stats.codeBytes = codeBytes;
        stats.dataBytes = dataBytes;
        stats.cacheBytes = cacheBytes;
        return stats;
    }

    /** Installs an app whose code takes 1000 bytes and its data 200, with its cache. */
    public static ApplicationInfo installApp(String packageName, int uid, long cacheBytes) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        app.applicationInfo.uid = uid;
        app.applicationInfo.storageUuid = StorageManager.UUID_DEFAULT;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        StatsByUid.byUid.put(uid, stats(1000, 200, cacheBytes));
        return app.applicationInfo;
    }

    /** Photos, a song, a video and a document on the phone's storage, and the media store that lists them. */
    public static MediaStoreProvider mediaFiles() throws Exception {
        MediaStoreProvider media = MediaStoreProvider.registered();
        String[][] files = {{"images", "DCIM/Camera/IMG_0001.jpg"}, {"images", "DCIM/Camera/IMG_0002.jpg"}, {"audio", "Music/Song.mp3"},
            {"video", "Movies/Clip.mp4"}, {"file", "Documents/Notes.pdf"}};
        for (String[] kind : files) {
            File file = new File(Environment.getExternalStorageDirectory(), kind[1]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), kind[0].equals("images") ? jpeg() : new byte[4096]);
            media.add(kind[0], file.getPath(), file.length(), "external_primary");
        }
        return media;
    }

    private static ContentValues row(Object... keyValues) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            if (value instanceof Long) {
                row.put((String) keyValues[i], (Long) value);
            } else if (value instanceof Integer) {
                row.put((String) keyValues[i], (Integer) value);
            } else {
                row.put((String) keyValues[i], (String) value);
            }
        }
        return row;
    }

    /** The phone's contacts (two, with their numbers), call log, calendar and SMS. */
    public static void providers() {
        MemoryProvider contacts = Robolectric.setupContentProvider(MemoryProvider.class, ContactsContract.AUTHORITY);
        String[][] people = {{"1", "Ada", "Lovelace", "+15550100"}, {"2", "Alan", "Turing", "+15550111"}};
        for (String[] person : people) {
            contacts.insert(ContactsContract.Contacts.CONTENT_URI, row("_id", Integer.valueOf(person[0]), "display_name", person[1] + " " + person[2]));
            contacts.insert(ContactsContract.RawContacts.CONTENT_URI, row("_id", Integer.valueOf(person[0]), "contact_id", person[0]));
            contacts.insert(ContactsContract.Data.CONTENT_URI, row("contact_id", person[0], "raw_contact_id", person[0], "mimetype",
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1", person[1] + " " + person[2], "data2", person[1], "data3", person[2]));
            // a number is a data row too, which Phone.CONTENT_URI lists with its contact's name
            contacts.insert(ContactsContract.Data.CONTENT_URI, row("contact_id", person[0], "raw_contact_id", person[0], "mimetype",
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", person[3], "data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
            contacts.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row("contact_id", person[0], "data1", person[3],
                    "data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "display_name", person[1] + " " + person[2]));
        }
        long now = System.currentTimeMillis();
        Robolectric.setupContentProvider(MemoryProvider.class, CallLog.AUTHORITY).insert(CallLog.Calls.CONTENT_URI, row(CallLog.Calls.NUMBER, "+15550100",
                CallLog.Calls.DATE, now - 3600000, CallLog.Calls.DURATION, 42, CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE, CallLog.Calls.CACHED_NAME, "Ada Lovelace"));
        Robolectric.setupContentProvider(MemoryProvider.class, CalendarContract.AUTHORITY).insert(CalendarContract.Events.CONTENT_URI, row(CalendarContract.Events.TITLE,
                "Lunch", CalendarContract.Events.DTSTART, now + 86400000, CalendarContract.Events.DTEND, now + 90000000, CalendarContract.Events.EVENT_TIMEZONE, "UTC"));
        Robolectric.setupContentProvider(MemoryProvider.class, "sms").insert(Telephony.Sms.CONTENT_URI, row(Telephony.Sms.ADDRESS, "+15550111",
                Telephony.Sms.BODY, "See you at lunch", Telephony.Sms.DATE, now - 60000, Telephony.Sms.READ, 1, Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX));
    }

    /**
     * The other apps that answer the app's intents, as their user would: a gallery and a file
     * manager (the user looks, then goes back), the package installer and uninstaller (the user
     * confirms), the screen that asks for the SMS role (the user accepts) and the dialer (it calls).
     */
    public static void otherApps() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packages = app.getPackageManager();
        ResolveInfo gallery = resolveInfo("org.example.gallery", "Gallery");
        shadowOf(packages).addResolveInfoForIntent(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY), gallery);
        shadowOf(packages).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT).setType("*/*"), resolveInfo("org.example.files", "Files"));
        answers.put("org.example.gallery", intent -> Activity.RESULT_CANCELED);
        answers.put("org.example.files", intent -> Activity.RESULT_CANCELED);

        IntentFilter uninstall = filter(Intent.ACTION_UNINSTALL_PACKAGE);
        uninstall.addAction(Intent.ACTION_DELETE);
        uninstall.addDataScheme("package");
        IntentFilter install = filter(Intent.ACTION_VIEW);
        install.addDataScheme("content");
        install.addDataScheme("file");
        try {
            install.addDataType("application/vnd.android.package-archive");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        addActivity(new ComponentName("com.android.packageinstaller", "UninstallerActivity"), uninstall);
        addActivity(new ComponentName("com.android.packageinstaller", "InstallStart"), install);
        answers.put("com.android.packageinstaller", intent -> {
            if (intent.getData() != null && "package".equals(intent.getData().getScheme())) {
                shadowOf(packages).deletePackage(intent.getData().getSchemeSpecificPart());
            }
            return Activity.RESULT_OK;
        });

        addActivity(new ComponentName("org.robolectric.permissioncontroller", "RequestRoleActivity"), filter(RoleManager.ACTION_REQUEST_ROLE));
        answers.put("org.robolectric.permissioncontroller", intent -> {
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
            return Activity.RESULT_OK;
        });

        IntentFilter dial = filter(Intent.ACTION_CALL);
        dial.addDataScheme("tel");
        addActivity(new ComponentName("com.android.dialer", "CallActivity"), dial);
        answers.put("com.android.dialer", PhoneParts::dial);
    }

    /** The phone's dialer takes an ACTION_CALL: the call goes off-hook for the phone's call-state listeners. */
    public static int dial(Intent intent) {
        call = new Object[]{intent.getData().getSchemeSpecificPart(), System.currentTimeMillis()};
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, (String) call[0]);
        return Activity.RESULT_CANCELED;
    }

    /** The user hangs up the dialer's call: it goes into the call log, and idle for the call-state listeners. */
    public static void hangUp() {
        if (call == null) {
            throw new IllegalStateException("no call to hang up");
        }
        long start = (Long) call[1];
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, row(CallLog.Calls.NUMBER, call[0], CallLog.Calls.DATE, start,
                CallLog.Calls.DURATION, (System.currentTimeMillis() - start) / 1000, CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE, (String) call[0]);
        call = null;
    }

    private static ResolveInfo resolveInfo(String packageName, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = name;
        return info;
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static void addActivity(ComponentName screen, IntentFilter filter) {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).addActivityIfNotPresent(screen);
        shadowOf(packages).addIntentFilterForActivity(screen, filter);
    }
}
