package ru.cybetix.master;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131230836;
        public static int ic_notification = 2131230837;
        public static int ic_qr_widget = 2131230838;
        public static int widget_background = 2131230855;
    }
    public static final class font {
        private font() {}
        public static int manrope_bold = 2131296256;
        public static int manrope_extrabold = 2131296257;
        public static int manrope_regular = 2131296258;
        public static int manrope_semibold = 2131296259;
    }
    public static final class id {
        private id() {}
        public static int widget_root = 2131361999;
    }
    public static final class layout {
        private layout() {}
        public static int widget_scan = 2131558442;
    }
    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 2131689541;
        public static int google_api_key = 2131689545;
        public static int google_app_id = 2131689546;
        public static int google_crash_reporting_api_key = 2131689547;
        public static int google_storage_bucket = 2131689548;
        public static int project_id = 2131689610;
        public static int scan_qr_label = 2131689613;
        public static int scan_qr_long_label = 2131689614;
        public static int scan_widget_description = 2131689615;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131755013;
    }
    public static final class xml {
        private xml() {}
        public static int scan_widget_info = 2131886080;
        public static int shortcuts = 2131886081;
        public static int update_paths = 2131886082;
    }
}
