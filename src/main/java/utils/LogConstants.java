package utils;

/**
 * contains some must-have strings for the application
 */
public class LogConstants {

  /**
   * Hide constructor so only this class should be used for the strings
   */
  private LogConstants() {
  }

  /**
   * Responsible for logging the commands sent to a device through the QPS and its responses
   */
  public static final String COMMAND_RESPONSE_LOGGER = "CommandResponseLogger";
}
