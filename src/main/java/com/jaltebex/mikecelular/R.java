package com.jaltebex.mikecelular;

public final class R {
    private R() {}

    public static final class xml {
        public static int app_restrictions = 0x7f020000;
        public static int device_admin_receiver = 0x7f020001;
        public static int mike_notification_listener = 0x7f020002;
        public static int mike_voice_interaction = 0x7f020003;

        private xml() {}
    }

    public static final class drawable {
        public static int mike_logo = 0x7f010000;

        private drawable() {}
    }
}
