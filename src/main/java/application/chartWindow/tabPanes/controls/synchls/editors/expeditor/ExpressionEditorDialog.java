/*
 * Builds and runs a window-modal stage for editing a synthetic channel's expression. A constructor
 * takes the expression either from the parent dialog's fixed value named "expression" or from its
 * argument. It then builds the layout, fills the grid with one "chN =" row per dependent channel
 * and loads the expression into the editor, and finally wires the buttons; this order is required
 * because each step uses controls created by the step before. Save writes the editor text back
 * under the same fixed value and hides the stage, while cancel and the window's close button only
 * hide it. A nested popover shows static help text beside the "?" button.
 */
package application.chartWindow.tabPanes.controls.synchls.editors.expeditor;

import appBase.AboutDialog;

import application.chartWindow.tabPanes.controls.synchls.editors.FixedValueListEditor;
import application.chartWindow.tabPanes.controls.synchls.editors.SourceChannelGrowableListEditor;
import application.chartWindow.tabPanes.controls.synchls.editors.SyntheticChannelEditorDialog;

import com.elsano.qc.channelFunctions.ExpEvaluatorType;
import com.elsano.qc.channelFunctions.ExpressionHandler;
import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.jfxutils.controls.ExpressionEditor;

import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.controlsfx.control.PopOver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog for editing a synthetic channel expression. It lists the dependent (source) channels of the synthetic
 * channel together with an expression editor (Janino evaluator). The expression is read from, and saved back to,
 * the fixed values of the synthetic channel editor dialog.
 */
public class ExpressionEditorDialog {

    private final Logger LOGGER = LoggerFactory.getLogger(ExpressionEditorDialog.class);
    protected SyntheticChannelEditorDialog syntheticChannelEditorDialog;
    /**
     * Taken from the parent dialog; used both as the modal owner and as the anchor when
     * positioning on show.
     */
    private final Stage ownerStage;
    /**
     * Fixed at construction; initialise loads it into the editor, and later edits live only in the
     * editor until saved.
     */
    private final String expression;
    /**
     * Must be set before buildUI, which passes it to the expression editor's constructor.
     */
    protected ExpEvaluatorType expEvaluatorType;
    protected AnchorPane anchorPane;
    protected VBox vbox;
    protected GridPane channelsGrid;
    protected ExpressionEditor expressionEditor;
    protected ButtonBar buttonBar;
    protected Button saveButton;
    protected Button cancelButton;
    protected Button infoButton;

    /**
     * Our dialog in the UI, based on a modal stage.
     */
    protected Stage stage;

    /**
     * Reads the current expression from the parent before building the UI, since buildUI and
     * initialise both use it.
     */
    public ExpressionEditorDialog(SyntheticChannelEditorDialog syntheticChannelEditorDialog) {
        this.syntheticChannelEditorDialog = syntheticChannelEditorDialog;
        this.ownerStage = syntheticChannelEditorDialog.getStage();
        this.expression = extractExpression(syntheticChannelEditorDialog);
        this.expEvaluatorType = ExpEvaluatorType.JANINO;
        buildUI();
        initialise();
        addListeners();
    }

    /**
     * Takes the expression directly instead of reading the parent's fixed values; the dependent
     * channels still come from the parent.
     */
    public ExpressionEditorDialog(SyntheticChannelEditorDialog syntheticChannelEditorDialog,
                                  String expression) {
        this.syntheticChannelEditorDialog = syntheticChannelEditorDialog;
        this.ownerStage = syntheticChannelEditorDialog.getStage();
        this.expression = expression;
        this.expEvaluatorType = ExpEvaluatorType.JANINO;
        buildUI();
        initialise();
        addListeners();
    }

