package com.fenlanex.testaar;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131165197;
        public static final int title_activity_base_unity_player = 2131165202;

        private string() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131099650;
        public static final int ic_launcher_round = 2131099651;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2130968577;
        public static final int ic_launcher_foreground = 2130968578;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int fab_margin = 2130903040;

        private dimen() {
        }
    }

    public static final class color {
        public static final int colorAccent = 2130837504;
        public static final int colorPrimary = 2130837505;
        public static final int colorPrimaryDark = 2130837506;

        private color() {
        }
    }
}
