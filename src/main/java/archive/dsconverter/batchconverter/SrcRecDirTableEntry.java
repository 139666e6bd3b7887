/*
 * Holds one row of the clashing-directory table; PropertyValueFactory "srcRecDir" reads the name
 * through getSrcRecDir.
 */
package archive.dsconverter.batchconverter;

public class SrcRecDirTableEntry
{
    private String srcRecDir;

    public SrcRecDirTableEntry(String srcRecDir)
    {
        this.srcRecDir = srcRecDir;
    }

    public
    String getSrcRecDir()
    {  return srcRecDir;  }

    public
    void setSrcRecDir(String srcRecDir)
    {  this.srcRecDir = srcRecDir;  }
}
