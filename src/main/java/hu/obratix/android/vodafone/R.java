package hu.obratix.android.vodafone;

public final class R {
    public R() {}

    public static final class styleable {
        public styleable() {
        }

        public static final int[] LoadingImageView = new int[] {2130771969, 2130771970, 2130771971};
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int[] MenuDrawer = new int[] {2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987};
        public static final int MenuDrawer_mdContentBackground = 0;
        public static final int MenuDrawer_mdMenuBackground = 1;
        public static final int MenuDrawer_mdMenuSize = 2;
        public static final int MenuDrawer_mdActiveIndicator = 3;
        public static final int MenuDrawer_mdDropShadowEnabled = 4;
        public static final int MenuDrawer_mdDropShadowSize = 5;
        public static final int MenuDrawer_mdDropShadowColor = 6;
        public static final int MenuDrawer_mdDropShadow = 7;
        public static final int MenuDrawer_mdTouchBezelSize = 8;
        public static final int MenuDrawer_mdAllowIndicatorAnimation = 9;
        public static final int MenuDrawer_mdMaxAnimationDuration = 10;
        public static final int MenuDrawer_mdSlideDrawable = 11;
        public static final int MenuDrawer_mdDrawerOpenUpContentDescription = 12;
        public static final int MenuDrawer_mdDrawerClosedUpContentDescription = 13;
        public static final int MenuDrawer_mdDrawOverlay = 14;
        public static final int MenuDrawer_mdPosition = 15;
        public static final int[] SignInButton = new int[] {2130771988, 2130771989, 2130771990};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class xml {
        public xml() {
        }

        public static final int analytics = 2131034112;
    }

    public static final class style {
        public style() {
        }

        public static final int Copyright = 2131492864;
        public static final int HeaderButton = 2131492865;
        public static final int Heading1 = 2131492866;
        public static final int ListItemText = 2131492867;
        public static final int ListSeparatorText = 2131492868;
        public static final int RedUnderlinedText = 2131492869;
        public static final int TNPSPopupDialog = 2131492870;
        public static final int TextBlack = 2131492871;
        public static final int Vodafone = 2131492872;
        public static final int Widget = 2131492873;
        public static final int Widget_MenuDrawer = 2131492874;
        public static final int statDialogMessage = 2131492875;
    }

    public static final class string {
        public string() {
        }

        public static final int administration = 2131165201;
        public static final int alert_dlg_nointernet_message = 2131165202;
        public static final int alert_dlg_nointernet_title = 2131165203;
        public static final int alert_push_notification = 2131165204;
        public static final int app_name = 2131165205;
        public static final int back = 2131165206;
        public static final int com_crashlytics_android_build_id = 2131165207;
        public static final int common_google_play_services_enable_button = 2131165184;
        public static final int common_google_play_services_enable_text = 2131165185;
        public static final int common_google_play_services_enable_title = 2131165186;
        public static final int common_google_play_services_install_button = 2131165187;
        public static final int common_google_play_services_install_text = 2131165188;
        public static final int common_google_play_services_install_title = 2131165189;
        public static final int common_google_play_services_notification_ticker = 2131165190;
        public static final int common_google_play_services_unknown_issue = 2131165191;
        public static final int common_google_play_services_unsupported_text = 2131165192;
        public static final int common_google_play_services_update_button = 2131165193;
        public static final int common_google_play_services_update_text = 2131165194;
        public static final int common_google_play_services_update_title = 2131165195;
        public static final int common_google_play_services_updating_text = 2131165196;
        public static final int common_google_play_services_wear_update_text = 2131165197;
        public static final int common_open_on_phone = 2131165198;
        public static final int common_signin_button_text = 2131165199;
        public static final int common_signin_button_text_long = 2131165200;
        public static final int copyright = 2131165208;
        public static final int data_collection_url = 2131165209;
        public static final int digits = 2131165210;
        public static final int exit = 2131165211;
        public static final int hello = 2131165212;
        public static final int info = 2131165213;
        public static final int loading = 2131165214;
        public static final int login = 2131165215;
        public static final int login_fail_message = 2131165216;
        public static final int login_fail_title = 2131165217;
        public static final int login_in_progress = 2131165218;
        public static final int logout = 2131165219;
        public static final int md__drawerClosedIndicatorDesc = 2131165220;
        public static final int md__drawerOpenIndicatorDesc = 2131165221;
        public static final int menu = 2131165222;
        public static final int menu_version_list_header_text = 2131165223;
        public static final int new_password = 2131165224;
        public static final int no = 2131165225;
        public static final int ok = 2131165226;
        public static final int other = 2131165227;
        public static final int password = 2131165228;
        public static final int phone_number = 2131165229;
        public static final int push_notification = 2131165230;
        public static final int register = 2131165231;
        public static final int settings = 2131165232;
        public static final int ssl_error_message = 2131165233;
        public static final int ssl_error_negative_button_text = 2131165234;
        public static final int ssl_error_positive_button_text = 2131165235;
        public static final int ssl_error_title = 2131165236;
        public static final int stat_chk_label = 2131165237;
        public static final int stat_dialog_message = 2131165238;
        public static final int stat_dialog_title = 2131165239;
        public static final int stat_menu_label = 2131165240;
        public static final int tnps_invite_survey_cancel = 2131165241;
        public static final int tnps_survey_invite_accept = 2131165242;
        public static final int tnps_survey_invite_message = 2131165243;
        public static final int to_mainpage = 2131165244;
        public static final int unable_to_communicate_message = 2131165245;
        public static final int unable_to_communicate_title = 2131165246;
        public static final int vodafone_desktop_version = 2131165247;
        public static final int yes = 2131165248;
    }

