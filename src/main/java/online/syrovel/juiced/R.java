package online.syrovel.juiced;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int webView = 2131231212;
        public static int progressBar = 2131231074;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int exit_press_again = 2131689521;
    }

    public static final class color {
        private color() {}
        public static int bg_dark         = 0x7f050022;
        public static int bg_surface      = 0x7f050024;
        public static int bg_elevated     = 0x7f050023;
        public static int accent_blue     = 0x7f050019;
        public static int juiced_amber    = 0x7f050063;
        public static int juiced_orange   = 0x7f050064;
        public static int text_muted      = 0x7f050309;
        public static int text_primary    = 0x7f05030a;
    }

    public static final class style {
        private style() {}
        public static int Theme_Juiced        = 0x7f100227;
        public static int Theme_Juiced_Dialog = 0x7f100228;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_juiced    = 0x7f07008f;
        public static int ic_juiced_bg = 0x7f070090;
        public static int ic_juiced_fg = 0x7f070091;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_juiced = 0x7f0d0000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f120000;
    }
}
