/*
 * Builds the annotation toolbar strip: one GridPane row holding a label and a small icon button
 * that opens the annotation search popup. The popup comes from an AnnotationsNavigation built for
 * the given chart window controller and annotations property. The button shows the popup anchored
 * on itself. Callers place the strip in their own layout through getAllButtonsContainer.
 */
package annotations;

import application.ChartWindowController;
import application.chartWindow.tabPanes.controls.channels.GroupChannelEnableControls;

import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.text.Font;

import properties.ConfigManager;

public class AnnotationControls{
	private final GridPane allButtonsContainer = new GridPane(5,5);
	
//******************************************************************************************************************************************************************************************************************************************
//* CONSTRUCTOR
//*******************************************************************************************************************************************************************************************************************************************
	public AnnotationControls(ChartWindowController chartWindowController,  ObjectProperty<Annotations> annotations){
		allButtonsContainer.setStyle("-fx-background-color: -fx-body-color");
		allButtonsContainer.setPadding(new Insets(3,5, 0,5));
		
		RowConstraints allButtonsRow = new RowConstraints();
		// Vertically centres the label and the shorter button within the single row.
		allButtonsRow.setValignment(VPos.CENTER);
		allButtonsContainer.getRowConstraints().add(allButtonsRow);
		
		ColumnConstraints buttonsColumnConstraints = new ColumnConstraints();
		buttonsColumnConstraints.setHgrow(Priority.ALWAYS);
		// Only column 0 gets constraints, so the label's column takes all spare width and pushes
		// the search button to the right edge.
		allButtonsContainer.getColumnConstraints().add(buttonsColumnConstraints);

		
		Label allLabel = new Label();
		String ANNOTATIONS = "Annotations";
		// The font comes from the app configuration under the key "Annotations"; the label's text
		// is never set here.
		Font LABEL_FONT = ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont(ANNOTATIONS);
		allLabel.setFont(LABEL_FONT);
		
		AnnotationsNavigation annotationsNavigation = new AnnotationsNavigation(chartWindowController, annotations);
		AnnotationListSearch search = annotationsNavigation.getAnnotationListSearch();
		
		ImageView searchImageView = new ImageView(getImage("/application/icons/search_18dp_000000.png", 14, 14, true, true));
		Button searchButton =createToolbarButton(searchImageView, "Search Annotations");
		// The search object is captured once at construction, so each click reopens the same popup
		// instance.
		searchButton.setOnAction((ActionEvent t)-> {search.show(searchButton);});
		

		allButtonsContainer.addRow(0, new Node[] {allLabel, searchButton});     
	}
	
	/**
	 * Fixes the button at 18 by 18 pixels with no padding, so the 14-pixel icon fits inside it.
	 */
	private static Button createToolbarButton(final ImageView expandedImage, String tooltipText) {
		Button button = new Button();
		button.setGraphic(expandedImage);
		button.setPrefHeight(18);
		button.setMinHeight(18);
		button.setMinWidth(18);
		button.setPrefWidth(18);
		button.setPadding(Insets.EMPTY);
		button.setTooltip(new Tooltip(tooltipText));	
		return button;
	}	
	
	private static Image getImage(String imageURL,  double requestedWidth, double requestedHeight, boolean preserveRatio, boolean smooth){
		// The leading slash makes the path resolve from the classpath root, so the anchor class
		// only chooses the class loader; a missing icon throws NullPointerException here instead
		// of loading a blank image.
		String resPath = Objects.requireNonNull(GroupChannelEnableControls.class.getResource(imageURL)).toExternalForm();
		return new Image(resPath, requestedWidth,requestedHeight, preserveRatio, smooth);
	}
	
	public GridPane getAllButtonsContainer() {
		return allButtonsContainer;
	}
}
