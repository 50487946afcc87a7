package com.huawei.hms.networkkit.embedded;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int huawei_module_network_services = 2130903062;

        private array() {
        }
    }

    public static final class string {
        public static final int networkkit_httpdns_domain = 2131887479;

        public static final int spec_ip_0 = 2131888009;

        public static final int spec_ip_1 = 2131888010;

        public static final int spec_ip_2 = 2131888011;

        private string() {
        }
    }
}
