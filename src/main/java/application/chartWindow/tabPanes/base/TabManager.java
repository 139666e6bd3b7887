/*
 * Arranges two collapsible side panels of tabs around a central region in a horizontal box, and
 * opens, closes and resizes them. Each side pairs a TabPane with a ToggleGroup: selecting a tab's
 * toggle button expands that side and selects the tab, and clearing the selection collapses it.
 * Every tab on a side observes that side's expanded flag and remembered width, so setting either
 * once updates all of its tabs. Dragging a divider changes the remembered width, and shrinking the
 * outer box below what the panels need collapses both sides. All tab contents are also kept in one
 * list so lifecycle calls and type lookups can reach each of them.
 */
package application.chartWindow.tabPanes.base;

import application.chartWindow.tabPanes.AnnotationsTabPane;
import application.chartWindow.tabPanes.EnableType;
import application.chartWindow.tabPanes.OutputTabPane;
import application.chartWindow.tabPanes.PatternsTabPane;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.StatsTabPane;
import application.chartWindow.tabPanes.SummaryTabPane;
import application.chartWindow.tabPanes.controls.CommonStylingConstants;
import application.chartWindow.tabPanes.triggering.TriggeringTabPane;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Cursor;
import javafx.scene.control.TabPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Background;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/**
 * @startuml
 * class TabManager {
 * - DEFAULT_TAB_WIDTH double
 * - MIN_MIDDLE_WIDTH double
 * - DEFAULT_TAB_PANE_MIN_WIDTH double
 * ---
 * - outerContainer HBox
 * - leftTabToggleGroup ToggleGroup
 * - leftTabPane TabPane
 * - leftPaneExpanded BooleanProperty
 * - lastLeftPaneWidthProperty DoubleProperty
 * - leftTabs List<CollapsibleTab>
 * - lastLeftSelectedToggle ObjectProperty<Toggle>
 * - dividerLeft Pane
 * - middleContent Region
 * - dividerRight Pane
 * - rightTabToggleGroup ToggleGroup
 * - rightTabPane TabPane
 * - rightPaneExpanded BooleanProperty
 * - lastRightPaneWidthProperty DoubleProperty
 * - rightTabs List<CollapsibleTab>
 * - lastRightSelectedToggle ObjectProperty<Toggle>
 * - allTabContents List<TabContent>
 * - dragStartTabWidth double
 * - dragStartScreenX double
 * ---
 * + TabManager(outerContainer HBox, leftTabPane TabPane, dividerLeft Pane, middleContent Region, dividerRight Pane, rightTabPane TabPane)
 * ---
 * + createTab(location TabLocation, tabContent TabContent) void
 * + showTab(tabName String) void
 * + isRightPaneExpanded() boolean
 * + getSelectedRightTabName() String
 * + collapseRightPane() void
 * + setAllToDefaultState() void
 * + setAllOnControlsDisable(enableType EnableType, disabled boolean) void
 * + resetPositions() void
 * + outputTabPane() OutputTabPane
 * + recordingTabPane() RecordingTabPane
 * + patternsTabPane() PatternsTabPane
 * + triggeringTabPane() TriggeringTabPane
 * + summaryTabPane() SummaryTabPane
 * + statsTabPane() StatsTabPane
 * + annotationsTabPane() AnnotationsTabPane
 * + shutdownAllTabs() void
 * ---
 * - onToggleTabPanes(location TabLocation, expand boolean) void
 * - onAdjustTabWidthDelta(location TabLocation, deltaWidth double) void
 * - onOuterContainerWidthChange() void
 * }
 * 
 * enum TabLocation {
 * LEFT
 * RIGHT
 * }
 * @enduml
 *
 */
public class TabManager
{
	private static final double DEFAULT_TAB_WIDTH = 300.0;
	/**
	 * Space reserved for the middle region when onOuterContainerWidthChange decides whether both
	 * panels still fit.
	 */
	private static final double MIN_MIDDLE_WIDTH = 100.0;
	/**
	 * Minimum width of a collapsed tab pane; the expanded minimum is this plus the remembered
	 * width, and a drag that would leave a panel or the middle region at or below it collapses the
	 * panel or is ignored.
	 */
	private static final double DEFAULT_TAB_PANE_MIN_WIDTH = 30.0;