    public static final class raw {
        public raw() {
        }

        public static final int gtm_analytics = 2131099648;
    }

    public static final class menu {
        public menu() {
        }

        public static final int option = 2131558400;
    }

    public static final class layout {
        public layout() {
        }

        public static final int activity_data_collection = 2130903040;
        public static final int activity_tnpssurvey_invite = 2130903041;
        public static final int footer = 2130903042;
        public static final int fragment_home = 2130903043;
        public static final int fragment_login = 2130903044;
        public static final int fragment_menu = 2130903045;
        public static final int fragment_newmenu = 2130903046;
        public static final int fragment_tariff = 2130903047;
        public static final int haaa = 2130903048;
        public static final int header = 2130903049;
        public static final int home = 2130903050;
        public static final int horizontal_scroll = 2130903051;
        public static final int listitem_newmenu_back = 2130903052;
        public static final int listitem_newmenu_menuitem = 2130903053;
        public static final int listitem_newmenu_separator = 2130903054;
        public static final int listitem_newmenu_submenu = 2130903055;
        public static final int login = 2130903056;
        public static final int main = 2130903057;
        public static final int menu = 2130903058;
        public static final int menu_list_item = 2130903059;
        public static final int menu_list_item_logout = 2130903060;
        public static final int menu_list_item_separator = 2130903061;
        public static final int menu_list_item_stat = 2130903062;
        public static final int menu_new = 2130903063;
        public static final int menu_version_list = 2130903064;
        public static final int menu_version_list_item = 2130903065;
        public static final int my_webview = 2130903066;
        public static final int promo_screen = 2130903067;
        public static final int separated_list_footer = 2130903068;
        public static final int separated_list_header = 2130903069;
        public static final int start_menu = 2130903070;
        public static final int start_menu_list_header = 2130903071;
        public static final int survey = 2130903072;
        public static final int tariff_listitem = 2130903073;
        public static final int tnps_survey_invite = 2130903074;
        public static final int user_preference = 2130903075;
    }

    public static final class integer {
        public integer() {
        }

        public static final int google_play_services_version = 2131427328;
    }

    public static final class id {
        public id() {
        }

