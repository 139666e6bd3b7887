/*
 * A modal dialog that creates a named custom marker type or edits one, setting its name, an
 * icon/line color and a text color, with a live preview drawn on a canvas. The constructor builds
 * the controls and stage once, and each show method reuses them. showAddDialog and showEditDialog
 * reset the currentName and result state, block in showAndWait, then read the result that onOk or
 * onCancel set and write to the UserTypes held by AnnotationData. validate runs on every keystroke
 * and again on OK, so OK closes the dialog only for a non-empty name that no other type uses,
 * ignoring case.
 */
package annotations;

import appBase.AboutDialog;

import application.Globals;
import application.qpsMain;

import color.ColorManager;
import color.ColoredElement;

import java.util.Objects;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;

import properties.ConfigManager;

import utils.javafx.InfoCircle;

/**
 * A dialog to edit a custom marker on the graph or to add a new one.
 */

public class EditAnnotationMarkerDialog {
    private final Stage stage;
    private final TextField nameField;
    private final ColorPicker lineColorPicker;
    private final ColorPicker textColorPicker;
    private final Canvas previewCanvas;
    private final Pane preview;
    private enum DialogResult {OK, CANCEL}

    /**
     * Reset to null at the start of each show method and set by onOk or onCancel before the stage
     * hides, so the switch after showAndWait reads this session's outcome.
     */
    private DialogResult result = null;
    /**
     * Name of the type being edited, or null when adding. validate accepts the text unchanged
     * against it, so saving an edit without renaming is not rejected as a duplicate of itself.
     */
    private String currentName = null;

    /**
     * Constructs the dialog window
     */

    public EditAnnotationMarkerDialog() {
        AnchorPane pane = new AnchorPane();
        GridPane controlContainer = new GridPane(10, 10);
        controlContainer.setPadding(new Insets(10));
        controlContainer.setBorder(new Border(new BorderStroke(Color.DARKGRAY, BorderStrokeStyle.SOLID,
                CornerRadii.EMPTY, BorderStroke.DEFAULT_WIDTHS)));

        int row = 0;
        nameField = new TextField();
        nameField.setPromptText("Type Name");
        nameField.setTooltip(new Tooltip("Type name must be unique and non-empty"));
        // Validating on each text change keeps the error style in step while typing; onOk runs
        // validate again before accepting.
        nameField.textProperty().addListener((observable, oldValue, newValue) -> validate());
        controlContainer.addRow(row, new Label("Name"), nameField);
        row++;

        lineColorPicker = new ColorPicker();
        // The color picker's action fires when a color is chosen, so the preview is redrawn at
        // once.
        lineColorPicker.setOnAction(event -> updatePreview());
        controlContainer.addRow(row, new Label("Icon/Line Color"), lineColorPicker);
        row++;

        textColorPicker = new ColorPicker();
        textColorPicker.setOnAction(event -> updatePreview());
        controlContainer.addRow(row, new Label("Text Color"), textColorPicker);
        row++;

        preview = new Pane();
        previewCanvas = new Canvas();
        preview.getChildren().add(previewCanvas);
        // The canvas width follows the pane so the preview fills the column. The fixed height of
        // 50 is what updatePreview uses to end the marker lines at y = 45.
        previewCanvas.widthProperty().bind(preview.widthProperty());
        previewCanvas.setHeight(50);
        controlContainer.addRow(row, new Label("Preview"), preview);
        row++;

        Node helpLabelNode = new InfoCircle("Add a custom marker in addition to the default annotation and " +
                "comment marker types").createNode();
        HBox helpNodeHBox = new HBox();
        helpNodeHBox.setAlignment(Pos.CENTER_RIGHT);
        helpNodeHBox.getChildren().add(helpLabelNode);
        controlContainer.addRow(row, new Label(""), helpNodeHBox);

        ButtonBar buttonBar = new ButtonBar();
        Button okButton = new Button("OK");
        okButton.setOnAction(event -> onOk());
        Button cancelButton = new Button("Cancel");
        cancelButton.setOnAction(event -> onCancel());
        buttonBar.getButtons().addAll(okButton, cancelButton);
        buttonBar.setPadding(new Insets(10));

        GridPane outerContainer = new GridPane();
        ColumnConstraints outerContainerColumn = new ColumnConstraints();
        outerContainerColumn.setFillWidth(true);
        outerContainerColumn.setHgrow(Priority.ALWAYS);
        outerContainer.getColumnConstraints().add(outerContainerColumn);

        outerContainer.addRow(0, controlContainer);
        RowConstraints outerContainerRow1 = new RowConstraints();
        outerContainerRow1.setVgrow(Priority.ALWAYS);
        outerContainer.getRowConstraints().add(outerContainerRow1);

        outerContainer.addRow(1, buttonBar);
        RowConstraints outerContainerRow2 = new RowConstraints();
        outerContainerRow2.setVgrow(Priority.NEVER);
        outerContainer.getRowConstraints().add(outerContainerRow2);

        AnchorPane.setTopAnchor(outerContainer, 0.0);
        AnchorPane.setBottomAnchor(outerContainer, 0.0);
        AnchorPane.setRightAnchor(outerContainer, 0.0);
        AnchorPane.setLeftAnchor(outerContainer, 0.0);
        pane.getChildren().add(outerContainer);

        Scene scene = new Scene(pane);
        scene.getStylesheets().add(AboutDialog.class.getResource("AppStyleSheet.css").toExternalForm());
        scene.getStylesheets().add(qpsMain.class.getResource("application.css").toExternalForm());
        scene.getStylesheets().add(qpsMain.class.getResource("ChartWindow.css").toExternalForm());
        stage = new Stage();
        stage.getIcons().addAll(Globals.applicationIcons);
        stage.setTitle("Edit Marker");
        stage.setScene(scene);
        stage.initOwner(Globals.primaryStage);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.setAlwaysOnTop(true);
        // Closing the window from its title bar counts as Cancel, so result is CANCEL rather than
        // still null when showAndWait returns.
        stage.setOnCloseRequest(event -> onCancel());
        // Drawing on shown runs after layout, when the bound canvas width reflects the pane.
        stage.setOnShown(event -> updatePreview());
    }

