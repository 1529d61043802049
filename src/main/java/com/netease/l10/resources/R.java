package com.netease.l10.resources;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static final int provider_paths = 0x7f0a0000;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 0x7f090000;
        public static final int AppTheme = 0x7f090001;
        public static final int unisdk_protocol_dialog = 0x7f090005;
        public static final int unisdk_webview_dialog = 0x7f090006;
    }

    public static final class string {
        private string() {}

        public static final int PERMISSIONS_NEEDED_CONFIRM_ENTER_BUTTON = 0x7f080000;
        public static final int PERMISSIONS_NEEDED_CONFIRM_SETTING_BUTTON = 0x7f080001;
        public static final int PERMISSIONS_NEEDED_CONFIRM_TEXT = 0x7f080002;
        public static final int PERMISSIONS_NEEDED_CONFIRM_TITLE = 0x7f080003;
        public static final int PERMISSION_ACCESS_COARSE_LOCATION = 0x7f080004;
        public static final int PERMISSION_ACCESS_FINE_LOCATION = 0x7f080005;
        public static final int PERMISSION_CAMERA = 0x7f080006;
        public static final int PERMISSION_GET_ACCOUNTS = 0x7f080007;
        public static final int PERMISSION_READ_EXTERNAL_STORAGE = 0x7f080008;
        public static final int PERMISSION_RECORD_AUDIO = 0x7f080009;
        public static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 0x7f08000a;
        public static final int WEBVIEW_SAVEPIC_BUTTONNAME = 0x7f08000b;
        public static final int WEBVIEW_SAVEPIC_FAILED = 0x7f08000c;
        public static final int WEBVIEW_SAVEPIC_SUCCESS = 0x7f08000d;
        public static final int WEBVIEW_SAVEPIC_TITLE = 0x7f08000e;
        public static final int app_name = 0x7f08000f;
        public static final int hms_abort = 0x7f080011;
        public static final int hms_abort_message = 0x7f080012;
        public static final int hms_cancel = 0x7f080013;
        public static final int hms_check_failure = 0x7f080014;
        public static final int hms_check_no_update = 0x7f080015;
        public static final int hms_checking = 0x7f080016;
        public static final int hms_confirm = 0x7f080017;
        public static final int hms_download_failure = 0x7f080018;
        public static final int hms_download_no_space = 0x7f080019;
        public static final int hms_download_retry = 0x7f08001a;
        public static final int hms_downloading = 0x7f08001b;
        public static final int hms_install = 0x7f08001c;
        public static final int hms_install_message = 0x7f08001d;
        public static final int hms_retry = 0x7f08001e;
        public static final int hms_update = 0x7f08001f;
        public static final int hms_update_message = 0x7f080020;
        public static final int hms_update_title = 0x7f080021;
        public static final int label = 0x7f080022;
        public static final int unisdk_protocol_accept = 0x7f080023;
        public static final int unisdk_protocol_confirm = 0x7f080024;
        public static final int unisdk_protocol_reject = 0x7f080025;
        public static final int unisdk_protocol_title = 0x7f080026;
    }

    public static final class layout {
        private layout() {}

        public static final int hms_download_dialog = 0x7f060000;
        public static final int hms_update_dialog = 0x7f060001;
        public static final int jump_video = 0x7f060002;
        public static final int jump_video_2 = 0x7f060003;
        public static final int main = 0x7f060004;
        public static final int main_test = 0x7f060005;
        public static final int push_expandable_big_image_notification = 0x7f060006;
        public static final int push_expandable_big_text_notification = 0x7f060007;
        public static final int push_pure_pic_notification = 0x7f060008;
        public static final int unisdk_protocol_view = 0x7f060009;
        public static final int unisdk_webview_progressdialog = 0x7f06000a;
    }

    public static final class id {
        private id() {}

        public static final int btn_start = 0x7f050000;
        public static final int button2 = 0x7f050001;
        public static final int fullscreen_button = 0x7f050002;
        public static final int hms_cancel_button = 0x7f050003;
        public static final int hms_message_text = 0x7f050004;
        public static final int hms_progress_bar = 0x7f050005;
        public static final int hms_update_message = 0x7f050006;
        public static final int ignoreMsg = 0x7f050007;
        public static final int jump_button = 0x7f050008;
        public static final int key = 0x7f050009;
        public static final int native_push = 0x7f05000a;
        public static final int native_push2 = 0x7f05000b;
        public static final int online_push = 0x7f05000c;
        public static final int progressBar1 = 0x7f05000d;
        public static final int protocol_agree_tv = 0x7f05000e;
        public static final int protocol_center_layout = 0x7f05000f;
        public static final int push_big_bigtext_defaultView = 0x7f050010;
        public static final int push_big_bigview_defaultView = 0x7f050011;
        public static final int push_big_defaultView = 0x7f050012;
        public static final int push_big_notification = 0x7f050013;
        public static final int push_big_notification_content = 0x7f050014;
        public static final int push_big_notification_date = 0x7f050015;
        public static final int push_big_notification_icon = 0x7f050016;
        public static final int push_big_notification_icon2 = 0x7f050017;
        public static final int push_big_notification_title = 0x7f050018;
        public static final int push_big_pic_default_Content = 0x7f050019;
        public static final int push_big_text_notification_area = 0x7f05001a;
        public static final int push_pure_bigview_banner = 0x7f05001b;
        public static final int push_pure_bigview_expanded = 0x7f05001c;
        public static final int resetAll = 0x7f05001d;
        public static final int service = 0x7f05001e;
        public static final int show_alarms = 0x7f05001f;
        public static final int show_info = 0x7f050020;
        public static final int stop = 0x7f050021;
        public static final int subscribe = 0x7f050022;
        public static final int subscriber = 0x7f050023;
        public static final int tableRow1 = 0x7f050024;
        public static final int tableRow2 = 0x7f050025;
        public static final int tableRow3 = 0x7f050026;
        public static final int tableRow4 = 0x7f050027;
        public static final int tableRow5 = 0x7f050028;
        public static final int tableRow6 = 0x7f050029;
        public static final int test_uuid = 0x7f05002a;
        public static final int textView1 = 0x7f05002b;
        public static final int textView2 = 0x7f05002c;
        public static final int textView3 = 0x7f05002d;
        public static final int textView4 = 0x7f05002e;
        public static final int unisdk_protocol_accept_btn = 0x7f05002f;
        public static final int unisdk_protocol_accept_ll = 0x7f050030;
        public static final int unisdk_protocol_botttom_layout = 0x7f050031;
        public static final int unisdk_protocol_confirm_btn = 0x7f050032;
        public static final int unisdk_protocol_confirm_ll = 0x7f050033;
        public static final int unisdk_protocol_left_btn = 0x7f050034;
        public static final int unisdk_protocol_logo_iv = 0x7f050035;
        public static final int unisdk_protocol_page_tv = 0x7f050036;
        public static final int unisdk_protocol_reject_btn = 0x7f050037;
        public static final int unisdk_protocol_reject_ll = 0x7f050038;
        public static final int unisdk_protocol_right_btn = 0x7f050039;
        public static final int unisdk_protocol_title_tv = 0x7f05003a;
        public static final int unisdk_protocol_top_layout = 0x7f05003b;
        public static final int unisdk_protocol_tv = 0x7f05003c;
        public static final int unsubscribe = 0x7f05003d;
        public static final int up_addr = 0x7f05003e;
        public static final int uq_addr = 0x7f05003f;
        public static final int video_view = 0x7f050040;
    }

    public static final class drawable {
        private drawable() {}

        public static final int hms_cancel = 0x7f040001;
        public static final int hms_progress_bar = 0x7f040002;
        public static final int ic_alarm_on_black_24dp = 0x7f040003;
        public static final int ic_launcher = 0x7f040004;
        public static final int icon = 0x7f040005;
        public static final int jump_button = 0x7f040006;
        public static final int netease_codescanner__line = 0x7f040007;
        public static final int netease_mpay__assistant_background = 0x7f040008;
        public static final int stat_sys_third_app_notify = 0x7f040009;
        public static final int unisdk_protocol_green_btn_selector = 0x7f04000a;
        public static final int unisdk_protocol_left = 0x7f04000b;
        public static final int unisdk_protocol_left_white = 0x7f04000c;
        public static final int unisdk_protocol_line = 0x7f04000d;
        public static final int unisdk_protocol_logo = 0x7f04000e;
        public static final int unisdk_protocol_logo_long = 0x7f04000f;
        public static final int unisdk_protocol_red_btn_selector = 0x7f040010;
        public static final int unisdk_protocol_right = 0x7f040011;
        public static final int unisdk_protocol_right_white = 0x7f040012;
        public static final int unisdk_webview_close = 0x7f040013;
    }

    public static final class dimen {
        private dimen() {}

        public static final int hms_dialog_padding = 0x7f030000;
        public static final int hms_textview_jump_size = 0x7f030001;
        public static final int unisdk_protocol_view_bottom_height = 0x7f030002;
        public static final int unisdk_protocol_view_btn_width = 0x7f030003;
        public static final int unisdk_protocol_view_top_height = 0x7f030004;
    }

    public static final class color {
        private color() {}

        public static final int hms_background = 0x7f020000;
        public static final int hms_black = 0x7f020001;
        public static final int unisdk_protocol_color_dark_green = 0x7f020002;
        public static final int unisdk_protocol_color_dark_red = 0x7f020003;
        public static final int unisdk_protocol_color_light_green = 0x7f020004;
        public static final int unisdk_protocol_color_light_red = 0x7f020005;
        public static final int unisdk_protocol_color_white = 0x7f020006;
    }

    public static final class bool {
        private bool() {}

        public static final int unisdk_common_isTablet = 0x7f010000;
    }
}
