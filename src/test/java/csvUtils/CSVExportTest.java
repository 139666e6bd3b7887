package csvUtils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Known values exported through the CSV export interface with the options the export dialog sets
 * (delimiter, line terminator, precision, file set, channel selection) give the expected text and
 * file names.
 */
class CSVExportTest {

    @TempDir
    Path dir;

    /** A table of time and two channels, handed out line by line as the exporters do. */
    private static final class Table implements CSVIOif {
        private final double[][] rows = { {0, 1.234, -5}, {1, 2.5, Double.NaN}, {2, 1000.05, 7} };
        private final int precision;
        private String delimiter;
        private int next;

        Table(int precision) { this.precision = precision; }

        public String csvGetHeaderLine(String delimiter) {
            this.delimiter = delimiter;
            next = 0;
            return String.join(delimiter, "Time mS", "5V Voltage V", "5V Current mA");
        }

        public String csvGetNextLine() {
            if (next == rows.length) return "";
            double[] row = rows[next++];
            return toCSVString(row[0], 0) + delimiter + toCSVString(row[1], precision) + delimiter + toCSVString(row[2], precision);
        }

        public void csvTidyUp() { }

        public boolean csvTerminate() { return false; }
    }

    @Test
    void knownValuesAreExportedWithTheChosenOptions() throws IOException {
        CSVOptions options = new CSVOptions();
        options.delimiter = CSVDelimiters.SEMICOLON;
        options.lineTerminator = CSVLineTerminators.CrLf;
        options.valuePrecision = 1;
        Path file = dir.resolve("export.csv");

        try (BufferedWriter writer = Files.newBufferedWriter(file)) {
            assertTrue(new Table(options.valuePrecision).csvSaveToFile(writer, options.getDelimiter(), options.getLineTerminator()));
        }

        assertEquals("Time mS;5V Voltage V;5V Current mA\r\n0;1.2;-5\r\n1;2.5;\r\n2;1000;7\r\n", Files.readString(file));

        options.setNumberOfFiles(12);
        options.createFileIndexFormat();
        assertEquals("export03", options.createFileName("export", 3));
        options.forceOneFile = true;
        options.createFileIndexFormat();
        assertEquals("export", options.createFileName("export", 1));

        options.channelsToExport = "Voltage:5V,Current:5V";
        List<String[]> channels = options.channelsToExportList();
        assertArrayEquals(new String[] {"Voltage", "5V"}, channels.get(0));
        assertArrayEquals(new String[] {"Current", "5V"}, channels.get(1));
    }
}
