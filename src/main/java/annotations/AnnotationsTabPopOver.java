package annotations;

import chart2d.FXChart2d;

import application.ChartWindowController;
import application.Globals;

import eventCanvas.EcnAnnotation;

import java.util.List;
import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.controlsfx.control.PopOver;

/**
 * A pop over widget that appears on the Annotations tab.
 * Displays buttons that perform operations on all the annotations in the list.
 */
public class AnnotationsTabPopOver {

	/**
	 * Supplies the chart window controller; the chart and annotation list are looked up through it
	 * on every click, not cached.
	 */
	private final AnnotationsNavigation annotationsNavigation;
	private final PopOver popOver;

	/**
	 * Show/hide a pop over widget that appears on the Annotations navigation tab. This allows for managing
	 * chart annotations using buttons in addition to the context menu.
	 * @param annotationsNavigation Main annotations navigation widget on Annotations tab.
	 */
	public AnnotationsTabPopOver(AnnotationsNavigation annotationsNavigation) {

		// The pop over and all its buttons are built once here; show() only repositions and
		// displays the same instance.
		this.annotationsNavigation = annotationsNavigation;
		ChartWindowController chartWindowController = this.annotationsNavigation.getChartWindowController();
		// The annotation dialog used by the "Add..." button.
		AnnotationDialog annotationDialog =
				new AnnotationDialog(chartWindowController.getMainChartWindowLocationManager(),
						true);

		// Construct the popover content
		GridPane content = new GridPane(5, 5);
		content.setPadding(new Insets(5));

		// Create/configure the popover
		popOver = new PopOver(content);
		popOver.setTitle("");
		popOver.setHeaderAlwaysVisible(true);
		popOver.setAnimated(false);
		popOver.setHideOnEscape(true);
		popOver.setDetachable(true);
		popOver.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER);
		popOver.setAutoHide(true);

		// ADD/DELETE buttons
		int row = 0;
		// Every button handler ends with popOver.hide(), so one click performs one bulk action and
		// closes the pop over.
		Button addButton = createButton("Add...",event -> {
			annotationDialog.showAdd(null, null);
			popOver.hide();
		});
		Button deleteAllButton = createButton("Delete All", event -> {
			deleteAllAnnotations();
			popOver.hide();
		});
		content.addRow(row, new Label("Add"), addButton, deleteAllButton);
		row++;

		// LOCK/UNLOCK buttons
		Button lockAllButton = createButton("Lock All", event -> {
			// Lock and text actions go through the chart's annotation nodes, while show and hide
			// below go through the annotation list.
			getAnnotationChartNodes().forEach(ecnAnnotation -> ecnAnnotation.setPositionLocked(true));
			popOver.hide();
		});
		Button unlockAllButton = createButton("Unlock All", event -> {
			getAnnotationChartNodes().forEach(ecnAnnotation -> ecnAnnotation.setPositionLocked(false));
			popOver.hide();
		});
		content.addRow(row, new Label("Time"), lockAllButton, unlockAllButton);
		row++;

		// HIDE/SHOW buttons
		Button showAllButton = createButton("Show All", event -> {
			// Visibility is set on the annotation model list rather than on the chart nodes.
			getAnnotations().forEach(ecnAnnotation -> ecnAnnotation.setVisible(true));
			popOver.hide();
		});
		Button hideAllButton = createButton("Hide All", event -> {
			getAnnotations().forEach(ecnAnnotation -> ecnAnnotation.setVisible(false));
			popOver.hide();
		});
		content.addRow(row, new Label("Display"), showAllButton, hideAllButton);
		row++;

		// SHOW/HIDE TEXT buttons
		Button showTextButton = createButton("Show All", event -> {
			getAnnotationChartNodes().forEach(ecnAnnotation -> ecnAnnotation.setShowText(true));
			popOver.hide();
		});
		Button hideTextButton = createButton("Hide All", event -> {
			getAnnotationChartNodes().forEach(ecnAnnotation -> ecnAnnotation.setShowText(false));
			popOver.hide();
		});
		content.addRow(row, new Label("Text"), showTextButton, hideTextButton);
		row++;

		// EXPAND/COLLAPSE buttons
		Button expandButton = createButton("Expand All", event -> {
			// Expand and collapse only change the navigation list's detail display, not the chart.
			annotationsNavigation.setShowDetailAllItems(true);
			popOver.hide();
		});
		Button collapseButton = createButton("Collapse All", event -> {
			annotationsNavigation.setShowDetailAllItems(false);
			popOver.hide();
		});
		content.addRow(row, new Label("List"), expandButton, collapseButton);
	}

	/**
	 * Width is pinned to 100 as preferred, min and max, so every button has the same size and the
	 * grid columns line up.
	 */
	private Button createButton(String text, EventHandler<ActionEvent> actionEventEventHandler) {
		Button addButton = new Button(text);
		final double width = 100;
		addButton.setPrefWidth(width);
		addButton.setMinWidth(width);
		addButton.setMaxWidth(width);
		addButton.setOnAction(actionEventEventHandler);
		return addButton;
	}

	/**
	 * Asks for confirmation first; only an explicit YES triggers deletion.
	 */
	private void deleteAllAnnotations() {

		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.initOwner(Globals.primaryStage);
		alert.setTitle("Confirm Delete All Annotations");
		String userMessage = "Permanently delete all annotations?";
		alert.setContentText(userMessage);

		// Following options make NO the default button, so the enter key does not delete.
		alert.getButtonTypes().clear();
		alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
		Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
		yesButton.setDefaultButton(false);
		Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
		noButton.setDefaultButton(true);

		// Closing the dialog without choosing yields an empty result or NO, and nothing is
		// deleted.
		Optional<ButtonType> request = alert.showAndWait();
		if (request.isPresent()) {
			if (request.get().equals(ButtonType.YES)) {
				// Set deleteAll.
				Globals.annotations.setDeleteAll();
			}

		}
	}

	/**
	 * @return List of annotations displayed on the chart. Use to affect all of them.
	 */
	private List<EcnAnnotation> getAnnotationChartNodes() {
		ChartWindowController chartWindowController = annotationsNavigation.getChartWindowController();
		FXChart2d mainChart = chartWindowController.getMainChart2dCanvas();
		return mainChart.getEcnAnnotations();
	}

	private ObservableList<Annotation> getAnnotations() {
		ChartWindowController chartWindowController = annotationsNavigation.getChartWindowController();
		Annotations annotations = chartWindowController.getAnnotations();
		return annotations.getAnnotationList();
	}

	/**
	 * Show the pane adjacent to the node passed in.
	 * @param item Node to pop out adjacent to.
	 */
	public void show(Node item) {

		popOver.show(item);
	}

}
