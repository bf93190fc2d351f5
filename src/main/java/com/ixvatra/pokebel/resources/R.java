package com.ixvatra.pokebel.resources;

public final class R {

    private R() {}

    public static final class bool {

        private bool() {}

        public static final int ga_autoActivityTracking = 0x7f010000;
        public static final int ga_reportUncaughtExceptions = 0x7f010001;
    }

    public static final class integer {

        private integer() {}

        public static final int google_play_services_version = 0x7f040000;
    }

    public static final class mipmap {

        private mipmap() {}

        public static final int ic_launcher = 0x7f060000;
        public static final int ic_launcher_background = 0x7f060001;
        public static final int ic_launcher_foreground = 0x7f060002;
        public static final int logo = 0x7f060003;
        public static final int notify = 0x7f060004;
    }

    public static final class string {

        private string() {}

        public static final int app_id = 0x7f070000;
        public static final int app_name = 0x7f070001;
        public static final int ga_trackingId = 0x7f070002;
        public static final int url_host = 0x7f070004;
        public static final int url_scheme = 0x7f070005;
    }

    public static final class style {

        private style() {}

        public static final int AppBaseTheme = 0x7f080000;
        public static final int AppTheme = 0x7f080001;
    }
}
