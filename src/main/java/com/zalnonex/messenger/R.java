package com.zalnonex.messenger;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_stat_call = 2131165303;
        public static int ic_stat_corn = 2131165304;
        public static int ic_stat_done = 2131165305;
        public static int ic_stat_end = 2131165306;
        public static int ic_stat_reply = 2131165307;
        public static int splash = 2131165322;
        public static int widget_badge = 2131165326;
        public static int widget_bg = 2131165327;
        public static int widget_changes_bg = 2131165328;
        public static int widget_dot = 2131165329;
        public static int widget_prog = 2131165330;
        public static int widget_status_bg = 2131165331;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034179;
    }

    public static final class id {
        private id() {}
        public static int widget_changes = 2131230929;
        public static int widget_date = 2131230930;
        public static int widget_empty = 2131230931;
        public static int widget_group = 2131230932;
        public static int widget_item_num = 2131230933;
        public static int widget_item_root = 2131230934;
        public static int widget_item_sub = 2131230935;
        public static int widget_item_title = 2131230936;
        public static int widget_list = 2131230937;
        public static int widget_prog = 2131230938;
        public static int widget_root = 2131230939;
        public static int widget_status = 2131230940;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int widget_item = 2131427382;
        public static int widget_schedule = 2131427383;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        public static int widget_info = 2131820546;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int title_activity_main = 2131624002;
        public static int package_name = 2131623998;
        public static int custom_url_scheme = 2131623990;
        public static int gcm_defaultSenderId = 2131623992;
        public static int google_api_key = 2131623993;
        public static int google_app_id = 2131623994;
        public static int google_storage_bucket = 2131623996;
        public static int google_crash_reporting_api_key = 2131623995;
        public static int project_id = 2131623999;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }
}
