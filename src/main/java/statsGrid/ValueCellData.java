/*
 * Cell data for value columns: shows a blank for an end cell, "WORKING" while notSet is true, and
 * otherwise the base class formatting.
 */
package statsGrid;

import com.elsano.qc.utils.UnitsFormatRecord;

public class ValueCellData extends CellDataBase {
	/**
	 * CSS that right-aligns the cell text.
	 */
	public static final String textStyle = "-fx-alignment: CENTER-RIGHT;";
	/**
	 * Takes precedence over notSet in both getters.
	 */
	public boolean endCell = false;
	@Override
	public String getFormattedValueString() {
		String retVal = "Not Set";
		if(endCell) { retVal = " "; }
		else if(notSet) {retVal = "WORKING";}
		else { retVal = super.getFormattedValueString(); }

		return retVal;
	}
	@Override
	public String getValueString(UnitsFormatRecord unitsFormatRecord) {
		String retVal = "Not Set";
		if(endCell) { retVal = " "; }
		else if(notSet) {retVal = "WORKING";}
		else {retVal = super.getValueString(unitsFormatRecord); }

		return retVal;
	}
	
	@Override
	public void invalidateData() {
		// After this call both getters return "WORKING" until notSet is cleared again.
		notSet = true;
	}
}
