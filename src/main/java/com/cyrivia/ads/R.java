package com.cyrivia.ads;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int gnt_template_type = 2130969267;

        private attr() {
        }
    }

    public static final class color {
        public static final int black = 2131099707;
        public static final int color_btn_subscribe = 2131099740;
        public static final int gnt_black = 2131099848;
        public static final int gnt_outline = 2131099849;
        public static final int gnt_test_background_color = 2131099850;
        public static final int gnt_white = 2131099851;
        public static final int purple_200 = 2131100588;
        public static final int purple_500 = 2131100589;
        public static final int purple_700 = 2131100590;
        public static final int teal_200 = 2131100615;
        public static final int teal_700 = 2131100616;
        public static final int white = 2131100677;

        private color() {
        }
    }

    public static final class dimen {
        public static final int gnt_default_margin = 2131166191;
        public static final int gnt_no_margin = 2131166192;
        public static final int gnt_no_size = 2131166193;
        public static final int gnt_text_size_large = 2131166194;
        public static final int gnt_text_size_small = 2131166195;
        public static final int switch_padding = 2131166859;
        public static final int switch_radius = 2131166860;
        public static final int switch_size = 2131166861;

        private dimen() {
        }
    }

    public static final class font {
        public static final int inter_bold = 2131296256;
        public static final int inter_regular = 2131296257;
        public static final int inter_semibold = 2131296258;
        public static final int roboto_regular = 2131296268;

        private font() {
        }
    }

    public static final class drawable {
        public static final int bg_bound_warning = 2131231088;
        public static final int bg_btn_apply = 2131231091;
        public static final int bg_btn_goto_store = 2131231108;
        public static final int bg_btn_subscribe = 2131231125;
        public static final int bg_btn_subscribe_language = 2131231129;
        public static final int bg_btn_subscribe_language_full = 2131231130;
        public static final int bg_btn_subscribe_new = 2131231131;
        public static final int bg_circle_transparent = 2131231155;
        public static final int bg_dialog_network = 2131231175;
        public static final int gnt_outline_shape = 2131231398;
        public static final int gnt_outline_shape_no_border = 2131231402;
        public static final int gnt_round_item_ads = 2131231405;
        public static final int ic_baseline_clear_24 = 2131231424;
        public static final int ic_close_native = 2131231468;
        public static final int ratingbar_full = 2131231946;
        public static final int ic_arrow_rating = 2131231421;
        public static final int bg_btn_rating = 2131231118;
        public static final int bg_dialog_rating = 2131231178;
        public static final int ic_launcher_background = 2131231554;
        public static final int bg_text_ad = 2131231235;
        public static final int bg_text_ad_language = 2131231237;

        public static final int ic_noconect = 2131231579;
        public static final int ic_flag_africa = 2131231499;
        public static final int ic_flag_brazil = 2131231500;
        public static final int ic_flag_china = 2131231501;
        public static final int ic_flag_english = 2131231502;
        public static final int ic_flag_france = 2131231503;
        public static final int ic_flag_georgia = 2131231504;
        public static final int ic_flag_germany = 2131231505;
        public static final int ic_flag_greece = 2131231506;
        public static final int ic_flag_india = 2131231507;
        public static final int ic_flag_indonesia = 2131231508;
        public static final int ic_flag_israel = 2131231509;
        public static final int ic_flag_italy = 2131231510;
        public static final int ic_flag_japan = 2131231511;
        public static final int ic_flag_korea = 2131231512;
        public static final int ic_flag_nederland = 2131231513;
        public static final int ic_flag_nigeria = 2131231514;
        public static final int ic_flag_philippin = 2131231515;
        public static final int ic_flag_poland = 2131231516;
        public static final int ic_flag_portugal = 2131231517;
        public static final int ic_flag_romania = 2131231518;
        public static final int ic_flag_romansh = 2131231519;
        public static final int ic_flag_russia = 2131231520;
        public static final int ic_flag_spain = 2131231521;
        public static final int ic_flag_thailand = 2131231522;
        public static final int ic_flag_turkey = 2131231523;
        public static final int ic_flag_uae = 2131231524;
        public static final int ic_flag_vietnam = 2131231525;

        public static final int ic_rating_enable = 2131231621;
        public static final int ic_rate_5 = 2131231616;
        public static final int ic_rate_4 = 2131231615;
        public static final int ic_rate_3 = 2131231614;
        public static final int ic_rate_2 = 2131231613;
        public static final int ic_rate_1 = 2131231612;

        public static final int ic_rating2 = 2131231619;
        public static final int ic_rating_disable = 2131231620;

        public static final int ic_warning = 2131231685;

        private drawable() {
        }
    }

    public static final class id {
        public static final int ad_advertiser = 2131361903;
        public static final int ad_notification_view = 2131361906;
        public static final int ad_stars = 2131361908;
        public static final int background = 2131361994;
        public static final int body = 2131362007;

        public static final int btnClose = 2131362049;
        public static final int btnContinue = 2131362054;
        public static final int btnDoLater = 2131362062;
        public static final int btnGotoStore = 2131362079;
        public static final int btnCloseAds = 2131362050;
        public static final int btnMaybeLater = 2131362098;
        public static final int btnRatingApp = 2131362128;
        public static final int btnRetry = 2131362136;

        public static final int content = 2131362242;
        public static final int csBanner = 2131362250;
        public static final int csMain = 2131362253;
        public static final int csMid = 2131362254;
        public static final int cta = 2131362257;
        public static final int cta2 = 2131362258;
        public static final int customGridView = 2131362261;
        public static final int cvIcon = 2131362265;
        public static final int headline = 2131362443;
        public static final int icon = 2131362451;
        public static final int imgIconRate = 2131362464;
        public static final int imv_cancle = 2131362469;
        public static final int ivStar1 = 2131362534;
        public static final int ivStar2 = 2131362535;
        public static final int ivStar3 = 2131362536;
        public static final int ivStar4 = 2131362537;
        public static final int ivStar5 = 2131362538;
        public static final int layoutLoadingAds = 2131362579;
        public static final int txtAds = 2131363261;
        public static final int llNative = 2131362626;
        public static final int loaderMediaView = 2131362641;
        public static final int ll_headline = 2131362632;
        public static final int lnRating = 2131362639;
        public static final int lottieView = 2131362644;
        public static final int media_view = 2131362855;
        public static final int native_ad_view = 2131362902;
        public static final int primary = 2131362968;
        public static final int primary2 = 2131362969;
        public static final int ratingbar = 2131362977;
        public static final int row_two = 2131363010;
        public static final int secondary = 2131363045;
        public static final int secondary2 = 2131363046;
        public static final int spin_kit = 2131363073;
        public static final int tt = 2131363166;
        public static final int tv_title = 2131363260;
        public static final int tvInfo = 2131363210;
        public static final int txtDesDialogRating = 2131363262;
        public static final int txtTitleDialogRating = 2131363265;
        public static final int middle = 2131362858;


        private id() {
        }
    }

    public static final class layout {
        public static final int activity_welcome_back = 2131558468;
        public static final int gnt_collapsible_template_home_view = 2131558537;
        public static final int gnt_full_template_view = 2131558538;
        public static final int gnt_medium_template_language_view = 2131558540;
        public static final int gnt_medium_template_language_view_1 = 2131558541;
        public static final int gnt_medium_template_language_view_1_1 = 2131558542;
        public static final int gnt_medium_template_language_view_2 = 2131558543;
        public static final int gnt_medium_template_language_view_2_1 = 2131558544;
        public static final int gnt_medium_template_view = 2131558545;
        public static final int gnt_medium_template_view_new_format = 2131558546;
        public static final int gnt_small_template_view = 2131558550;
        public static final int gnt_small_template_view_new = 2131558551;
        public static final int gnt_small_template_view_new_format = 2131558552;
        public static final int layout_dialog_no_network = 2131558568;
        public static final int layout_dialog_rating_app = 2131558574;
        public static final int layout_loading_ads = 2131558603;
        public static final int dialog_update_version = 2131558514;


        private layout() {
        }
    }

    public static final class raw {
        public static final int welcomeback = 2131886087;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131951699;
        public static final int applock_app_id = 2131951703;
        public static final int applock_collapsible_banner_applock_id = 2131951704;
        public static final int applock_collapsible_banner_id = 2131951705;
        public static final int applock_collapsible_banner_vault_id = 2131951706;
        public static final int applock_collapsible_native_home_id = 2131951707;
        public static final int applock_full_native_intro_id = 2131951708;
        public static final int applock_inters_id = 2131951709;
        public static final int applock_inters_id_1 = 2131951710;
        public static final int applock_inters_splash_1_id = 2131951711;
        public static final int applock_inters_splash_id = 2131951712;
        public static final int applock_native_applock_id = 2131951713;
        public static final int applock_native_apply_style_id = 2131951714;
        public static final int applock_native_apply_style_success_id = 2131951715;
        public static final int applock_native_clear_data_id = 2131951716;
        public static final int applock_native_concern_app_id = 2131951717;
        public static final int applock_native_hidden_file_success_id = 2131951718;
        public static final int applock_native_home_screen_id = 2131951719;
        public static final int applock_native_icon_camouflage_id = 2131951720;
        public static final int applock_native_info_id = 2131951721;
        public static final int applock_native_intro_id = 2131951722;
        public static final int applock_native_intruder_full_image_id = 2131951723;
        public static final int applock_native_intruder_selfie_id = 2131951724;
        public static final int applock_native_language_id = 2131951725;
        public static final int applock_native_language_id_1_1 = 2131951726;
        public static final int applock_native_language_id_1_2 = 2131951727;
        public static final int applock_native_language_id_2_1 = 2131951728;
        public static final int applock_native_language_id_2_2 = 2131951729;
        public static final int applock_native_list_file_id = 2131951730;
        public static final int applock_native_lock_screen_id = 2131951731;
        public static final int applock_native_lock_type_screen_id = 2131951732;
        public static final int applock_native_recovery_id = 2131951733;
        public static final int applock_native_request_permission_screen_id = 2131951734;
        public static final int applock_native_state_screen_id = 2131951735;
        public static final int applock_native_uninstall_protection_id = 2131951736;
        public static final int applock_reward_ads_id = 2131951737;
        public static final int appname_banner_id = 2131951739;
        public static final int appname_reward_interstitial_ads_id = 2131951740;
        public static final int dutch = 2131951836;
        public static final int email_feedback = 2131951854;
        public static final int english = 2131951855;
        public static final int french = 2131951933;
        public static final int georgian = 2131951938;
        public static final int german = 2131951939;
        public static final int germany = 2131951940;
        public static final int greek = 2131951945;
        public static final int india = 2131951948;
        public static final int indonesia = 2131951949;
        public static final int israel = 2131951950;
        public static final int italy = 2131951951;
        public static final int japan = 2131951953;
        public static final int korea = 2131951954;
        public static final int nederland = 2131952091;
        public static final int phillipin = 2131952108;
        public static final int polish = 2131952109;
        public static final int portugal = 2131952110;
        public static final int resume_app_ads_open_id = 2131952112;
        public static final int romanian = 2131952113;
        public static final int romansh = 2131952114;
        public static final int sounth_african = 2131952129;
        public static final int spain = 2131952130;
        public static final int thailand = 2131952132;
        public static final int title_warning_version = 2131952133;
        public static final int turkish = 2131952286;
        public static final int txt_check_your_internet = 2131952337;
        public static final int txt_content_bad = 2131952351;
        public static final int txt_content_good = 2131952354;
        public static final int txt_des = 2131952371;
        public static final int txt_do_later = 2131952386;
        public static final int txt_goto_store = 2131952428;
        public static final int txt_help_to_improve_us_body = 2131952432;
        public static final int txt_help_to_improve_us_email_subject = 2131952433;
        public static final int txt_loading_ads = 2131952451;
        public static final int txt_maybe_later = 2131952465;
        public static final int txt_no_connection = 2131952480;
        public static final int txt_no_mail_found = 2131952483;
        public static final int txt_rate_us = 2131952538;
        public static final int txt_retry = 2131952548;
        public static final int txt_the_best_rate = 2131952594;
        public static final int txt_title_bad = 2131952601;
        public static final int txt_title_good = 2131952602;
        public static final int txt_title_rate = 2131952609;
        public static final int uae = 2131952669;
        public static final int vietnamese = 2131952677;

        private string() {
        }
    }

    public static final class style {
        public static final int BottomSheetDialogStyle = 2132017477;
        public static final int CustomTextAppearanceTabLayout = 2132017484;
        public static final int CustomTextViewAds = 2132017485;
        public static final int Theme_Ads = 2132017846;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] TemplateView = new int[]{2130969267};
        public static final int TemplateView_gnt_template_type = 0;

        private styleable() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 2132148230;

        private xml() {
        }
    }
}
