package com.google.android.gms.plus;

public final class R {
    public static final class attr {
        public static final int cameraBearing = 2130772025;
        public static final int cameraTargetLat = 2130772026;
        public static final int cameraTargetLng = 2130772027;
        public static final int cameraTilt = 2130772028;
        public static final int cameraZoom = 2130772029;
        public static final int circleCrop = 2130772023;
        public static final int imageAspectRatio = 2130772022;
        public static final int imageAspectRatioAdjust = 2130772021;
        public static final int liteMode = 2130772030;
        public static final int mapType = 2130772024;
        public static final int uiCompass = 2130772031;
        public static final int uiMapToolbar = 2130772039;
        public static final int uiRotateGestures = 2130772032;
        public static final int uiScrollGestures = 2130772033;
        public static final int uiTiltGestures = 2130772034;
        public static final int uiZoomControls = 2130772035;
        public static final int uiZoomGestures = 2130772036;
        public static final int useViewLifecycle = 2130772037;
        public static final int zOrderOnTop = 2130772038;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131361830;
        public static final int common_signin_btn_dark_text_default = 2131361831;
        public static final int common_signin_btn_dark_text_disabled = 2131361832;
        public static final int common_signin_btn_dark_text_focused = 2131361833;
        public static final int common_signin_btn_dark_text_pressed = 2131361834;
        public static final int common_signin_btn_default_background = 2131361835;
        public static final int common_signin_btn_light_text_default = 2131361836;
        public static final int common_signin_btn_light_text_disabled = 2131361837;
        public static final int common_signin_btn_light_text_focused = 2131361838;
        public static final int common_signin_btn_light_text_pressed = 2131361839;
        public static final int common_signin_btn_text_dark = 2131361886;
        public static final int common_signin_btn_text_light = 2131361887;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837626;
        public static final int common_ic_googleplayservices = 2130837627;
        public static final int common_signin_btn_icon_dark = 2130837628;
        public static final int common_signin_btn_icon_disabled_dark = 2130837629;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837630;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837631;
        public static final int common_signin_btn_icon_disabled_light = 2130837632;
        public static final int common_signin_btn_icon_focus_dark = 2130837633;
        public static final int common_signin_btn_icon_focus_light = 2130837634;
        public static final int common_signin_btn_icon_light = 2130837635;
        public static final int common_signin_btn_icon_normal_dark = 2130837636;
        public static final int common_signin_btn_icon_normal_light = 2130837637;
        public static final int common_signin_btn_icon_pressed_dark = 2130837638;
        public static final int common_signin_btn_icon_pressed_light = 2130837639;
        public static final int common_signin_btn_text_dark = 2130837640;
        public static final int common_signin_btn_text_disabled_dark = 2130837641;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837642;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837643;
        public static final int common_signin_btn_text_disabled_light = 2130837644;
        public static final int common_signin_btn_text_focus_dark = 2130837645;
        public static final int common_signin_btn_text_focus_light = 2130837646;
        public static final int common_signin_btn_text_light = 2130837647;
        public static final int common_signin_btn_text_normal_dark = 2130837648;
        public static final int common_signin_btn_text_normal_light = 2130837649;
        public static final int common_signin_btn_text_pressed_dark = 2130837650;
        public static final int common_signin_btn_text_pressed_light = 2130837651;
        public static final int ic_plusone_medium_off_client = 2130837665;
        public static final int ic_plusone_small_off_client = 2130837666;
        public static final int ic_plusone_standard_off_client = 2130837667;
        public static final int ic_plusone_tall_off_client = 2130837668;
        public static final int powered_by_google_dark = 2130837688;
        public static final int powered_by_google_light = 2130837689;
    }

    public static final class id {
        public static final int adjust_height = 2131492889;
        public static final int adjust_width = 2131492890;
        public static final int hybrid = 2131492891;
        public static final int none = 2131492878;
        public static final int normal = 2131492874;
        public static final int satellite = 2131492892;
        public static final int terrain = 2131492893;
        public static final int wrap_content = 2131492902;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131558406;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131099648;
    }

    public static final class string {
        public static final int common_android_wear_notification_needs_update_text = 2131165262;
        public static final int common_android_wear_update_text = 2131165263;
        public static final int common_android_wear_update_title = 2131165264;
        public static final int common_google_play_services_enable_button = 2131165265;
        public static final int common_google_play_services_enable_text = 2131165266;
        public static final int common_google_play_services_enable_title = 2131165267;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131165268;
        public static final int common_google_play_services_install_button = 2131165269;
        public static final int common_google_play_services_install_text_phone = 2131165270;
        public static final int common_google_play_services_install_text_tablet = 2131165271;
        public static final int common_google_play_services_install_title = 2131165272;
        public static final int common_google_play_services_invalid_account_text = 2131165273;
        public static final int common_google_play_services_invalid_account_title = 2131165274;
        public static final int common_google_play_services_needs_enabling_title = 2131165275;
        public static final int common_google_play_services_network_error_text = 2131165276;
        public static final int common_google_play_services_network_error_title = 2131165277;
        public static final int common_google_play_services_notification_needs_installation_title = 2131165278;
        public static final int common_google_play_services_notification_needs_update_title = 2131165279;
        public static final int common_google_play_services_notification_ticker = 2131165280;
        public static final int common_google_play_services_sign_in_failed_text = 2131165281;
        public static final int common_google_play_services_sign_in_failed_title = 2131165282;
        public static final int common_google_play_services_unknown_issue = 2131165283;
        public static final int common_google_play_services_unsupported_text = 2131165284;
        public static final int common_google_play_services_unsupported_title = 2131165285;
        public static final int common_google_play_services_update_button = 2131165286;
        public static final int common_google_play_services_update_text = 2131165287;
        public static final int common_google_play_services_update_title = 2131165288;
        public static final int common_open_on_phone = 2131165289;
        public static final int common_signin_button_text = 2131165290;
        public static final int common_signin_button_text_long = 2131165291;
        public static final int commono_google_play_services_api_unavailable_text = 2131165292;
    }

    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
        public static final int[] LoadingImageView = new int[]{2130772021, 2130772022, 2130772023};
        public static final int[] MapAttrs = new int[]{2130772024, 2130772025, 2130772026, 2130772027, 2130772028, 2130772029, 2130772030, 2130772031, 2130772032, 2130772033, 2130772034, 2130772035, 2130772036, 2130772037, 2130772038, 2130772039};
    }

    public static final class style {
    }
}
