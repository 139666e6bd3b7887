package utils;

public class HexStrings {
  private HexStrings() {
  }

  /**
   * Converts an integer to a hex string prefixed with 0x
   * and padded to an even number of characters.
   *
   * @param value the input value
   * @return the text string representation
   */
  public static String toPaddedHexString(int value) {
    // Zero is accepted and gives "0x00".
    if (value < 0) {
      throw new IllegalArgumentException("value must be positive");
    }

    String rawString = Integer.toString(value, 16);

    if (rawString.length() % 2 != 0) {
      // Example: 0xABC gives "abc", which pads to "0ABC" and prints as "0xABC".
      rawString = "0" + rawString;  // simple padding
    }

    rawString = rawString.toUpperCase();
    rawString = "0x" + rawString;

    return rawString;
  }
}
