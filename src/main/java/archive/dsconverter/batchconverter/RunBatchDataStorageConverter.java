/*
 * Runs a whole batch conversion on whichever thread calls run, then hands the overall pass flag
 * and the per-directory results to the dialog's convertComplete.
 */
package archive.dsconverter.batchconverter;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.List;

public class RunBatchDataStorageConverter implements Runnable
{
    private final BatchDataStorageConverterDialog batchDataStorageConverterDialog;
    private final BatchDataStorageConverter batchDataStorageConverter;


    public
    RunBatchDataStorageConverter(BatchDataStorageConverterDialog
                                 batchDataStorageConverterDialog,
                                 BatchDataStorageConverter batchDataStorageConverter)
    {
        this.batchDataStorageConverterDialog = batchDataStorageConverterDialog;
        this.batchDataStorageConverter = batchDataStorageConverter;
    }




    @Override
    public void run()
    {
        boolean convertOK = batchDataStorageConverter.convert();

        List<BatchConversionResult> batchConversionResults = batchDataStorageConverter.batchConversionResults;

        // JavaFX controls may only be changed on the FX thread, hence runOnFxThread; the result
        // list is complete because convert has returned.
        JavaFXUtilities.runOnFxThread(() -> batchDataStorageConverterDialog.convertComplete(convertOK, batchConversionResults));
    }
}
