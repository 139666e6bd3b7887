package application;

/**
 * Shared sizes for UI controls.
 */
public class GeneralUIConstants {
    /**
     * Some of the toolbar icons are huge and scaled way down so the usable area is very small, this is to ensure that the
     * full width and height is scalable.
     */
    public static final double DEFAULT_TOOLBAR_BUTTON_HEIGHT = 25;

}
