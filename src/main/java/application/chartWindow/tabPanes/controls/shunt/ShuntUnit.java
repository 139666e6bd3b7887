package application.chartWindow.tabPanes.controls.shunt;

/**
 * Units of a shunt resistance: the id used in fixture definitions and device commands and the
 * text shown to the user. ERROR marks a unit that could not be read.
 */
public enum ShuntUnit {
    MILLIOHM("mOhm", "m\u03A9"),
    OHM("Ohm", "\u03A9"),
    ERROR("Error", "Error");

    private final String xmlId;
    private final String displayValue;

    ShuntUnit(String xmlId, String displayValue) {
        this.xmlId = xmlId;
        this.displayValue = displayValue;
    }

    public String getXmlId() {
        return xmlId;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    /**
     * @return the unit with this id, ignoring case, or ERROR when there is none
     */
    public static ShuntUnit fromXmlId(String xmlId) {
        for (ShuntUnit unit : values()) {
            // Case is ignored, so "OHM" reads as OHM. A null id matches nothing and gives ERROR.
            if (unit.xmlId.equalsIgnoreCase(xmlId)) {
                return unit;
            }
        }
        return ERROR;
    }

    /**
     * @return the unit shown as this text, or ERROR when there is none
     */
    public static ShuntUnit fromDisplayValue(String displayValue) {
        for (ShuntUnit unit : values()) {
            // Display text must match exactly, case included.
            if (unit.displayValue.equals(displayValue)) {
                return unit;
            }
        }
        return ERROR;
    }
}
