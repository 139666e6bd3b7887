/*
 * Standalone JavaFX application that builds a window shaped like the chart window and hands its
 * parts to TabManager with three placeholder tabs on each side, so the panel behaviour can be
 * tried on its own. The horizontal box holds the left pane, a divider, the chart-and-timeline
 * column, a divider and the right pane in that order, matching the constructor's arguments.
 */
package application.chartWindow.tabPanes.base;

import appBase.AboutDialog;

import application.ChartSplitManager;
import application.qpsMain;

import javafx.application.Application;
import javafx.geometry.HPos;
import javafx.geometry.Side;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class TabManagerStandaloneDemo extends Application
{
	@Override
	public void start(Stage stage) throws Exception
	{
		stage.setTitle("Tab Manager Standalone Demo");

		HBox mainSplitContainer = new HBox();
		// Anchoring all four edges at zero makes the horizontal box fill the anchor pane, so
		// resizing the window changes its width and TabManager's width listener can collapse the
		// panels.
		AnchorPane.setTopAnchor(mainSplitContainer, 0.0);
		AnchorPane.setBottomAnchor(mainSplitContainer, 0.0);
		AnchorPane.setLeftAnchor(mainSplitContainer, 0.0);
		AnchorPane.setRightAnchor(mainSplitContainer, 0.0);

		AnchorPane anchorPane = new AnchorPane(mainSplitContainer);
		// The root's minimum size matches the stage's starting size of 1200 by 600.
		anchorPane.setMinWidth(1200);
		anchorPane.setMinHeight(600);

		// Left Tab Pane
		TabPane leftTabPane = new TabPane();
		leftTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		leftTabPane.setSide(Side.LEFT);
		// Side panes and dividers never grow, so all spare width goes to the chart column, which
		// is set to ALWAYS below.
		HBox.setHgrow(leftTabPane, Priority.NEVER);

		// Left Divider
		Pane dividerLeft = new Pane();
		// Equal minimum, maximum and preferred widths fix the divider at 5 pixels, the strip
		// TabManager makes draggable.
		dividerLeft.setMinWidth(5);
		dividerLeft.setMaxWidth(5);
		dividerLeft.setPrefWidth(5);
		HBox.setHgrow(dividerLeft, Priority.NEVER);

		// Main Chart and Timeline Container (VBox)
		VBox chartAndTimelineContainer = new VBox();

		// One row and one column that both grow, each centred, keep the label in the middle of the
		// coloured area.
		GridPane mainChartPane = new GridPane();
		mainChartPane.setStyle("-fx-background-color: lightblue;");
		RowConstraints rowConstraints = new RowConstraints();
		rowConstraints.setVgrow(Priority.ALWAYS);
		rowConstraints.setValignment(VPos.CENTER);
		mainChartPane.getRowConstraints().add(rowConstraints);
		ColumnConstraints colConstraints = new ColumnConstraints();
		colConstraints.setHgrow(Priority.ALWAYS);
		colConstraints.setHalignment(HPos.CENTER);
		mainChartPane.getColumnConstraints().add(colConstraints);
		mainChartPane.addRow(0, new Label("Main Chart Area"));
		VBox.setVgrow(mainChartPane, Priority.ALWAYS);

		Pane chartDivider = new Pane();
		chartDivider.setMinHeight(5);
		chartDivider.setMaxHeight(5);
		chartDivider.setPrefHeight(5);
		VBox.setVgrow(chartDivider, Priority.NEVER);

		GridPane timelinePane = new GridPane();
		timelinePane.setStyle("-fx-background-color: lightgreen;");
		RowConstraints timelineRowConstraints = new RowConstraints();
		timelineRowConstraints.setVgrow(Priority.ALWAYS);
		timelineRowConstraints.setValignment(VPos.CENTER);
		timelinePane.getRowConstraints().add(timelineRowConstraints);
		ColumnConstraints timelineColConstraints = new ColumnConstraints();
		timelineColConstraints.setHgrow(Priority.ALWAYS);
		timelineColConstraints.setHalignment(HPos.CENTER);
		timelinePane.getColumnConstraints().add(timelineColConstraints);
		timelinePane.addRow(0, new Label("Timeline Area"));
		// The timeline takes no spare height; the main chart area above it does.
		VBox.setVgrow(timelinePane, Priority.NEVER);

		chartAndTimelineContainer.getChildren().addAll(mainChartPane, chartDivider, timelinePane);
		// Wires the horizontal divider between chart and timeline; the reference is not kept.
		new ChartSplitManager(chartAndTimelineContainer, mainChartPane, chartDivider, timelinePane);
		HBox.setHgrow(chartAndTimelineContainer, Priority.ALWAYS);

		// Right Divider
		Pane dividerRight = new Pane();
		dividerRight.setMinWidth(5);
		dividerRight.setMaxWidth(5);
		dividerRight.setPrefWidth(5);
		HBox.setHgrow(dividerRight, Priority.NEVER);

		// Right Tab Pane
		TabPane rightTabPane = new TabPane();
		rightTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		rightTabPane.setSide(Side.RIGHT);
		HBox.setHgrow(rightTabPane, Priority.NEVER);

		// Add all to the main split container
		mainSplitContainer.getChildren().addAll(leftTabPane, dividerLeft, chartAndTimelineContainer, dividerRight, rightTabPane);

		// Initialize the TabManager
		TabManager tabManager = new TabManager(mainSplitContainer, leftTabPane, dividerLeft, chartAndTimelineContainer, dividerRight, rightTabPane);

		// add some dummy content
		tabManager.createTab(TabManager.TabLocation.LEFT, new DummyTabContent("LHS Tab 1"));
		tabManager.createTab(TabManager.TabLocation.LEFT, new DummyTabContent("LHS Tab 2"));
		tabManager.createTab(TabManager.TabLocation.LEFT, new DummyTabContent("LHS Tab 3"));
		tabManager.createTab(TabManager.TabLocation.RIGHT, new DummyTabContent("RHS Tab 1"));
		tabManager.createTab(TabManager.TabLocation.RIGHT, new DummyTabContent("RHS Tab 2"));
		tabManager.createTab(TabManager.TabLocation.RIGHT, new DummyTabContent("RHS Tab 3"));

		Scene rootScene = new Scene(anchorPane);
		stage.setWidth(1200);
		stage.setHeight(600);
		// Each stylesheet is looked up relative to the named class's package; a missing one makes
		// getResource return null and toExternalForm throw.
		rootScene.getStylesheets().add(AboutDialog.class.getResource("AppStyleSheet.css").toExternalForm());
		rootScene.getStylesheets().add(qpsMain.class.getResource("application.css").toExternalForm());
		rootScene.getStylesheets().add(qpsMain.class.getResource("ChartWindow.css").toExternalForm());

		stage.setScene(rootScene);
		stage.show();
	}

	static void main(String[] args)
	{
		// launch creates the application instance and calls start on the JavaFX application
		// thread.
		launch(args);
	}
}
