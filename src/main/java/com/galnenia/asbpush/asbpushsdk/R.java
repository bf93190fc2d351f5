package com.galnenia.asbpush.asbpushsdk;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_name = 2131165185;
    }

    public static final class integer {
        private integer() {}

        public static final int google_play_services_version = 2130968576;
    }
}
