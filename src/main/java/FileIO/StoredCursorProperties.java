/*
 * Saves and restores the positions of two vertical cursors, held as record numbers, and two
 * horizontal cursors, held as values on one shared Y axis, through a java.util.Properties object
 * keyed by WindowPropertiesFileKeys. populateCursorProperties reads the live cursors and writes
 * eight string entries, and fromWindowProperties parses the same entries back into a snapshot
 * whose getters return an empty Optional for a parked or unset cursor. A snapshot comes back only
 * if the four numeric entries are present and parse; a missing parked flag reads as false and a
 * missing axis as none.
 */
package FileIO;

import chart2d.XYCursors;

import channelValues.XWidget;
import channelValues.YWidget;

import java.util.List;
import java.util.Optional;
import java.util.Properties;

public class StoredCursorProperties {

    /**
     * Built by the private constructor, so every field keeps its default: all four cursors parked
     * and no axis, and each getter on it returns an empty Optional.
     */
    public static StoredCursorProperties ALL_PARKED = new StoredCursorProperties();
    private StoredCursorProperties() {}

    /**
     * Defaults are parked with record -1 for the vertical cursors, or NaN for the horizontal ones
     * below, so a fresh object reports no cursor position.
     */
    private boolean verticalCursorAParked = true;
    private long verticalCursorARecord = -1;
    private boolean verticalCursorBParked = true;
    private long verticalCursorBRecord = -1;

    /**
     * Both an empty string and null mean no axis in getAxisIdentifier; fromWindowProperties stores
     * null here when the key is absent.
     */
    private String axisIdentifier = "";
    private boolean horizontalCursorAParked = true;
    private double horizontalCursorAValue = Double.NaN;
    private boolean horizontalCursorBParked = true;
    private double horizontalCursorBValue = Double.NaN;


    /**
     * @return An optional record number of cursor A. Empty if the A is currently parked.
     */
    public Optional<Long> getVerticalCursorARecord() {
        // The parked flag decides alone: while parked, the stored record number is ignored
        // whatever its value.
        if(verticalCursorAParked)
            return Optional.empty();
        else
            return Optional.of(verticalCursorARecord);
    }


    /**
     * @return An optional record number of cursor B. Empty if the B is currently parked.
     */
    public Optional<Long> getVerticalCursorBRecord() {
        if(verticalCursorBParked)
            return Optional.empty();
        else
            return Optional.of(verticalCursorBRecord);
    }


    /**
     * @return An optional String identifying the active axis at stored time. */
    public Optional<String> getAxisIdentifier(){
        if(axisIdentifier == null || axisIdentifier.isEmpty())
            return Optional.empty();
        else
            return Optional.of(axisIdentifier);
    }

    /**
     * @return An optional of the horizontal value of the cursor A it is not parked.
     */
    public Optional<Double> getHorizontalCursorAValue() {
        // NaN counts as absent even when the cursor is not parked; populateCursorProperties writes
        // NaN when the cursor has no value on the common axis, so such a cursor comes back empty.
        if (horizontalCursorAParked || Double.isNaN(horizontalCursorAValue))
            return Optional.empty();
        else
            return Optional.of(horizontalCursorAValue);
    }


    /**
     * @return An optional of the horizontal value of the cursor B it is not parked.
     */
    public Optional<Double> getHorizontalCursorBValue() {
        if (horizontalCursorBParked || Double.isNaN(horizontalCursorBValue))
            return Optional.empty();
        else
            return Optional.of(horizontalCursorBValue);
    }


