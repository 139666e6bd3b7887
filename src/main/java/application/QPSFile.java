/*
 * Reads and rewrites a recording's small text file of "Key: value" lines, found as the single .qps
 * file in a recording directory. Each line getter opens the file again and returns the first line
 * that starts with its key. The matching parser keeps the text after the first colon, trimmed.
 * update rewrites the whole file in a fixed key order. read gathers the values into a map whose
 * keys match the ones update(Map) writes back, so a read, edit and update round trip keeps the
 * same keys. No state is held between calls.
 */
package application;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class QPSFile {
	public static final String EXT = "qps";
	
	/**
	 * Lists only the entries whose name ends in ".qps", in any letter case, then requires exactly
	 * one match.
	 */
	public static File qpsFile(String qtlDir) {
		File qtlDirFile = new File(qtlDir);
		File[] dirFiles = qtlDirFile.listFiles(new FileFilter() {
			@Override public boolean accept(File file) {
				return endsWithExt(file);
			}
		});
		
		// listFiles gives null when the path is not a directory or cannot be read, so that case,
		// no match, and two or more matches all return null rather than choosing one.
		if(dirFiles == null || dirFiles.length != 1)
			return null;
		
		return new File(dirFiles[0].getAbsolutePath());
	}
	
	public static File qpsFile(File qtlDir) {
		return qpsFile(qtlDir.getAbsolutePath());
	}
	
	public static QPSIndexFiles qpsIndexFiles(String qtlDir) {
		return QPSIndexFiles.fromRecDir(new File(qtlDir));
	}
	
	/**
	 * Gives just the name with its extension, for example "rec.qps" for /x/rec/rec.qps, or null
	 * when qpsFile finds no single file.
	 */
	public static String archiveName(String qtlDir) {
		File qpsFile = qpsFile(qtlDir);
		if(qpsFile == null)
			return null;
		return qpsFile.getName();
	}
	
	/**
	 * Return file creation time.
	 * 
	 * @param qpsFile is a .qps file for a given recording
	 * @return creation time of the file, or null if it cannot be read
	 */
	public static FileTime fileCreationTime(File qpsFile) {
		try {
			// Asks the file system for the basic "creationTime" attribute; an IOException, such as
			// for a missing file, falls through to the null below.
			FileTime fileTime = (FileTime)Files.getAttribute(qpsFile.toPath(), "creationTime");
			return fileTime;
		} catch (IOException e) { }
		return null;
	}
	
	public static Date fileCreationDate(File qpsFile) {
		FileTime fileTime = fileCreationTime(qpsFile);
		if(fileTime == null)
			return null;
		// Keeps millisecond precision only, so any finer part of the FileTime is dropped.
		return new Date(fileTime.toMillis());
	}
	
	/**
	 * Each of these getters returns the whole line, key included, or null when the key is absent
	 * or the file cannot be read.
	 */
	public static String qpsFileStartedLine(File qpsFile) {
		return readLine(qpsFile, "Started:");
	}
	
	public static String qpsFileStartedLine_nS(File qpsFile) {
		return readLine(qpsFile, "Started_nS:");
	}
	
	public static String qpsFileSavedLine(File qpsFile) {
		return readLine(qpsFile, "Saved:");
	}
	
	public static String qpsFileDeviceLine(File qpsFile) {
		return readLine(qpsFile, "Device:");
	}
	
	public static String qpsFileFixtureLine(File qpsFile) {
		return readLine(qpsFile, "Fixture:");
	}
	
	public static String qpsFileStateLine(File qpsFile) {
		return readLine(qpsFile, "State:");
	}
	
	public static String qpsFileDSVersionLine(File qpsFile) {
		return readLine(qpsFile, "dsVersion:");
	}
	
	public static String qpsFileConnectionLine(File qpsFile) {
		return readLine(qpsFile, "Connection:");
	}
	
	public static String qpsCaptureAppVersionLine(File qpsFile) {
		return readLine(qpsFile, "CaptureAppVersion:");
	}
	
	public static LocalDateTime startedSavedTime(String timeString) {
		// Only the first colon separates key from value, so "Started: 2021 03 04 05:06:07" keeps
		// its time colons and parses to 2021-03-04T05:06:07. Text in any other layout throws
		// DateTimeParseException.
		int colonIndex = timeString.indexOf(":");
		if(colonIndex == -1)
			return null;
		
		String started_saved_str = timeString.substring(colonIndex + 1);
		started_saved_str = started_saved_str.trim();
		
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy MM dd HH:mm:ss");
		return LocalDateTime.parse(started_saved_str, dtf);
	}
	
	public static long startedTime_nS(String nSTimeString) {
		int colonIndex = nSTimeString.indexOf(":");
		if(colonIndex == -1)
			return -1;
		
		String started_saved_str = nSTimeString.substring(colonIndex + 1);
		started_saved_str = started_saved_str.trim();
		
		// For "Started_nS: 1600000000123456789" this gives 1600000000123456789; a value that is
		// not a number throws NumberFormatException.
		return Long.parseLong(started_saved_str);
	}
	
	/**
	 * Null in gives null out, as with the other value parsers below. Since only the first colon
	 * splits, "Device: A:B" yields "A:B".
	 */
	public static String device(String deviceLine) {
		if(deviceLine == null)
			return null;
		
		int colonIndex = deviceLine.indexOf(":");
		if(colonIndex == -1)
			return null;
		
		String device = deviceLine.substring(colonIndex + 1);
		device = device.trim();
		
		return device;
	}
	
	public static String fixture(String fixtureLine) {
		if(fixtureLine == null)
			return null;
		
		int colonIndex = fixtureLine.indexOf(":");
		if(colonIndex == -1)
			return null;
		
		String fixture = fixtureLine.substring(colonIndex + 1);
		fixture = fixture.trim();
		
		return fixture;
	}
	
	public static String started(String startedLine) {
		if(startedLine == null)
			return null;
		
		int colonIndex = startedLine.indexOf(":");
		if(colonIndex == -1)
			return null;
		
		String started = startedLine.substring(colonIndex + 1);
		started = started.trim();
		
		return started;
	}
	
	public static String saved(String savedLine) {
		if(savedLine == null)
			return null;
		
		int colonIndex = savedLine.indexOf(":");
		if(colonIndex == -1)
			return null;
		
		String saved = savedLine.substring(colonIndex + 1);
		saved = saved.trim();
		
		return saved;
	}
	
	public static String state(String stateLine) {
		if(stateLine == null)
			return null;
		
		int colonIndex = stateLine.indexOf(":");
		if(colonIndex == -1)
			return null;
		
		String state = stateLine.substring(colonIndex + 1);
		state = state.trim();
		
		return state;
	}
	
	// returns string, e.g., "1.0", "1.1", "2.0"
	public static String dsVersion(String versionLine) {
		// A missing line, passed as null, counts as version "1.0", but a line with no colon gives
		// null.
		if(versionLine == null)
			return "1.0";
		
		int colonIndex = versionLine.indexOf(":");
		if(colonIndex == -1)
			return null;
		
		String dsVersion = versionLine.substring(colonIndex + 1);
		dsVersion = dsVersion.trim();
		
		return dsVersion;
	}
	
	// returns number, e.g., 1.0, 1.1, 2.0
	public static double dsVersionNumber(String versionLine) {
		String dsVersionStr = dsVersion(versionLine);
		// Both a null from dsVersion and text that Double cannot parse fall back to 1.0, while
		// "dsVersion: 2.0" gives 2.0.
		if(dsVersionStr == null) { return 1.0; }
		
		double dataFormatVersion;
		try {
			dataFormatVersion = Double.parseDouble(dsVersionStr);
		} catch(NumberFormatException exception) {
			dataFormatVersion = 1.0;
		}
		return dataFormatVersion;
	}
	
	// returns string, e.g., "IP=203.0.113.10"
	public static String connection(String connectionLine) {
		if(connectionLine == null)
			return null;
		
		int colonIndex = connectionLine.indexOf(":");
		if(colonIndex == -1)
			return null;
		
		String connection = connectionLine.substring(colonIndex + 1);
		connection = connection.trim();
		
		return connection;
	}
	
	// returns string, e.g., "v1.5"
	public static String qpsCaptureAppVersion(String appVersionLine) {
		if(appVersionLine == null)
			return null;
		
		int colonIndex = appVersionLine.indexOf(":");
		if(colonIndex == -1)
			return null;
		
		String appVersion = appVersionLine.substring(colonIndex + 1);
		appVersion = appVersion.trim();
		
		return appVersion;
	}
	
	/**
	 * Update QPS file with new start time, while maintaining dsVersion.
	 * 
	 * @param qpsFile -- qps file handle
	 * @param newStartRecNum -- record number of the new start
	 * @param dt_nS -- delta time between data samples
	 * @return true on sucess, false on failure
	 */
	public static boolean update(File qpsFile, long newStartRecNum, long dt_nS) {
		// Without a Started_nS line there is no base time to shift, so nothing is written.
		String startedLine_nS = QPSFile.qpsFileStartedLine_nS(qpsFile);
		if(startedLine_nS == null)
			return false;
		
		long startedTime_nS = QPSFile.startedTime_nS(startedLine_nS);
		// For example, record 1000 at dt_nS 1,000,000 gives 1,000,000,000 ns, so the start moves
		// one second later. The long product wraps without an error if it exceeds the long range.
		long elapsedToRegionStart_nS = newStartRecNum * dt_nS;
		long started_new_nS = startedTime_nS + elapsedToRegionStart_nS;
		// Integer division truncates, so 1,600,000,000,123,456,789 ns becomes 1,600,000,000,123 ms
		// for the human-readable line, while Started_nS keeps full precision.
		long started_new_mS = started_new_nS / 1000000;
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(started_new_mS);
		// Treats the value as milliseconds since the epoch and renders it in the JVM's default
		// time zone, so the "Started:" text depends on where this runs.
		LocalDateTime started_new = LocalDateTime.ofInstant(calendar.toInstant(), calendar.getTimeZone().toZoneId());
		
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy MM dd HH:mm:ss");
		// Saved records the moment of this rewrite, not the recording time.
		LocalDateTime now = LocalDateTime.now();
		
		String Started_new = "Started: " + started_new.format(dtf);
		String Started_nS_new = "Started_nS: " + started_new_nS;
		// Only the value after the key is kept, so the key is written once; a missing line stays
		// missing.
		String deviceLine = qpsFileDeviceLine(qpsFile);
		String fixtureLine = qpsFileFixtureLine(qpsFile);
		String Device_new = deviceLine == null ? null : "Device: " + device(deviceLine);
		String Fixture_new = fixtureLine == null ? null : "Fixture: " + fixture(fixtureLine);
		String State_new = "State: PERSIST";
		String Saved_new = "Saved: " + now.format(dtf);
		// If the file had no dsVersion line, dsVersion returns "1.0", so the rewritten file gains
		// "dsVersion: 1.0".
		String DSVersion_new = "dsVersion: " + QPSFile.dsVersion(qpsFileDSVersionLine(qpsFile));
		String captureAppVersionLine = qpsCaptureAppVersionLine(qpsFile);
		String connectionLine = qpsFileConnectionLine(qpsFile);
		
		// FileWriter truncates the file as it opens, so every value above must be read before this
		// point; reads placed after it would find an empty file.
		try(BufferedWriter writer = new BufferedWriter(new FileWriter(qpsFile))) {
			writer.write(Started_new);
			writer.newLine();
			writer.write(Started_nS_new);
			writer.newLine();
			if(Device_new != null) {
				writer.write(Device_new);
				writer.newLine();
			}
			if(Fixture_new != null) {
				writer.write(Fixture_new);
				writer.newLine();
			}
			writer.write(State_new);
			writer.newLine();
			writer.write(Saved_new);
			writer.newLine();
			writer.write(DSVersion_new);
			writer.newLine();
			if(captureAppVersionLine != null) {
				String captureAppVersion = "CaptureAppVersion: " + qpsCaptureAppVersion(captureAppVersionLine);
				writer.write(captureAppVersion);
				writer.newLine();
			}
			if(connectionLine != null) {
				String connection = "Connection: " + connection(connectionLine);
				writer.write(connection);
				writer.newLine();
			}
		} catch(IOException exception) {
			// Lines already written stay in the file, so after a failure it may hold only its
			// first lines.
			return false;
		}
		
		return true;
	}
	
	/**
	 * Rewrites the file from scratch with only the keys present in the map, so any key the map
	 * lacks disappears from the file. Values are written as given, and a null value becomes the
	 * text "null". Connection is written before CaptureAppVersion here, unlike the other update,
	 * which does not matter to readLine because it scans every line.
	 */
	public static void update(File qpsFile, Map<String, String> newValues) {
		try(BufferedWriter writer = new BufferedWriter(new FileWriter(qpsFile))) {
			if(newValues.containsKey("Started")) {
				String startedLine = "Started: " + newValues.get("Started"); 
				writer.write(startedLine);
				writer.newLine();
			}
			if(newValues.containsKey("Started_nS")) {
				String Started_nSLine = "Started_nS: " + newValues.get("Started_nS"); 
				writer.write(Started_nSLine);
				writer.newLine();
			}
			if(newValues.containsKey("Device")) {
				String DeviceLine = "Device: " + newValues.get("Device"); 
				writer.write(DeviceLine);
				writer.newLine();
			}
			if(newValues.containsKey("Fixture")) {
				String FixtureLine = "Fixture: " + newValues.get("Fixture"); 
				writer.write(FixtureLine);
				writer.newLine();
			}
			if(newValues.containsKey("State")) {				
				String StateLine = "State: " + newValues.get("State"); 
				writer.write(StateLine);
				writer.newLine();
			}
			if(newValues.containsKey("Saved")) {
				String SavedLine = "Saved: " + newValues.get("Saved"); 
				writer.write(SavedLine);
				writer.newLine();
			}
			if(newValues.containsKey("dsVersion")) {
				String dsVersionLine = "dsVersion: " + newValues.get("dsVersion"); 
				writer.write(dsVersionLine);
				writer.newLine();
			}
			if(newValues.containsKey("Connection")) {
				String connectionLine = "Connection: " + newValues.get("Connection"); 
				writer.write(connectionLine);
				writer.newLine();
			}
			if(newValues.containsKey("CaptureAppVersion")) {
				String captureAppVersionLine = "CaptureAppVersion: " + newValues.get("CaptureAppVersion"); 
				writer.write(captureAppVersionLine);
				writer.newLine();
			}
		} catch(IOException exception) {
			// Failures are dropped, so the caller cannot tell whether the file was written,
			// truncated or left as it was.
			;
		}
	}
	
	/**
	 * Read a .qps file.
	 * 
	 * @param qpsFile is the .qps file handle
	 * @return -- HashMap<String, String> with entries of specific types
	 */
	public static Map<String, String> read(File qpsFile) {
		Map<String, String> values = new HashMap<>();
		
		// Each of these calls opens and scans the file separately, so nine reads happen per call.
		String Started_Line = qpsFileStartedLine(qpsFile);
		String Started_nS_Line = qpsFileStartedLine_nS(qpsFile);
		String Device_Line = qpsFileDeviceLine(qpsFile);
		String Fixture_Line = qpsFileFixtureLine(qpsFile);
		String State_Line = qpsFileStateLine(qpsFile);
		String Saved_Line = qpsFileSavedLine(qpsFile);
		String DSVersion_Line = qpsFileDSVersionLine(qpsFile);
		String connection_Line = qpsFileConnectionLine(qpsFile);
		String captureAppVersion_Line = qpsCaptureAppVersionLine(qpsFile);
		
		if(Started_Line != null) {
			String Started = started(Started_Line);
			values.put("Started", Started);
		}
		
		if(Started_nS_Line != null) {
			// Parsing normalizes the text, so "Started_nS: 00123" is stored as "123", and a
			// non-numeric value throws instead of being stored.
			long Started_nS_long = startedTime_nS(Started_nS_Line);
			String Started_nS = String.valueOf(Started_nS_long);
			values.put("Started_nS", Started_nS);
		}
			
		if(Device_Line != null) {
			String Device = device(Device_Line);
			values.put("Device", Device);
		}
		
		if(Fixture_Line != null) {
			String Fixture = fixture(Fixture_Line);
			values.put("Fixture", Fixture);
		}
		
		if(State_Line != null) {				
			String State = state(State_Line);
			values.put("State", State);
		}
		
		if(Saved_Line != null) {
			String Saved = saved(Saved_Line);
			values.put("Saved", Saved);
		}
		
		if(DSVersion_Line == null) {
			values.put("dsVersion", ".1.0");
		} else {
			String dsVersion = dsVersion(DSVersion_Line);
			values.put("dsVersion", dsVersion);
		}
		
		if(connection_Line != null) {
			String connection = connection(connection_Line);
			values.put("Connection", connection);
		}
		
		if(captureAppVersion_Line != null) {
			String captureAppVersion = qpsCaptureAppVersion(captureAppVersion_Line);
			values.put("CaptureAppVersion", captureAppVersion);
		}
		
		return values;
	}
	
	public static boolean endsWithExt(File file) {
		// Lowercasing first lets "REC.QPS" match; a name that is just ".qps" also matches.
		return file.getName().toLowerCase().endsWith("." + EXT);
	}
	
	public static boolean isQPSFile(File file) {
		return endsWithExt(file);
	}
	
	public static boolean isQPSFile(String file) {
		return endsWithExt(new File(file));
	}
	
	/****************************** Private *************************************/
	
	private static String readLine(File qpsFile, String key) {
		// Each key includes its colon, so "Started:" does not match a "Started_nS:" line. Matching
		// is case-sensitive and allows no leading spaces, and the first matching line wins.
		try(BufferedReader reader = new BufferedReader(new FileReader(qpsFile))) {
			String line;
			while((line = reader.readLine()) != null) {
				if(line.startsWith(key))
					return line;
			}
		} catch (IOException exception) {
			// A missing or unreadable file lands here and yields null, the same result as a key
			// that is not in the file.
			;
		}
		return null;
	}

}
