/*
 * Runs a fingerprint-sensor diagnostic as an activity. onCreate checks the API level, permission
 * and sensor support, then reports ready. internalOnTestStart then either cancels, or reads texts
 * and a timeout from the JSON and starts listening under a scheduled timeout. When no fingerprint
 * is enrolled, a dialog first sends the user to a settings screen, and onActivityResult starts
 * listening once enrolment exists. The nested FingerprintHandler wraps
 * FingerprintManager.authenticate and forwards its callbacks to a listener, and both ending paths
 * (internalTestDone and internalOnTestCancel) run cleanup, report to mDiagnosticsProxy and finish
 * the activity.
 */
package com.dortatix.diagnostics.Sensors;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.common.util.log.Logger;
import androidx.core.content.ContextCompat;
import app.graphics.svg.SvgDrawable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouchIDTest extends TestLibraryActivity implements DiagnosticsInterface {

  /**
   * Static and set only in checkFingerPrintSupport; it stays null below API 23 or without the
   * permission, and onActivityResult and enableFingerPrintListener read it.
   */
  public static FingerprintManager mFingerprintManager;
  /**
   * Created in internalOnTestStart and shut down and nulled in cleanup, so a pending testTimeout
   * is dropped when the test ends another way.
   */
  public static ScheduledExecutorService testTimer;
  public AlertDialog alert;
  public Handler toastHandler;
  public Runnable toastRunnable;
  public FingerprintHandler mFingerprintHandler;
  public ImageView deviceImage;
  public ImageView iconImg;
  public TextView header;
  public TextView mTextStatus; // included in Generic Xml
  /**
   * Set in onCreate as the negation of checkFingerPrintSupport; it makes internalOnTestStart
   * cancel at once and turns that cancel into CANCELED rather than ABORTED.
   */
  public boolean isDeviceNotSupported = false;
  /**
   * Guards cleanup so stopListening is only called after enableFingerPrintListener has started a
   * session.
   */
  public boolean isListening = false;
  /**
   * True while enrolment is pending: it makes the start show the setup dialog instead of
   * listening, stops onUserLeaveHint from cancelling, and is cleared in onActivityResult once a
   * fingerprint is enrolled.
   */
  public boolean userWasInSettings = false;
  public boolean isCanceledByUser = false;
  public boolean addCancelButton = false;
  /**
   * Timeout in seconds taken from the JSON "timeout" key, falling back to 10.
   */
  public int intParamFromJsonToTimeout = 0;
  public String alertTitle = "";
  public String alertMessage = "";
  public String toastMessage_01 = "";
  public String toastMessage_02 = "";

  /**
   * Filled from the optional "specialDevices" array; the fields below hold the first entry whose
   * model matches this device.
   */
  public JSONArray mSpecialDevices;
  public boolean mIsSpecialDevice = false;
  public String mSpecialDeviceModel = "";
  public String mSpecialDeviceActivityPath = "";
  public JSONObject mSpecialDeviceActivity = new JSONObject();
  /**
   * When true, the special device path is used as an intent action; otherwise it is a
   * "package/activity" component path.
   */
  public boolean mIsAndroidSystemIntnet = false;
  /**
   * Request code used for every settings launch and checked in onActivityResult.
   */
  public static final int REQUEST_CODE_FOR_SETUP_FINGERPRINT = 5555;
  public static final int ANDROID_11 = 30;

  // Run test X seconds at most
  public Runnable testTimeout = new MCERunnable(mThrowableHandler) {
    @Override
    public void mce_run() {
      // Reports FAIL with reason "Timeout"; cleanup inside internalTestDone shuts down the timer.
      internalTestDone(false, true);
    }
  };

  /**
   * Shows a non-cancelable dialog whose positive button opens a settings screen for enrolment,
   * chosen by the special device entry, the brand check and the API level.
   */
  private void alertDialog() {
    AlertDialog.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
    } else {
      builder = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL);
    }
    builder.setTitle(alertTitle);
    builder.setMessage(alertMessage + "\n" + toastMessage_02);

    builder.setPositiveButton("Setup FingerPrint", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        try {
          // A special device with a component path that cannot be started clears mIsSpecialDevice
          // and re-runs this handler, so the generic branch below runs once instead.
          if (mIsSpecialDevice) {
            if (!mIsAndroidSystemIntnet) {
              if (!startActivityWithGenericPath(mSpecialDeviceActivityPath)) {
                mIsSpecialDevice = false;
                onClick(dialog, which);
                return;
              }
            } else {
              // Here the JSON path is used as an intent action string rather than a component.
              Intent openSettings = new Intent(mSpecialDeviceActivityPath);
              startActivityForResult(openSettings, REQUEST_CODE_FOR_SETUP_FINGERPRINT);
            }
          } else {
            Intent openSettings;
            // For the brand matched by isProblematicDevice: the enrolment action on API 30 and
            // above, the general settings screen below it; all other devices get the security
            // settings screen.
            if (isProblematicDevice() && android.os.Build.VERSION.SDK_INT >= ANDROID_11) {
              openSettings = new Intent(Settings.ACTION_FINGERPRINT_ENROLL);
            } else {
              String action = isProblematicDevice() ? Settings.ACTION_SETTINGS : Settings.ACTION_SECURITY_SETTINGS;
              openSettings = new Intent(action);
            }
            startActivityForResult(openSettings, REQUEST_CODE_FOR_SETUP_FINGERPRINT);
          }
          // Fifteen seconds after launching settings, a reminder toast with toastMessage_02 is
          // shown unless cleanup removes it first.
          toastRunnable = new Runnable() {
            @Override
            public void run() {
              Toast.makeText(getApplicationContext(), toastMessage_02, Toast.LENGTH_LONG).show();
            }
          };
          toastHandler = new Handler(Looper.getMainLooper());
          toastHandler.postDelayed(toastRunnable, 15 * 1000);
        } catch (Exception ex) {
          dialog.dismiss();
          Logger.log("[TouchIDTest] (alertDialog) Exception_1: " + ex);
        }
      }
    });
    // The cancel button and cancel listener are added only when addCancelButton is true, which is
    // also the default when the JSON lacks the key.
    if (addCancelButton) {
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          try {
            // Setting the flag makes internalOnTestCancel report CANCELED with reason "userCancel"
            // instead of ABORTED.
            m_cancelMsg = "userCancel";
            isCanceledByUser = true;
            internalOnTestCancel();
          } catch (Exception ex) {
            dialog.dismiss();
            Logger.log("[TouchIDTest] (alertDialog) Exception_2: " + ex);
          }
          dialog.dismiss();
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          m_cancelMsg = "userCancel";
          isCanceledByUser = true;
          internalOnTestCancel();
        }
      });
    }
    alert = builder.create();
    // Outside taps and the back key cannot close the dialog, so only its buttons end it.
    alert.setCanceledOnTouchOutside(false);
    alert.setCancelable(false);
    try {
      alert.show();
    } catch (Exception ex) {
      Logger.log("[TouchIDTest] (alertDialog) Alert Exception " + ex);
    }
  }

  /**
   * Stops the timer, dismisses the dialog, ends any fingerprint session with its listener
   * detached, and drops the pending reminder toast; both ending paths call it before reporting.
   */
  private void cleanup() {
    if (testTimer != null) {
      testTimer.shutdownNow();
      testTimer = null;
    }
    if (alert != null) {
      alert.dismiss();
    }
    if (isListening) {
      // Detach the listener first so the error raised by the cancel is not reported as a result.
      mFingerprintHandler.mAuthListener = null;
      mFingerprintHandler.stopListening();
      isListening = false;
    }

    try {
      if (toastHandler != null) {
        toastHandler.removeCallbacks(toastRunnable);
      }
    } catch (Exception e) {
      Logger.logError("[TouchIDTest] (cleanup) failed to removeCallbacks from handler " + e);
    }
  }

  /**
   * resolveActivity returns null when no installed activity can handle the intent, so this is
   * false for unknown components.
   */
  private boolean isIntentWorks(Intent intent) {
    return null != intent && getPackageManager().resolveActivity(intent, 0) != null;
  }

  /**
   * Case-insensitive substring match on the build brand.
   */
  private boolean isProblematicDevice() {
    return android.os.Build.BRAND.toLowerCase().contains("oppo");
  }

  private Intent openFingerPrintSettingsZTE() {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.setComponent(new ComponentName("com.zte.fingerprints", "com.zte.fingerprint.main.FingerSettingActivity"));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  /**
   * Expects "package/activity". For example, "a.b/a.b.Main" starts component a.b with class
   * a.b.Main; "x/" splits to one element and the index error returns false, and "/x" gives an
   * empty package and returns false.
   */
  private boolean startActivityWithGenericPath(String path) {
    String packageName;
    String activityPath;
    try {
      final String[] pathArr = path.split("/");
      packageName = pathArr[0];
      activityPath = pathArr[1];
    } catch (Exception ex) {
      Logger.logError("[TouchIDTest] (startActivityWithGenericPath) cant split path by / " + ex);
      return false;
    }
    if (packageName.equals("") || activityPath.equals("")) {
      return false;
    }

    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.setComponent(new ComponentName(packageName, activityPath));
    try {
      if (isIntentWorks(intent)) {
        startActivityForResult(intent, REQUEST_CODE_FOR_SETUP_FINGERPRINT);
        return true;
      } else {
        Logger.logError("[TouchIDTest] (startActivityWithGenericPath) cant open new intent - intent equals null");
        return false;
      }
    } catch (Exception ex) {
      Logger.logError("[TouchIDTest] (startActivityWithGenericPath) Exception starting activity (redirectToNotGenericIntentScreens): " + ex);
      return false;
    }
  }

  /**
   * Returns true when the sensor counts as supported; otherwise it stores "missingPermission",
   * "notSupported" or "lowerVersion" in m_cancelMsg for the cancel report.
   */
  @SuppressLint("NewApi")
  public boolean checkFingerPrintSupport() {
    String error;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

      // Check for permission
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
        error = "missingPermission";
      } else { // Permission Granted
        mFingerprintManager = (FingerprintManager) getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);
        // Support is accepted if the fingerprint system feature is present, or on one specific
        // model named here, even when the manager reports no hardware; the enrolment check on the
        // next lines is skipped when the service lookup returned null.
        if ((mFingerprintManager != null
          && mFingerprintManager.isHardwareDetected() && getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) || getPackageManager()
          .hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) || android.os.Build.MODEL.compareToIgnoreCase("ZTE B2017G") == 0) { // Is supported
          // Enrolment is checked only while userWasInSettings is false; having no enrolled
          // fingerprint switches the test onto the setup-dialog path.
          if (!userWasInSettings) {
            if (mFingerprintManager != null && !mFingerprintManager.hasEnrolledFingerprints()) {
              userWasInSettings = true;
              m_bBlockOnPauseBackKeyPressed = true;
            }
          }
          return true;
        } else {
          error = "notSupported";
        }
      }
    } else {
      error = "lowerVersion";
    }
    m_cancelMsg = error;
    return false;
  }

  /**
   * Both a matched and a rejected finger report a pass, so any finger read by the sensor completes
   * the test; only framework errors cancel it.
   */
  public void enableFingerPrintListener() {
    // Create scanning complete callback
    FingerprintHandler.OnAuthenticationListener authListener = new FingerprintHandler.OnAuthenticationListener() {
      public void onAuthSucceeded() {
        internalTestDone(true, false);
      }

      public void onAuthFailed() {
        internalTestDone(true, false);
      }

      // An error from the framework ends the test as aborted unless a cancel flag is already set;
      // the one raised when cleanup cancels listening is not forwarded here.
      public void onAuthError() {
        internalOnTestCancel();
      }
    };

    // Create object for handling fingerprint callbacks
    mFingerprintHandler = new FingerprintHandler(this, mFingerprintManager, authListener);
    // Each call builds a new handler with its own cancellation signal; isListening lets cleanup
    // stop it later.
    mFingerprintHandler.startListening();
    isListening = true;
  }

  /**
   * Each key is read on its own, so one missing key falls back to its string resource without
   * affecting the others; a missing testInstructions leaves the layout's text in place.
   */
  public void getTextsFromJson(JSONObject jsonInfo) {
    try {
      header.setText(jsonInfo.getString("testTitle"));
    } catch (JSONException ex) {
      header.setText(getString(R.string.touch_id_header));
      Logger.logError("[TouchIDTest] (getTextsFromJson) Failed to get testTitle text");
    }
    try {
      mTextStatus.setText(jsonInfo.getString("testInstructions"));
    } catch (JSONException ex) {
      Logger.logError("[TouchIDTest] (getTextsFromJson) Failed to get testInstructions text");
    }
    try {
      alertTitle = jsonInfo.getString("alertTitle");
    } catch (JSONException ex) {
      alertTitle = getString(R.string.touch_id_alert_header);
      Logger.logError("[TouchIDTest] (getTextsFromJson) Failed to get alertTitle text");
    }
    try {
      alertMessage = jsonInfo.getString("alertMessage");
    } catch (JSONException ex) {
      alertMessage = getString(R.string.touch_id_alert_message);
      Logger.logError("[TouchIDTest] (getTextsFromJson) Failed to get alertMessage text");
    }
    try {
      toastMessage_01 = jsonInfo.getString("toastMessage_01");
    } catch (JSONException ex) {
      toastMessage_01 = getString(R.string.touch_id_toast_message);
      Logger.logError("[TouchIDTest] (getTextsFromJson) Failed to get toastMessage_01 text");
    }
    try {
      toastMessage_02 = jsonInfo.getString("toastMessage_02");
    } catch (JSONException ex) {
      toastMessage_02 = getString(R.string.touch_id_toast_message2);
      Logger.logError("[TouchIDTest] (getTextsFromJson) Failed to get toastMessage_02 text");
    }
    try {
      // Without the key, the dialog gets a Cancel button.
      addCancelButton = jsonInfo.getBoolean("addCancelButton");
    } catch (JSONException ex) {
      addCancelButton = true;
      Logger.logError("[TouchIDTest] (getTextsFromJson) Failed to get addCancelButton value");
    }

    //Get parameters for problematic devices from json
    try {
      mSpecialDevices = jsonInfo.optJSONArray("specialDevices");
      // The loop stops at the first match. For example, an entry model "SM-X" is lowercased to
      // "sm-x" and matches a Build.MODEL of "SM-X100".
      for (int i = 0; mSpecialDevices != null && i < mSpecialDevices.length() && !mIsSpecialDevice; i++) {
        JSONObject specialDevice = mSpecialDevices.getJSONObject(i);
        mSpecialDeviceModel = specialDevice.getString("model").toLowerCase();
        if (Build.MODEL.toLowerCase().contains(mSpecialDeviceModel)) {
          mIsSpecialDevice = true;
          alertMessage = specialDevice.getString("instructions");
          mSpecialDeviceActivity = specialDevice.getJSONObject("activity");
          mIsAndroidSystemIntnet = mSpecialDeviceActivity.getBoolean("isAndroidSystemIntent");
          mSpecialDeviceActivityPath = mSpecialDeviceActivity.getString("path");
        }
      }
    } catch (JSONException ex) {
      // A malformed entry clears the special flag, but fields already assigned from it, such as
      // alertMessage, keep their new values.
      mIsSpecialDevice = false;
      Log.v("MCELog", "[TouchIDTest] (getTextsFromJSON) Failed to get restrictedDevices " + ex);
    }
  }

  /**
   * CANCELED covers an unsupported device or a user cancel; any other cancel, such as an
   * authentication error, is ABORTED. Both carry m_cancelMsg as the reason.
   */
  @Override
  public void internalOnTestCancel() {
    cleanup();
    if (isDeviceNotSupported || isCanceledByUser) {
      mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason(m_cancelMsg));
    } else {
      mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
    }
    finish();
  }

  /**
   * Relies on onCreate having set isDeviceNotSupported and userWasInSettings. The timer is created
   * before the dialog path so that onActivityResult can schedule on it later.
   */
  @Override
  public void internalOnTestStart(JSONObject jsonInfo) {
    if (isDeviceNotSupported) {
      internalOnTestCancel();
    } else {
      getTextsFromJson(jsonInfo);
      testTimer = Executors.newSingleThreadScheduledExecutor();
      try {
        intParamFromJsonToTimeout = jsonInfo.getInt("timeout");
      } catch (JSONException ex) {
        intParamFromJsonToTimeout = 10;
        Logger.logError("[TouchIDTest] (internalOnTestStart) Failed to get timeout value " + ex);
      }
      // On the dialog path no timeout is scheduled until onActivityResult confirms enrolment.
      if (userWasInSettings) {
        alertDialog();
      } else {
        enableFingerPrintListener();
        testTimer.schedule(testTimeout, intParamFromJsonToTimeout, TimeUnit.SECONDS);
      }
    }
  }

  /**
   * PASS carries "Test Success"; FAIL carries "Timeout" or "Test Failed" depending on the timeout
   * flag.
   */
  @Override
  public void internalTestDone(boolean result, boolean timeout) {
    cleanup();
    if (result) {
      mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success"));
    } else {
      mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(timeout ? "Timeout" : "Test Failed"));
    }
    finish();
  }

  /**
   * Only the settings request code is handled. If enrolment now exists and the dialog path was
   * active, listening and the timeout start; if nothing is enrolled, the test fails with reason
   * "Timeout".
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.logError("[TouchIDTest] (onActivityResult) requestCode: " + requestCode + " resultCode: " + resultCode);
    if (requestCode == REQUEST_CODE_FOR_SETUP_FINGERPRINT) {
      // A prior launch on the dialog path is what set userWasInSettings; the check below keeps a
      // repeated result from starting a second session.
      if (mFingerprintManager.hasEnrolledFingerprints()) {
        if (userWasInSettings) {
          userWasInSettings = false;
          enableFingerPrintListener();
          testTimer.schedule(testTimeout, intParamFromJsonToTimeout, TimeUnit.SECONDS);
        }
      } else {
        internalTestDone(false, true);
      }
    }
  }

  /**
   * Support is checked before the layout is built, and ready is signalled only after the views
   * exist, since getTextsFromJson writes into them on start.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    isDeviceNotSupported = !checkFingerPrintSupport();
    setContentView(R.layout.activity_diagnostics_generic);
    setLayout();
    mDiagnosticsProxy.ready();
  }

  /**
   * Returning true marks every key event as handled, so keys including back do not reach the
   * default handling; each key code is only logged.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    String keyCodeStr ="[TouchIDTest] (onKeyDown) onKeyDown keyCode: " + keyCode;
    Logger.logError(keyCodeStr);
    return true;
  }

  /**
   * Leaving the activity counts as a user cancel, except while enrolment is pending, so going to
   * the settings screen does not end the test.
   */
  @Override
  public void onUserLeaveHint() {
    super.onUserLeaveHint();
    if (!userWasInSettings) {
      m_cancelMsg = "userCancel";
      isCanceledByUser = true;
      internalOnTestCancel();
    }
  }

  /**
   * Binds the generic layout's views and loads two SVG images; a load failure is logged and leaves
   * that image empty.
   */
  public void setLayout() {
    header = (TextView) findViewById(R.id.generic_text_header);
    mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
    iconImg = (ImageView) findViewById(R.id.generic_icon);
    try {
      SvgDrawable svg = m_ResourceLoader.GetSVGResourceFromDevice("iconsensors.svg");
      iconImg.setImageDrawable(svg.getDrawable());
      iconImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    } catch (Exception ex) {
      Logger.logError("[TouchIDTest] (setLayout) Error parsing SVG: " + ex.getClass().toString());
    }
    deviceImage = (ImageView) findViewById(R.id.generic_image_full);
    try {
      SvgDrawable svg = m_ResourceLoader.GetSVGResourceFromDevice("fingerprint.svg");
      deviceImage.setImageDrawable(svg.getDrawable());
      deviceImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    } catch (Exception ex) {
      Logger.logError("[TouchIDTest] (setLayout) Error parsing SVG: " + ex.getClass().toString());
    }
  }

  /**
   * Wraps one authentication session: the constructor builds the callback and cancellation signal,
   * startListening starts authenticate with them, and stopListening cancels and nulls the signal,
   * so each session needs a new handler.
   */
  public static class FingerprintHandler {
    public FingerprintManager mFingerprintManager;
    public Context mContext;
    public FingerprintManager.AuthenticationCallback mAuthenticationCallback;
    public CancellationSignal mCancellationSignal;
    public OnAuthenticationListener mAuthListener;

    public interface OnAuthenticationListener {
      public void onAuthSucceeded();
      public void onAuthFailed();
      public void onAuthError();
    }

    /**
     * Below API 23 nothing is built and the callback and signal stay null. A null manager is
     * looked up again from the context.
     */
    public void initCallbacks() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Logger.log("initCallbacks");
        if (mFingerprintManager == null) {
          mFingerprintManager = mContext.getSystemService(FingerprintManager.class);
        }

        mCancellationSignal = new CancellationSignal();

        mAuthenticationCallback = new FingerprintManager.AuthenticationCallback() {
          @Override
          public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            Logger.log("onAuthenticationError " + errString + " " + errMsgId);
            if (mAuthListener != null) {
              mAuthListener.onAuthError();
            }
          }

          @Override
          public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            Logger.log("onAuthenticationFailed");
            if (mAuthListener != null) {
              mAuthListener.onAuthFailed();
            }
          }

          @Override
          public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            Logger.log("onAuthenticationHelp " + helpString + " " + helpMsgId);
            // Sensor guidance, such as a finger moved too fast, is shown as a toast and is not
            // forwarded to the listener.
            Toast.makeText(mContext, helpString, Toast.LENGTH_LONG).show();
          }

          @Override
          public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            Logger.log("onAuthenticationSucceeded");
            if (mAuthListener != null) {
              mAuthListener.onAuthSucceeded();
            }
          }
        };
      }
    }

    public FingerprintHandler(Context context, FingerprintManager fingerprintManager, OnAuthenticationListener listener) {
      mFingerprintManager = fingerprintManager;
      mContext = context;
      mAuthListener = listener;

      initCallbacks();
    }

    /**
     * Checks only that a manager exists and reports hardware; enrolment is not checked here.
     */
    public boolean isFingerScannerAvailableAndSet() {

      // Handle if calling from pre API 23
      if (mFingerprintManager == null) {
        return false;
      }

      return mFingerprintManager.isHardwareDetected();
    }

    public void startListening() {
      if (isFingerScannerAvailableAndSet()) {
        Logger.log("startListening");
        try {
          // Runs with no crypto object and flags 0. An exception is only logged, so the test then
          // ends through the timeout.
          mFingerprintManager.authenticate(null, mCancellationSignal, 0, mAuthenticationCallback, null);
        } catch (Exception ex) {
          Logger.log("Exception - startListening");
        }
      }
    }

    public void stopListening() {
      if (isFingerScannerAvailableAndSet()) {
        Logger.log("stopListening");
        try {
          // Cancelling makes the framework deliver an authentication error, which is why cleanup
          // detaches the listener before calling this.
          mCancellationSignal.cancel();
          mCancellationSignal = null;
        } catch (Exception ex) {
          Logger.log("Exception - startListening");
        }
      }
    }
  }
}
