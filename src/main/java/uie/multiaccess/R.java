package uie.multiaccess;

public final class R {
    public static final class anim {
        public static final int alpha_window_enter = 2131034122;
        public static final int alpha_window_exit = 2131034123;
    }

    public static final class array {
        public static final int available_translation_languages = 2131492913;
        public static final int hiragana_acceptable_characters = 2131492914;
        public static final int hiragana_one_letter_conversions = 2131492915;
        public static final int hiragana_three_letter_conversions = 2131492916;
        public static final int hiragana_two_letter_conversions = 2131492917;
        public static final int uma_keyboard_types = 2131492918;
        public static final int uma_keyboard_types_values = 2131492919;
    }

    public static final class attr {
        public static final int dial_name = 2130772219;
        public static final int fragmentCloseEnterAnimation = 2130772138;
        public static final int fragmentCloseExitAnimation = 2130772139;
        public static final int fragmentFadeEnterAnimation = 2130772140;
        public static final int fragmentFadeExitAnimation = 2130772141;
        public static final int fragmentOpenEnterAnimation = 2130772136;
        public static final int fragmentOpenExitAnimation = 2130772137;
        public static final int list_padding = 2130772218;
        public static final int windowEnterAnimation = 2130772178;
        public static final int windowExitAnimation = 2130772179;
    }

    public static final class color {
        public static final int uma_dial_keyboard_translation_background = 2131558491;
        public static final int uma_key_background_normal = 2131558492;
        public static final int uma_key_background_pressed = 2131558493;
        public static final int uma_key_border_normal = 2131558494;
        public static final int uma_key_border_pressed = 2131558495;
        public static final int uma_keyboard_background = 2131558496;
        public static final int uma_keyboard_divider = 2131558497;
        public static final int uma_keyboard_entry_field_background = 2131558498;
        public static final int uma_keyboard_entry_field_cursor_color = 2131558499;
        public static final int uma_keyboard_suggestion_background_normal = 2131558500;
        public static final int uma_keyboard_suggestion_background_pressed = 2131558501;
        public static final int uma_keyboard_translation_background = 2131558502;
    }

    public static final class dimen {
        public static final int key_height = 2131296261;
    }

    public static final class drawable {
        public static final int a_image_bg100 = 2130837504;
        public static final int a_image_fg100 = 2130837505;
        public static final int arrow_left = 2130837587;
        public static final int arrow_right = 2130837588;
        public static final int arrow_up = 2130837589;
        public static final int boarder = 2130837607;
        public static final int button_normal = 2130837645;
        public static final int button_pressed = 2130837646;
        public static final int center_circle_bg = 2130837649;
        public static final int center_key_backspace = 2130837650;
        public static final int center_key_space = 2130837651;
        public static final int cursor = 2130837661;
        public static final int edit_text = 2130837673;
        public static final int gesture_pad_help = 2130837680;
        public static final int icon = 2130837694;
        public static final int key_backspace = 2130837888;
        public static final int key_space = 2130837889;
        public static final int mcon_c_back = 2130837920;
        public static final int mcon_c_next = 2130837921;
        public static final int mcon_c_play = 2130837922;
        public static final int mcon_c_stop = 2130837923;
        public static final int mcon_seek_bar = 2130837924;
        public static final int mcon_v_bar = 2130837925;
        public static final int mcon_v_bar_bg = 2130837926;
        public static final int mcon_v_bar_focus = 2130837927;
        public static final int mcon_v_down = 2130837928;
        public static final int mcon_v_mute = 2130837929;
        public static final int mcon_v_up = 2130837930;
        public static final int notification_small_icon = 2130837983;
        public static final int sbar_antenna = 2130838016;
        public static final int sbar_battery_charge = 2130838017;
        public static final int sbar_battery_full = 2130838018;
        public static final int sbar_battery_l0 = 2130838019;
        public static final int sbar_battery_l1 = 2130838020;
        public static final int sbar_battery_l2 = 2130838021;
        public static final int sbar_bluetooth = 2130838022;
        public static final int sbar_bluetooth_disable = 2130838023;
        public static final int sbar_gps = 2130838024;
        public static final int segmented_button_left = 2130838034;
        public static final int segmented_button_middle = 2130838035;
        public static final int segmented_button_right = 2130838036;
        public static final int segmentedbutton_left_normal = 2130838037;
        public static final int segmentedbutton_left_pressed = 2130838038;
        public static final int segmentedbutton_middle_normal = 2130838039;
        public static final int segmentedbutton_middle_pressed = 2130838040;
        public static final int segmentedbutton_right_normal = 2130838041;
        public static final int segmentedbutton_right_pressed = 2130838042;
        public static final int skb_cursor = 2130838056;
        public static final int skb_list = 2130838057;
        public static final int skb_list_selected = 2130838058;
        public static final int uma_key_background_normal = 2130838198;
        public static final int uma_key_background_pressed = 2130838199;
        public static final int uma_keyboard_cursor = 2130838200;
        public static final int uma_keyboard_key_background = 2130838201;
        public static final int uma_keyboard_suggestion_background = 2130838202;
        public static final int uma_lock_screen_1701h = 2130838203;
        public static final int uma_lock_screen_1774h = 2130838204;
    }

