/*
 * Loads and saves pattern files through a shared FileChooser filtered to *.pat, moving data
 * between the file and the pattern tables and repeat controls of a PatternsTabPane. Loading clears
 * every table, then reads the file line by line through a small state machine. A section header
 * selects SETUP, REPEAT or one voltage channel, the lines inside fill that section, and @end
 * returns to looking for a header. Saving writes the same sections as CRLF lines, one channel
 * section per table in the map's order, and both remember the chosen file's directory for the next
 * dialog.
 */
package application.chartWindow.tabPanes;

import application.Globals;
import application.chartWindow.tabPanes.controls.PatternTableControl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.stage.FileChooser;

import properties.ConfigManager;
import properties.UserConfigManager;

public class PatternFileIO {

	protected PatternsTabPane patternsTabPane = null;
	/**
	 * Taken from the tab pane at construction, so the tab pane must have built its PatternTables
	 * before this object is created.
	 */
	protected PatternTables patternTables;

	/**
	 * Last directory a file was picked from; it starts as the user's previous directory, falling
	 * back to the configured file directory.
	 */
	private String patternFileDirectory;
	private String patternExt = "pat";
	private FileChooser fileChooser = new FileChooser();

	public PatternFileIO(PatternsTabPane patternsTabPane) {
		this.patternsTabPane = patternsTabPane;
		this.patternTables = patternsTabPane.patternTables;
		UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();
		this.patternFileDirectory = userProperties.getPreviousUserDirectory();
		if (patternFileDirectory == null) {
			this.patternFileDirectory = userProperties.getFileDirectory();
		}
		fileChooser.setInitialDirectory(new File(patternFileDirectory));
		fileChooser.getExtensionFilters().clear();
		// The filter list is cleared first so *.pat is the only filter.
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Pattern", "*." + patternExt));

	}

	/**
	 * SECTIONSTART waits for a header; each other state says which section the following lines
	 * belong to.
	 */
	private enum LoadState {
		SECTIONSTART, SETUP, REPEAT, PATTERN12V, PATTERN5V, PATTERN3V3
	};

	/**
	 * Returns true once the whole file is read, and false if the dialog is cancelled or reading
	 * fails. Tables are cleared before the first line is read, so a failed read leaves them empty
	 * or partly filled.
	 */
	public boolean loadFromFile() {

		boolean retVal = false;

		fileChooser.setTitle("Load Pattern File");
		String fileDirectory = patternFileDirectory;
		if (fileDirectory == null) {
			UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();
			fileDirectory = userProperties.getPreviousUserDirectory();
			if (fileDirectory == null) {
				fileDirectory = userProperties.getFileDirectory();
			}
		}
		// a directory that is not there (a new user's "null") is not handed to the chooser, which refuses it
		File initialDirectory = new File(fileDirectory);
		fileChooser.setInitialDirectory(initialDirectory.isDirectory() ? initialDirectory : null);
		File selectedFile = fileChooser.showOpenDialog(Globals.primaryStage);

		if (selectedFile != null) {
			this.patternFileDirectory = selectedFile.getParent();
			try (BufferedReader reader = new BufferedReader(new FileReader(selectedFile))) {
				String line;
				// Numbers entries within a channel; each channel header resets it to 0, so every
				// table starts at index 0.
				int patternIdx = 0;
				LoadState loadState = LoadState.SECTIONSTART;
				patternsTabPane.patternTables.clearTables();
				while ((line = reader.readLine()) != null) {

					// lets skip lines that start with a #
					if (line.trim().startsWith("#"))
						continue;

					// if you see an @end, go back to looking for a section start.
					if (line.toLowerCase().startsWith("@end")) {
						loadState = LoadState.SECTIONSTART;
						continue;
					}

					// Headers match by case-insensitive prefix, so "@12V pattern" also opens the
					// 12V section, and lines outside any section are ignored.
					switch (loadState) {
						case SECTIONSTART :
							if (line.toLowerCase().startsWith("@SETUP".toLowerCase())) {
								loadState = LoadState.SETUP;
								continue;
							}
							if (line.toLowerCase().startsWith("@REPEAT".toLowerCase())) {
								loadState = LoadState.REPEAT;
								continue;
							}
							if (line.toLowerCase().startsWith("@12v".toLowerCase())) {
								loadState = LoadState.PATTERN12V;
								patternIdx = 0;
								continue;
							}
							if (line.toLowerCase().startsWith("@5v".toLowerCase())) {
								loadState = LoadState.PATTERN5V;
								patternIdx = 0;
								continue;
							}
							if (line.toLowerCase().startsWith("@3v3".toLowerCase())) {
								loadState = LoadState.PATTERN3V3;
								patternIdx = 0;
								continue;
							}
							break;

						// ----------------------------------------------------------
						// read Setup variables
						case SETUP :
							String[] strs = line.split("=");
							if (strs.length != 2) {
								break;
							}
							if (strs[0].toLowerCase().equals("12Vinit".toLowerCase())) {
							}
							if (strs[0].toLowerCase().equals("5Vinit".toLowerCase())) {
							}
							if (strs[0].toLowerCase().equals("3V3init".toLowerCase())) {
							}
							break;

						// ----------------------------------------------------------
						// read Repeat variables
						case REPEAT :
							strs = line.split("=");
							if (strs.length != 2) {
								break;
							}
							// Keys are compared untrimmed, so "RepeatCount = 5" matches nothing.
							// The value is trimmed before parsing, and a non-integer count throws
							// NumberFormatException out of this method.
							if (strs[0].toLowerCase().equals("RepeatCount".toLowerCase())) {
								int count = Integer.parseInt(strs[1].trim());
								Integer countValue = count;
								patternsTabPane.getController().patternRepeatCountSpin.getValueFactory()
										.setValue(countValue);
							}
							if (strs[0].toLowerCase().equals("RepeatMode".toLowerCase())) {
								// The mode text is set on the combo box as it stands; saveToFile
								// writes it back the same way, and runPattern acts only on CYCLE,
								// COUNT or ONCE.
								patternsTabPane.getController().patternRepeatModeCB.setValue(strs[1].trim());
							}
							break;

						// ----------------------------------------------------------
						// read 12V Pattern
						case PATTERN12V :
							// Splits on a comma or one whitespace character, so "250ms 3300 TRUE"
							// yields three tokens, while doubled spaces yield extra empty tokens
							// and the line is skipped. The voltage gets an mv suffix that the
							// PatternEntry parser strips again.
							strs = line.split(",|\\s");
							if (strs.length == 3) {
								PatternEntry pe = new PatternEntry(Integer.toString(patternIdx++) + "," + strs[0].trim()
										+ "," + strs[1].trim() + "mv," + strs[2].trim());
								// Entries for a channel that has no table are parsed and then
								// dropped.
								if (patternTables.isPatternTable("12v")) {
									patternTables.patternTable("12v").getTable().getItems().add(pe);
								}
							}
							break;

						// ----------------------------------------------------------
						// read 5V Pattern
						case PATTERN5V :
							strs = line.split(",|\\s");
							if (strs.length == 3) {
								PatternEntry pe = new PatternEntry(Integer.toString(patternIdx++) + "," + strs[0].trim()
										+ "," + strs[1].trim() + "mv," + strs[2].trim());
								if (patternTables.isPatternTable("5v")) {
									patternsTabPane.patternTables.patternTable("5v").getTable().getItems().add(pe);
								}
							}
							break;

						// ----------------------------------------------------------
						// read 3V3 Pattern
						case PATTERN3V3 :
							strs = line.split(",|\\s");
							if (strs.length == 3) {
								PatternEntry pe = new PatternEntry(Integer.toString(patternIdx++) + "," + strs[0].trim()
										+ "," + strs[1].trim() + "mv," + strs[2].trim());
								if (patternTables.isPatternTable("3v3")) {
									patternsTabPane.patternTables.patternTable("3v3").getTable().getItems().add(pe);
								}
							}
							break;

						// ----------------------------------------------------------
						default :
							break;
					}

				}
				// Close the reader
				reader.close();
				// Reached only after the last line is read; the load button handler in
				// PatternRunHandler pushes the tables to the device and display only on true.
				retVal = true;
			} catch (IOException e) {
				retVal = false;
				e.printStackTrace();
			}
		}
		return retVal;

	}

