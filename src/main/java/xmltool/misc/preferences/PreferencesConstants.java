package xmltool.misc.preferences;

/**
 * Some constants for preferences (quasi enum)
 */
public class PreferencesConstants
{
  // Preferences node qualifier
  public static final String QUALIFIER_MAIN = "com.xmlassistant";

  // Key for restoring the previous application layout
  @Deprecated
  public static final String KEY_RESTORE_LAYOUT = "restore_layout";
  
  /**
   * Stored preference values are found by this key string, so renaming it loses values saved under
   * the old one.
   */
  public static final String KEY_SHOW_WELCOME = "show_welcome";
}