        public static final int adjust_height = 2131361800;
        public static final int adjust_width = 2131361801;
        public static final int auto = 2131361812;
        public static final int backImage = 2131361865;
        public static final int blankVodaLogo = 2131361852;
        public static final int bottom = 2131361803;
        public static final int btnBack = 2131361850;
        public static final int btnBackLabel = 2131361851;
        public static final int btnBackLayer = 2131361849;
        public static final int btnMenu = 2131361855;
        public static final int btnMenuLabel = 2131361854;
        public static final int btnMenuLayer = 2131361853;
        public static final int btnTNPSSurveyInviteAccept = 2131361819;
        public static final int btnTNPSSurveyInviteCancel = 2131361818;
        public static final int buttonLogin = 2131361870;
        public static final int buttonLogout = 2131361894;
        public static final int buttonNewPassword = 2131361872;
        public static final int buttonRegister = 2131361871;
        public static final int buttonStat = 2131361895;
        public static final int closeInvite = 2131361907;
        public static final int dark = 2131361813;
        public static final int editTextLogin = 2131361868;
        public static final int editTextPassword = 2131361869;
        public static final int end = 2131361804;
        public static final int footer = 2131361820;
        public static final int framgent_frame = 2131361878;
        public static final int headerLayout = 2131361836;
        public static final int headerLine = 2131361848;
        public static final int headerPlaceholder = 2131361874;
        public static final int headerRedLayer = 2131361837;
        public static final int headerRedLayer2 = 2131361838;
        public static final int headerText = 2131361896;
        public static final int icon_only = 2131361809;
        public static final int imageView1 = 2131361889;
        public static final int inviteText = 2131361906;
        public static final int left = 2131361805;
        public static final int light = 2131361814;
        public static final int linearLayout1 = 2131361867;
        public static final int list = 2131361890;
        public static final int listView = 2131361897;
        public static final int list_header_footer = 2131361899;
        public static final int list_header_title = 2131361900;
        public static final int llTNPSSurveyInviteButtons = 2131361817;
        public static final int loaderWebView = 2131361861;
        public static final int loaderWrapper = 2131361825;
        public static final int loginTitleLayout = 2131361839;
        public static final int loginTitleTv = 2131361840;
        public static final int logoAndOthersContainer = 2131361875;
        public static final int logout = 2131361909;
        public static final int mainFrameLayout = 2131361873;
        public static final int mdActiveViewPosition = 2131361792;
        public static final int mdContent = 2131361793;
        public static final int mdMenu = 2131361794;
        public static final int md__content = 2131361795;
        public static final int md__drawer = 2131361796;
        public static final int md__menu = 2131361797;
        public static final int md__translationX = 2131361798;
        public static final int md__translationY = 2131361799;
        public static final int menu = 2131361888;
        public static final int menu1_image = 2131361828;
        public static final int menu1_layout = 2131361827;
        public static final int menu2_image = 2131361831;
        public static final int menu2_layout = 2131361830;
        public static final int menu3_image = 2131361834;
        public static final int menu3_layout = 2131361833;
        public static final int menuItem_icon = 2131361864;
        public static final int menuItem_label = 2131361862;
        public static final int menuTextHelp = 2131361832;
        public static final int menuTextLogout = 2131361835;
        public static final int menuTextSettings = 2131361829;
        public static final int menu_icon = 2131361893;
        public static final int menu_layout = 2131361891;
        public static final int menu_list = 2131361826;
        public static final int menu_parent = 2131361863;
        public static final int menu_title = 2131361892;
        public static final int menu_toggle = 2131361842;
        public static final int moveupLayout = 2131361883;
        public static final int myWebViewWrapper = 2131361823;
        public static final int name = 2131361898;
        public static final int nameText = 2131361903;
        public static final int none = 2131361802;
        public static final int numberText = 2131361904;
        public static final int promoScreen = 2131361879;
        public static final int push_notification = 2131361910;
        public static final int redLayer = 2131361885;
        public static final int redLayerWrapper = 2131361884;
        public static final int right = 2131361806;
        public static final int scrollView1 = 2131361866;
        public static final int splashBg = 2131361857;
        public static final int standard = 2131361810;
        public static final int start = 2131361807;
        public static final int start_menu = 2131361901;
        public static final int tariffArrow = 2131361847;
        public static final int tariffArrowLayout = 2131361846;
        public static final int tariffLayout = 2131361843;
        public static final int tariffListLayout = 2131361880;
        public static final int tariffListView = 2131361881;
        public static final int tariffLoaderWrapper = 2131361882;
        public static final int tariffText = 2131361844;
        public static final int textView1 = 2131361821;
        public static final int textView2 = 2131361822;
        public static final int tnpsSurveyInvite = 2131361905;
        public static final int top = 2131361808;
        public static final int tvTNPSSurveyInvite = 2131361816;
        public static final int userDataLayout = 2131361877;
        public static final int userNameText = 2131361845;
        public static final int versionLabel = 2131361886;
        public static final int vodaLogo = 2131361859;
        public static final int vodaLogoLayout = 2131361858;
        public static final int vodaLogoReal = 2131361841;
        public static final int vodaLogoRealContainer = 2131361876;
        public static final int vodafonePowerToYou = 2131361860;
        public static final int webView = 2131361902;
        public static final int webViewDataCollection = 2131361815;
        public static final int webViewHome = 2131361856;
        public static final int webViewLogin = 2131361824;
        public static final int webViewNewApp = 2131361887;
        public static final int webViewPreloader = 2131361908;
        public static final int wide = 2131361811;
    }

    public static final class drawable {
        public drawable() {
        }

