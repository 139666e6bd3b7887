/*
 * A Runnable that runs dataStorageConverter.convert() and then passes its outcome and error
 * message to the dialog's convertComplete on the JavaFX thread.
 */
package archive.dsconverter;

import com.elsano.qc.jfxutils.JavaFXUtilities;

public class RunDataStorageConverter  implements Runnable {

    private final DataStorageConverterDialog dataStorageConverterDialog;
    private final DataStorageConverter dataStorageConverter;

    public RunDataStorageConverter(DataStorageConverterDialog dataStorageConverterDialog,
                                   DataStorageConverter dataStorageConverter) {
        this.dataStorageConverterDialog = dataStorageConverterDialog;
        this.dataStorageConverter = dataStorageConverter;
    }


    @Override
    public void run() {

        boolean convertOK = dataStorageConverter.convert();
        String errorMsg = dataStorageConverter.getErrorMsg();
        // The result and message are held in effectively final locals so the lambda can carry them
        // to the FX thread after convert() has returned.
        JavaFXUtilities.runOnFxThread(() ->  dataStorageConverterDialog.convertComplete(convertOK, errorMsg));

    }
}
