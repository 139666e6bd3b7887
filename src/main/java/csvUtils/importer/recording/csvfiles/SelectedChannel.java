/*
 * One chosen CSV column: its source file, its header text and its index into each split data line.
 */
package csvUtils.importer.recording.csvfiles;

import java.io.File;

public class SelectedChannel {
    public File csvFile;
    public String columnHeader;
    public int columnIndex;
}
