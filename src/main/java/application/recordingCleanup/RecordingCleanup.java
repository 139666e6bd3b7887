package application.recordingCleanup;

import application.userMessages.UserMessageDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppConfigManager;
import properties.ConfigManager;

public class RecordingCleanup {

	private final static Logger LOGGER = LoggerFactory.getLogger(RecordingCleanup.class);

	protected String recordingDir;
	protected Map<String, DirectoryInfo> qtlDirs;

	/**
	 * Total bytes under recordingDir, refreshed on every findQTLDirs call; compared in kB (divided
	 * by 1000) against the configured limit.
	 */
	private long dirSizeBytes = 0L;
	private boolean dirSizeExceeded=false;


	public RecordingCleanup(String recordingDir) {
		this.qtlDirs = new HashMap<>();
		this.recordingDir = recordingDir;
	}


	public void cleanup() {

		// We need to check on whether the recording directory has been cleaned up not,
		// including looking for a recording directory size warning in
		// the appConfig properties and check if it has been exceeded.
		boolean ok = cleanupCheck();
		// Returns before building the dialog, so nothing is shown when no cleanup is needed.
		if (ok) return;

		Map<String,EventHandler<ActionEvent>> additionalButtonActions = new LinkedHashMap<>();
		additionalButtonActions.put("Manage", event -> cleanup_userConfirmation());
		additionalButtonActions.put("Clear All",event -> cleanup_no_userConfirmation());

		UserMessageDialog.DialogShowBehaviour dialogShowBehaviour =
				ConfigManager.getInstance().getAppConfigManager().getUndeletedRecordingLimitNotificationBehaviour();

		UserMessageDialog.showWarning(
				dirSizeExceeded ? "QPS default recording directory size limit exceeded" : "QPS exited without cleaning up old recordings",
				"There are old recordings that have not been deleted.",
				additionalButtonActions,
				UserMessageDialog.DuplicateBehaviour.RETAIN,
				dialogShowBehaviour,
				UserMessageDialog.NotificationBehaviour.ACTIVE
				);
	}


	private void cleanup_userConfirmation() {
		RecordingCleanupDialog recordingCleanupDialog = new RecordingCleanupDialog(this);
		recordingCleanupDialog.show();
	}


	private void cleanup_no_userConfirmation() {

		for(Map.Entry<String,DirectoryInfo> entry : qtlDirs.entrySet()) {
			String qtlDir = entry.getValue().getDirName();
			File fileToDelete = new File(qtlDir);
			deleteDir(fileToDelete);
		}

		// Only the unsaved-recordings title is removed; a warning raised with the size-limit title
		// stays.
		UserMessageDialog.removeWarning("QPS exited without cleaning up old recordings",
				"There are old recordings that have not been deleted.");
	}


	/**
	 * Depth-first: children are removed before the parent, since File.delete fails on a non-empty
	 * directory. Failures are ignored silently.
	 */
	protected void deleteDir(File file) {
		File[] contents = file.listFiles();
		if (contents != null) {
			for (File f : contents) {
				deleteDir(f);
			}
		}
		file.delete();
	}


	/**
	 * Check there are QTL recording folders that have not been deleted
	 * or the disk size limit is exceeded. We should clean down the recordings.
	 *
	 * @return true if no cleanup is needed, false if there are problems (size or count exceeded, or unsaved recordings exist).
	 */
	private boolean cleanupCheck() {
		findQTLDirs();
		if (qtlDirs.isEmpty()) return true; // no QTL dirs, no problems

		// Gather the data.
		updateDirectoryInfoOfQtlDirs();
		AppConfigManager appProperties = ConfigManager.getInstance().getAppConfigManager();

		// Notify if too many recordings not yet deleted, inform the console and mark the applications internal state as problematic.
		int maxUndeletedRecordings = appProperties.getMaxUndeletedRecordings();
		// Strictly greater: with a maximum of 5, five leftover recordings pass and six trigger the
		// warning. A maximum of 0 or less (the default -1) sets no limit, as for the size below.
		boolean fileCountExceeded =  maxUndeletedRecordings < qtlDirs.size() && maxUndeletedRecordings > 0;
		if (fileCountExceeded) {
			LOGGER.warn("The recording directory exceeds the maximum undeleted recordings preference of {} recordings",
					maxUndeletedRecordings);
		}

		// Notify if the recording directory is too big, inform the console and mark the applications internal state as problematic.
		long maxSizeRecDirKb = appProperties.getDirSizeLimit_KB();
		// A limit of 0 or less disables the size check. Integer division floors: 1,999,999 bytes
		// counts as 1999 kB, so a 2000 kB limit is not yet reached.
		dirSizeExceeded =  dirSizeBytes/1000L >= maxSizeRecDirKb && maxSizeRecDirKb > 0L;
		if (dirSizeExceeded) {
			LOGGER.warn("The recording directory exceeds the maximum size preference of {}kB", maxSizeRecDirKb);
		}
		// Return here if dir too big or too many old recordings.
		if (dirSizeExceeded || fileCountExceeded) return false;

		// Collect all the problematic QTL directories.
		Map<String,String> problem_qtlDirs = new HashMap<>();

		// Now identify any recording folders with .qps that has not been saved.
		for(Map.Entry<String,DirectoryInfo> entry : qtlDirs.entrySet()) {
			String qtlDirName = entry.getKey();
			String qtlDir = entry.getValue().getDirName();

			File qpsFile = qpsFile(qtlDir);

			// Zero or several .qps files both land here, and such dirs are never reported as
			// problems.
			if ( qpsFile == null) continue; // might not be a qtl dir, but unlikely

			String savedLine = qpsFileSavedLine(qpsFile);

			// Unless there is a saved status line which indicates the recording should be ready for cleanup
			// we have a problem, which we need to report.
			if (savedLine == null) {
				problem_qtlDirs.put(qtlDirName,qtlDir);
			}
		}

		if (problem_qtlDirs.isEmpty()) return true; // no issues

		// We have problems to deal with.
		qtlDirs.clear();
		for(Map.Entry<String,String> e : problem_qtlDirs.entrySet()) {
			qtlDirs.put(e.getKey(), new DirectoryInfo(e.getValue())); // Put the problematic dirs back in revised map
		}

		LOGGER.warn("The recording directory contained undeleted recordings");
		return false;
	}

