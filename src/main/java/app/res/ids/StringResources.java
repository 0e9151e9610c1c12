/*
 * Maps resource names to fixed int ids that other code passes around instead of the strings
 * themselves. Each public static final int field holds one id. All but four are compile-time
 * constants; those four are blank finals that get their values in the static initializer at the
 * end. Fields are listed in ASCII order of name, and their values rise by one from line to line
 * apart from a few skipped values, so name order and id order agree. There are no methods or
 * shared mutable state, so no call order applies.
 */
package app.res.ids;

/**
 * Only static fields live here and the class is final, so callers read the ids as
 * StringResources.name without making an instance or subclassing.
 */
public final class StringResources {
    /**
     * A field initialised with a literal like this is a compile-time constant, so any class that
     * reads it gets the number copied into its own compiled code. Changing a value here therefore
     * does not reach such callers until they are compiled again. Values in this first run climb by
     * exactly one per line, from 2131623936 here to 2131624022 on camera_video_rear_toast2.
     */
    public static final int Earphones2_test_instructions = 2131623936;
    public static final int Earphones3_test_header = 2131623937;
    public static final int Earphones3_test_instructions = 2131623938;
    /**
     * Earphones2_ and Earphones3_ sort ahead of Earphones_ because the digits 2 and 3 come before
     * the underscore in ASCII, and every name starting with a capital precedes every lowercase
     * name.
     */
    public static final int Earphones_test_header = 2131623939;
    public static final int Earphones_test_instructions = 2131623940;
    public static final int Earphones_test_instructions_disconnect = 2131623941;
    public static final int GPS_test_header = 2131623942;
    public static final int GPS_test_instructions = 2131623943;
    public static final int Take_picture = 2131623944;
    public static final int VoiceCall_test_askHeader = 2131623945;
    public static final int VoiceCall_test_description = 2131623946;
    public static final int VoiceCall_toast1 = 2131623947;
    public static final int VoiceCall_toast1_2 = 2131623948;
    public static final int VoiceCall_toast2 = 2131623949;
    /**
     * Position in this list does not set a value: each id is a literal, so a field added in name
     * order changes no other field and needs an id that no other field already holds.
     */
    public static final int abc_action_bar_home_description = 2131623950;
    public static final int abc_action_bar_up_description = 2131623951;
    public static final int abc_action_menu_overflow_description = 2131623952;
    public static final int abc_action_mode_done = 2131623953;
    public static final int abc_activity_chooser_view_see_all = 2131623954;
    public static final int abc_activitychooserview_choose_application = 2131623955;
    public static final int abc_capital_off = 2131623956;
    public static final int abc_capital_on = 2131623957;
    public static final int abc_menu_alt_shortcut_label = 2131623958;
    public static final int abc_menu_ctrl_shortcut_label = 2131623959;
    public static final int abc_menu_delete_shortcut_label = 2131623960;
    public static final int abc_menu_enter_shortcut_label = 2131623961;
    public static final int abc_menu_function_shortcut_label = 2131623962;
    public static final int abc_menu_meta_shortcut_label = 2131623963;
    public static final int abc_menu_shift_shortcut_label = 2131623964;
    public static final int abc_menu_space_shortcut_label = 2131623965;
    public static final int abc_menu_sym_shortcut_label = 2131623966;
    public static final int abc_prepend_shortcut_label = 2131623967;
    public static final int abc_search_hint = 2131623968;
    public static final int abc_searchview_description_clear = 2131623969;
    public static final int abc_searchview_description_query = 2131623970;
    public static final int abc_searchview_description_search = 2131623971;
    public static final int abc_searchview_description_submit = 2131623972;
    public static final int abc_searchview_description_voice = 2131623973;
    public static final int abc_shareactionprovider_share_with = 2131623974;
    public static final int abc_shareactionprovider_share_with_application = 2131623975;
    public static final int abc_toolbar_collapse_description = 2131623976;
    public static final int ac_charger_test2_header = 2131623977;
    public static final int ac_charger_test2_instructions = 2131623978;
    public static final int ac_charger_test_header = 2131623979;
    public static final int ac_charger_test_instructions = 2131623980;
    public static final int accelerometer_sensor_toast = 2131623981;
    public static final int accelerometer_test_header = 2131623982;
    public static final int accelerometer_test_instructions = 2131623983;
    public static final int accessibility_service_description = 2131623984;
    public static final int action_settings = 2131623985;
    public static final int android = 2131623986;
    /**
     * app_name has no initialiser, which makes it a blank final that Java requires to be assigned
     * exactly once during class initialisation. The static block gives it 2131623987, the value
     * between android (2131623986) and app_version (2131623988). Because it is not a constant
     * variable, it cannot be used as a switch case label, and callers read the field at run time
     * rather than a copied number.
     */
    public static final int app_name;
    public static final int app_version = 2131623988;
    public static final int baseband_test_header = 2131623989;
    public static final int baseband_test_instructions = 2131623990;
    public static final int battery_charging_test = 2131623991;
    public static final int battery_health_test_instructions = 2131623992;
    public static final int battery_health_test_title = 2131623993;
    public static final int battery_level_header = 2131623994;
    public static final int battery_level_instructions = 2131623995;
    public static final int battery_temperature_header = 2131623996;
    public static final int battery_temperature_instructions = 2131623997;
    public static final int battery_voltage_header = 2131623998;
    public static final int battery_voltage_instructions = 2131623999;
    public static final int bluetooth_test_header = 2131624000;
    public static final int bluetooth_test_instructions = 2131624001;
    public static final int callDuration = 2131624002;
    public static final int camera_flash_tes_askHeader = 2131624003;
    public static final int camera_flash_tes_description = 2131624004;
    public static final int camera_flash_tes_instructions = 2131624005;
    public static final int camera_flash_test_header = 2131624006;
    public static final int camera_front_toast1 = 2131624007;
    public static final int camera_front_toast2 = 2131624008;
    public static final int camera_front_toast3 = 2131624009;
    public static final int camera_picture_front_test_askHeader = 2131624010;
    public static final int camera_picture_rear_test_askHeader = 2131624011;
    public static final int camera_picture_test_description = 2131624012;
    public static final int camera_picture_test_header = 2131624013;
    public static final int camera_picture_test_instructions = 2131624014;
    public static final int camera_rear_instruction = 2131624015;
    public static final int camera_rear_toast1 = 2131624016;
    public static final int camera_video_front_test_askHeader = 2131624017;
    public static final int camera_video_rear_test_askHeader = 2131624018;
    public static final int camera_video_rear_test_askdescription = 2131624019;
    public static final int camera_video_rear_toast1_1 = 2131624020;
    public static final int camera_video_rear_toast1_2 = 2131624021;
    public static final int camera_video_rear_toast2 = 2131624022;
    /**
     * No field holds 2131624023: the ids jump from 2131624022 on camera_video_rear_toast2 to
     * 2131624024 here. Code must not derive one id from another by adding an offset, or assume the
     * range has no holes.
     */
    public static final int common_google_play_services_enable_button = 2131624024;
    public static final int common_google_play_services_enable_text = 2131624025;
    public static final int common_google_play_services_enable_title = 2131624026;
    public static final int common_google_play_services_install_button = 2131624027;
    public static final int common_google_play_services_install_text = 2131624028;
    public static final int common_google_play_services_install_title = 2131624029;
    public static final int common_google_play_services_notification_channel_name = 2131624030;
    public static final int common_google_play_services_notification_ticker = 2131624031;
    public static final int common_google_play_services_unknown_issue = 2131624032;
    public static final int common_google_play_services_unsupported_text = 2131624033;
    public static final int common_google_play_services_update_button = 2131624034;
    public static final int common_google_play_services_update_text = 2131624035;
    public static final int common_google_play_services_update_title = 2131624036;
    public static final int common_google_play_services_updating_text = 2131624037;
    public static final int common_google_play_services_wear_update_text = 2131624038;
    public static final int common_open_on_phone = 2131624039;
    public static final int common_signin_button_text = 2131624040;
    public static final int common_signin_button_text_long = 2131624041;
    public static final int cpu_test_header = 2131624042;
    public static final int cpu_test_instructions = 2131624043;
    public static final int data_network_detection_test_header = 2131624044;
    public static final int data_network_detection_test_instructions = 2131624045;
    public static final int dead_pixel_conclustion_msg = 2131624046;
    public static final int dead_pixel_header = 2131624047;
    public static final int dead_pixel_instructions = 2131624048;
    public static final int dead_test_AskHeader = 2131624049;
    public static final int default_web_client_id = 2131624050;
    public static final int define_zxingandroidembedded = 2131624051;
    public static final int device_button_question = 2131624052;
    public static final int dialPad_icon_backspace = 2131624053;
    public static final int dialpad_icon_call = 2131624054;
    public static final int dimmingHeader = 2131624055;
    public static final int dimming_test_askHeader = 2131624056;
    public static final int dimming_test_description = 2131624057;
    public static final int dimming_test_header = 2131624058;
    public static final int dimming_test_instructions = 2131624059;
    public static final int discoloration_test_askHeader = 2131624060;
    public static final int discoloration_test_description = 2131624061;
    public static final int discoloration_test_header = 2131624062;
    public static final int discoloration_test_instructions = 2131624063;
    public static final int discoloration_test_toast = 2131624064;
    public static final int earphones2_test_askHeader = 2131624065;
    /**
     * This field and Earphones2_test_instructions differ only in the case of the first letter, yet
     * they are separate fields with separate ids (2131624066 here, 2131623936 there). Java names
     * are case-sensitive, so referring to the wrong one still compiles and silently yields the
     * other id.
     */
    public static final int earphones2_test_instructions = 2131624066;
    public static final int earphones_test_description = 2131624067;
    public static final int earpiece_test_ask_instruction = 2131624068;
    public static final int earpiece_test_ask_title = 2131624069;
    public static final int earpiece_test_header = 2131624070;
    public static final int earpiece_test_instructions = 2131624071;
    public static final int fail = 2131624072;
    public static final int fcm_fallback_notification_channel_label = 2131624073;
    public static final int firebase_database_url = 2131624074;
    public static final int gcm_defaultSenderId = 2131624075;
    public static final int gestrue_swipe_instructions = 2131624076;
    public static final int gesture_swipe_header = 2131624077;
    public static final int ghost_screen_test_header = 2131624078;
    public static final int ghost_screen_test_instructions = 2131624079;
    /**
     * Like every field here, this holds an int id and not the text it names; nothing in this class
     * turns an id back into text.
     */
    public static final int google_api_key = 2131624080;
    public static final int google_app_id = 2131624081;
    public static final int google_crash_reporting_api_key = 2131624082;
    public static final int google_storage_bucket = 2131624083;
    public static final int gyroscope_test_instructions = 2131624084;
    public static final int gyroscope_title = 2131624085;
    public static final int gyroscope_toast1 = 2131624086;
    public static final int gyroscope_toast2 = 2131624087;
    public static final int headset_test = 2131624088;
    public static final int headset_test_askHeader = 2131624089;
    public static final int headset_test_description = 2131624090;
    public static final int headset_test_header = 2131624091;
    public static final int headset_test_instructions = 2131624092;
    public static final int headset_testinstructions1 = 2131624093;
    public static final int headset_testinstructions2 = 2131624094;
    public static final int headset_testinstructions3 = 2131624095;
    public static final int hello_world = 2131624096;
    public static final int humidity_sensor_instructions = 2131624097;
    public static final int humidity_sensor_sensor_header = 2131624098;
    public static final int humidity_sensor_test_header = 2131624099;
    public static final int iconhwondevicedisplay = 2131624100;
    public static final int interactServerHostname = 2131624101;
    public static final int intractableServerURL = 2131624102;
    public static final int keypad_back_light_test_askHeader = 2131624103;
    public static final int keypad_back_light_test_description = 2131624104;
    public static final int keypad_back_light_test_header = 2131624105;
    public static final int keypad_back_light_test_instructions = 2131624106;
    public static final int keypad_physical_test_askHeader = 2131624107;
    public static final int keypad_physical_test_description = 2131624108;
    public static final int keypad_physical_test_header = 2131624109;
    public static final int keypad_physical_test_instructions = 2131624110;
    public static final int library_zxingandroidembedded_author = 2131624111;
    public static final int library_zxingandroidembedded_authorWebsite = 2131624112;
    public static final int library_zxingandroidembedded_isOpenSource = 2131624113;
    public static final int library_zxingandroidembedded_libraryDescription = 2131624114;
    public static final int library_zxingandroidembedded_libraryName = 2131624115;
    public static final int library_zxingandroidembedded_libraryVersion = 2131624116;
    public static final int library_zxingandroidembedded_libraryWebsite = 2131624117;
    public static final int library_zxingandroidembedded_licenseId = 2131624118;
    public static final int library_zxingandroidembedded_repositoryLink = 2131624119;
    public static final int light_sensor_test_askHeader = 2131624120;
    public static final int light_sensor_test_description = 2131624121;
    public static final int light_sensor_test_header = 2131624122;
    public static final int light_sensor_test_instructions = 2131624123;
    public static final int light_sensor_test_progress_bar_text = 2131624124;
    public static final int loud_speaker_test_askHeader = 2131624125;
    public static final int loud_speaker_test_description = 2131624126;
    public static final int loud_speaker_test_header = 2131624127;
    public static final int loud_speaker_test_instructions = 2131624128;
    public static final int microphone2_test_askHeader = 2131624129;
    public static final int microphone2_test_instructions = 2131624130;
    public static final int microphone_test_askHeader = 2131624131;
    public static final int microphone_test_description = 2131624132;
    public static final int microphone_test_header = 2131624133;
    public static final int microphone_test_header2 = 2131624134;
    public static final int microphone_test_instructions = 2131624135;
    public static final int multi_touch_header = 2131624136;
    public static final int multi_touch_instructions = 2131624137;
    public static final int nfc_alert_message = 2131624138;
    public static final int nfc_alert_title = 2131624139;
    public static final int nfc_interactive_test_instructions = 2131624140;
    public static final int nfc_test_header = 2131624141;
    public static final int nfc_test_instructions = 2131624142;
    public static final int pressure_sensor_header = 2131624143;
    public static final int pressure_sensor_instructions = 2131624144;
    public static final int pressure_sensor_sensor_header = 2131624145;
    public static final int preview_screen_abort = 2131624146;
    public static final int preview_screen_fail = 2131624147;
    public static final int preview_screen_skip = 2131624148;
    public static final int preview_screen_start = 2131624149;
    public static final int preview_screen_start_text = 2131624150;
    public static final int project_id = 2131624151;
    public static final int proximity_alert_message = 2131624152;
    public static final int proximity_sensor_test_askHeader = 2131624153;
    public static final int proximity_sensor_test_description = 2131624154;
    public static final int proximity_sensor_test_header = 2131624155;
    public static final int proximity_sensor_test_instructions = 2131624156;
    public static final int proximity_sensor_test_samsung_10_instructions = 2131624157;
    public static final int proximity_sensor_test_vertical_instructions = 2131624158;
    public static final int proximity_test_alert_header = 2131624159;
    public static final int screen_abort = 2131624160;
    public static final int screen_skip = 2131624161;
    public static final int search_menu_title = 2131624162;
    /**
     * signal_sterngth_header (2131624163) and signal_strength_header (2131624165) are two separate
     * fields with two separate ids, and the same holds for the two instructions fields. Sorting by
     * name puts the pairs next to each other, so picking one spelling over the other picks a
     * different id.
     */
    public static final int signal_sterngth_header = 2131624163;
    public static final int signal_sterngth_instructions = 2131624164;
    public static final int signal_strength_header = 2131624165;
    public static final int signal_strength_instructions = 2131624166;
    /**
     * This and the next two fields are blank finals like app_name. The static block gives them
     * 2131624167 to 2131624169, which continues the run from signal_strength_instructions at
     * 2131624166.
     */
    public static final int sms_revert_default_button;
    public static final int sms_revert_default_content;
    public static final int sms_revert_default_header;
    /**
     * 2131624170 belongs to no field: the ids resume here at 2131624171 after
     * sms_revert_default_header ends at 2131624169.
     */
    public static final int speech_recognition_no_matching_result = 2131624171;
    public static final int speech_recognition_test_title = 2131624172;
    public static final int speech_recognition_user_instructions = 2131624173;
    /**
     * Another value is skipped: speech_recognition_user_instructions stops at 2131624173,
     * 2131624174 is unused, and the run picks up here at 2131624175.
     */
    public static final int status_bar_notification_info_overflow = 2131624175;
    public static final int success = 2131624176;
    /**
     * The 33 title_activity_ fields sit together only because of name order, and their ids run one
     * per line from 2131624177 to 2131624209.
     */
    public static final int title_activity_accharging_test2 = 2131624177;
    public static final int title_activity_app_referrer_extractor = 2131624178;
    public static final int title_activity_baseband__qualification = 2131624179;
    public static final int title_activity_battery_level_test = 2131624180;
    public static final int title_activity_battery_temperture_test = 2131624181;
    public static final int title_activity_battery_usb_charging = 2131624182;
    public static final int title_activity_battery_voltage_test = 2131624183;
    public static final int title_activity_camera_video_test = 2131624184;
    public static final int title_activity_connection_speed_qualification = 2131624185;
    public static final int title_activity_data_connectivity_test = 2131624186;
    public static final int title_activity_discoloration = 2131624187;
    public static final int title_activity_earphones = 2131624188;
    public static final int title_activity_earphones2 = 2131624189;
    public static final int title_activity_earphones3 = 2131624190;
    public static final int title_activity_earpiece = 2131624191;
    public static final int title_activity_ghost_screen_test_activity = 2131624192;
    public static final int title_activity_gps__status = 2131624193;
    public static final int title_activity_gyroscope__sensor = 2131624194;
    public static final int title_activity_humidity_sensor_test = 2131624195;
    public static final int title_activity_installed_application = 2131624196;
    public static final int title_activity_mce_diagnostics_test_library = 2131624197;
    public static final int title_activity_mic2 = 2131624198;
    public static final int title_activity_multi_touch = 2131624199;
    public static final int title_activity_nfcstatus = 2131624200;
    public static final int title_activity_pressure_test = 2131624201;
    public static final int title_activity_sensos_accelerometer_interactive = 2131624202;
    public static final int title_activity_signal_strength = 2131624203;
    public static final int title_activity_smsset_default = 2131624204;
    public static final int title_activity_test_launcher_activity = 2131624205;
    public static final int title_activity_touch_accuracy = 2131624206;
    public static final int title_activity_up_time_qualification = 2131624207;
    public static final int title_activity_voice_call = 2131624208;
    public static final int title_activity_wifi_detection_test = 2131624209;
    public static final int touch_accuracy_header = 2131624210;
    public static final int touch_accuracy_toast = 2131624211;
    public static final int touch_acuracy_instructions = 2131624212;
    public static final int touch_id_alert_header = 2131624213;
    public static final int touch_id_alert_message = 2131624214;
    public static final int touch_id_header = 2131624215;
    public static final int touch_id_toast_message = 2131624216;
    public static final int touch_id_toast_message2 = 2131624217;
    public static final int touch_screen_activity_header = 2131624218;
    public static final int touch_screen_header = 2131624219;
    public static final int touch_screen_instructions = 2131624220;
    public static final int up_time_header = 2131624221;
    public static final int up_time_instructions = 2131624222;
    public static final int usb_charger_test_header = 2131624223;
    public static final int usb_charger_test_instructions = 2131624224;
    public static final int user_installed_apps_header = 2131624225;
    public static final int user_installed_apps_instructions = 2131624226;
    public static final int vibration_test_askHeader = 2131624227;
    public static final int vibration_test_description = 2131624228;
    public static final int vibration_test_header = 2131624229;
    public static final int vibration_test_instructions = 2131624230;
    /**
     * Two values are skipped here: vibration_test_instructions holds 2131624230, no field holds
     * 2131624231 or 2131624232, and this field starts again at 2131624233.
     */
    public static final int wifi_network_detection_test_header = 2131624233;
    public static final int wifi_network_detection_test_instructions = 2131624234;
    public static final int wireless_charging_disconnect = 2131624235;
    public static final int wireless_charging_instructions = 2131624236;
    public static final int wireless_charging_reconnect = 2131624237;
    public static final int wireless_charging_skip = 2131624238;
    public static final int wireless_charging_title = 2131624239;
    public static final int wireless_charging_toast = 2131624240;
    public static final int zoom_header = 2131624241;
    public static final int zoom_test_instructions = 2131624242;
    /**
     * The ids end at 2131624246 on zxing_msg_default_status, the highest in the class. Values rise
     * strictly from the first field to the last, so every id is distinct and a lookup from an id
     * back to a field name finds at most one match.
     */
    public static final int zxing_app_name = 2131624243;
    public static final int zxing_button_ok = 2131624244;
    public static final int zxing_msg_camera_framework_bug = 2131624245;
    public static final int zxing_msg_default_status = 2131624246;

    // Assigned at class initialization so these ids are not inlined as compile-time constants.
    static {
        // Java's definite-assignment rules require each of the four blank finals to be assigned
        // exactly once here. Dropping a line or assigning a field twice is a compile error. The
        // block runs once, when the class is initialised. Reading one of these four fields
        // triggers that initialisation, while reading a constant field elsewhere in the class does
        // not.
        app_name = 2131623987;
        // The three sms_revert_default_ ids follow in the order their fields are declared. Their
        // values, 2131624167 to 2131624169, must stay clear of 2131624166 and 2131624171 on the
        // neighbouring fields so that every id in the class remains unique.
        sms_revert_default_button = 2131624167;
        sms_revert_default_content = 2131624168;
        sms_revert_default_header = 2131624169;
    }
}
