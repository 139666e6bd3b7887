package FileIO;

/**
 * This class contains the XML and other filenames used in capture files
 *
 * Not all files are always created
 *
 */
public class AdditionalFiles {
    /**
     * These two are package-private; the other names are public.
     */
    static final String notesText      = "notes.txt";
    static final String triggersText   = "triggers.txt";
    public static final String annotationsXML ="annotations.xml";
    public static final String confXML = "conf.xml";
    public static final String WINDOW_PROPERTIES = "window.properties";
    public static final String TRACE_COLORS = "trace-colors.properties";
}
