package org.alteza.agent;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_agent = 0x7f040000;
    private drawable() {}
  }

  public static final class id {
    public static int api_url = 0x7f050026;
    public static int battery = 0x7f050028;
    public static int enroll_token = 0x7f05002d;
    public static int pair = 0x7f05003a;
    public static int save = 0x7f05003e;
    public static int status = 0x7f05003f;
    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f070000;
    private layout() {}
  }

  public static final class string {
    public static int api_url = 0x7f080001;
    public static int app_name = 0x7f080002;
    public static int battery = 0x7f080003;
    public static int channel_pairing = 0x7f08000b;
    public static int channel_status = 0x7f08000c;
    public static int enroll_token = 0x7f08000d;
    public static int pair = 0x7f08000e;
    public static int pair_help = 0x7f08000f;
    public static int pairing_code = 0x7f080010;
    public static int pairing_enter = 0x7f080011;
    public static int pairing_found = 0x7f080012;
    public static int save_and_start = 0x7f080013;
    public static int setup_connect = 0x7f080014;
    public static int setup_invalid = 0x7f080015;
    public static int setup_message = 0x7f080016;
    public static int setup_title = 0x7f080017;
    private string() {}
  }
}
