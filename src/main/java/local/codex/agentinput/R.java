package local.codex.agentinput;

public final class R {
  private R() {
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 0x7f040004;
    public static int accessibility_description = 0x7f040000;
    public static int shortcut_toggle_short = 0x7f040006;
    public static int shortcut_toggle_long = 0x7f040005;
  }

  public static final class xml {
    private xml() {
    }

    public static int accessibility_service_config = 0x7f060000;
    public static int shortcuts = 0x7f060001;
  }

  public static final class color {
    private color() {
    }

    public static int launcher_background = 0x7f010000;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_foreground = 0x7f020002;
    public static int ic_bull_logo = 0x7f020001;
    public static int ic_bull_foreground = 0x7f020000;
    public static int ic_mic = 0x7f020003;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 0x7f030000;
  }

  public static final class style {
    private style() {
    }

    public static int AppThemeBase = 0x7f050001;
    public static int AppTheme = 0x7f050000;
  }
}
