package app.ixverix.qzq5fc8k0aryl3rahbv4d;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050040;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070075;
        public static int ic_stat_package = 0x7f07007a;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_RorkApp = 0x7f0e010e;

        private style() {}
    }
}
