package com.htc.vr.permission.client;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int notify_content = 0x7f07000f;
        public static final int notify_key = 0x7f070010;
        public static final int notify_title = 0x7f070011;
    }
}
