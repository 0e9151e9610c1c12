/*
 * Main screen that hosts a retained web-view fragment and links the engine with Android services.
 * On start it loads the stored account id, device id and token, reads the install referrer, and
 * then runs the account check (maybeCreateAccount), which also runs on a background thread at
 * start, whenever connectivity returns and after the call-log permission is granted. Wi-Fi on/off
 * broadcasts, Wi-Fi Direct events, shared files, the location-settings dialog result and
 * permission results are all forwarded to the engine through EngineExport; backup or import work
 * starts only when the needed permission is present. The static peerManager and accountBusy
 * outlive a single activity instance, so each onCreate stops the old peer manager and onDestroy
 * clears it.
 */
package de.melverel.xtransfer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.OpenableColumns;
import android.provider.Telephony;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import app.AppContext;
import de.melverel.xtransfer.util.ConfigStore;
import de.melverel.xtransfer.util.ConnectivityLiveData;
import de.melverel.xtransfer.util.DebugLog;
import de.melverel.xtransfer.util.DeviceUtils;
import de.melverel.xtransfer.util.NetworkInfo2;
import de.melverel.xtransfer.util.TokenEncoder;
import de.melverel.xtransfer.backup.CallLogBackupTask;
import de.melverel.xtransfer.backup.ContactsBackupTask;
import de.melverel.xtransfer.wifi.WifiDirectManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;
import wtg.common.EngineExport;
import wtg.common.EngineImport;

public class XtransferMainActivity extends AppCompatActivity implements WifiDirectManager.WifiDirectListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, UiListener {

    /**
     * Re-entry guard for maybeCreateAccount; it is set under the class lock and cleared on every
     * exit after that lock.
     */
    public static Boolean accountBusy = false;
    public WebViewFragment webViewFragment;
    /**
     * Static so that a recreated activity can find and stop the manager created by the previous
     * instance.
     */
    public static WifiDirectManager peerManager = null;
    public Context activityContext;
    /**
     * Request code for the location-settings dialog; onActivityResult compares against it to
     * report the GPS state.
     */
    public static int gpsRequestCode = 100;
    public InstallReferrerClient referrerClient;
    /**
     * Last Wi-Fi state reported by wifiStateReceiver; the connectivity observer reads it to report
     * Wi-Fi to the engine again.
     */
    public static Boolean wifiEnabled = false;

