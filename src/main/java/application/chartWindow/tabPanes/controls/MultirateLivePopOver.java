package application.chartWindow.tabPanes.controls;

import fixtures.FixtureChannel;

import chartUtils.QFontMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.controlsfx.control.PopOver;

import utils.comparators.ChannelNameComparator;
import utils.comparators.ChannelNameOrdering;

/**
 * <p>
 * Defines the Multirate Recording sample time settings popover
 * </p>
 * <p>
 * Intended for use when capturing, live, data for the Recording Tab.  
 * </p>
 * 
 */
public class MultirateLivePopOver extends MultiratePopOver {

	/**
	 * Map from group number to RecordingStreamSampling object 
	 */
	private Map<Integer, RecordingStreamSampling> controlsRecording;
	
	/**
	 * The primary vertical box placed in the PopOver
	 */
	private VBox vbox;
	
	/**
	 * Defaults button
	 */
	private Button defaultsButton;
	
	/**
	 * Map from group number to ListView object
	 */
	private Map<Integer, ListView<String>> groupListViews;

	/**
	 * Map from group number to ComboBox object
	 */
	private Map<Integer, ComboBox<String>> comboBoxes;
	
	/**
	 * Map from group number to list of fixture channels in that group 
	 */
	private final Map<Integer, List<FixtureChannel>> groupFixtureChannels;
	
	/**
	 * List of device group names
	 */
	private final List<String> deviceGroups;
	
	public MultirateLivePopOver (Button settingsButton, 
								 Label groupSampleTimesLabel, 
			  			   	     Map<Integer, RecordingStreamSampling> controls,
			  			   	     Map<Integer, List<FixtureChannel>> groupFixtureChannels,
			  			   	     List<String> deviceGroups) {
		// The caller's maps and list are kept by reference, not copied, so later changes to them
		// are seen here.
		super (settingsButton, groupSampleTimesLabel);
		
		controlsRecording = controls;
		this.groupFixtureChannels =groupFixtureChannels;
		this.deviceGroups = deviceGroups;

		// Builds the whole UI now, so controlsRecording, groupFixtureChannels and deviceGroups
		// must already be set before this call.
		initialise ();
	}	

	/**
	 * Initialise the multirate Multi-Rate Sampling Settings popover
	 */
	private void initialise () {
		buildUI ();
	}
	
	/**
	 * Build Multi-Rate Sampling Settings GUI
	 */
	private void buildUI () {
		// Both maps are recreated on every build, so any earlier entries are dropped.
		groupListViews = new HashMap<Integer, ListView<String>> ();
		comboBoxes = new HashMap<Integer, ComboBox<String>> ();

		vbox = new VBox ();
		vbox.setSpacing (5);
		vbox.setPadding (new Insets (5, 10, 5, 10));
		
        // The HBox is returned without the Defaults button added to it, so the row shows as empty.
        HBox defaultsHBox = createDefaultButtonHBox ();
		vbox.getChildren ().add (defaultsHBox);
		
		List<HBox> groupHBoxes = createGroupHBoxes ();
		for (HBox groupHBox : groupHBoxes) {
			vbox.getChildren ().add (groupHBox);
		}
		
		// Now resolve the groupSampleTimesLabel with the settings within the popover
		buildGroupSampleTimesLabel ();
		
		// The popOver field is only assigned here; isShowing in the base class relies on this
		// having run.
		popOver = new PopOver (vbox);
		
		popOver.setTitle ("Multi-Rate Sampling Settings");
		popOver.setHeaderAlwaysVisible (true);
		popOver.setAnimated (false);
		popOver.setHideOnEscape (true);
		popOver.setDetachable (true);
		popOver.setArrowLocation (PopOver.ArrowLocation.TOP_LEFT);
		popOver.setAutoHide (true);
	}
	
