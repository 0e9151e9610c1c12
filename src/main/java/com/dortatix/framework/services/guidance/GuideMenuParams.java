package com.dortatix.framework.services.guidance;

import org.json.JSONObject;

/**
 * Texts, colours and sizes of the guide's floating menu, under the keys that runSampleGuideMe
 * sends; each value the caller leaves out takes a default.
 */
public class GuideMenuParams {

    private final JSONObject mParams;

    public GuideMenuParams(JSONObject params) {
        mParams = params;
    }

    public String getExitMenuButtonText() {
        return mParams.optString("exitMenuButtonText", "EXIT GUIDE");
    }

    public String getExitMenuButtonColor() {
        return mParams.optString("exitMenuButtonColor", "#0057B8");
    }

    public int getExitMenuButtonTextSize() {
        return mParams.optInt("exitMenuButtonTextSize", 12);
    }

    public String getInstructionsMenuColor() {
        return mParams.optString("instructionsMenuColor", "#5A5A5A");
    }

    public int getInstructionsMenuTextSize() {
        return mParams.optInt("instructionsMenuTextSize", 14);
    }
}
