/*
 * Saves a recording from a source to a destination directory behind a small modal progress window.
 * startSave() shows the window, starts a progress task on one thread and runs
 * DataStorageCompressor on another; when compression ends, RunSaver hands the result to postSave()
 * on the JavaFX thread. postSave() hides the window and either shows the error or marks the saved
 * copy's QPS state as PERSIST and then saves the loop recording when loop recording is enabled.
 */
package archive;

import appBase.AboutDialog;

import application.Globals;
import application.QPSFile;
import application.qpsMain;

import archive.dsconverter.DataStorageCompressor;
import archive.dsconverter.ProgressBarTask;
import archive.dsconverter.SingleRecProgressBarTask;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.Range;

import dataSource.LoopRecordingManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class SaveRecordingDialog
{
	private Stage stage;
	protected ProgressBar progressBar;
	private Button cancelButton;

	/**
	 * Used both as the pane's preferred size and for centring the stage over the primary window.
	 */
	private final double dialogW = 225;
	private final double dialogH = 65;

	protected String srcRecDir;
	protected String dstRecDir;
	protected boolean allRecords;
	protected Range recordRange;

	protected String errorMsg;



	/**
	 * Saves every record: allRecords is true and the range is null.
	 */
	public SaveRecordingDialog(String srcRecDir, String dstRecDir)
	{
		this(srcRecDir, dstRecDir, true, null);
	}



	/**
	 * The stage is built here, and JavaFX requires a Stage to be created on its application
	 * thread, so this constructor must be called there.
	 */
	public SaveRecordingDialog(String srcRecDir, String dstRecDir, boolean allRecords, Range recordRange)
	{
		this.srcRecDir = srcRecDir;
		this.dstRecDir = dstRecDir;
		this.allRecords = allRecords;
		this.recordRange = recordRange;
		buildUI();
		initialise();
	}



	private void buildUI()
	{
		BorderPane pane = new BorderPane();
		pane.setPrefWidth(dialogW);
		pane.setPrefHeight(dialogH);

		VBox container = new VBox();
		container.setPadding(new Insets(10));

		AnchorPane.setTopAnchor(container, 0.0);
		AnchorPane.setBottomAnchor(container, 0.0);
		AnchorPane.setRightAnchor(container, 0.0);
		AnchorPane.setLeftAnchor(container, 0.0);


		progressBar = new ProgressBar(0);
		progressBar.setPadding(new Insets(5,0,0,0));
		progressBar.setPrefWidth(205);


		ButtonBar buttonBar = new ButtonBar();
		buttonBar.setPadding(new Insets(10, 10, 0, 0));
		buttonBar.setPrefHeight(50);
		buttonBar.setMaxHeight(50);
		cancelButton = new Button("Cancel");
		cancelButton.setOnAction(event -> cancel());
		buttonBar.getButtons().add(cancelButton);


		container.getChildren().add(progressBar);


		pane.setCenter(container);


		Scene scene = new Scene(pane);
		scene.getStylesheets().add(Objects.requireNonNull(AboutDialog.class.getResource("AppStyleSheet.css")).toExternalForm());
		scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("application.css")).toExternalForm());
		scene.getStylesheets().add(Objects.requireNonNull(qpsMain.class.getResource("ChartWindow.css")).toExternalForm());

		stage = new Stage();
		stage.getIcons().addAll(Globals.applicationIcons);
		stage.setTitle("Saving Recording");
		stage.setScene(scene);
		stage.initOwner(Globals.primaryStage);
		stage.setResizable(false);
		stage.initModality(Modality.APPLICATION_MODAL);


		// Each time the stage is shown, show() is called to centre it over the primary window.
		stage.setOnShown(event -> show());


		// Consuming the close request keeps the window open when the user tries to close it;
		// hide(), called from postSave(), takes it down.
		stage.setOnCloseRequest(event -> {
			event.consume();
		});


	}



	private void initialise()
	{
		progressBar.setProgress(0);
	}



	private void cancel()
	{
	}



	public void hide()
	{
		stage.hide();
	}



	public void show()
	{
		stage.show();

		Scene parentScene = Globals.primaryStage.getScene();
		JavaFXUtilities.centreStage(stage, this.dialogW, this.dialogH, parentScene);
	}



	public void startSave()
	{
		this.show();

		// Progress display and compression run on separate threads, and the same task object is
		// passed to the compressor.
		ProgressBarTask progressTask = new SingleRecProgressBarTask(progressBar);
		new Thread(progressTask).start();

		DataStorageCompressor save = new DataStorageCompressor(srcRecDir, dstRecDir, allRecords, recordRange, progressTask);
		new Thread(new RunSaver(save)).start();
	}






	/**
	 * Called on the JavaFX thread through RunSaver. On failure errorMsg holds the compressor's
	 * message, which the worker set before this call was queued.
	 */
	public void postSave(boolean saveOK)
	{
		this.hide();

		if(!saveOK)
		{
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setHeaderText("Error Saving Recording");
			String userMsg = "An error occurred saving the recording.\n Error: " + this.errorMsg;
			alert.setContentText(userMsg);

			alert.showAndWait();

			return;
		}


		// It's a success so mark the recording's state as PERSIST in the QPS file
		File qpsFile = QPSFile.qpsFile(dstRecDir);

		// Update
		Map<String, String> values = QPSFile.read(qpsFile);
		// Map.replace changes State only when that key is already in the file; otherwise the
		// values are written back unchanged.
		values.replace("State", "PERSIST");
		QPSFile.update(qpsFile, values);


		saveLoopRecording();
	}



	/**
	 * Does nothing unless loop recording is enabled; an IOException from the save is rethrown
	 * unchecked, on the JavaFX thread since postSave() runs there.
	 */
	private void saveLoopRecording() {
		if (!LoopRecordingManager.getInstance().isEnabled()) {
			return;
		}

		try {
			LoopRecordingManager.getInstance().save(new File(dstRecDir));
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
	}





	class RunSaver implements Runnable
	{
		private final DataStorageCompressor save;


		public RunSaver(DataStorageCompressor save)
		{
			this.save = save;
		}

		@Override
		public void run()
		{
			// errorMsg is set before postSave() is queued, so the failure message is in place when
			// the dialog reports it.
			boolean ok = save.compress();
			if(!ok)
			{
				errorMsg = save.getErrorMsg();
			}

			JavaFXUtilities.runOnFxThread(() -> postSave(ok));
		}
	}

}
