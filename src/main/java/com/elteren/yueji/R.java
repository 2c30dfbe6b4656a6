package com.elteren.yueji;

public final class R {
    private R() {}

    public static final class anim {
        public static int page_return_enter = 2130771994;
        public static int page_return_exit = 2130771995;

        private anim() {}
    }

    public static final class bool {
        public static int launch_light_system_bars = 2130968578;

        private bool() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034174;
        public static int ic_launcher_blue_white_background = 2131034175;
        public static int ic_launcher_mist_rose_background = 2131034176;
        public static int ic_launcher_sage_apricot_background = 2131034177;
        public static int launch_surface = 2131034178;

        private color() {}
    }

    public static final class drawable {
        public static int auth_autofill_highlight = 2131165263;
        public static int auth_cat_books = 2131165264;
        public static int brand_mark = 2131165277;
        public static int ic_app = 2131165307;
        public static int ic_auth_gift = 2131165308;
        public static int ic_data_backup = 2131165309;
        public static int ic_data_import = 2131165310;
        public static int ic_data_restore = 2131165311;
        public static int ic_profile_edit = 2131165312;
        public static int ic_type_book = 2131165313;
        public static int ic_type_bookmark = 2131165314;
        public static int ic_type_clapperboard = 2131165315;
        public static int ic_type_film = 2131165316;
        public static int ic_type_game = 2131165317;
        public static int ic_type_headphones = 2131165318;
        public static int ic_type_microphone = 2131165319;
        public static int ic_type_screen = 2131165320;
        public static int ic_type_star = 2131165321;
        public static int ic_type_theater = 2131165322;
        public static int ic_type_ticket = 2131165323;
        public static int ic_type_tv_series = 2131165324;
        public static int ic_type_web = 2131165325;
        public static int ic_ui_annual_high_score = 2131165326;
        public static int ic_ui_annual_rewatch = 2131165327;
        public static int ic_ui_app_icon = 2131165328;
        public static int ic_ui_camera = 2131165329;
        public static int ic_ui_check = 2131165330;
        public static int ic_ui_custom_list = 2131165331;
        public static int ic_ui_delete = 2131165332;
        public static int ic_ui_favorite_actor = 2131165333;
        public static int ic_ui_favorite_author = 2131165334;
        public static int ic_ui_favorite_lead_voice = 2131165335;
        public static int ic_ui_feedback = 2131165336;
        public static int ic_ui_gallery = 2131165337;
        public static int ic_ui_onboarding = 2131165338;
        public static int ic_ui_save = 2131165339;
        public static int ic_ui_share = 2131165340;
        public static int ic_ui_update = 2131165341;
        public static int launch_background = 2131165342;
        public static int launch_background_dark = 2131165343;
        public static int launch_brand = 2131165344;
        public static int launch_copy = 2131165345;
        public static int launch_icon = 2131165346;
        public static int launch_icon_dark = 2131165347;
        public static int launch_window_background = 2131165348;
        public static int launch_window_icon = 2131165349;

        private drawable() {}
    }

    public static final class integer {
        public static int page_return_duration = 2131296261;

        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_blue_white = 2131492865;
        public static int ic_launcher_blue_white_foreground = 2131492866;
        public static int ic_launcher_foreground = 2131492867;
        public static int ic_launcher_mist_rose = 2131492868;
        public static int ic_launcher_mist_rose_foreground = 2131492869;
        public static int ic_launcher_round = 2131492870;
        public static int ic_launcher_sage_apricot = 2131492871;
        public static int ic_launcher_sage_apricot_foreground = 2131492872;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558431;

        private string() {}
    }

    public static final class style {
        public static int YuejiAuthTheme = 2131624286;
        public static int YuejiDialogReturnAnimations = 2131624287;
        public static int YuejiLaunchTheme = 2131624288;
        public static int YuejiLaunchThemeDark = 2131624289;
        public static int YuejiNavigationAnimations = 2131624290;
        public static int YuejiTheme = 2131624291;
        public static int YuejiThemeBlackberryCream = 2131624292;
        public static int YuejiThemeBlueRose = 2131624293;
        public static int YuejiThemeCityRain = 2131624294;
        public static int YuejiThemeDark = 2131624295;
        public static int YuejiThemeRiverCloud = 2131624296;
        public static int YuejiThemeSpringPeach = 2131624297;

        private style() {}
    }

    public static final class xml {
        public static int ocr_camera_paths = 2131755008;

        private xml() {}
    }
}
