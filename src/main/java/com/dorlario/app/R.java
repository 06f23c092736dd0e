package com.dorlario.app;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f010000;
        public static int ic_stat     = 0x7f010001;
    }

    public static final class xml {
        private xml() {}

        public static int assistant     = 0x7f040000;
        public static int device_admin  = 0x7f040001;
        public static int recognizer    = 0x7f040002;
    }

    public static final class string {
        private string() {}

        public static int admin_description = 0x7f020000;
    }

    public static final class style {
        private style() {}

        public static int Theme_Dorlario = 0x7f030000;
    }
}
