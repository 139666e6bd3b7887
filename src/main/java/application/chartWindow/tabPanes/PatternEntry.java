/*
 * Holds one step of a voltage pattern in JavaFX properties so a TableView can bind to its time,
 * time unit, voltage and interpolate flag. Entries are built from values, copied from another
 * entry, or parsed from the comma-separated string that the file loader assembles. They are
 * written back out as a command string or a file line. The index is a plain int that
 * updateTableIndices keeps in step with table order.
 */
package application.chartWindow.tabPanes;

import com.elsano.qc.utils.UnitConverter;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TableView;

public class PatternEntry {

	private int index;
	private SimpleStringProperty time;
	private SimpleStringProperty timeUnits;
	private SimpleStringProperty voltage;
	private SimpleBooleanProperty interpolate;

	public PatternEntry(int index, String time, String timeUnits, String voltage, boolean interpolate) {
		this.index = index;
		this.time = new SimpleStringProperty(time);
		this.timeUnits = new SimpleStringProperty(timeUnits);
		this.voltage = new SimpleStringProperty(voltage);
		this.interpolate = new SimpleBooleanProperty(interpolate);
	}

	public PatternEntry(PatternEntry pe) {
		this.index = pe.index;
		this.time = new SimpleStringProperty(pe.time.get());
		this.timeUnits = new SimpleStringProperty(pe.timeUnits.get());
		this.voltage = new SimpleStringProperty(pe.voltage.get());
		this.interpolate = new SimpleBooleanProperty(pe.interpolate.get());
	}

	/**
	 * Parses "index,time,voltage,flag". For "0,250ms,3300mv,TRUE" the time stays "250ms", its last
	 * two characters "ms" become the unit, the voltage loses its last two characters to give
	 * "3300", and the flag is true. A time without m or u gets unit S, and any flag other than
	 * true, in any case, gives false.
	 */
	public PatternEntry(String patStr) {
		String[] fields = patStr.split(",");
		index = Integer.parseInt(fields[0].trim());
		fields[1] = fields[1].trim();
		if (fields[1].contains("m") || fields[1].contains("u")) {
			String subStr = fields[1].substring(0, fields[1].length() - 2);
			String u = fields[1].substring(fields[1].length() - 2, fields[1].length());
			this.time = new SimpleStringProperty(fields[1]);
			this.timeUnits = new SimpleStringProperty(u);
		} else {
			String subStr = fields[1].substring(0, fields[1].length() - 1);
			String u = "S";
			this.time = new SimpleStringProperty(fields[1]);
			this.timeUnits = new SimpleStringProperty(u);
		}
		fields[2] = fields[2].trim();
		String mV = fields[2].substring(0, fields[2].length() - 2);
		this.voltage = new SimpleStringProperty(mV);
		fields[3] = fields[3].trim();
		if (fields[3].toLowerCase().equals("true")) {
			this.interpolate = new SimpleBooleanProperty(true);
		} else {
			this.interpolate = new SimpleBooleanProperty(false);
		}
	}

	/**
	 * Joins UnitConverter.removeUnits of the stored time with the separate unit field, then the
	 * voltage, adding " i" when interpolating.
	 */
	public String asCmdString() {
		String timeNoUnits = UnitConverter.removeUnits(time.get());
		if (interpolate.get()) {
			return timeNoUnits + timeUnits.get() + " " + voltage.get() + " i";
		} else {
			return timeNoUnits + timeUnits.get() + " " + voltage.get();
		}
	}

	/**
	 * Uses the same layout but ends in TRUE or FALSE, giving three tokens that the loader splits
	 * on commas and single whitespace characters.
	 */
	public String asFileString() {
		String timeNoUnits = UnitConverter.removeUnits(time.get());
		if (interpolate.get()) {
			return timeNoUnits + timeUnits.get() + " " + voltage.get() + " TRUE";
		} else {
			return timeNoUnits + timeUnits.get() + " " + voltage.get() + " FALSE";
		}
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getTime() {
		return time.get();
	}

	public void setTime(String time) {
		this.time.set(time);
	}

	/**
	 * The unit s multiplies by 1000000, ms by 1000, and any other unit by 1, so a numeric part of
	 * 250 with unit ms gives 250000. The numeric part must parse as an int or
	 * NumberFormatException is thrown.
	 */
	public long getTimeUS() {
		long multiplier = 1;
		if (timeUnits.get().equalsIgnoreCase("s")) {
			multiplier = 1000000;
		} else if (timeUnits.get().equalsIgnoreCase("ms")) {
			multiplier = 1000;
		} else {
			multiplier = 1;
		}
		String timeNoUnits = UnitConverter.removeUnits(time.get());
		int t = Integer.parseInt(timeNoUnits);
		return t * multiplier;
	}

	public String getTimeUnits() {
		return timeUnits.get();
	}

	public void setTimeUnits(String timeUnits) {
		this.timeUnits.set(timeUnits);
	}

	public String getVoltage() {
		return voltage.get();
	}

	public int getVoltageInt() {
		return Integer.parseInt(voltage.get());
	}

	public void setVoltage(String voltage) {
		this.voltage.set(voltage);
	}

	public boolean isInterpolate() {
		return interpolate.get();
	}

	public void setInterpolate(boolean interpolate) {
		this.interpolate.set(interpolate);
	}

	/**
	 * Renumbers entries 0 to n-1 in current list order, for use after rows are added, removed or
	 * moved.
	 */
	public static void updateTableIndices(TableView<PatternEntry> tableView) {
		ObservableList<PatternEntry> patternEntries = tableView.getItems();
		int numEntries = patternEntries.size();

		for (int i = 0; i < numEntries; i++) {
			PatternEntry pe = patternEntries.get(i);
			pe.setIndex(i);
		}
	}

}