	public boolean saveToFile() {

		// get a file and directory
		fileChooser.setTitle("Save Pattern");
		String fileDirectory = patternFileDirectory;
		if (fileDirectory == null) {
			UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();
			fileDirectory = userProperties.getPreviousUserDirectory();
			if (fileDirectory == null) {
				fileDirectory = userProperties.getFileDirectory();
			}
		}
		// a directory that is not there (a new user's "null") is not handed to the chooser, which refuses it
		File initialDirectory = new File(fileDirectory);
		fileChooser.setInitialDirectory(initialDirectory.isDirectory() ? initialDirectory : null);
		File selectedFile = fileChooser.showSaveDialog(Globals.primaryStage);

		if (selectedFile != null) {
			this.patternFileDirectory = selectedFile.getParent();

			// add the desired extension to our file if necessary
			if (!selectedFile.getName().endsWith("." + patternExt)) {
				// The check is case-sensitive, so "run.PAT" becomes "run.PAT.pat".
				selectedFile = new File(selectedFile.getParent(), selectedFile.getName() + "." + patternExt);
			}

			try {
				FileWriter fw = new FileWriter(selectedFile);
				BufferedWriter bw = new BufferedWriter(fw);

				// Write the boiler plate stuff;
				bw.write("#!qps.PowerPattern.2\r\n");
				bw.write("\r\n");

				// write setup section
				bw.write("@SETUP\r\n");
				bw.write("12Vinit=?\r\n");
				bw.write("5Vinit=?\r\n");
				bw.write("3V3init=?\r\n");
				bw.write("@END\r\n");
				bw.write("\r\n");

				// write repeat section
				bw.write("@REPEAT\r\n");
				bw.write("RepeatCount=" + Integer
						.toString(patternsTabPane.getController().patternRepeatCountSpin.getValue())
						+ "\r\n");
				bw.write("RepeatMode="
						+ patternsTabPane.getController().patternRepeatModeCB.getValue()
						+ "\r\n");
				bw.write("@END\r\n");
				bw.write("\r\n");

				// TreeMap iteration follows ChannelNameComparator, so sections appear in that
				// order, each headed by the raw map key. The loader matches a key only if it
				// begins with 12v, 5v or 3v3 in any case.
				Map<String, PatternTableControl> patternTablesMap = patternTables.getPatternTables();
				Iterator<Map.Entry<String, PatternTableControl>> it = patternTablesMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, PatternTableControl> entry = it.next();
					String channel = entry.getKey();
					PatternTableControl patternTable = entry.getValue();

					// write section name
					bw.write("@" + channel + "\r\n");

					ObservableList<PatternEntry> nodes = patternTable.getTable().getItems();
					for (PatternEntry pe : nodes) {
						// Entries are written in table order without their index; the loader
						// renumbers them from 0.
						String peStr = pe.asFileString();
						bw.write(peStr + "\r\n");
					}

					// write end section name
					bw.write("@END\r\n");

					// blank line between sections
					bw.write("\r\n");
				}

				// flush out the buffer and close the writer
				bw.flush();
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return false;

	}

}
