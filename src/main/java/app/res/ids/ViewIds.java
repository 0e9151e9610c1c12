/*
 * Declares one int constant per name and holds no state or logic. Every value shares the upper
 * half 0x7f07, and the lower half rises strictly down the list. The list follows ASCII name order:
 * capitalised names come first, then lowercase ones, with digits and underscores sorted as
 * characters. The lower halves are not dense, so neighbouring names can differ by more than one.
 */
package app.res.ids;

/**
 * Each field is a public static final int set from a literal, so it is a compile-time constant and
 * can serve as a switch case label. The compiler copies its value into every class that reads it.
 * A value changed here has no effect on those classes until they are recompiled as well.
 */
public final class ViewIds {
    /**
     * This is the smallest value in the class. Because every top byte is 0x7f, every value is
     * positive as a signed int; 0x7f070002 prints as 2131165186 in decimal.
     */
    public static final int DeadPixelHeader = 0x7f070002;
    /**
     * Line1 and the lowercase line1 further down are separate constants because Java names are
     * case-sensitive. This one is 0x7f070004 and line1 is 0x7f0700ea, so confusing the two
     * silently yields a different id.
     */
    public static final int Line1 = 0x7f070004;
    public static final int Line2 = 0x7f070005;
    public static final int LinearTop = 0x7f070006;
    /**
     * LinearTop is 0x7f070006 and MainCenterLayout is 0x7f070008, and no constant here holds
     * 0x7f070007. Adding one to a neighbour's value can therefore produce a number that has no
     * name.
     */
    public static final int MainCenterLayout = 0x7f070008;
    /**
     * ASCII puts uppercase letters before the underscore and the underscore before lowercase
     * letters. That is why acceHeader, acceLayout and acce_instructions come in this order,
     * followed by accelormeterLayout.
     */
    public static final int acceHeader = 0x7f07000b;
    public static final int acceLayout = 0x7f07000c;
    public static final int acce_instructions = 0x7f07000d;
    public static final int accelormeterLayout = 0x7f07000e;
    public static final int accessibility_action_clickable_span = 0x7f07000f;
    /**
     * The thirty-two accessibility_custom_action constants fill 0x7f070010 through 0x7f07002f with
     * no gap, but in text order of their suffixes rather than numeric order. Suffix 0 is 0x10 and
     * 1 is 0x11, then 10 through 19 take 0x12 to 0x1b.
     */
    public static final int accessibility_custom_action_0 = 0x7f070010;
    public static final int accessibility_custom_action_1 = 0x7f070011;
    public static final int accessibility_custom_action_10 = 0x7f070012;
    public static final int accessibility_custom_action_11 = 0x7f070013;
    public static final int accessibility_custom_action_12 = 0x7f070014;
    public static final int accessibility_custom_action_13 = 0x7f070015;
    public static final int accessibility_custom_action_14 = 0x7f070016;
    public static final int accessibility_custom_action_15 = 0x7f070017;
    public static final int accessibility_custom_action_16 = 0x7f070018;
    public static final int accessibility_custom_action_17 = 0x7f070019;
    public static final int accessibility_custom_action_18 = 0x7f07001a;
    public static final int accessibility_custom_action_19 = 0x7f07001b;
    /**
     * As a result, suffix 2 lands at 0x7f07001c, eleven past suffix 1. Code that maps an index n
     * to one of these cannot compute accessibility_custom_action_0 + n; it has to go through the
     * names.
     */
    public static final int accessibility_custom_action_2 = 0x7f07001c;
    public static final int accessibility_custom_action_20 = 0x7f07001d;
    public static final int accessibility_custom_action_21 = 0x7f07001e;
    public static final int accessibility_custom_action_22 = 0x7f07001f;
    public static final int accessibility_custom_action_23 = 0x7f070020;
    public static final int accessibility_custom_action_24 = 0x7f070021;
    public static final int accessibility_custom_action_25 = 0x7f070022;
    public static final int accessibility_custom_action_26 = 0x7f070023;
    public static final int accessibility_custom_action_27 = 0x7f070024;
    public static final int accessibility_custom_action_28 = 0x7f070025;
    public static final int accessibility_custom_action_29 = 0x7f070026;
    /**
     * Suffix 3 sits at 0x7f070027, after suffixes 20 to 29. Suffixes 30 and 31 follow at 0x28 and
     * 0x29, and suffixes 4 through 9 close the run at 0x2f.
     */
    public static final int accessibility_custom_action_3 = 0x7f070027;
    public static final int accessibility_custom_action_30 = 0x7f070028;
    public static final int accessibility_custom_action_31 = 0x7f070029;
    public static final int accessibility_custom_action_4 = 0x7f07002a;
    public static final int accessibility_custom_action_5 = 0x7f07002b;
    public static final int accessibility_custom_action_6 = 0x7f07002c;
    public static final int accessibility_custom_action_7 = 0x7f07002d;
    public static final int accessibility_custom_action_8 = 0x7f07002e;
    public static final int accessibility_custom_action_9 = 0x7f07002f;
    /**
     * From action_bar the values continue straight on from the accessibility block at 0x7f070030
     * and stay consecutive through alert_instructions_guideme at 0x7f07004d.
     */
    public static final int action_bar = 0x7f070030;
    public static final int action_bar_activity_content = 0x7f070031;
    public static final int action_bar_container = 0x7f070032;
    public static final int action_bar_root = 0x7f070033;
    public static final int action_bar_spinner = 0x7f070034;
    public static final int action_bar_subtitle = 0x7f070035;
    public static final int action_bar_title = 0x7f070036;
    public static final int action_container = 0x7f070037;
    public static final int action_context_bar = 0x7f070038;
    public static final int action_divider = 0x7f070039;
    public static final int action_image = 0x7f07003a;
    public static final int action_menu_divider = 0x7f07003b;
    public static final int action_menu_presenter = 0x7f07003c;
    public static final int action_mode_bar = 0x7f07003d;
    public static final int action_mode_bar_stub = 0x7f07003e;
    public static final int action_mode_close_button = 0x7f07003f;
    /**
     * action_settings is placed purely by its spelling, between action_mode_close_button and
     * action_text. A shared name prefix reserves no block of values.
     */
    public static final int action_settings = 0x7f070040;
    public static final int action_text = 0x7f070041;
    public static final int actions = 0x7f070042;
    public static final int activityGuideMeMainLayout = 0x7f070043;
    public static final int activity_chooser_view_content = 0x7f070044;
    public static final int add = 0x7f070045;
    public static final int adjust_height = 0x7f070046;
    public static final int adjust_width = 0x7f070047;
    public static final int alertTitle = 0x7f070048;
    public static final int alert_body_guideme = 0x7f070049;
    public static final int alert_button_1_guideme = 0x7f07004a;
    public static final int alert_button_2_guideme = 0x7f07004b;
    public static final int alert_header_guideme = 0x7f07004c;
    public static final int alert_instructions_guideme = 0x7f07004d;
    /**
     * ask_the_user is 0x7f07004f, two past alert_instructions_guideme. The lower half jumps like
     * this at several later points, such as before blocking, checkImage and container.
     */
    public static final int ask_the_user = 0x7f07004f;
    public static final int async = 0x7f070050;
    public static final int auto = 0x7f070051;
    public static final int backButton = 0x7f070052;
    public static final int barcodeView = 0x7f070053;
    /**
     * blocking, at 0x7f070056, is three above barcodeView at 0x7f070053. The difference between
     * two ids says nothing about how many names lie between them.
     */
    public static final int blocking = 0x7f070056;
    public static final int blueProgress = 0x7f070057;
    public static final int blueProgressLayout = 0x7f070058;
    public static final int blueSwitch = 0x7f070059;
    public static final int blueSwitchR = 0x7f07005a;
    public static final int bottom = 0x7f07005b;
    public static final int bottomLayout = 0x7f07005c;
    public static final int bottomTextview = 0x7f07005d;
    public static final int btn_diagnostics_abort = 0x7f07005e;
    public static final int btn_diagnostics_skip = 0x7f07005f;
    public static final int btn_diagnostics_skip2 = 0x7f070060;
    public static final int btn_preview_diagnostics_abort = 0x7f070061;
    public static final int btn_preview_diagnostics_fail = 0x7f070062;
    public static final int btn_preview_diagnostics_skip = 0x7f070063;
    public static final int bullseye = 0x7f070064;
    public static final int buttonPanel = 0x7f070065;
    public static final int button_call = 0x7f070066;
    public static final int button_delete = 0x7f070067;
    /**
     * The digit keys button_num_0 to button_num_9 are consecutive, from 0x7f070068 to 0x7f070071,
     * because one-character suffixes sort numerically. Here button_num_0 + 7 does equal
     * button_num_7 (0x7f07006f), unlike in the accessibility run.
     */
    public static final int button_num_0 = 0x7f070068;
    public static final int button_num_1 = 0x7f070069;
    public static final int button_num_2 = 0x7f07006a;
    public static final int button_num_3 = 0x7f07006b;
    public static final int button_num_4 = 0x7f07006c;
    public static final int button_num_5 = 0x7f07006d;
    public static final int button_num_6 = 0x7f07006e;
    public static final int button_num_7 = 0x7f07006f;
    public static final int button_num_8 = 0x7f070070;
    public static final int button_num_9 = 0x7f070071;
    /**
     * hashtag and star follow the digits at 0x72 and 0x73 because letters sort after digits. The
     * range 0x68 to 0x73 therefore holds exactly these twelve button_num ids, with button_call and
     * button_delete just below it.
     */
    public static final int button_num_hashtag = 0x7f070072;
    public static final int button_num_star = 0x7f070073;
    public static final int buttoncapture = 0x7f070074;
    public static final int buttoncapture2 = 0x7f070075;
    /**
     * buttoncapture2 comes before buttoncapture2_done, and both come before buttoncapture_done,
     * because the digit 2 sorts before the underscore.
     */
    public static final int buttoncapture2_done = 0x7f070076;
    public static final int buttoncapture_done = 0x7f070077;
    public static final int camera_picture = 0x7f070078;
    public static final int camera_picture_2 = 0x7f070079;
    public static final int camera_preview = 0x7f07007a;
    public static final int camera_preview_texture2 = 0x7f07007b;
    public static final int camera_preview_texture_video = 0x7f07007c;
    public static final int captrueVideoButton = 0x7f07007d;
    public static final int captrueVideoButton2 = 0x7f07007e;
    public static final int centerCrop = 0x7f07007f;
    public static final int centerLayout = 0x7f070080;
    public static final int checkImage = 0x7f070083;
    public static final int checkbox = 0x7f070084;
    public static final int checked = 0x7f070085;
    public static final int chronometer = 0x7f070086;
    /**
     * The gaps continue here: checkImage at 0x7f070083 is three above centerLayout at 0x7f070080,
     * and container at 0x7f070089 is two above circleViewID at 0x7f070087.
     */
    public static final int circleViewID = 0x7f070087;
    public static final int container = 0x7f070089;
    public static final int content = 0x7f07008a;
    public static final int contentPanel = 0x7f07008b;
    public static final int control = 0x7f07008c;
    public static final int count_down = 0x7f07008d;
    public static final int custom = 0x7f07008e;
    public static final int customPanel = 0x7f07008f;
    public static final int dark = 0x7f070090;
    public static final int dead_pixelInstructions = 0x7f070091;
    public static final int dead_pixel_screen = 0x7f070092;
    public static final int dead_pixel_text = 0x7f070093;
    public static final int decor_content_parent = 0x7f070094;
    public static final int default_activity_button = 0x7f070095;
    public static final int descText = 0x7f070096;
    public static final int dialog_button = 0x7f070097;
    /**
     * displayIcon jumps from dialog_button at 0x7f070097 to 0x7f07009b. The three variants after
     * it follow consecutively, because a bare name sorts before every longer name that starts with
     * it.
     */
    public static final int displayIcon = 0x7f07009b;
    public static final int displayIconAccelerometer = 0x7f07009c;
    public static final int displayIconPhysicalButtonKeypad = 0x7f07009d;
    public static final int displayIconPhysicalButtonKeypad2 = 0x7f07009e;
    public static final int edit_query = 0x7f07009f;
    public static final int end = 0x7f0700a0;
    public static final int expand_activities_button = 0x7f0700a1;
    public static final int expanded_menu = 0x7f0700a2;
    public static final int fail_button = 0x7f0700a3;
    public static final int fingers_num = 0x7f0700a4;
    public static final int fitCenter = 0x7f0700a5;
    public static final int fitXY = 0x7f0700a6;
    public static final int focusedAreaImageView = 0x7f0700a7;
    public static final int focusedAreaLayout = 0x7f0700a8;
    public static final int forever = 0x7f0700a9;
    public static final int frame_layout_guideme = 0x7f0700aa;
    /**
     * genericLinearTitle comes before the generic_ names because capital L sorts before the
     * underscore. genericLinearTitle_sec follows it immediately, at 0x7f0700ac.
     */
    public static final int genericLinearTitle = 0x7f0700ab;
    public static final int genericLinearTitle_sec = 0x7f0700ac;
    public static final int generic_countdown_timer = 0x7f0700ad;
    public static final int generic_icon = 0x7f0700ae;
    public static final int generic_icon_sec = 0x7f0700af;
    public static final int generic_image_full = 0x7f0700b0;
    public static final int generic_linear_instructions = 0x7f0700b1;
    public static final int generic_progressBar_sec = 0x7f0700b2;
    public static final int generic_recording_timer = 0x7f0700b3;
    public static final int generic_relative_header = 0x7f0700b4;
    public static final int generic_scroll_instructions = 0x7f0700b5;
    public static final int generic_text_header = 0x7f0700b6;
    public static final int generic_text_header_sec = 0x7f0700b7;
    public static final int generic_text_instructions = 0x7f0700b8;
    public static final int generic_text_instructions_footer = 0x7f0700b9;
    public static final int generic_text_instructions_sec = 0x7f0700ba;
    /**
     * Names that read like plain words, such as gone, on, off, top or wrap, still hold distinct
     * values in the same 0x7f07 range. An equality test against one of them never matches another
     * constant in this class.
     */
    public static final int gone = 0x7f0700bb;
    public static final int greenProgress = 0x7f0700bc;
    public static final int greenProgressLayout = 0x7f0700bd;
    public static final int greenSwitch = 0x7f0700be;
    public static final int greenSwitchR = 0x7f0700bf;
    public static final int group_divider = 0x7f0700c0;
    /**
     * The ten guideme_menu constants run consecutively from 0x7f0700c2 to 0x7f0700cb, one value
     * past a skip after group_divider. Within the block the order follows spelling: the close_btn
     * entries come first and six_dots comes last.
     */
    public static final int guideme_menu_close_btn_collapsed = 0x7f0700c2;
    public static final int guideme_menu_close_btn_relative_layout = 0x7f0700c3;
    public static final int guideme_menu_collapse_view = 0x7f0700c4;
    public static final int guideme_menu_collapsed_icon = 0x7f0700c5;
    public static final int guideme_menu_collapsed_instructions = 0x7f0700c6;
    public static final int guideme_menu_exit_guide_button = 0x7f0700c7;
    public static final int guideme_menu_expanded_container = 0x7f0700c8;
    public static final int guideme_menu_root_container = 0x7f0700c9;
    public static final int guideme_menu_separating_line = 0x7f0700ca;
    public static final int guideme_menu_six_dots = 0x7f0700cb;
    public static final int header_layout = 0x7f0700cc;
    public static final int home = 0x7f0700cd;
    /**
     * icon, icon_group and icon_only are consecutive, from 0xcf to 0xd1, because each longer name
     * extends the shorter one and a prefix sorts before its extensions.
     */
    public static final int icon = 0x7f0700cf;
    public static final int icon_group = 0x7f0700d0;
    public static final int icon_only = 0x7f0700d1;
    public static final int image = 0x7f0700d3;
    public static final int imgview_preview_full = 0x7f0700d4;
    public static final int imgview_preview_icon = 0x7f0700d5;
    public static final int info = 0x7f0700d6;
    public static final int inputSearch = 0x7f0700d7;
    public static final int invisible = 0x7f0700d8;
    public static final int italic = 0x7f0700d9;
    public static final int layout_btn_preview_diagnostics_start = 0x7f0700da;
    public static final int layout_btns = 0x7f0700db;
    public static final int layout_capture = 0x7f0700dc;
    public static final int layout_gyroscope = 0x7f0700dd;
    public static final int layout_image_full = 0x7f0700de;
    public static final int layout_img = 0x7f0700df;
    public static final int layout_skip = 0x7f0700e0;
    public static final int layout_toolbar = 0x7f0700e1;
    public static final int left = 0x7f0700e2;
    /**
     * Each left_ colour pairs a circle with a next, in the order blue, green, red, running from
     * 0x7f0700e3 to 0x7f0700e8. The right_ group repeats this pattern, with right_icon placed
     * between green and red at 0x7f070115.
     */
    public static final int left_blue_circle = 0x7f0700e3;
    public static final int left_blue_next = 0x7f0700e4;
    public static final int left_green_circle = 0x7f0700e5;
    public static final int left_green_next = 0x7f0700e6;
    public static final int left_red_circle = 0x7f0700e7;
    public static final int left_red_next = 0x7f0700e8;
    public static final int light = 0x7f0700e9;
    /**
     * line1 and line3 are consecutive, at 0xea and 0xeb, while the capitalised Line2 near the top
     * is 0x7f070005. The lowercase and capitalised names therefore carry unrelated numbers.
     */
    public static final int line1 = 0x7f0700ea;
    public static final int line3 = 0x7f0700eb;
    public static final int linearContainer = 0x7f0700ec;
    public static final int linearTitle = 0x7f0700ed;
    public static final int listMode = 0x7f0700ee;
    public static final int listView1 = 0x7f0700ef;
    public static final int list_item = 0x7f0700f0;
    /**
     * Its value is 2131165425, which follows the same pattern as its neighbours and is not a small
     * count, whatever the name suggests.
     */
    public static final int max_num_of_installed_apps = 0x7f0700f1;
    public static final int message = 0x7f0700f2;
    public static final int multi_touch_header = 0x7f0700f4;
    public static final int multi_touch_instructions = 0x7f0700f5;
    public static final int multiply = 0x7f0700f6;
    public static final int nextButton = 0x7f0700f8;
    public static final int nextButtonLayout = 0x7f0700f9;
    public static final int no_button = 0x7f0700fa;
    public static final int none = 0x7f0700fb;
    public static final int normal = 0x7f0700fc;
    public static final int notification_background = 0x7f0700fd;
    public static final int notification_main_column = 0x7f0700fe;
    public static final int notification_main_column_container = 0x7f0700ff;
    public static final int off = 0x7f070100;
    public static final int on = 0x7f070101;
    public static final int packed = 0x7f070102;
    public static final int parent = 0x7f070103;
    public static final int parentPanel = 0x7f070104;
    public static final int percent = 0x7f070105;
    /**
     * physicalButtonkKeyPadHeader comes before physicalButtonkeyPadInstuctionsK because, at the
     * first differing character, capital K sorts before lowercase e.
     */
    public static final int physicalButtonkKeyPadHeader = 0x7f070106;
    public static final int physicalButtonkeyPadInstuctionsK = 0x7f070107;
    public static final int progress_circular = 0x7f070109;
    public static final int progress_horizontal = 0x7f07010a;
    public static final int radio = 0x7f07010b;
    /**
     * Each colour has the same four names in the same order: Progress, ProgressLayout, Switch,
     * SwitchR. Within each colour the four values are consecutive (blue 0x57 to 0x5a, green 0xbc
     * to 0xbf, red 0x10c to 0x10f), while the colours themselves lie far apart.
     */
    public static final int redProgress = 0x7f07010c;
    public static final int redProgressLayout = 0x7f07010d;
    public static final int redSwitch = 0x7f07010e;
    public static final int redSwitchR = 0x7f07010f;
    public static final int right = 0x7f070110;
    public static final int right_blue_circle = 0x7f070111;
    public static final int right_blue_next = 0x7f070112;
    public static final int right_green_circle = 0x7f070113;
    public static final int right_green_next = 0x7f070114;
    public static final int right_icon = 0x7f070115;
    public static final int right_red_circle = 0x7f070116;
    public static final int right_red_next = 0x7f070117;
    public static final int right_side = 0x7f070118;
    public static final int screen = 0x7f070119;
    public static final int scrollIndicatorDown = 0x7f07011a;
    public static final int scrollIndicatorUp = 0x7f07011b;
    public static final int scrollKeypad = 0x7f07011c;
    public static final int scrollView = 0x7f07011d;
    public static final int search_badge = 0x7f07011f;
    public static final int search_bar = 0x7f070120;
    public static final int search_button = 0x7f070121;
    public static final int search_close_btn = 0x7f070122;
    public static final int search_edit_frame = 0x7f070123;
    public static final int search_go_btn = 0x7f070124;
    public static final int search_mag_icon = 0x7f070125;
    public static final int search_plate = 0x7f070126;
    public static final int search_src_text = 0x7f070127;
    public static final int search_voice_btn = 0x7f070128;
    public static final int select_dialog_listview = 0x7f070129;
    public static final int sensor_image_full = 0x7f07012a;
    public static final int shortcut = 0x7f07012b;
    /**
     * sizeMarkerText, sizeMarkerTextIn and sizeMarkerTextOut are consecutive, from 0x12f to 0x131,
     * after a jump of four from shortcut at 0x12b.
     */
    public static final int sizeMarkerText = 0x7f07012f;
    public static final int sizeMarkerTextIn = 0x7f070130;
    public static final int sizeMarkerTextOut = 0x7f070131;
    public static final int spacer = 0x7f070132;
    public static final int split_action_bar = 0x7f070133;
    public static final int spread = 0x7f070134;
    public static final int spread_inside = 0x7f070135;
    public static final int src_atop = 0x7f070136;
    public static final int src_in = 0x7f070137;
    public static final int src_over = 0x7f070138;
    public static final int standard = 0x7f070139;
    public static final int start = 0x7f07013a;
    public static final int steel_ball = 0x7f07013b;
    public static final int submenuarrow = 0x7f07013c;
    public static final int submit_area = 0x7f07013d;
    public static final int surfaceView = 0x7f07013e;
    public static final int tabMode = 0x7f07013f;
    /**
     * tag_accessibility_actions through tag_unhandled_key_listeners fill 0x7f070140 to 0x7f070147
     * with no gap, giving eight names for eight values.
     */
    public static final int tag_accessibility_actions = 0x7f070140;
    public static final int tag_accessibility_clickable_spans = 0x7f070141;
    public static final int tag_accessibility_heading = 0x7f070142;
    public static final int tag_accessibility_pane_title = 0x7f070143;
    public static final int tag_screen_reader_focusable = 0x7f070144;
    public static final int tag_transition_group = 0x7f070145;
    public static final int tag_unhandled_key_event_manager = 0x7f070146;
    public static final int tag_unhandled_key_listeners = 0x7f070147;
    public static final int target = 0x7f070148;
    public static final int test_countdown_Timer = 0x7f070149;
    public static final int text = 0x7f07014a;
    /**
     * textSpacerNoButtons follows text2 because capital S sorts after the digit 2. texture comes
     * after both spacers, and textview_preview_header comes after texture.
     */
    public static final int text2 = 0x7f07014b;
    public static final int textSpacerNoButtons = 0x7f07014c;
    public static final int textSpacerNoTitle = 0x7f07014d;
    public static final int texture = 0x7f07014e;
    public static final int textview_preview_header = 0x7f07014f;
    public static final int textview_preview_icon_start = 0x7f070150;
    public static final int textview_preview_instructions = 0x7f070151;
    public static final int textview_preview_start = 0x7f070152;
    public static final int time = 0x7f070153;
    /**
     * timerTextView and timerTextView2 sit at 0x154 and 0x155. The suffix 2 adds one here only
     * because nothing sorts between the two names.
     */
    public static final int timerTextView = 0x7f070154;
    public static final int timerTextView2 = 0x7f070155;
    public static final int title = 0x7f070156;
    public static final int titleDividerNoCustom = 0x7f070157;
    public static final int title_layout = 0x7f070158;
    public static final int title_template = 0x7f070159;
    public static final int title_text = 0x7f07015a;
    /**
     * toast1, toast2 and toast3 are consecutive, so toast1 + 2 is 0x7f07015d, which is toast3. As
     * with the keypad digits, this holds only because single-digit suffixes sort in numeric order.
     */
    public static final int toast1 = 0x7f07015b;
    public static final int toast2 = 0x7f07015c;
    public static final int toast3 = 0x7f07015d;
    public static final int top = 0x7f07015e;
    public static final int topLayout = 0x7f07015f;
    public static final int topPanel = 0x7f070160;
    public static final int topTextview = 0x7f070161;
    /**
     * touchScreenSurfaceView comes before touch_screen because capital S sorts before the
     * underscore.
     */
    public static final int touchScreenSurfaceView = 0x7f070162;
    public static final int touch_screen = 0x7f070163;
    public static final int touch_screen_header = 0x7f070164;
    public static final int touch_screen_instructions = 0x7f070165;
    public static final int tv_number = 0x7f070166;
    public static final int ui_container = 0x7f070167;
    public static final int unchecked = 0x7f070168;
    public static final int uncoverd_area = 0x7f070169;
    public static final int uniform = 0x7f07016a;
    public static final int up = 0x7f07016b;
    public static final int update = 0x7f07016c;
    public static final int videoID = 0x7f07016e;
    public static final int videoView = 0x7f07016f;
    public static final int video_activity_layout = 0x7f070170;
    public static final int videorecord = 0x7f070171;
    public static final int view_preview_linesep_btns = 0x7f070172;
    public static final int view_preview_linesep_instructions = 0x7f070173;
    public static final int view_preview_linesep_title = 0x7f070174;
    public static final int view_preview_linesep_title_sec = 0x7f070175;
    public static final int webview = 0x7f070176;
    public static final int wide = 0x7f070177;
    /**
     * wrap jumps to 0x7f070179 from wide at 0x7f070177, and wrap_content follows it directly.
     * xAxis, yAxis and zAxis then take the next three values, followed by the three zoom_
     * constants.
     */
    public static final int wrap = 0x7f070179;
    public static final int wrap_content = 0x7f07017a;
    public static final int xAxis = 0x7f07017b;
    public static final int yAxis = 0x7f07017c;
    public static final int zAxis = 0x7f07017d;
    public static final int zoom_header = 0x7f07017e;
    public static final int zoom_illustration = 0x7f07017f;
    public static final int zoom_instruction = 0x7f070180;
    /**
     * The thirteen zxing_ constants are the last and highest, running from 0x7f070181 to
     * 0x7f07018d with no gap. The zxing_beep in RawResourceIds cannot equal any of them because
     * its upper half is 0x7f0d.
     */
    public static final int zxing_back_button = 0x7f070181;
    public static final int zxing_barcode_scanner = 0x7f070182;
    public static final int zxing_barcode_surface = 0x7f070183;
    public static final int zxing_camera_closed = 0x7f070184;
    public static final int zxing_camera_error = 0x7f070185;
    public static final int zxing_decode = 0x7f070186;
    public static final int zxing_decode_failed = 0x7f070187;
    public static final int zxing_decode_succeeded = 0x7f070188;
    public static final int zxing_possible_result_points = 0x7f070189;
    public static final int zxing_preview_failed = 0x7f07018a;
    public static final int zxing_prewiew_size_ready = 0x7f07018b;
    public static final int zxing_status_view = 0x7f07018c;
    public static final int zxing_viewfinder_view = 0x7f07018d;
}
