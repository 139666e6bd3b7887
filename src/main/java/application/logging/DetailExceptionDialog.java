/*
 * Opens a resizable, non-modal window that shows one log entry as text: either its message or the
 * details of its thrown exception. The constructor first builds the stage, owned by the log
 * viewer's stage, and then fills the text area according to the chosen detail. The Copy button
 * puts the entry's message on the system clipboard, whichever detail is shown. Close and the
 * window's close button both only hide the stage, so show can display the same window again.
 */
package application.logging;

import appBase.AboutDialog;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class DetailExceptionDialog {
	
	/**
	 * Chooses what initialise puts in the text area: the entry's message or its thrown exception
	 * details.
	 */
	enum DetailToDisplay {
		MESSAGE,
		THROWN,
	}
	
    private final LogEntriesTableRow logEntriesTableRow;
    private final LogViewerDialog logViewerDialog;

    private Stage stage;
    private TextArea textArea;
    
	private final DetailToDisplay detailToDisplay;
	
    public DetailExceptionDialog(LogEntriesTableRow logEntriesTableRow, LogViewerDialog logViewerDialog, DetailExceptionDialog.DetailToDisplay detailToDisplay) {
    	this.logEntriesTableRow = logEntriesTableRow;
    	this.logViewerDialog = logViewerDialog;
    	this.detailToDisplay = detailToDisplay;
    	buildUI();
    	initialise();
    }

	private void buildUI() {
		double prefW = 600;
        double prefH = 400;
        
        AnchorPane anchorPane = new AnchorPane();
        anchorPane.setPrefWidth(prefW);
        anchorPane.setPrefHeight(prefH);
        
        VBox vbox = new VBox();
        vbox.setPadding( new Insets(10, 10, 0, 10));
        vbox.setPrefWidth(prefW);
        vbox.setPrefHeight(prefH);
        // Binding the box to the pane's size makes the content follow the window when it is
        // resized, starting from 600 by 400.
        vbox.prefWidthProperty().bind(anchorPane.widthProperty());
        vbox.prefHeightProperty().bind(anchorPane.heightProperty());

        textArea = new TextArea();
        textArea.setWrapText(true);
        // Leaves 50 pixels under the text area for the 30-pixel button bar and its padding; for
        // example, a 400-pixel box gives a 350-pixel text area.
        textArea.prefHeightProperty().bind(vbox.heightProperty().subtract(50));

        ButtonBar buttonBar = new ButtonBar();
        buttonBar.setPrefWidth(prefW);
        buttonBar.setPrefHeight(30);
        buttonBar.setPadding(new Insets(10, 0, 10, 10));
        Button btnCopy = new Button("Copy");
        btnCopy.setOnAction(event -> copyToClipboard());
        Button btnClose = new Button("Close");
        btnClose.setOnAction(event -> hide());
        buttonBar.getButtons().addAll(btnCopy, btnClose);

        vbox.getChildren().add(textArea);
        vbox.getChildren().add(buttonBar);

        anchorPane.getChildren().add(vbox);
        
        Scene scene = new Scene(anchorPane);

        // Create and display our dialog
        stage = new Stage();
        stage.setTitle("Detailed Log Entry");
        // The icon is loaded as a resource relative to the AboutDialog instance's class;
        // requireNonNull throws if it is missing, so building the dialog fails.
        stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));
        stage.setScene(scene);
        // The owner has to be set before the stage is first shown; an owned stage stays above the
        // log viewer, and Modality.NONE keeps the viewer usable alongside it.
        stage.initOwner(logViewerDialog.stage);
        stage.initModality(Modality.NONE);
        stage.setResizable(true);
        stage.setOnCloseRequest(event -> hide());
    }
	
	private void initialise() {
		// Any value other than THROWN, including null, shows the message.
		if (detailToDisplay == DetailToDisplay.THROWN) {
			initialiseThrown();
		} else {
			initialiseMessage();
		}
	}
	
	private void initialiseThrown() {
		LogEntry logEntry = logEntriesTableRow.getLogEntry();
        LogEntryThrown logEntryThrown = logEntry.thrown;
        // An entry with no thrown exception leaves the text area empty.
        if (logEntryThrown == null) return;
        
        StringBuilder sb = new StringBuilder();
        sb.append("Message:");
        sb.append("\n");
        sb.append(logEntryThrown.message);
        sb.append("\n");
        sb.append("\n");
        sb.append("Name:");
        sb.append("\n");
        sb.append(logEntryThrown.name);
        sb.append("\n");
        sb.append("\n");
        sb.append("Stack Trace:");
        sb.append("\n");

        LogEntryExtendedStackTraceEntry[] stackTraceEntries = logEntryThrown.extendedStackTrace;
        // Each frame is written as a block of labelled lines followed by a blank line; the Class
        // line is left out when clazz is null, while the other null fields appear as the text
        // "null".
        for (LogEntryExtendedStackTraceEntry stackTraceEntry : stackTraceEntries) {
            String clazz = stackTraceEntry.clazz;
            String method = stackTraceEntry.method;
            String file = stackTraceEntry.file;
            long line = stackTraceEntry.line;
            boolean exact = stackTraceEntry.exact;
            String location = stackTraceEntry.location;
            String version = stackTraceEntry.version;
            if (clazz != null) {
                sb.append("Class: ");
                sb.append(clazz);
                sb.append("\n");
            }
            sb.append("Method: ");
            sb.append(method);
            sb.append("\n");
            sb.append("File: ");
            sb.append(file);
            sb.append("\n");
            sb.append("Line: ");
            // line is a long, so it is appended as its decimal digits, and exact as "true" or
            // "false".
            sb.append(line);
            sb.append("\n");
            sb.append("Exact: ");
            sb.append(exact);
            sb.append("\n");
            sb.append("Location: ");
            sb.append(location);
            sb.append("\n");
            sb.append("Version: ");
            sb.append(version);
            sb.append("\n");
            sb.append("\n");
        }
                
        String text = sb.toString();
        textArea.setText(text);
	}

	private void initialiseMessage() {
		LogEntry logEntry = logEntriesTableRow.getLogEntry();
        String logEntryMessage = logEntry.message;
        textArea.setText(logEntryMessage);
	}

	private void copyToClipboard() {
		// Copies the entry's message field rather than the text area's content, so the result is
		// the same in both modes.
		LogEntry logEntry = logEntriesTableRow.getLogEntry();
        String logEntryMessage = logEntry.message;
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(logEntryMessage);
        clipboard.setContent(content);    
	}
	
    public void hide() {
        stage.hide();
    }

    public void show() {
        // Calling show again after hide reuses the same stage and its text.
        stage.show();
    }
}
