package chartAxis;

/**
 * Three x-axis modes; toString returns the stored label instead of the constant name.
 */
public enum XAxisModes {
    ABSOLUTE("Absolute"),
    RELATIVE ("Relative"),
    COUNT ("Count");

    private final String text;

    XAxisModes(String s) {
        text = s;
    }

    @Override
    public String toString() {
        return text;
    }
}