    /**
     * Connects to the install-referrer service asynchronously. Every outcome, including an
     * exception while connecting, leaves installReferrer non-null and then runs the account check,
     * which stays blocked while installReferrer is null.
     */
    private void connectInstallReferrer() {

        try {
            referrerClient = InstallReferrerClient.newBuilder(this).build();

            referrerClient.startConnection(new InstallReferrerStateListener() {

                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Response code 0 reads the referrer; every other code means it could not be
                    // read. In the failure cases installReferrer is set to "" rather than left null,
                    // because maybeCreateAccount returns early while it is null.
                    switch (responseCode) {
                        case 0:

                            // Connection established.
                            try {
                                InteractAccount.installReferrer = referrerClient.getInstallReferrer().getInstallReferrer();
                                Timber.d("Referrer %s ", new Object[]{InteractAccount.installReferrer});
                            } catch (RemoteException ex) {
                                InteractAccount.installReferrer = "";
                                Timber.d("Referrer %s ", new Object[]{ex.getMessage()});
                            }

                            // Close the referrer service connection.
                            referrerClient.endConnection();

                            triggerAccountCheck(XtransferMainActivity.this);

                            break;

                        case 2:

                            // API not available on the current Play Store app.
                            InteractAccount.installReferrer = "";
                            triggerAccountCheck(XtransferMainActivity.this);
                            break;

                        case 1:

                            // Connection couldn't be established.
                            InteractAccount.installReferrer = "";
                            triggerAccountCheck(XtransferMainActivity.this);
                            break;

                        default:

                            // Any other setup outcome also leaves the referrer unread.
                            InteractAccount.installReferrer = "";
                            triggerAccountCheck(XtransferMainActivity.this);
                            break;
                    }
                }

                // A later disconnect is ignored; the referrer is not fetched again.
                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (Exception ex) {
            // Set to "" so that the account check can still go ahead; calling maybeCreateAccount
            // directly has the same effect as triggerAccountCheck(this).
            Timber.d("Referrer exception: %s ", new Object[]{ex.getMessage()});
            InteractAccount.installReferrer = "";
            maybeCreateAccount();
        }
    }

    /**
     * Checks the location settings against one high-accuracy request. If the system can resolve
     * the problem, it shows the settings dialog with gpsRequestCode, and the user's answer arrives
     * in onActivityResult, which reports it to the engine.
     */
    @Override
    public void enableLocation() {

        Log.e("WTGGPS", "enableLocation");

        // Build and connect an API client with the location API and this activity as listener.
        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(this);
        clientBuilder.addApi(LocationServices.API);
        clientBuilder.addConnectionCallbacks(this);
        clientBuilder.addOnConnectionFailedListener(this);

        // The client is not stored, and its connection callbacks in this class do nothing.
        clientBuilder.build().connect();

        // High accuracy, 30 sec interval.
        LocationRequest locationRequest = LocationRequest.create();
        // 100 is the accuracy value this request is given. The interval becomes 30000 ms and the
        // fastest interval 5000 ms.
        locationRequest.setPriority(100);
        locationRequest.setInterval(30000L);
        locationRequest.setFastestInterval(5000L);//5 sec


        ArrayList<LocationRequest> requests = new ArrayList<>();
        requests.add(locationRequest);

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addAllLocationRequests(requests).setAlwaysShow(true).setNeedBle(false).build();

        Task<LocationSettingsResponse> result = settingsClient.checkLocationSettings(settingsRequest);

        // A check that succeeds returns without calling the engine; only the dialog outcome
        // reaches WTG_wd_on_gps_status.
        result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    LocationSettingsResponse locationSettingsResponse = task.getResult(ApiException.class);
                } catch (ApiException exception) {

                    // Status codes other than the two handled below do nothing.
                    switch (exception.getStatusCode()) {
                        // Settings change unavailable
                        case 8502:
                            Log.d("wtggps", "Setting change not allowed");
                            break;
                        // Resolution required
                        case 6:

                            try {

                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                Activity activity = XtransferMainActivity.this;
                                int requestCode = getGpsRequestCode();
                                Status status = resolvable.getStatus();
                                // The request code must match getGpsRequestCode(), or
                                // onActivityResult will not recognise the result.
                                if (status.hasResolution()) {
                                    activity.startIntentSenderForResult(status.getResolution().getIntentSender(), requestCode,
                                            null, 0, 0, 0);
                                }

                            } catch (IntentSender.SendIntentException ex) {

                            } catch (ClassCastException ex) {

                            }
                            break;

                    }
                }
            }
        });
    }

    public static int getGpsRequestCode() {
        return gpsRequestCode;
    }

    //Returns true if the device is in Wi-Fi.
    public static Boolean isWifiEnabled() {

        return wifiEnabled;
    }

    //Sets true if the device is in Wi-Fi.
    public static Boolean setWifiEnabled(Boolean enable) {

       wifiEnabled = enable;
       return  wifiEnabled;
    }

    /**
     * Tracks Wi-Fi on/off changes and reports them to the engine.
     */
    public BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            switch(state) {
                case WifiManager.WIFI_STATE_ENABLED:
                    Log.d("wifi", "WiFi is enabled");
                    setWifiEnabled(true);
                    EngineExport.WTG_xfer_on_wifi_status(true);
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    Log.d("wifi", "WiFi is disabled");
                    setWifiEnabled(false);
                    EngineExport.WTG_xfer_on_wifi_status(false);
                    break;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_xtransfer_main);

        // The "SECONDARY" extra must be a colour string that Color.parseColor accepts, for example
        // "#336699".
        if (getIntent().getExtras() != null) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            String value = getIntent().getExtras().getString("SECONDARY");

            if (value != null) {
                window.setStatusBarColor(Color.parseColor(value));
            }
        }


        activityContext = this;
        // Set before any AppContext.getContext() call below, which the peer manager, ConfigStore
        // and permission checks all rely on.
        AppContext.setContext((Context)this);
        AppContext.setActivity(XtransferMainActivity.this);

        Bundle extras =  getIntent().getExtras();


        // A fragment tagged "web-view" that is already present is reused; only a new one receives
        // the launch extras as its arguments.
        webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("web-view");

        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (webViewFragment == null) {
            webViewFragment = new WebViewFragment();
            webViewFragment.setArguments(extras);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (R.id.container == 0) {
                throw new IllegalArgumentException("Must use non-zero containerViewId");
            }
            transaction.add(R.id.container, webViewFragment, "web-view");
            transaction.commit();
        }

        // Turns Wi-Fi on only when no network is available and Wi-Fi is currently off.
        if (!NetworkInfo2.isNetworkAvailable()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (!wifiManager.isWifiEnabled())
                wifiManager.setWifiEnabled(true);
        }


        Intent receivedIntent = getIntent();

        // Files shared through the launching intent are handled here; files shared while the
        // activity is already running arrive through onNewIntent.
        handleShareIntent(receivedIntent);

        // A manager left over from an earlier instance is stopped before a new one replaces it.
        if (peerManager != null) {
            peerManager.stop(AppContext.getContext());
        }

        peerManager = null;

        peerManager = new WifiDirectManager(this);
        AppContext.setWifiPeerHandler(peerManager);

        // A stored -1 is mapped to 0, the value the account code treats as no id.
        InteractAccount.accountId = ConfigStore.getLong(AppContext.getContext().getApplicationContext(),
                "account_id");

        if (InteractAccount.accountId == -1)
            InteractAccount.accountId = 0;

        InteractAccount.deviceId = ConfigStore.getLong(AppContext.getContext().getApplicationContext(),
                "device_id");

        if (InteractAccount.deviceId == -1)
            InteractAccount.deviceId = 0;

        InteractAccount.loginToken = ConfigStore.getString(AppContext.getContext().getApplicationContext(),
                "token");

        InteractAccount.encodedToken = Base64.encodeToString(TokenEncoder.encode(InteractAccount.loginToken), Base64.DEFAULT);

        // The referrer's outcome may run the account check at once, so the stored account is read first.
        connectInstallReferrer();

        // If the referrer has not been read yet, this run returns at once and the referrer
        // callback runs the check again; accountBusy stops two runs from overlapping.
        new Thread(new Runnable() {
            public void run() {

                triggerAccountCheck(XtransferMainActivity.this);
            }
        }).start();

        ConnectivityLiveData connectionLiveData = new ConnectivityLiveData(this);
        // The observer is tied to this activity's lifecycle. Each reconnect reports Wi-Fi again
        // and retries the account check off the main thread, so that a login or creation that
        // failed while offline is attempted again.
        connectionLiveData.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isConnected) {
                if (isConnected) {

                    new Thread(new Runnable() {
                        public void run() {

                            if (isWifiEnabled())
                                EngineExport.WTG_xfer_on_wifi_status(true);

                            triggerAccountCheck(XtransferMainActivity.this);
                        }
                    }).start();

                } else {

                    Timber.i("Internet disconnected");

                }

            }
        });

        IntentFilter wifiStateFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiStateReceiver, wifiStateFilter);
    }

    /**
     * Triggers account check.
     *
     * @param mainActivity
     */
    public static void triggerAccountCheck(XtransferMainActivity mainActivity) {

        mainActivity.maybeCreateAccount();
    }

    /**
     * Order matters: it waits for the referrer (null means not fetched yet), prevents re-entry,
     * initialises interact once, then tries a token login before automatic creation. accountBusy
     * is checked and set under a class lock, so only one thread at a time passes the check.
     */
    private void maybeCreateAccount() {

        // Checked before the lock; a null value means the referrer outcome is still pending, and
        // the referrer callback will call this method again.
        if (InteractAccount.installReferrer == null)
            return;

        synchronized (XtransferMainActivity.class) {
            if (accountBusy) {
                return;
            }

            accountBusy = true;
        }

        // A failed initialisation releases the guard, so a later trigger (a reconnect, for
        // example) retries it.
        if (!InteractAccount.interactReady) {

            if (!InteractAccount.initInteract()) {

                accountBusy = false;
                return;
            }
        }


        if (!InteractAccount.pendingFlag) {

            if (InteractAccount.loginWithToken()) {

                accountBusy = false;
                return;
            }

            // Without READ_PHONE_STATE no account is created; the guard is released, and a later
            // trigger can try again.
            if (DeviceUtils.hasPermission(XtransferMainActivity.this, android.Manifest.permission.READ_PHONE_STATE)) {

                InteractAccount.createAccountAutomatically();
            }
        }

        accountBusy = false;
    }

    /**
     * Only ACTION_SEND and ACTION_SEND_MULTIPLE intents carry files to collect; any other action
     * is ignored.
     */
    public void handleShareIntent(Intent intent) {

        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {

            collectSharedFiles(intent);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        handleShareIntent(intent);
    }

    @Override
    public void onDeviceDetails(String deviceName, String deviceAddress) {
        Timber.i("Self Device: " + deviceName + ", " + deviceAddress);
        EngineExport.WTG_wd_on_listen(deviceName, deviceAddress);
    }


    @Override
    public void onPeersFound(String[] peers) {

        EngineExport.WTG_wd_on_discover(peers);
    }

    @Override
    public void onConnectionInfo(String ipAddr, boolean groupOwner) {
        Timber.i("Group Owner IP : "+ ipAddr);
        EngineExport.WTG_wd_on_connect(ipAddr, groupOwner);
    }

    @Override
    public void onDisconnected() {
        EngineExport.WTG_wd_on_disconnect();
    }

    private ArrayList<Uri> imageUris = new ArrayList<Uri>();

    public void collectSharedFiles(Intent intent) {

        org.json.JSONArray filesInfo = new org.json.JSONArray();

        org.json.JSONObject fileInfo = null;

        ArrayList<Uri> sharedUris = new ArrayList<Uri>();

        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {

            // With ACTION_SEND_MULTIPLE and no EXTRA_STREAM, nothing is added.
            ArrayList<Uri> streamUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streamUris != null) {
                sharedUris.addAll(streamUris);
            }
        }
        else {
            // A single share without EXTRA_STREAM adds null, and the loop skips it.
            sharedUris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }

        for (int i = 0; i < sharedUris.size(); i++) {

            fileInfo = null;
            Uri imgUri = sharedUris.get(i);

            if (imgUri == null)
                continue;

            String filePath = imgUri.toString();

            if (filePath == null)
                continue;

            // Any URI whose string contains "file:" is read as a local path and kept only if that
            // file exists; every other URI is queried through the content resolver.
            if (filePath.contains("file:")) {

                filePath = imgUri.getPath();

                File file = new File(filePath);

                if (!file.exists()) {
                    continue;
                }

                try {

                    fileInfo = new org.json.JSONObject();
                    fileInfo.put("file", filePath);
                    filesInfo.put(fileInfo);

                } catch(Exception e) {

                    Log.e("handleReceivedFileURIs", "Exception - " + e.getMessage());
                }
            }

            else {

                Cursor returnCursor = getContentResolver().query(sharedUris.get(i), null, null, null, null);//images

                if (returnCursor == null) {
                    Log.e("handleReceivedFileURIs", "image uri curson is null ");
                    continue;
                }

                fileInfo = new org.json.JSONObject();

                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

                // If the cursor has no row, or a column is missing, the reads below throw, and the
                // catch skips this entry.
                returnCursor.moveToFirst();

                try {

                    filePath = returnCursor.getString(nameIndex);

                    // This continue runs inside the try, so the entry is skipped before it is
                    // added to the array.
                    if (filePath == null)
                        continue;

                    fileInfo.put("file", filePath);
                    fileInfo.put("size", returnCursor.getLong(sizeIndex));

                    filesInfo.put(fileInfo);

                } catch(Exception e) {

                    Log.e("Exception",  "Exception - " + e.getMessage());
                }
            }
        }

        // The engine is not called when no URI produced an entry.
        if (filesInfo.length() > 0) {

           EngineExport.WTG_xfer_on_files_shared(filesInfo.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String packageName = AppContext.getContext().getPackageName();


        if (requestCode == getGpsRequestCode()) {
            // Result codes other than OK and CANCELED send no GPS status.
            if (resultCode == RESULT_OK) {
                Log.e("WTGGPS", "..........GPS enabled..............");
                EngineExport.WTG_wd_on_gps_status(true);

            } else if (resultCode == RESULT_CANCELED) {
                Log.e("WTGGPS", "..........GPS disabled..............");
                EngineExport.WTG_wd_on_gps_status(false);

            }
        } else if ((requestCode == 999) || (requestCode == 997)) {
            // 999 = SMS import, 997 = MMS import

            String sFilePath = ConfigStore.getString(AppContext.getContext().getApplicationContext(),
                    "filePath");

            // The type values 3 (SMS) and 11 (MMS) match the request codes that
            // onRequestPermissionsResult uses for the same data.
            long messageType = 3L;
            boolean isDefaultSmsApp = false;

            if (requestCode == 997) {
                messageType = 11L;
            }

            String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(AppContext.getContext());
            if (defaultSmsApp != null) {
                if (defaultSmsApp.equals(packageName)) {
                    isDefaultSmsApp = true;
                }
            }

            // The import runs only with a stored, non-empty file path and when this app is the
            // default SMS app; otherwise the engine receives a failed status with zero counts.
            if (sFilePath == null || sFilePath.isEmpty() || !(isDefaultSmsApp)) {

                DebugLog.log("SMS -  onActivityResult ", "sFilePath - " + sFilePath);
                EngineExport.WTG_xfer_on_import_data_status((short) messageType, false, (short) 0, (short) 0);
            } else {

                EngineImport.restoreSMSOrMMS(messageType, sFilePath, isDefaultSmsApp);

            }

        } else if (requestCode == 998) {
            // Default SMS app request

            if (packageName.equals(Telephony.Sms.getDefaultSmsPackage(AppContext.getContext()))) {
            }
        }

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    @Override
    public void onDestroy() {

        if (EngineImport.mediaFileObserver != null) {
            EngineImport.mediaFileObserver.stopWatching();
        }

        EngineImport.mediaFileObserver = null;

        if (peerManager != null) {
            peerManager.stop(AppContext.getContext());
        }

        peerManager = null;

        unregisterReceiver(wifiStateReceiver);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        EngineExport.WTG_xfer_on_back();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        long messageType;
        switch (requestCode) {

            //CONTACTS
            case 0:
                if (ContextCompat.checkSelfPermission(AppContext.getContext(),
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    EngineExport.WTG_xfer_on_export_data_status(1L, false, (short) 0, (short) 0);
                    EngineExport.WTG_xfer_on_export_data(1L, "", (short) 0, 0);
                } else {


                    if (DeviceUtils.isPermissionMissing(android.Manifest.permission.READ_CONTACTS)) {

                        DeviceUtils.requestPermission(android.Manifest.permission.READ_CONTACTS,
                                1L);

                    } else {


                        (new ContactsBackupTask()).execute();

                    }
                }
                break;

            case 1:

                if (ContextCompat.checkSelfPermission(AppContext.getContext(),
                        android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

                    (new ContactsBackupTask()).execute();

                } else {
                    EngineExport.WTG_xfer_on_export_data_status(1L, false, (short) 0, (short) 0);
                    EngineExport.WTG_xfer_on_export_data(1L, "", (short) 0, 0);

                }
                break;

            //SMS / MMS
            case 3:
            case 11:
                Log.e("WTGMMS", " MainActivity - requestCode - " +requestCode);
                if (ContextCompat.checkSelfPermission(AppContext.getContext(),
                        android.Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)
                {
                    EngineImport.BackupSMSOrMMS(requestCode);
                } else {
                    // The value is narrowed to short and widened again, so 3 and 11 reach the
                    // engine unchanged.
                    messageType = (short) requestCode;
                    EngineExport.WTG_xfer_on_export_data_status(messageType, false, (short) 0, (short) 0);
                    EngineExport.WTG_xfer_on_export_data(messageType, "", (short) 0, 0);
                }

                break;

            //CALL LOGS
            case 2:

                if (ContextCompat.checkSelfPermission(AppContext.getContext(),
                        android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {

                    // A granted call-log permission also reruns the account check on its own
                    // thread, alongside the backup task.
                    new Thread(new Runnable() {
                        public void run() {

                            triggerAccountCheck(XtransferMainActivity.this);
                        }
                    }).start();
                    (new CallLogBackupTask()).execute();
                } else {

                    messageType = (short) requestCode;
                    EngineExport.WTG_xfer_on_export_data_status(messageType, false, (short) 0, (short) 0);
                    EngineExport.WTG_xfer_on_export_data(messageType, "", (short) 0, 0);


                }

                break;

            //INSTALLED APP
            case 10:

                if (ContextCompat.checkSelfPermission(AppContext.getContext(),
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    // The engine receives the path of the generated installed-apps file.
                    File file = EngineImport.getInstalledAppsList();

                    messageType = (short) requestCode;
                    EngineExport.WTG_xfer_on_export_data_status(messageType, true, (short) 0, (short) 0);
                    EngineExport.WTG_xfer_on_export_data(messageType, file.toString(), (short) 0, 0);
                } else {

                    messageType = (short) requestCode;
                    EngineExport.WTG_xfer_on_export_data_status(messageType, false, (short) 0, (short) 0);
                    EngineExport.WTG_xfer_on_export_data(messageType, "", (short) 0, 0);
                }
                break;

            //CONTENT BROWSER
            default:

                // Every request code not listed above lands here; with storage permission,
                // content-path detection starts, and without it the engine is told it failed.
                if (ContextCompat.checkSelfPermission(AppContext.getContext(),
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    EngineExport.WTG_xfer_on_detect_content_paths(false);
                } else {

                    EngineImport.startDetectingContentPaths();
                }
        }
    }
}
