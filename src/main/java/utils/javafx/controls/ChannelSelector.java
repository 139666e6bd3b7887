/*
 * Builds a two-list channel picker in a GridPane: the left list shows every channel record, the
 * right list shows the chosen ones, and an optional third list holds one editable key per chosen
 * channel. Items are kept only as display text from listViewText and are parsed back into
 * GrpChUnit values by lhsListStringToGrpCh, so the text format is the real data model.
 * selectedChannelKeys maps right-list text to its key. The four arrow buttons move items between
 * the lists, refresh which buttons are enabled and then notify the registered
 * ChannelSelectionChangeListener objects.
 */
package utils.javafx.controls;

import Channels.ChannelInfoRecord;

import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.triples.GrpChUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class ChannelSelector {
	private GridPane gridPaneContainer;
	private ListView<String> allChannelsListView;
	private ListView<String> selectedChannelsListView;
	private ListView<String> keysListView;
	private Button lhsMoveSelectionButton;
	private Button lhsMoveAllButton;
	private Button rhsMoveSelectionButton;
	private Button rhsMoveAllButton;
	private List<ChannelInfoRecord> allChannels;

	/**
	 * When false the keys column is never placed in the grid, and key bookkeeping in moves and
	 * adds is skipped.
	 */
	private final boolean includeKeys;
	private final boolean includeUnit;
	private boolean isMultipleSelection;

	private final int containerW;
	private final int containerH;
	private final int listAllW;
	private final int listSelectedW;
	private final int keysW;

	/**
	 * Maps each right-list item text to its key, so it must use the exact strings held by
	 * selectedChannelsListView.
	 */
	private final Map<String, String> selectedChannelKeys;
	private final List<ChannelSelectionChangeListener> channelSelectionChangeListeners;

	public ChannelSelector(final List<ChannelInfoRecord> allChannels, final boolean includeKeys, final boolean includeUnit, final int containerW, final int containerH) {
		this.allChannels = allChannels;
		this.includeKeys = includeKeys;
		this.includeUnit = includeUnit;
		this.containerW = containerW;
		this.containerH = containerH;
		isMultipleSelection = true;

		int buttonsW = 30;
		keysW = 75;

		if (includeKeys) {
			// Integer division splits what remains after the button column (and keys column)
			// evenly. For example containerW 600 gives (600-30-75)/2 = 247 with keys and
			// (600-30)/2 = 285 without.
			listAllW = (containerW - buttonsW - keysW) / 2;
		} else {
			listAllW = (containerW - buttonsW) / 2;
		}

		listSelectedW = listAllW;
		selectedChannelKeys = new HashMap<>();
		channelSelectionChangeListeners = Collections.synchronizedList(new ArrayList<>());

		// initialiseUi must run first, because addListeners and updateButtonState use the controls
		// it creates.
		initialiseUi();
		initialiseNonUi();
		addListeners();
		updateButtonState();
	}

	private void initialiseUi() {
		gridPaneContainer = new GridPane();
		gridPaneContainer.setPrefSize(containerW, containerH);
		gridPaneContainer.setMinSize(containerW, containerH);
		gridPaneContainer.setVgap(5);
		gridPaneContainer.setHgap(5);
		gridPaneContainer.setAlignment(Pos.CENTER_LEFT);

		allChannelsListView = new ListView<>();
		allChannelsListView.setMaxWidth(listAllW - 5);
		allChannelsListView.setMaxHeight(containerH - 5);
		allChannelsListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		Label allChannelsListLabel = new Label("Channels");

		selectedChannelsListView = new ListView<>();
		selectedChannelsListView.setMaxWidth(listSelectedW - 5);
		selectedChannelsListView.setMaxHeight(containerH - 5);
		selectedChannelsListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		Label selectedChannelsListLabel = new Label("Selected Channels");

		keysListView = new ListView<>();
		keysListView.setMaxWidth(keysW - 5);
		keysListView.setMaxHeight(containerH - 5);
		keysListView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		Label keysListLabel = new Label("Keys");
		keysListView.setEditable(true);
		// Key cells can be edited in place. An edit also updates the matching value in
		// selectedChannelKeys.
		keysListView.setCellFactory(TextFieldListCell.forListView());

		int buttonW = 20;
		lhsMoveSelectionButton = new Button("");
		lhsMoveSelectionButton.setPrefWidth(buttonW);
		lhsMoveSelectionButton.setMinWidth(buttonW);
		// requireNonNull makes construction fail with a NullPointerException if the icon is not on
		// the classpath.
		String imageURL = Objects.requireNonNull(getClass().getResource("/application/icons/keyboard_arrow_right_24dp.png")).toExternalForm();
		Image image = new Image(imageURL);
		ImageView imageView = new ImageView(image);
		imageView.setFitWidth(buttonW);
		imageView.setFitHeight(buttonW);
		lhsMoveSelectionButton.setGraphic(imageView);
		lhsMoveSelectionButton.setTooltip(new Tooltip("Select one or more channels"));

		lhsMoveAllButton = new Button("");
		lhsMoveAllButton.setPrefWidth(buttonW);
		lhsMoveAllButton.setMinWidth(buttonW);
		imageURL = Objects.requireNonNull(getClass().getResource("/application/icons/keyboard_double_arrow_right_24dp.png")).toExternalForm();
		image = new Image(imageURL);
		imageView = new ImageView(image);
		imageView.setFitWidth(buttonW);
		imageView.setFitHeight(buttonW);
		lhsMoveAllButton.setGraphic(imageView);
		lhsMoveAllButton.setTooltip(new Tooltip("Select all channels"));

		rhsMoveSelectionButton = new Button("");
		rhsMoveSelectionButton.setPrefWidth(buttonW);
		rhsMoveSelectionButton.setMinWidth(buttonW);
		imageURL = Objects.requireNonNull(getClass().getResource("/application/icons/keyboard_arrow_left_24dp.png")).toExternalForm();
		image = new Image(imageURL);
		imageView = new ImageView(image);
		imageView.setFitWidth(buttonW);
		imageView.setFitHeight(buttonW);
		rhsMoveSelectionButton.setGraphic(imageView);
		rhsMoveSelectionButton.setTooltip(new Tooltip("De-select one or more channels"));

		rhsMoveAllButton = new Button("");
		rhsMoveAllButton.setPrefWidth(buttonW);
		rhsMoveAllButton.setMinWidth(buttonW);
		imageURL = Objects.requireNonNull(getClass().getResource("/application/icons/keyboard_double_arrow_left_24dp.png")).toExternalForm();
		image = new Image(imageURL);
		imageView = new ImageView(image);
		imageView.setFitWidth(buttonW);
		imageView.setFitHeight(buttonW);
		rhsMoveAllButton.setGraphic(imageView);
		rhsMoveAllButton.setTooltip(new Tooltip("De-select all channels"));

		VBox allListVBox = new VBox();
		allListVBox.setSpacing(5);
		allListVBox.getChildren().add(allChannelsListView);

		VBox buttonsVBox = new VBox();
		buttonsVBox.setSpacing(5);
		buttonsVBox.getChildren().addAll(lhsMoveSelectionButton, lhsMoveAllButton, rhsMoveSelectionButton, rhsMoveAllButton);

		VBox selectedListVBox = new VBox();
		selectedListVBox.setSpacing(5);
		selectedListVBox.getChildren().add(selectedChannelsListView);

		VBox keysListVBox = new VBox();
		keysListVBox.setSpacing(5);
		keysListVBox.getChildren().add(keysListView);

		// Column 0 holds the full list, 1 the buttons, 2 the selected list and 3 the keys. Labels
		// sit in row 0 and lists in row 1, so the button column has no label.
		if (includeKeys) {
			gridPaneContainer.add(allChannelsListLabel, 0, 0);
			gridPaneContainer.add(selectedChannelsListLabel, 2, 0);
			gridPaneContainer.add(keysListLabel, 3, 0);
			gridPaneContainer.add(allListVBox, 0, 1);
			gridPaneContainer.add(buttonsVBox, 1, 1);
			gridPaneContainer.add(selectedListVBox, 2, 1);
			gridPaneContainer.add(keysListVBox, 3, 1);
		} else {
			gridPaneContainer.add(allChannelsListLabel, 0, 0);
			gridPaneContainer.add(selectedChannelsListLabel, 2, 0);
			gridPaneContainer.add(allListVBox, 0, 1);
			gridPaneContainer.add(buttonsVBox, 1, 1);
			gridPaneContainer.add(selectedListVBox, 2, 1);
		}

		// These strings are parsed back later, so listViewText and lhsListStringToGrpCh must keep
		// the same format.
		for (ChannelInfoRecord cir : allChannels) {
			String itemText = listViewText(cir.grpChUnit());
			allChannelsListView.getItems().add(itemText);
		}
	}

	private void initialiseNonUi() {
	}

	private void addListeners() {
		// Only a change of the selected item triggers a refresh of button enabling. The move
		// buttons refresh state themselves after acting.
		allChannelsListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateButtonState());
		selectedChannelsListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateButtonState());

		lhsMoveSelectionButton.setOnAction(event -> lhsMoveSelection());
		lhsMoveAllButton.setOnAction(event -> lhsMoveAll());

		rhsMoveSelectionButton.setOnAction(event -> rhsMoveSelection());
		rhsMoveAllButton.setOnAction(event -> rhsMoveAll());

		keysListView.setOnEditCommit(event -> {
			// The old key is read before the cell is overwritten, so the map can still find the
			// entries that used it. Every channel mapped to that old key is renamed, e.g. editing
			// "ch2" to "speed" makes each channel keyed "ch2" map to "speed".
			String oldKey = keysListView.getItems().get(event.getIndex());
			keysListView.getItems().set(event.getIndex(), event.getNewValue());
			selectedChannelKeys.replaceAll((channel, key) -> Objects.equals(key, oldKey) ? event.getNewValue() : key);
		});
	}

	private void lhsMoveSelection() {
		// A snapshot of the selection is taken so the loop does not walk a live list that may
		// change while items are moved.
		List<String> selected = new ArrayList<>(allChannelsListView.getSelectionModel().getSelectedItems());

		if (selected.isEmpty()) {
			return;
		}

		moveLeftToRight(selected);
		updateButtonState();
		notifyRegisteredListeners();
	}

	private void lhsMoveAll() {
		// All items are passed, and those already on the right are skipped inside moveLeftToRight.
		List<String> selected = new ArrayList<>(allChannelsListView.getItems());

		if (selected.isEmpty()) {
			return;
		}

		moveLeftToRight(selected);
		updateButtonState();
		notifyRegisteredListeners();
	}

	private void rhsMoveSelection() {
		List<String> selected = new ArrayList<>(selectedChannelsListView.getSelectionModel().getSelectedItems());

		if (selected.isEmpty()) {
			return;
		}

		moveRightToLeft(selected);
		updateButtonState();
		notifyRegisteredListeners();
	}

	private void rhsMoveAll() {
		// All three stores are cleared together so the right list, the keys list and the map stay
		// in step.
		selectedChannelsListView.getItems().clear();
		keysListView.getItems().clear();
		selectedChannelKeys.clear();

		updateButtonState();
		notifyRegisteredListeners();
	}

	private void updateButtonState() {
		// Each button is disabled when its source is empty: the selection for single moves and the
		// whole list for move-all.
		lhsMoveSelectionButton.setDisable(allChannelsListView.getSelectionModel().getSelectedItems().isEmpty());
		lhsMoveAllButton.setDisable(allChannelsListView.getItems().isEmpty());
		rhsMoveSelectionButton.setDisable(selectedChannelsListView.getSelectionModel().getSelectedItems().isEmpty());
		rhsMoveAllButton.setDisable(selectedChannelsListView.getItems().isEmpty());

		// In single-selection mode the earlier result for the single-move button is overridden. It
		// is disabled only when exactly one channel is already chosen, even if nothing is picked
		// on the left; lhsMoveSelection then returns early on an empty selection.
		if (isSingleSelection()) {
			int numberSelectedChannels = selectedChannelsListView.getItems().size();

			if (numberSelectedChannels == 1) {
				lhsMoveSelectionButton.setDisable(true);
			} else {
				lhsMoveSelectionButton.setDisable(false);
			}

			lhsMoveAllButton.setDisable(true);
		}
	}

	private String listViewText(final GrpChUnit grpChUnit) {
		String itemText;

		// Channel comes first and group second, e.g. channel A1, group G, unit V gives "(A1, G,
		// V)", or "(A1, G)" without units.
		if (includeUnit) {
			itemText = "(" + grpChUnit.getChannel() + ", " + grpChUnit.getGroup() + ", " + grpChUnit.getUnit() + ")";
		} else {
			itemText = "(" + grpChUnit.getChannel() + ", " + grpChUnit.getGroup() + ")";
		}

		return itemText;
	}

	private void moveLeftToRight(final List<String> selected) {
		// this is where we can filter out any already selected items
		for (String selectedItem : selected) {
			// Items that cannot be parsed give null and are skipped.
			GrpChUnit grpChUnit = lhsListStringToGrpCh(selectedItem);

			if (grpChUnit == null) {
				continue;
			}

			// Already chosen channels are not added twice. isSelectedChannel reparses the whole
			// right list on each call.
			if (!isSelectedChannel(grpChUnit)) {
				String rhsItemText = listViewText(grpChUnit);
				selectedChannelsListView.getItems().add(rhsItemText);

				if (includeKeys) {
					// The new key is one above the highest "ch" number, e.g. keys ch0 and ch3 give
					// ch4. With no numbered keys the maximum is -1, so the first key is ch0.
					int maxKeyNumber = maxKeyNumber();
					int newKeyNumber = ++maxKeyNumber;
					String newKey = "ch" + newKeyNumber;
					keysListView.getItems().add(newKey);
					// Key and item are appended together, so the keys list stays in the same order
					// as the right list.
					selectedChannelKeys.put(rhsItemText, newKey);
				}
			}
		}
	}

	private void moveRightToLeft(final List<String> selected) {
		for (String selectedItem : selected) {
			GrpChUnit grpChUnit = rhsListStringToGrpCh(selectedItem);

			if (isSelectedChannel(grpChUnit)) {
				String rhsItemText = listViewText(grpChUnit);
				// find the item in the selectedChannelsListView that contains rhsItemText
				int itemIndex = -1;

				for (int i = 0; i < selectedChannelsListView.getItems().size(); i++) {
					String item = selectedChannelsListView.getItems().get(i);

					// The first item that contains the text is taken, which for items built by
					// listViewText is the matching item itself.
					if (item.contains(rhsItemText)) {
						itemIndex = i;
						break;
					}
				}

				String selectedChannelToRemove = selectedChannelsListView.getItems().get(itemIndex);
				selectedChannelsListView.getItems().remove(itemIndex);

				if (includeKeys) {
					String selectedChannelKey = selectedChannelKeys.get(selectedChannelToRemove);
					selectedChannelKeys.remove(selectedChannelToRemove);
					// List.remove(Object) drops only the first key equal to this one.
					keysListView.getItems().remove(selectedChannelKey);
				}
			}
		}

		if (includeKeys) {
			// After removals the remaining "ch" keys are renumbered to match the channels' new
			// positions.
			updateKeysListView();
		}
	}

	protected void updateKeysListView() {
		// Unused keys are collected first and removed afterwards, because removing while iterating
		// the same list would throw a ConcurrentModificationException.
		List<String> keysToRemove = new ArrayList<>();

		// remove un-used keys
		for (String key : keysListView.getItems()) {
			boolean containsValue = false;

			// scan the value contained in selectedChannelKeys...
			for (Map.Entry<String, String> entry : selectedChannelKeys.entrySet()) {
				String value = entry.getValue();

				if (value.equals(key)) {
					containsValue = true;
					break;
				}
			}

			if (!containsValue) {
				keysToRemove.add(key);
			}
		}

		for (String key : keysToRemove) {
			keysListView.getItems().remove(key);
		}

		// make sure key counter is aligned with current selected channel counter
		int chCounter = 0;

		for (int i = 0; i < selectedChannelsListView.getItems().size(); i++) {
			String selectedChannel = selectedChannelsListView.getItems().get(i);
			String selectedChannelKey = selectedChannelKeys.get(selectedChannel);

			// Only keys containing "ch" are renumbered. Every "ch" is stripped, and a key whose
			// remainder is not an integer is left as it is.
			if (selectedChannelKey != null && selectedChannelKey.contains("ch")) {
				String strippedKey = selectedChannelKey.replace("ch", "");
				Integer keyChIndex = Utilities.toInteger(strippedKey);

				if (keyChIndex != null && keyChIndex != chCounter) {
					String newKey = "ch" + chCounter;
					// indexOf finds the first equal key, so duplicate keys rename only the first
					// occurrence in the list.
					int selectedChannelKeyIndex = keysListView.getItems().indexOf(selectedChannelKey);
					keysListView.getItems().set(selectedChannelKeyIndex, newKey);
					selectedChannelKeys.replace(selectedChannel, newKey);
				}
			}

			// The counter advances for every channel, including ones with custom keys, so a
			// numbered key always reflects its channel's position.
			chCounter++;
		}
	}

	private GrpChUnit lhsListStringToGrpCh(final String listItem) {
		String channel;
		String group;
		String unit;

		// what we want is the contents of the string after the first '(' character and
		// before the first ',' character (i.e. Channel); and the
		// contents of the string after the first ',' character and before the second
		// ',' character (i.e. Group); and if we're including units
		// the contents of the string after the second ',' character and before the
		// first ')' character (i.e. Unit)
		if (includeUnit) {
			int openBracketIndex = listItem.indexOf("(");
			int firstSepIndex = listItem.indexOf(",");
			int secondSepIndex = listItem.indexOf(",", firstSepIndex + 1);
			int closeBracketIndex = listItem.indexOf(")");

			// Text that lacks any of the delimiters gives null, and callers must handle it.
			if ((openBracketIndex == -1) || (firstSepIndex == -1) || (secondSepIndex == -1) || (closeBracketIndex == -1)) {
				return null;
			}

			// "(A1, G, V)" gives channel A1, group G and unit V after trimming spaces.
			channel = listItem.substring(openBracketIndex + 1, firstSepIndex).trim();
			group = listItem.substring(firstSepIndex + 1, secondSepIndex).trim();
			unit = listItem.substring(secondSepIndex + 1, closeBracketIndex).trim();
		} else {
			int openBracketIndex = listItem.indexOf("(");
			int sepIndex = listItem.indexOf(",");
			int closeBracketIndex = listItem.indexOf(")");

			if ((openBracketIndex == -1) || (sepIndex == -1) || (closeBracketIndex == -1)) {
				return null;
			}

			channel = listItem.substring(openBracketIndex + 1, sepIndex).trim();
			group = listItem.substring(sepIndex + 1, closeBracketIndex).trim();
			// Without units the unit is always the empty string.
			unit = "";
		}

		return new GrpChUnit(group, channel, unit);
	}

	private GrpChUnit rhsListStringToGrpCh(final String listItem) {
		return lhsListStringToGrpCh(listItem);
	}

	private int maxKeyNumber() {
		int maxKey = -1;

		for (String key : keysListView.getItems()) {
			// Only keys starting with "ch" count. Every "ch" is stripped before the rest is
			// converted to a number.
			if (key.startsWith("ch")) {
				String keyNumberStr = key.replace("ch", "");
				Integer keyNumber = Utilities.toInteger(keyNumberStr);

				if (keyNumber != null && keyNumber > maxKey) {
					maxKey = keyNumber;
				}
			}
		}

		return maxKey;
	}

	/**
	 * 
	 * @return gridPaneContainer
	 */
	public GridPane getGridPaneContainer() {
		return gridPaneContainer;
	}

	/**
	 * 
	 * @return allChannels
	 */
	public List<ChannelInfoRecord> getAllChannels() {
		// The caller's list is returned as held, not a copy.
		return allChannels;
	}

	public void setAllChannels(final List<ChannelInfoRecord> allChannels) {
		this.allChannels = allChannels;
		// Only the left list is rebuilt. The right list and the keys stay as they were.
		allChannelsListView.getItems().clear();

		for (ChannelInfoRecord cir : allChannels) {
			String itemText = listViewText(cir.grpChUnit());
			allChannelsListView.getItems().add(itemText);
		}
	}

	/**
	 * 
	 * @return includeKeys
	 */
	public boolean isIncludeKeys() {
		return includeKeys;
	}

	/**
	 * 
	 * @return selectedChannels
	 */
	public List<GrpChUnit> selectedChannels() {
		// The list is rebuilt from the right list's text on every call, in display order, and
		// holds null for any item that cannot be parsed.
		List<GrpChUnit> selectedChannels = new ArrayList<>();

		for (String listItem : selectedChannelsListView.getItems()) {
			GrpChUnit grpCh = lhsListStringToGrpCh(listItem);
			selectedChannels.add(grpCh);
		}

		return selectedChannels;
	}

	/**
	 * 
	 * @return selectedKeys
	 */
	public List<String> selectedKeys() {
		// A copy is returned, so changing it leaves the keys list unchanged.
		return new ArrayList<>(keysListView.getItems());
	}

	/**
	 * 
	 * @return selectedChannelsMap
	 */
	public Map<String, GrpChUnit> selectedChannelsMap() {
		if (!includeKeys) {
			// Without keys the result is null, not an empty map.
			return null;
		}

		Map<String, GrpChUnit> selectedChannelsMap = new HashMap<>();
		List<String> selectedKeys = selectedKeys();
		List<GrpChUnit> selectedChannels = selectedChannels();

		// Keys and channels are paired by position, e.g. keys [ch0, ch1] and channels [A, B] give
		// {ch0: A, ch1: B}. A key that appears twice keeps only its last channel.
		for (int i = 0; i < selectedChannels.size(); i++) {
			String selectedKey = selectedKeys.get(i);
			GrpChUnit selectedChannel = selectedChannels.get(i);
			selectedChannelsMap.put(selectedKey, selectedChannel);
		}

		return selectedChannelsMap;
	}

	/**
	 * 
	 * @return selectedCIRs
	 */
	public List<ChannelInfoRecord> selectedChannelInfoRecords() {
		List<ChannelInfoRecord> selectedCIRs = new ArrayList<>();
		List<GrpChUnit> selectedChannels = selectedChannels();

		for (GrpChUnit grpChUnit : selectedChannels) {
			// Every record whose grpChUnit equals the selected one is added, so results follow
			// right-list order and repeat for duplicate records.
			for (ChannelInfoRecord cir : allChannels) {
				if (cir.grpChUnit().equals(grpChUnit)) {
					selectedCIRs.add(cir);
				}
			}
		}

		return selectedCIRs;
	}

	/**
	 * 
	 * @return notSelected
	 */
	private List<GrpChUnit> notSelectedChannels() {
		List<GrpChUnit> notSelected = new ArrayList<>();
		List<GrpChUnit> selectedChannels = selectedChannels();

		// Records whose grpChUnit is not among the selected values, kept in allChannels order.
		for (ChannelInfoRecord cir : allChannels) {
			if (!selectedChannels.contains(cir.grpChUnit())) {
				notSelected.add(cir.grpChUnit());
			}
		}

		return notSelected;
	}

	/**
	 * 
	 * @param grpChUnit
	 * @return true or false
	 */
	public boolean isSelectedChannel(final GrpChUnit grpChUnit) {
		List<GrpChUnit> selectedChannels = selectedChannels();
		return selectedChannels.contains(grpChUnit);
	}

	/**
	 * 
	 * @param grpChUnit
	 * @return true or false
	 */
	public boolean isInAllChannels(final GrpChUnit grpChUnit) {
		for (ChannelInfoRecord cir : allChannels) {
			if (cir.grpChUnit().equals(grpChUnit)) {
				return true;
			}
		}

		return false;
	}

	public boolean isAllChannelsSelected() {
		List<GrpChUnit> selectedChannels = selectedChannels();
		// Only the counts are compared, not which channels are chosen.
		return (selectedChannels.size() == allChannels.size());
	}

	public boolean isChannelSelected() {
		List<GrpChUnit> selectedChannels = selectedChannels();
		return !selectedChannels.isEmpty();
	}

	public void clearSelectedChannelsListView() {
		// Unlike rhsMoveAll, this leaves selectedChannelKeys alone and neither refreshes the
		// buttons nor notifies listeners.
		selectedChannelsListView.getItems().clear();

		if (includeKeys) {
			keysListView.getItems().clear();
		}
	}

	public boolean addSelectedChannel(final GrpChUnit grpChUnit) {
		// Returns false for channels not in allChannels. It does not check for duplicates or
		// notify listeners.
		if (!isInAllChannels(grpChUnit)) {
			return false;
		}

		String rhsItemText = listViewText(grpChUnit);
		selectedChannelsListView.getItems().add(rhsItemText);

		return true;
	}

	public boolean addSelectedChannel(final GrpChUnit grpChUnit, final String key) {
		if (!isInAllChannels(grpChUnit)) {
			return false;
		}

		String rhsItemText = listViewText(grpChUnit);
		selectedChannelsListView.getItems().add(rhsItemText);

		if (includeKeys) {
			// The key is stored exactly as given, without numbering or uniqueness checks.
			keysListView.getItems().add(key);
			selectedChannelKeys.put(rhsItemText, key);
		}

		return true;
	}

	/**
	 * 
	 * @return isSingleSelection
	 */
	public boolean isSingleSelection() {
		return (!isMultipleSelection);
	}

	/**
	 * 
	 * @return isMultipleSelection
	 */
	public boolean isMultipleSelection() {
		return isMultipleSelection;
	}

	public void setToSingleSelection() {
		// Only the mode and the left list's selection mode change. Items already on the right
		// stay.
		isMultipleSelection = false;
		lhsMoveAllButton.setDisable(true);
		allChannelsListView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
	}

	public void setToMultipleSelection() {
		isMultipleSelection = true;
		lhsMoveAllButton.setDisable(false);
		allChannelsListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
	}

	public void setDisable(boolean disable) {
		gridPaneContainer.setDisable(disable);
	}

	public void setMouseTransparent(boolean makeMouseTransparent) {
		gridPaneContainer.setMouseTransparent(makeMouseTransparent);

		if (makeMouseTransparent) {
			// While it ignores the mouse, the control is dimmed to 75% opacity as a visual cue.
			gridPaneContainer.setOpacity(0.75);
		} else {
			gridPaneContainer.setOpacity(1d);
		}
	}

	public void addChannelSelectionChangeListener(ChannelSelectionChangeListener listener) {
		channelSelectionChangeListeners.add(listener);
	}

	private void notifyRegisteredListeners() {
		// Listeners run in registration order on the calling thread. Only the move buttons reach
		// this, not key edits or the public add and clear methods.
		channelSelectionChangeListeners.forEach(listener -> listener.notifyChanged());
	}
}
