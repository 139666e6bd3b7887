/*
 * Holds one spreadsheet row as a list of nullable Doubles indexed by column. The constructor keeps
 * the caller's list, so later changes on either side are shared. isValue is the guard callers use
 * before reading or formatting a cell.
 */
package csvUtils.importer.spreadsheet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CSVSpreadSheetDataRow {

	protected List<Double> dataRow;

	public CSVSpreadSheetDataRow() {
		this(new ArrayList<Double>());
	}

	public CSVSpreadSheetDataRow(List<Double> dataRow) {
		this.dataRow = dataRow;
	}

	public int numberColumns() {
		return dataRow.size();
	}

	public int size() {
		return dataRow.size();
	}

	public void addValue(Double value) {
		dataRow.add(value);
	}

	public void clear() {
		dataRow.clear();
	}

	public Double getValue(int columnIndex) {
		return dataRow.get(columnIndex);
	}

	public void setValue(Double value, int columnIndex) {
		dataRow.set(columnIndex, value);
	}

	public String getFormattedValue(int columnIndex, DecimalFormat df) {
		return df.format(getValue(columnIndex));
	}
	
	/**
	 * Returns false instead of throwing for an out-of-range column, and also returns false for
	 * null, NaN or infinite values.
	 */
	public boolean isValue(int columnIndex) {
		
		Double value;
		try {
			value = dataRow.get(columnIndex);
		}
		catch(IndexOutOfBoundsException exception) {
			return false;
		}
		if(value == null) {
			return false;
		}
		if(Double.isFinite(value) == false) {
			return false;
		}
		return true;
	}

}
