package com.synero.notification;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int notification_bg = 2131100602;
        public static int notification_text = 2131100604;
    }
    public static final class id {
        private id() {}
        public static int noti_content = 2131362643;
        public static int noti_title = 2131362644;
    }
    public static final class layout {
        private layout() {}
        public static int ss_notification_1 = 2131558674;
    }
    public static final class string {
        private string() {}
        public static int nn_channel_id = 2131952094;
        public static int nn_channel_name = 2131952095;
        public static int nn_default_title = 2131952096;
        public static int permission_post_notifications = 2131952120;
    }
}
