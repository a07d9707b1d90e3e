package com.example.crm;

public final class R {

    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int login_title = 0x7f090010;
        public static int tab_workbench = 0x7f090059;
        public static int tab_dashboard = 0x7f090056;
        public static int tab_customers = 0x7f090055;
        public static int tab_opportunities = 0x7f090058;
        public static int tab_me = 0x7f090057;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
    }

    public static final class style {
        private style() {}
        public static int Theme_CrmMobile = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0c0000;
    }
}
