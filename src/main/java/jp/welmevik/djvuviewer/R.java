package jp.welmevik.djvuviewer;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class string {
        public static final int caption_button_cancel=0x7f030002;
        public static final int caption_loading_failed=0x7f030003;
        public static final int caption_button_ok=0x7f030005;
        public static final int choose_djvu_app=0x7f030001;
        public static final int message_loading_failed=0x7f030004;
        public static final int title_activity_djvu_viewer=0x7f030000;
    }
    public static final class style {
        public static final int AppTheme=0x7f040000;
    }
}
