/*
 * Shows live min, max, mean and RMS values for each visible channel, with one collapsible titled
 * pane per channel group. The constructor loads the FXML layout, builds the title bar and settings
 * pop-over, starts a repeating timer and registers channel-manager listeners that call refresh.
 * refresh rebuilds the layout with buildGrids and then fills values with drawGrids, both on the FX
 * thread. The timer calls only drawGrids, which reads whatever buffer lists setStats last stored,
 * together with the pop-over's Auto Range box and the shared selectedStats set.
 */
package application.chartWindow.tabPanes;

import Channels.ChannelInfoRecord;

import application.ChartWindowController;
import application.chartWindow.tabPanes.base.TabContent;

import com.elsano.channels.ChannelManager;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.ScalableUnits;
import com.elsano.qc.utils.Utilities;

import dataSource.BufferDataStats;
import dataSource.BufferDataStatsFull;
import dataSource.GroupedSourceDataBufferLists;
import dataSource.buffers.SourceDataBuffer;
import dataSource.buffers.SourceDataBufferList;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.controlsfx.control.PopOver;

import properties.ConfigManager;

import utils.javafx.QAnimationTimer;

public final class StatsTabPane implements TabContent {

	private final ChartWindowController chartWindowController;
	private final ChannelManager channelManager;

	private final StatsTabPaneUI controller;

	/**
	 * Maps group name to its pane and grids. It is a LinkedHashMap so groups stay in the order the
	 * channel manager returns them, and it is cleared and refilled on every buildGrids.
	 */
	private final Map<String, GroupChannelGrids> groupChannelGrids;

	/**
	 * Holds each group's expanded flag. Unlike groupChannelGrids it is never cleared, so
	 * buildGrids can read it when it recreates a group's pane.
	 */
	private final Map<String, ExpandedState> groupChannelGridsExpanded;

	/**
	 * Stays null until initialiseTimer runs, so shutdown and buildGrids check for null first.
	 */
	private QAnimationTimer displayUpdateTimer = null;

	/**
	 * Holds the latest buffers passed to setStats. While it is null, drawGrids shows "---" for
	 * every grid.
	 */
	private GroupedSourceDataBufferLists dataBufferList = null;

	private final VBox gridsVBox;

	private final TabTitleBox tabTitleBox;

	private final StatsTabPopOver statsTabPopOver;

	/**
	 * Starts with all four stats selected and is ordered by enum declaration order. The pop-over
	 * checkboxes add and remove entries, and drawGrids reads the set on every tick.
	 */
	private final Set<StatsTabStat> selectedStats = new TreeSet<>(Arrays.asList(StatsTabStat.values()));

