package com.cx.appshell;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int cx_theme      = 0x7f05002b;
        public static int cx_white      = 0x7f05002c;
        public static int nav_active    = 0x7f050043;
        public static int nav_inactive  = 0x7f050044;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f07005d;
    }

    public static final class id {
        private id() {}
        public static int progress      = 0x7f080074;
        public static int offline_bar   = 0x7f080071;
        public static int error_box     = 0x7f080052;
        public static int error_text    = 0x7f080053;
        public static int retry_btn     = 0x7f080078;
        public static int webview       = 0x7f0800b7;
        public static int nav_bar       = 0x7f080069;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}
        public static int app_name            = 0x7f0d001c;
        public static int retry               = 0x7f0d0034;
        public static int load_failed         = 0x7f0d0024;
        public static int offline_tip         = 0x7f0d0028;
        public static int offline_hint        = 0x7f0d0027;
        public static int nav_tabs            = 0x7f0d0025;
        public static int needs_location      = 0x7f0d0026;
        public static int target_url          = 0x7f0d0037;
        public static int privacy_title       = 0x7f0d0031;
        public static int privacy_body        = 0x7f0d0029;
        public static int privacy_positive    = 0x7f0d0030;
        public static int privacy_negative    = 0x7f0d002b;
        public static int privacy_view_full   = 0x7f0d0033;
        public static int privacy_close       = 0x7f0d002a;
        public static int privacy_perm_location      = 0x7f0d002c;
        public static int privacy_perm_media         = 0x7f0d002d;
        public static int privacy_perm_network       = 0x7f0d002e;
        public static int privacy_perm_network_state = 0x7f0d002f;
        public static int privacy_url                = 0x7f0d0032;
    }

    public static final class style {
        private style() {}
        public static int Theme_AppShell = 0x7f0e010a;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f100000;
        public static int file_paths   = 0x7f100001;
    }
}
