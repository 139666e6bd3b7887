/*
 * Plain record of one directory's conversion: absolute source and destination paths, pass flag,
 * and the converter's error message, or "OK" on success.
 */
package archive.dsconverter.batchconverter;

public class BatchConversionResult
{
    public String srcRecDirStr;
    public String dstRecDirStr;
    public boolean conversionOK;
    public String errorMsg;

    public
    BatchConversionResult (String srcRecDirStr, String dstRecDirStr, boolean conversionOK, String errorMsg)
    {
        this.srcRecDirStr = srcRecDirStr;
        this.dstRecDirStr = dstRecDirStr;
        this.conversionOK = conversionOK;
        this.errorMsg = errorMsg;
    }
}
