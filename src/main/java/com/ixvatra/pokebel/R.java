package com.ixvatra.pokebel;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int BaseUnityTheme=0x7f080002;
        public static final int UnityThemeSelector=0x7f080003;
        public static final int UnityThemeSelector_Translucent=0x7f080004;
    }
    public static final class string {
        public static final int app_id=0x7f070000;
        public static final int app_name=0x7f070001;
        public static final int ga_trackingId=0x7f070002;
        public static final int game_view_content_description=0x7f070003;
        public static final int url_host=0x7f070004;
        public static final int url_scheme=0x7f070005;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f060000;
        public static final int ic_launcher_background=0x7f060001;
        public static final int ic_launcher_foreground=0x7f060002;
        public static final int logo=0x7f060003;
        public static final int notify=0x7f060004;
    }
    public static final class layout {
        public static final int web_view_plugin_layout=0x7f050000;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f040000;
    }
    public static final class id {
        public static final int closebutton=0x7f030000;
        public static final int fullscreenwebview=0x7f030001;
        public static final int webviewLayout=0x7f030002;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int close=0x7f020001;
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f010000;
        public static final int ga_reportUncaughtExceptions=0x7f010001;
    }
}
