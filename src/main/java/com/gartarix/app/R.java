package com.gartarix.app;

public final class R {
    private R() {}

    public static final class color {
        public static int button_text_tint = 2131034153;
        public static int control_icon_tint = 2131034156;
        public static int nav_icon_tint = 2131034179;
        public static int tvar_dark_text = 2131034204;
        public static int tvar_muted = 2131034205;
        public static int tvar_primary = 2131034206;
        public static int tvar_text = 2131034207;

        private color() {}
    }

    public static final class drawable {
        public static int banner_logo_tvar = 2131165263;
        public static int bg_accent_bar = 2131165264;
        public static int bg_action_button = 2131165265;
        public static int bg_app = 2131165266;
        public static int bg_category_chip = 2131165267;
        public static int bg_category_chip_active = 2131165268;
        public static int bg_channel_card = 2131165269;
        public static int bg_featured_channel = 2131165270;
        public static int bg_home_banner = 2131165271;
        public static int bg_icon_transparent = 2131165272;
        public static int bg_live_button = 2131165273;
        public static int bg_live_focus_button = 2131165274;
        public static int bg_movie_poster_card = 2131165275;
        public static int bg_nav_item = 2131165276;
        public static int bg_player_bottom = 2131165277;
        public static int bg_player_frame = 2131165278;
        public static int bg_player_top = 2131165279;
        public static int bg_tvar_dialog = 2131165280;
        public static int bg_welcome_overlay = 2131165281;
        public static int ic_back = 2131165290;
        public static int ic_favorite = 2131165297;
        public static int ic_favorite_filled = 2131165298;
        public static int ic_home = 2131165299;
        public static int ic_home_filled = 2131165300;
        public static int ic_lists = 2131165301;
        public static int ic_next = 2131165302;
        public static int ic_pause = 2131165303;
        public static int ic_play = 2131165304;
        public static int ic_play_circle = 2131165305;
        public static int ic_prev = 2131165306;
        public static int ic_search = 2131165307;
        public static int ic_star = 2131165308;
        public static int ic_star_filled = 2131165309;
        public static int ic_tv = 2131165310;
        public static int ic_tv_filled = 2131165311;
        public static int ic_volume = 2131165312;
        public static int ic_volume_off = 2131165313;
        public static int logo_color = 2131165314;
        public static int logo_tvar_white = 2131165315;
        public static int placeholder = 2131165329;
        public static int tvar_play = 2131165333;

        private drawable() {}
    }

