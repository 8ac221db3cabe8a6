package net.selrivio.bananos;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f030017;
        private color() {}
    }

    public static final class drawable {
        public static int ic_bananos = 0x7f050019;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;
        public static int ic_launcher_round = 0x7f090002;
        private mipmap() {}
    }

    public static final class string {
        public static int brand = 0x7f0a0001;
        public static int stars = 0x7f0a0035;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;
        private xml() {}
    }
}
