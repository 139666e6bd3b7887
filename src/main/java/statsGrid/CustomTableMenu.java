/*
 * Builds and drives a pop-over panel that lets the user show or hide columns of a stats grid
 * table. The panel is an accordion of three panes: a checkbox tree of columns built from
 * colon-separated keys, a list of per-channel checkboxes, and a list of per-statistic checkboxes.
 * addColumn places each column into the tree and links a leaf's selection to that column's
 * visibility. It also registers the second and third key parts as channel and statistic
 * checkboxes, whose changes are pushed down to matching tree items. The pop-over lives in a static
 * field, and both attachTableMenu and setCustomContextMenu need the table's skin to exist, since
 * they cast it to TableViewSkin.
 */
package statsGrid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

import properties.ChannelProperties;
import properties.ChannelPropertyRecord;
import properties.ConfigManager;
import properties.StatsGridProperties;

public class CustomTableMenu {
	/**
	 * Shared by every instance; each constructor overwrites it, so the static forceClose and
	 * isShowing act on the pop-over of the most recently built menu.
	 */
	static PopOver popOver;

	/**
	 * Root of the "By Column" tree; its descendants mirror the parts of each column key, so key
	 * "A:B:C" becomes Columns > A > B > C.
	 */
	final CheckBoxTreeItem<String> columnTreeViewRootItem = new CheckBoxTreeItem<>("Columns");
	final TreeView<String> columnTreeView = new TreeView<>(columnTreeViewRootItem);

	final CheckBoxTreeItem<String> channelTreeViewRootItem = new CheckBoxTreeItem<>("Channel");
	final TreeView<String> channelTreeView = new TreeView<>(columnTreeViewRootItem);
	private TableView<?> baseTable;
	/**
	 * Guards attachTableMenu so its handlers and header sizing are installed only once per
	 * instance.
	 */
	private boolean tableMenuAttached = false;
	private double headerHeight;
	private StatsGridProperties copyDefaultStatsGridProperties;
	private Map<String, ChannelProperties> channelPropertiesMap;
	private Button btnChangeCols;
	private MenuItem miChangeCols;

	/**
	 * Holds the column whose save key is "region" (ignoring case); it is never bound to a tree
	 * item, and it is made visible whenever a visible column whose key contains "region" is added.
	 */
	StatsGridTableColumn parentRegionColumn = null;
	/**
	 * Channel checkboxes for the "By Channel" pane, keyed by the second key part; a map listener
	 * mirrors puts and removals into the pane's VBox.
	 */
	private ObservableMap<String, CheckBox> groupMap = FXCollections.observableHashMap();
	/**
	 * Statistic checkboxes for the "By Statistic" pane, keyed by the third key part, mirrored into
	 * that pane the same way.
	 */
	private ObservableMap<String, CheckBox> topLevelStatisticsMap = FXCollections.observableHashMap();

