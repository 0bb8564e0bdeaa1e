package com.github.pribevel;

public final class R {
  private R() {}

  public static final class color {
    public static int accent_blue = 0x7f050019;
    public static int accent_blue_dark = 0x7f05001a;
    public static int accent_purple = 0x7f05001d;
    public static int aliceblue = 0x7f05001e;
    public static int antiquewhite = 0x7f050021;
    public static int aqua = 0x7f050022;
    public static int aquamarine = 0x7f050023;
    public static int azure = 0x7f050024;
    public static int background_color = 0x7f050025;
    public static int beige = 0x7f05002a;
    public static int bisque = 0x7f05002b;
    public static int black = 0x7f05002c;
    public static int blanchedalmond = 0x7f05002d;
    public static int blue = 0x7f05002e;
    public static int blueviolet = 0x7f05002f;
    public static int brown = 0x7f050036;
    public static int burlywood = 0x7f050037;
    public static int cadetblue = 0x7f05003a;
    public static int card_background = 0x7f05003b;
    public static int chartreuse = 0x7f050040;
    public static int chocolate = 0x7f050041;
    public static int coral = 0x7f050042;
    public static int cornflowerblue = 0x7f050043;
    public static int cornsilk = 0x7f050044;
    public static int crimson = 0x7f050045;
    public static int cyan = 0x7f050046;
    public static int darkblue = 0x7f050047;
    public static int darkcyan = 0x7f050048;
    public static int darkgoldenrod = 0x7f050049;
    public static int darkgray = 0x7f05004a;
    public static int darkgreen = 0x7f05004b;
    public static int darkkhaki = 0x7f05004c;
    public static int darkmagenta = 0x7f05004d;
    public static int darkolivegreen = 0x7f05004e;
    public static int darkorange = 0x7f05004f;
    public static int darkorchid = 0x7f050050;
    public static int darkred = 0x7f050051;
    public static int darksalmon = 0x7f050052;
    public static int darkseagreen = 0x7f050053;
    public static int darkslateblue = 0x7f050054;
    public static int darkslategray = 0x7f050055;
    public static int darkslategrey = 0x7f050056;
    public static int darkturquoise = 0x7f050057;
    public static int darkviolet = 0x7f050058;
    public static int deeppink = 0x7f050059;
    public static int deepskyblue = 0x7f05005a;
    public static int dimgray = 0x7f05005f;
    public static int dimgrey = 0x7f050060;
    public static int divider_color = 0x7f050061;
    public static int divider_light = 0x7f050062;
    public static int dodgerblue = 0x7f050063;
    public static int firebrick = 0x7f050066;
    public static int floralwhite = 0x7f050067;
    public static int font = 0x7f050068;
    public static int forestgreen = 0x7f05006b;
    public static int fuchsia = 0x7f05006c;
    public static int gainsboro = 0x7f05006d;
    public static int ghostwhite = 0x7f05006e;
    public static int gold = 0x7f05006f;
    public static int goldenrod = 0x7f050070;
    public static int gray = 0x7f050071;
    public static int green = 0x7f050072;
    public static int greenyellow = 0x7f050073;
    public static int grey = 0x7f050074;
    public static int honeydew = 0x7f050077;
    public static int hotpink = 0x7f050078;
    public static int icon_background_overlay = 0x7f050079;
    public static int indianred = 0x7f05007a;
    public static int indigo = 0x7f05007b;
    public static int info_label_color = 0x7f05007c;
    public static int ivory = 0x7f05007d;
    public static int khaki = 0x7f05007e;
    public static int lavender = 0x7f05007f;
    public static int lavenderblush = 0x7f050080;
    public static int lawngreen = 0x7f050081;
    public static int lemonchiffon = 0x7f050082;
    public static int lightblue = 0x7f050083;
    public static int lightcoral = 0x7f050084;
    public static int lightcyan = 0x7f050085;
    public static int lightgoldenrodyellow = 0x7f050086;
    public static int lightgray = 0x7f050087;
    public static int lightgreen = 0x7f050088;
    public static int lightgrey = 0x7f050089;
    public static int lightpink = 0x7f05008a;
    public static int lightsalmon = 0x7f05008b;
    public static int lightseagreen = 0x7f05008c;
    public static int lightskyblue = 0x7f05008d;
    public static int lightslategray = 0x7f05008e;
    public static int lightslategrey = 0x7f05008f;
    public static int lightsteelblue = 0x7f050090;
    public static int lightyellow = 0x7f050091;
    public static int lime = 0x7f050092;
    public static int limegreen = 0x7f050093;
    public static int linen = 0x7f050094;
    public static int magenta = 0x7f050095;
    public static int maroon = 0x7f050096;
    public static int mediumaquamarine = 0x7f0500a3;
    public static int mediumblue = 0x7f0500a4;
    public static int mediumorchid = 0x7f0500a5;
    public static int mediumpurple = 0x7f0500a6;
    public static int mediumseagreen = 0x7f0500a7;
    public static int mediumslateblue = 0x7f0500a8;
    public static int mediumspringgreen = 0x7f0500a9;
    public static int mediumturquoise = 0x7f0500aa;
    public static int mediumvioletred = 0x7f0500ab;
    public static int midnightblue = 0x7f0500ac;
    public static int mintcream = 0x7f0500ad;
    public static int mistyrose = 0x7f0500ae;
    public static int moccasin = 0x7f0500af;
    public static int navajowhite = 0x7f0500b0;
    public static int navy = 0x7f0500b1;
    public static int oldlace = 0x7f0500b4;
    public static int olive = 0x7f0500b5;
    public static int olivedrab = 0x7f0500b6;
    public static int orange = 0x7f0500b7;
    public static int orangered = 0x7f0500b8;
    public static int orchid = 0x7f0500b9;
    public static int page_background = 0x7f0500ba;
    public static int palegoldenrod = 0x7f0500bb;
    public static int palegreen = 0x7f0500bc;
    public static int paleturquoise = 0x7f0500bd;
    public static int palevioletred = 0x7f0500be;
    public static int papayawhip = 0x7f0500bf;
    public static int peachpuff = 0x7f0500c0;
    public static int peru = 0x7f0500c1;
    public static int pink = 0x7f0500c2;
    public static int plum = 0x7f0500c3;
    public static int powderblue = 0x7f0500c4;
    public static int primary_gradient_accent = 0x7f0500c7;
    public static int primary_gradient_end = 0x7f0500c8;
    public static int primary_gradient_start = 0x7f0500c9;
    public static int purple = 0x7f0500d0;
    public static int red = 0x7f0500d1;
    public static int rosybrown = 0x7f0500d4;
    public static int royalblue = 0x7f0500d5;
    public static int saddlebrown = 0x7f0500d6;
    public static int salmon = 0x7f0500d7;
    public static int sandybrown = 0x7f0500d8;
    public static int seagreen = 0x7f0500d9;
    public static int seashell = 0x7f0500da;
    public static int shadow_light = 0x7f0500df;
    public static int sienna = 0x7f0500e0;
    public static int silver = 0x7f0500e1;
    public static int skyblue = 0x7f0500e2;
    public static int slateblue = 0x7f0500e3;
    public static int slategray = 0x7f0500e4;
    public static int slategrey = 0x7f0500e5;
    public static int snow = 0x7f0500e6;
    public static int springgreen = 0x7f0500e7;
    public static int status_error = 0x7f0500e8;
    public static int status_success = 0x7f0500e9;
    public static int steelblue = 0x7f0500ea;
    public static int tan = 0x7f0500f1;
    public static int teal = 0x7f0500f2;
    public static int text_primary = 0x7f0500f3;
    public static int text_secondary = 0x7f0500f4;
    public static int thistle = 0x7f0500f5;
    public static int tomato = 0x7f0500f6;
    public static int turquoise = 0x7f0500f9;
    public static int violet = 0x7f0500fa;
    public static int wheat = 0x7f0500fb;
    public static int white = 0x7f0500fc;
    public static int whitesmoke = 0x7f0500fd;
    public static int yellow = 0x7f0500fe;

