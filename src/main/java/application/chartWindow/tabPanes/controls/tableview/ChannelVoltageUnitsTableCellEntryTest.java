/*
 * Each column is held as a JavaFX property. setValue and getRowValues use the same column order, 0
 * to 4. The interpolate property also serves as the row's check box.
 */
package application.chartWindow.tabPanes.controls.tableview;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Row of the TableViewControlTest demo table: index, channel, voltage, units and an interpolate
 * check box, in column order.
 */
class ChannelVoltageUnitsTableCellEntryTest extends CheckboxTableRowEntry {

	private final SimpleStringProperty index;
	private final SimpleStringProperty channel;
	private final SimpleStringProperty voltage;
	private final SimpleStringProperty units;
	private final SimpleBooleanProperty interpolate;

	public ChannelVoltageUnitsTableCellEntryTest(String index, String channel, String voltage, String units, boolean interpolate) {
		this.index = new SimpleStringProperty(index);
		this.channel = new SimpleStringProperty(channel);
		this.voltage = new SimpleStringProperty(voltage);
		this.units = new SimpleStringProperty(units);
		this.interpolate = new SimpleBooleanProperty(interpolate);
	}

	public String getIndex() {
		return index.get();
	}

	public String getChannel() {
		return channel.get();
	}

	public String getVoltage() {
		return voltage.get();
	}

	public String getUnits() {
		return units.get();
	}

	public boolean getInterpolate() {
		return interpolate.get();
	}

	@Override
	public int getRowIndex() {
		// The row index comes from the index column's text, so "3" gives 3. Text that is not a
		// whole number throws NumberFormatException.
		return Integer.parseInt(index.get());
	}

	@Override
	public void setValue(int colIndex, Object newValue) {
		// Column 4 takes a Boolean and the other columns take a String. A value of the wrong type
		// throws ClassCastException, and a column index outside 0 to 4 is ignored.
		if (colIndex == 0) {
			index.set((String) newValue);
		} else if (colIndex == 1) {
			channel.set((String) newValue);
		} else if (colIndex == 2) {
			voltage.set((String) newValue);
		} else if (colIndex == 3) {
			units.set((String) newValue);
		} else if (colIndex == 4) {
			interpolate.set((Boolean) newValue);
		}
	}

	@Override
	public List<String> getRowValues() {
		List<String> rowValues = new ArrayList<String>();
		rowValues.add(index.get());
		rowValues.add(channel.get());
		rowValues.add(voltage.get());
		rowValues.add(units.get());
		// The flag is written in upper case, so true becomes "TRUE" and false becomes "FALSE".
		rowValues.add(Boolean.toString(interpolate.get()).toUpperCase());
		return rowValues;
	}

	@Override
	public SimpleBooleanProperty checkboxProperty() {
		// This returns the interpolate property itself, so checking or clearing the box changes
		// the row's interpolate value directly.
		return interpolate;
	}
}
