package ru.ralsaza.svxremote;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent           = 0x7f050019;
        public static int accent_pressed   = 0x7f05001c;
        public static int bg               = 0x7f050024;
        public static int danger           = 0x7f050032;
        public static int info             = 0x7f050063;
        public static int meter_background = 0x7f05020a;
        public static int meter_fill       = 0x7f05020b;
        public static int meter_fill_tx    = 0x7f05020c;
        public static int ptt_idle         = 0x7f05024a;
        public static int ptt_pressed      = 0x7f05024b;
        public static int surface          = 0x7f050253;
        public static int surface_light    = 0x7f050254;
        public static int text_primary     = 0x7f05025e;
        public static int text_secondary   = 0x7f05025f;
        public static int transparent      = 0x7f050262;
        public static int warn             = 0x7f050263;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_chip             = 0x7f07005e;
        public static int bg_input            = 0x7f07005f;
        public static int bg_meter            = 0x7f070060;
        public static int bg_meter_fill_mic   = 0x7f070061;
        public static int bg_meter_fill_rx    = 0x7f070062;
        public static int bg_monitor_on       = 0x7f070063;
        public static int bg_node_toast       = 0x7f070064;
        public static int bg_primary_btn      = 0x7f070065;
        public static int bg_section          = 0x7f070066;
        public static int bg_splash           = 0x7f070067;
        public static int ic_delete           = 0x7f070076;
        public static int ic_headset          = 0x7f070077;
        public static int ic_launcher_fg      = 0x7f070079;
        public static int ic_mic              = 0x7f07007d;
        public static int ic_play             = 0x7f070082;
        public static int ic_power            = 0x7f070083;
        public static int ic_record           = 0x7f070084;
        public static int ic_settings         = 0x7f070085;
        public static int ic_stop             = 0x7f070086;
    }

    public static final class id {
        private id() {}
        public static int btn_audio_save      = 0x7f080058;
        public static int btn_monitor         = 0x7f080059;
        public static int btn_power           = 0x7f08005a;
        public static int btn_record          = 0x7f08005b;
        public static int btn_save            = 0x7f08005c;
        public static int btn_settings        = 0x7f08005d;
        public static int chk_node_toasts     = 0x7f08006e;
        public static int chk_rx_stats        = 0x7f08006f;
        public static int connect_zone        = 0x7f080079;
        public static int input_aprs_coords   = 0x7f0800d1;
        public static int input_auth_key      = 0x7f0800d2;
        public static int input_callsign      = 0x7f0800d3;
        public static int input_groups        = 0x7f0800d4;
        public static int input_host          = 0x7f0800d5;
        public static int input_port          = 0x7f0800d6;
        public static int input_tg            = 0x7f0800d7;
        public static int lbl_app_title       = 0x7f0800e0;
        public static int lbl_callsign        = 0x7f0800e1;
        public static int lbl_connect_hint    = 0x7f0800e2;
        public static int lbl_duplex          = 0x7f0800e3;
        public static int lbl_jitter_value    = 0x7f0800e4;
        public static int lbl_mic_gain_value  = 0x7f0800e5;
        public static int lbl_node_toast      = 0x7f0800e6;
        public static int lbl_rx_buffer_value = 0x7f0800e7;
        public static int lbl_rx_stats        = 0x7f0800e8;
        public static int lbl_subtitle        = 0x7f0800e9;
        public static int lbl_talker          = 0x7f0800ea;
        public static int lbl_tg              = 0x7f0800eb;
        public static int lbl_tx_state        = 0x7f0800ec;
        public static int lbl_version         = 0x7f0800ed;
        public static int mic_meter           = 0x7f08010b;
        public static int node_toast_root     = 0x7f080136;
        public static int ptt_button          = 0x7f080150;
        public static int rec_delete          = 0x7f080153;
        public static int rec_name            = 0x7f080154;
        public static int rec_play            = 0x7f080155;
        public static int rx_meter            = 0x7f08015e;
        public static int seek_jitter         = 0x7f080173;
        public static int seek_mic_gain       = 0x7f080174;
        public static int seek_rx_buffer      = 0x7f080175;
        public static int spin_tx_bitrate     = 0x7f080185;
        public static int spinner_profile     = 0x7f080186;
        public static int splash_line         = 0x7f080187;
        public static int splash_subtitle     = 0x7f080188;
        public static int splash_title        = 0x7f080189;
        public static int status_chip         = 0x7f080199;
    }

    public static final class layout {
        private layout() {}
        public static int activity_audio_settings = 0x7f0b001c;
        public static int activity_main           = 0x7f0b001d;
        public static int activity_settings       = 0x7f0b001e;
        public static int activity_splash         = 0x7f0b001f;
        public static int dialog_recording_item   = 0x7f0b0030;
        public static int view_node_toast         = 0x7f0b007b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name                       = 0x7f0f001c;
        public static int app_title                      = 0x7f0f001d;
        public static int app_version_fmt                = 0x7f0f001e;
        public static int audio_jitter                   = 0x7f0f0020;
        public static int audio_mic_gain                 = 0x7f0f0021;
        public static int audio_rx_buffer                = 0x7f0f0022;
        public static int audio_rx_stats                 = 0x7f0f0023;
        public static int audio_settings_hint            = 0x7f0f0024;
        public static int audio_settings_title           = 0x7f0f0025;
        public static int audio_tx_bitrate               = 0x7f0f0026;
        public static int audio_tx_bitrate_auto          = 0x7f0f0027;
        public static int audio_tx_bitrate_fmt           = 0x7f0f0028;
        public static int btn_connect                    = 0x7f0f002b;
        public static int btn_disconnect                 = 0x7f0f002c;
        public static int btn_monitor                    = 0x7f0f002d;
        public static int btn_monitor_on                 = 0x7f0f002e;
        public static int btn_power                      = 0x7f0f002f;
        public static int btn_record                     = 0x7f0f0030;
        public static int btn_save                       = 0x7f0f0031;
        public static int cancel                         = 0x7f0f0032;
        public static int close                          = 0x7f0f0038;
        public static int duplex_rx                      = 0x7f0f003a;
        public static int duplex_tx                      = 0x7f0f003b;
        public static int hint_connect                   = 0x7f0f0041;
        public static int hint_disconnect                = 0x7f0f0042;
        public static int meter_db                       = 0x7f0f0069;
        public static int meter_idle                     = 0x7f0f006a;
        public static int meter_mic                      = 0x7f0f006b;
        public static int meter_preview_hint             = 0x7f0f006c;
        public static int meter_preview_title            = 0x7f0f006d;
        public static int meter_rx                       = 0x7f0f006e;
        public static int monitor_off                    = 0x7f0f006f;
        public static int monitoring_dev_warning         = 0x7f0f0070;
        public static int node_tg_suffix                 = 0x7f0f0095;
        public static int node_with_tg                   = 0x7f0f0096;
        public static int nodes_title                    = 0x7f0f0097;
        public static int notif_connected                = 0x7f0f0098;
        public static int notif_last_talker              = 0x7f0f0099;
        public static int notif_talking                  = 0x7f0f009a;
        public static int perm_mic                       = 0x7f0f00a0;
        public static int pref_aprs_coords               = 0x7f0f00a1;
        public static int pref_aprs_coords_hint          = 0x7f0f00a2;
        public static int pref_aprs_hint                 = 0x7f0f00a3;
        public static int pref_aprs_label                = 0x7f0f00a4;
        public static int pref_auth_key                  = 0x7f0f00a5;
        public static int pref_callsign                  = 0x7f0f00a6;
        public static int pref_callsign_hint             = 0x7f0f00a7;
        public static int pref_groups                    = 0x7f0f00a8;
        public static int pref_node_toasts               = 0x7f0f00a9;
        public static int pref_server_host               = 0x7f0f00aa;
        public static int pref_server_port               = 0x7f0f00ab;
        public static int pref_tg                        = 0x7f0f00ac;
        public static int profile_current                = 0x7f0f00ad;
        public static int profile_empty                  = 0x7f0f00ae;
        public static int profile_name                   = 0x7f0f00af;
        public static int profiles_label                 = 0x7f0f00b0;
        public static int profiles_title                 = 0x7f0f00b1;
        public static int ptt_disabled                   = 0x7f0f00b2;
        public static int ptt_hint                       = 0x7f0f00b3;
        public static int ptt_talking                    = 0x7f0f00b4;
        public static int push_channel_id                = 0x7f0f00b5;
        public static int push_channel_name              = 0x7f0f00b6;
        public static int record_delete_title            = 0x7f0f00bc;
        public static int record_delete_yes              = 0x7f0f00bd;
        public static int record_deleted                 = 0x7f0f00be;
        public static int record_failed                  = 0x7f0f00bf;
        public static int record_play_failed             = 0x7f0f00c0;
        public static int record_saved                   = 0x7f0f00c1;
        public static int record_started                 = 0x7f0f00c2;
        public static int recordings_title               = 0x7f0f00c3;
        public static int rx_level                       = 0x7f0f00d2;
        public static int rx_stats_fmt                   = 0x7f0f00d3;
        public static int saved                          = 0x7f0f00d4;
        public static int select_tg                      = 0x7f0f00d6;
        public static int server_subtitle                = 0x7f0f00d7;
        public static int settings_hint                  = 0x7f0f00d8;
        public static int settings_not_configured        = 0x7f0f00d9;
        public static int settings_title                 = 0x7f0f00da;
        public static int status_auth_failed             = 0x7f0f00db;
        public static int status_big_connected           = 0x7f0f00dd;
        public static int status_big_disconnected        = 0x7f0f00de;
        public static int status_big_talking             = 0x7f0f00df;
        public static int status_connected               = 0x7f0f00e0;
        public static int status_connecting              = 0x7f0f00e1;
        public static int status_connecting_ssl          = 0x7f0f00e2;
        public static int status_disconnected            = 0x7f0f00e3;
        public static int status_error                   = 0x7f0f00e4;
        public static int status_monitoring              = 0x7f0f00e5;
        public static int talk_log_empty                 = 0x7f0f00e6;
        public static int talk_log_entry                 = 0x7f0f00e7;
        public static int talk_log_title                 = 0x7f0f00e8;
        public static int talker_active_fmt              = 0x7f0f00e9;
        public static int talker_idle_fmt                = 0x7f0f00ea;
        public static int talker_last_none               = 0x7f0f00eb;
        public static int talker_none                    = 0x7f0f00ec;
        public static int talker_on_tg                   = 0x7f0f00ed;
        public static int tg_badge                       = 0x7f0f00ee;
        public static int toast_codec_unsupported        = 0x7f0f00ef;
        public static int toast_connect_failed           = 0x7f0f00f0;
        public static int toast_groups_empty             = 0x7f0f00f1;
        public static int toast_need_settings            = 0x7f0f00f2;
        public static int toast_node_joined              = 0x7f0f00f3;
        public static int toast_node_left                = 0x7f0f00f4;
        public static int toast_nodes_empty              = 0x7f0f00f5;
        public static int toast_settings_empty           = 0x7f0f00f6;
        public static int tx_level                       = 0x7f0f00f7;
        public static int update_available_msg           = 0x7f0f00f8;
        public static int update_available_title         = 0x7f0f00f9;
        public static int update_btn                     = 0x7f0f00fa;
        public static int update_downloading             = 0x7f0f00fb;
        public static int update_failed                  = 0x7f0f00fc;
        public static int update_later                   = 0x7f0f00fd;
    }

    public static final class style {
        private style() {}
        public static int Theme_SvxRemote = 0x7f10025e;
    }
}