	/**
	 * Create the defaults button HBox
	 * 
	 * @return A new HBox containing the defaults Button
	 */
	private HBox createDefaultButtonHBox () {
		HBox defaultsButtonHBox = new HBox ();
		defaultsButtonHBox.setSpacing (5);
		defaultsButtonHBox.setAlignment (Pos.CENTER_LEFT);
		defaultsButton = new Button ("Defaults");
		return defaultsButtonHBox;
	}

	/**
	 * Create and populate the group HBox controls
	 * 
	 * @return A fully initialised list of group HBox controls
	 */
	private List<HBox> createGroupHBoxes () {
		List<HBox> grpHBoxes = new ArrayList<HBox>();
		
		// One row per group in controlsRecording; groupFixtureChannels and deviceGroups must hold
		// an entry for each of these group numbers.
		for (Map.Entry<Integer, RecordingStreamSampling> entry : controlsRecording.entrySet()) {
			int grpNumber = entry.getKey();
			HBox groupHBox = groupHBox (grpNumber);
			grpHBoxes.add (groupHBox);
		}
		
		return grpHBoxes;
	}
	
	/**
	 * Create a group HBox containing the list of channels and multirate selector
	 * 
	 * @param grpNumber The group number
	 * 
	 * @return An initialised HBox to be integrated into the parent UI
	 */
	private HBox groupHBox (int grpNumber) {
		HBox groupHBox = new HBox ();
		
		// Only an entirely empty channel map gives an empty row; a missing key for this group
		// still makes get return null and the loop throw.
		if (groupFixtureChannels.isEmpty ()) {
			return groupHBox;
		}
		
		List<String> listViewItems = new ArrayList<String> ();
		
		for (FixtureChannel groupFixtureChannel : groupFixtureChannels.get (grpNumber)) {
			String chName = groupFixtureChannel.name;
			String chGroup = groupFixtureChannel.typeToChannelGroup ();
			// Items take the form "name ~ group", and the sort below works on these combined
			// strings.
			String label = chName + " ~ " + chGroup;
			listViewItems.add (label);
		}
		
		// Sort the items into device-channel order
		listViewItems.sort (new ChannelNameComparator (ChannelNameOrdering.DEVICE_ORDERING));
		
		Accordion accordion = new Accordion ();
		// deviceGroups is indexed by group number, so group numbers must be valid list indices,
		// for example group 2 needs at least three names.
		String accordionTitle = "Group " + grpNumber + " (" + deviceGroups.get (grpNumber) + ")";
		
		ListView<String> listView = new ListView<String> ();
		
		for (String listViewItem : listViewItems) {
			listView.getItems ().add (listViewItem);
		}
		
		// The 100 pixel margin leaves room for the " ~ group" suffix and the scroll bar; with no
		// channels at all the width would come from -Double.MAX_VALUE.
		double listViewWidth = maxChannelNameWidth () + 100;
		
		listView.setPrefWidth (listViewWidth);
		listView.setMaxWidth (listViewWidth);
		// The height tracks the settings button height times the item count, for example 25 px and
		// 4 items gives 100 px, and it changes when the button resizes.
		listView.prefHeightProperty ().bind (settingsButton.heightProperty ().multiply (listViewItems.size ()));
		groupListViews.put (grpNumber, listView);

		TitledPane titledPane = new TitledPane (accordionTitle, listView);
		accordion.getPanes ().add (titledPane);
		groupHBox.getChildren ().add (accordion);
		
		RecordingStreamSampling recordingStreamSampling = controlsRecording.get (grpNumber);
		
		int preferredWidth = 100;
		String initialSampleAveraging = recordingStreamSampling.sampleAveraging ();
		
		ComboBox<String> comboBox = new ComboBox<> ();
		// The wrapper is kept only by the combo box it configures; its reference is not stored.
		new SampleAveragingComboBox (comboBox, preferredWidth, initialSampleAveraging, recordingStreamSampling);
		comboBox.getSelectionModel ().select (initialSampleAveraging);
		groupHBox.getChildren ().add (comboBox);
		comboBoxes.put (grpNumber, comboBox);

		return groupHBox;
	}
	
