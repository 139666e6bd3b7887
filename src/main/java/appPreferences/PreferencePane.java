package appPreferences;

import application.Globals;
import application.userMessages.UserMessageDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Abstract class for a preference pane.
 * 
 *
 */
public abstract class PreferencePane implements PropertyChangeListener {

	/**
	 * Shared by every pane subclass; used only to warn when the browse button cannot create the
	 * starting directory.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(PreferencePane.class);

	private static final String ERROR_CANNOT_WRITE_HEADER = "Cannot Write to Selected Directory";
    private static final String ERROR_DIR_NOT_ASSIGNED = "The %s has not been assigned.";
    private static final String ERROR_DIR_NOT_EXIST = "The %s does not exist.";
    private static final String ERROR_DIR_NOT_WRITABLE = "The %s is not writable.";

	/**
	 * Both gaps are 10 pixels; label and field sit in columns 0 and 1, and titles span both.
	 */
	private final GridPane gridPane = new GridPane(10, 10);
	/**
	 * Index of the next free grid row; every add method places its node here and then advances it,
	 * so rows appear in call order.
	 */
	private int row = 0;
	private final String name;
	/**
	 * Set by validateAndSaveDirectory on failure and read by PreferencesWindow to fill the error
	 * alert; it keeps the last failure message until another failure overwrites it.
	 */
	protected String errorMsg;

	public PreferencePane(String name) {
		this.name = name;
		this.gridPane.setPadding(new Insets(10));
	}

	// Method to check if a path is readable and writable
    private static boolean isPathReadWritable(Path path) {
        return Files.isReadable(path) && Files.isWritable(path);
    }

    /**
     * Adds a row with a directory path field and a browse button that opens a directory chooser.
     *
     * @param label            the label for the directory chooser.
     * @param pathField        the text field displaying the current directory path.
     * @param browseButton     the button used to open the directory chooser.
     * @param initialPathSupplier a supplier that returns the initial path for the directory chooser.
     * @param propertySetter   a consumer that handles setting the new directory path.
     */
    protected void setupDirectoryChooser(String label, TextField pathField, Button browseButton,
            Supplier<String> initialPathSupplier, Consumer<String> propertySetter) {

        // Set the preferred width of the pathField for better visual alignment
        pathField.setPrefWidth(289); 

        // Layout for the pathField and browseButton
        HBox container = new HBox(10, pathField, browseButton);
        addComponentRow(label, container);

        // Event handler for selecting a directory
        browseButton.setOnAction(event -> {
            // An empty or null supplied path falls back to the user's home directory.
            String currentPath = initialPathSupplier.get();
            if (currentPath == null || currentPath.isEmpty()) {
                currentPath = System.getProperty("user.home"); // Default to user home if no directory is set
            }

            // Create the directory if it doesn't exist
            File initialDir = new File(currentPath);
            // mkdirs returns false both when the directory already exists and when creation fails,
            // so the warning is also logged for an ordinary existing directory.
            boolean isDirCreated = initialDir.mkdirs();
            if (!isDirCreated) {
                LOGGER.warn("Directory {} could not be created or already exists.", initialDir.getAbsolutePath());
            }

            // Set up directory chooser dialog
            DirectoryChooser directoryChooser = new DirectoryChooser();
            directoryChooser.setTitle("Select " + label);
            directoryChooser.setInitialDirectory(initialDir);

            // Show the directory chooser dialog and process selected directory
            File selectedDirectory = directoryChooser.showDialog(Globals.primaryStage);
            // A null result means the user cancelled the dialog; the field and property are then
            // left unchanged.
            if (selectedDirectory != null) {
                if (isPathReadWritable(selectedDirectory.toPath())) {
                	String absolutePath = selectedDirectory.getAbsolutePath();
                	// The property is set before the text field, and only for a directory that
                	// passes the read and write check.
                	propertySetter.accept(absolutePath); // Set the property using the consumer
                    pathField.setText(absolutePath); // Update the path field
                } else {
                    // Show an error if the directory is not readable/writable
                    UserMessageDialog.showError(ERROR_CANNOT_WRITE_HEADER, "[" + selectedDirectory.getAbsolutePath() + "]");
                }
            }
        });
    }
	
	/**
	 * Called on every pane each time the window is shown, so the fields can be reloaded from the
	 * stored values.
	 */
	public abstract void onShow();

	public abstract void onCancel();

	/**
	 * Returns false to keep the window open; the implementation should then set errorMsg, because
	 * the alert shows it as the message text.
	 */
	public abstract boolean onClose();

	public abstract void onDefault();

	public Node getContent() {
		return gridPane;
	}

	public String getName() {
		return name;
	}

	protected void addTitleRow(String text, boolean addTopMargin) {
		Label label = new Label(text);
		label.setStyle("-fx-font-weight : bold;");
		if (addTopMargin) {
			label.setPadding(new Insets(20d, 0d, 0d, 0d));
		}
		gridPane.add(label, 0, row, 2, 1);
		row++;
	}

	protected void addComponentRow(String labelText, Node component) {
		Label label = new Label(labelText);
		gridPane.add(label, 0, row);
		gridPane.add(component, 1, row);
		row++;
	}
	
	protected void addSpanningComponentRow(Node component) {
		gridPane.add(component, 0, row, 2, 1);
		row++;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String propertyName = evt.getPropertyName();
		// Only the "default" event is handled; any other property name is ignored.
		if (propertyName.equals("default")) {
			onDefault();
		}
	}

    /**
     * Validates a directory path and invokes a callback if the validation passes.
     * 
     * @param name The name of the directory.
     * @param pathText The path text to validate.
     * @param saveAction A callback to perform the save action if validation is successful.
     * @return {@code true} if the path is valid, {@code false} otherwise.
     */
	protected boolean validateAndSaveDirectory(String name, String pathText, Consumer<String> saveAction) {
	    // pathText must not be null. A path made only of whitespace counts as unassigned, e.g. "
	    // " trims to "".
	    String trimmedPath = pathText.trim();
	    
	    // Check if the path is empty
	    if (trimmedPath.isEmpty()) {
	        errorMsg = String.format(ERROR_DIR_NOT_ASSIGNED, name);
	        return false;
	    }
	    
	    Path path = Paths.get(trimmedPath);

	    // Check if the path exists
	    if (!Files.exists(path)) {
	        // Existence is the only type check here, so an existing regular file that is readable
	        // and writable also passes.
	        errorMsg = String.format(ERROR_DIR_NOT_EXIST, name);
	        return false;
	    }
	    
	    // Check if the path is readable and writable
	    if (!isPathReadWritable(path)) {
	        errorMsg = String.format(ERROR_DIR_NOT_WRITABLE, name);
	        return false;
	    }

	    // If validation passes, execute the save action
	    saveAction.accept(path.toString());
	    return true;
	}
}
