package com.galsavel.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7F06004C;
    public static int ic_launcher_background_deep = 0x7F06004D;
    public static int splash_background = 0x7F06006B;

    private color() {}
  }

  public static final class drawable {
    public static int ic_hot_lead_push = 0x7F0800C5;
    public static int ic_launcher_background = 0x7F0800C6;
    public static int ic_launcher_foreground = 0x7F0800C7;
    public static int ic_launcher_monochrome = 0x7F0800C8;
    public static int splash_icon = 0x7F0800D7;

    private drawable() {}
  }

  public static final class font {
    public static int inter_bold = 0x7F090000;
    public static int inter_medium = 0x7F090001;
    public static int inter_regular = 0x7F090002;
    public static int inter_semibold = 0x7F090003;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7F0E0000;
    public static int ic_launcher_round = 0x7F0E0001;

    private mipmap() {}
  }

  public static final class raw {
    public static int cha_ching = 0x7F100000;
    public static int chime_agenda = 0x7F100001;
    public static int chime_followup = 0x7F100002;
    public static int chime_quote = 0x7F100003;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7F11001C;
    public static int dialer_channel_desc = 0x7F11003B;
    public static int dialer_channel_name = 0x7F11003C;
    public static int followup_channel_desc = 0x7F110077;
    public static int followup_channel_name = 0x7F110078;
    public static int gcm_defaultSenderId = 0x7F110079;
    public static int google_api_key = 0x7F11007A;
    public static int google_app_id = 0x7F11007B;
    public static int google_crash_reporting_api_key = 0x7F11007C;
    public static int google_storage_bucket = 0x7F11007D;
    public static int project_id = 0x7F1100BD;

    private string() {}
  }

  public static final class style {
    public static int Theme_GalsaVel = 0x7F12013B;
    public static int Theme_GalsaVel_Starting = 0x7F12013C;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7F140000;

    private xml() {}
  }
}
