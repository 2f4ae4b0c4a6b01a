package net.talterel.sdk.view;

public final class R {
    public static final class anim {
        public static final int talterel_activity_close_enter = 2130968576;
        public static final int talterel_activity_close_exit = 2130968577;
        public static final int talterel_activity_open_enter = 2130968578;
        public static final int talterel_activity_open_exit = 2130968579;
    }

    public static final class color {
        public static final int talterel_background_color = 2131099667;
        public static final int talterel_button_text_color = 2131099670;
        public static final int talterel_header_footer_text_color = 2131099671;
        public static final int talterel_selected_color = 2131099668;
        public static final int talterel_text_color = 2131099669;
    }

    public static final class drawable {
        public static final int talterel_arrow_down = 2130837504;
        public static final int talterel_arrow_up = 2130837505;
        public static final int talterel_background = 2130837506;
        public static final int talterel_blank_icon = 2130837507;
        public static final int talterel_detail_close_button = 2130837508;
        public static final int talterel_icon = 2130837509;
        public static final int talterel_install_button = 2130837510;
        public static final int talterel_installed_button = 2130837511;
        public static final int talterel_list_item = 2130837512;
        public static final int talterel_money = 2130837513;
        public static final int talterel_point = 2130837514;
        public static final int talterel_selected_background = 2130837515;
    }

    public static final class id {
        public static final int talterel_detail_view_appIcon = 2131427335;
        public static final int talterel_detail_view_appName = 2131427336;
        public static final int talterel_detail_view_arrow_down = 2131427342;
        public static final int talterel_detail_view_arrow_up = 2131427341;
        public static final int talterel_detail_view_category = 2131427338;
        public static final int talterel_detail_view_close_button = 2131427352;
        public static final int talterel_detail_view_conversionEditText = 2131427347;
        public static final int talterel_detail_view_conversion_title_label = 2131427346;
        public static final int talterel_detail_view_descriptionEditText = 2131427349;
        public static final int talterel_detail_view_description_title_label = 2131427348;
        public static final int talterel_detail_view_detailEditText = 2131427351;
        public static final int talterel_detail_view_detail_title_label = 2131427350;
        public static final int talterel_detail_view_install_button = 2131427339;
        public static final int talterel_detail_view_marketName = 2131427337;
        public static final int talterel_detail_view_point = 2131427345;
        public static final int talterel_detail_view_point_imageView = 2131427344;
        public static final int talterel_detail_view_price = 2131427343;
        public static final int talterel_detail_view_price_imageView = 2131427340;
        public static final int talterel_list_view = 2131427359;
        public static final int talterel_list_view_FooterTextView = 2131427354;
        public static final int talterel_list_view_HeaderTextView = 2131427357;
        public static final int talterel_list_view_appIcon = 2131427360;
        public static final int talterel_list_view_appName = 2131427361;
        public static final int talterel_list_view_arrow_down = 2131427366;
        public static final int talterel_list_view_arrow_up = 2131427365;
        public static final int talterel_list_view_description = 2131427362;
        public static final int talterel_list_view_footer = 2131427353;
        public static final int talterel_list_view_footer_progressbar = 2131427355;
        public static final int talterel_list_view_header = 2131427356;
        public static final int talterel_list_view_header_progressbar = 2131427358;
        public static final int talterel_list_view_install_button = 2131427367;
        public static final int talterel_list_view_price = 2131427364;
        public static final int talterel_list_view_price_icon = 2131427363;
    }

    public static final class layout {
        public static final int talterel_view_detail = 2130903040;
        public static final int talterel_view_footer = 2130903041;
        public static final int talterel_view_header = 2130903042;
        public static final int talterel_view_list = 2130903043;
    }

    public static final class string {
        public static final int talterel_activity_animation_duration = 2131165234;
        public static final int talterel_appname = 2131165217;
        public static final int talterel_detail_view_close_button = 2131165233;
        public static final int talterel_detail_view_conversion_title_label = 2131165230;
        public static final int talterel_detail_view_description_title_label = 2131165231;
        public static final int talterel_detail_view_detail_title_label = 2131165232;
        public static final int talterel_list_view_error_dialog_msg_init_network = 2131165227;
        public static final int talterel_list_view_error_dialog_msg_network = 2131165228;
        public static final int talterel_list_view_error_dialog_msg_security = 2131165229;
        public static final int talterel_list_view_error_dialog_title = 2131165226;
        public static final int talterel_list_view_footer_text_view = 2131165219;
        public static final int talterel_list_view_footer_text_view_no_data = 2131165220;
        public static final int talterel_list_view_header_text_view = 2131165218;
        public static final int talterel_list_view_install_button = 2131165224;
        public static final int talterel_list_view_installed_button = 2131165225;
        public static final int talterel_list_view_point_text_view = 2131165223;
        public static final int talterel_list_view_price_text_view = 2131165221;
        public static final int talterel_list_view_price_text_view_free = 2131165222;
    }

    public static final class style {
        public static final int talterel_Animation = 2131296256;
        public static final int talterel_Animation_UpDownActivity = 2131296257;
        public static final int talterel_updown_theme = 2131296258;
    }
}
