/*
 * Writes five-row CSV files into a temporary directory and hands them to the single-file and
 * multi-file importers by setting private fields through reflection. The single-file test calls
 * readFirst100LDataRows directly, and the multi-file test fills the selector's file list and calls
 * notifyChanged. Both tests then read a preview column as its drawn text.
 */
package csvUtils.importer.recording;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static testsupport.QisFixture.onFx;

import csvUtils.importer.recording.csvfile.CSVRecordingImporter;
import csvUtils.importer.recording.csvfiles.CSVsRecordingImporter;
import csvUtils.importer.spreadsheet.CSVSpreadSheet;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import testsupport.QisFixture;

/**
 * Tools > Import CSV as New Recording, single file and several files: a file of 5 data rows, fewer
 * than the 10 the preview shows, is previewed with its own rows when it is picked (the pick itself
 * is a native file chooser, so the file is handed to the dialog as the chooser hands it on).
 */
@ExtendWith(QisFixture.class)
class ShortCSVFilePreviewTest {

    @TempDir
    Path dir;

    /**
     * The columns are time, voltage and current. Row i holds i, 5000 + i and scale * i, so a scale
     * of 100 gives currents 0, 100, 200, 300 and 400.
     */
    private File csv(String name, String rail, int scale) throws Exception {
        StringBuilder csv = new StringBuilder("Time mS," + rail + " Voltage mV," + rail + " Current uA\n");
        for (int i = 0; i < 5; i++) {
            csv.append(i).append(',').append(5000 + i).append(',').append(scale * i).append('\n');
        }
        File file = dir.resolve(name).toFile();
        Files.writeString(file.toPath(), csv);
        return file;
    }

    @Test
    void aFiveRowFileIsPreviewedWithItsRows() throws Exception {
        File file = csv("five.csv", "5V", 100);
        // Runs on the FX thread because the importer builds its preview controls.
        CSVSpreadSheet preview = onFx(() -> {
            CSVRecordingImporter importer = new CSVRecordingImporter();
            // Sets the file the way the chooser would hand it on.
            field(CSVRecordingImporter.class, "csvFile").set(importer, file);
            // The method's result is boxed, so it is compared with true through assertEquals.
            assertEquals(true, call(importer, "readFirst100LDataRows"));
            return (CSVSpreadSheet) field(CSVRecordingImporter.class, "spreadsheetView").get(importer);
        });
        // Empty cells are filtered out in column, so this list holds only the filled values, each
        // shown with three decimals.
        assertEquals(List.of("0.000", "100.000", "200.000", "300.000", "400.000"), column(preview, "5V Current uA"));
    }

    @Test
    void fiveRowFilesAreMergedInThePreview() throws Exception {
        // The second file's scale is 200, so its currents run 0, 200, 400, 600 and 800.
        List<File> files = List.of(csv("five.csv", "5V", 100), csv("five12.csv", "12V", 200));
        CSVSpreadSheet preview = onFx(() -> {
            CSVsRecordingImporter importer = new CSVsRecordingImporter();
            // The selector's class is taken at runtime, because its type is not referenced here.
            Object selector = field(CSVsRecordingImporter.class, "csvFileSelector").get(importer);
            ((List<File>) field(selector.getClass(), "files").get(selector)).addAll(files);
            importer.notifyChanged();
            return (CSVSpreadSheet) field(CSVsRecordingImporter.class, "spreadsheetView").get(importer);
        });
        // Only the first five values are compared, since the merged column may hold more filled
        // cells.
        assertEquals(List.of("0.000", "100.000", "200.000", "300.000", "400.000"), column(preview, "5V Current uA").subList(0, 5));
        assertEquals(List.of("0.000", "200.000", "400.000", "600.000", "800.000"), column(preview, "12V Current uA").subList(0, 5));
    }

    private static List<String> column(CSVSpreadSheet preview, String header) throws Exception {
        // Drops the first node the column gives, then keeps only Text nodes whose trimmed text is
        // not empty.
        return onFx(() -> preview.columnCellNodes(header).stream().skip(1).filter(Text.class::isInstance)
                .map(node -> ((Text) node).getText().trim()).filter(text -> !text.isEmpty()).toList());
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, and setAccessible opens
     * private ones.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object call(Object target, String method) throws Exception {
        // Looks up a no-argument method declared on the target's runtime class and opens it even
        // if it is private.
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }
}
