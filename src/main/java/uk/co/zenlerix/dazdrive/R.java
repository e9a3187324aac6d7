package uk.co.zenlerix.dazdrive;

/** Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
        public static final int circleCrop=0x7f01007b;
        public static final int imageAspectRatio=0x7f01007a;
        public static final int imageAspectRatioAdjust=0x7f010079;
    }
    public static final class color {
        public static final int common_action_bar_splitter=0x7f0d004f;
        public static final int common_signin_btn_dark_text_default=0x7f0d0050;
        public static final int common_signin_btn_dark_text_disabled=0x7f0d0051;
        public static final int common_signin_btn_dark_text_focused=0x7f0d0052;
        public static final int common_signin_btn_dark_text_pressed=0x7f0d0053;
        public static final int common_signin_btn_default_background=0x7f0d0054;
        public static final int common_signin_btn_light_text_default=0x7f0d0055;
        public static final int common_signin_btn_light_text_disabled=0x7f0d0056;
        public static final int common_signin_btn_light_text_focused=0x7f0d0057;
        public static final int common_signin_btn_light_text_pressed=0x7f0d0058;
        public static final int common_signin_btn_text_dark=0x7f0d00ac;
        public static final int common_signin_btn_text_light=0x7f0d00ad;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone=0x7f02006f;
        public static final int common_ic_googleplayservices=0x7f020070;
        public static final int common_signin_btn_icon_dark=0x7f020071;
        public static final int common_signin_btn_icon_disabled_dark=0x7f020072;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f020073;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f020074;
        public static final int common_signin_btn_icon_disabled_light=0x7f020075;
        public static final int common_signin_btn_icon_focus_dark=0x7f020076;
        public static final int common_signin_btn_icon_focus_light=0x7f020077;
        public static final int common_signin_btn_icon_light=0x7f020078;
        public static final int common_signin_btn_icon_normal_dark=0x7f020079;
        public static final int common_signin_btn_icon_normal_light=0x7f02007a;
        public static final int common_signin_btn_icon_pressed_dark=0x7f02007b;
        public static final int common_signin_btn_icon_pressed_light=0x7f02007c;
        public static final int common_signin_btn_text_dark=0x7f02007d;
        public static final int common_signin_btn_text_disabled_dark=0x7f02007e;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f02007f;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f020080;
        public static final int common_signin_btn_text_disabled_light=0x7f020081;
        public static final int common_signin_btn_text_focus_dark=0x7f020082;
        public static final int common_signin_btn_text_focus_light=0x7f020083;
        public static final int common_signin_btn_text_light=0x7f020084;
        public static final int common_signin_btn_text_normal_dark=0x7f020085;
        public static final int common_signin_btn_text_normal_light=0x7f020086;
        public static final int common_signin_btn_text_pressed_dark=0x7f020087;
        public static final int common_signin_btn_text_pressed_light=0x7f020088;
        public static final int drive=0x7f02008d;
        public static final int ic_launcher=0x7f02009b;
    }
    public static final class id {
        public static final int adjust_height=0x7f0e0030;
        public static final int adjust_width=0x7f0e0031;
        public static final int menu_settings=0x7f0e0130;
        public static final int none=0x7f0e000f;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f0c000a;
    }
    public static final class layout {
        public static final int mainactivity=0x7f030050;
    }
    public static final class menu {
        public static final int mainactivity=0x7f0f0000;
    }
    public static final class string {
        public static final int app_name=0x7f0701de;
        public static final int auth_google_play_services_client_facebook_display_name=0x7f0701e1;
        public static final int auth_google_play_services_client_google_display_name=0x7f0701e2;
        public static final int common_android_wear_notification_needs_update_text=0x7f070011;
        public static final int common_android_wear_update_text=0x7f070012;
        public static final int common_android_wear_update_title=0x7f070013;
        public static final int common_google_play_services_api_unavailable_text=0x7f070014;
        public static final int common_google_play_services_enable_button=0x7f070015;
        public static final int common_google_play_services_enable_text=0x7f070016;
        public static final int common_google_play_services_enable_title=0x7f070017;
        public static final int common_google_play_services_error_notification_requested_by_msg=0x7f070018;
        public static final int common_google_play_services_install_button=0x7f070019;
        public static final int common_google_play_services_install_text_phone=0x7f07001a;
        public static final int common_google_play_services_install_text_tablet=0x7f07001b;
        public static final int common_google_play_services_install_title=0x7f07001c;
        public static final int common_google_play_services_invalid_account_text=0x7f07001d;
        public static final int common_google_play_services_invalid_account_title=0x7f07001e;
        public static final int common_google_play_services_needs_enabling_title=0x7f07001f;
        public static final int common_google_play_services_network_error_text=0x7f070020;
        public static final int common_google_play_services_network_error_title=0x7f070021;
        public static final int common_google_play_services_notification_needs_update_title=0x7f070022;
        public static final int common_google_play_services_notification_ticker=0x7f070023;
        public static final int common_google_play_services_sign_in_failed_text=0x7f070024;
        public static final int common_google_play_services_sign_in_failed_title=0x7f070025;
        public static final int common_google_play_services_unknown_issue=0x7f070026;
        public static final int common_google_play_services_unsupported_text=0x7f070027;
        public static final int common_google_play_services_unsupported_title=0x7f070028;
        public static final int common_google_play_services_update_button=0x7f070029;
        public static final int common_google_play_services_update_text=0x7f07002a;
        public static final int common_google_play_services_update_title=0x7f07002b;
        public static final int common_google_play_services_updating_text=0x7f07002c;
        public static final int common_google_play_services_updating_title=0x7f07002d;
        public static final int common_open_on_phone=0x7f07002e;
        public static final int common_signin_button_text=0x7f07002f;
        public static final int common_signin_button_text_long=0x7f070030;
        public static final int hello_world=0x7f0701e9;
        public static final int menu_settings=0x7f0701ea;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0004;
        public static final int AppTheme=0x7f0a008c;
        public static final int TransparentTheme=0x7f0a0194;
        public static final int WinAnimation=0x7f0a01e5;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = {
            0x7f010079, 0x7f01007a, 0x7f01007b
        };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    };
}
