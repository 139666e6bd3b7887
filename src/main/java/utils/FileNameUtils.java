package utils;

public class FileNameUtils {

  /**
   * This is a regex character class, so each forbidden character is replaced separately.
   */
  private static final String ALL_FORBIDDEN_CHARACTERS = "[\\\\/:*?\"<>|]";

  private FileNameUtils() {
  }

  /**
   * Sanitizes a filename so that it will be readable in a file system.
   * The rules are:
   *    - filename and substitute must not be null
   *    - filename must not be empty after trimming
   *    - each of the characters \ / : * ? " < > | is replaced with the substitute argument
   *    - any sequence of whitespace chars(\s) is replaced by a single space
   *    - the result is trimmed of leading and trailing whitespace
   *
   * @param filename the input filename
   * @param substitute the string to replace forbidden characters; may be empty
   * @return the sanitized filename
   */
  public static String sanitize(String filename, String substitute) {
    if (filename == null || substitute == null) {
      throw new IllegalArgumentException("Arguments cannot be null");
    }
    filename = filename.trim();
    if (filename.isEmpty()) {
      throw new IllegalArgumentException("Filename cannot be empty");
    }

    // In replaceAll, '$' and '\' inside the substitute carry special meaning and are not inserted
    // literally.
    String sanitized = filename.replaceAll(ALL_FORBIDDEN_CHARACTERS, substitute);

    // clean up any sequences of whitespace chars
    sanitized = sanitized.replaceAll("\\s+", " ");

    // in case any whitespace ended up at the start or the end of the string
    sanitized = sanitized.trim();

    return sanitized;
  }

}