	public CustomTableMenu(TableView<?> tableView, Button btnChangeCols, MenuItem miChangeCols, double headerHeight) {
		copyDefaultSettings();
		this.baseTable = tableView;
		this.headerHeight = headerHeight;
		this.btnChangeCols = btnChangeCols;
		this.miChangeCols = miChangeCols;
		this.popOver = createAccordianContextPopOver(baseTable);
		// Toggling the root pushes the new value onto each top-level item and, through
		// clearChannels, onto its children and grandchildren.
		columnTreeViewRootItem.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> o, Boolean oldVal, Boolean newVal) {

				for (TreeItem<String> cti : columnTreeViewRootItem.getChildren()) {
					((CheckBoxTreeItem) cti).setSelected(newVal);
					clearChannels((CheckBoxTreeItem<String>) cti, newVal);
				}

			}

		});

	}

	/**
	 * Stores a new StatsGridProperties built from the current user settings, so later changes here
	 * are kept apart from the live configuration object.
	 */
	private void copyDefaultSettings() {
		// This is a COPY of the settings. DO NOT CHANGE.
		StatsGridProperties statsGridProperties = ConfigManager.getInstance().getUserConfigManager()
				.getStatsGridConfigManager().getStatsGridProperties();
		setCopyDefaultStatsGridProperties(new StatsGridProperties(statsGridProperties));
	}

	/**
	 * Sets the selection of the item's children and grandchildren only; deeper levels are not
	 * visited by these loops.
	 */
	private void clearChannels(CheckBoxTreeItem<String> cti, boolean newVal) {
		for (int i = 0; i < cti.getChildren().size(); i++) {
			CheckBoxTreeItem<String> channel = ((CheckBoxTreeItem<String>) cti.getChildren().get(i));

			channel.setSelected(newVal);
			for (int j = 0; j < channel.getChildren().size(); j++) {
				CheckBoxTreeItem<String> attribute = ((CheckBoxTreeItem<String>) channel.getChildren().get(j));
				attribute.setSelected(newVal);

			}
		}

	}

	/**
	 * Pins the header row to headerHeight by setting min, pref and max together, so layout cannot
	 * resize it, then wires the external button and menu item to open or close the pop-over.
	 */
	public void attachTableMenu() {
		if (tableMenuAttached) {
			return;
		}

		tableMenuAttached = true;

		TableViewSkin<?> tableSkin = (TableViewSkin<?>) baseTable.getSkin();
		ObservableList<Node> children = tableSkin.getChildren();

		for (int i = 0; i < children.size(); i++) {
			Node node = children.get(i);

			// Handlers are installed only when the header row contains the show-hide-columns
			// button, which exists once setTableMenuButtonVisible(true) has been applied.
			if (node instanceof TableHeaderRow) {
				TableHeaderRow tableHeaderRow = (TableHeaderRow) node;

				// Set the initial Header height.
				tableHeaderRow.setMaxHeight(headerHeight);
				tableHeaderRow.setMinHeight(headerHeight);
				tableHeaderRow.setPrefHeight(headerHeight);

				for (Node child : tableHeaderRow.getChildren()) {
					if (child.getStyleClass().contains("show-hide-columns-button")) {
						// Any mouse press on the table closes an open pop-over, so it cannot stay
						// open behind the user's next action.
						baseTable.setOnMousePressed((userClicked) -> {
							if (popOver.isShowing()) {
								forceClose();
							}

						});

						btnChangeCols.setOnMousePressed((me) -> {
							if (popOver.isShowing()) {
								forceClose();
							} else {

								// The button's scene bounds plus the window origin give the target
								// point; e.g. window X 100 and button maxX 500 give popupX 600, so
								// the pop-over's left edge goes to 300.
								Bounds localBounds = btnChangeCols.localToScene(btnChangeCols.getBoundsInLocal());
								double popupX = btnChangeCols.getScene().getWindow().getX() + localBounds.getMaxX();
								double popupY = btnChangeCols.getScene().getWindow().getY() + localBounds.getMaxY();
								popOver.setAnchorY(0);
								popOver.setArrowLocation(PopOver.ArrowLocation.RIGHT_TOP);
								// show is called before setX and setY, so the pop-over first opens
								// against the table and is then moved next to the button.
								popOver.show(baseTable);
								popOver.setX(popupX - 300);
								popOver.setY(popupY - 12);
								baseTable.refresh();

								me.consume(); // WE DONT NEED TO PROPOGATE THE EVENT
												// THROUGH TABLE HEADER
							}

						});

						// The menu item repeats the button's logic and positions the pop-over from
						// the button, so the button must already be in a scene with a window.
						miChangeCols.setOnAction((me) -> {
							if (popOver.isShowing()) {
								forceClose();
							} else {
								Bounds localBounds = btnChangeCols.localToScene(btnChangeCols.getBoundsInLocal());
								double popupX = btnChangeCols.getScene().getWindow().getX() + localBounds.getMaxX();
								double popupY = btnChangeCols.getScene().getWindow().getY() + localBounds.getMaxY();
								popOver.setAnchorY(0);
								popOver.setArrowLocation(PopOver.ArrowLocation.RIGHT_TOP);
								popOver.show(baseTable);
								popOver.setX(popupX - 300);
								popOver.setY(popupY - 12);
								baseTable.refresh();

								me.consume(); // WE DONT NEED TO PROPOGATE THE EVENT
							}

						});

					}
				}
			}
		}
	}

	/**
	 * Makes the header's show-hide button appear, then replaces its press handler with one that
	 * opens this pop-over.
	 */
	public void addCustomTableMenu(TableView<?> tableView) {
		tableView.setTableMenuButtonVisible(true);
		setCustomContextMenu(tableView);
	}

	/**
	 * Creates a drop down Menu from the small button on the table.
	 *
	 * @param table
	 */
	private void setCustomContextMenu(TableView<?> table) {
		TableViewSkin<?> tableSkin = (TableViewSkin<?>) table.getSkin();
		ObservableList<Node> children = tableSkin.getChildren();

		for (int i = 0; i < children.size(); i++) {
			Node node = children.get(i);
			if (node instanceof TableHeaderRow) {
				TableHeaderRow tableHeaderRow = (TableHeaderRow) node;

				// Set the initial Header height.
				double defaultHeight = tableHeaderRow.getHeight();
				tableHeaderRow.setPrefHeight(defaultHeight);

				for (Node child : tableHeaderRow.getChildren()) {
					if (child.getStyleClass().contains("show-hide-columns-button")) {
						child.setOnMousePressed((me) -> {

							if (popOver.isShowing()) {
								forceClose();
							} else {
								// Rebuilds the column tree from the table's current columns each
								// time the pop-over opens, so it reflects columns added or removed
								// since.
								populateTree(table, columnTreeViewRootItem);
								popOver.setAnchorY(0);
								popOver.show(table);
								// Moves the pop-over up by half the table height; with a table 400
								// high it opens 200 pixels above where show placed it.
								popOver.setY(popOver.getY() - table.getHeight() / 2);

								me.consume(); // WE DONT NEED TO PROPOGATE THE EVENT
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Hides the popup if it is showing.
	 */
	public static void forceClose() {
		// The null check covers calls made before any instance has built the shared pop-over.
		if (popOver != null && popOver.isShowing()) {
			popOver.hide();
		}
	}

	/**
	 * Unlike forceClose there is no null check, so an instance must have been constructed first.
	 */
	public static boolean isShowing() {
		return popOver.isShowing();
	}

	/**
	 * Check box cells show each item's selection as a checkbox; editing is off because values are
	 * fixed labels.
	 */
	private void setTreeViewDefaults(TreeView<String> tv) {
		tv.setEditable(false);
		tv.setPadding(new Insets(10, 0.0, 0.0, 10));
		tv.setCellFactory(CheckBoxTreeCell.<String>forTreeView());
		tv.setShowRoot(true);
	}

	/**
	 * The root starts selected and expanded and "By Column" is the open pane; the pop-over hides
	 * on Escape, on auto-hide and on losing focus.
	 */
	private PopOver createAccordianContextPopOver(TableView<?> table) {
		TitledPane columnPane;
		TitledPane groupPane;
		TitledPane statisticsPane;
		columnTreeViewRootItem.setExpanded(true);
		columnTreeViewRootItem.setSelected(true);

		setTreeViewDefaults(columnTreeView);
		columnTreeView.setRoot(columnTreeViewRootItem);

		columnPane = new TitledPane("By Column", columnTreeView);
		columnPane.setAnimated(false);

		// Create a VBox with a list of CheckBoxes, one per channel. This is much
		// simpler than CheckBoxTree, and our needs here are fairly simple.
		final VBox vbGroup = new VBox();

		// Keeps the VBox in step with groupMap, so checkboxes appear in the order their channels
		// are first registered.
		groupMap.addListener(new MapChangeListener<String, CheckBox>() {

			@Override
			public void onChanged(MapChangeListener.Change<? extends String, ? extends CheckBox> change) {
				if (change.wasAdded()) {
					vbGroup.getChildren().add(change.getValueAdded());
				}
				if (change.wasRemoved()) {
					vbGroup.getChildren().remove(change.getValueRemoved());
				}
			}
		});
		groupPane = new TitledPane("By Channel", vbGroup);
		groupPane.setAnimated(false);

		final VBox vbStatistics = new VBox();

		// Adds each newly registered statistic checkbox to its pane and removes it again when its
		// map entry is removed.
		topLevelStatisticsMap.addListener(new MapChangeListener<String, CheckBox>() {
			@Override
			public void onChanged(MapChangeListener.Change<? extends String, ? extends CheckBox> change) {
				if (change.wasAdded()) {
					CheckBox cb = (CheckBox) change.getValueAdded();
					String columnKeyOfCheckBox = cb.getText();
					cb.selectedProperty().addListener(new ChangeListener<Boolean>() {
						@Override
						public void changed(ObservableValue<? extends Boolean> observable, Boolean os, Boolean ns) {
						}

					});
					vbStatistics.getChildren().add(cb);
				}
				if (change.wasRemoved()) {
					vbStatistics.getChildren().remove(change.getValueRemoved());
				}
			}
		});

		statisticsPane = new TitledPane("By Statistic", vbStatistics);

		statisticsPane.setAnimated(false);

		Accordion root = new Accordion();
		root.getPanes().addAll(columnPane, groupPane, statisticsPane);
		root.setExpandedPane(columnPane);
		// This local shadows the static field; the constructor stores the returned value into it.
		PopOver popOver = new PopOver(root);
		popOver.setAnimated(false);
		popOver.setHideOnEscape(true);
		popOver.setAutoHide(true);

		// Force Close the Popup when it loses focus
		popOver.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// Loss of focus closes the pop-over even when auto-hide does not trigger.
				if (newValue == false) {
					forceClose();
				}
			}

		});

		return popOver;
	}

	/**
	 * Update the tree view with the columns belonging to the table.
	 *
	 * @param table
	 * @param treeViewRootItem
	 */
	private CheckBoxTreeItem<String> populateTree(TableView<?> table, CheckBoxTreeItem<String> treeViewRootItem) {

		// Clears the root, then for each column splits its save key on ":" and walks down, reusing
		// a child with an equal value or adding a new one; keys "A:x" and "A:y" give A with
		// children x and y. Returns the item for the last part of the last column, or null for a
		// table with no columns, and every column must be a StatsGridTableColumn.
		CheckBoxTreeItem<String> root = null;
		treeViewRootItem.getChildren().clear();

		for (Object obj : table.getColumns()) {
			StatsGridTableColumn<?, ?> tableColumn = (StatsGridTableColumn<?, ?>) obj;
			String[] parts = tableColumn.getSaveKey().split(":");
			root = treeViewRootItem;
			for (String s : parts) {
				boolean found = false;
				for (TreeItem<String> ri : root.getChildren()) {
					if (ri.getValue().equals(s)) {

						root = (CheckBoxTreeItem<String>) ri;
						found = true;
						break;
					}

				}
				if (!found) {
					CheckBoxTreeItem<String> checkBoxTreeItem = new CheckBoxTreeItem<String>(s);
					root.getChildren().add(checkBoxTreeItem);
					root = checkBoxTreeItem;

				}
			}

		}
		return root;
	}

	/**
	 * Joins the item's value with the values of its parent and grandparent,
	 * separated by colons.
	 *
	 * @param checkBoxTreeItem
	 * @return
	 */
	private String getColumnId(CheckBoxTreeItem<String> checkBoxTreeItem) {
		// Joins from the item upward, the reverse of key order: item B under A under the root
		// gives "B:A:Columns", and only three levels are ever used.
		if (checkBoxTreeItem.getParent() != null) {
			if (checkBoxTreeItem.getParent().getParent() != null) {
				return checkBoxTreeItem.getValue() + ":" + checkBoxTreeItem.getParent().getValue() + ":"
						+ checkBoxTreeItem.getParent().getParent().getValue();
			}
			return checkBoxTreeItem.getValue() + ":" + checkBoxTreeItem.getParent().getValue();

		}
		return checkBoxTreeItem.getValue();

	}

	/**
	 * When true, binding uses paired listeners; otherwise bindBidirectional is used.
	 */
	private boolean useExplicitBidirectionalBinding = true;
	private final ArrayList<String> channelNameList = new ArrayList<String>();

	/**
	 * Simple way to create an explicit bidirectional bind between two properties.
	 *
	 * @param property1
	 * @param property2
	 */
	private void makeExplicitBidirectionalBind(BooleanProperty property1, final BooleanProperty property2) {

		// Each property's listener copies its new value to the other; conditionalSetValue skips
		// equal values, so the echoed change stops instead of looping.
		if (useExplicitBidirectionalBinding) {
			property1.addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean newValue) {
					conditionalSetValue(property2, newValue);
				}
			});
			property2.addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> arg0, Boolean arg1, Boolean newValue) {
					conditionalSetValue(property1, newValue);
				}
			});
		} else {
			property1.bindBidirectional(property2);
		}
	}

	/**
	 * Setting only on a real change prevents the two bind listeners from firing each other
	 * endlessly.
	 */
	private void conditionalSetValue(final BooleanProperty property, boolean value) {
		if (property.get() != value)
			property.set(value);
	}

	/**
	 * Create a Table Column in TreeView and manage the Group HashMap to keep track of
	 * Group Items at the Top of the Widget.
	 *
	 * @param tableColumn
	 * @param key
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public CheckBoxTreeItem<String> addColumn(StatsGridTableColumn<Map<String, CellDataBase>, CellDataBase> tableColumn, String key) {
		// For key "R:ch1:max" this registers ch1 as a channel and max as a statistic, then builds
		// Columns > R > ch1 > max. It returns the new leaf, or the existing item when every part
		// already existed, in which case nothing new is bound.
		CheckBoxTreeItem<String> root = null;
		String[] parts = key.split(":");
		String lastPart = parts[parts.length - 1];

		boolean isGroupMember = false;
		boolean groupDefaultVisible = true;

		boolean isStatisticsMember = false;
		boolean statisticsDefaultVisible = true;

		String groupName = null;
		if (parts.length > 1) {
			groupName = parts[1];

			isGroupMember = true;
			// New channel entries start selected, so the first column of a channel is visible
			// unless its checkbox was cleared earlier.
			groupDefaultVisible = updateGroupMap(groupName);
		}

		if (parts.length > 2) {
			String statsName = parts[2];
			isStatisticsMember = true;
			statisticsDefaultVisible = updateTopLevelStatisticsMap(statsName);
		}

		root = columnTreeViewRootItem;
		// Associate the tableColumns with the TreeItem and CheckBoxes
		for (int i = 0; i < parts.length; i++) {
			String s = parts[i];
			boolean found = false;
			// There is no break here, so if several children share a value the last one matched
			// becomes the next parent.
			for (TreeItem<String> ri : root.getChildren()) {
				if (ri.getValue().equals(s)) {
					root = (CheckBoxTreeItem<String>) ri;
					found = true;
				}

			}
			if (!found) {
				// Every new item starts selected; only the leaf may be changed from that below.
				CheckBoxTreeItem<String> checkBoxTreeItem = new CheckBoxTreeItem<String>(s); //The leaf of the TreeView, or the level to which this could attach
				checkBoxTreeItem.setSelected(true);
				// True only for the last key part, since s is parts[i].
				if (s.equals(lastPart) && i == parts.length - 1) {
					if (isStatisticsMember) {
						// The statistic checkbox's state is applied to both the column and the
						// leaf before binding, so the two agree when the link starts.
						tableColumn.visibleProperty().set(statisticsDefaultVisible);
						checkBoxTreeItem.selectedProperty().set(statisticsDefaultVisible);
					}
					// Only the column keyed exactly "region" stays unbound; every other leaf's
					// selection and column visibility follow each other.
					if (!tableColumn.getSaveKey().equalsIgnoreCase("region")) {
						makeExplicitBidirectionalBind(checkBoxTreeItem.selectedProperty(),
								tableColumn.getVisibleProperty());
					} else {
						parentRegionColumn = tableColumn;

					}
					// Show the parent region column whenever a visible region column is added
					if (tableColumn.getSaveKey().toLowerCase().contains("region")
							&& tableColumn.getVisibleProperty().get()) {
						parentRegionColumn.setVisible(true);
					}
					// A cleared "By Channel" checkbox is applied to the new leaf and to the item
					// it is about to be attached to (the current root), as the leaf is not
					// attached yet.
					if (isGroupMember) {
						CheckBoxTreeItem<String> parent = root;
						if (parent != null && !groupDefaultVisible) {
							checkBoxTreeItem.setSelected(false);
							parent.setSelected(groupDefaultVisible);
						}
					}
				} else {
					// Parts above the leaf record the column's properties key once; repeats are
					// skipped by the contains check.
					String propertiesKeyStr = tableColumn.getPropertiesKeyStr();
					if (!channelNameList.contains(propertiesKeyStr)) {
						channelNameList.add(propertiesKeyStr);

					}
				}
				root.getChildren().add(checkBoxTreeItem);
				root = checkBoxTreeItem;

			}
		} //End for part in parts

		return root;
	}

	/**
	 * Creates a checkbox only for a new key and otherwise just updates the existing one;
	 * checkboxes created here carry no listener that pushes into the tree, unlike those from
	 * updateGroupMap.
	 */
	private void addFieldToMap(ObservableMap<String, CheckBox> map, String keyStr, boolean isSelected) {
		if (!map.containsKey(keyStr)) {
			CheckBox cb = new CheckBox(keyStr);
			cb.setSelected(isSelected);
			map.put(keyStr, cb);
		} else {
			map.get(keyStr).setSelected(isSelected);
		}
	}

	/**
	 * Creates the statistic checkbox once, with a listener that pushes its state to every
	 * third-level tree item of that name, and returns its current selection as the default
	 * visibility for new columns.
	 */
	private boolean updateTopLevelStatisticsMap(String statsName) {
		CheckBox cb;
		if (!topLevelStatisticsMap.containsKey(statsName)) {
			// First time through we need to add the entry to the HashMap to
			// track the key through differing TreeView items
			cb = new CheckBox(statsName);
			cb.setSelected(true);

			cb.selectedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean os, Boolean ns) {
					setSelectedTreeStatistic(statsName, ns);
				}

			});
			topLevelStatisticsMap.put(statsName, cb);
		} else {
			cb = topLevelStatisticsMap.get(statsName);
		}

		return cb.isSelected();

	}

	/**
	 * Registers or updates a channel checkbox directly, without the tree listener that
	 * updateGroupMap adds.
	 */
	public void addFieldToGroupsMap(String keyStr, boolean isSelected) {
		addFieldToMap(groupMap, keyStr, isSelected);
	}

	/**
	 * Creates the channel checkbox once, with a listener that pushes its state to matching
	 * second-level tree items, and returns its current selection.
	 */
	private boolean updateGroupMap(String keyStr) {
		CheckBox cb;
		if (!groupMap.containsKey(keyStr)) {
			// First time through we need to add the entry to the HashMap to
			// track the key through differing TreeView items
			cb = new CheckBox(keyStr);
			cb.setSelected(true);

			cb.selectedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean os, Boolean ns) {
					setSelectedTreeChannel(keyStr, ns);
				}

			});
			groupMap.put(keyStr, cb);
		} else {
			cb = groupMap.get(keyStr);
		}

		return cb.isSelected();

	}

	/**
	 * Scans only the third level (root > top > channel > statistic) and matches by value, so items
	 * of the same name at other depths are untouched.
	 */
	protected void setSelectedTreeStatistic(String keyStr, boolean ns) {
		CheckBoxTreeItem<String> root = columnTreeViewRootItem;
		for (TreeItem<String> rr : root.getChildren()) {
			for (TreeItem<String> rc : rr.getChildren()) {
				for (TreeItem<String> rs : rc.getChildren()) {
					if (rs.getValue().equals(keyStr)) {
						((CheckBoxTreeItem<String>) rs).setSelected(ns);
					}
				}

			}

		}
	}

	/**
	 * Scans only the second level, so a channel name matches under every top-level item but
	 * nowhere else.
	 */
	protected void setSelectedTreeChannel(String keyStr, boolean ns) {
		CheckBoxTreeItem<String> root = columnTreeViewRootItem;
		for (TreeItem<String> rr : root.getChildren()) {
			for (TreeItem<String> rc : rr.getChildren()) {
				if (rc.getValue().equals(keyStr)) {
					((CheckBoxTreeItem<String>) rc).setSelected(ns);
				}
			}

		}
	}

	/**
	 * Removes the given leaf and any ancestors left empty; with Columns > R > ch1 > max where each
	 * is an only child, max, ch1 and R are removed, but if ch1 also holds min only max goes.
	 */
	public void removeColumn(CheckBoxTreeItem<String> cti) {
		List<CheckBoxTreeItem<String>> nodes = new ArrayList<CheckBoxTreeItem<String>>();
		try {
			if (cti == null)
				return;
			nodes.add(cti);
			cti = (CheckBoxTreeItem<String>) cti.getParent();

			// Ancestors are walked up to, but not including, the root item. An ancestor is queued
			// only while it has at most one child; the walk stops at the first one with more, so a
			// group that still holds other columns is kept along with everything above it.
			while (cti != null && !cti.equals(columnTreeViewRootItem)) {
				if (cti.getChildren().size() <= 1) {
					nodes.add(cti);
				} else {
					break;
				}
				cti = (CheckBoxTreeItem<String>) cti.getParent();
			}

			// Nodes are removed leaf first, each from its own parent, and the ancestor links were
			// read before any removal.
			for (CheckBoxTreeItem<String> ci : nodes) {
				ci.getParent().getChildren().remove(ci);
			}
		} catch (java.lang.Exception e) {

		}

	}

	/**
	 * Empties the tree and both maps; the map listeners then remove every checkbox from the two
	 * panes.
	 */
	public void clear() {
		columnTreeViewRootItem.getChildren().clear();
		topLevelStatisticsMap.clear();
		groupMap.clear();
	}

	public StatsGridProperties getCopyDefaultStatsGridProperties() {
		return copyDefaultStatsGridProperties;
	}

	public void setCopyDefaultStatsGridProperties(StatsGridProperties copyDefaultStatsGridProperties) {
		this.copyDefaultStatsGridProperties = copyDefaultStatsGridProperties;
	}

	public Map<String, ChannelProperties> getChannelPropertiesMap() {
		return channelPropertiesMap;
	}

	public void setChannelPropertiesMap(Map<String, ChannelProperties> channelPropertiesMap) {
		this.channelPropertiesMap = channelPropertiesMap;
	}

	/**
	 * Sets the visibility of the named statistic in every channel that has it, skipping channels
	 * without it; the channel properties map must be set first.
	 */
	private void setStatisticsVisibility(String key, Boolean newValue) {

		boolean visible = newValue;
		Map<String, ChannelProperties> pm = getChannelPropertiesMap();
		for (String cKey : pm.keySet()) {
			ChannelProperties cp = pm.get(cKey);
			Map<String, ChannelPropertyRecord> sm = cp.getStatistics();
			ChannelPropertyRecord sp = sm.get(key);
			if (sp != null) {
				sp.setVisible(visible);
			}

		}

	}

	/**
	 * A channel item whose leaves are mixed, or a top item whose grandchildren are mixed, is
	 * marked indeterminate; items whose children all agree are left unchanged.
	 */
	public void setIndeterminateColumns() {
		// Mark channel and group items indeterminate when their children are mixed
		CheckBoxTreeItem<String> root = columnTreeViewRootItem;
		for (TreeItem<String> rr : root.getChildren()) {
			boolean visibilityOn = false;
			boolean visibilityOff = false;
			for (TreeItem<String> rc : rr.getChildren()) {
				boolean innerOn = false;
				boolean innerOff = false;
				for (TreeItem<String> rs : rc.getChildren()) {
					if (((CheckBoxTreeItem<String>) rs).isSelected()) {
						visibilityOn = true;
						innerOn = true;
					} else {
						visibilityOff = true;
						innerOff = true;
					}
				}

				// Making the item independent for the call keeps the indeterminate flag from being
				// pushed to its children or parent, then dependence is restored.
				if (innerOn == true && innerOff == true) {
					((CheckBoxTreeItem<String>) rc).setIndependent(true);
					((CheckBoxTreeItem<String>) rc).setIndeterminate(true);
					((CheckBoxTreeItem<String>) rc).setIndependent(false);
				}
			}
			if (visibilityOn == true && visibilityOff == true) {
				((CheckBoxTreeItem<String>) rr).setIndependent(true);
				((CheckBoxTreeItem<String>) rr).setIndeterminate(true);
				((CheckBoxTreeItem<String>) rr).setIndependent(false);

			}

		}

	}

	/**
	 * Checks for a statistics key in any channels. Used to determine whether to
	 * show shared information in statistics
	 * 
	 * @param key
	 * @return | True if the statistics key is in at least one channel of the
	 *         channelProperties map. | False if no channel contains the key.
	 */
	@SuppressWarnings("unused")
	private boolean isStatisticInChannelPropertyMap(String key) {
		// Returns at the first channel holding the key and false for an empty map; the map itself
		// must be set first.
		Map<String, ChannelProperties> pm = getChannelPropertiesMap();

		for (String cKey : pm.keySet()) {
			ChannelProperties cp = pm.get(cKey);
			Map<String, ChannelPropertyRecord> sm = cp.getStatistics();
			ChannelPropertyRecord sp = sm.get(key);

			if (sp != null) {
				return true;
			}

		}

		return false;
	}
}