    public static final class id {
        public static int actionButton = 2131230759;
        public static int activeMark = 2131230778;
        public static int analysisCancel = 2131230783;
        public static int analysisPercent = 2131230784;
        public static int analysisProgress = 2131230785;
        public static int analysisStatus = 2131230786;
        public static int analysisTitle = 2131230787;
        public static int analyzeAgainButton = 2131230788;
        public static int analyzeChoiceMessage = 2131230789;
        public static int analyzeChoiceTitle = 2131230790;
        public static int appMark = 2131230791;
        public static int bottomOverlay = 2131230796;
        public static int categoryRow = 2131230798;
        public static int categoryScroll = 2131230799;
        public static int channelDrawer = 2131230801;
        public static int channelDrawerHint = 2131230802;
        public static int channelDrawerRecycler = 2131230803;
        public static int channelDrawerTitle = 2131230804;
        public static int channelGuideButton = 2131230805;
        public static int channelLogo = 2131230806;
        public static int channelMeta = 2131230807;
        public static int channelName = 2131230808;
        public static int channelRecycler = 2131230809;
        public static int dialogButtonRow = 2131230820;
        public static int dialogCancel = 2131230821;
        public static int dialogMessage = 2131230822;
        public static int dialogOk = 2131230823;
        public static int dialogTitle = 2131230824;
        public static int editListCancelButton = 2131230827;
        public static int editListNameInput = 2131230828;
        public static int editListSaveButton = 2131230829;
        public static int emptyMessage = 2131230832;
        public static int enterButton = 2131230834;
        public static int errorText = 2131230835;
        public static int favoriteButton = 2131230838;
        public static int goLiveButton = 2131230842;
        public static int headerLogo = 2131230844;
        public static int homeBannerCard = 2131230848;
        public static int homeBannerImage = 2131230849;
        public static int homeBannerLoader = 2131230850;
        public static int homeBannerLoaderContainer = 2131230851;
        public static int homeBannerRow = 2131230852;
        public static int homeBannerScroller = 2131230853;
        public static int homeBannerShade = 2131230854;
        public static int homeBannerSubtitle = 2131230855;
        public static int homeBannerTextContainer = 2131230856;
        public static int homeBannerTitle = 2131230857;
        public static int homeContent = 2131230858;
        public static int homeHeaderContainer = 2131230859;
        public static int homeHeaderLogo = 2131230860;
        public static int homeHeaderSubtitle = 2131230861;
        public static int homeHeaderTitle = 2131230862;
        public static int homeRows = 2131230863;
        public static int homeScroll = 2131230864;
        public static int listCount = 2131230874;
        public static int listTitle = 2131230876;
        public static int listUrl = 2131230877;
        public static int listUrlInput = 2131230878;
        public static int loadButton = 2131230880;
        public static int loadCancelButton = 2131230881;
        public static int mainLoader = 2131230882;
        public static int movieBottomOverlay = 2131230885;
        public static int movieCurrentTime = 2131230886;
        public static int movieDuration = 2131230887;
        public static int movieErrorText = 2131230888;
        public static int movieLoader = 2131230889;
        public static int moviePlayPauseButton = 2131230890;
        public static int moviePlayerDescription = 2131230891;
        public static int moviePlayerDuration = 2131230892;
        public static int moviePlayerTitle = 2131230893;
        public static int moviePoster = 2131230894;
        public static int moviePosterFrame = 2131230895;
        public static int movieProgressBar = 2131230896;
        public static int movieSurface = 2131230897;
        public static int movieTitle = 2131230898;
        public static int movieTopOverlay = 2131230899;
        public static int movieTotalTime = 2131230900;
        public static int muteButton = 2131230902;
        public static int navFavorites = 2131230903;
        public static int navGroup = 2131230904;
        public static int navHome = 2131230905;
        public static int navLists = 2131230906;
        public static int navSearch = 2131230907;
        public static int navTv = 2131230908;
        public static int playPauseButton = 2131230918;
        public static int playerLoader = 2131230919;
        public static int playerTitle = 2131230920;
        public static int progressBar = 2131230921;
        public static int radioBackdrop = 2131230925;
        public static int saveListCheck = 2131230929;
        public static int searchButton = 2131230934;
        public static int searchCancelButton = 2131230935;
        public static int searchInput = 2131230936;
        public static int sectionActionRow = 2131230947;
        public static int sectionTitle = 2131230948;
        public static int sideChannelTitle = 2131230954;
        public static int sidebar = 2131230955;
        public static int splashVideo = 2131230958;
        public static int subtitleText = 2131230965;
        public static int timeText = 2131230985;
        public static int titleText = 2131230988;
        public static int topOverlay = 2131230991;
        public static int tvarLoader = 2131230993;
        public static int tvarLoaderSpinner = 2131230994;
        public static int tvarLoaderText = 2131230995;
        public static int useCachedButton = 2131230999;
        public static int videoSurface = 2131231001;
        public static int welcomeBackground = 2131231007;
        public static int welcomeContent = 2131231008;
        public static int welcomeDescription = 2131231009;
        public static int welcomeLoader = 2131231010;
        public static int welcomeTitle = 2131231011;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_movie_player = 2131427357;
        public static int activity_player = 2131427358;
        public static int activity_splash = 2131427359;
        public static int activity_welcome = 2131427360;
        public static int dialog_analysis_progress = 2131427362;
        public static int dialog_analyze_choice = 2131427363;
        public static int dialog_edit_list_name = 2131427364;
        public static int dialog_load_list = 2131427365;
        public static int dialog_search = 2131427366;
        public static int dialog_tvar_confirm = 2131427367;
        public static int item_channel = 2131427370;
        public static int item_home_banner = 2131427371;
        public static int item_movie_poster = 2131427372;
        public static int item_player_side_channel = 2131427373;
        public static int item_saved_list = 2131427374;
        public static int view_tvar_loader = 2131427385;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class raw {
        public static int splash = 2131558400;

        private raw() {}
    }

    public static final class string {
        public static int Descripcion = 2131623936;
        public static int app_name = 2131623965;
        public static int load_m3u = 2131623982;

        private string() {}
    }

    public static final class style {
        public static int Theme_TVAR = 2131689738;
        public static int Tvar_NavButton = 2131689748;

        private style() {}
    }
}