    /**
     * Any failure throws out the whole partly filled object. For a missing key,
     * Boolean.parseBoolean(null) gives false, meaning not parked, while Long.parseLong(null)
     * throws NumberFormatException and Double.parseDouble(null) throws NullPointerException, both
     * caught below; for example "abc" as a record number gives Optional.empty().
     */
    public static Optional<StoredCursorProperties> fromWindowProperties(Properties properties){
        try {
            StoredCursorProperties storedCursorProperties = new StoredCursorProperties();

            storedCursorProperties.verticalCursorAParked = Boolean.parseBoolean(properties.getProperty(WindowPropertiesFileKeys.VERTICAL_CURSOR_A_PARKED));
            storedCursorProperties.verticalCursorARecord = Long.parseLong(properties.getProperty(WindowPropertiesFileKeys.VERTICAL_CURSOR_A_RECORD));

            storedCursorProperties.verticalCursorBParked = Boolean.parseBoolean(properties.getProperty(WindowPropertiesFileKeys.VERTICAL_CURSOR_B_PARKED));
            storedCursorProperties.verticalCursorBRecord = Long.parseLong(properties.getProperty(WindowPropertiesFileKeys.VERTICAL_CURSOR_B_RECORD));

            // getProperty returns null for a missing key; that null is kept and later reported as
            // empty by getAxisIdentifier.
            storedCursorProperties.axisIdentifier = properties.getProperty(WindowPropertiesFileKeys.HORIZONTAL_CURSOR_AXIS);


            storedCursorProperties.horizontalCursorAParked = Boolean.parseBoolean(properties.getProperty(WindowPropertiesFileKeys.HORIZONTAL_CURSOR_A_PARKED));
            // The text "NaN" parses back to Double.NaN, which is what populateCursorProperties
            // writes for a cursor with no value.
            storedCursorProperties.horizontalCursorAValue = Double.parseDouble(properties.getProperty(WindowPropertiesFileKeys.HORIZONTAL_CURSOR_A_VALUE));

            storedCursorProperties.horizontalCursorBParked = Boolean.parseBoolean(properties.getProperty(WindowPropertiesFileKeys.HORIZONTAL_CURSOR_B_PARKED));
            storedCursorProperties.horizontalCursorBValue = Double.parseDouble(properties.getProperty(WindowPropertiesFileKeys.HORIZONTAL_CURSOR_B_VALUE));


            return Optional.of(storedCursorProperties);
        } catch (NullPointerException | IllegalArgumentException ile){
            // A property is missing or not properly formatted.
            return Optional.empty();
        }
    }

    /**
     * Writes the current cursor state as the eight entries that fromWindowProperties reads. Needs
     * at least two X cursors and two Y cursors: index 0 is cursor A and index 1 is cursor B.
     */
    public static void populateCursorProperties(
            XYCursors xyCursors,
            Properties properties
    ) {


        List<XWidget> xCursors = xyCursors.getXCursors();

        properties.setProperty(WindowPropertiesFileKeys.VERTICAL_CURSOR_A_PARKED, Boolean.toString(xCursors.get(0).isParked()));
        // The record number is written even when the cursor is parked; the reader ignores it in
        // that case.
        properties.setProperty(WindowPropertiesFileKeys.VERTICAL_CURSOR_A_RECORD, Long.toString(xCursors.get(0).getCalculatedRecNumber()));
        properties.setProperty(WindowPropertiesFileKeys.VERTICAL_CURSOR_B_PARKED, Boolean.toString(xCursors.get(1).isParked()));
        properties.setProperty(WindowPropertiesFileKeys.VERTICAL_CURSOR_B_RECORD, Long.toString(xCursors.get(1).getCalculatedRecNumber()));

        // Properties.setProperty rejects a null value with NullPointerException, so the common
        // axis identifier has to be non-null here.
        String commonYAxisIdentifier = xyCursors.getCommonYAxisIdentifier();
        properties.setProperty(WindowPropertiesFileKeys.HORIZONTAL_CURSOR_AXIS, commonYAxisIdentifier);

        List<YWidget> yCursors = xyCursors.getYCursors();

        properties.setProperty(WindowPropertiesFileKeys.HORIZONTAL_CURSOR_A_PARKED, Boolean.toString(yCursors.get(0).isParked()));
        // Both horizontal values are measured on the common axis; a cursor with no value there is
        // written as NaN, which Double.toString turns into "NaN" and the reader reports as empty.
        properties.setProperty(WindowPropertiesFileKeys.HORIZONTAL_CURSOR_A_VALUE, Double.toString(yCursors.get(0).getAxisValue(commonYAxisIdentifier).orElse(Double.NaN)));
        properties.setProperty(WindowPropertiesFileKeys.HORIZONTAL_CURSOR_B_PARKED, Boolean.toString(yCursors.get(1).isParked()));
        properties.setProperty(WindowPropertiesFileKeys.HORIZONTAL_CURSOR_B_VALUE, Double.toString(yCursors.get(1).getAxisValue(commonYAxisIdentifier).orElse(Double.NaN)));
    }

}
