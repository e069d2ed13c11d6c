package com.selvarel.traid.customers;

/**
 * Automatic R helper for the customer application.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int traid_mark = 2130968617;
        public static int notification_mark = 2130968611;
        private drawable() {
        }
    }

    public static final class raw {
        public static int selvarel_client_notice_v1 = 2131230721;
        public static int trade_breakeven_hit_v1 = 2131230722;
        public static int trade_breakeven_moved_v1 = 2131230723;
        public static int trade_loss_v2 = 2131230724;
        public static int trade_open_v2 = 2131230725;
        public static int trade_refund_v2 = 2131230726;
        public static int trade_win_v2 = 2131230727;
        private raw() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131492864;
        private xml() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131296283;
        public static int google_api_key = 2131296284;
        public static int google_app_id = 2131296285;
        public static int google_crash_reporting_api_key = 2131296286;
        public static int google_storage_bucket = 2131296287;
        public static int project_id = 2131296288;

        private string() {
        }
    }
}
