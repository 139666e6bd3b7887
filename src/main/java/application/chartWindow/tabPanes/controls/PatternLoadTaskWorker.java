package application.chartWindow.tabPanes.controls;

import application.chartWindow.tabPanes.PatternEntry;
import application.chartWindow.tabPanes.PatternFileIOProgressDialog;
import application.chartWindow.tabPanes.PatternsTabPane;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.HashMap;
import java.util.Map;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.TableView;

import org.controlsfx.dialog.ProgressDialog;

/**
 * Implementation of a utility task worker to load the patterns of a set of channels
 * <p>
 * The patterns are loaded sequentially, channel by channel.	
 * </p>
 */
public final class PatternLoadTaskWorker extends Task<Void> {

	/**
	 * Parent pattern tab pane
	 */
	protected PatternsTabPane patternsTabPane;
	
	/**
	 * Map from channel ID to its pattern table control
	 */
	protected Map<String, PatternTableControl> patternTables;
	
	/**
	 * Track the total number of pattern entries across all channels
	 */
	protected int totalNumPatternEntries;
	
	/**
	 * Backup of the pattern dump of each channel taken before loading
	 */
	protected Map<String, String[]> currentPatterns;
	
	/**
	 * Reference to the ProgressDialog
	 */
	protected PatternFileIOProgressDialog progressDialog;
	
	/**
	 * Instantiate a Pattern Load Task Worker 
	 * 
	 * @param patternsTabPane The parent patterns pane
	 * @param patternTables Map from channel ID to the pattern table control to load
	 */
	public PatternLoadTaskWorker (PatternsTabPane patternsTabPane, Map<String, PatternTableControl> patternTables) {
		// The constructor runs device commands (cmdPatternDump) synchronously on the calling
		// thread.
		this.patternsTabPane = patternsTabPane;
		this.patternTables = patternTables;
		
		// Determine if the cancel button is pressed in the Progress Dialog
		setOnCancelled ((WorkerStateEvent event) -> {
			patternLoadTaskWorkerCancel (); 
		});
		
		// Determine the total number of pattern entries across all channels
		totalNumPatternEntries = 0;
		for (Map.Entry<String, PatternTableControl> entry : patternTables.entrySet()) {
			PatternTableControl patternTable = entry.getValue ();
			// This total is the denominator for updateProgress; the table rows are read again in
			// call, so they must not change in between.
			totalNumPatternEntries += patternTable.getTable ().getItems ().size ();
		}
		
		// Backup the current pattern cache for all channels
		
		currentPatterns = new HashMap<String, String[]> ();
		
		for (Map.Entry<String, PatternTableControl> entry : patternTables.entrySet()) {
			String channelID = entry.getKey ();
			// This snapshot is what cancelLoad restores, so it has to be taken before any
			// cmdPatternAdd runs.
			String[] channelPatterns = patternsTabPane.cmdPatternDump (channelID);
			currentPatterns.put (channelID, channelPatterns);
		}
	}
	
	/**
	 * Return the total number of pattern entries from all the channel controls
	 * 
	 * @return An integer representing the total number of pattern table entries
	 */
	public int getTotalNumPatternEntries () {
		return totalNumPatternEntries;
	}
	
	/**
	 * Provide the task with a reference to the progress dialog
	 * 
	 * @param progressDialog The progress dialog showing the load progress
	 */
	public void setProgressDialog (PatternFileIOProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}
	
	/**
	 * Task body
	 * 
	 * @throws Exception if an exception occurs
	 */
	@Override
	protected Void call () throws Exception {
		int progressCounter = 0;
		
		for (Map.Entry<String, PatternTableControl> entry : patternTables.entrySet()) {
			final String channelID = entry.getKey ();
			PatternTableControl patternTable = entry.getValue ();
			
			// Dialog text must be changed on the FX thread, and progressDialog must be set before
			// the task starts or this throws.
			JavaFXUtilities.runOnFxThread (new Runnable () {
				@Override
				public void run () {
					ProgressDialog dialog = progressDialog.getDialog ();
					dialog.setContentText ("Loading " + channelID + " patterns ...");
				}
			});
			
			
			int numChannelPatternEntries = patternTable.getTable ().getItems ().size ();
			
			for (int i = 0; i < numChannelPatternEntries; ++i) {
				PatternEntry pe = patternTable.getTable ().getItems ().get (i);
				
				patternsTabPane.cmdPatternAdd (
					channelID,
					pe.asCmdString ()
					);
				
				progressCounter++;
				updateProgress (progressCounter, totalNumPatternEntries);
				
				// Cancellation is checked only after each entry is sent, so at most one more
				// command follows a cancel request.
				if (isCancelled ()) {
					cancelLoad ();
					return null;
				}
			}
		
		}
		
		return null;
	}	
	
	/**
	 * Cancel the load operation restoring the content of the table builder
	 * and the content of the cache
	 */
	private void cancelLoad () {
		// Cleanup the channels pattern table builder
		// Cleanup the channels pattern cache
		
		for (Map.Entry<String, PatternTableControl> entry : patternTables.entrySet()) {
			String channelID = entry.getKey ();
			PatternTableControl patternTable = entry.getValue ();
			
			// Clear the channels cache
			patternsTabPane.cmdPatternClear (channelID);
			
			// Clear the pattern table builder
			JavaFXUtilities.runOnFxThread (() -> patternTable.getTable ().getItems ().clear ());
		}
		
		// Now restore the content of the the cache and patterns table 
		
		for (Map.Entry<String, String[]> entry : currentPatterns.entrySet()) {
			
			String channelID = entry.getKey ();
			String[] channelPatterns = entry.getValue ();
			
			// Dumps of two lines or fewer carry no entries; the first and last lines are framing
			// and are skipped by the loop below.
			if (channelPatterns == null || channelPatterns.length <= 2) {
				continue;
			}
		
			for (int i = 1; i < channelPatterns.length - 1; ++i) {
				// Blank lines, the ">" prompt and "NO POINTS" are not pattern entries.
				if (channelPatterns[i].isEmpty() || channelPatterns[i].equals(">") || channelPatterns[i].equals("NO POINTS")) {
					continue;
				}
				
				PatternEntry pe = new PatternEntry (channelPatterns[i]);
				// Indices are zero based and follow the dump line position, so skipped lines leave
				// gaps in the numbering.
				pe.setIndex (i - 1);
				TableView<PatternEntry> tableView = patternTables.get (channelID).getTable ();
				// The table is changed on the FX thread through runOnFxThread.
				JavaFXUtilities.runOnFxThread (() -> tableView.getItems ().add (pe));
				patternsTabPane.cmdPatternAdd (channelID, pe.asCmdString ());
			}								
		}
		
		patternsTabPane.getPatternDisplay ().updateDisplay ();
	}	
	
	/**
	 * Called when the task is cancelled; no additional action is taken here
	 */
	private void patternLoadTaskWorkerCancel () {
	}

}
