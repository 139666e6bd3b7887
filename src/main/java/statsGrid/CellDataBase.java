/*
 * Holds one double for a statistics grid cell and turns it into text, so a cell can be sorted by
 * value and used directly as a CharSequence. Every text view goes through getFormattedValueString,
 * which shows NaN and infinities as a blank. getValueString lets a caller use a UnitsFormatRecord
 * in place of the built-in formatter. The parent row, region cell and reference title are only
 * stored here.
 */
package statsGrid;

import com.elsano.qc.utils.ScalableUnits;
import com.elsano.qc.utils.UnitsFormatRecord;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;

public class CellDataBase implements Comparable<CellDataBase>, CharSequence {

	/**
	 * Shown for NaN and infinite values: a single space.
	 */
	protected static final String blankNAString = " ";
	protected static final String error = "ERROR";
	protected static final String NOT_SET_TEXT = "WORKING";

	private double value;
	/**
	 * Starts true so a new cell can be told apart from one that really holds 0.0; only setValue
	 * clears it, and nothing here sets it back.
	 */
	public boolean notSet = true;

	/**
	 * Each CharSequence method formats the value again on every call, so charAt and length only
	 * agree while the value stays unchanged.
	 */
	@Override
	public char charAt(int index) {
		return getFormattedValueString().charAt(index);
	}

	@Override
	public int length() {
		return getFormattedValueString().length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return getFormattedValueString().subSequence(start, end);
	}

	@Override
	public String toString() {
		return getFormattedValueString();
	}

	// does nothing by default
	public void invalidateData() {
	}

	// ---------------------------------------------------------------------------------------------------------------
	// VALUE
	// ---------------------------------------------------------------------------------------------------------------
	private final NumberFormat formatterWithSeparator = new DecimalFormat(ScalableUnits.getFormatString(true, 3));


	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
		this.notSet = false;
	}

	public String getFormattedValueString() {
		double d = getValue();
		// The two extreme doubles get fixed labels instead of a long string of digits; any other
		// finite value goes through the grouped formatter.
		if (d == Double.MAX_VALUE) {
			return "MAX_DOUBLE";
		} else if (d == -Double.MAX_VALUE) {
			return "-MAX_DOUBLE";
		} else if (Double.isFinite(d)) {
			return formatterWithSeparator.format(d);
		} else {
			return blankNAString;
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Compare
	// ---------------------------------------------------------------------------------------------------------------
	private boolean isUserTimeRange = false;

	public boolean isUserTimeRange() {
		return isUserTimeRange;
	}

	public void setIsUserTimeRange(boolean b) {
		isUserTimeRange = b;
	}

	@Override
	public int compareTo(CellDataBase o) {
		// Double.compare gives a total order: NaN sorts above every number, including Infinity,
		// and -0.0 sorts below 0.0, so blank NaN cells come last in an ascending sort.
		return Double.compare(this.getValue(), o.getValue());
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Parent
	// ---------------------------------------------------------------------------------------------------------------
	private Map<String, CellDataBase> parentRow = null;

	protected Map<String, CellDataBase> getParentRow() {
		return parentRow;
	}

	protected void setParentRow(Map<String, CellDataBase> parentRow) {
		this.parentRow = parentRow;
	}

	private RegionCellData parentRegionCell = null;

	protected RegionCellData getParentRegionCell() {
		return parentRegionCell;
	}

	protected void setParentRegionCell(RegionCellData parentRegionCell) {
		this.parentRegionCell = parentRegionCell;
	}

	private String refTitleText = null;

	protected String getRefTitleText() {
		return refTitleText;
	}

	protected void setRefTitleText(String r) {
		refTitleText = r;
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Value String
	// ---------------------------------------------------------------------------------------------------------------
	public String getValueString(UnitsFormatRecord unitsFormatRecord) {

		// With a record, only finiteness is checked, so Double.MAX_VALUE goes to the record's
		// formatter rather than showing as MAX_DOUBLE.
		if (unitsFormatRecord != null) {
			double d = getValue();
			if (Double.isFinite(d)) {
				return unitsFormatRecord.format(d);
			} else {
				return blankNAString;
			}
		} else {
			return getFormattedValueString();
		}
	}

}