    private void buildUI() {
        // Inner controls use prefW - 20, i.e. 480, to fit inside the 10 px padding on each side of
        // the vbox.
        double prefW = 500;
        double prefH = 600;
        anchorPane = new AnchorPane();
        anchorPane.setPrefWidth(prefW);
        anchorPane.setPrefHeight(prefH);
        vbox = new VBox();
        vbox.setPadding(new Insets(10, 10, 10, 10));
        vbox.setPrefWidth(prefW);
        vbox.setPrefHeight(prefH);

        // Channels grid
        channelsGrid = new GridPane();
        channelsGrid = new GridPane();
        channelsGrid.setPrefWidth(prefW - 20);
        channelsGrid.setPrefHeight(200);
        channelsGrid.setPadding(new Insets(5, 0, 0, 0));
        channelsGrid.setHgap(10);
        channelsGrid.setVgap(10);

        // Scroll pane containing channels grid
        ScrollPane gridScrollPane = new ScrollPane();
        gridScrollPane.setPadding(new Insets(10, 10, 0, 0));
        gridScrollPane.setContent(channelsGrid);
        // Titled pane containing scrollable grid containing channels grid
        TitledPane channelsTitledPane = new TitledPane("Dependent Channels", gridScrollPane);
        channelsTitledPane.setCollapsible(false);
        channelsTitledPane.setExpanded(true);
        channelsTitledPane.setAnimated(false);
        channelsTitledPane.setPadding(new Insets(0, 0, 5, 0));

        // Expression editor
        expressionEditor = new ExpressionEditor(expression, true, true, expEvaluatorType, (int) (prefW - 20));
        // Save/Cancel buttons
        saveButton = new Button("Save");
        cancelButton = new Button("Cancel");
        // Info button
        buildInfoButton();
        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPrefWidth(prefW - 20);
        buttonBar.setPadding(new Insets(10, 10, 0, 0));
        buttonBar.getButtons().addAll(saveButton, cancelButton, infoButton);

        // Build dialog vbox
        vbox.getChildren().add(channelsTitledPane);
        // The order of children fixes the layout from top to bottom: channels, then editor, then
        // buttons.
        vbox.getChildren().add(expressionEditor.getVBox());
        vbox.getChildren().add(buttonBar);
        // Anchor Pane
        anchorPane.getChildren().add(vbox);

        // Create Scene
        Scene scene = new Scene(anchorPane);
        //Creating a Stage (Dialogue)
        stage = new Stage();
        // Add a title
        stage.setTitle("Expression Editor");
        // Add application icon
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(scene);
        stage.initOwner(ownerStage);
        // Window modality blocks input to the owner only; like the owner, it must be set before
        // the stage is first shown.
        stage.initModality(Modality.WINDOW_MODAL);
        // Prevent the dialog from being resized
        stage.setResizable(false);
        // Routes the window's close button through cancel, so closing the window never saves.
        stage.setOnCloseRequest(event -> cancel());
    }

    private void buildInfoButton() {
        // Create circular button
        double radius = 8.0;
        Circle circle = new Circle(radius);
        // Style as the focus colour
        circle.setStyle("-fx-fill: -fx-focus-color");
        circle.relocate(0, 0);

        infoButton = new Button("?");
        double buttonWH = 30.0;
        infoButton.setPrefWidth(buttonWH);
        infoButton.setPrefHeight(buttonWH);
        infoButton.setMaxWidth(buttonWH);
        infoButton.setMaxHeight(buttonWH);
        infoButton.setOnAction(event -> info());
        // Style as the focus colour
        infoButton.setStyle("-fx-fill: -fx-focus-color");
        // The shape clips the button's background to the circle.
        infoButton.setShape(circle);
        infoButton.setMinSize(2.0 * radius, 2.0 * radius);
        infoButton.setMaxSize(2.0 * radius, 2.0 * radius);
        String size = String.valueOf(2.0 * radius);
        // A background radius of 8 px on a 16 x 16 button rounds it into a full circle; zero
        // insets and padding let the background fill the whole shape. The size text comes from a
        // double, so it reads "16.0px".
        infoButton.setStyle(
                "-fx-background-radius: " + radius + "px; "
                        + "-fx-min-width: " + size + "px; "
                        + "-fx-min-height: " + size + "px; "
                        + "-fx-max-width: " + size + "px; "
                        + "-fx-max-height: " + size + "px; "
                        + "-fx-background-color: -fx-focus-color;"
                        + "-fx-background-insets: 0px; "
                        + "-fx-padding: 0px;");
    }

