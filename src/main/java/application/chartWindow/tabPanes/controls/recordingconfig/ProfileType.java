package application.chartWindow.tabPanes.controls.recordingconfig;

/**
 * Enumeration to represent the different profile/configuration types.
 */
public enum ProfileType {

    /**
     * The constant names must match the first word of the dialog tab titles, upper-cased, because
     * the controller resolves the tab through valueOf.
     */
    DEFAULT,
    CUSTOM,
    BROWSE;

    /**
     * Get the display name for the default profile type.
     *
     * @return The display name for the default profile type.
     */
    public static String getDefaultProfileName() {
        // The first word, "Default", upper-cased gives DEFAULT, which the controller passes to
        // valueOf.
        return "Default Profiles";
    }

    /**
     * Get the display name for the custom profile type.
     *
     * @return The display name for the custom profile type.
     */
    public static String getCustomProfileName() {
        return "Custom Profiles";
    }

    /**
     * Get the display name for the browse profile type.
     *
     * @return The display name for the browse profile type.
     */
    public static String getBrowseProfileName() {
        return "Browse Profiles";
    }
}
