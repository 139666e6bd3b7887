/*
 * Decides whether a device may be used, from values that JAXB binds as strings. The
 * comma-separated DeviceNumbers and DeviceNumbersExclude strings are parsed into HardwareId
 * records on first use and then cached. isPermittedDevice accepts a raw id only if it matches some
 * include entry and no exclude entry. Firmware and FPGA checks parse the minimum strings as
 * doubles and compare inclusively. The cached lists are built once and never rebuilt, so the
 * setters must run before the first getIncludeHardwareIds, getExcludeHardwareIds or
 * isPermittedDevice call.
 */
package breaker.model.support;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Model Jaxb wrapper class for the BreakerSupport DeviceInfo element
 *
 */
public class DeviceInfo {

    /**
     * The pattern allows an optional USB:: or TCP:: prefix, then QTL followed by four or more
     * digits (majorPart), a hyphen, exactly two word characters (minorPart), and then any
     * remaining text, all case-insensitive. For example, "tcp::QTL1234-ABC" gives majorPart
     * "QTL1234" and minorPart "AB", and the trailing "C" is ignored.
     */
    public static final Pattern HARDWARE_ID_REGEX = Pattern.compile("((USB|TCP)::)?(?<majorPart>QTL\\d{4,}+)-(?<minorPart>\\w{2}+)(.*)", Pattern.CASE_INSENSITIVE);

    private String deviceNumbers;
    /**
     * Null means the list has not been parsed yet. Once built, each list is unmodifiable or empty.
     */
    private List<HardwareId> includeHardwareIds;
    private List<HardwareId> excludeHardwareIds;
    private String deviceNumbersExclude;
    private String minFirmwareRequired;
    private String minFpgaRequired;
    private String deviceDescription;

    @XmlElement(name = "DeviceNumbers")
    public String getDeviceNumbers() {
        return deviceNumbers;
    }

    public void setDeviceNumbers(String deviceNumbers) {
        this.deviceNumbers = deviceNumbers;
    }

    public List<HardwareId> getIncludeHardwareIds() {

        if (includeHardwareIds == null) {
            if (deviceNumbers != null && !deviceNumbers.isEmpty()) {

                // Each entry is trimmed and matched against the pattern, and entries that do not
                // match are dropped without error. For example, "QTL1234-xx, bad, QTL5678-01"
                // yields two ids, and the first is a wildcard because its minor part is "xx" in
                // any letter case.
                includeHardwareIds = Arrays.stream(deviceNumbers.split(",")).map(String::trim).map(s -> {
                            Matcher matcher = HARDWARE_ID_REGEX.matcher(s);
                            if (matcher.matches()) {
                                String majorPart = matcher.group("majorPart");
                                String minorPart = matcher.group("minorPart");
                                boolean wildcard = minorPart.equalsIgnoreCase("xx");
                                return new HardwareId(majorPart, minorPart, wildcard);
                            } else {
                                return null;
                            }
                        }
                ).filter(Objects::nonNull).toList();
            } else {
                // With no include entries, anyMatch in isPermittedDevice is always false, so every
                // device is rejected.
                includeHardwareIds = Collections.emptyList();
            }
        }
        return includeHardwareIds;
    }

    @XmlElement(name = "DeviceNumbersExclude")
    public String getDeviceNumbersExclude() {
        return deviceNumbersExclude;
    }

    public void setDeviceNumbersExclude(String deviceNumbersExclude) {
        this.deviceNumbersExclude = deviceNumbersExclude;
    }

    public List<HardwareId> getExcludeHardwareIds() {

        if (excludeHardwareIds == null) {
            if (deviceNumbersExclude != null && !deviceNumbersExclude.isEmpty()) {

                // Parsed the same way as the include list. An entry that fails the pattern is
                // dropped, so it excludes nothing.
                excludeHardwareIds = Arrays.stream(deviceNumbersExclude.split(",")).map(String::trim).map(s -> {
                            Matcher matcher = HARDWARE_ID_REGEX.matcher(s);
                            if (matcher.matches()) {
                                String majorPart = matcher.group("majorPart");
                                String minorPart = matcher.group("minorPart");
                                boolean wildcard = minorPart.equalsIgnoreCase("xx");
                                return new HardwareId(majorPart, minorPart, wildcard);
                            } else {
                                return null;
                            }
                        }
                ).filter(Objects::nonNull).toList();
            } else {
                // With no exclude entries, noneMatch is always true, so every included device
                // passes.
                excludeHardwareIds = Collections.emptyList();
            }
        }
        return excludeHardwareIds;
    }