    /**
     * Needs channelsGrid and expressionEditor from buildUI, so it must run after it.
     */
    private void initialise() {
        // Here the dependent channels are walked in order to set the source channels.
        SourceChannelGrowableListEditor sourceChannelGrowableListEditor = syntheticChannelEditorDialog.getSourceChannelGrowableChannelListEditor();
        // One grid row per entry, in list order; an empty list leaves the grid blank.
        List<String> dependentChannels = sourceChannelGrowableListEditor.getOutputValues();
        int numberDependentChannels = dependentChannels.size();
        for (int i = 0; i < numberDependentChannels; i++) {
            // The variable index matches the list position, so the first dependent channel is ch0.
            String chVar = "ch" + i + " =";
            // Strip out leading chan from cloned channel name, e.g. chan(Foo,Unit) -> (Foo,Unit)
            String dependentChannel = dependentChannels.get(i);
            // replace strips every "chan(" occurrence, e.g. "chan(12V,w)" at index 1 shows as "ch1
            // =" beside "(12V,w)".
            String chGrp = dependentChannel.replace("chan(", "(");
            channelsGrid.add(new Label(chVar), 0, i);
            channelsGrid.add(new Label(chGrp), 1, i);
        }

        // Expression editor should have the new lines added, as the persisted expression uses semi-colons.
        String s = ExpressionHandler.addNewLinesToExpression(expression);
        // Overwrites the text the editor was constructed with, this time in the multi-line form.
        expressionEditor.setExpression(s);
    }

    private void addListeners() {
        // Save and cancel buttons
        saveButton.setOnAction(event -> save());
        cancelButton.setOnAction(event -> cancel());
    }

    /**
     * Extract the exp=[expression] from the synthetic channel description. The [expression] may be of the
     * form a*b, or sub-expression form e.g. a=b-c;d=a*e
     *
     * @param syntheticChannelEditorDialog to obtain the fixed values.
     * @return the expression extracted from the fixed value list.
     */
    private String extractExpression(SyntheticChannelEditorDialog syntheticChannelEditorDialog) {
        // Reads the value stored under the "expression" key; the parent dialog must already have
        // its fixed value editor in place.
        FixedValueListEditor fixedValueListEditor = syntheticChannelEditorDialog.getFixedValueListEditor();
        return fixedValueListEditor.getCurrentValue("expression");
    }

    /**
     * Populate the fixed values dialog with the expression.
     *
     * @param syntheticChannelEditorDialog the synthetic channel dialog parent.
     * @param expression                   the expression for evaluation.
     */
    private void saveExpression(SyntheticChannelEditorDialog syntheticChannelEditorDialog, String expression) {
        FixedValueListEditor fixedValueListEditor = syntheticChannelEditorDialog.getFixedValueListEditor();
        // Writes under the same "expression" key that extractExpression reads, so reopening the
        // dialog picks up the saved text.
        fixedValueListEditor.setCurrentValue("expression", expression);
    }

    /**
     * Invoked from a button that triggers persisting of any changes and hiding of the dialog.
     */
    private void save() {
        // Whatever the editor returns is stored as it is; this method does no validation of its
        // own.
        String expText = expressionEditor.getExpression();
        saveExpression(syntheticChannelEditorDialog, expText);
        stage.hide();
    }

    /**
     * Hide the dialog without saving.
     */
    private void cancel() {
        stage.hide();
    }

    /**
     * Hide the dialog.
     */
    public void hide() {
        // Same effect as cancel, exposed for callers outside the dialog.
        stage.hide();
    }

    /**
     * Show the dialog and snap it alongside its owner stage.
     */
    public void show() {
        // Positioning happens after show, when the stage has its own size to place beside the
        // owner.
        stage.show();
        // Now snap alongside this
        JavaFXUtilities.positionAlongsideOwner(stage, ownerStage);
    }

    private void info() {
        // A new popup is built on each click, so no popup state carries over between openings.
        InfoPopup infoPopup = new InfoPopup();
        infoPopup.show(infoButton);
    }

    private static class InfoPopup {

        private PopOver popOver;
        private AnchorPane anchorPane;
        private TextArea textArea;

        public InfoPopup() {
            buildUI();
        }

        private void buildUI() {

            // Create prettified text area.
            buildTextArea();

            // Vertical layout
            buildPopOverVBox();

            // Popover based on the text area and vertical pane layout.
            popOver = new PopOver(anchorPane);
            popOver.setTitle("Expression Info");
            popOver.setHeaderAlwaysVisible(true);
            popOver.setAnimated(false);
            // Escape and auto-hide both dismiss the popover; because it is detachable, it can also
            // be dragged off as a free window.
            popOver.setHideOnEscape(true);
            popOver.setDetachable(true);
            // The arrow sits at the popup's bottom-left, so the popup opens above the button it
            // points at.
            popOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_LEFT);
            popOver.setAutoHide(true);
        }

