package local.codex.agentinput;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "local.codex.agentinput";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "1.1.4";
  public static final String ACCOUNT_API_BASE_URL = "https://accounts.example/api";
  public static final String EMBEDDED_SPEECH_API_KEY = "";
  public static final String EMBEDDED_ARK_API_KEY = "";
}