    private color() {  }
  }

  public static final class dimen {
    public static int activity_horizontal_margin = 0x7f060051;
    public static int activity_vertical_margin = 0x7f060052;

    private dimen() {  }
  }

  public static final class drawable {
    public static int btn_bg = 0x7f07004f;
    public static int btn_nor_down = 0x7f070054;
    public static int btn_vpn_active = 0x7f070059;
    public static int btn_vpn_inactive = 0x7f07005a;
    public static int check_border = 0x7f07005b;
    public static int forwarding_gradient_background = 0x7f07005c;
    public static int forwarding_icon_background = 0x7f07005d;
    public static int header_gradient_background = 0x7f07005e;
    public static int ic_device_24dp = 0x7f07005f;
    public static int ic_layers_24dp = 0x7f070060;
    public static int ic_network_24dp = 0x7f070061;
    public static int ic_notification = 0x7f070062;
    public static int ic_notifications_24dp = 0x7f070063;
    public static int ic_random_24dp = 0x7f070064;
    public static int ic_refresh_24dp = 0x7f070065;
    public static int ic_security_24dp = 0x7f070066;
    public static int ic_share_forward = 0x7f070067;
    public static int ic_status_active = 0x7f070068;
    public static int ic_status_inactive = 0x7f070069;
    public static int ic_vpn_key = 0x7f07006a;
    public static int icon = 0x7f07006b;
    public static int rounded_corner = 0x7f070078;
    public static int section_header_background = 0x7f070079;
    public static int status_card_background = 0x7f07007a;
    public static int status_card_modern = 0x7f07007b;


    private drawable() {  }
  }

