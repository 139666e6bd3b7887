/*
 * Single shared entry point that finds and layers the color properties files for a device. Fixed
 * defaults come from the application's color directory, and user-editable files from a user
 * configuration directory. Per-device lookups match a hardware id, then pick a file whose name
 * starts with the full device part, else the major part, else fall back to shared defaults or
 * create a new file name. It also holds the hover fade opacity, kept in sync with the application
 * configuration.
 */
package color;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

import properties.ConfigManager;

import utils.CommonFiles;

public class ColorManager {

    /**
     * Optional "USB::" or "TCP::" prefix, then "QTL" with at least four digits as majorPart, and a
     * hyphen plus exactly two word characters completing fullDevice. Matching ignores case. For
     * example, "TCP::QTL1234-AB-x" gives majorPart "QTL1234" and fullDevice "QTL1234-AB".
     */
    public static final Pattern HARDWARE_ID_REGEX = Pattern.compile("((USB|TCP)::)?(?<fullDevice>(?<majorPart>QTL\\d{4,}+)-\\w{2}+)(.*)", Pattern.CASE_INSENSITIVE);

    /**
     * Created lazily by the synchronized getInstance, so only one instance is ever built.
     */
    private static ColorManager INSTANCE = null;

    private final File fixedPropFileDirectory;
    private final File mutablePropFileDirectory;

    private PropertiesFileImmutableColorMap fixedDefaultColors;
    private PropertiesFileMutableColorPropertyMap mutableFallbackColors;

    public static final double DEFAULT_HOVER_OPACITY = 0.2;
    /**
     * Starts at the configured hover opacity, and every later change is written back to the
     * application configuration.
     */
    private final DoubleProperty fadeOpacity = new SimpleDoubleProperty(DEFAULT_HOVER_OPACITY);

    private ColorManager() {
        this.fixedPropFileDirectory = new File(CommonFiles.getApplicationDefaultColorDirectoryPath());
        this.mutablePropFileDirectory = new File(ConfigManager.getInstance().getUserConfigManager().getMutableColorPropertiesDirectoryPath());

        fadeOpacity.set(ConfigManager.getInstance().getAppConfigManager().getHoverOpacity());
        fadeOpacity.addListener(((observable, oldValue, newValue) ->
                ConfigManager.getInstance().getAppConfigManager().setHoverOpacity(fadeOpacity.get()))
        );

    }

