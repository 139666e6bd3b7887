package utils;

import com.elsano.qc.files.utils.CommonFilePaths;
import com.elsano.qc.utils.OS;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * This class captures common data and logic for how to manage file storage in the application.
 */
public class CommonFiles {

  private CommonFiles() {}

  /**
   * Deduces if the application is being run from within an IDE, or deployed as a jar
   * outside the IDE.
   *
   * @return true if the application is running from a target/classes directory
   */
  public static boolean isIDE() {
    File applicationJarFile = getApplicationJarFile();
    // Matches only when the separator-joined "target" and "classes" appear together, so a jar that
    // merely sits under some "target" directory does not count as an IDE run.
    return applicationJarFile.getAbsolutePath().contains("target" + File.separator + "classes");
  }

  /**
   * Returns the decoded location from which the running application's classes are loaded.
   *
   * @return the application jar file path
   */
  public static String getApplicationJarFilePath() {
    // getPath() leaves URL escapes in place, so a location with spaces comes back with "%20" until
    // it is decoded on the next line.
    String path = CommonFiles.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    // URLDecoder also turns '+' into a space, so a literal '+' in the install path does not
    // survive decoding.
    return URLDecoder.decode(path, StandardCharsets.UTF_8);
  }

  public static File getApplicationJarFile() {
    return new File(getApplicationJarFilePath());
  }

  /**
   * Returns the directory in which the application is being stored. This is the parent directory
   * of the application jar, or the directory above it if that parent is a "target" directory.
   *
   * @return the application directory path
   */
  public static String getApplicationDirectoryPath() {
    File applicationJarFile = getApplicationJarFile();
    File parentFile = applicationJarFile.getParentFile();
    // This is a substring test, so a parent such as "mytargets" is stepped over as well. When run
    // from target/classes the parent is "target", and stepping up gives the project directory.
    if (parentFile.getName().contains("target")) {
      parentFile = parentFile.getParentFile();
    }
    return parentFile.getAbsolutePath();
  }

  /**
   * @return the application directory file
   */
  public static File getApplicationDirectoryFile() {
    return new File(getApplicationDirectoryPath());
  }

  /**
   * @return the resources directory path
   */
  public static String getResourcesDirectory() {
    String appDir = getApplicationDirectoryPath();
    return appDir + File.separator + "resources";
  }

  /**
   * @return the DeviceConfig directory path
   */
  public static String getDeviceConfigDirectory() {
    String resourcesDir = getResourcesDirectory();
    // replace() substitutes every occurrence, so a "resources" segment anywhere earlier in the
    // application path is rewritten too.
    return resourcesDir.replace("resources", "DeviceConfig");
  }

  /**
   * @return the profiles directory path
   */
  public static String getProfilesDirectory() {
    return getResourcesDirectory() + File.separator + "profiles";
  }

  /**
   * @return the application DeviceConfig path
   */
  public static String getApplicationDeviceConfigPath() {
    // The trailing separator lets callers append a file name directly.
    return getDeviceConfigDirectory() + File.separator;
  }

  /**
   * @return the application breaker path
   */
  public static String getApplicationBreakerConfigPath() {
    return getDeviceConfigDirectory() + File.separator + "breaker";
  }

  /**
   * @return the default colours directory path
   */
  public static String getApplicationDefaultColorDirectoryPath() {
    return getDeviceConfigDirectory() + File.separator + "colors";
  }

  /**
   * @return the application logging directory for the QPS
   */
  public static File getLoggingDirectory() {
    if (OS.isWindows())
      return new File(System.getProperty("user.home"), "/AppData/Local/Elsano/QPS/Logs");
    return new File(System.getProperty("user.home"), "/.elsano/QPS/Logs");
  }

  /**
   * @return the QIS application logging directory from the QPS
   */
  public static File getQISLoggingDirectory() {
    if (OS.isWindows())
      return new File(System.getProperty("user.home"), "/AppData/Local/Elsano/QIS/Logs");
    return new File(System.getProperty("user.home"), "/.elsano/QIS/Logs");
  }

  /**
   * @return the default recording path inside the user's documents directory
   */
  public static Path getDefaultRecordingPath() {
    Path defaultDocs = CommonFilePaths.getUserDocumentsPath();
    // Joining by components keeps the platform separator correct whatever the documents path looks
    // like.
    return Path.of(defaultDocs.toString(), "Elsano", "QPS", "Recordings");
  }

  /**
   * @return the recording profiles directory
   */
  public static Path getRecordingProfileDirectory() {
    if (OS.isWindows()) {
      return Paths.get(
          System.getProperty("user.home"), "AppData", "Local", "Elsano", "QPS", "Profiles");
    }
    return Paths.get(System.getProperty("user.home"), ".elsano", "QPS", "Profiles");
  }

  /**
   * @return the directory holding the app and user configuration files
   */
  public static File getConfigurationDirectory() {
    if (OS.isWindows())
      return new File(System.getProperty("user.home"), "/AppData/Local/Elsano/QPS/Config");
    return new File(System.getProperty("user.home"), "/.elsano/QPS/Config");
  }

  /**
   * @return the application configuration file
   */
  public static File getAppConfigurationFile() {
    return new File(getConfigurationDirectory(), "app.properties");
  }

  /**
   * @return the user configuration file
   */
  public static File getUserConfigurationFile() {
    return new File(getConfigurationDirectory(), "user.properties");
  }
}
