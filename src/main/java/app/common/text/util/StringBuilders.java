package app.common.text.util;

/**
 * String building shortcuts.
 */
public final class StringBuilders {

  private StringBuilders() {
  }

  /** The parts joined in order. */
  public static String concat(String... parts) {
    StringBuilder builder = new StringBuilder();
    for (String part : parts) {
      builder.append(part);
    }
    return builder.toString();
  }

  /** A builder that starts with the given text. */
  public static StringBuilder newBuilder(String start) {
    return new StringBuilder(start);
  }
}