    public static final class id {
        public static final int ABC_0 = 2131624209;
        public static final int ABC_1 = 2131624210;
        public static final int ABC_10 = 2131624219;
        public static final int ABC_11 = 2131624220;
        public static final int ABC_12 = 2131624221;
        public static final int ABC_13 = 2131624222;
        public static final int ABC_14 = 2131624223;
        public static final int ABC_15 = 2131624224;
        public static final int ABC_16 = 2131624225;
        public static final int ABC_17 = 2131624226;
        public static final int ABC_18 = 2131624227;
        public static final int ABC_19 = 2131624228;
        public static final int ABC_2 = 2131624211;
        public static final int ABC_20 = 2131624229;
        public static final int ABC_21 = 2131624230;
        public static final int ABC_22 = 2131624231;
        public static final int ABC_23 = 2131624232;
        public static final int ABC_24 = 2131624233;
        public static final int ABC_25 = 2131624234;
        public static final int ABC_26 = 2131624235;
        public static final int ABC_27 = 2131624236;
        public static final int ABC_28 = 2131624237;
        public static final int ABC_29 = 2131624238;
        public static final int ABC_3 = 2131624212;
        public static final int ABC_4 = 2131624213;
        public static final int ABC_5 = 2131624214;
        public static final int ABC_6 = 2131624215;
        public static final int ABC_7 = 2131624216;
        public static final int ABC_8 = 2131624217;
        public static final int ABC_9 = 2131624218;
        public static final int SPC_0 = 2131624292;
        public static final int SPC_1 = 2131624293;
        public static final int SPC_10 = 2131624302;
        public static final int SPC_11 = 2131624303;
        public static final int SPC_12 = 2131624304;
        public static final int SPC_13 = 2131624305;
        public static final int SPC_14 = 2131624306;
        public static final int SPC_15 = 2131624307;
        public static final int SPC_16 = 2131624308;
        public static final int SPC_17 = 2131624309;
        public static final int SPC_18 = 2131624310;
        public static final int SPC_19 = 2131624311;
        public static final int SPC_2 = 2131624294;
        public static final int SPC_20 = 2131624312;
        public static final int SPC_21 = 2131624313;
        public static final int SPC_22 = 2131624314;
        public static final int SPC_23 = 2131624315;
        public static final int SPC_3 = 2131624295;
        public static final int SPC_4 = 2131624296;
        public static final int SPC_5 = 2131624297;
        public static final int SPC_6 = 2131624298;
        public static final int SPC_7 = 2131624299;
        public static final int SPC_8 = 2131624300;
        public static final int SPC_9 = 2131624301;
        public static final int _123_0 = 2131624272;
        public static final int _123_1 = 2131624273;
        public static final int _123_10 = 2131624282;
        public static final int _123_11 = 2131624283;
        public static final int _123_12 = 2131624284;
        public static final int _123_13 = 2131624285;
        public static final int _123_14 = 2131624286;
        public static final int _123_15 = 2131624287;
        public static final int _123_16 = 2131624288;
        public static final int _123_17 = 2131624289;
        public static final int _123_18 = 2131624290;
        public static final int _123_2 = 2131624274;
        public static final int _123_3 = 2131624275;
        public static final int _123_4 = 2131624276;
        public static final int _123_5 = 2131624277;
        public static final int _123_6 = 2131624278;
        public static final int _123_7 = 2131624279;
        public static final int _123_8 = 2131624280;
        public static final int _123_9 = 2131624281;
        public static final int abc_0 = 2131624178;
        public static final int abc_1 = 2131624179;
        public static final int abc_10 = 2131624188;
        public static final int abc_11 = 2131624189;
        public static final int abc_12 = 2131624190;
        public static final int abc_13 = 2131624191;
        public static final int abc_14 = 2131624192;
        public static final int abc_15 = 2131624193;
        public static final int abc_16 = 2131624194;
        public static final int abc_17 = 2131624195;
        public static final int abc_18 = 2131624196;
        public static final int abc_19 = 2131624197;
        public static final int abc_2 = 2131624180;
        public static final int abc_20 = 2131624198;
        public static final int abc_21 = 2131624199;
        public static final int abc_22 = 2131624200;
        public static final int abc_23 = 2131624201;
        public static final int abc_24 = 2131624202;
        public static final int abc_25 = 2131624203;
        public static final int abc_26 = 2131624204;
        public static final int abc_27 = 2131624205;
        public static final int abc_28 = 2131624206;
        public static final int abc_29 = 2131624207;
        public static final int abc_3 = 2131624181;
        public static final int abc_4 = 2131624182;
        public static final int abc_5 = 2131624183;
        public static final int abc_6 = 2131624184;
        public static final int abc_7 = 2131624185;
        public static final int abc_8 = 2131624186;
        public static final int abc_9 = 2131624187;
        public static final int candidate_list = 2131624318;
        public static final int dial_view_123 = 2131624271;
        public static final int dial_view_ABC = 2131624208;
        public static final int dial_view_SPC = 2131624291;
        public static final int dial_view_abc = 2131624177;
        public static final int dial_view_kana = 2131624239;
        public static final int kana_0 = 2131624240;
        public static final int kana_1 = 2131624241;
        public static final int kana_10 = 2131624250;
        public static final int kana_11 = 2131624251;
        public static final int kana_12 = 2131624252;
        public static final int kana_13 = 2131624253;
        public static final int kana_14 = 2131624254;
        public static final int kana_15 = 2131624255;
        public static final int kana_16 = 2131624256;
        public static final int kana_17 = 2131624257;
        public static final int kana_18 = 2131624258;
        public static final int kana_19 = 2131624259;
        public static final int kana_2 = 2131624242;
        public static final int kana_20 = 2131624260;
        public static final int kana_21 = 2131624261;
        public static final int kana_22 = 2131624262;
        public static final int kana_23 = 2131624263;
        public static final int kana_24 = 2131624264;
        public static final int kana_25 = 2131624265;
        public static final int kana_26 = 2131624266;
        public static final int kana_27 = 2131624267;
        public static final int kana_28 = 2131624268;
        public static final int kana_29 = 2131624269;
        public static final int kana_3 = 2131624243;
        public static final int kana_30 = 2131624270;
        public static final int kana_4 = 2131624244;
        public static final int kana_5 = 2131624245;
        public static final int kana_6 = 2131624246;
        public static final int kana_7 = 2131624247;
        public static final int kana_8 = 2131624248;
        public static final int kana_9 = 2131624249;
        public static final int keyboard_container = 2131624076;
        public static final int keyboard_suggestion_box = 2131624079;
        public static final int keyboardroot = 2131624080;
        public static final int keyboardview = 2131624081;
        public static final int miniplayer_artist_label = 2131624087;
        public static final int miniplayer_artwork = 2131624085;
        public static final int miniplayer_back = 2131624088;
        public static final int miniplayer_forward = 2131624090;
        public static final int miniplayer_play = 2131624089;
        public static final int miniplayer_progress_bar = 2131624084;
        public static final int miniplayer_track_label = 2131624086;
        public static final int miniplayer_volume_down = 2131624092;
        public static final int miniplayer_volume_layout = 2131624091;
        public static final int miniplayer_volume_level = 2131624093;
        public static final int miniplayer_volume_level_focus = 2131624094;
        public static final int miniplayer_volume_up = 2131624095;
        public static final int sbarCurrentTime = 2131624320;
        public static final int sbar_antenna = 2131624322;
        public static final int sbar_battery = 2131624323;
        public static final int sbar_bluetooth = 2131624321;
        public static final int skb_center_key_backspace = 2131624316;
        public static final int skb_center_key_space = 2131624317;
        public static final int skb_edit_text = 2131624171;
        public static final int skb_layout = 2131624172;
        public static final int skb_text_view_candidate_select = 2131624319;
        public static final int skb_text_view_center_key = 2131624176;
        public static final int skb_text_view_key_select = 2131624175;
        public static final int skb_text_view_type_select = 2131624174;
        public static final int suggestion_container = 2131624078;
        public static final int tag_kb_listener = 2131623944;
        public static final int type_list = 2131624173;
        public static final int uma_action_settings = 2131625031;
        public static final int uma_keyboard_editor = 2131624077;
    }

