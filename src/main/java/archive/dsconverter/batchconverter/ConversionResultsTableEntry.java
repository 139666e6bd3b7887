/*
 * Holds one preformatted row of the results table. Every value is a String built by
 * BatchConversionResultsTable: a directory name, "Success" or "Fail", or a percentage such as
 * "25%".
 */
package archive.dsconverter.batchconverter;

public class ConversionResultsTableEntry
{
    private String srcRecDir;
    private String dstRecDir;
    private String result;
    private String reductionPercentage;

    public ConversionResultsTableEntry(String srcRecDir, String dstRecDir, String result, String reductionPercentage)
    {
        this.srcRecDir = srcRecDir;
        this.dstRecDir = dstRecDir;
        this.result = result;
        this.reductionPercentage = reductionPercentage;
    }

    /**
     * PropertyValueFactory finds these getters by the names srcRecDir, dstRecDir, result and
     * reductionPercentage, so renaming one empties its column.
     */
    public
    String getSrcRecDir()
    {  return srcRecDir;  }

    public
    void setSrcRecDir(String srcRecDir)
    {  this.srcRecDir = srcRecDir;  }

    public
    String getDstRecDir()
    {  return dstRecDir;  }

    public
    void setDstRecDir(String dstRecDir)
    {  this.dstRecDir = dstRecDir;  }

    public
    String getResult()
    {  return result;  }

    public
    void setResult(String result)
    {  this.result = result;  }

    public
    String getReductionPercentage()
    {  return reductionPercentage;  }

    public
    void setReductionPercentage(String reductionPercentage)
    {  this.reductionPercentage = reductionPercentage;  }
}
