package studio.syvinix.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 2130968576;
        public static int icon = 2130968577;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131230720;

        private string() {}
    }

    public static final class xml {
        public static int home_redirect = 2131427328;

        private xml() {}
    }
}
