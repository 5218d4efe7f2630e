package ru.lanmevo.app;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 0x7f090001;
    public static int w_wide_name = 0x7f09001a;
    public static int w_wide_desc = 0x7f090019;
    public static int w_quick_name = 0x7f090015;
    public static int w_quick_desc = 0x7f090014;
    public static int w_camera_name = 0x7f09000f;
    public static int w_camera_desc = 0x7f09000e;
    public static int w_small_name = 0x7f090017;
    public static int w_small_desc = 0x7f090016;
    public static int w_mini_name = 0x7f090012;
    public static int w_mini_desc = 0x7f090011;
    public static int w_loading = 0x7f090010;
    public static int sc_camera = 0x7f090009;
    public static int sc_camera_long = 0x7f09000a;
    public static int sc_voice = 0x7f09000b;
    public static int sc_voice_long = 0x7f09000c;
    public static int w_voice = 0x7f090018;
    public static int w_photo = 0x7f090013;

    private string() {}
  }

  public static final class color {
    public static int background = 0x7f020002;
    public static int background_dark = 0x7f020003;

    private color() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0a0000;
    public static int WidgetMacro = 0x7f0a000a;
    public static int WidgetBar = 0x7f0a0008;
    public static int WidgetButton = 0x7f0a0009;

    private style() {}
  }

  public static final class layout {
    public static int widget_wide = 0x7f07000d;
    public static int widget_quick = 0x7f07000b;
    public static int widget_camera = 0x7f070009;
    public static int widget_small = 0x7f07000c;
    public static int widget_mini = 0x7f07000a;

    private layout() {}
  }

  public static final class drawable {
    public static int widget_bg = 0x7f040015;
    public static int ic_notify = 0x7f040006;
    public static int splash = 0x7f040014;
    public static int widget_round = 0x7f040017;
    public static int widget_btn = 0x7f040016;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class id {
    public static int streak = 0x7f050044;
    public static int c_bar = 0x7f05002a;
    public static int c_lbl = 0x7f05002b;
    public static int p_lbl = 0x7f05003f;
    public static int title = 0x7f050056;
    public static int sub = 0x7f050045;
    public static int p_bar = 0x7f05003e;
    public static int f_bar = 0x7f05002f;
    public static int f_lbl = 0x7f050030;
    public static int btn_voice = 0x7f050029;
    public static int btn_cam = 0x7f050028;
    public static int ring = 0x7f050042;
    public static int left = 0x7f050037;
    public static int root = 0x7f050043;

    private id() {}
  }

  public static final class xml {
    public static int widget_mini_info = 0x7f0c0003;
    public static int widget_quick_info = 0x7f0c0004;
    public static int widget_small_info = 0x7f0c0005;
    public static int widget_camera_info = 0x7f0c0002;
    public static int widget_wide_info = 0x7f0c0006;
    public static int filepaths = 0x7f0c0000;
    public static int shortcuts = 0x7f0c0001;

    private xml() {}
  }
}
