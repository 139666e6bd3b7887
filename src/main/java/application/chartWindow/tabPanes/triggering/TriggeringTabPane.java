/*
 * Builds the Triggering tab for a chart window. The constructor loads the FXML view, fills the
 * trigger-out choice box from the device's triggering features and creates the auto-annotation
 * control. Then, by device identity, it either adds the triggering table button, a trigger summary
 * grid and the trigger-out control, or removes both trigger panes. The triggering table window
 * reports changes through onTriggeringTableDetailsChanged, which rebuilds the summary grid. Device
 * types matching neither branch keep the FXML panes but get no table window or trigger-out
 * control, which is why later methods null-check those fields.
 */
package application.chartWindow.tabPanes.triggering;

import application.ChartWindowController;
import application.chartWindow.tabPanes.EnableType;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.base.TabContent;
import application.chartWindow.tabPanes.controls.ChoiceBoxControl;
import application.chartWindow.tabPanes.controls.autoanno.TriggerAutoAnnoControl;

import dataSource.SourceDataGroupList;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.HPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import device.controller.CommonController;
import device.deviceXML.Feature;
import device.deviceXML.Features;
import device.deviceXML.Identity;
import device.deviceXML.ParamList;
import device.virtualDevice.VirtualDevice;

/**
 * Concrete impl of the Trigger tab pane. Has the standard JavaFX FXML pattern.
 */
public final class TriggeringTabPane implements TabContent { //NOPMD

	//Parent controller pane and device handle
	private final ChartWindowController chartWindowController;
	private final VirtualDevice virtualDevice;
	/**
	 * Set only for PPM, PAM, PPM_PAM and PAM_AC devices; stays null otherwise, so every use is
	 * guarded.
	 */
	private TriggeringTableWindow triggeringTableWindow;

	//JavaFX FXML controller
	private final TriggeringTabPaneUI controller;

	//Interactive controls linked to FXML controller
	private ChoiceBoxControl triggerOutActionChoiceBoxControl;
	private TriggerAutoAnnoControl triggerAutoAnnoControl;
	private GridPane triggerDetailsGridPane;