    public static synchronized ColorManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ColorManager();
        }
        return INSTANCE;
    }

    public synchronized ColorProvider getFixedDefaultColors() {
        if (fixedDefaultColors == null) {
            File defaultFile = new File(fixedPropFileDirectory, "default-colors.properties");
            // A missing file throws, and nothing is cached in that case, so the next call tries
            // again.
            if (!defaultFile.exists()) {
                throw new IllegalStateException("Unable to locate default color properties file at " + defaultFile.toPath());
            }
            fixedDefaultColors = new PropertiesFileImmutableColorMap(defaultFile);
        }
        return fixedDefaultColors;
    }

    public synchronized ColorProvider getFixedDefaultColorsForDevice(String deviceId) {
        ColorProvider fixedDefaultColors = getFixedDefaultColors();

        // Lookup order: a file starting with the lowercased full device id, then one starting with
        // the major part, then the shared defaults. A device-specific file gets the shared
        // defaults handed to it.
        Matcher matcher = HARDWARE_ID_REGEX.matcher(deviceId);
        if (matcher.matches()) {
            String majorPart = matcher.group("majorPart").toLowerCase();
            String fullDevice = matcher.group("fullDevice").toLowerCase();
            File[] filteredFullDeviceFiles = fixedPropFileDirectory.listFiles((dir, name) -> name.toLowerCase().startsWith(fullDevice));
            if (filteredFullDeviceFiles != null && filteredFullDeviceFiles.length > 0) {
                // Takes the first entry the directory listing returns, and the file system decides
                // that order.
                File file = filteredFullDeviceFiles[0];
                return new PropertiesFileImmutableColorMap(file, fixedDefaultColors);
            } else {
                File[] majorPartFiles = fixedPropFileDirectory.listFiles((dir, name) -> name.toLowerCase().startsWith(majorPart));
                if (majorPartFiles != null && majorPartFiles.length > 0) {
                    File file = majorPartFiles[0];
                    return new PropertiesFileImmutableColorMap(file, fixedDefaultColors);
                }
            }

        }

        return fixedDefaultColors;
    }

    public synchronized MutableColorPropertyProvider getMutableFallbackColors() {
        // The directory is created before any file in it is used. The result of the creation is
        // not checked here.
        ensureMutablePropsDirectoryExists();
        if (mutableFallbackColors == null) {
            File defaultFile = new File(mutablePropFileDirectory, "user-default-colors.properties");
            // The user-wide file gets only the fixed defaults and no further mutable layer.
            mutableFallbackColors = new PropertiesFileMutableColorPropertyMap(defaultFile, getFixedDefaultColors(), null);
        }
        return mutableFallbackColors;
    }

    public synchronized MutableColorPropertyProvider getMutableColorsForDevice(String deviceId) {
        ensureMutablePropsDirectoryExists();
        ColorProvider fallbackColors = getFixedDefaultColorsForDevice(deviceId);
        MutableColorPropertyProvider fallbackMutables = getMutableFallbackColors();

        Matcher matcher = HARDWARE_ID_REGEX.matcher(deviceId);
        if (matcher.matches()) {
            String majorPart = matcher.group("majorPart").toLowerCase();
            String fullDevice = matcher.group("fullDevice").toLowerCase();
            File[] fullDeviceFiles = mutablePropFileDirectory.listFiles((dir, name) -> name.toLowerCase().startsWith(fullDevice));
            if (fullDeviceFiles != null && fullDeviceFiles.length > 0) {
                File file = fullDeviceFiles[0];
                return new PropertiesFileMutableColorPropertyMap(file, fallbackColors, fallbackMutables);

            } else {
                File[] majorPartFiles = mutablePropFileDirectory.listFiles((dir, name) -> name.toLowerCase().startsWith(majorPart)
                        && !name.toLowerCase().matches("qtl\\d{4,}-\\w{2}-colors\\.properties"));
                if (majorPartFiles != null && majorPartFiles.length > 0) {
                    File file = majorPartFiles[0];
                    return new PropertiesFileMutableColorPropertyMap(file, fallbackColors, fallbackMutables);
                } else {
                    // The new file's name is derived from the lowercased full device id. The map
                    // is given the device's fixed colors and the user-wide mutable map.
                    File outputFile = new File(mutablePropFileDirectory, fullDevice + "-colors.properties");
                    return new PropertiesFileMutableColorPropertyMap(outputFile, fallbackColors, fallbackMutables);
                }
            }

        } else {
            // Every id that does not match the pattern shares this single file.
            File outputFile = new File(mutablePropFileDirectory, "unknown-colors.properties");
            return new PropertiesFileMutableColorPropertyMap(outputFile, fallbackColors, fallbackMutables);
        }

    }

    public synchronized MutableColorPropertyProvider getMutableColorsForArchiveDevice(File archiveColorFile, String deviceId) {
        ColorProvider fallbackColors = getFixedDefaultColorsForDevice(deviceId);
        // An archive file sits on top of the device's mutable colors, which in turn sit on the
        // device's fixed colors.
        MutableColorPropertyProvider fallbackMutables = getMutableColorsForDevice(deviceId);
        return new PropertiesFileMutableColorPropertyMap(archiveColorFile, fallbackColors, fallbackMutables);
    }

    public double getFadeOpacity() {
        return fadeOpacity.get();
    }

    public DoubleProperty fadeOpacityProperty() {
        return fadeOpacity;
    }

    private synchronized boolean ensureMutablePropsDirectoryExists() {
        if (!mutablePropFileDirectory.exists()) {
            return mutablePropFileDirectory.mkdirs();
        }
        return true;
    }
}
