package uk.co.belvalin;

public final class R {
  private R() {
  }

  public static final class color {
    public static int black = 0x7f030002;

    public static int purple_200 = 0x7f03000e;

    public static int purple_500 = 0x7f03000f;

    public static int purple_700 = 0x7f030010;

    public static int teal_200 = 0x7f030011;

    public static int teal_700 = 0x7f030012;

    public static int white = 0x7f030015;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f050058;

    public static int ic_launcher_foreground = 0x7f050059;

    public static int ic_launcher_monochrome = 0x7f05005a;

    public static int ic_multiview = 0x7f05005b;

    public static int ic_programme_reminder = 0x7f05005c;

    public static int ic_recording = 0x7f05005d;

    public static int ic_refresh = 0x7f05005e;

    public static int belvalin_banner = 0x7f05005f;

    public static int belvalin_launcher_foreground = 0x7f050060;

    private drawable() {
    }
  }

  public static final class layout {
    public static int belvalin_home_preview = 0x7f09000d;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_round = 0x7f0a0001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0c0003;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_BelvaLin = 0x7f0d0029;

    public static int Theme_BelvaLin_Base = 0x7f0d002a;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 0x7f0f0000;

    public static int data_extraction_rules = 0x7f0f0001;

    private xml() {
    }
  }
}