        public static final int anim = 2130837504;
        public static final int back_white = 2130837505;
        public static final int back_white_right = 2130837506;
        public static final int bar_graph = 2130837507;
        public static final int bg = 2130837508;
        public static final int boxes = 2130837509;
        public static final int btn_tnps_accept = 2130837510;
        public static final int btn_tnps_cancel = 2130837511;
        public static final int button_back = 2130837512;
        public static final int button_back_bg = 2130837513;
        public static final int button_back_bg_pressed = 2130837514;
        public static final int button_gray = 2130837515;
        public static final int button_gray_off = 2130837516;
        public static final int button_gray_on = 2130837517;
        public static final int button_login = 2130837518;
        public static final int button_login_bg = 2130837519;
        public static final int button_login_bg_pressed = 2130837520;
        public static final int button_logout = 2130837521;
        public static final int button_logout_bg = 2130837522;
        public static final int button_logout_bg_pressed = 2130837523;
        public static final int button_menu = 2130837524;
        public static final int button_menu_bg = 2130837525;
        public static final int button_menu_bg_pressed = 2130837526;
        public static final int cart = 2130837527;
        public static final int common_full_open_on_phone = 2130837528;
        public static final int common_google_signin_btn_icon_dark = 2130837529;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837530;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837531;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837532;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837533;
        public static final int common_google_signin_btn_icon_light = 2130837534;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837535;
        public static final int common_google_signin_btn_icon_light_focused = 2130837536;
        public static final int common_google_signin_btn_icon_light_normal = 2130837537;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837538;
        public static final int common_google_signin_btn_text_dark = 2130837539;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837540;
        public static final int common_google_signin_btn_text_dark_focused = 2130837541;
        public static final int common_google_signin_btn_text_dark_normal = 2130837542;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837543;
        public static final int common_google_signin_btn_text_light = 2130837544;
        public static final int common_google_signin_btn_text_light_disabled = 2130837545;
        public static final int common_google_signin_btn_text_light_focused = 2130837546;
        public static final int common_google_signin_btn_text_light_normal = 2130837547;
        public static final int common_google_signin_btn_text_light_pressed = 2130837548;
        public static final int divider = 2130837549;
        public static final int document = 2130837550;
        public static final int dollarsign = 2130837551;
        public static final int dotted_line = 2130837552;
        public static final int dotted_line_horizontal = 2130837553;
        public static final int down_white = 2130837554;
        public static final int edittext_color = 2130837555;
        public static final int fading_edge = 2130837556;
        public static final int footer_bg = 2130837557;
        public static final int gear = 2130837558;
        public static final int header_bg = 2130837559;
        public static final int ic_back = 2130837560;
        public static final int ic_back_v3 = 2130837561;
        public static final int ic_balance = 2130837562;
        public static final int ic_bills = 2130837563;
        public static final int ic_close = 2130837564;
        public static final int ic_current_offers = 2130837565;
        public static final int ic_device_offers = 2130837566;
        public static final int ic_faq = 2130837567;
        public static final int ic_header_logo = 2130837568;
        public static final int ic_help = 2130837569;
        public static final int ic_internet_tariffs = 2130837570;
        public static final int ic_launcher = 2130837571;
        public static final int ic_letoltheto_marketing = 2130837572;
        public static final int ic_logo = 2130837573;
        public static final int ic_logout = 2130837574;
        public static final int ic_menu = 2130837575;
        public static final int ic_menu_logout = 2130837576;
        public static final int ic_menu_v3 = 2130837577;
        public static final int ic_mobile_tariffs = 2130837578;
        public static final int ic_netinfo2 = 2130837579;
        public static final int ic_pay_by_device = 2130837580;
        public static final int ic_personal_settings = 2130837581;
        public static final int ic_postpaid_settings = 2130837582;
        public static final int ic_settings = 2130837583;
        public static final int input_bg = 2130837584;
        public static final int input_bg_phone = 2130837585;
        public static final int list_header = 2130837586;
        public static final int list_header_bg = 2130837587;
        public static final int listbg = 2130837588;
        public static final int listbg_new = 2130837589;
        public static final int menu_divider = 2130837590;
        public static final int menu_list_item_even = 2130837591;
        public static final int menu_list_item_odd = 2130837592;
        public static final int menu_white = 2130837593;
        public static final int p1 = 2130837594;
        public static final int p10 = 2130837595;
        public static final int p11 = 2130837596;
        public static final int p12 = 2130837597;
        public static final int p2 = 2130837598;
        public static final int p3 = 2130837599;
        public static final int p4 = 2130837600;
        public static final int p5 = 2130837601;
        public static final int p6 = 2130837602;
        public static final int p7 = 2130837603;
        public static final int p8 = 2130837604;
        public static final int p9 = 2130837605;
        public static final int person = 2130837606;
        public static final int pie_graph = 2130837607;
        public static final int power = 2130837608;
        public static final int preloader = 2130837609;
        public static final int progress = 2130837610;
        public static final int progress_1 = 2130837611;
        public static final int progress_2 = 2130837612;
        public static final int progress_indeterminate_horizontal = 2130837613;
        public static final int promo = 2130837614;
        public static final int question_mark = 2130837615;
        public static final int rectangle = 2130837616;
        public static final int rectangle_top = 2130837617;
        public static final int red_shit = 2130837618;
        public static final int scrollbar = 2130837619;
        public static final int selector_menu_list_item = 2130837620;
        public static final int star = 2130837621;
        public static final int tnps_invite_popup_background = 2130837622;
        public static final int up_white = 2130837623;
        public static final int voda_logo = 2130837624;
        public static final int vodafone_power_to_you = 2130837625;
    }

