package com.solvadex.voiceboard;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int onyx_pen_ballpoint = 0x7f080080;
        public static int onyx_pen_fountain = 0x7f080083;
        public static int onyx_pen_brush = 0x7f080081;
        public static int onyx_pen_marker = 0x7f080084;
        public static int onyx_pen_charcoal = 0x7f080082;
    }

    public static final class layout {
        private layout() {}
        public static int activity_settings = 0x7f0d001c;
    }

    public static final class id {
        private id() {}
        public static int btnEnable = 0x7f0a0046;
        public static int btnPick = 0x7f0a0048;
        public static int btnMicPerm = 0x7f0a0047;
        public static int btnTest = 0x7f0a0049;
        public static int log = 0x7f0a007f;
        public static int modelsBox = 0x7f0a0083;
        public static int editTest = 0x7f0a005e;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f0023;
        public static int ime_name = 0x7f0f0059;
        public static int subtype_ru = 0x7f0f00b6;
        public static int subtype_en = 0x7f0f00b3;
        public static int subtype_pt = 0x7f0f00b5;
        public static int subtype_es = 0x7f0f00b4;
        public static int kb_mic_perm = 0x7f0f007f;
        public static int kb_notif_perm = 0x7f0f0084;
        public static int kb_notif_on = 0x7f0f0083;
        public static int kb_notif_off = 0x7f0f0082;
        public static int kb_suggest = 0x7f0f008a;
        public static int kb_swipe = 0x7f0f008b;
        public static int kb_model_ru = 0x7f0f0081;
        public static int kb_model_multi = 0x7f0f0080;
        public static int kb_stream = 0x7f0f0089;
        public static int kb_asr_keep = 0x7f0f005f;
        public static int kb_asr_keep_15 = 0x7f0f0060;
        public static int kb_asr_keep_2 = 0x7f0f0061;
        public static int kb_asr_keep_always = 0x7f0f0062;
        public static int kb_asr_section = 0x7f0f0065;
        public static int kb_asr_prewarm = 0x7f0f0064;
        public static int kb_asr_keep_hint = 0x7f0f0063;
        public static int kb_settings_title = 0x7f0f0087;
        public static int kb_text = 0x7f0f008c;
        public static int kb_eink = 0x7f0f0068;
        public static int kb_split = 0x7f0f0088;
        public static int kb_floating = 0x7f0f0069;
        public static int kb_number_row = 0x7f0f0085;
        public static int kb_align = 0x7f0f005a;
        public static int kb_align_center = 0x7f0f005b;
        public static int kb_align_left = 0x7f0f005c;
        public static int kb_align_right = 0x7f0f005d;
        public static int kb_height = 0x7f0f006a;
        public static int kb_width = 0x7f0f008d;
        public static int kb_reset = 0x7f0f0086;
        public static int kb_drag_hint = 0x7f0f0067;
        public static int kb_mic_denied = 0x7f0f007d;
        public static int kb_mic_granted = 0x7f0f007e;
        public static int kb_allow = 0x7f0f005e;
        public static int kb_done = 0x7f0f0066;
        public static int status_title = 0x7f0f00ae;
        public static int perm_mic_already = 0x7f0f00a2;
        public static int perm_mic_granted = 0x7f0f00a3;
        public static int perm_mic_open_settings = 0x7f0f00a4;
        public static int perm_notif_granted = 0x7f0f00a5;
        public static int perm_already = 0x7f0f00a1;
        public static int kb_hw_section = 0x7f0f007c;
        public static int kb_hw_enabled = 0x7f0f006f;
        public static int kb_hw_lift = 0x7f0f0071;
        public static int kb_hw_mode = 0x7f0f0072;
        public static int kb_hw_mode_inline = 0x7f0f0073;
        public static int kb_hw_mode_panel = 0x7f0f0074;
        public static int kb_hw_emoji = 0x7f0f006e;
        public static int kb_hw_absent = 0x7f0f006b;
        public static int kb_hw_downloading = 0x7f0f006d;
        public static int kb_hw_ready = 0x7f0f007b;
        public static int kb_hw_auto = 0x7f0f006c;
        public static int kb_hw_model_en = 0x7f0f0076;
        public static int kb_hw_model_ru = 0x7f0f0079;
        public static int kb_hw_model_pt = 0x7f0f0078;
        public static int kb_hw_model_es = 0x7f0f0077;
        public static int kb_hw_model_emoji = 0x7f0f0075;
        public static int kb_hw_inline_hint = 0x7f0f0070;
        public static int kb_hw_panel_hint = 0x7f0f007a;
        public static int emoji_no_recent = 0x7f0f004f;
        public static int hw_inline_off = 0x7f0f0057;
        public static int hw_inline_on = 0x7f0f0058;
        public static int hw_inline_needs_14 = 0x7f0f0056;
        public static int about_version = 0x7f0f0020;
        public static int about_name = 0x7f0f001c;
        public static int about_role = 0x7f0f001e;
        public static int about_title = 0x7f0f001f;
        public static int about_note = 0x7f0f001d;
        public static int email_forgotten = 0x7f0f004e;
        public static int models_title = 0x7f0f009b;
        public static int model_download = 0x7f0f0098;
        public static int model_delete = 0x7f0f0097;
        public static int model_test = 0x7f0f009a;
        public static int model_cancel = 0x7f0f0096;
        public static int model_ready = 0x7f0f0099;
        public static int btn_pick = 0x7f0f002e;
        public static int btn_mic_perm = 0x7f0f002d;
        public static int btn_enable = 0x7f0f002c;
        public static int test_hint = 0x7f0f00b9;
        public static int asr_channel = 0x7f0f0024;
        public static int asr_notif_title = 0x7f0f0029;
        public static int asr_notif_text = 0x7f0f0028;
        public static int asr_notif_unload = 0x7f0f002a;
        public static int asr_no_model = 0x7f0f0027;
        public static int asr_empty = 0x7f0f0025;
        public static int asr_interrupted = 0x7f0f0026;
    }

    public static final class xml {
        private xml() {}
        public static int method = 0x7f120000;
    }

    public static final class color {
        private color() {}
        public static int kb_bg = 0x7f060042;
        public static int kb_key = 0x7f060045;
        public static int kb_key_mod = 0x7f060047;
        public static int kb_key_pressed = 0x7f060049;
        public static int kb_text = 0x7f06004d;
        public static int kb_accent = 0x7f060041;
        public static int kb_guide = 0x7f060043;
        public static int kb_ink = 0x7f060044;
        public static int kb_key_side = 0x7f06004c;
        public static int kb_key_mod_side = 0x7f060048;
        public static int kb_key_shadow = 0x7f06004b;
        public static int kb_key_gloss = 0x7f060046;
        public static int kb_key_shade = 0x7f06004a;
        public static int ic_launcher_background = 0x7f060040;
    }

    public static final class style {
        private style() {}
        public static int Theme_Voiceboard = 0x7f10012a;
        public static int Theme_Voiceboard_Transparent = 0x7f10012b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0002;
        public static int ic_launcher_foreground = 0x7f0e0001;
    }
}
