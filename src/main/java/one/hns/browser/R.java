package one.hns.browser;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int chrome_accent = 0x7f05002b;
        public static int chrome_accent_ring = 0x7f05002c;
        public static int chrome_accent_soft = 0x7f05002d;
        public static int chrome_accent_text = 0x7f05002e;
        public static int chrome_active = 0x7f05002f;
        public static int chrome_bg = 0x7f050030;
        public static int chrome_border = 0x7f050031;
        public static int chrome_border_strong = 0x7f050032;
        public static int chrome_faint = 0x7f050033;
        public static int chrome_fg = 0x7f050034;
        public static int chrome_hover = 0x7f050035;
        public static int chrome_muted = 0x7f050036;
        public static int chrome_surface = 0x7f050037;
        public static int chrome_surface_hover = 0x7f050038;
        public static int ic_launcher_background = 0x7f050043;
        public static int status_bad = 0x7f050060;
        public static int status_bad_bg = 0x7f050061;
        public static int status_ok = 0x7f050062;
        public static int status_ok_bg = 0x7f050063;
        public static int trust_amber = 0x7f05006c;
        public static int trust_danger = 0x7f05006d;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_button_ghost = 0x7f07004f;
        public static int bg_button_primary = 0x7f070050;
        public static int bg_card = 0x7f070051;
        public static int bg_chip = 0x7f070052;
        public static int bg_chip_active = 0x7f070053;
        public static int bg_hero = 0x7f070054;
        public static int bg_input = 0x7f070055;
        public static int bg_omni_pill = 0x7f070056;
        public static int bg_sheet = 0x7f070057;
        public static int bg_tab = 0x7f070058;
        public static int bg_tab_active = 0x7f070059;
        public static int ic_add = 0x7f070062;
        public static int ic_back = 0x7f070063;
        public static int ic_check = 0x7f07006a;
        public static int ic_close = 0x7f07006b;
        public static int ic_forward = 0x7f07006c;
        public static int ic_globe = 0x7f07006d;
        public static int ic_handshake = 0x7f07006e;
        public static int ic_launcher_foreground = 0x7f07006f;
        public static int ic_lock = 0x7f070070;
        public static int ic_lock_tlsa = 0x7f070071;
        public static int ic_more = 0x7f070072;
        public static int ic_reload = 0x7f070073;
        public static int ic_sprout = 0x7f070074;
        public static int ic_unlock = 0x7f070075;
    }

    public static final class id {
        private id() {}

        public static int availability = 0x7f08003e;
        public static int availability_icon = 0x7f08003f;
        public static int availability_row = 0x7f080040;
        public static int btn_back = 0x7f080044;
        public static int btn_claim = 0x7f080045;
        public static int btn_claim_another = 0x7f080046;
        public static int btn_done_browse = 0x7f080047;
        public static int btn_done_social = 0x7f080048;
        public static int btn_have_key = 0x7f080049;
        public static int btn_import = 0x7f08004a;
        public static int btn_import_another = 0x7f08004b;
        public static int btn_import_back = 0x7f08004c;
        public static int btn_import_file = 0x7f08004d;
        public static int btn_menu = 0x7f08004e;
        public static int btn_new_tab = 0x7f08004f;
        public static int btn_not_now = 0x7f080050;
        public static int btn_reload = 0x7f080051;
        public static int btn_upload = 0x7f080052;
        public static int btn_upload_folder = 0x7f080053;
        public static int btn_what = 0x7f080054;
        public static int busy = 0x7f080055;
        public static int content_area = 0x7f08005e;
        public static int done_name = 0x7f080065;
        public static int done_rows = 0x7f080066;
        public static int files_account = 0x7f08006c;
        public static int files_count = 0x7f08006d;
        public static int files_empty = 0x7f08006e;
        public static int files_header = 0x7f08006f;
        public static int files_list = 0x7f080070;
        public static int files_note = 0x7f080071;
        public static int files_plan = 0x7f080072;
        public static int files_progress = 0x7f080073;
        public static int files_status = 0x7f080074;
        public static int files_usage = 0x7f080075;
        public static int files_usage_text = 0x7f080076;
        public static int id_email = 0x7f08007f;
        public static int id_main_badge = 0x7f080080;
        public static int id_menu = 0x7f080081;
        public static int id_name = 0x7f080082;
        public static int id_public = 0x7f080083;
        public static int id_services = 0x7f080084;
        public static int id_state = 0x7f080085;
        public static int import_input = 0x7f080088;
        public static int import_status = 0x7f080089;
        public static int label_input = 0x7f08008c;
        public static int name_field = 0x7f080094;
        public static int names_container = 0x7f080095;
        public static int omni_pill = 0x7f08009d;
        public static int panel_done = 0x7f08009f;
        public static int panel_import = 0x7f0800a0;
        public static int panel_list = 0x7f0800a1;
        public static int panel_pick = 0x7f0800a2;
        public static int pin_menu = 0x7f0800a4;
        public static int pin_meta = 0x7f0800a5;
        public static int pin_name = 0x7f0800a6;
        public static int pin_published = 0x7f0800a7;
        public static int progress = 0x7f0800a8;
        public static int result_meta = 0x7f0800ad;
        public static int result_snippet = 0x7f0800ae;
        public static int result_title = 0x7f0800af;
        public static int result_url = 0x7f0800b0;
        public static int result_via = 0x7f0800b1;
        public static int search_chips = 0x7f0800bb;
        public static int search_list = 0x7f0800bf;
        public static int search_panel = 0x7f0800c1;
        public static int search_stats = 0x7f0800c4;
        public static int sheet_body = 0x7f0800c7;
        public static int sheet_detail = 0x7f0800c8;
        public static int sheet_host = 0x7f0800c9;
        public static int sheet_icon = 0x7f0800ca;
        public static int sheet_stage_note = 0x7f0800cb;
        public static int sheet_title = 0x7f0800cc;
        public static int social_cards = 0x7f0800d1;
        public static int social_hint = 0x7f0800d2;
        public static int social_intro = 0x7f0800d3;
        public static int social_name = 0x7f0800d4;
        public static int social_open = 0x7f0800d5;
        public static int social_progress = 0x7f0800d6;
        public static int social_status = 0x7f0800d7;
        public static int tab_close = 0x7f0800e1;
        public static int tab_favicon = 0x7f0800e2;
        public static int tab_loading = 0x7f0800e3;
        public static int tab_strip = 0x7f0800e4;
        public static int tab_strip_scroll = 0x7f0800e5;
        public static int tab_title = 0x7f0800e6;
        public static int tab_underline = 0x7f0800e7;
        public static int tld_spinner = 0x7f0800fd;
        public static int tld_suffix = 0x7f0800fe;
        public static int trust_icon = 0x7f080101;
        public static int url_input = 0x7f080105;
        public static int web_container = 0x7f08010c;
        public static int what_panel = 0x7f08010d;
    }

    public static final class layout {
        private layout() {}

        public static int activity_files = 0x7f0b001c;
        public static int activity_identity = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int activity_social = 0x7f0b001f;
        public static int dialog_trust = 0x7f0b0021;
        public static int item_identity = 0x7f0b0024;
        public static int item_pin = 0x7f0b0025;
        public static int item_social = 0x7f0b0026;
        public static int search_result_item = 0x7f0b002d;
        public static int tab_pill = 0x7f0b0032;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001c;
        public static int apps_none = 0x7f0d001d;
        public static int apps_title = 0x7f0d001e;
        public static int close_tab = 0x7f0d0026;
        public static int files_claim_now = 0x7f0d0027;
        public static int files_count = 0x7f0d0028;
        public static int files_delete_body = 0x7f0d0029;
        public static int files_empty = 0x7f0d002a;
        public static int files_error = 0x7f0d002b;
        public static int files_loading = 0x7f0d002c;
        public static int files_menu_copy_cid = 0x7f0d002d;
        public static int files_menu_delete = 0x7f0d002e;
        public static int files_menu_open = 0x7f0d002f;
        public static int files_menu_publish = 0x7f0d0030;
        public static int files_menu_share = 0x7f0d0031;
        public static int files_need_name_body = 0x7f0d0032;
        public static int files_need_name_title = 0x7f0d0033;
        public static int files_no_public_pins = 0x7f0d0034;
        public static int files_plan_line = 0x7f0d0035;
        public static int files_publish_body = 0x7f0d0036;
        public static int files_publish_title = 0x7f0d0037;
        public static int files_published = 0x7f0d0038;
        public static int files_published_partial = 0x7f0d0039;
        public static int files_quota = 0x7f0d003a;
        public static int files_title = 0x7f0d003b;
        public static int files_upload = 0x7f0d003c;
        public static int files_upload_folder = 0x7f0d003d;
        public static int files_uploaded = 0x7f0d003e;
        public static int files_uploading = 0x7f0d003f;
        public static int files_usage = 0x7f0d0040;
        public static int go_back = 0x7f0d0041;
        public static int id_avail_typing = 0x7f0d0042;
        public static int id_available = 0x7f0d0043;
        public static int id_back = 0x7f0d0044;
        public static int id_backup_note = 0x7f0d0045;
        public static int id_check_failed = 0x7f0d0046;
        public static int id_checking = 0x7f0d0047;
        public static int id_claim = 0x7f0d0048;
        public static int id_claim_another = 0x7f0d0049;
        public static int id_claiming = 0x7f0d004a;
        public static int id_delegate_body = 0x7f0d004b;
        public static int id_delegate_go = 0x7f0d004c;
        public static int id_done_backup = 0x7f0d004d;
        public static int id_done_body = 0x7f0d004e;
        public static int id_done_browse = 0x7f0d004f;
        public static int id_done_go = 0x7f0d0050;
        public static int id_done_row_mail = 0x7f0d0051;
        public static int id_done_row_site = 0x7f0d0052;
        public static int id_done_row_social = 0x7f0d0053;
        public static int id_done_social_pending = 0x7f0d0054;
        public static int id_done_sub = 0x7f0d0055;
        public static int id_done_title = 0x7f0d0056;
        public static int id_have_key = 0x7f0d0057;
        public static int id_import = 0x7f0d0058;
        public static int id_import_body = 0x7f0d0059;
        public static int id_import_file = 0x7f0d005a;
        public static int id_import_hint = 0x7f0d005b;
        public static int id_import_title = 0x7f0d005c;
        public static int id_imported = 0x7f0d005d;
        public static int id_importing = 0x7f0d005e;
        public static int id_label_hint = 0x7f0d005f;
        public static int id_list_title = 0x7f0d0060;
        public static int id_main = 0x7f0d0061;
        public static int id_menu_backup = 0x7f0d0062;
        public static int id_menu_copy_npub = 0x7f0d0063;
        public static int id_menu_delegate = 0x7f0d0064;
        public static int id_menu_main = 0x7f0d0065;
        public static int id_menu_open_site = 0x7f0d0066;
        public static int id_menu_remove = 0x7f0d0067;
        public static int id_not_now = 0x7f0d0068;
        public static int id_not_now_note = 0x7f0d0069;
        public static int id_pick_body = 0x7f0d006a;
        public static int id_pick_title = 0x7f0d006b;
        public static int id_promise = 0x7f0d006c;
        public static int id_registry_offline = 0x7f0d006d;
        public static int id_remove_body = 0x7f0d006e;
        public static int id_remove_go = 0x7f0d006f;
        public static int id_saved = 0x7f0d0070;
        public static int id_screen_title = 0x7f0d0071;
        public static int id_state_bound = 0x7f0d0072;
        public static int id_state_imported = 0x7f0d0073;
        public static int id_state_issued = 0x7f0d0074;
        public static int id_state_unclaimed = 0x7f0d0075;
        public static int id_state_unknown = 0x7f0d0076;
        public static int id_state_unsigned = 0x7f0d0077;
        public static int id_taken = 0x7f0d0078;
        public static int id_unreachable_body = 0x7f0d0079;
        public static int id_unreachable_title = 0x7f0d007a;
        public static int id_unreadable_body = 0x7f0d007b;
        public static int id_unreadable_title = 0x7f0d007c;
        public static int id_what_keys = 0x7f0d007d;
        public static int id_what_mail = 0x7f0d007e;
        public static int id_what_q = 0x7f0d007f;
        public static int id_what_site = 0x7f0d0080;
        public static int id_what_social = 0x7f0d0081;
        public static int id_wordmark = 0x7f0d0082;
        public static int menu = 0x7f0d0083;
        public static int menu_files = 0x7f0d0084;
        public static int menu_identity = 0x7f0d0085;
        public static int menu_social = 0x7f0d0086;
        public static int new_tab = 0x7f0d0087;
        public static int new_tab_title = 0x7f0d0088;
        public static int omni_hint = 0x7f0d0089;
        public static int reload = 0x7f0d008a;
        public static int social_bluesky_hint = 0x7f0d008c;
        public static int social_intro = 0x7f0d008d;
        public static int social_mastodon_hint = 0x7f0d008e;
        public static int social_nostr_hint = 0x7f0d008f;
        public static int social_note = 0x7f0d0090;
        public static int social_open = 0x7f0d0091;
        public static int social_open_waiting = 0x7f0d0092;
        public static int social_retry = 0x7f0d0093;
        public static int social_status_connecting = 0x7f0d0094;
        public static int social_status_making = 0x7f0d0095;
        public static int social_status_noname = 0x7f0d0096;
        public static int social_status_nostr = 0x7f0d0097;
        public static int social_status_pending = 0x7f0d0098;
        public static int social_status_ready = 0x7f0d0099;
        public static int social_status_slow = 0x7f0d009a;
        public static int social_status_stale = 0x7f0d009b;
        public static int social_status_unreachable = 0x7f0d009c;
        public static int svc_bluesky = 0x7f0d009e;
        public static int svc_bluesky_howto = 0x7f0d009f;
        public static int svc_copy = 0x7f0d00a0;
        public static int svc_error = 0x7f0d00a1;
        public static int svc_fediverse = 0x7f0d00a2;
        public static int svc_fediverse_howto = 0x7f0d00a3;
        public static int svc_mail = 0x7f0d00a4;
        public static int svc_mail_howto = 0x7f0d00a5;
        public static int svc_none = 0x7f0d00a6;
        public static int svc_pending = 0x7f0d00a7;
        public static int svc_ready = 0x7f0d00a8;
        public static int svc_stale = 0x7f0d00a9;
        public static int trust_doh = 0x7f0d00aa;
        public static int trust_doh_tlsa = 0x7f0d00ab;
        public static int trust_gateway = 0x7f0d00ac;
        public static int trust_http = 0x7f0d00ad;
        public static int trust_https = 0x7f0d00ae;
        public static int trust_internal = 0x7f0d00af;
        public static int trust_resolving = 0x7f0d00b0;
        public static int trust_search = 0x7f0d00b1;
        public static int trust_sheet_doh_body = 0x7f0d00b2;
        public static int trust_sheet_gateway_body = 0x7f0d00b3;
        public static int trust_sheet_http_body = 0x7f0d00b4;
        public static int trust_sheet_internal_body = 0x7f0d00b5;
        public static int trust_sheet_resolving_body = 0x7f0d00b6;
        public static int trust_sheet_search_body = 0x7f0d00b7;
        public static int trust_sheet_secure_body = 0x7f0d00b8;
        public static int trust_sheet_stage_note = 0x7f0d00b9;
        public static int trust_sheet_tlsa_body = 0x7f0d00ba;
        public static int trust_state = 0x7f0d00bb;
    }

    public static final class style {
        private style() {}

        public static int HnsActionBar = 0x7f0e00a1;
        public static int HnsActionBarTitle = 0x7f0e00a2;
        public static int Theme_HnsOne = 0x7f0e010c;
        public static int Theme_HnsOne_Screen = 0x7f0e010d;
        public static int WhatRow = 0x7f0e0117;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f100000;
    }
}