    /**
     * Shows the dialog window for editing existing marker settings.
     *
     * @param annotations the annotation list
     * @param existingName the existing annotation's name
     */
    public boolean showEditDialog(Annotations annotations, String existingName) {
        // currentName must be set before setText, because setText fires the listener that calls
        // validate, which compares against currentName.
        currentName = existingName;
        result = null;
        stage.setTitle("Edit Marker");
        nameField.setText(existingName);
        UserTypes userTypes = AnnotationData.getInstance().userTypes;
        UserTypeObject existingType = userTypes.getSpecificType(existingName);
        // When no type has this name, the pickers keep the colors from the previous use of the
        // dialog, and on OK no colors are written.
        if (existingType != null) {
            Color lineColor = Annotations.stringToColor(existingType.getTypeColor());
            lineColorPicker.setValue(lineColor);
            Color textColor = Annotations.stringToColor(existingType.getTypeTextColor());
            textColorPicker.setValue(textColor);
        }
        stage.showAndWait();
        // showAndWait blocks until onOk or onCancel hides the stage, so result is set here.
        switch (result)
        {
            case OK -> {
                if (existingType != null) {
                    existingType.setTypeColor(Annotations.colorToString(lineColorPicker.getValue()));
                    existingType.setTypeTextColor(Annotations.colorToString(textColorPicker.getValue()));
                }
                String updatedName = nameField.getText().trim();
                // A rename adds the same type object under the new key first. It then re-tags
                // matching annotations in getAnnotationList(true) and removes the old key last, so
                // the object stays in the map throughout. Example: renaming "Alarm" to "Alert"
                // moves every annotation whose user type is "Alarm" to "Alert". Objects.equals
                // lets annotations with a null user type be skipped without error.
                if (!updatedName.equals(existingName)) {
                    userTypes.addNewUserType(updatedName, existingType);
                    annotations.getAnnotationList(true).stream()
                            .filter(annotation -> Objects.equals(annotation.getUserType(), existingName))
                            .forEach(annotation -> annotation.setUserType(updatedName));
                    userTypes.removeUserType(existingName);
                }
                return true;
            }
            case CANCEL -> {return false;}
        }
        return false;
    }

    /**
     * Shows the dialog window for adding new marker settings.
     */
    public Optional<String> showAddDialog() {
        // With currentName null, validate checks the name only against existing keys.
        currentName = null;
        result = null;
        stage.setTitle("Add Custom Marker");
        nameField.setText("");
        // Both pickers start at the fallback color for annotations.
        Color defaultColor = ColorManager.getInstance().getMutableFallbackColors().getElementColor(ColoredElement.ANNOTATIONS);
        lineColorPicker.setValue(defaultColor);
        textColorPicker.setValue(defaultColor);
        stage.showAndWait();

        UserTypes userTypes = AnnotationData.getInstance().userTypes;
        switch (result)
        {
            case OK -> {
                // The name is trimmed the same way validate trims it, so " Foo " is stored as
                // "Foo".
                String name = nameField.getText().trim();
                UserTypeObject userTypeObject = new UserTypeObject();
                userTypeObject.setTypeColor(Annotations.colorToString(lineColorPicker.getValue()));
                userTypeObject.setTypeTextColor(Annotations.colorToString(textColorPicker.getValue()));
                userTypes.addNewUserType(name,userTypeObject);
                return Optional.of(name);
            }
            case CANCEL -> {return Optional.empty();}
        }
        return Optional.empty();
    }

