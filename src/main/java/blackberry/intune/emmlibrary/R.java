package blackberry.intune.emmlibrary;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int offline_logo_textView = 0x7f0900c3;
    }

    public static final class string {
        private string() {
        }

        public static final int wg_offline_branding_managed_by = 0x7f1000b3;

        public static final int intune_account_disallowed_fmt = 0x7f100071;

        public static final int wg_offline_go_back = 0x7f1000b7;

        public static final int wg_offline_cancel = 0x7f1000b4;

        public static final int intune_account_disallowed = 0x7f100070;

        public static final int intune_account_removed_fmt = 0x7f100072;

        public static final int app_name = 0x7f100031;

        public static final int wg_offline_must_restart = 0x7f1000bc;

        public static final int wg_offline_ok = 0x7f1000bd;

        public static final int wg_offline_mamca_failed_title = 0x7f1000bb;

        public static final int wg_offline_initialization_failure = 0x7f1000b8;

        public static final int intune_allowed_accounts_title = 0x7f100076;

        public static final int wg_offline_get_the_app = 0x7f1000b6;

        public static final int wg_offline_ssp_install_required_message = 0x7f1000c2;

        public static final int wg_offline_ssp_removed_notify_system_wipe = 0x7f1000c4;

        public static final int wg_offline_ssp_removed_notify_wipe = 0x7f1000c5;

        public static final int wg_offline_policy_required_message = 0x7f1000be;

        public static final int intune_allowed_account_explanation = 0x7f100073;

        public static final int intune_allowed_accounts_description = 0x7f100074;

        public static final int wg_offline_mamca_failed_message = 0x7f1000ba;

        public static final int intune_allowed_accounts_explanation_all_added = 0x7f100075;
    }

    public static final class raw {
        private raw() {
        }

        public static final int intune_mam_manifest = 0x7f0f0000;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int offline_startup_app_icon_container_inset = 0x7f0700d4;
    }

    public static final class style {
        private style() {
        }

        public static final int MAMActivityBaseTheme = 0x7f1100cc;

        public static final int MAMAlertDialogTheme = 0x7f1100cd;

        public static final int MAMButton = 0x7f1100ce;

        public static final int MAMDialogWithTrasparentBackground = 0x7f1100d0;

        public static final int MAMDialogTheme = 0x7f1100cf;
    }

    public static final class layout {
        private layout() {
        }

        public static final int wg_offline_startup_blocked = 0x7f0c0057;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int offline_startup_app_icon_container = 0x7f0800b1;
    }

}
