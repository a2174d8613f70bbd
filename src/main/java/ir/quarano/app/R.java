package ir.quarano.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int night = 0x7f030004;
        public static int sun = 0x7f030007;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f050007;
        public static int ic_stat_monitor = 0x7f050008;
        public static int space_aurora_1 = 0x7f050016;
        public static int space_aurora_2 = 0x7f050017;
        public static int space_aurora_3 = 0x7f050018;
        public static int space_earth_1 = 0x7f050019;
        public static int space_earth_2 = 0x7f05001a;
        public static int space_earth_3 = 0x7f05001b;
        public static int space_sun_1 = 0x7f05001c;
        public static int space_sun_2 = 0x7f05001d;
        public static int space_sun_3 = 0x7f05001e;
        public static int sw_aurora_1 = 0x7f05001f;
        public static int sw_aurora_2 = 0x7f050020;
        public static int sw_aurora_3 = 0x7f050021;
        public static int sw_sun_1 = 0x7f050022;
        public static int sw_sun_2 = 0x7f050023;
        public static int sw_sun_3 = 0x7f050024;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
        public static int sec_monitor_status = 0x7f0a0200;
        public static int monitor_idle = 0x7f0a0201;
        public static int monitor_green = 0x7f0a0202;
        public static int monitor_red = 0x7f0a0203;
        public static int monitor_warn = 0x7f0a0204;
        public static int admin_refresh = 0x7f0a0205;
        public static int sec_endpoints = 0x7f0a0206;
        public static int sec_actions = 0x7f0a0207;
        public static int notify_toggle = 0x7f0a0208;
        public static int battery_note = 0x7f0a0209;
        public static int sec_validtime = 0x7f0a020a;
        public static int sec_endpoint_status = 0x7f0a020b;
        public static int sec_fields = 0x7f0a020c;
        public static int sec_admin = 0x7f0a020d;
        public static int logout = 0x7f0a020e;
    }

    public static final class style {
        private style() {}
        public static int Theme_QuaraNo = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0d0000;
    }
}
