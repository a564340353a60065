package local.shum;

/** Android resource constants. */
public final class R {
    public static final class drawable {
        public static final int shum = 0x7f010000;
        public static final int shum_login = 0x7f010001;
        public static final int shum_notification = 0x7f010002;
    }

    public static final class raw {
        public static final int shum_message = 0x7f020000;
        public static final int shum_ringtone = 0x7f020001;
    }

    public static final class xml {
        public static final int network_security = 0x7f030000;
    }
}