	private final HBox outerContainer;

	private final ToggleGroup leftTabToggleGroup;
	private final TabPane leftTabPane;
	/**
	 * True while the left side is open; every left tab listens to it and collapses when it turns
	 * false.
	 */
	private final BooleanProperty leftPaneExpanded;
	/**
	 * Left content width, kept while collapsed so that reopening restores it, and pushed to every
	 * left tab whenever it changes.
	 */
	private final DoubleProperty lastLeftPaneWidthProperty;
	private final List<CollapsibleTab> leftTabs;
	/**
	 * Last non-null selection of the left toggle group; it is never set back to null, so it
	 * survives a collapse and is reselected on the next expand.
	 */
	private final ObjectProperty<Toggle> lastLeftSelectedToggle;
	private final Pane dividerLeft;

	private final Region middleContent;

	private final Pane dividerRight;
	private final ToggleGroup rightTabToggleGroup;
	private final TabPane rightTabPane;
	private final BooleanProperty rightPaneExpanded;
	private final DoubleProperty lastRightPaneWidthProperty;
	private final List<CollapsibleTab> rightTabs;
	private final ObjectProperty<Toggle> lastRightSelectedToggle;

	/**
	 * Contents of the tabs on both sides in creation order, used for the broadcast calls and the
	 * typed lookups.
	 */
	private final List<TabContent> allTabContents;

	/**
	 * Width and pointer screen x captured when a divider is pressed; both dividers share them, so
	 * a drag always uses the most recent press. Both stay -1 until the first press.
	 */
	private double dragStartTabWidth = -1.0;
	private double dragStartScreenX = -1.0;

