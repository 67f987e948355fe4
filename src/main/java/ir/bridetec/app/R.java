package ir.bridetec.app;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        private layout() {}
    }

    public static final class id {
        public static int main = 0x7f0900f9;
        public static int web_view = 0x7f0901f9;
        public static int offline_screen = 0x7f09014b;
        public static int offline_image = 0x7f09014a;
        public static int offline_title = 0x7f09014c;
        public static int retry_button = 0x7f090175;
        public static int retry_progress = 0x7f090176;
        private id() {}
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int white = 0x7f0502ed;
        private color() {}
    }

    public static final class style {
        public static int Base_Theme_Bridetec = 0x7f11007b;
        public static int Theme_Bridetec = 0x7f110281;
        public static int Theme_Bridetec_Starting = 0x7f110282;
        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        private string() {}
    }

    public static final class drawable {
        public static int app_icon = 0x7f070078;
        public static int app_icon_foreground = 0x7f070079;
        public static int ic_launcher_background = 0x7f070095;
        public static int ic_launcher_foreground = 0x7f070096;
        public static int offline_cassette = 0x7f070135;
        public static int offline_image = 0x7f070136;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
        private mipmap() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        private xml() {}
    }

    public static final class font {
        public static int iransans = 0x7f080000;
        private font() {}
    }
}
