package br.com.norberio.player;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099697;

    public static int iconBackground = 2131099753;

    public static int splashscreen_background = 2131100599;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_azsignlogo = 2131230839;

    public static int ic_launcher_background = 2131230952;

    public static int legacy_splash = 2131230965;

    public static int rn_edit_text_material = 2131231119;

    public static int splash_default = 2131231124;

    public static int splashscreen_logo = 2131231125;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_foreground = 2131689473;

    public static int ic_launcher_round = 2131689474;
  }

  public static final class raw {
    private raw() {}

    public static int assets_ticket_notification = 2131820544;

    public static int keep = 2131820545;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131886109;

    public static int expo_runtime_version = 2131886244;

    public static int expo_splash_screen_resize_mode = 2131886245;

    public static int react_native_dev_server_ip = 2131886382;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131951629;

    public static int Theme_App_SplashScreen = 2131952263;
  }
}
