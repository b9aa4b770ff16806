package cn.thinkingdata.analytics;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static final int app_name = 0x7f0f0021;
    }

    public static final class id {
        private id() {}
        public static final int thinking_analytics_tag_view_fragment_name = 0x7f0800ec;
        public static final int thinking_analytics_tag_view_id = 0x7f0800ed;
        public static final int thinking_analytics_tag_view_ignored = 0x7f0800ee;
        public static final int thinking_analytics_tag_view_onclick_timestamp = 0x7f0800ef;
        public static final int thinking_analytics_tag_view_properties = 0x7f0800f0;
        public static final int thinking_analytics_tag_view_value = 0x7f0800f1;
    }
}
