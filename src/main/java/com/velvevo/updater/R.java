package com.velvevo.updater;

public final class R {

    public static final class color {

        public static final int transparent = 0x7f060007;

        public static final int white = 0x7f060006;
    }

    public static final class drawable {

        public static final int button_bar_bg = 0x7f020076;

        public static final int divider_horizontal_dark = 0x7f02007a;

        public static final int expander_ic_maximized = 0x7f02007b;

        public static final int expander_ic_minimized = 0x7f02007c;

        public static final int icon = 0x7f020081;
    }

    public static final class id {

        public static final int avatar_application_item = 0x7f090075;

        public static final int btn_cancel_info = 0x7f09007c;

        public static final int btn_install_info = 0x7f09007b;

        public static final int btn_ok_nosd = 0x7f09007e;

        public static final int btn_update_cancel = 0x7f090072;

        public static final int btn_update_exit = 0x7f090073;

        public static final int btn_update_ok = 0x7f090071;

        public static final int download_procent_progressbar = 0x7f090079;

        public static final int download_progressbar = 0x7f09007a;

        public static final int download_progressbar_notification = 0x7f090063;

        public static final int icon_caption = 0x7f09005f;

        public static final int icon_upd_caption = 0x7f090066;

        public static final int layout_caption = 0x7f09005e;

        public static final int layout_error = 0x7f09007d;

        public static final int layout_info_updater = 0x7f090052;

        public static final int layout_main_updater = 0x7f090050;

        public static final int layout_normal = 0x7f090074;

        public static final int layout_notif_progress = 0x7f090061;

        public static final int layout_notification_updates = 0x7f090065;

        public static final int layout_progress_updater = 0x7f090056;

        public static final int layout_wait_updater = 0x7f09004f;

        public static final int progressbar_updater = 0x7f090058;

        public static final int scrollview_updater = 0x7f09006f;

        public static final int text_description_item = 0x7f090077;

        public static final int text_filesize = 0x7f090078;

        public static final int text_procent_download = 0x7f090062;

        public static final int text_title_item = 0x7f090076;

        public static final int text_upd_caption = 0x7f090067;

        public static final int text_upd_description = 0x7f090068;

        public static final int txt_app_name = 0x7f090051;

        public static final int txt_description_state = 0x7f090064;

        public static final int txt_info_item = 0x7f090043;

        public static final int txt_info_size_updater = 0x7f090055;

        public static final int txt_info_version_updater = 0x7f090053;

        public static final int txt_info_versioncode_updater = 0x7f090054;

        public static final int txt_percent_updater = 0x7f090057;

        public static final int txt_update = 0x7f090070;

        public static final int text_caption = 0x7f090060;
    }

    public static final class layout {

        public static final int detail_info_item = 0x7f030019;

        public static final int main_updater = 0x7f03001e;

        public static final int notification_download = 0x7f030024;

        public static final int notification_updates = 0x7f030025;

        public static final int translucent_layout = 0x7f03002c;

        public static final int update = 0x7f03002d;

        public static final int updates_single_info = 0x7f03002e;
    }

    public static final class string {

        public static final int app_name = 0x7f0a000d;

        public static final int app_summary = 0x7f0a000e;

        public static final int btn_install_cancel = 0x7f0a0011;

        public static final int btn_install_update = 0x7f0a0010;

        public static final int cancel_download = 0x7f0a0016;

        public static final int checking_updates = 0x7f0a001d;

        public static final int download_failed = 0x7f0a0017;

        public static final int download_n_install = 0x7f0a0014;

        public static final int download_update = 0x7f0a000f;

        public static final int installed_already = 0x7f0a0026;

        public static final int move_to_back = 0x7f0a0015;

        public static final int no_sd = 0x7f0a0019;

        public static final int notif_main_description = 0x7f0a001b;

        public static final int notif_main_title = 0x7f0a001a;

        public static final int notif_upd_caption = 0x7f0a0012;

        public static final int notif_upd_description = 0x7f0a0013;

        public static final int ok_btn = 0x7f0a0018;

        public static final int version = 0x7f0a001e;

        public static final int version_code = 0x7f0a001f;

        public static final int size_update = 0x7f0a0020;

        public static final int not_enough_mem_sd = 0x7f0a0021;

        public static final int not_enough_mem_internal = 0x7f0a0022;

        public static final int updates_title = 0x7f0a0023;

        public static final int unknown_sources = 0x7f0a0025;

        public static final int downloading = 0x7f0a001c;

        public static final int download_apps = 0x7f0a0024;
    }

    public static final class style {

        public static final int Theme = 0x7f0b0059;
    }

    public static final class xml {

        public static final int include_divider = 0x7f040001;
    }
}
