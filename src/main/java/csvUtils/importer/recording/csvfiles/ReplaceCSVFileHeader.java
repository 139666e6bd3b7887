package csvUtils.importer.recording.csvfiles;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Rewrites a CSV file with its first line replaced, either in place or as a copy of the same name
 * in dstDir.
 */
public class ReplaceCSVFileHeader {

    private final CSVFile csvFile;
    private final String newHeader;
    private final boolean updateFile;
    private final File dstDir;
    private File updatedFile;

    public ReplaceCSVFileHeader(CSVFile csvFile, String newHeader, boolean updateFile, File dstDir) {
        this.csvFile = csvFile;
        this.newHeader = newHeader;
        this.updateFile = updateFile;
        this.dstDir = dstDir;
    }

    public File getUpdatedFile() {
        return updatedFile;
    }


    public boolean replace() {

        // create a new temporary file
        File tempDir;
        // The temp file is created in the directory it will end up in, so the final renameTo stays
        // within one directory.
        if (updateFile) {
            tempDir = new File(csvFile.csvFile.getParent());
        } else {
            tempDir = dstDir;
        }
        File tmpFile;
        try {
            String prefix = "tmp";
            // The original name is the temp suffix, so the temp file keeps the same extension.
            String suffix = csvFile.csvFile.getName();
            tmpFile = File.createTempFile(prefix, suffix, tempDir);
        } catch (IOException exception) {
            return false;
        }

        try (
                BufferedReader reader = new BufferedReader(new FileReader(csvFile.csvFile));
                BufferedWriter writer = new BufferedWriter(new FileWriter(tmpFile, true))
        ) {

            // copy the source file while replacing the first line
            int lineCounter = -1;

            String line;
            while ((line = reader.readLine()) != null) {

                lineCounter++;
                // Only the first line is replaced; an empty source file produces an empty output
                // with no header.
                if (lineCounter == 0) {
                    line = newHeader;
                }

                // write out the old / new line to the temp file
                writer.write(line);
                writer.newLine();
            }

        } catch (IOException exception) {
            return false;
        }

        // if updating the source file - just replace it with the new file
        if (updateFile) {

            // delete the old file
            boolean deleleOK = csvFile.csvFile.delete();
            if (deleleOK == false){
                return false;
            }

            // rename the tmp file to the old file
            File fileToRanme = tmpFile;
            boolean isMoved = fileToRanme.renameTo(csvFile.csvFile);
            if (isMoved == false) {
                return false;
            }
            updatedFile = csvFile.csvFile;

        } else {

            // get the source file
            File oldFile = csvFile.csvFile;
            String originalFileName = oldFile.getName();

            // rename the tmp file
            File fileToRanme = tmpFile;
            File renamedFile = new File(dstDir + File.separator + originalFileName);

            // check if the renamed file exists, if so, delete it
            if (renamedFile.exists() == true) {
                boolean deleleOK = renamedFile.delete();
                if(deleleOK == false){
                    return false;
                }
            }

            // rename the temp file to the general destination directory
            boolean isMoved = fileToRanme.renameTo(renamedFile);
            if (isMoved == false) {
                return false;
            }
            updatedFile = renamedFile;
        }

        return true;
    }

}