    public static final class integer {
        public static final int MQTT_BROKER_PORT = 2131689472;
        public static final int RTP_CLIENT_PORT = 2131689473;
        public static final int RTP_RTCP_PORTS_BEGIN = 2131689474;
        public static final int RTP_RTCP_PORTS_END = 2131689475;
    }

    public static final class layout {
        public static final int gesture_pad_help_fragment = 2130968624;
        public static final int keyboard_layout = 2130968625;
        public static final int miniplayer = 2130968629;
        public static final int skb = 2130968674;
        public static final int skb_list_item = 2130968675;
        public static final int status_bar = 2130968676;
    }

    public static final class menu {
        public static final int handset_activity_actions = 2131755008;
    }

    public static final class raw {
        public static final int beep = 2131165184;
        public static final int cert = 2131165185;
    }

    public static final class string {
        public static final int _0 = 2131230776;
        public static final int _1 = 2131230777;
        public static final int _2 = 2131230778;
        public static final int accountmanager_account_type = 2131230792;
        public static final int bluetooth_icon_desc = 2131230803;
        public static final int mp_next_track_button_desc = 2131230875;
        public static final int mp_play_button_desc = 2131230876;
        public static final int mp_prev_track_button_desc = 2131230877;
        public static final int mqtt_accounts = 2131230878;
        public static final int skb_done_button_label = 2131230958;
        public static final int skb_type_label_kana = 2131230959;
        public static final int skb_type_label_lowercase = 2131230960;
        public static final int skb_type_label_number = 2131230961;
        public static final int skb_type_label_pinyin = 2131230962;
        public static final int skb_type_label_symbol = 2131230963;
        public static final int skb_type_label_uppercase = 2131230964;
        public static final int translation_continuation_text = 2131230974;
        public static final int uma_link_service_description = 2131230978;
        public static final int uma_link_service_title = 2131230979;
        public static final int uma_menu_item_settings = 2131230980;
        public static final int uma_pref_keyboard_handset = 2131230981;
        public static final int uma_pref_keyboard_rotary = 2131230982;
        public static final int uma_pref_keyboard_touch = 2131230983;
        public static final int uma_pref_keyboard_type = 2131230984;
        public static final int uma_projector_service_description = 2131230985;
        public static final int uma_projector_service_notification = 2131230986;
        public static final int uma_projector_service_title = 2131230987;
        public static final int uma_touch_keyboard_enter = 2131230988;
    }

