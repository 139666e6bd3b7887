package application;

import appBase.AboutDialog;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.RowConstraints;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The KeyboardShortcutsDialog class is responsible for managing the keyboard shortcuts display within the application.
 * It provides functionality for showing, hiding, and populating a grid with keyboard shortcut labels.
 * Keyboard shortcuts are grouped under the Chart category.
 */
public class KeyboardShortcutsDialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyboardShortcutsDialog.class);
    private KeyboardShortcutsController keyboardShortcutsController;
    private Stage stage;

    public KeyboardShortcutsDialog() {
        // Initialize the dialog and its components
        initialise();

        // Set up the grid layout for keyboard shortcuts
        initialiseGrid();

        // Add any necessary event listeners
        addListeners();

        // Fill the grid with keyboard shortcut entries
        populateGrid();
    }

    /**
     * Loads the dialog layout from FXML and sets up the stage.
     */
    private void initialise() {

        // Resolved relative to this class's package; a missing file leaves the URL null and load
        // fails.
        URL url = this.getClass().getResource("KeyboardShortcuts.fxml");

        FXMLLoader fxmlLoader = new FXMLLoader(url);

        // Sets the loader's class loader only when none is set, leaving an existing one in place.
        if (FXMLLoader.getDefaultClassLoader() == null) {
            FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        }

        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        try {
            AnchorPane root = fxmlLoader.load();
            Scene scene = new Scene(root);
            stage = new Stage();
            stage.setTitle("Keyboard Shortcuts");
            // The icon is looked up relative to AboutDialog's package; requireNonNull throws if
            // the icon is absent.
            stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.class.getResourceAsStream("icons/QPS_16x16.png"))));
            stage.setScene(scene);
            stage.setResizable(false);
            // The primary stage must exist before this dialog is built, or the stage has no owner.
            stage.initOwner(Globals.primaryStage);

        } catch (IOException exception) {
            // On failure the stage and controller stay null, so the grid setup in the constructor
            // then throws.
            LOGGER.error("Error loading the Keyboard Shortcuts dialog", exception);
            return;
        }

        // Get the KeyboardShortcutsController for further interactions
        keyboardShortcutsController = fxmlLoader.getController();
    }

    /**
     * Configures the grid layout for keyboard shortcut entries, setting their row and column constraints.
     */
    private void initialiseGrid() {
        // Set the row height to 25
        keyboardShortcutsController.gpKeymap.getRowConstraints().clear();
        // Only one row constraint is set, so only the first grid row gets the fixed 25 pixel
        // height.
        keyboardShortcutsController.gpKeymap.getRowConstraints().add(new RowConstraints(25));

        // Clear any existing column constraints
        keyboardShortcutsController.gpKeymap.getColumnConstraints().clear();

        // Set percentage width for the left column
        ColumnConstraints col0Constraints = new ColumnConstraints();
        // The two column percentages add up to 100, giving labels a quarter and key descriptions
        // the rest of the width.
        col0Constraints.setPercentWidth(25);

        // Set percentage width for the right column
        ColumnConstraints col1Constraints = new ColumnConstraints();
        col1Constraints.setPercentWidth(75);

        // Apply the constraints to respective columns
        keyboardShortcutsController.gpKeymap.getColumnConstraints().add(col0Constraints);
        keyboardShortcutsController.gpKeymap.getColumnConstraints().add(col1Constraints);
    }

    /**
     * Adds event listeners for user interactions, such as button clicks.
     */
    private void addListeners() {
        // Assign a listener for the close button action
        keyboardShortcutsController.btnClose.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                hide();
            }
        });
    }

    /**
     * Populates the keyboard shortcuts grid with a Chart heading followed by labels and shortcut keys.
     */
    private void populateGrid() {
        // Clear existing children in the grid
        keyboardShortcutsController.gpKeymap.getChildren().clear();

        // List to hold all labels for the "Chart" section
        List<Node[]> lineLabels = new ArrayList<>();

        // Create and style the "Chart" left label
        Text textLeft = new Text(" Chart");
        textLeft.setFont(Font.font("Helvetica", FontWeight.BOLD, 12));

        // Create an invisible placeholder for the right-side label
        Text textRight = new Text(" ");
        textRight.setFont(Font.font("Helvetica", FontWeight.BOLD, 12));

        // Add the group label to the list
        TextFlow textFlow = new TextFlow(textLeft, textRight);
        // A single-node row marks a heading and fills only column 0.
        lineLabels.add(new TextFlow[]{textFlow});

        // Collect all keyboard shortcut entries including separators and labels for "Chart"
        List<String[]> chartLines = chartLines();

        for (String[] chartLine : chartLines) {
            // Create left label for key information
            Label leftLabel = new Label(" " + chartLine[0]);

            // Create right label for key information
            Label rightLabel = new Label(" " + chartLine[1]);

            // Add both labels to the list
            Node[] nodeLabels = new Label[]{leftLabel, rightLabel};
            // Two-node rows hold a description in column 0 and its keys in column 1.
            lineLabels.add(nodeLabels);
        }

        // Add an empty row after "Chart" entries
        lineLabels.add(new Label[]{new Label(" "), new Label(" ")});

        // Set values for each row in the grid pane
        // Calculate the number of rows already present in the grid
        int numRows = keyboardShortcutsController.gpKeymap.getRowConstraints().size();

        // Place labels corresponding to existing rows
        for (int row = 0; row < numRows; row++) {
            // numRows is 1 here, so this loop places only the heading; numRows must not exceed
            // lineLabels.size().
            Node[] lineNodes = lineLabels.get(row);
            if (lineNodes.length == 1) {
                keyboardShortcutsController.gpKeymap.add(lineNodes[0], 0, row);
            } else {

                keyboardShortcutsController.gpKeymap.add(lineNodes[0], 0, row);
                keyboardShortcutsController.gpKeymap.add(lineNodes[1], 1, row);
            }
        }

        // Append remaining labels as new rows
        for (int row = numRows; row < lineLabels.size(); row++) {
            Node[] lineNodes = lineLabels.get(row);
            if (lineNodes.length == 1) {
                keyboardShortcutsController.gpKeymap.add(lineNodes[0], 0, row);
            } else {
                keyboardShortcutsController.gpKeymap.add(lineNodes[0], 0, row);
                keyboardShortcutsController.gpKeymap.add(lineNodes[1], 1, row);
            }
        }
    }

    /**
     * Returns a list of keyboard shortcut entries for the Chart category.
     *
     * @return List of String arrays containing key descriptions and their values.
     */
    private List<String[]> chartLines() {
        List<String[]> lines = new ArrayList<>();

        lines.add(new String[]{ "Zoom x scaling", "+ / -" });
        lines.add(new String[]{ "Zoom y scaling", "Shift + / -" });
        lines.add(new String[]{ "Vertical zoom", "Shift + Scroll wheel" });
        lines.add(new String[]{ "Horizontal zoom", "Ctrl + Scroll wheel" });
        // A blank description and blank keys leave a visual gap between the zoom and translate
        // groups.
        lines.add(new String[]{ "", "" }); //Empty line
        lines.add(new String[]{ "Translate left", "Left arrow / A / Scroll wheel forward" });
        lines.add(new String[]{ "Translate right", "Right arrow / D / Scroll wheel backward" });
        lines.add(new String[]{ "Translate up", "Up arrow / W" });
        lines.add(new String[]{ "Translate down", "Down arrow / S" });

        return lines;
    }

    /**
     * Displays the keyboard shortcuts dialog.
     */
    public void show() {
        // Throws if loading the FXML failed, since the stage is then null.
        stage.show();
    }

    /**
     * Hides the keyboard shortcuts dialog.
     */
    public void hide() {
        stage.hide();
    }

}
