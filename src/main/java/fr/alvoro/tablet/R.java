package fr.alvoro.tablet;

public final class R {
    private R() {}

    public static final class xml {
        public static int device_admin = 0x7f140001;
        private xml() {}
    }

    public static final class layout {
        public static int haa_player_view = 0x7f0d0027;
        private layout() {}
    }
}
