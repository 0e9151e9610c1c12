package com.dortatix.framework.services.guidance;

import org.json.JSONObject;

/**
 * Texts, colours and sizes of the guide-completed or oops dialog. The id is the ordinal of the
 * dialog's IPC.FinishGuideViewType; each value the caller leaves out takes that dialog's default.
 */
public class GuideDialogParams {

    private final int mId;
    private final boolean mOops;
    private final JSONObject mParams;

    public GuideDialogParams(int id, JSONObject params) {
        mId = id;
        mOops = id == IPC.FinishGuideViewType.Oops.ordinal();
        mParams = params;
    }

    public int getId() {
        return mId;
    }

    public String getBackgroundColor() {
        return mParams.optString("backgroundColor", "#FFFFFF");
    }

    public String getHeaderText() {
        return mParams.optString("headerText", mOops ? "Oops" : "Well done");
    }

    public String getHeaderTextColor() {
        return mParams.optString("headerTextColor", "#202020");
    }

    public int getHeaderTextSize() {
        return mParams.optInt("headerTextSize", 20);
    }

    public String getInstructionsText() {
        return mParams.optString("instructionsText", mOops ? "That was not the step shown." : "You have finished the guide.");
    }

    public String getInstructionsTextColor() {
        return mParams.optString("instructionsTextColor", "#505050");
    }

    public int getInstructionsTextSize() {
        return mParams.optInt("instructionsTextSize", 16);
    }

    public String getButton1Text() {
        return mParams.optString("button1Text", mOops ? "Start again" : "Back to the app");
    }

    public String getButton1TextColor() {
        return mParams.optString("button1TextColor", "#FFFFFF");
    }

    public String getButton1BackgroundColor() {
        return mParams.optString("button1BackgroundColor", "#0057B8");
    }

    public int getButton1TextSize() {
        return mParams.optInt("button1TextSize", 14);
    }

    public String getButton2Text() {
        return mParams.optString("button2Text", mOops ? "Back to the app" : "Stay here");
    }

    public String getButton2TextColor() {
        return mParams.optString("button2TextColor", "#0057B8");
    }

    public String getButton2BackgroundColor() {
        return mParams.optString("button2BackgroundColor", "#E0E0E0");
    }

    public int getButton2TextSize() {
        return mParams.optInt("button2TextSize", 14);
    }
}
