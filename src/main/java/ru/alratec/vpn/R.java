package ru.alratec.vpn;

/**
 * Resource IDs generated from {@code res/}.
 */
public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0e001c;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 0x7f110000;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_home = 0x7f070097;
    public static int ic_shield = 0x7f0700aa;
    public static int ic_plus_circle = 0x7f0700a7;
    public static int ic_settings = 0x7f0700a9;
    public static int ic_location = 0x7f07009b;
    public static int ic_lock = 0x7f07009c;
    public static int ic_logout = 0x7f07009d;
    public static int ic_mail = 0x7f0700a1;
    public static int ic_chat = 0x7f07008e;
    public static int ic_chevron_right = 0x7f07008f;
    public static int ic_copy = 0x7f070092;
    public static int ic_crown = 0x7f070093;
    public static int ic_document = 0x7f070094;
    public static int ic_eye_off = 0x7f070095;
    public static int ic_eye_open = 0x7f070096;
    public static int ic_info = 0x7f070098;
    public static int ic_back = 0x7f070087;
    public static int ic_ip = 0x7f070099;
    public static int octopus_icon = 0x7f0700f4;
    public static int ic_octopus_tile = 0x7f0700a6;
  }

  public static final class style {
    private style() {}
    public static int Theme_OctopusVPN = 0x7f0f0274;
  }
}
