package vn.vellavo.browser;

/**
 * Resource identifiers for this browser app.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_back = 0x7f070057;
        public static int ic_forward = 0x7f070058;
        public static int ic_globe = 0x7f070059;
        public static int ic_more = 0x7f07005a;
        public static int ic_search = 0x7f07005b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0e0005;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
    }
}
