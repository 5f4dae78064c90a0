package fr.alvoro.app;

public final class R {
    private R() {}

    public static final class string {
        public static int google_api_key = 2131820656;
        public static int google_app_id = 2131820657;
        public static int gcm_defaultSenderId = 2131820655;
        public static int google_crash_reporting_api_key = 2131820658;
        public static int google_storage_bucket = 2131820659;
        public static int project_id = 2131820721;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131230915;
        public static int ic_launcher_monochrome = 2131230916;
        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131099719;
        private color() {}
    }
}
