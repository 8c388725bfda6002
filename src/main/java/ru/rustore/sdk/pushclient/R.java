package ru.rustore.sdk.pushclient;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int push_client_common_cancel = 2131689655;
        public static int push_client_common_close = 2131689656;
        public static int push_client_common_not_now = 2131689657;
        public static int push_client_common_ok = 2131689658;
        public static int push_client_default_open_error = 2131689659;
        public static int ru_store_push_client_background_work_unavailable_button = 2131689668;
        public static int ru_store_push_client_background_work_unavailable_text = 2131689669;
        public static int ru_store_push_client_background_work_unavailable_title = 2131689670;
        public static int ru_store_push_client_not_installed_button = 2131689671;
        public static int ru_store_push_client_not_installed_text = 2131689672;
        public static int ru_store_push_client_not_installed_title = 2131689673;
        public static int ru_store_push_client_outdated_button = 2131689674;
        public static int ru_store_push_client_outdated_text = 2131689675;
        public static int ru_store_push_client_outdated_title = 2131689676;
        public static int ru_store_push_client_unknown_feature_text = 2131689677;
        public static int ru_store_push_client_unknown_feature_title = 2131689678;
        public static int ru_store_push_client_user_unauthorized_button = 2131689679;
        public static int ru_store_push_client_user_unauthorized_text = 2131689680;
        public static int ru_store_push_client_user_unauthorized_title = 2131689681;

        public static int vkpns_default_notification_channel_name = 2131689726;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int vkpns_default_notification_icon = 2131165363;
    }
}
