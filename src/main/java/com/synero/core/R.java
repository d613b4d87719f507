package com.synero.core;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int permission_alert_dialog_ok = 2131952115;
        public static int permission_alert_dialog_open_setting = 2131952116;
        public static int permission_alert_dialog_open_setting_msg = 2131952117;
        public static int permission_alert_dialog_refuse = 2131952118;
        public static int permission_alert_dialog_title = 2131952119;
    }

    public static final class style {
        private style() {}
        public static int SyneroTheme = 2132017592;
    }
}