    public static final class dimen {
        public dimen() {
        }

        public static final int activity_horizontal_margin = 2131296256;
        public static final int activity_vertical_margin = 2131296257;
        public static final int red_layer_radius = 2131296258;
    }

    public static final class color {
        public color() {
        }

        public static final int black = 2131230720;
        public static final int blue = 2131230721;
        public static final int common_google_signin_btn_text_dark = 2131230740;
        public static final int common_google_signin_btn_text_dark_default = 2131230729;
        public static final int common_google_signin_btn_text_dark_disabled = 2131230730;
        public static final int common_google_signin_btn_text_dark_focused = 2131230731;
        public static final int common_google_signin_btn_text_dark_pressed = 2131230732;
        public static final int common_google_signin_btn_text_light = 2131230741;
        public static final int common_google_signin_btn_text_light_default = 2131230733;
        public static final int common_google_signin_btn_text_light_disabled = 2131230734;
        public static final int common_google_signin_btn_text_light_focused = 2131230735;
        public static final int common_google_signin_btn_text_light_pressed = 2131230736;
        public static final int dark_gray = 2131230722;
        public static final int dark_red = 2131230737;
        public static final int lgrey = 2131230738;
        public static final int light_gray = 2131230723;
        public static final int md__defaultBackground = 2131230739;
        public static final int rectange = 2131230724;
        public static final int red = 2131230725;
        public static final int separator_gray = 2131230726;
        public static final int transparent = 2131230727;
        public static final int white = 2131230728;
    }

    public static final class attr {
        public attr() {
        }

        public static final int buttonSize = 2130771988;
        public static final int circleCrop = 2130771971;
        public static final int colorScheme = 2130771989;
        public static final int imageAspectRatio = 2130771970;
        public static final int imageAspectRatioAdjust = 2130771969;
        public static final int mdActiveIndicator = 2130771975;
        public static final int mdAllowIndicatorAnimation = 2130771981;
        public static final int mdContentBackground = 2130771972;
        public static final int mdDrawOverlay = 2130771986;
        public static final int mdDrawerClosedUpContentDescription = 2130771985;
        public static final int mdDrawerOpenUpContentDescription = 2130771984;
        public static final int mdDropShadow = 2130771979;
        public static final int mdDropShadowColor = 2130771978;
        public static final int mdDropShadowEnabled = 2130771976;
        public static final int mdDropShadowSize = 2130771977;
        public static final int mdMaxAnimationDuration = 2130771982;
        public static final int mdMenuBackground = 2130771973;
        public static final int mdMenuSize = 2130771974;
        public static final int mdPosition = 2130771987;
        public static final int mdSlideDrawable = 2130771983;
        public static final int mdTouchBezelSize = 2130771980;
        public static final int menuDrawerStyle = 2130771968;
        public static final int scopeUris = 2130771990;
    }

    public static final class anim {
        public anim() {
        }

        public static final int alpha_down = 2130968576;
        public static final int init = 2130968577;
        public static final int move_logo_to_center = 2130968578;
        public static final int move_logo_to_right = 2130968579;
        public static final int move_logo_up = 2130968580;
        public static final int move_real_logo_to_right = 2130968581;
        public static final int move_redlayer_to_center = 2130968582;
        public static final int notification_hide = 2130968583;
        public static final int notification_show = 2130968584;
        public static final int rotate_loop = 2130968585;
        public static final int scale_logo = 2130968586;
        public static final int slide_right = 2130968587;
        public static final int slide_up = 2130968588;
        public static final int splash_bg_alpha = 2130968589;
        public static final int tariff_slide_down_anim = 2130968590;
        public static final int tariff_slide_up_anim = 2130968591;
        public static final int translate_header_red_layer = 2130968592;
        public static final int translate_logo = 2130968593;
        public static final int translate_real_logo = 2130968594;
    }
}
