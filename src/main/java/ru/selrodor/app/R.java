package ru.selrodor.app;

public final class R {

    private R() {
    }

  public static final class color {

        private color() {
        }

    public static int colorPrimary = 0x7f060032;
    public static int iconBackground = 0x7f060073;
    public static int splashscreen_background = 0x7f0603bd;
  }

  public static final class drawable {

        private drawable() {
        }

    public static int assets_brand_bg_ambient = 0x7f080077;
    public static int assets_brand_hero_room = 0x7f080078;
    public static int assets_brand_il_coins = 0x7f080079;
    public static int assets_brand_il_paint = 0x7f08007a;
    public static int assets_brand_il_robot = 0x7f08007b;
    public static int assets_brand_il_roomcut = 0x7f08007c;
    public static int ic_launcher_background = 0x7f0800b2;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0800fc;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0800fd;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0800fe;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0800ff;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080100;
    public static int rn_edit_text_material = 0x7f080112;
    public static int splashscreen_logo = 0x7f080114;
  }

  public static final class integer {

        private integer() {
        }

    public static int react_native_dev_server_port = 0x7f0a0046;
  }

  public static final class mipmap {

        private mipmap() {
        }

    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_background = 0x7f0f0001;
    public static int ic_launcher_foreground = 0x7f0f0002;
    public static int ic_launcher_monochrome = 0x7f0f0003;
    public static int ic_launcher_round = 0x7f0f0004;
  }

  public static final class raw {

        private raw() {
        }

    public static int assets_fonts_manropeextrabold = 0x7f110000;
    public static int assets_fonts_manroperegular = 0x7f110001;
    public static int assets_fonts_unboundedbold = 0x7f110002;
    public static int assets_fonts_unboundedsemibold = 0x7f110003;
    public static int keep = 0x7f110005;
    public static int russian_trusted_root_ca = 0x7f110007;
    public static int russian_trusted_sub_ca = 0x7f110008;
  }

  public static final class string {

        private string() {
        }

    public static int app_name = 0x7f120022;
    public static int react_native_dev_server_ip = 0x7f120104;
  }

  public static final class style {

        private style() {
        }

    public static int AppTheme = 0x7f13000d;
    public static int Theme_App_SplashScreen = 0x7f13025a;
  }

  public static final class xml {

        private xml() {
        }

    public static int network_security_config = 0x7f150008;
  }
}
