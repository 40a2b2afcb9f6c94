package com.talbero.app.navis;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034120;
        public static int navis_car_accent = 2131034121;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165197;
        public static int ic_stat_navis_light = 2131165198;
        public static int launch_background = 2131165199;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher_navis = 2131427328;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131492864;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131558401;

        private string() {
        }
    }

    public static final class style {
        public static int CarAppTheme = 2131623936;
        public static int LaunchTheme = 2131623937;
        public static int NormalTheme = 2131623938;

        private style() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int file_paths = 2131755010;
        public static int network_security_config = 2131755012;

        private xml() {
        }
    }
}
