package com.lordenor.alhadath;

public final class R {
  private R() {}

  public static final class color {
    public static int lordenor_wine = 2130837515;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2130968597;
    public static int ic_stat_lordenor = 2130968598;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_foreground = 2131230721;
    private mipmap() {}
  }

  public static final class string {
    public static int gcm_defaultSenderId = 2131361811;
    public static int google_api_key = 2131361812;
    public static int google_app_id = 2131361813;
    public static int google_storage_bucket = 2131361814;
    public static int project_id = 2131361815;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131427328;
    private style() {}
  }
}
