package com.rallanex.modelavcisi;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand = 0x7f050021;
        public static int brand_dark = 0x7f050022;
        public static int ic_bg = 0x7f050061;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_search = 0x7f070079;
        public static int ic_back    = 0x7f070088;
        public static int ic_close   = 0x7f070091;
        public static int ic_delete  = 0x7f070092;
        public static int ic_download= 0x7f070093;
        public static int ic_forward = 0x7f070094;
        public static int ic_home    = 0x7f070095;
        public static int ic_launcher_fg = 0x7f070097;
        public static int ic_more   = 0x7f07009b;
        public static int ic_open   = 0x7f0700a0;
        public static int ic_refresh= 0x7f0700a1;
        public static int ic_search = 0x7f0700a2;
        public static int ic_share  = 0x7f0700a4;
        public static int ic_star   = 0x7f0700a5;
        public static int ic_star_border = 0x7f0700a6;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
        public static int search_in_app = 0x7f0f00a1;
        public static int open_in_app = 0x7f0f009b;
    }

    public static final class style {
        private style() {}
        public static int Theme_ModelAvcisi = 0x7f100274;
    }
}
