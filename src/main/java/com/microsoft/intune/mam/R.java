package com.microsoft.intune.mam;

public final class R {

    public static final class color {
        public static final int intune_default_background = 2131099718;
        public static final int intune_default_button_color = 2131099719;

        private color() {
        }
    }

    public static final class dimen {
        public static final int offline_startup_app_icon_container_inset = 2131165396;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int offline_startup_app_icon_container = 2131230897;

        private drawable() {
        }
    }

    public static final class id {
        public static final int offline_logo_textView = 2131296451;

        private id() {
        }
    }

    public static final class layout {
        public static final int wg_offline_startup_blocked = 2131492951;

        private layout() {
        }
    }

    public static final class raw {
        public static final int intune_mam_manifest = 2131689472;

        private raw() {
        }
    }

    public static final class string {
        public static final int intune_account_disallowed = 2131755120;
        public static final int intune_account_disallowed_fmt = 2131755121;
        public static final int intune_account_removed_fmt = 2131755122;
        public static final int intune_allowed_account_explanation = 2131755123;
        public static final int intune_allowed_accounts_description = 2131755124;
        public static final int intune_allowed_accounts_explanation_all_added = 2131755125;
        public static final int intune_allowed_accounts_title = 2131755126;
        public static final int wg_offline_branding_managed_by = 2131755187;
        public static final int wg_offline_cancel = 2131755188;
        public static final int wg_offline_close = 2131755189;
        public static final int wg_offline_get_the_app = 2131755190;
        public static final int wg_offline_go_back = 2131755191;
        public static final int wg_offline_initialization_failure = 2131755192;
        public static final int wg_offline_learn_more = 2131755193;
        public static final int wg_offline_mamca_failed_message = 2131755194;
        public static final int wg_offline_mamca_failed_title = 2131755195;
        public static final int wg_offline_must_restart = 2131755196;
        public static final int wg_offline_ok = 2131755197;
        public static final int wg_offline_policy_required_message = 2131755198;
        public static final int wg_offline_sharing_blocked_dialog_text = 2131755199;
        public static final int wg_offline_sharing_blocked_dialog_title = 2131755200;
        public static final int wg_offline_show_diagnostics_message = 2131755201;
        public static final int wg_offline_ssp_install_required_message = 2131755202;
        public static final int wg_offline_ssp_install_required_message_ngms = 2131755203;
        public static final int wg_offline_ssp_removed_notify_system_wipe = 2131755204;
        public static final int wg_offline_ssp_removed_notify_wipe = 2131755205;

        private string() {
        }
    }

    public static final class style {
        public static final int MAMActivityBaseTheme = 2131820748;
        public static final int MAMAlertDialogTheme = 2131820749;
        public static final int MAMButton = 2131820750;
        public static final int MAMDialogTheme = 2131820751;
        public static final int MAMDialogWithTrasparentBackground = 2131820752;

        private style() {
        }
    }

    private R() {
    }
}
