package com.quamero.botsystem;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}
    public static int default_web_client_id = 0x7f0a001a;
    public static int gcm_defaultSenderId = 0x7f0a001c;
    public static int google_api_key = 0x7f0a001d;
    public static int google_app_id = 0x7f0a001e;
    public static int google_crash_reporting_api_key = 0x7f0a001f;
    public static int google_storage_bucket = 0x7f0a0020;
    public static int project_id = 0x7f0a0021;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0b0000;
  }

  public static final class xml {
    private xml() {}
    public static int data_extraction_rules = 0x7f0d0000;
    public static int file_paths = 0x7f0d0001;
  }
}
