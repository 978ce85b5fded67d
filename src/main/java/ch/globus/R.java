package ch.globus;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131034145;

    public static int ic_launcher_background = 2131034177;

    public static int purple_200 = 2131034200;

    public static int purple_500 = 2131034201;

    public static int purple_700 = 2131034202;

    public static int splash_background = 2131034209;

    public static int teal_200 = 2131034216;

    public static int teal_700 = 2131034217;

    public static int white = 2131034222;

    private color() {}
  }

  public static final class drawable {
    public static int customer_notification = 2131165292;

    public static int flashlight = 2131165294;

    public static int notifications_icon = 2131165316;

    public static int splash = 2131165318;

    private drawable() {}
  }

  public static final class id {
    public static int bluecode = 2131230814;

    private id() {}
  }

  public static final class layout {
    public static int bluecode_activity = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    public static int ic_launcher_background = 2131492865;

    public static int ic_launcher_foreground = 2131492866;

    public static int ic_launcher_monochrome = 2131492867;

    private mipmap() {}
  }

  public static final class string {
    public static int accept = 2131623963;

    public static int acquire_photo = 2131623964;

    public static int app_name = 2131623966;

    public static int audio_recording_rationale = 2131623967;

    public static int click_again_to_close = 2131623976;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131623979;

    public static int default_web_client_id = 2131624000;

    public static int file_downloading_description = 2131624003;

    public static int file_downloading_title = 2131624004;

    public static int firebase_database_url = 2131624005;

    public static int gcm_defaultSenderId = 2131624006;

    public static int google_api_key = 2131624007;

    public static int google_app_id = 2131624008;

    public static int google_crash_reporting_api_key = 2131624009;

    public static int google_storage_bucket = 2131624010;

    public static int location_rationale = 2131624013;

    public static int location_rationale_title = 2131624014;

    public static int ok = 2131624074;

    public static int pdf_permission_rationale = 2131624075;

    public static int post_notifications_rationale = 2131624076;

    public static int print_failure = 2131624077;

    public static int project_id = 2131624078;

    public static int refuse = 2131624081;

    public static int scan = 2131624082;

    public static int twint_is_not_installed = 2131624095;

    public static int whatsApp_is_not_installed = 2131624096;

    public static int write_external_storage_permission_rationale_text = 2131624097;

    private string() {}
  }

  public static final class style {
    public static int Theme_Customer = 2131689751;

    public static int Theme_Customer_Splash = 2131689752;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131820544;

    public static int data_extraction_rules = 2131820545;

    public static int provider_paths = 2131820546;

    private xml() {}
  }
}
