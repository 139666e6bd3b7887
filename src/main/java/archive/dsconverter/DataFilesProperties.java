/*
 * Determines the properties of a list of data files in parallel and reports success as a boolean,
 * with a status message in errorMsg. Entries are added singly or merged from another collection,
 * then determineProperties runs one task per entry on a work-stealing pool and checks the results
 * in insertion order.
 */
package archive.dsconverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFilesProperties {
    private final static Logger LOGGER = LoggerFactory.getLogger(DataFilesProperties.class);

    protected DataStorageConverter dataStorageConverter;
    protected List<DataFileProperties> dataFiles;
    protected String errorMsg;

    public DataFilesProperties(DataStorageConverter dataStorageConverter) {
        this.dataStorageConverter = dataStorageConverter;
        this.dataFiles = new ArrayList<>();
    }

    public void addDataFile(DataFileProperties dataFileProperties)
    {
        this.dataFiles.add(dataFileProperties);
    }

    public void addDataFile(DataFilesProperties dataFilesProperties)
    {
        // Copies the other collection's entries into this list. The entry objects are shared
        // rather than duplicated, and the source collection is left unchanged.
        this.dataFiles.addAll(dataFilesProperties.dataFiles);
    }

    public List<DataFileProperties> getDataFiles()
    {
        // Returns the live list, so changes made by callers affect this collection.
        return this.dataFiles;
    }

    public int numberDataFiles()
    {
        return this.dataFiles.size();
    }

    public void clear()
    {
        dataFiles.clear();
    }

    public boolean determineProperties() {
        this.errorMsg = "OK";

        List<Callable<Boolean>> callables = new ArrayList<>();

        for (DataFileProperties dataFile : this.dataFiles) {
            // Each task captures its own entry, and a failing entry records its absolute path in
            // errorMsg before returning false.
            callables.add(() -> {
                boolean ok = dataFile.determineProperties();
                if (!ok) {
                    errorMsg = "Error determining properties of data file " + dataFile.getFile().getAbsolutePath();
                }
                return ok;
            });
        }

        // Leaving this block, including by an early return, closes the pool, which waits for every
        // submitted task to finish.
        try (ExecutorService executor = Executors.newWorkStealingPool()) {

            List<Future<Boolean>> futures = new ArrayList<>();

            // Process all async calls (submit immediately)
            for (Callable<Boolean> callable : callables) {
                futures.add(executor.submit(callable));
            }

            // Read results
            for (Future<Boolean> future : futures) {
                try {
                    // Blocks until this task finishes. Results are checked in submission order, so
                    // the first false in that order ends the method even while later tasks are
                    // still running.
                    boolean result = future.get();
                    if (!result) {
                        return false;
                    }
                } catch (InterruptedException exception) {
                    this.errorMsg = "determineProperties() InterruptedException exception: " + exception.getMessage();
                    return false;
                } catch (ExecutionException exception) {
                    this.errorMsg = "determineProperties() ExecutionException exception: " + exception.getMessage();
                    return false;
                }
            }

        }

        if (!this.errorMsg.equals("OK")) {
            LOGGER.error("Error determining data file properties: " + this.errorMsg);
        }

        // Reached when every task returned true; an empty list also ends here with errorMsg left
        // as OK.
        return true;
    }
}
