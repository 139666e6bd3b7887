/*
 * Lays out the annotations tab inside the grid that FXML injects: a title row with a settings
 * button, a row of annotation buttons, and a navigation pane. Callers must call
 * setChartWindowController and setAnnotations before initialise, because initialise builds the
 * navigation and controls objects from both values. When the user picks a record in the
 * navigation, the chart window moves to that record number. The settings button opens the
 * navigation's pop-over, anchored to the button.
 */
package application.chartWindow.tabPanes;

import annotations.AnnotationControls;
import annotations.Annotations;
import annotations.AnnotationsNavigation;
import annotations.AnnotationsTabPopOver;

import application.ChartWindowController;

import javafx.beans.property.ObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.util.Callback;

public class AnnotationsTabPaneUI {

    /**
     * FXMLLoader injects this field while the layout loads, so it is null until loading finishes.
     */
    @FXML protected GridPane outerContainer;

    /**
     * This stays null until initialise runs, so getAnnotationsNavigation returns null and refresh
     * fails before then.
     */
    private AnnotationsNavigation annotationsNavigation;

    private ObjectProperty<Annotations> annotations;

    private TabTitleBox tabTitleBox;

    private ChartWindowController chartWindowController;

    public void setChartWindowController(ChartWindowController chartWindowController)
    {
        this.chartWindowController = chartWindowController;
    }

    public void setAnnotations(ObjectProperty<Annotations> annotations)
    {
        this.annotations = annotations;
    }

    public AnnotationsNavigation getAnnotationsNavigation() { return annotationsNavigation; }

    public void initialise() {
        this.annotationsNavigation = new AnnotationsNavigation(chartWindowController, annotations);
        annotationsNavigation.userSelectedRecordNumber.addListener((observable, oldValue, newValue) -> {
            // The observed value is read as a long record number and passed to the chart window.
            long clickRecNo = newValue.longValue();
            chartWindowController.gotoRecNumber(clickRecNo);
        });

        // A single column that grows horizontally, so every row uses the full width.
        ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setHgrow(Priority.ALWAYS);
        outerContainer.getColumnConstraints().add(columnConstraints);

        // The title row keeps its natural height, the button row is capped at 24 pixels even
        // though it may grow, and the navigation row takes the remaining height.
        RowConstraints row1Constraints = new RowConstraints();
        row1Constraints.setVgrow(Priority.NEVER);
        RowConstraints row2Constraints = new RowConstraints();
        row2Constraints.setVgrow(Priority.ALWAYS);
        row2Constraints.setPrefHeight(24);
        row2Constraints.setMaxHeight(24);
        RowConstraints row3Constraints = new RowConstraints();
        row3Constraints.setVgrow(Priority.ALWAYS);
        outerContainer.getRowConstraints().addAll(row1Constraints, row2Constraints, row3Constraints);
        outerContainer.setVgap(5);

        // Insets are top, right, bottom, left, which leaves no padding along the bottom edge.
        outerContainer.setPadding(new Insets(5, 5, 0, 5));
        outerContainer.setStyle("-fx-background-color : -fx-elsano-color-002;");


        AnnotationsTabPopOver annotationsTabPopOver = annotationsNavigation.getAnnotationsTabPopOver();

        // This callback is created before tabTitleBox is assigned, which works because the
        // callback reads tabTitleBox only when the button is clicked.
        ConfigButtonCallback configButtonCallback = new ConfigButtonCallback(annotationsTabPopOver);

        tabTitleBox = new TabTitleBox("User Annotations", "View and manage user annotations on the trace", "Annotations settings", configButtonCallback );

        AnnotationControls annotationControls = new AnnotationControls(chartWindowController, annotations);

        // Each row index matches the row constraints added above, in the same order.
        outerContainer.addRow(0, tabTitleBox.titleBorderPane());
        outerContainer.addRow(1, annotationControls.getAllButtonsContainer());
        outerContainer.addRow(2, annotationsNavigation.getPane());
    }

    public void refresh() {
        annotationsNavigation.refreshAnnotationListItems();
    }

    public void shutdown() {}

    /**
     * The class is an inner class so that call can reach the enclosing tabTitleBox field.
     */
    private class ConfigButtonCallback implements Callback<ActionEvent, Void> {
        private final AnnotationsTabPopOver annotationsTabPopOver;
        public ConfigButtonCallback( AnnotationsTabPopOver annotationsTabPopOver)
        {
            this.annotationsTabPopOver = annotationsTabPopOver;
        }

        @Override
        public Void call(ActionEvent param)
        {
            annotationsTabPopOver.show(tabTitleBox.getConfigButton());
            // The Void return type allows only null.
            return null;
        }
    }

}