	private void findQTLDirs() {
		qtlDirs.clear();
		File recDirFile = new File(recordingDir);

		// get the size of the recordings directory
		dirSizeBytes = recDirFile.isDirectory() ? FileUtils.sizeOfDirectory(recDirFile) : 0L;

		// grab the list of directories in recDirFile that match the pattern QTLyyyy-xx-xxx_yyyy-MM-dd-HH-mm-ss
		String[] directories = recDirFile.list((current, name) -> new File(current, name).isDirectory());

		// list returns null when recordingDir is missing or unreadable; qtlDirs is then left
		// empty.
		if (directories == null) return;

		for (String dir : directories) {
			if (checkQTLDirFormat(dir)) {
				// Full path is built from the configured string, so it is relative if recordingDir
				// is.
				String fullPath = recordingDir + File.separator + dir;
				qtlDirs.put(dir, new DirectoryInfo(fullPath));
			}
		}
	}


	/**
	 *  Set up size and last modified date of each QTLdir.
	 */
	private void updateDirectoryInfoOfQtlDirs(){
		Iterator<Map.Entry<String, DirectoryInfo>> it = qtlDirs.entrySet().iterator();

		while (it.hasNext()) {
			try {

				Map.Entry<String,DirectoryInfo> entry = it.next();
				DirectoryInfo dirInfo = entry.getValue();

				File qpsDir = new File(dirInfo.getDirName());
				long dirSize = FileUtils.sizeOfDirectory(qpsDir);
				long lastModifiedUnixMS = FileUtils.lastModified(qpsDir);

				dirInfo.setDirSize(dirSize);
				dirInfo.setDirDate(lastModifiedUnixMS);
			} catch (IOException e) {
				// An I/O failure aborts the whole scan and escapes cleanup() unchecked.
				throw new RuntimeException(e);
			}
		}
	}


	/**
	 *
	 * @param qtlDir A qtl dir which might contain a qps file.
	 * @return The qps file, if only one, else null.
	 */
	private File qpsFile(String qtlDir) {
		File qtlDirFile = new File(qtlDir);
		// get qps files in the directory
		File[] dirFiles = qtlDirFile.listFiles(file -> file.getName().endsWith(".qps"));

		if (dirFiles == null || dirFiles.length != 1) {
			return null;
		}
		return new File(dirFiles[0].getAbsolutePath());
	}


	/**
	 *
	 * @param qpsFile A qps file that might have saved status information.
	 * @return The saved status line, or null if none.
	 */
	private String qpsFileSavedLine(File qpsFile) {
		boolean stateChecked = false;

		try (BufferedReader reader = new BufferedReader(new FileReader(qpsFile))) {
			// check 'state' field is not set to "TEMP"
			// - keep searching until you find either the Saved : date
			//   or a new state row.
			String line;
			while ((line = reader.readLine()) != null) {

				// if State setting, then see if is set to TEMP, else read on because there may be later state settings.
				if (line.startsWith("State:")) {
					stateChecked = true;
					// Exact match only; "State:TEMP" or trailing spaces do not count as TEMP.
					if (line.equals("State: TEMP")) {
						return null;
					}
				}

				// Only the first Saved: line decides. It counts as saved only if some State: line
				// (not TEMP) came before it; Saved: before any State: means unsaved.
				if (line.startsWith("Saved:")) {
					if (stateChecked) {
						return line;
					}
					return null;
				}
			}

		} catch (IOException e) {
			// An unreadable .qps file is treated as unsaved, so its dir is reported.
			return null;
		}
		return null;
	}


	/**
	 * @param qtlDir ("QTLyyyy-xx-xxx_yyyy-MM-dd-HH-mm-ss")
	 * @return true if the filename matches the expected format
	 */
	public static boolean checkQTLDirFormat(String qtlDir){
		// Digits only are checked, not ranges: QTL0000-00-000_0000-99-99-99-99-99 matches.
		String regex = "^QTL\\d{4}-\\d{2}-\\d{3}_\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(qtlDir);
		return matcher.matches();
	}


}