	public TabManager(HBox outerContainer, TabPane leftTabPane, Pane dividerLeft, Region middleContent, Pane dividerRight, TabPane rightTabPane)
	{
		this.leftTabToggleGroup = new ToggleGroup();
		this.leftPaneExpanded = new SimpleBooleanProperty(false);
		this.lastLeftPaneWidthProperty = new SimpleDoubleProperty(DEFAULT_TAB_WIDTH);
		this.leftTabs = new ArrayList<>();
		this.lastLeftSelectedToggle = new SimpleObjectProperty<>(null);

		this.rightTabToggleGroup = new ToggleGroup();
		this.rightPaneExpanded = new SimpleBooleanProperty(false);
		this.lastRightPaneWidthProperty = new SimpleDoubleProperty(DEFAULT_TAB_WIDTH);
		this.rightTabs = new ArrayList<>();
		this.lastRightSelectedToggle = new SimpleObjectProperty<>(null);

		this.allTabContents = new ArrayList<>();

		this.outerContainer = outerContainer;
		this.leftTabPane = leftTabPane;
		this.dividerLeft = dividerLeft;
		this.middleContent = middleContent;
		this.dividerRight = dividerRight;
		this.rightTabPane = rightTabPane;

		outerContainer.setFillHeight(true);

		// The stylesheet is read from the classpath; if it is missing, getResource returns null
		// and this line throws NullPointerException.
		String stylesheet = getClass().getResource("/application/chartWindow/tabPanes/tabstyles.css").toExternalForm();
		leftTabPane.getStylesheets().add(stylesheet);
		leftTabPane.setStyle("-fx-background-color : -fx-elsano-color-002;");
		leftTabPane.setMinWidth(DEFAULT_TAB_PANE_MIN_WIDTH);
		rightTabPane.getStylesheets().add(stylesheet);
		rightTabPane.setStyle("-fx-background-color : -fx-elsano-color-002;");
		rightTabPane.setMinWidth(DEFAULT_TAB_PANE_MIN_WIDTH);

		// Only a non-null selection is remembered, so deselecting keeps the last tab; any
		// selection expands the left side and clearing it collapses it.
		leftTabToggleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
			if (newToggle != null)
				{ lastLeftSelectedToggle.set(newToggle); }
			onToggleTabPanes(TabLocation.LEFT, newToggle != null);
		});

		rightTabToggleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
			if (newToggle != null)
				{ lastRightSelectedToggle.set(newToggle); }
			onToggleTabPanes(TabLocation.RIGHT, newToggle != null);
		});

		// Initialize splitter functionality
		dividerLeft.setCursor(Cursor.H_RESIZE);

		// Each drag event is measured from the press-time width rather than added up, so every
		// event sets an absolute width.
		dividerLeft.setOnMousePressed(event -> {
			dragStartTabWidth = lastLeftPaneWidthProperty.get();
			dragStartScreenX = event.getScreenX();
		});

		dividerLeft.setOnMouseDragged(event -> {
			double deltaX = event.getScreenX() - dragStartScreenX;
			onAdjustTabWidthDelta(TabLocation.LEFT, deltaX);
		});

		dividerLeft.setBackground(Background.fill(CommonStylingConstants.DEFAULT_TOOLBAR_COLOR));

		dividerRight.setCursor(Cursor.H_RESIZE);

		dividerRight.setOnMousePressed(event -> {
			dragStartTabWidth = lastRightPaneWidthProperty.get();
			dragStartScreenX = event.getScreenX();
		});

		dividerRight.setOnMouseDragged(event -> {
			// The sign is reversed on this side: moving the divider from screen x 900 to 850 gives
			// a delta of 50 and widens the right panel.
			double deltaX = dragStartScreenX - event.getScreenX();
			onAdjustTabWidthDelta(TabLocation.RIGHT, deltaX);
		});

		dividerRight.setBackground(Background.fill(CommonStylingConstants.DEFAULT_TOOLBAR_COLOR));

		// Listen for outer container width changes
		outerContainer.widthProperty().addListener((obs, oldW, newW) -> onOuterContainerWidthChange());
	}

	/**
	 * Builds a CollapsibleTab for the content and wires it to one side. The tab follows that
	 * side's expanded flag and width, its button joins the side's toggle group, selecting the
	 * button selects the tab in the TabPane, and each change of the pane's selected tab tells the
	 * content whether it is the one now shown. These listeners are never removed.
	 */
	public void createTab(TabLocation location, TabContent tabContent)
	{
		TabPane destinationTabPane;
		ToggleGroup destinationToggleGroup;
		List<CollapsibleTab> targetTabs;
		BooleanProperty targetExpandProperty;
		DoubleProperty targetLastWidthProperty;

		destinationTabPane = location == TabLocation.LEFT ? leftTabPane : rightTabPane;
		destinationToggleGroup = location == TabLocation.LEFT ? leftTabToggleGroup : rightTabToggleGroup;
		targetTabs = location == TabLocation.LEFT ? leftTabs : rightTabs;
		targetExpandProperty = location == TabLocation.LEFT ? leftPaneExpanded : rightPaneExpanded;
		targetLastWidthProperty = location == TabLocation.LEFT ? lastLeftPaneWidthProperty : lastRightPaneWidthProperty;

		CollapsibleTab tab = new CollapsibleTab(tabContent.getName(), tabContent.getContentNode(), DEFAULT_TAB_WIDTH);

		targetExpandProperty.addListener((observable, oldValue, newValue) -> {
			tab.setCollapsed(!newValue);
		});

		// Needed because the listener above only reacts to later changes; a tab added while its
		// side is open starts expanded.
		tab.setCollapsed(!targetExpandProperty.get());

		targetLastWidthProperty.addListener((obs, oldVal, newVal) -> tab.setContentWidth(newVal.doubleValue()));
		tab.setContentWidth(targetLastWidthProperty.get());

		ToggleButton toggleButton = tab.getToggleButton();
		toggleButton.setToggleGroup(destinationToggleGroup);
		// This name is what getSelectedRightTabName returns for the button.
		toggleButton.setUserData(tabContent.getName());

		destinationToggleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
			boolean showTab = newToggle == toggleButton;
			if (showTab)
			{
				destinationTabPane.getSelectionModel().select(tab);
			}
		});

		destinationTabPane.getTabs().add(tab);
		targetTabs.add(tab);

		destinationTabPane.getSelectionModel().selectedItemProperty().addListener((observable, oldTab, newTab) -> {
			boolean showTab = newTab == tab;
			// Every other tab on the side receives false on each selection change, so content can
			// react to being hidden.
			tabContent.onTabSelected(showTab);
		});

		allTabContents.add(tabContent);
	}

	/**
	 * Selects the toggle of the first tab on each side whose user data equals the name, which
	 * through the group listener expands that side and selects the tab. A name that matches on
	 * both sides opens both, and no match changes nothing.
	 */
	public void showTab(String tabName)
	{
		leftTabs.stream().filter(targetTab -> targetTab.getUserData().equals(tabName)).findFirst().ifPresent(targetTab -> targetTab.getToggleButton().setSelected(true));
		rightTabs.stream().filter(targetTab -> targetTab.getUserData().equals(tabName)).findFirst().ifPresent(targetTab -> targetTab.getToggleButton().setSelected(true));
	}

	public boolean isRightPaneExpanded()
	{
		return rightPaneExpanded.get();
	}

	/**
	 * Gives the most recently selected right tab even while the right side is collapsed; null only
	 * if no right tab has ever been selected.
	 */
	public String getSelectedRightTabName()
	{
		Toggle toggle = lastRightSelectedToggle.get();
		if (toggle != null)
		{
			return (String) toggle.getUserData();
		}
		return null;
	}

	/**
	 * Clearing the selection inside onToggleTabPanes fires the right group listener, which runs
	 * the same collapse again with the same result.
	 */
	public void collapseRightPane()
	{
		onToggleTabPanes(TabLocation.RIGHT, false);
	}

	public void setAllToDefaultState()
	{
		allTabContents.forEach(TabContent::onSetToDefaultState);
	}

	public void setAllOnControlsDisable(EnableType enableType, boolean disabled)
	{
		allTabContents.forEach(tabContent -> tabContent.onControlsDisable(enableType, disabled));
	}

	/**
	 * Clearing each selection collapses that side through its group listener; widths return to
	 * 300, but the remembered last tab is kept, so the next expand reopens it.
	 */
	public void resetPositions()
	{
		leftTabToggleGroup.selectToggle(null);
		leftTabs.forEach(tab -> tab.setContentWidth(DEFAULT_TAB_WIDTH));
		lastLeftPaneWidthProperty.set(DEFAULT_TAB_WIDTH);

		rightTabToggleGroup.selectToggle(null);
		rightTabs.forEach(tab -> tab.setContentWidth(DEFAULT_TAB_WIDTH));
		lastRightPaneWidthProperty.set(DEFAULT_TAB_WIDTH);
	}

	public enum TabLocation
	{
		LEFT,
		RIGHT
	}

	/**
	 * Sets the side's expanded flag, then makes the toggle selection agree with it and sets the
	 * pane's minimum width. Expanding reselects the remembered tab, or the group's first toggle if
	 * none, and with default widths the minimum becomes 30 + 300 = 330; collapsing clears the
	 * selection and the minimum falls back to 30. Changing the selection here re-enters through
	 * the group listener, which calls this method again with the same expand value.
	 */
	private void onToggleTabPanes(TabLocation location, boolean expand)
	{
		BooleanProperty targetExpandProperty = location == TabLocation.LEFT ? leftPaneExpanded : rightPaneExpanded;

		targetExpandProperty.set(expand);

		double tabPaneMinWidth = DEFAULT_TAB_PANE_MIN_WIDTH;
		ToggleGroup targetToggleGroup = location == TabLocation.LEFT ? leftTabToggleGroup : rightTabToggleGroup;

		if (expand)
		{
			DoubleProperty targetLastWidthProperty = location == TabLocation.LEFT ? lastLeftPaneWidthProperty : lastRightPaneWidthProperty;
			tabPaneMinWidth += targetLastWidthProperty.get();

			// restore last used tab for this pane
			Toggle lastSelected = location == TabLocation.LEFT ? lastLeftSelectedToggle.get() : lastRightSelectedToggle.get();

			if (lastSelected != null)
			{
				targetToggleGroup.selectToggle(lastSelected);
			}
			else if (!targetToggleGroup.getToggles().isEmpty())
			{
				targetToggleGroup.selectToggle(targetToggleGroup.getToggles().getFirst());
			}

		}
		else
		{
			targetToggleGroup.selectToggle(null);
		}

		TabPane destinationTabPane = location == TabLocation.LEFT ? leftTabPane : rightTabPane;

		destinationTabPane.setMinWidth(tabPaneMinWidth);
		destinationTabPane.requestLayout();
	}

	/**
	 * Applies a divider drag of deltaWidth pixels, positive meaning wider. A widening drag is
	 * ignored if it would leave the middle region at 30 pixels or less. Otherwise the press-time
	 * width plus the delta decides: at 30 or less the side collapses and keeps its press-time
	 * width, so from 300 a delta of -280 gives 20, collapsing the side with 300 remembered; any
	 * larger value opens the side at the new width.
	 */
	private void onAdjustTabWidthDelta(TabLocation location, double deltaWidth)
	{
		DoubleProperty targetLastWidthProperty = location == TabLocation.LEFT ? lastLeftPaneWidthProperty : lastRightPaneWidthProperty;

		// check if we have enough space
		if (deltaWidth > 0 && (middleContent.getWidth() - Math.abs(deltaWidth)) <= DEFAULT_TAB_PANE_MIN_WIDTH)
			{ return; }

		double newWidth = dragStartTabWidth + deltaWidth;

		if (newWidth <= DEFAULT_TAB_PANE_MIN_WIDTH)
		{
			onToggleTabPanes(location, false);
			targetLastWidthProperty.set(dragStartTabWidth);
		}
		else
		{
			onToggleTabPanes(location, true);
			targetLastWidthProperty.set(newWidth);
		}
	}

	/**
	 * Adds the current widths of both panes and dividers plus 100 for the middle: panes of 330
	 * each and 5-pixel dividers need 770, so a 700-pixel container collapses both sides. Widening
	 * the container never reopens them.
	 */
	private void onOuterContainerWidthChange()
	{
		double currentComponentWidths = leftTabPane.getWidth() + dividerLeft.getWidth() + MIN_MIDDLE_WIDTH + dividerRight.getWidth() + rightTabPane.getWidth();

		if (outerContainer.getWidth() < currentComponentWidths)
		{
			// collapse tabs to avoid crushing the main content
			onToggleTabPanes(TabLocation.LEFT, false);
			onToggleTabPanes(TabLocation.RIGHT, false);
		}
	}

	/**
	 * Returns the first registered content of this type in creation order, or null if none was
	 * added; the lookups below do the same for their own types.
	 */
	public OutputTabPane outputTabPane()
	{
		return allTabContents.stream()
			.filter(tabContent -> tabContent instanceof OutputTabPane)
			.map(OutputTabPane.class::cast)
			.findFirst()
			.orElse(null);
	}

	public RecordingTabPane recordingTabPane()
	{
		return allTabContents.stream()
			.filter(tabContent -> tabContent instanceof RecordingTabPane)
			.map(RecordingTabPane.class::cast)
			.findFirst()
			.orElse(null);
	}

	public PatternsTabPane patternsTabPane()
	{
		return allTabContents.stream()
			.filter(tabContent -> tabContent instanceof PatternsTabPane)
			.map(PatternsTabPane.class::cast)
			.findFirst()
			.orElse(null);
	}

	public TriggeringTabPane triggeringTabPane()
	{
		return allTabContents.stream()
			.filter(tabContent -> tabContent instanceof TriggeringTabPane)
			.map(TriggeringTabPane.class::cast)
			.findFirst()
			.orElse(null);
	}

	public SummaryTabPane summaryTabPane()
	{
		return allTabContents.stream()
			.filter(tabContent -> tabContent instanceof SummaryTabPane)
			.map(SummaryTabPane.class::cast)
			.findFirst()
			.orElse(null);
	}

	public StatsTabPane statsTabPane()
	{
		return allTabContents.stream()
			.filter(tabContent -> tabContent instanceof StatsTabPane)
			.map(StatsTabPane.class::cast)
			.findFirst()
			.orElse(null);
	}

	public AnnotationsTabPane annotationsTabPane()
	{
		return allTabContents.stream()
			.filter(tabContent -> tabContent instanceof AnnotationsTabPane)
			.map(AnnotationsTabPane.class::cast)
			.findFirst()
			.orElse(null);
	}

	/**
	 * Calls shutdown on each content in creation order; the tabs and their listeners stay in
	 * place.
	 */
	public void shutdownAllTabs()
	{
		allTabContents.forEach(TabContent::shutdown);
	}
}
