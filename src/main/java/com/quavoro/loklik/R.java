package com.quavoro.loklik;

public final class R {
  private R() {}

  public static final class bool {
    public static final int config_enable_16k_page_size = 0x7f050002;

    public static final int config_forceEnable16KB = 0x7f050003;

    private bool() {}
  }

  public static final class color {
    public static final int ic_launcher_background = 0x7f06004a;

    private color() {}
  }

  public static final class drawable {
    public static final int back = 0x7f08004f;

    public static final int back_dark = 0x7f080050;

    public static final int bg_dark = 0x7f080051;

    public static final int bg_transparent = 0x7f080052;

    public static final int bg_white = 0x7f080053;

    public static final int checked = 0x7f08005c;

    public static final int checked_dark = 0x7f08005d;

    public static final int close = 0x7f08005e;

    public static final int close_dark = 0x7f08005f;

    public static final int dialog_bg = 0x7f080077;

    public static final int email = 0x7f080078;

    public static final int email_dark = 0x7f080079;

    public static final int hbg = 0x7f08007f;

    public static final int ic_notification = 0x7f080087;

    public static final int ic_splash = 0x7f08008b;

    public static final int ic_splash_logo = 0x7f08008c;

    public static final int ic_splash_text = 0x7f08008d;

    public static final int launch_background = 0x7f08008f;

    public static final int launch_background_cn = 0x7f080090;

    public static final int logo = 0x7f080091;

    public static final int logo_dark = 0x7f080092;

    public static final int mobile = 0x7f080093;

    public static final int mobile_dark = 0x7f080094;

    public static final int primary_btn_bg = 0x7f0800a3;

    public static final int primary_btn_bg_dark = 0x7f0800a4;

    public static final int title = 0x7f0800b8;

    public static final int title_en = 0x7f0800b9;

    public static final int unchecked = 0x7f0800e3;

    private drawable() {}
  }

  public static final class id {
    public static final int btn_left = 0x7f090058;

    public static final int btn_right = 0x7f090059;

    public static final int finishThis = 0x7f090083;

    public static final int ll_parent = 0x7f0900af;

    public static final int main = 0x7f0900b3;

    public static final int tv_description = 0x7f09012a;

    public static final int tv_info = 0x7f09012b;

    private id() {}
  }

  public static final class integer {
    public static final int config_defaultMemoryPageSize = 0x7f0a0003;

    private integer() {}
  }

  public static final class layout {
    public static final int activity_lock_screen = 0x7f0c001c;

    public static final int dialog_permissions = 0x7f0c0022;

    public static final int splash_screen = 0x7f0c0051;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0e0000;

    public static final int ic_launcher_foreground = 0x7f0e0001;

    public static final int ic_launcher_round = 0x7f0e0002;

    private mipmap() {}
  }

  public static final class string {
    public static final int fcm_community_channel_name = 0x7f100055;

    private string() {}
  }

  public static final class style {
    public static final int ActivityDialogStyle = 0x7f110000;

    public static final int AppCropperTheme = 0x7f110006;

    public static final int CustomProgressDialog = 0x7f1100a5;

    public static final int LaunchTheme = 0x7f1100aa;

    public static final int NormalTheme = 0x7f1100ab;

    public static final int btnStyle = 0x7f110192;

    public static final int dialogCancelBtnStyle = 0x7f110193;

    public static final int dialogConfirmBtnStyle = 0x7f110194;

    private style() {}
  }

  public static final class xml {
    public static final int file_paths = 0x7f130001;

    public static final int network_security_config = 0x7f130007;

    private xml() {}
  }
}
