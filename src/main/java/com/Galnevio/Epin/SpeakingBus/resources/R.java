package com.Galnevio.Epin.SpeakingBus.resources;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f030000;
    }

    public static final class xml {
        private xml() {}

        public static final int provider_paths = 0x7f050000;
    }
}
