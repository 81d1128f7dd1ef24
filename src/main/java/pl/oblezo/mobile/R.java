package pl.oblezo.mobile;

public final class R {

    public static final class color {
        public static int blue_600 = 2131034145;
        public static int blue_700 = 2131034146;
        public static int blue_800 = 2131034147;
        public static int ic_launcher_background = 2131034221;
        public static int nav_dark = 2131034876;
        public static int status_dark = 2131034893;
        public static int white = 2131034902;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_bottom_menu = 2131165306;
        public static int bg_bottom_menu_item = 2131165307;
        public static int bg_bottom_menu_item_active = 2131165308;
        public static int bg_coffee_circle = 2131165309;
        public static int bg_support_button = 2131165310;
        public static int header_dwl = 2131165345;
        public static int header_dwl_full = 2131165346;
        public static int ic_add_location = 2131165347;
        public static int ic_add_road = 2131165348;
        public static int ic_coffee = 2131165358;
        public static int ic_group = 2131165359;
        public static int ic_home = 2131165360;
        public static int ic_launcher_background = 2131165362;
        public static int ic_launcher_foreground = 2131165363;
        public static int ic_login = 2131165364;
        public static int ic_logout = 2131165365;
        public static int ic_map = 2131165369;
        public static int ic_menu_dodaj_miejsce = 2131165370;
        public static int ic_menu_dodaj_pojazd = 2131165371;
        public static int ic_menu_home = 2131165372;
        public static int ic_menu_konto = 2131165373;
        public static int ic_menu_kumple = 2131165374;
        public static int ic_menu_login = 2131165375;
        public static int ic_menu_logout = 2131165376;
        public static int ic_menu_miejsca = 2131165377;
        public static int ic_menu_moje_pojazdy = 2131165378;
        public static int ic_menu_moje_slady = 2131165379;
        public static int ic_menu_odznaki = 2131165380;
        public static int ic_menu_qr = 2131165381;
        public static int ic_menu_register = 2131165382;
        public static int ic_menu_wesprzyj = 2131165383;
        public static int ic_military_tech = 2131165384;
        public static int ic_person = 2131165389;
        public static int ic_person_add = 2131165390;
        public static int ic_place = 2131165391;
        public static int ic_qr_code_scanner = 2131165392;
        public static int ic_route = 2131165393;
        public static int ic_two_wheeler = 2131165395;
        public static int logo_dwl = 2131165397;

        private drawable() {
        }
    }

    public static final class id {
        public static int barcode_scanner = 2131230803;
        public static int bottomMenuContainer = 2131230810;
        public static int bottomMenuScroll = 2131230811;
        public static int headerBanner = 2131230909;
        public static int menu_dodaj_miejsce = 2131230967;
        public static int menu_dodaj_pojazd = 2131230968;
        public static int menu_konto = 2131230969;
        public static int menu_kumple = 2131230970;
        public static int menu_login = 2131230971;
        public static int menu_logout = 2131230972;
        public static int menu_miejsca = 2131230973;
        public static int menu_moje_pojazdy = 2131230974;
        public static int menu_moje_slady = 2131230975;
        public static int menu_moje_trasy = 2131230976;
        public static int menu_odznaki = 2131230977;
        public static int menu_register = 2131230978;
        public static int menu_scan_qr = 2131230979;
        public static int menu_start = 2131230980;
        public static int navDodajMiejsce = 2131231015;
        public static int navDodajPojazd = 2131231016;
        public static int navHome = 2131231017;
        public static int navKonto = 2131231018;
        public static int navKumple = 2131231019;
        public static int navLogin = 2131231020;
        public static int navLogout = 2131231021;
        public static int navMiejsca = 2131231022;
        public static int navMojePojazdy = 2131231023;
        public static int navMojeSlady = 2131231024;
        public static int navOdznaki = 2131231025;
        public static int navRegister = 2131231026;
        public static int navScanQr = 2131231027;
        public static int navWesprzyj = 2131231028;
        public static int progressBar = 2131231076;
        public static int webView = 2131231206;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_scanner = 2131427357;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_guest = 2131558400;
        public static int menu_user = 2131558401;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;
        public static int ic_launcher_round = 2131623940;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int gcm_defaultSenderId = 2131820617;
        public static int google_api_key = 2131820618;
        public static int google_app_id = 2131820619;
        public static int google_crash_reporting_api_key = 2131820620;
        public static int google_storage_bucket = 2131820621;
        public static int project_id = 2131820739;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_MyApplication = 2131886200;
        public static int Theme_ObleZoMobile = 2131886709;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int network_security_config = 2132017154;

        private xml() {
        }
    }

    private R() {
    }
}
