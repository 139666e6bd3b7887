package csvUtils.importer;

import java.util.ArrayList;
import java.util.List;

public class CSVDataRows {
    // Attributes
    // ----------
    private List<CSVDataRow> dataRows = new ArrayList<>();

    private boolean isMultiRate;
    private int numberMissingValuesRows, multiRateRowIndex;

    // Methods
    //
    // ----------
    public List<CSVDataRow> getDataRows() { return dataRows; }
    public void setDataRows(List<CSVDataRow> dataRows) { this.dataRows=dataRows; }
    public void add(CSVDataRow dataRow) { dataRows.add(dataRow); }
    public CSVDataRow get(int rowIndex) { return dataRows.get(rowIndex); }
    public CSVDataRow getFirst() { return dataRows.getFirst(); }

    public int size() { return dataRows.size(); }

    public boolean isSingleRate() { return !isMultiRate; }
    public boolean isMultiRate() { return isMultiRate; }
    public int getNumberMissingValuesRows() { return numberMissingValuesRows; }
    public int getMultiRateRowIndex() { return multiRateRowIndex; }

    public int numberDataRows() { return size(); }
    public boolean isValidRowIndex(int rowIndex) { return (rowIndex>=0 && rowIndex<size()); }

    /**
     * A file counts as multi-rate only when a run of rows with a changed channel null pattern both
     * starts and ends inside the data; numberMissingValuesRows is the length of that run.
     */
    public void extractProperties(CSVHeader csvHeader) {
        isMultiRate = false;
        numberMissingValuesRows = 0;
        // multiRateRowIndex starts at -1 and is set by the -1 check below to the first row whose
        // pattern changes.
        multiRateRowIndex = -1;

        boolean isSameColumnValuesMissing;
        int blockStartRowIndex = -1, blockEndRowIndex = -1;

        for (int i=0; i<dataRows.size(); i++) {
            // Row 0 compares against -1 and always reports the same pattern, so the first row can
            // never start a block.
            isSameColumnValuesMissing = isSameColumnValuesMissing(csvHeader, i, i - 1);

            if (!isSameColumnValuesMissing) {
                // 1st Channel Value block present; Missing values block starts; multi-rate CSV File
                if (multiRateRowIndex == -1) multiRateRowIndex = i;

                // Example: the pattern changes at row 5 and again at row 9, giving start 4, end 9
                // and 9-4-1 = 4 missing rows.
                blockStartRowIndex = i - 1;
                // Check when next block starts
                for (int j=i+1; j<dataRows.size(); j++) {
                    isSameColumnValuesMissing = isSameColumnValuesMissing(csvHeader, j, j - 1);
                    if (!isSameColumnValuesMissing) {
                        // Next Channel Values Block starting identified
                        blockEndRowIndex = j;
                        break;
                    }
                }
                // Only the first block is measured; a change with no second change after it leaves
                // blockEndRowIndex at -1 and the file single-rate.
                if (blockEndRowIndex != -1) break; // Exit outer for loop
            }
        }

        if ((blockStartRowIndex != -1) && (blockEndRowIndex != -1)) {
            // Missing values block identified
            numberMissingValuesRows = blockEndRowIndex - blockStartRowIndex - 1;
        }

        if (numberMissingValuesRows != 0) isMultiRate = true;
    }

    /**
     * Returns false as soon as one channel column is null in one row and not null in the other;
     * differing non-null values still count as the same.
     */
    private boolean isSameColumnValuesMissing(CSVHeader csvHeader, int row_nIndex, int row_mIndex) {
        if ((row_nIndex==-1) || (row_mIndex==-1)) return true; // Non-descriptive default

        String header = csvHeader.getLine(true);
        // Columns are matched by position; cells beyond the header's tokens are not compared.
        String[] columnHeaders = header.split(",");
        boolean isChannelHeader;
        List<Double> dataRow_n_values = dataRows.get(row_nIndex).getValues();
        List<Double> dataRow_m_values = dataRows.get(row_mIndex).getValues();
        String columnHeader;
        Double prevRowValue;
        Double currRowValue;
        // "Time" column value ignored in 1st comparison loop
        for (int j=1; j<dataRow_n_values.size() && j<columnHeaders.length; j++) {
            columnHeader = columnHeaders[j];
            prevRowValue = dataRow_n_values.get(j);
            currRowValue = dataRow_m_values.get(j);

            // Must now check Value Block Rows for NULLs in the Channel columns only
            isChannelHeader = csvHeader.isChannel(columnHeader);
            if (isChannelHeader) {
                if (( (prevRowValue !=null) && (currRowValue ==null)) ||
                    ((prevRowValue ==null) && (currRowValue !=null)) ) return false;
            }
        }

        return true; // All equal values or all NULL values
    }
}