    public static final class style {
        public static final int AppTheme = 2131361935;
    }

    public static final class styleable {
        public static final int[] FragmentAnimation = new int[]{R.attr.fragmentOpenEnterAnimation, R.attr.fragmentOpenExitAnimation, R.attr.fragmentCloseEnterAnimation, R.attr.fragmentCloseExitAnimation, R.attr.fragmentFadeEnterAnimation, R.attr.fragmentFadeExitAnimation};
        public static final int FragmentAnimation_fragmentCloseEnterAnimation = 2;
        public static final int FragmentAnimation_fragmentCloseExitAnimation = 3;
        public static final int FragmentAnimation_fragmentFadeEnterAnimation = 4;
        public static final int FragmentAnimation_fragmentFadeExitAnimation = 5;
        public static final int FragmentAnimation_fragmentOpenEnterAnimation = 0;
        public static final int FragmentAnimation_fragmentOpenExitAnimation = 1;
        public static final int[] SoftwareKeyboardTheme = new int[]{R.attr.windowEnterAnimation, R.attr.windowExitAnimation};
        public static final int SoftwareKeyboardTheme_windowEnterAnimation = 0;
        public static final int SoftwareKeyboardTheme_windowExitAnimation = 1;
        public static final int[] diallistview = new int[]{R.attr.list_padding};
        public static final int diallistview_list_padding = 0;
        public static final int[] dialview = new int[]{R.attr.dial_name};
        public static final int dialview_dial_name = 0;
    }

    public static final class xml {
        public static final int accessory_filter = 2131099648;
        public static final int authenticator = 2131099649;
        public static final int preferences = 2131099650;
        public static final int qwerty_alt = 2131099651;
        public static final int qwerty_alt_416 = 2131099652;
        public static final int qwerty_lower = 2131099653;
        public static final int qwerty_lower_416 = 2131099654;
        public static final int qwerty_upper = 2131099655;
        public static final int qwerty_upper_416 = 2131099656;
        public static final int symbol = 2131099657;
        public static final int symbol_416 = 2131099658;
    }
}
