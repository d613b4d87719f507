package com.synero.command;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_close = 2131231099;
        public static int ic_config = 2131231100;
    }
    public static final class id {
        private id() {}
        public static int btnClose = 2131361945;
        public static int debugRecyclerView = 2131362000;
        public static int textItem = 2131362816;
    }
    public static final class layout {
        private layout() {}
        public static int frg_view = 2131558477;
        public static int frg_view_item = 2131558478;
        public static int list_box = 2131558510;
    }
    public static final class string {
        private string() {}
        public static int cr_close_button = 2131951720;
        public static int group_preffix = 2131951864;
    }
}