	public TriggeringTabPane(ChartWindowController chartWindowController, VirtualDevice virtualDevice) {

		//Store reference to chart window controller and device, needed for live link
		this.chartWindowController = chartWindowController;
		this.virtualDevice = virtualDevice;

		//Load FXML
		URL url = RecordingTabPane.class.getResource("/application/chartWindow/tabPanes/triggering/TriggeringTabPaneUI.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader();
		// Installs this class's loader as the FXML default only when none is set, so an existing
		// default is kept.
		if (FXMLLoader.getDefaultClassLoader() == null) {
			FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
		}
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

		try {
			// An IOException is rethrown unchecked, so an unreadable FXML resource aborts
			// construction and the final controller field is never left unassigned.
			fxmlLoader.load(url.openStream());
			//Get the FXML controller
			controller = fxmlLoader.getController();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		//Construct live link controls
		initLiveConnection();

		//Make background colors for all titled panes consistent with the other tab panes
		controller.titledPanesVBox.setStyle("-fx-background-color : -fx-elsano-color-002;");

		//Find which type of device we have
		Identity identity = virtualDevice.getIdentity();
		if (identity.isPPM_PAM() || identity.isPAM() || identity.isPPM() || identity.isPAM_AC()) {
			//PPM or PAM devices get the triggering table and trigger out controls
			int row = 0;

			//One full width column for buttons.
			ColumnConstraints col0 = new ColumnConstraints();
			col0.setHgrow(Priority.ALWAYS);
			col0.setFillWidth(true);
			col0.setHalignment(HPos.LEFT);

			// A single growing column holds the button, and the details grid also spans into
			// column 1.
			controller.thresholdTriggerPane.getColumnConstraints().addAll(col0);

			//Triggering button and window
			triggeringTableWindow = new TriggeringTableWindow(this::onTriggeringTableDetailsChanged, virtualDevice);
			Button showTriggeringTableWindowButton = new Button("Configure");
			showTriggeringTableWindowButton.setOnAction(event -> triggeringTableWindow.show());
			controller.thresholdTriggerPane.addRow(row++, showTriggeringTableWindowButton);

			triggerDetailsGridPane = new GridPane();
			triggerDetailsGridPane.setHgap(10);
			triggerDetailsGridPane.setVgap(10);
			// Uses row 1 and spans two columns; the row counter keeps later rows below it.
			controller.thresholdTriggerPane.add(triggerDetailsGridPane, 0, row++, 2, 1);

			//Gap between triggering table and trigger out
			controller.thresholdTriggerPane.addRow(row++);

			//Trigger out mode control
			triggerOutActionChoiceBoxControl = new ChoiceBoxControl(this.virtualDevice,
					controller.triggerOutActionCB,
					controller.triggerOutActionCB.getValue(),
					"TRIGger:OUT:MODE?",
					"TRIGger:OUT:MODE",
					false,
					true, true);

			// Runs last, once the details grid exists, because the change callback writes into
			// triggerDetailsGridPane.
			triggeringTableWindow.onContentUpdate();
		} else if (identity.isBreakerMeasureDevice()) {
			//Breaker does not support any of these triggers, remove the trigger UI
			triggeringTableWindow = null;
			// Breaker devices have neither pane removed from the VBox before display, so they
			// never appear; no table window or trigger-out control is made.
			controller.titledPanesVBox.getChildren().remove(controller.triggerOutTitledPane);
			controller.titledPanesVBox.getChildren().remove(controller.triggerTableTitledPane);
		}

	}

	private void initLiveConnection() {
		initFromXML();

		//Find which type of device we have
		boolean isNormalStreamingDevice = virtualDevice.getIdentity().isPPM() ||
				virtualDevice.getIdentity().isPAM() ||
				virtualDevice.getIdentity().isPPM_PAM() ||
				virtualDevice.getIdentity().isPAM_AC();
		boolean isBreakerMeasureDevice = virtualDevice.getIdentity().isBreakerMeasureDevice();

		CommonController commonController = virtualDevice.getCommonController();

		//Auto-annotation – generic control
		boolean allowChannelValueControls = isNormalStreamingDevice || (!isBreakerMeasureDevice);
		// allowChannelValueControls is false only for a breaker device outside the streaming
		// group. For example, a breaker-only identity gives false || !true = false, while any
		// other device gives true.
		triggerAutoAnnoControl = new TriggerAutoAnnoControl(this,
				true, allowChannelValueControls, true,
				chartWindowController.getChannelManager(),
				chartWindowController.getAutoAnnotationManager(),
				chartWindowController.getIsStreamRunningProperty(),
				commonController);
	}

	/**
	 * Collects the values of the ParamList named TriggerOptions from each TriggerOut feature. The
	 * break leaves only the inner loop, so several TriggerOut features add to the same list.
	 * Because FXCollections.observableList wraps that list, the box then shows all of them. If
	 * none is found, the choice box keeps whatever items the FXML gave it.
	 */
	private void initFromXML() {
		List<String> value = new ArrayList<String>();
		Features triggeringFeatures = virtualDevice.getTriggering();
		List<Feature> features = triggeringFeatures.features;
		for (Feature feature : features) {
			if (feature.getName().equals("TriggerOut")) {
				List<ParamList> paramLists = feature.getParamList();

				for (ParamList paramList : paramLists) {
					String name = paramList.getName();
					if (name.equals("TriggerOptions")) {
						List<String> paramValues = paramList.getValueList();
						value.addAll(paramValues);

						controller.triggerOutActionCB.setItems(FXCollections.observableList(value));
						break;
					}
				}
			}
		}
	}

	public ChartWindowController getChartWindowController() {
		return chartWindowController;
	}

	public TriggeringTabPaneUI getTriggeringTabPaneUI() { return controller; }

	/**
	 * Ignored for devices without a triggering table window.
	 */
	public void setOutputMode(String outputMode) {
		if (triggeringTableWindow != null) {
			triggeringTableWindow.setOutputMode(outputMode);
		}
	}

	//Convenience getter
	public TriggeringTabPaneUI getController() { return controller; }

	//------------------------------------------------------------
	//Base interface impl

	@Override
	public String getName() {
		return "Triggering";
	}

	@Override
	public Node getContentNode() {
		//Content node for this window is the FXML VBox that directly contains the different labelled areas with controls
		return controller.titledPanesVBox;
	}

	/**
	 * Re-reads the trigger-out mode from the device and resets the table window; each step is
	 * skipped when its object was never created.
	 */
	@Override
	public void onSetToDefaultState() {
		if (triggerOutActionChoiceBoxControl != null) {
			triggerOutActionChoiceBoxControl.pollDevice();
		}

		if (triggeringTableWindow != null) {
			triggeringTableWindow.onSetToDefaultState();
		}
	}

	@Override
	public void onTabSelected(boolean selected) {
	}

	@Override
	public void onControlsDisable(EnableType enableType, boolean disable) {

	}

	@Override
	public void disableAll() {
		// Disables each titled pane still in the VBox, so panes removed for breaker devices are
		// unaffected.
		controller.titledPanesVBox.getChildren().forEach(node -> node.setDisable(true));
	}

	@Override
	public void shutdown() {

	}

	/**
	 * Called when new averaged data from stream is available.
	 * @param dataGroupList List of all the available data.
	 */
	public void dataAvailableCallback(SourceDataGroupList dataGroupList) {
		// Data reaches the auto-annotation manager only when the control exists and reports that
		// streaming is on; otherwise the group list is dropped.
		if (triggerAutoAnnoControl != null) {
			if (!triggerAutoAnnoControl.getIsStreaming()) return;
			chartWindowController.getAutoAnnotationManager().handle(dataGroupList);
		}
	}

	public VirtualDevice getVirtualDevice() {
		return virtualDevice;
	}

	/**
	 * Clears and rebuilds the summary grid: bold headers in row 0, then either a two-column
	 * placeholder for an empty list or one row per trigger. Only the PPM/PAM branch registers this
	 * callback, which is the only case where triggerDetailsGridPane is non-null.
	 */
	private void onTriggeringTableDetailsChanged(List<TriggeringTable.TriggerDetail> triggerDetails) {
		triggerDetailsGridPane.getChildren().clear();

		int row = 0;
		Label channelHeaderLabel = new Label("Channel");
		channelHeaderLabel.setStyle("-fx-font-weight: bold;");
		triggerDetailsGridPane.add(channelHeaderLabel, 0, row);

		Label detailHeaderLabel = new Label("Details");
		detailHeaderLabel.setStyle("-fx-font-weight: bold;");
		triggerDetailsGridPane.add(detailHeaderLabel, 1, row);
		row++;

		if (triggerDetails.isEmpty()) {
			Label label = new Label("No triggers configured");
			label.setWrapText(true);
			triggerDetailsGridPane.add(label, 0, row, 2, 1);
		} else {
			for (TriggeringTable.TriggerDetail triggerDetail : triggerDetails) {
				int col = 0;

				Label channelLabel = new Label(triggerDetail.channel());
				channelLabel.setWrapText(true);
				triggerDetailsGridPane.add(channelLabel, col, row);
				col++;

				// Joins polarity and level with one space, then trims. With polarity P and empty
				// level the result is "P". With empty polarity and level L, " L" is trimmed to
				// "L". Both empty gives an empty label.
				String detail = "";

				String polarity = triggerDetail.polarity();
				if (!polarity.isEmpty()) {
					detail += polarity;
				}

				String level = triggerDetail.level();
				if (!level.isEmpty()) {
					detail += " " + level;
				}

				detail = detail.trim();

				Label detailLabel = new Label(detail);
				detailLabel.setWrapText(true);
				triggerDetailsGridPane.add(detailLabel, col, row);
				col++;

				row++;
			}
		}
	}

}