    public boolean isPermittedDevice(String rawHardwareID) {

        Matcher matcher = HARDWARE_ID_REGEX.matcher(rawHardwareID);
        if (matcher.matches()) {
            String majorPart = matcher.group("majorPart");
            String minorPart = matcher.group("minorPart");
            // A list entry matches when the major parts are equal ignoring case, and either the
            // entry is a wildcard or the minor parts are equal ignoring case. For example, with
            // include "QTL1234-xx" and exclude "QTL1234-03", "USB::QTL1234-03" is rejected and
            // "QTL1234-05" is accepted.
            return getIncludeHardwareIds().stream().anyMatch(hardwareId -> majorPart.equalsIgnoreCase(hardwareId.majorPart) && (hardwareId.wildCard || minorPart.equalsIgnoreCase(hardwareId.minorPart)))
                    && getExcludeHardwareIds().stream().noneMatch(hardwareId -> majorPart.equalsIgnoreCase(hardwareId.majorPart) && (hardwareId.wildCard || minorPart.equalsIgnoreCase(hardwareId.minorPart)));
        }
        // A raw id that does not fit the pattern is rejected whatever the lists contain.
        return false;
    }


    @XmlElement(name = "MinFirmwareRequired")
    public String getMinFirmwareRequired() {
        return minFirmwareRequired;
    }

    public void setMinFirmwareRequired(String minFirmwareRequired) {
        this.minFirmwareRequired = minFirmwareRequired;
    }

    public double getMinFirmwareAsDouble() {
        // Double.parseDouble throws NullPointerException when the element was absent, and
        // NumberFormatException when it is not numeric. The same applies to the FPGA value.
        return Double.parseDouble(minFirmwareRequired);
    }

    public boolean isPermittedFirmware(double deviceFirmware) {

        // The comparison is inclusive: with a minimum of "1.5", firmware 1.5 is permitted and 1.49
        // is not.
        return deviceFirmware >= getMinFirmwareAsDouble();
    }

    @XmlElement(name = "MinFPGARequired")
    public String getMinFpgaRequired() {
        return minFpgaRequired;
    }

    public void setMinFpgaRequired(String minFpgaRequired) {
        this.minFpgaRequired = minFpgaRequired;
    }

    public double getMinFpgaRequiredAsDouble() {
        return Double.parseDouble(minFpgaRequired);
    }

    public boolean isPermittedFpga(double deviceFpga) {

        return deviceFpga >= getMinFpgaRequiredAsDouble();
    }

    @XmlElement(name = "DeviceDescription")
    public String getDeviceDescription() {
        return deviceDescription;
    }

    public void setDeviceDescription(String deviceDescription) {
        this.deviceDescription = deviceDescription;
    }

    /**
     * The components keep the letter case they had in the configuration string. isPermittedDevice
     * compares them ignoring case.
     */
    public record HardwareId(String majorPart, String minorPart, boolean wildCard) {}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        DeviceInfo that = (DeviceInfo) o;
        // Only the five bound strings take part in equality and hashing. The cached id lists are
        // left out because they are derived from deviceNumbers and deviceNumbersExclude.
        return Objects.equals(deviceNumbers, that.deviceNumbers) && Objects.equals(deviceNumbersExclude, that.deviceNumbersExclude) && Objects.equals(minFirmwareRequired, that.minFirmwareRequired) && Objects.equals(minFpgaRequired, that.minFpgaRequired) && Objects.equals(deviceDescription, that.deviceDescription);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceNumbers, deviceNumbersExclude, minFirmwareRequired, minFpgaRequired, deviceDescription);
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "deviceNumbers='" + deviceNumbers + '\'' +
                ", deviceNumbersExclude='" + deviceNumbersExclude + '\'' +
                ", minFirmwareRequired='" + minFirmwareRequired + '\'' +
                ", minFpgaRequired='" + minFpgaRequired + '\'' +
                ", deviceDescription='" + deviceDescription + '\'' +
                '}';
    }
}