  public static final class id {
    public static int android_system_version = 0x7f08003d;
    public static int app_name_text = 0x7f08003e;
    public static int btn_refresh = 0x7f080043;
    public static int btn_switch_ime = 0x7f080044;
    public static int btn_vpn_toggle = 0x7f080045;
    public static int cpu_info = 0x7f08004e;
    public static int current_ime = 0x7f08004f;
    public static int current_time = 0x7f080050;
    public static int floating_window_permission = 0x7f08005b;
    public static int in_storage = 0x7f080065;
    public static int ip_address = 0x7f080067;
    public static int keyboard = 0x7f080069;
    public static int language = 0x7f08006a;
    public static int loading_icon = 0x7f08006f;
    public static int memory_info = 0x7f080070;
    public static int notification_permission = 0x7f08007a;
    public static int product_name = 0x7f08007e;
    public static int running_status = 0x7f080084;
    public static int status_icon = 0x7f08009e;
    public static int timezone = 0x7f0800b4;
    public static int vpn_latency = 0x7f0800c3;
    public static int vpn_permission = 0x7f0800c4;
    public static int vpn_proxy_config = 0x7f0800c5;
    public static int vpn_status_row = 0x7f0800c6;
    public static int wan_ip_address = 0x7f0800c7;

    private id() {  }
  }

  public static final class layout {
    public static int activity_forwarding = 0x7f0b001c;
    public static int activity_main = 0x7f0b001d;
    public static int keyboard = 0x7f0b001f;
    public static int preview = 0x7f0b0026;

    private layout() {  }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    private mipmap() {  }
  }

  public static final class string {
    public static int action_settings = 0x7f0d001b;
    public static int agent_not_installed = 0x7f0d001c;
    public static int agent_not_running = 0x7f0d001d;
    public static int agent_running = 0x7f0d001e;
    public static int app_name = 0x7f0d0020;
    public static int available_internal_storage = 0x7f0d0021;
    public static int available_sd_storage = 0x7f0d0022;
    public static int battery_charging = 0x7f0d0023;
    public static int battery_info = 0x7f0d0024;
    public static int cores = 0x7f0d0025;
    public static int cpu_info = 0x7f0d0026;
    public static int current_ime = 0x7f0d0027;
    public static int develop_mode = 0x7f0d0028;
    public static int device_info = 0x7f0d0029;
    public static int fast_input_label = 0x7f0d002a;
    public static int floating_window_permission = 0x7f0d002b;
    public static int forwarding_icon_desc = 0x7f0d002c;
    public static int forwarding_please_wait = 0x7f0d002d;
    public static int forwarding_subtitle = 0x7f0d002e;
    public static int forwarding_title = 0x7f0d002f;
    public static int forwarding_to = 0x7f0d0030;
    public static int forwarding_to_placeholder = 0x7f0d0031;
    public static int hardware_info = 0x7f0d0032;
    public static int ip_address = 0x7f0d0033;
    public static int language = 0x7f0d0034;
    public static int mac_address = 0x7f0d0035;
    public static int memory_info = 0x7f0d0036;
    public static int model = 0x7f0d0037;
    public static int monitor_service_text = 0x7f0d0038;
    public static int monitor_service_ticker = 0x7f0d0039;
    public static int monitor_service_title = 0x7f0d003a;
    public static int network_disconnected = 0x7f0d003b;
    public static int network_info = 0x7f0d003c;
    public static int network_mobile = 0x7f0d003d;
    public static int network_status = 0x7f0d003e;
    public static int network_type = 0x7f0d003f;
    public static int network_wifi = 0x7f0d0040;
    public static int no_permission_tip = 0x7f0d0041;
    public static int not_available = 0x7f0d0042;
    public static int notification_permission = 0x7f0d0043;
    public static int permissions = 0x7f0d0044;
    public static int refresh_button_desc = 0x7f0d0045;
    public static int running_status = 0x7f0d0046;
    public static int screen_info = 0x7f0d0047;
    public static int status_success = 0x7f0d004a;
    public static int switch_ime = 0x7f0d004b;
    public static int switch_ime_button = 0x7f0d004c;
    public static int timezone = 0x7f0d004d;
    public static int unable_to_get = 0x7f0d004e;
    public static int version = 0x7f0d004f;
    public static int vpn_connected = 0x7f0d0050;
    public static int vpn_latency_label = 0x7f0d0051;
    public static int vpn_latency_ms = 0x7f0d0052;
    public static int vpn_latency_timeout = 0x7f0d0053;
    public static int vpn_not_configured = 0x7f0d0054;
    public static int vpn_permission = 0x7f0d0055;
    public static int vpn_proxy_config = 0x7f0d0056;
    public static int vpn_running_status = 0x7f0d0057;
    public static int vpn_status = 0x7f0d0058;
    public static int vpn_stopped_status = 0x7f0d0059;
    public static int vpn_testing_latency = 0x7f0d005a;
    public static int vpn_toggle_button_desc = 0x7f0d005b;
    public static int wan_ip_address = 0x7f0d005c;
    public static int wan_ip_loading = 0x7f0d005d;

    private string() {  }
  }

  public static final class style {
    public static int AppTheme = 0x7f0e0005;
    public static int CenterTitle = 0x7f0e00a6;
    public static int ForwardingTheme = 0x7f0e00a7;
    public static int LeftTitle = 0x7f0e00a8;

    private style() {  }
  }

  public static final class xml {
    public static int file_paths = 0x7f100000;
    public static int keyboard = 0x7f100001;
    public static int method = 0x7f100002;
    public static int network_security_config = 0x7f100003;

    private xml() {  }
  }
}