	public StatsTabPane(ChartWindowController chartWindowController) {

		this.chartWindowController = chartWindowController;
		this.channelManager = chartWindowController.getChannelManager();

		// The absolute path is resolved from the classpath root, so the class used for the lookup
		// does not change which file is found.
		URL url = RecordingTabPane.class.getResource("/application/chartWindow/tabPanes/StatsTabPaneUI.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader();
		// A default class loader is set only when none exists, which lets FXML find the controller
		// class.
		if (FXMLLoader.getDefaultClassLoader() == null) FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		// A load failure is rethrown unchecked, so construction fails rather than leaving
		// controller unassigned.
		try { fxmlLoader.load(); controller = fxmlLoader.getController(); }
		catch (IOException e) { throw new RuntimeException(e); }

		// Field initialisers have already run at this point, so buildUI can read selectedStats to
		// set each checkbox.
		statsTabPopOver = new StatsTabPopOver();

		VBox titleVBox = new VBox();

		ConfigButtonCallback configButtonCallback = new ConfigButtonCallback();

		tabTitleBox = new TabTitleBox("Data-View Statistics", "View basic statistics for the currently selected view", "Statistics settings", configButtonCallback);
		titleVBox.setSpacing(3.0);
		BorderPane borderPane = tabTitleBox.titleBorderPane();

		titleVBox.getChildren().add(borderPane);

		gridsVBox = new VBox();
		gridsVBox.setSpacing(3.0);

		// Adds the title above the group panes.
		controller.anchorPaneVBox.getChildren().addAll(titleVBox, gridsVBox);
		controller.initialiseAnchorPane();

		// Both maps exist before the timer starts, because each tick calls drawGrids, which
		// iterates groupChannelGrids.
		groupChannelGrids = new LinkedHashMap<>();
		groupChannelGridsExpanded = new HashMap<>();

		initialiseTimer();

		// Any change to the known channels, their order or their enabled state triggers a full
		// rebuild.
		channelManager.addKnownChannelChangeListener(cirs -> refresh());
		channelManager.addOrderChangeListener(ocm -> refresh());
		channelManager.addChannelEnabledChangeListener(cirs -> refresh());
	}

	@Override
	public void shutdown() {
		if (displayUpdateTimer != null) displayUpdateTimer.stop();
	}

	/**
	 * Rebuilds every group pane from scratch. It creates a StatsChannelGrid for every channel,
	 * including disabled ones, but adds only enabled grids to the view. It then syncs the timer
	 * interval with the configuration.
	 */
	private void buildGrids() {

		groupChannelGrids.clear();
		gridsVBox.getChildren().clear();

		Map<String, List<ChannelInfoRecord>> orderedVisibleGroupChannelMap = channelManager.getOrderedVisibleGroupChannelMap();
		orderedVisibleGroupChannelMap.forEach((group, channelInfoRecords) -> {

			// The map was just cleared, so each group gets one new GroupChannelGrids. That pane
			// starts with its saved expanded flag, or expanded if none is saved.
			GroupChannelGrids grids = groupChannelGrids.computeIfAbsent(group, s -> {
				ExpandedState expandedState = groupChannelGridsExpanded.computeIfAbsent(group, s1 -> new ExpandedState(true));
				return new GroupChannelGrids(group, expandedState.isExpanded());
			});

			channelInfoRecords.stream()
					.map(channelInfoRecord -> new StatsChannelGrid(channelInfoRecord, chartWindowController))
					.forEach(grids::addGrid);
		});

		// Disabled channels stay in channelGrids, and drawGrids still updates them, but they are
		// not shown.
		groupChannelGrids.forEach((s, groupChannelGrids) -> {

			gridsVBox.getChildren().add(groupChannelGrids.getGroupTitledPane());

			TitledPane groupTitledPane = groupChannelGrids.getGroupTitledPane();
			// This cast holds because the GroupChannelGrids constructor always sets a VBox as the
			// content.
			VBox groupVBox = (VBox)groupTitledPane.getContent();

			groupVBox.getChildren().clear();
			groupVBox.setPadding(new Insets(5.0, 5.0, 0.0, 5.0));

			groupChannelGrids.getChannelGrids().stream().filter(StatsChannelGrid::enabled).forEach(statsChannelGrid -> {
				GridPane gridPane = statsChannelGrid.getGridPane();
				groupVBox.getChildren().add(gridPane);
			});
		});

		{
			// The interval is re-read on each rebuild and applied only when it differs. This
			// replaces the starting 0.5 set in initialiseTimer.
			double updateIntervalS = ConfigManager.getInstance().getUserConfigManager().getDisplayUpdateInterval();

			if((displayUpdateTimer != null) && (!displayUpdateTimer.isSameTimeInterval(updateIntervalS))) {
				displayUpdateTimer.setTimeInterval(updateIntervalS);
			}
		}
	}

	/**
	 * Returns early when no channel is enabled, which leaves the values already displayed.
	 * Otherwise it indexes the buffers by lowercase "group-name", so group "Power" with channel
	 * "V1" gives "power-v1". Each grid then looks up its own entry, and a grid with no match shows
	 * "---".
	 */
	private void drawGrids() {

		if(!channelManager.hasEnabledChannels()) return;

		boolean autoRange = statsTabPopOver.autoButton.isSelected();

		// Channels and their stats, keyed by lowercase "group-name"
		Map<String, ChannelInfoRecord> cirs = new HashMap<>();
		Map<String, BufferDataStats> bds = new HashMap<>();
		if(dataBufferList != null) {
			for(SourceDataBufferList sdbl : dataBufferList.getGroupedList()) {
				for(SourceDataBuffer sdb : sdbl.bufferList) {
					ChannelInfoRecord cir = sdb.getChanelDefinition();
					cirs.put(cir.getGroup().toLowerCase() + "-" + cir.getName().toLowerCase(), cir);
					bds.put(cir.getGroup().toLowerCase() + "-" + cir.getName().toLowerCase(), sdb.bufferDataStats);
				}
			}
		}

		for(Map.Entry<String, GroupChannelGrids> entry : groupChannelGrids.entrySet()) {
			GroupChannelGrids groupGrids = entry.getValue();
			for(StatsChannelGrid statsChannelGrid: groupGrids.getChannelGrids()) {

				ChannelInfoRecord gridCir = statsChannelGrid.getChannelInfoRecord();
				ChannelInfoRecord cir = cirs.get(gridCir.getGroup().toLowerCase() + "-" + gridCir.getName().toLowerCase());
				BufferDataStats bufferDataStats = bds.get(gridCir.getGroup().toLowerCase() + "-" + gridCir.getName().toLowerCase());
				BufferDataStatsFull bdsf = (BufferDataStatsFull) bufferDataStats;

				// bdsf is null when no buffers have been set or the channel is absent from them.
				// cir comes from the same key, so it is non-null whenever bdsf is.
				if(bdsf != null) {

					double min = bdsf.getMeasuredDataMin();
					double max = bdsf.getMeasuredDataMax();
					double mean = bdsf.getMean();
					double rms = bdsf.getRMS();

					// Precision is read on every tick, so a configuration change appears without a
					// rebuild.
					int valuePrecision = ConfigManager.getInstance().getUserConfigManager().getDisplayValuePrecision();

					String minToDisplay, maxToDisplay, meanToDisplay, rmsToDisplay;

					// Digital channels show min and max with no decimals. Mean and RMS keep the
					// configured precision because averages of digital values can be fractional.
					if(cir.isDigital()) {
						minToDisplay = formatValue(min, cir, autoRange, 0);
						maxToDisplay = formatValue(max, cir, autoRange, 0);
						meanToDisplay = formatValue(mean, cir, autoRange, valuePrecision);
						rmsToDisplay = formatValue(rms, cir, autoRange, valuePrecision);
					} else {
						minToDisplay = formatValue(min, cir, autoRange, valuePrecision);
						maxToDisplay = formatValue(max, cir, autoRange, valuePrecision);
						meanToDisplay = formatValue(mean, cir, autoRange, valuePrecision);
						rmsToDisplay = formatValue(rms, cir, autoRange, valuePrecision);
					}

					// Keying a TreeMap by the enum keeps the order MIN, MAX, MEAN, RMS whatever
					// the insertion order. RMS also needs the show-standard-RMS setting to be on.
					TreeMap<StatsTabStat, String> valueMap = new TreeMap<>();
					if(selectedStats.contains(StatsTabStat.MIN)) valueMap.put(StatsTabStat.MIN, minToDisplay);
					if(selectedStats.contains(StatsTabStat.MAX)) valueMap.put(StatsTabStat.MAX, maxToDisplay);
					if(selectedStats.contains(StatsTabStat.MEAN)) valueMap.put(StatsTabStat.MEAN, meanToDisplay);
					if(selectedStats.contains(StatsTabStat.RMS) && ConfigManager.getInstance().getUserConfigManager().getShowStandardRMS()) valueMap.put(StatsTabStat.RMS, rmsToDisplay);

					statsChannelGrid.updateValues(valueMap);

				} else {

					// Shows the same selected set with "---" placeholders.
					TreeMap<StatsTabStat, String> valueMap = new TreeMap<>();
					if(selectedStats.contains(StatsTabStat.MIN)) valueMap.put(StatsTabStat.MIN, "---");
					if(selectedStats.contains(StatsTabStat.MAX)) valueMap.put(StatsTabStat.MAX, "---");
					if(selectedStats.contains(StatsTabStat.MEAN)) valueMap.put(StatsTabStat.MEAN, "---");
					if(selectedStats.contains(StatsTabStat.RMS) && ConfigManager.getInstance().getUserConfigManager().getShowStandardRMS()) valueMap.put(StatsTabStat.RMS, "---");

					statsChannelGrid.updateValues(valueMap);
				}
			}
		}
	}

	/**
	 * For an analog channel with auto range on, getUnitModifier picks a power-of-1000 exponent.
	 * The value is divided by that power, and the matching unit string is appended. For example,
	 * modifier 1 turns 2500.0 into 2.5 followed by getUnitsStringFor(1). Otherwise the base units
	 * are appended, and digital channels get no units.
	 */
	private static String formatValue(final double rawValue, ChannelInfoRecord cir, boolean autoRange, int valuePrecision) {
		if(autoRange && !cir.isDigital()) {
			// Uses the absolute value so negative readings scale the same way as positive ones.
			int modifier = ScalableUnits.getUnitModifier(Math.abs(rawValue));
			double value = rawValue / Math.pow(1000.0, modifier);
			ScalableUnits scalableUnits = cir.getScalableUnits();
			String units = scalableUnits.getUnitsStringFor(modifier);
			return Utilities.formatValue(value, valuePrecision) + units;
		} else {
			String units = cir.getScalableUnits().getUnits();
			if(cir.isDigital()) units = "";
			return Utilities.formatValue(rawValue, valuePrecision) + units;
		}
	}

	/**
	 * Only stores the reference. The new values appear on the next timer tick or refresh.
	 */
	public void setStats(GroupedSourceDataBufferLists dataBufferList) {
		this.dataBufferList = dataBufferList;
	}

	public void refresh() {
		// Keeps scene-graph changes on the FX thread whichever thread the listener runs on.
		// Rebuilding first means new grids get values at once instead of waiting for a tick.
		JavaFXUtilities.runOnFxThread(() -> {
			buildGrids();
			drawGrids();
		});
	}

	@Override public String getName() { return "Statistics"; }
	@Override public Node getContentNode() { return controller.anchorPaneVBox; }

	@Override public void onSetToDefaultState() {}
	/**
	 * Selecting the tab refreshes it, while deselecting it does nothing, so the timer keeps
	 * drawing.
	 */
	@Override public void onTabSelected(boolean selected) { if(selected) refresh(); }
	@Override public void onControlsDisable(EnableType enableType, boolean disabled) {}
	@Override public void disableAll() {}

	private void initialiseTimer() {

		// Each tick updates values only; structure changes happen only through refresh.
		displayUpdateTimer = new QAnimationTimer(0.5) {
			@Override
			public void handleUpdate(long nowNS) {
				drawGrids();
			}
		};

		displayUpdateTimer.start();
	}

	/**
	 * Holds one group's TitledPane, whose content is a VBox, plus grids for all channels in the
	 * group, enabled or not.
	 */
	private class GroupChannelGrids {

		private final TitledPane groupTitledPane;
		private final List<StatsChannelGrid> channelGrids = new ArrayList<>();

		public GroupChannelGrids (String groupName, boolean expanded) {

			String groupNameLowercase = groupName.toLowerCase();

			groupTitledPane = new TitledPane();
			groupTitledPane.setText(Utilities.capitaliseFirstLetter(groupName));
			// Animation is off, so expanding and collapsing take effect immediately.
			groupTitledPane.setAnimated(false);
			groupTitledPane.setCollapsible(true);
			groupTitledPane.setExpanded(expanded);

			VBox groupVBox = new VBox();
			groupVBox.setStyle("-fx-background-color: -fx-elsano-color-002;");

			groupTitledPane.setContent(groupVBox);

			// Records each expand or collapse in the outer map under the lowercased group name,
			// creating the entry if it is absent.
			groupTitledPane.expandedProperty().addListener((observable, oldValue, newValue) ->
					groupChannelGridsExpanded.computeIfAbsent(groupNameLowercase, s -> new ExpandedState(true)).setExpanded(newValue)
			);
		}

		public void addGrid(StatsChannelGrid channelGrid) {
			channelGrids.add(channelGrid);
		}

		public TitledPane getGroupTitledPane() { return groupTitledPane; }

		public List<StatsChannelGrid> getChannelGrids() { return channelGrids; }
	}

	/**
	 * A mutable holder, so the expand listener can update the map value in place.
	 */
	private static class ExpandedState {
		private boolean isExpanded;
		public ExpandedState(boolean isExpanded) {
			this.isExpanded = isExpanded;
		}
		public boolean isExpanded() { return isExpanded; }
		public void setExpanded(boolean isExpanded) { this.isExpanded = isExpanded; }
	}

	/**
	 * Builds the settings pop-over. Its Auto Range box starts ticked and is read by drawGrids, and
	 * each stat checkbox writes to selectedStats.
	 */
	private class StatsTabPopOver {
		protected PopOver popOver;
		protected CheckBox autoButton;
		public StatsTabPopOver() {
            buildUI();
        }
        private void buildUI() {

			GridPane popOverGrid = new GridPane();

			popOverGrid.setHgap(10);
			popOverGrid.setVgap(10);
			popOverGrid.setPadding(new Insets(5, 10, 5, 10));

            int row = 0;

            Label autoLabel = new Label("Auto Range");
            autoButton = new CheckBox();
            autoButton.setSelected(true);
            popOverGrid.addRow(row, autoLabel, autoButton);
            row++;

			Label selectStatsLabel = new Label("Select Stats");
			selectStatsLabel.setStyle("-fx-font-weight: bold;");
			popOverGrid.add(selectStatsLabel, 0, row, 2, 1);
			row++;

			ArrayList<CheckBox> statCheckboxes = new ArrayList<>();
			for(StatsTabStat stat : StatsTabStat.values()) {
				// The RMS row is left out when the setting is off at build time. The pop-over is
				// built only once, in the constructor, so turning the setting on later does not
				// add the row.
				if(stat == StatsTabStat.RMS && !ConfigManager.getInstance().getUserConfigManager().getShowStandardRMS()) continue;
				Label statLabel = new Label(stat.getDisplayName());
				CheckBox statCheckBox = new CheckBox();
				statCheckBox.setSelected(selectedStats.contains(stat));
				statCheckBox.selectedProperty().addListener(((observable, oldValue, nowSelected) -> {
					if(nowSelected) selectedStats.add(stat);
					else selectedStats.remove(stat);
				}));
				popOverGrid.addRow(row, statLabel, statCheckBox);
				statCheckboxes.add(statCheckBox);
				row++;
			}

			Button selectAllButton = new Button("Select All");
			// Select All only ticks the boxes. Their listeners then add each stat to
			// selectedStats.
			selectAllButton.setOnAction(event -> statCheckboxes.forEach(checkBox -> checkBox.setSelected(true)));

			popOverGrid.add(selectAllButton, 0, row, 2, 1);

            popOver = new PopOver(popOverGrid);
            popOver.setTitle("");
            popOver.setHeaderAlwaysVisible(true);
            popOver.setAnimated(false);
            popOver.setHideOnEscape(true);
            popOver.setDetachable(true);
            popOver.setArrowLocation(PopOver.ArrowLocation.TOP_RIGHT);

            popOver.setAutoHide(true);
        }

        public void show(Node owner) { popOver.show(owner); }
    }

	/**
	 * Opens the pop-over anchored to the title bar's config button, and returns null because the
	 * Void type requires it.
	 */
	private class ConfigButtonCallback implements Callback<ActionEvent, Void> {
		public ConfigButtonCallback() {}

		@Override public Void call(ActionEvent param) {
			statsTabPopOver.show(tabTitleBox.getConfigButton());
			return null;
		}
	}
}
