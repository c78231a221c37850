package com.lorvino.evidence;

public final class R {
    private R() {
    }

    public static final class color {
        public static int evidence_icon_navy = 2131034173;
        public static int purple_200 = 2131034200;
        public static int purple_500 = 2131034201;
        public static int purple_700 = 2131034202;
        public static int teal_200 = 2131034215;
        public static int teal_700 = 2131034216;
        public static int black = 2131034145;
        public static int white = 2131034221;

        private color() {
        }
    }

    public static final class drawable {
        public static int evidence_launcher_foreground = 2131165291;
        public static int ic_launcher_background = 2131165300;
        public static int ic_launcher_foreground = 2131165301;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int evidence_launcher = 2131492864;
        public static int ic_launcher = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558430;
        public static int evidence_launcher_label = 2131558461;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_HIAIEVIDENCE = 2131624206;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;

        private xml() {
        }
    }
}
