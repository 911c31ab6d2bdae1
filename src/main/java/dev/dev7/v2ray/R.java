package dev.dev7.v2ray;

public final class R {
    
    private R() {}

    public static final class drawable {

        public static int ic_notification = 2131231027;

        private drawable() {}
    }

    public static final class string {

        public static int bits_per_second = 2131755103;

        public static int gbits_per_second = 2131755330;

        public static int kbits_per_second = 2131755383;

        public static int mbits_per_second = 2131755443;

        public static int volume_byte = 2131755749;
        public static int volume_gbyte = 2131755750;
        public static int volume_kbyte = 2131755751;
        public static int volume_mbyte = 2131755752;

        private string() {}
    }
}
