package app.wrapper.core.util;

import java.util.Locale;
import java.util.Properties;

/**
 * Gives the language segment of the app server's URLs.
 */
public class UrlBuilder {

  /**
   * The locale's language when the setting servedLanguages (comma separated) lists it, else "en".
   */
  public String build(Locale locale, Properties props) {
    String language = locale.getLanguage().toLowerCase(Locale.ROOT);
    for (String served : props.getProperty("servedLanguages", "").split(",")) {
      if (!language.isEmpty() && served.trim().equalsIgnoreCase(language)) {
        return language;
      }
    }
    return "en";
  }
}
