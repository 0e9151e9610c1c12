/*
 * Shared names for starting a guide session and reporting how it ended: an action string, keys for
 * session and step data, request codes, and enums for baselines, end reasons, chosen actions and
 * end views. GuideSessionParams turns FinishGuideViewType ordinals into numbers, so reordering an
 * enum's constants changes the values sent for them.
 */
package com.dortatix.framework.services.guidance;

public class IPC {

    public static class GuideActions {

        /**
         * Intent action string that asks the service to start a session.
         */
        public static final String START_SESSION = "action.accessibility.service.startSession";
    }

    public static class GuideConstants {

        public static final String BASELINE = "baseline";

        public static final String DATA = "data";

        public static final String DISPLAY_CUTOUT = "displayCutoutHeight";

        public static final String FINISH_GUIDE_REASON = "finishGuideReason";

        public static final String FINISH_GUIDE_SELECTED_ACTION = "finishGuideSelectedAction";

        public static final String FOCUSED_AREA_COLOR = "focusedAreaColor";

        public static final String FONT_PATH = "fontPath";

        public static final String GUIDE_COMPLETE_DIALOG_PARAMS = "guideCompleteDialogParams";

        public static final String GUIDE_EVENT = "guideEvent";

        public static final String INSTRUCTIONS = "instructions";

        public static final String MENU_PARAMS = "menuParams";

        public static final String NAME = "name";

        public static final String OOPS_CLICK_DIALOG_PARAMS = "oopsClickDialogParams";

        public static final String PERFORMED_STEPS = "performedSteps";

        public static final String PROMPTED_FINISH_VIEW = "promptedFinishView";

        /**
         * Key under which the whole set of session settings is stored.
         */
        public static final String SESSION_PARAMS = "sessionParams";

        public static final String SHOW_INSTRUCTIONS_BOX_ON_GUIDE_END = "showInstructionsBoxOnGuideEnd";

        public static final String STEP_TIMEOUT = "stepTimeout";
        /*
         * Which specific (i.e. settings screen in the OS) packages should we
         * support.
         */
        public static final String SUPPORTED_PACKAGE_NAMES = "supportedPackageNames";
    }

    public static class request {
        /**
         * Request codes are boxed Integers with the values 0 and 1.
         */
        public static final Integer RUN = 0;

        public static final Integer RUN_GUIDE_ME = 1;
    }

    public static class StepConstants {

        /**
         * Keys read from each step's data; ORDER and ENTRY_ORDER_NUMBER are distinct keys.
         */
        public static final String ELEMENT_CONTAIN_ENTRY_NAME = "elementContainEntryName";

        public static final String ENTRY_NAME = "entryName";

        public static final String ENTRY_ORDER_NUMBER = "entryOrderNumber";

        public static final String ENTRY_TYPE = "entryType";

        public static final String FINISH_GUIDE = "finishGuide";

        public static final String SKIP_WHERE_TEXT = "skipWhereText";

        public static final String FORCE_MAX_WIDTH = "forceMaxWidth";

        public static final String HAS_NEXT_BUTTON = "hasNextButton";

        public static final String INSTRUCTION = "instruction";

        public static final String IS_SKIPPABLE_STEP = "isSkippableStep";

        public static final String OPERATING_SYSTEM_VERSION = "operatingSystemVersion";

        public static final String ORDER = "order";

    }

    /**
     * The only baseline defined is Settings, with ordinal 0.
     */
    public enum Baseline {
        Settings
    }

    /**
     * Ordinals run from GuideCompleted as 0 to MissingPermission as 7.
     */
    public enum FinishGuideReason {
        GuideCompleted, MistakenlyClicked, OtherAppInterrupt, BackButton, HomeOrRecentAppsPressed, Timeout, MenuExitButton, MissingPermission
    }

    /**
     * ExitHere is 0, ReturnToApp is 1 and RestartGuide is 2.
     */
    public enum FinishGuideSelectedAction {
        ExitHere, ReturnToApp, RestartGuide
    }

    /**
     * GuideCompleted is 0, Oops is 1 and None is 2. GuideSessionParams uses the first two of these
     * to tag its dialogs.
     */
    public enum FinishGuideViewType {
        GuideCompleted, Oops, None
    }

}