	/**
	 * Build the group sample times label to the right of the settings button 
	 */
	private void buildGroupSampleTimesLabel () {		
		int numGroups = controlsRecording.size ();
		
		// With a single group there is nothing to compare, so the label is empty; zero groups
		// falls through and also ends with empty text.
		if (numGroups == 1) {
			// Single group so clear the label text
			groupSampleTimesLabel.setText ("");
			return;
		}
		
		// More than one group so establish the appropriate label text for each group 
		
		TreeSet<String> uniqueSet = new TreeSet<> ();
		boolean isAllGroupsSameTime = false;
		
		for (Map.Entry<Integer, RecordingStreamSampling> entry : controlsRecording.entrySet()) {
			RecordingStreamSampling recordingstreamSampling = entry.getValue ();

			String initialSampleAveraging = recordingstreamSampling.sampleAveraging ();
			uniqueSet.add (initialSampleAveraging);
		}
		
		// The TreeSet removes duplicate settings, so a size of one means every group shares the
		// same averaging and the label is left blank.
		if (uniqueSet.size () == 1) {
			isAllGroupsSameTime = true;
		}
		
		StringBuilder labelText = new StringBuilder ();
		
		if (isAllGroupsSameTime) {
			labelText = new StringBuilder ();
		} else {
			// Values are joined in map iteration order, for example "1ms / 4ms / 1ms"; duplicates
			// are kept here because the set is not used.
			for (Map.Entry<Integer, RecordingStreamSampling> entry : controlsRecording.entrySet()) {
				RecordingStreamSampling recordingstreamSampling = entry.getValue ();

				String initialSampleAveraging = recordingstreamSampling.sampleAveraging ();
				
				if (!labelText.isEmpty ()) {
					labelText.append (" / ");
				}
				labelText.append (initialSampleAveraging);
			}
		}
		
		groupSampleTimesLabel.setText (labelText.toString ());
	}
	
	/**
	 * Determine the physical width of the widest channel name 
	 * 
	 * @return The width of the widest channel name in pixels
	 */
	private double maxChannelNameWidth () {
		Font defaultFont = Font.getDefault ();
		// The search starts below any real width so that the first channel always sets the
		// maximum.
		double maxChNameStringWidth = -Double.MAX_VALUE;
		
		for (Map.Entry<Integer, List<FixtureChannel>> entry : groupFixtureChannels.entrySet()) {
			List<FixtureChannel> groupFixtureChannels = entry.getValue ();
			
			for (FixtureChannel groupFixtureChannel : groupFixtureChannels) {
				String chName = groupFixtureChannel.name;
				double stringWidth = QFontMetrics.computeStringWidth (defaultFont, chName);
				maxChNameStringWidth = Math.max (maxChNameStringWidth, stringWidth);
			}
		}
		
		return maxChNameStringWidth;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<ComboBox<String>> comboBoxes () {
		List<ComboBox<String>> list = new ArrayList<> ();
		
		// The order follows the HashMap and is not guaranteed to match the group numbers.
		for (Map.Entry<Integer, ComboBox<String>> entry : comboBoxes.entrySet()) {
			list.add (entry.getValue ());
		}
		return list;
	}
	
	public Map<Integer, RecordingStreamSampling>  getControls () {
		return controlsRecording; 
	}

	public Map<Integer, ListView<String>> getGroupListViews () {
		return groupListViews;
	}
	
	/**
	 * Set the controls recording MultirateLive
	 * 
	 * @param controls The new controls MultirateLive
	 */
	public void setControls (Map<Integer, RecordingStreamSampling> controls) {
		// Only the field is replaced; the rows and label already built keep showing the previous
		// map.
		this.controlsRecording = controls;
	}	
}
