package fr.alvoro.creator;

public final class R {
    private R() {}

    public static final class xml {
        public static int creator_file_paths = 0x7f140000;
        private xml() {}
    }

    public static final class layout {
        public static int haa_preview_player = 0x7f0d0028;
        private layout() {}
    }
}
