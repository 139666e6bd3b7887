/*
 * Holds the key strings for window.properties entries, shared by WindowProperties and
 * StoredCursorProperties, with a private constructor so no instance is made. Changing a value
 * means entries saved under the old key are no longer found.
 */
package FileIO;

/**
 * Keys used in the window properties file.
 */
public class WindowPropertiesFileKeys
{
    private WindowPropertiesFileKeys() { }

    /**
     * Values are ISO-8601 durations measured from record zero, since WindowProperties computes
     * record time as record number times sample period.
     */
    public static final String WINDOW_START = "window.start";
    public static final String WINDOW_END = "window.end";
    public static final String SCALE_MODE = "scale.mode";

    public static final String VERTICAL_LOCATION_MODE = "window.vertical.location.mode";
    public static final String VERTICAL_FRACTION_MIN = "window.vertical.fraction.min";
    public static final String VERTICAL_FRACTION_MAX = "window.vertical.fraction.max";

    /**
     * The cursor keys are written by StoredCursorProperties.populateCursorProperties and read by
     * fromWindowProperties; A and B are cursor list indexes 0 and 1.
     */
    public static final String VERTICAL_CURSOR_A_PARKED = "window.vertical.cursor.a.parked";
    public static final String VERTICAL_CURSOR_A_RECORD = "window.vertical.cursor.a.record";

    public static final String VERTICAL_CURSOR_B_PARKED = "window.vertical.cursor.b.parked";
    public static final String VERTICAL_CURSOR_B_RECORD = "window.vertical.cursor.b.record";

    /**
     * Names the Y axis on which both horizontal cursor values below are measured.
     */
    public static final String HORIZONTAL_CURSOR_AXIS = "window.horizontal.cursor.axis";

    public static final String HORIZONTAL_CURSOR_A_PARKED = "window.horizontal.cursor.a.parked";
    public static final String HORIZONTAL_CURSOR_A_VALUE = "window.horizontal.cursor.a.value";

    public static final String HORIZONTAL_CURSOR_B_PARKED = "window.horizontal.cursor.b.parked";
    public static final String HORIZONTAL_CURSOR_B_VALUE = "window.horizontal.cursor.b.value";
}