    /**
     * Updates the preview section of the dialog window to reflect the current set of marker settings specified.
     */
    private void updatePreview() {
        // Each redraw refills the pane with the fallback data-background color behind the
        // transparent canvas.
        preview.setBackground(Background.fill(ColorManager.getInstance().getMutableFallbackColors()
                .getElementColor(ColoredElement.DATA_BACKGROUND)));
        GraphicsContext gc = previewCanvas.getGraphicsContext2D();
        // The whole canvas is cleared first so marks drawn with earlier colors do not remain.
        gc.clearRect(0, 0, previewCanvas.getWidth(), previewCanvas.getHeight());
        gc.setGlobalAlpha(0.7);
        Color iconColor = lineColorPicker.getValue();
        gc.setFill(iconColor);
        gc.setStroke(lineColorPicker.getValue());
        gc.setLineWidth(2);
        int boxHeight = AnnotationIconUtil.ICON_HEIGHT;
        int boxWidth = AnnotationIconUtil.ICON_WIDTH;
        int iconXPosition = 5;
        int iconYPosition = 5;
        // The line is centered under the icon and runs from the icon's bottom edge to 5 px above
        // the canvas bottom. Example: x = 5 + ICON_WIDTH / 2.0, ending at y = 50 - 5 = 45.
        // Dividing by 2.0 keeps the half pixel for an odd width.
        double lineXPosition = iconXPosition + (boxWidth / 2.0);
        gc.strokeLine(lineXPosition, iconYPosition + boxHeight, lineXPosition, previewCanvas.getHeight() - 5);

        AnnotationIconUtil.drawAnnotationIcon(gc, AnnotationTypes.ANNOTATION, iconXPosition, iconYPosition, iconColor);
        gc.setGlobalAlpha(1.0);
        gc.setFill(textColorPicker.getValue());
        Font appFont = ConfigManager.getInstance().getAppConfigManager().getAppFonts().getFont("Annotations");
        // The text size comes from the configured "Annotations" font but is never below 13. A
        // configured size of 11 gives 13, and 16 stays 16. Only the family is taken from a
        // Monospaced font.
        int size = (int) appFont.getSize();
        if (size < 13)
        {
            size = 13;
        }
        Font font = Font.font(new Font("Monospaced", 12).getFamily(), FontWeight.BOLD, FontPosture.REGULAR, size);
        gc.setFont(font);
        gc.setTextAlign(TextAlignment.LEFT);
        double textXPosition = lineXPosition + 5;
        // The text baseline sits 15 px below the icon's bottom edge and 5 px right of the line.
        double textYPosition = iconYPosition + boxHeight + 15;
        gc.fillText("Text", textXPosition, textYPosition);
        gc.setGlobalAlpha(0.7);
        gc.setFill(lineColorPicker.getValue());
        gc.setStroke(lineColorPicker.getValue());
        // The second sample repeats the first at x = 75 with the COMMENT icon. It uses the same y
        // positions, text baseline and size.
        iconXPosition = 75;
        lineXPosition = iconXPosition + (boxWidth / 2.0);
        gc.strokeLine(lineXPosition, iconYPosition + boxHeight, lineXPosition, previewCanvas.getHeight() - 5);

        AnnotationIconUtil.drawAnnotationIcon(gc, AnnotationTypes.COMMENT, iconXPosition, iconYPosition, iconColor);
        gc.setGlobalAlpha(1.0);
        gc.setFill(textColorPicker.getValue());
        font = Font.font(new Font("Monospaced", 12).getFamily(), FontWeight.BOLD, FontPosture.REGULAR, size);
        gc.setFont(font);
        gc.setTextAlign(TextAlignment.LEFT);
        textXPosition = lineXPosition + 5;
        gc.fillText("Text",  textXPosition, textYPosition);
    }

    private void onOk() {
        // When validate fails, the dialog stays open and the name field keeps its error style.
        if (validate()) {
            result = DialogResult.OK;
            stage.hide();
        }
    }

    private void onCancel() {
        result = DialogResult.CANCEL;
        stage.hide();
    }

    /**
     * Validates that the name field is non-empty and, unless unchanged, not already used by another type.
     */

    private boolean validate() {
        // A null or blank name is invalid and shows the error style; toggleErrorIndicator(false)
        // adds it.
        String text = nameField.getText();
        if (text == null) {
            toggleErrorIndicator(false);
            return false;
        }
        text = text.trim();
        if (text.isEmpty()) {
            toggleErrorIndicator(false);
            return false;
        }
        // An unchanged name is valid although it is a key in the map. This check is
        // case-sensitive.
        if (text.equals(currentName)) {
            toggleErrorIndicator(true);
            return true;
        }
        UserTypes userTypes = AnnotationData.getInstance().userTypes;
        String finalText = text;
        // Any key equal ignoring case rejects the name. Renaming "Alarm" to "ALARM" fails the
        // exact check above, then matches its own key "Alarm" here, so it is rejected.
        boolean valid = userTypes.getUserTypeObjects().keySet().stream().
                noneMatch(s -> s.equalsIgnoreCase(finalText));
        toggleErrorIndicator(valid);
        return valid;
    }

    /**
     * true removes the error style class. false adds it only if absent, so repeated failures do
     * not stack duplicate entries.
     */
    private void toggleErrorIndicator(boolean hide) {
        if (hide) {
            nameField.getStyleClass().remove("validationErrorInput");
        } else {
            if (!nameField.getStyleClass().contains("validationErrorInput")) {
                nameField.getStyleClass().add("validationErrorInput");
            }
        }
    }
}
