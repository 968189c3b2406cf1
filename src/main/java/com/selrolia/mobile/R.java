package com.selrolia.mobile;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050038;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_bg = 0x7f070061;
        public static int ic_launcher_foreground = 0x7f070062;
        public static int ic_lv_bleu_bg = 0x7f070063;
        public static int ic_lv_clair_bg = 0x7f070064;
        public static int ic_lv_nuit_bg = 0x7f070065;
        public static int ic_lv_or_bg = 0x7f070066;
        public static int ic_lv_rose_bg = 0x7f070067;
        public static int ic_lv_rouge_bg = 0x7f070068;
        public static int ic_repeat_off = 0x7f070069;
        public static int ic_repeat_on = 0x7f07006a;
        public static int ic_repeat_one_on = 0x7f07006b;
        public static int ic_shuffle_off = 0x7f07006c;
        public static int ic_shuffle_on = 0x7f07006d;
        public static int ic_stat_selrolia = 0x7f07006e;
        public static int splash = 0x7f07007d;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_lv_bleu = 0x7f0c0003;
        public static int ic_lv_bleu_fg = 0x7f0c0004;
        public static int ic_lv_bleu_round = 0x7f0c0005;
        public static int ic_lv_clair = 0x7f0c0006;
        public static int ic_lv_clair_fg = 0x7f0c0007;
        public static int ic_lv_clair_round = 0x7f0c0008;
        public static int ic_lv_nuit = 0x7f0c0009;
        public static int ic_lv_nuit_fg = 0x7f0c000a;
        public static int ic_lv_nuit_round = 0x7f0c000b;
        public static int ic_lv_or = 0x7f0c000c;
        public static int ic_lv_or_fg = 0x7f0c000d;
        public static int ic_lv_or_round = 0x7f0c000e;
        public static int ic_lv_rose = 0x7f0c000f;
        public static int ic_lv_rose_fg = 0x7f0c0010;
        public static int ic_lv_rose_round = 0x7f0c0011;
        public static int ic_lv_rouge = 0x7f0c0012;
        public static int ic_lv_rouge_fg = 0x7f0c0013;
        public static int ic_lv_rouge_round = 0x7f0c0014;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int custom_url_scheme = 0x7f0d0024;
        public static int package_name = 0x7f0d0026;
        public static int title_activity_main = 0x7f0d0029;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int file_paths = 0x7f100002;
        public static int network_security_config = 0x7f100003;

        private xml() {
        }
    }
}
