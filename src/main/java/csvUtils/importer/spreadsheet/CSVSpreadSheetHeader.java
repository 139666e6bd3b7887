/*
 * Holds the ordered column titles of a spreadsheet, storing the caller's list rather than a copy,
 * and maps titles to column positions.
 */
package csvUtils.importer.spreadsheet;

import java.util.ArrayList;
import java.util.List;

public class CSVSpreadSheetHeader {
	
	
	protected List<String> columnHeaders;
	
	public CSVSpreadSheetHeader() {		
		this(new ArrayList<String>());
	}
	
	public CSVSpreadSheetHeader(List<String> headerColumns) {
		this.columnHeaders = headerColumns;
	}
	
	public void addColumnHeader(String columnHeader) {
		columnHeaders.add(columnHeader);
	}
	
	public int numberColumns() {
		return columnHeaders.size();
	}
	
	public String getColumnHeader(int columnIndex) {
		return columnHeaders.get(columnIndex);
	}
	
	public void setColumnHeader(String columnHeader, int columnIndex) {
		columnHeaders.set(columnIndex, columnHeader);
	}

	/**
	 * Linear search that returns the first exact match, so duplicate titles resolve to the lowest
	 * index; -1 means not found.
	 */
	public int columnIndex(String columnHeader) {
		for(int col = 0; col < columnHeaders.size(); col++) {
			if(columnHeaders.get(col).equals(columnHeader)) {
				return col;
			}
		}
		return -1;
	}
}
