/*
 * Keeps the pattern table of each channel in a TreeMap ordered by ChannelNameComparator and
 * applies each operation to every table. These operations are clearing the tables, querying the
 * device, and pushing the tables to the device through a PatternLoadTaskWorker shown in a progress
 * dialog. The file loader looks up channel keys 12v, 5v and 3v3 here.
 */
package application.chartWindow.tabPanes;

import application.chartWindow.tabPanes.controls.PatternLoadTaskWorker;
import application.chartWindow.tabPanes.controls.PatternTableControl;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import utils.comparators.ChannelNameComparator;

public class PatternTables {

	protected PatternsTabPane patternsTabPane;
	protected Map<String, PatternTableControl> patternTables;

	public PatternTables(PatternsTabPane patternsTabPane) {
		this.patternsTabPane = patternsTabPane;
		// In a TreeMap the comparator also decides key equality, so two names it rates equal share
		// one entry.
		this.patternTables = new TreeMap<String, PatternTableControl>(new ChannelNameComparator());
	}

	/**
	 * A second table for an equal channel key replaces the first.
	 */
	public void addPatternTable(String channel, PatternTableControl patternTableControl) {
		patternTables.put(channel, patternTableControl);
	}

	/**
	 * Returns the live map, so changes made by callers affect these tables.
	 */
	public Map<String, PatternTableControl> getPatternTables() {
		return patternTables;
	}

	public PatternTableControl patternTable(String channel) {
		return patternTables.get(channel);
	}

	public boolean isPatternTable(String channel) {
		PatternTableControl patternTable = patternTables.get(channel);
		if (patternTable == null) {
			return false;
		} else {
			return true;
		}
	}

	public void clearTables() {
		Iterator<Map.Entry<String, PatternTableControl>> it = patternTables.entrySet().iterator();
		while (it.hasNext()) {

			Map.Entry<String, PatternTableControl> entry = it.next();
			PatternTableControl patternTable = entry.getValue();
			patternTable.clearTable();
		}
	}

	public void updateDisplay() {
		patternsTabPane.patternDisplay.updateDisplay();
	}

	/**
	 * The worker and the dialog refer to each other: the worker is given the dialog before the
	 * dialog is shown.
	 */
	public void updateDevice() {
		PatternLoadTaskWorker task = new PatternLoadTaskWorker(patternsTabPane, patternTables);
		PatternFileIOProgressDialog progressDialog = new PatternFileIOProgressDialog(patternsTabPane, task);
		task.setProgressDialog(progressDialog);
		progressDialog.show();
	}

	public void queryDevice() {
		Iterator<Map.Entry<String, PatternTableControl>> it = patternTables.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, PatternTableControl> entry = it.next();
			PatternTableControl patternTable = entry.getValue();
			patternTable.queryDevice();
		}
	}

}
