/*
 * Holds the settings for one guided session: the ordered entries, the per-step timeout, the focus
 * border color, the font path, the menu and the two end-of-guide dialogs, and the app packages the
 * guide may run in. The constructor turns the raw JSON pieces into GuideMenuParams and
 * GuideDialogParams objects, and builds the package list once, appending the device's settings
 * package. When no list was given, getSupportedPackageNames resolves the settings package on each
 * call using the context passed in. Parcelling carries only mId, so a copy read from a Parcel has
 * every other field at its default.
 */
package com.dortatix.framework.services.guidance;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideSessionParams implements Parcelable {

    public static final String DEFAULT_SETTINGS_PACKAGE_NAME = "com.android.settings";

    /**
     * Reads back exactly what writeToParcel writes, a single int.
     */
    public static final Parcelable.Creator<GuideSessionParams> CREATOR = new Parcelable.Creator<GuideSessionParams>() {

        @Override
        public GuideSessionParams createFromParcel(Parcel parcel) {
            return new GuideSessionParams(parcel);
        }

        @Override
        public GuideSessionParams[] newArray(int size) {
            return new GuideSessionParams[size];
        }

    };

    public ArrayList<Entry> mGuideSession;

    public int mStepTimeout;

    public String mFocusedAreaBorderColor;

    /**
     * Set only by the Parcel constructor; the public constructor leaves it at 0.
     */
    public int mId;

    public GuideMenuParams mGuideMenuParams;

    public GuideDialogParams mOopsDialogParams;

    public GuideDialogParams mGuideCompletedDialogParams;

    public String mFontPath;

    public boolean mShowInstructionBoxOnGuideEnd;
    public ArrayList<String> mSupportedPackageNames;

    public Context mContext;

    public GuideSessionParams(Context context, int stepTimeout, String focusedAreaBorderColor, ArrayList<Entry> guideSession,
                       JSONObject menuParams, JSONObject oopsDialogParams, JSONObject guideCompleteDialogParams,
                       String fontPath, JSONArray supportedPackageNames, boolean showInstructionBoxOnGuideEnd) throws JSONException {

        this.mContext = context;

        // A missing JSON section becomes an empty object, so the params classes always receive
        // non-null input.
        if (menuParams == null) {
            menuParams = new JSONObject();
        }

        if (oopsDialogParams == null) {
            oopsDialogParams = new JSONObject();
        }

        if (guideCompleteDialogParams == null) {
            guideCompleteDialogParams = new JSONObject();
        }

        mGuideSession = guideSession;

        mStepTimeout = stepTimeout;

        mFocusedAreaBorderColor = focusedAreaBorderColor;

        mGuideMenuParams = new GuideMenuParams(menuParams);

        // Each dialog is tagged with a FinishGuideViewType ordinal, so Oops is 1 and
        // GuideCompleted is 0 with the enum order in IPC.
        mOopsDialogParams = new GuideDialogParams(IPC.FinishGuideViewType.Oops.ordinal(), oopsDialogParams);

        mGuideCompletedDialogParams = new GuideDialogParams(IPC.FinishGuideViewType.GuideCompleted.ordinal(), guideCompleteDialogParams);

        mFontPath = fontPath;

        mShowInstructionBoxOnGuideEnd = showInstructionBoxOnGuideEnd;

        /*
         * Left null when no supported package names are given; the getter then
         * falls back to the settings package only.
         */
        if (supportedPackageNames != null) {
            mSupportedPackageNames = new ArrayList<>();
            for (int i = 0; i < supportedPackageNames.length(); i++) {
                // Names are copied in array order and duplicates are kept; a JSONException here
                // ends construction.
                mSupportedPackageNames.add(supportedPackageNames.getString(i));
            }

            // The resolved settings package is appended last, even if it is already present. For
            // example, ["a.b"] becomes ["a.b", "com.android.settings"] when settings resolves to
            // that package.
            mSupportedPackageNames.add(querySettingPkgName(mContext));
        }

    }

    private GuideSessionParams(Parcel parcel) {
        mId = parcel.readInt();
    }

    private String querySettingPkgName(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        PackageManager packageManager = context.getPackageManager();

        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT.
        List<ResolveInfo> mResolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // use the first activity that handles the settings intent
        if ((mResolveInfo != null) && (mResolveInfo.size() != 0)) {
            return mResolveInfo.get(0).activityInfo.packageName;
        }

        // Used when no activity resolves the settings intent.
        return DEFAULT_SETTINGS_PACKAGE_NAME;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFocusedAreaBorderColor() {
        return mFocusedAreaBorderColor;
    }

    public String getFontPath() {
        return mFontPath;
    }

    public GuideDialogParams getGuideCompletedDialogParams() {
        return mGuideCompletedDialogParams;
    }

    public GuideMenuParams getGuideMenuParams() {
        return mGuideMenuParams;
    }

    public ArrayList<Entry> getGuideSession() {
        return mGuideSession;
    }

    public GuideDialogParams getOopsDialogParams() {
        return mOopsDialogParams;
    }

    public int getStepTimeout() {
        return mStepTimeout;
    }

    /**
     * Returns the constructor-built list itself. Otherwise it builds a new one-element list on
     * every call.
     */
    public ArrayList<String> getSupportedPackageNames(Context context) {
        if (mSupportedPackageNames != null) {
            return mSupportedPackageNames;
        }

        ArrayList<String> pkgNames = new ArrayList<>();
        pkgNames.add(querySettingPkgName(context));
        return pkgNames;
    }

    public boolean shouldShowInstructionsBoxOnGuideDone() {
        return mShowInstructionBoxOnGuideEnd;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes only mId, and must stay in step with the Parcel constructor's read order.
        parcel.writeInt(mId);
    }

}