        private void buildTextArea() {
            // Read-only help; wrapping keeps long paragraphs inside the 300 px width.
            textArea = new TextArea();
            textArea.setEditable(false);
            textArea.setPadding(new Insets(5));
            textArea.setWrapText(true);
            textArea.setPrefWidth(300);
            textArea.setPrefHeight(340);
            // The help is built by appending paragraphs; the example commands in it are only
            // displayed, never executed.
            String text = "This dialog allows the editing of a synthetic channel expression.\n\n";
            text += "Example 1\n";
            text += "The following expression sums the 5V and 12V power channels for a PPM+:\n\n";
            text += "exp=ch0+ch1\n\n";
            text += "where source channel ch0 has been set to 5V/Power and ch1 set to 12V/Power.\n";
            text += "The editor takes care of the final command sent to the device, but in this case would be:\n\n";
            text += "stream create channel chan(PowerSum,W) expression(W,Milli,exp=ch0+ch1,chan(5V,w),chan(12V,w))\n\n";
            text += "where PowerSum is the chosen output channel name and W is the unit of the power group. The expression parameters show a base unit of W and magnitude of Milli indicating the expected values are in mW. The chan(5V,w) and chan(12V,w) parameters indicate the source channels ch0 and ch1.\n\n";
            text += "Example 2\n";
            text += "The following expression multiplies the 5V voltage and current channels to evaluate the 5V power for a PPM+:\n\n";
            text += "stream create channel chan(5VPower,W) expression(W,Milli,exp=ch0*ch1,chan(5V,v),chan(5V,a))\n\n";
            text += "Example 3\n";
            text += "This example subtracts 10V from the 12V channel for a PPM+:\n\n";
            text += "stream create channel chan(Diff,v) expression(V,Milli,exp=ch0-10000,chan(12V,v))\n\n";
            text += "noting that 10,000mV is subtracted and not 10, and that the unit magnitude is set to Milli.\n\n";
            text += "The \"Dependent Channels\" section lists the dependent channels of the current synthetic channel. "
                    + "Variable names of the form ch0, ch1, etc are assigned to facilitate writing the expression.\n\n";
            text += "The \"Expression\" section handles the expression itself, which can take the form of a single "
                    + "expression or an expression comprising a series of sub-expressions. For example, the following "
                    + "illustrates a single expression dividing ch0 by 2:\n\n";
            text += "exp=ch0/2\n\n";
            text += "whereas the following illustrates an expression with a sub-expression:\n\n";
            text += "a=ch0-ch1;\n";
            text += "exp=a*ch2\n\n";
            text += "Care needs to be taken using integer and floating-point values. For example, the following "
                    + "two expressions are not the same:\n\n";
            text += "exp=(1/2)*ch0\n";
            text += "exp=(1.0/2.0)*ch0\n\n";
            text += "In the first case (1/2) is an integer division resulting in 0, whereas in the second case (1.0/2.0) "
                    + "is a floating-point division equal to 0.5.\n\n";
            text += "The resultant expression must be of the form \"exp=\" on the left hand side of the = sign. "
                    + "In the case of one or more sub-expressions, each must end with a semi-colon (;) to indicate it is "
                    + "in a standalone sub-expression. Within the \"Expression\" editor semi-colons are replaced by new "
                    + "lines to facilitate editing but re-inserted when saved.\n\n";
            text += "The \"Expression Validation\" section provides a way of validating your expression before saving "
                    + "it and making a recording. If a parsing exception is detected then the reason will be shown in "
                    + "the text area.";
            textArea.setText(text);
        }

        private void buildPopOverVBox() {
            // With 10 px padding on each side, the 320 x 360 vbox leaves exactly 300 x 340 for the
            // text area sized in buildTextArea.
            double prefW = 320;
            double prefH = 360;
            anchorPane = new AnchorPane();
            anchorPane.setPrefWidth(prefW);
            anchorPane.setPrefHeight(prefH);
            VBox popOverVBox = new VBox();
            popOverVBox.setPadding(new Insets(10, 10, 10, 10));
            popOverVBox.setPrefWidth(prefW);
            popOverVBox.setPrefHeight(prefH);
            popOverVBox.getChildren().add(textArea);
            anchorPane.getChildren().add(popOverVBox);
        }

        public void show(Node owner) {
            // Shows the popover pointing at the given node, which info passes as the "?" button.
            popOver.show(owner);
        }

    }

}
