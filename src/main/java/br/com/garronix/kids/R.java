package br.com.garronix.kids;

public final class R {
    private R() {}

    public static final class drawable {
        public static int garronix_kids_foreground = 0x7f020000;

        private drawable() {}
    }

    public static final class mipmap {
        public static int garronix_kids = 0x7f030000;

        private mipmap() {}
    }

    public static final class color {
        public static int garronix_icon_background = 0x7f010000;

        private color() {}
    }

    public static final class xml {
        public static int kiosk_admin = 0x7f040000;

        private xml() {}
    }
}
