package com.brirezo.app;

public final class R {

    private R() {}

    public static final class string {
        public static int default_web_client_id     = 2131623993;
        public static int gcm_defaultSenderId       = 2131623999;
        public static int google_api_key            = 2131624000;
        public static int google_app_id             = 2131624001;
        public static int google_crash_reporting_api_key = 2131624002;
        public static int google_storage_bucket     = 2131624003;
        public static int project_id                = 2131624006;

        private string() {}
    }

    public static final class drawable {
        public static int launch_background = 2131165309;
        public static int splash_icon       = 2131165324;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;

        private style() {}
    }
}
