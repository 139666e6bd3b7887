/*
 * Modal dialog that collects an output path and an optional description, then runs a
 * ChartWindowReportBuilder off the FX thread to export a report. The path field, the file chooser
 * and show() all go through one validation routine, which keeps selectedFile as the accepted path
 * and can rewrite the field with a possibly shortened display form. The enableListener flag stops
 * those programmatic rewrites from running validation again through the text listener. onGenerate
 * disables every control, revalidates, and builds with error and status messages posted back to
 * the FX thread. When build returns it re-enables the controls and hides the dialog if the build
 * succeeded.
 */
package com.elsano.qps.reports;

import appBase.AboutDialog;

import application.ChartWindowController;
import application.Globals;
import application.qpsMain;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.Utilities;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.StreamSupport;

import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ReportConfigurationDialog
{
    /**
     * Preferred width in character columns, shared by the path field and the description area so
     * the two line up.
     */
    public static final int PREF_COLUMN_COUNT = 50;
    /**
     * Shows the selected path; outside focus it may hold a shortened form, so selectedFile, not
     * this text, is the path handed to the report builder.
     */
    private final TextField outputDirectoryField;
    private final Stage stage;
    private final Label errorLabel;
    private final Label statusLabel;
    private final GridPane pane;
    private final TextArea descriptionTextArea;
    /**
     * Last path that passed validation; stays null until a validation succeeds, and a failed
     * validation leaves the previous value in place.
     */
    private File selectedFile = null;
    /**
     * Cleared around programmatic setText calls so the text listener skips validation for text the
     * dialog wrote itself.
     */
    private final AtomicBoolean enableListener = new AtomicBoolean(true);
    /**
     * Every interactive node, disabled and enabled as a group around report generation.
     */
    private final List<Node> controls;

    public ReportConfigurationDialog(Stage owner)
    {
        pane = new GridPane(10.0, 10.0);
        pane.setPadding(new Insets(10.0));

        Scene scene = new Scene(pane);
        // A missing stylesheet resource makes construction fail with a NullPointerException.
        scene.getStylesheets()
             .add(Objects.requireNonNull(AboutDialog.class.getResource("AppStyleSheet.css"))
                         .toExternalForm());
        scene.getStylesheets()
             .add(Objects.requireNonNull(qpsMain.class.getResource("application.css"))
                         .toExternalForm());
        scene.getStylesheets()
             .add(Objects.requireNonNull(qpsMain.class.getResource("ChartWindow.css"))
                         .toExternalForm());

        stage = new Stage();
        stage.getIcons()
             .addAll(Globals.applicationIcons);

        stage.setTitle("Export Report");
        stage.setScene(scene);
        stage.initOwner(owner);
        // WINDOW_MODAL blocks input to the owner window while the dialog is open.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setResizable(false);
        // Closing from the window frame only hides the stage, so the same instance can be shown
        // again with show().
        stage.setOnCloseRequest(event -> hide());

        int row = 0;

        outputDirectoryField = new TextField();
        outputDirectoryField.setPrefColumnCount(PREF_COLUMN_COUNT);
        // On gaining focus the field is refilled with the full selected path, replacing any
        // shortened text, with the text listener muted so the swap is not validated. On losing
        // focus the text is validated with truncation, which stores it and writes the display form
        // back.
        outputDirectoryField.focusedProperty()
                            .addListener((observable, oldFocused, focused) ->
                                         {
                                             if(focused)
                                             {
                                                 if(selectedFile != null)
                                                 {
                                                     enableListener.set(false);
                                                     outputDirectoryField.setText(selectedFile.getAbsolutePath());
                                                     enableListener.set(true);
                                                 }
                                             }
                                             else
                                             {
                                                 validateAndSetSelectedFile(outputDirectoryField.getText(), true);
                                             }
                                         });
        outputDirectoryField.textProperty()
                            .addListener((observable, oldText, newText) ->
                                         {
                                             // Typed edits are validated without truncation, so
                                             // the field keeps exactly what was typed while
                                             // selectedFile follows each valid edit and errors
                                             // appear at once.
                                             if(enableListener.get())
                                             {
                                                 validateAndSetSelectedFile(newText, false);
                                             }
                                         });

        Button selectFileButton = new Button();

        ImageView imageView = new ImageView(Objects.requireNonNull(getClass().getResource("/application/icons/ic_file" +
                                                                                          ".png"))
                                                   .toExternalForm());
        imageView.setFitWidth(18.0);
        imageView.setPreserveRatio(true);
        selectFileButton.setGraphic(imageView);
        selectFileButton.setContentDisplay(ContentDisplay.CENTER);
        selectFileButton.setOnAction(event -> onSelectFile());

        // Row 0 holds the label, path field and chooser button in columns 0 to 2; the full-width
        // rows below span all three columns.
        pane.addRow(row, createTitleLabel("Output Directory"), outputDirectoryField, selectFileButton);
        row++;

        descriptionTextArea = new TextArea();
        descriptionTextArea.setPrefRowCount(10);
        descriptionTextArea.setPrefColumnCount(PREF_COLUMN_COUNT);
        descriptionTextArea.setWrapText(true);
        descriptionTextArea.setPromptText("An optional description to include in the summary section of the report.");
        pane.addRow(row, new Label("Description (" + "Optional)"), descriptionTextArea);
        row++;

        errorLabel = new Label();
        errorLabel.setWrapText(true);
        errorLabel.setTextFill(Color.RED);
        errorLabel.setVisible(false);
        // Hidden instead of removed when there is no error.
        pane.add(errorLabel, 0, row, 3, 1);
        row++;

        statusLabel = new Label();
        statusLabel.setWrapText(true);
        pane.add(statusLabel, 0, row, 3, 1);
        row++;

        ButtonBar buttonBar = new ButtonBar();

        Button generateButton = new Button("Generate Report");
        generateButton.setOnAction(event -> onGenerate());

        Button cancelButton = new Button("Cancel");
        cancelButton.setOnAction(event -> hide());

        buttonBar.getButtons()
                 .addAll(generateButton, cancelButton);
        pane.add(buttonBar, 0, row, 3, 1);
        row++;

        controls = List.of(outputDirectoryField,
                           descriptionTextArea,
                           selectFileButton,
                           generateButton,
                           cancelButton);
    }

    /**
     * Each call clears old messages and proposes a fresh timestamped default path, which replaces
     * the earlier selection if it validates, before showing the stage.
     */
    public void show()
    {
        setStatus("", false);
        setError("", false);
        validateAndSetSelectedFile(defaultFilePath(), true);
        stage.show();
    }

    private void setError(String errorText,
                          boolean visible)
    {
        errorLabel.setText(errorText);
        errorLabel.setVisible(visible);
    }

    private void setStatus(String statusText,
                           boolean visible)
    {
        statusLabel.setText(statusText);
        statusLabel.setVisible(visible);
    }

    public void hide()
    {
        stage.hide();
    }

    private void onGenerate()
    {
        // true disables; the controls stay disabled until validation fails or the background build
        // returns.
        toggleAllControls(true);
        pane.setCursor(Cursor.WAIT);

        // Rechecks the stored path because its directories may have changed since it was chosen;
        // with truncate set the field is refreshed too. A null selection fails here with the
        // empty-path error.
        boolean valid = validateAndSetSelectedFile(selectedFile, true);

        if(valid)
        {
            // Blank or whitespace-only descriptions become null; any other text is trimmed.
            String rawDescription = null;
            if(descriptionTextArea.getText() != null && !descriptionTextArea.getText()
                                                                            .trim()
                                                                            .isEmpty())
            {
                rawDescription = descriptionTextArea.getText()
                                                    .trim();
            }

            // Effectively final copy so the background lambda can capture it.
            final String description = rawDescription;

            // The build runs on CompletableFuture's default async executor, off the FX thread;
            // every UI change made from inside is posted back through runOnFxThread.
            CompletableFuture.runAsync(() ->
                                       {
                                           ReportBuilder reportBuilder = new ChartWindowReportBuilder(selectedFile,
                                                                                                      true,
                                                                                                      description);

                                           boolean success =
                                                   reportBuilder.build(error -> JavaFXUtilities.runOnFxThread(() ->
                                                                                                                      {
                                                                                                                          if(error != null && !error.isEmpty())
                                                                                                                          {
                                                                                                                              setError(error, true);
                                                                                                                          }
                                                                                                                          else
                                                                                                                          {
                                                                                                                              setError("", false);
                                                                                                                          }
                                                                                                                      }),
                                                                       status -> JavaFXUtilities.runOnFxThread(() ->
                                                                                                               {
                                                                                                                   if(status != null && !status.isEmpty())
                                                                                                                   {
                                                                                                                       setStatus(status, true);
                                                                                                                   }
                                                                                                                   else
                                                                                                                   {
                                                                                                                       setStatus("", false);
                                                                                                                   }
                                                                                                               }));

                                           // Runs after build returns: only a successful build
                                           // closes the dialog, while controls and cursor are
                                           // restored either way so a failed build can be retried
                                           // with its error still visible.
                                           JavaFXUtilities.runOnFxThread(() ->
                                                                         {
                                                                             if(success)
                                                                             {
                                                                                 stage.hide();
                                                                             }

                                                                             toggleAllControls(false);
                                                                             pane.setCursor(Cursor.DEFAULT);
                                                                         });
                                       });
        }
        else
        {
            // Validation failed and has already shown its error, so only the controls and cursor
            // are restored.
            toggleAllControls(false);
            pane.setCursor(Cursor.DEFAULT);
        }
    }

    /**
     * true disables every node in controls, false enables them all.
     */
    private void toggleAllControls(boolean disable)
    {
        controls.forEach(control -> control.setDisable(disable));
    }

    private static Label createTitleLabel(String text)
    {
        Label label = new Label(text);
        label.setStyle("-fx-font-weight : bold;");
        label.setWrapText(true);
        return label;
    }

    /**
     * Builds <dir>/<timestamp>_report, where dir is the user_data directory under the recording
     * path, or the home directory if that cannot be created. The timestamp uses the pattern
     * yyyy-MM-dd-HH-mm-ss in local time, so names differ only between calls made in different
     * seconds.
     */
    private String defaultFilePath()
    {
        String defaultDirPath = defaultParentDirectory();

        if(defaultDirPath == null)
        {
            defaultDirPath = new File(System.getProperty("user.home")).getAbsolutePath();
        }

        String timestampPattern = "yyyy-MM-dd-HH-mm-ss";
        LocalDateTime date = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(timestampPattern);
        String timestamp = date.format(formatter);

        String defaultFileName = timestamp + "_report";

        return defaultDirPath + File.separator + defaultFileName;
    }

    /**
     * Returns the absolute path of user_data under the recording path, creating it and any missing
     * parents first; returns null when mkdirs fails, and callers then fall back to the home
     * directory.
     */
    private String defaultParentDirectory()
    {
        String defaultDir = "user_data";

        String qpsDir = recordingPath();
        File exportDir = new File(qpsDir + File.separator + defaultDir);

        if(!exportDir.exists())
        {
            boolean ok = exportDir.mkdirs();

            if(!ok)
            {
                //Unable to create default export directory.
                return null;
            }

        }

        return exportDir.getAbsolutePath();
    }

    private String recordingPath()
    {
        // Globals.chartWindowClass must be a ChartWindowController, otherwise this cast throws
        // ClassCastException.
        ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;
        return chartWindowController.recordingPath();
    }

    /**
     * The chooser starts in the current selection's parent when that exists, else in the default
     * export directory, else in the home directory.
     */
    private void onSelectFile()
    {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Specify Report File");

        if(selectedFile != null &&
           selectedFile.getParentFile() != null &&
           selectedFile.getParentFile()
                       .exists())
        {
            fileChooser.setInitialDirectory(selectedFile.getParentFile());
        }
        else
        {
            String defaultDirPath = defaultParentDirectory();

            if(defaultDirPath == null)
            {
                fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
            }
            else
            {
                fileChooser.setInitialDirectory(new File(defaultDirPath));
            }
        }

        File nextFile = fileChooser.showSaveDialog(stage);

        // null means the chooser was cancelled, so the selection stays as it was.
        if(nextFile != null)
        {
            validateAndSetSelectedFile(nextFile, true);
        }
    }

    /**
     * Rejects null or blank text before it becomes a File, so a path of only spaces fails here
     * instead of being treated as a relative path.
     */
    private boolean validateAndSetSelectedFile(String rawFilePath,
                                               boolean truncate)
    {
        setError("", false);

        if(rawFilePath == null || rawFilePath.trim()
                                             .isEmpty())
        {
            setError("Selected file may not be empty", true);
            return false;
        }

        File nextFile = new File(rawFilePath);

        return validateAndSetSelectedFile(nextFile, truncate);
    }

    /**
     * Accepts a path only if it is absolute on a root of the default file system, that root
     * exists, the path is not an existing non-directory, and no existing ancestor below the root
     * is a non-directory; missing directories pass. For example /data/out/run1 passes when /data
     * is a directory and out does not exist yet, but fails if /data/out is a regular file.
     */
    private boolean validateAndSetSelectedFile(File nextFile,
                                               boolean truncate)
    {
        // Clearing first means the error label reflects only the outcome of this validation.
        setError("", false);

        if(nextFile == null)
        {
            setError("Selected file may not be empty", true);
            return false;
        }

        Path path;

        try
        {
            // toPath throws InvalidPathException for strings the default file system cannot parse,
            // which is reported as an invalid path.
            path = nextFile.toPath();
        }
        catch(Exception e)
        {
            setError("Selected file has invalid path", true);
            return false;
        }

        Path root = path.getRoot();

        // A relative path such as reports/out has no root and is rejected.
        if(root == null)
        {
            setError("Selected file has invalid path", true);
            return false;
        }

        // The root must equal one of the default file system's root directories, such as / on
        // Unix-like systems or a drive root on Windows.
        boolean rootKnown = StreamSupport.stream(FileSystems.getDefault()
                                                            .getRootDirectories()
                                                            .spliterator(),
                                                 false)
                                         .anyMatch(r -> r.equals(root));

        if(!rootKnown)
        {
            setError("Selected file has invalid path", true);
            return false;
        }

        if(!Files.exists(root))
        {
            //Root directory does not exist
            setError("Selected file has invalid path", true);
            return false;
        }

        // A path naming an existing regular file is refused; the target must be a directory or not
        // exist yet.
        if(nextFile.exists() && !nextFile.isDirectory())
        {
            //Selected file is not a directory
            setError("Selected file is not a directory", true);
            return false;
        }

        File parent = nextFile.getParentFile();

        // Walks up from the immediate parent and stops before the root; ancestors that do not
        // exist pass.
        while(parent != null && !parent.toPath()
                                       .equals(root))
        {
            if(parent.exists() && !parent.isDirectory())
            {
                //Selected file ancestor is not a directory
                setError("Selected file ancestors must be directories", true);
                return false;
            }

            parent = parent.getParentFile();
        }

        // Reached only after every check passes, so a failed validation never overwrites the
        // previous selection.
        selectedFile = nextFile;

        // With truncate the field is rewritten from selectedFile; the listener is muted so the
        // possibly shortened text is not validated again and cannot replace selectedFile with the
        // shortened string.
        if(truncate)
        {
            enableListener.set(false);
            String filePath = selectedFile.getPath();

            int truncateLength = 100;

            // Paths over 100 characters are shown through Utilities.reducedFilePath; a
            // 120-character path is reduced, while an 80-character one is shown whole.
            if(filePath.length() > truncateLength)
            {
                String shortenedFilePath = Utilities.reducedFilePath(filePath, truncateLength);
                outputDirectoryField.setText(shortenedFilePath);
            }
            else
            {
                outputDirectoryField.setText(filePath);
            }

            enableListener.set(true);
        }

        return true;
    }

}
