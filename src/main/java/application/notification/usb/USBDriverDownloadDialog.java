/*
 * Shows a non-modal window where the user ticks any of four driver archives, picks a local folder
 * and downloads the ticked archives into it. show() builds the stage from FXML and then wires the
 * listeners, so it must run before any button can work. download() fills the shared urls and files
 * lists in step with each other and starts two threads. A ProgressTask polls SingleHttpFetch's
 * percentage into the progress bar, while a DownloadFiles runnable fetches the files and then, on
 * the FX thread, stops the poller and reports the result. Cancel stops both threads, hides the
 * window and deletes whatever exists at the target paths.
 */
package application.notification.usb;

import application.Globals;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.jfxutils.SingleHttpFetch;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import properties.ConfigManager;

public class USBDriverDownloadDialog
{
	/**
	 * Set by the folder chooser; it becomes null when the chooser is dismissed, and the text field
	 * is then cleared to match.
	 */
	private File selectedDirectory;
	private Stage stage;
	private USBDriverDownloadDialogController controller;
	private Task<Void> progressTask;
	/**
	 * urls and files are parallel: the address at index i is fetched into the file at index i.
	 * download() clears and refills both, and DownloadFiles and cancel() use these same list
	 * objects.
	 */
	private List<String> urls;
	private List<File> files;
	
	private final String win10 =  "https://downloads.example/wp-content/uploads/2019/07/Torridon_USB_Driver_Win_10_v1.0.5.zip";
	private final String win7 =  "https://downloads.example/wp-content/uploads/2019/07/Torridon_USB_Driver_Win_XP_Win_7.zip";
	private final String chinese =  "https://downloads.example/wp-content/uploads/2019/07/Win7-Driver-Chinese-Sept17.zip";
	private final String legacy =  "https://downloads.example/wp-content/uploads/2019/07/Legacy_Torridon_Driver.zip";
	
	public USBDriverDownloadDialog()
	{
		urls = new ArrayList<>();
		files = new ArrayList<>();
	}
	
	private void initialise()
	{
		URL url = getClass().getResource("USBDriverDownloadDialog.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader(url);
		// A default class loader is set only when none exists, so that the FXML can resolve its
		// controller class through this class's loader.
		if (FXMLLoader.getDefaultClassLoader() == null)
		{
			FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
		}

		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		try
		{
			AnchorPane root = (AnchorPane) fxmlLoader.load();
			Scene scene = new Scene(root);
			stage = new Stage();
			stage.getIcons().addAll(Globals.applicationIcons);
			stage.setTitle("Download USB Drivers for Windows");
			stage.setScene(scene);
			stage.initOwner(Globals.primaryStage);
			stage.setResizable(false);
			stage.initModality(Modality.NONE);

			// Closing the window only hides it.
			stage.setOnCloseRequest(new EventHandler<WindowEvent>()
			{
				@Override
				public void handle(WindowEvent event)
				{
					hide();
				}
			});
			
		}
		catch (IOException exception)
		{
			// On a load failure the trace is printed and none of the controller setup below runs.
			exception.printStackTrace();
			return;
		}
		
		controller = fxmlLoader.getController();
		controller.textArea.setText(textAreaText());
		controller.textArea.setWrapText(true);
		
		// Both buttons start disabled; selecionChanged enables Download, and download() enables
		// Cancel.
		controller.downloadButton.setDisable(true);
		controller.cancelButton.setDisable(true);
		
		controller.feedbackLabel.setText("");
		controller.feedbackLabel.setVisible(false);
		controller.progressBar.setProgress(0.0);
	}
	
	// Polls the download percentage until the download is (nearly) complete
	class ProgressTask extends Task<Void>
	{
		public ProgressTask(){}
		
		/**
		 * Reads the percentage every 123 ms and reports it out of 100, so the bound bar receives
		 * 0.0 to 1.0; for example, 45.0 becomes 0.45. The loop ends once the value reaches 99.0,
		 * or when cancel() interrupts the sleep with an InterruptedException.
		 */
		@Override
		protected Void call() throws Exception
		{
			boolean iterate = true;
			
			while(iterate)
			{
				Thread.sleep(123);
				
				double loadPercentageComplete = 0.0;
				loadPercentageComplete = SingleHttpFetch.getPercentageDownloaded().get();
				
				updateProgress(loadPercentageComplete, 100.0);
				if(loadPercentageComplete >= 99.0)
				{
					iterate = false;
				}
			}
			
			return null;
		}
	}
	
	private void addListeners()
	{
		// Every checkbox change and every folder choice re-evaluates whether Download may be
		// enabled.
		controller.win81011CB.selectedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
			{
				selecionChanged();
			}
		});
		
		controller.winxp7CB.selectedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
			{
				selecionChanged();
			}
		});
		
		controller.chineseLangCB.selectedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
			{
				selecionChanged();
			}
		});
		
		controller.legacyCB.selectedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
			{
				selecionChanged();
			}
		});
		
		controller.localDirButton.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				DirectoryChooser directoryChooser = new DirectoryChooser();
				selectedDirectory = directoryChooser.showDialog(stage);
				
				if(selectedDirectory == null)
				{
					controller.localDirTextfield.setText("");
				}
				else
				{
					controller.localDirTextfield.setText(selectedDirectory.getAbsolutePath());
				}
				
				selecionChanged();
			}
		});
		
		controller.dontShowButton.setOnAction(event -> dontShowAgain());
		
		controller.downloadButton.setOnAction(event -> download());
		
		controller.closeButton.setOnAction(event -> close());
		
		controller.cancelButton.setOnAction(event -> cancel());
	}
	
	/**
	 * Download is enabled only when at least one box is ticked and the folder text field is
	 * non-empty; for example, a ticked box with an empty field keeps it disabled.
	 */
	private void selecionChanged()
	{
		boolean iswin81011CB = controller.win81011CB.isSelected();
		boolean iswinxp7CB = controller.winxp7CB.isSelected();
		boolean ischineseLangCB = controller.chineseLangCB.isSelected();
		boolean islegacyCB = controller.legacyCB.isSelected();
		
		boolean isLocalDir = false;
		String localDir = controller.localDirTextfield.getText();
		if(!(localDir.isEmpty()))
		{
			isLocalDir = true;
		}
		
		boolean downloadDisabled = true;
		
		if(iswin81011CB 
				||
		   iswinxp7CB
		   		||
		   ischineseLangCB
			   	||
		   islegacyCB)
		{
			downloadDisabled = false;
		}
		
		if(!isLocalDir)
		{
			downloadDisabled = true;
		}
		
		controller.downloadButton.setDisable(downloadDisabled);
	}
	
	private void dontShowAgain()
	{
		// Persists the user's choice not to be prompted again, then hides the window.
		ConfigManager.getInstance().getUserConfigManager().setShowUSBDevicesCheck(false);
		hide();
	}

	private void download()
	{
		urls.clear();
		files.clear();
		
		// Target paths are built for all four archives from the chosen folder plus the last path
		// segment of each address, but only the ticked ones are queued. This requires
		// selectedDirectory to be set.
		File f = new File(win10);
		String zipFilename = f.getName();
	    File win10DirectoryFile = new File(selectedDirectory.getAbsolutePath() + File.separator + zipFilename);
	    
	    f = new File(win7);
		zipFilename = f.getName();
	    File win7DirectoryFile = new File(selectedDirectory.getAbsolutePath() + File.separator + zipFilename);
	 
	    f = new File(chinese);
		zipFilename = f.getName();
	    File chineseDirectoryFile = new File(selectedDirectory.getAbsolutePath() + File.separator + zipFilename);
	    		
	    f = new File(legacy);
		zipFilename = f.getName();
	    File legacyDirectoryFile = new File(selectedDirectory.getAbsolutePath() + File.separator + zipFilename);
	    
	    // Adding the file and the address in the same branch keeps both lists aligned by index, in
	    // checkbox order.
	    if(controller.win81011CB.isSelected())
	    {
	    	 files.add(win10DirectoryFile);
	    	 urls.add(win10);
	    }
	    
	    if(controller.winxp7CB.isSelected())
	    {
	    	 files.add(win7DirectoryFile);
	    	 urls.add(win7);
	    }
	   
	    if(controller.chineseLangCB.isSelected())
	    {
	    	files.add(chineseDirectoryFile);
	    	urls.add(chinese);
	    }
	    
	    if(controller.legacyCB.isSelected())
	    {
	    	files.add(legacyDirectoryFile);
	    	urls.add(legacy);
	    }
		    
	    List<File> alreadyDownloaded = new ArrayList<>();
	    
	    for(int i = 0; i < files.size(); i++)
	    {
	    	File file = files.get(i);
	    	if(file.exists())
	    	{
	    		alreadyDownloaded.add(file);
	    	}
	    }
	    
	    // Existing targets are listed in a single confirmation. Yes deletes them before
	    // downloading, and No returns without starting anything.
	    if(!(alreadyDownloaded.isEmpty()))
	    {
	    	String contextText = "The following selected files already exist in the chosen directory. Replace?\n";
	    	for(int i = 0; i < alreadyDownloaded.size(); i++ )
	    	{
	    		String fileName = alreadyDownloaded.get(i).getName();
	    		contextText += "\n" + fileName;
	    	}
	    	
	    	Alert alert = new Alert(Alert.AlertType.CONFIRMATION, contextText, 
	    		    ButtonType.YES, ButtonType.NO);
	    
	    	alert.setTitle("USB Driver Files");
	    	alert.setHeaderText("Replace existing files?");
	    	alert.initOwner(stage);
	    	
	    	((Stage) alert.getDialogPane().getScene().getWindow()).setAlwaysOnTop(true);
		    Optional<ButtonType> result = alert.showAndWait();
		    if (result.get() == ButtonType.YES)
		    {
		    	for(int i = 0; i < alreadyDownloaded.size(); i++)
		    	{
			    	File file = alreadyDownloaded.get(i);
		    		file.delete();
		    	}
		    }
		    
		    if (result.get() == ButtonType.NO)
		    {
		    	return;
		    }
	    }
	    
	    // Cancel becomes available and Download is locked while the fetch runs; DownloadFiles
	    // restores both when the fetch returns.
	    controller.feedbackLabel.setVisible(false);
		controller.cancelButton.setDisable(false);
		controller.downloadButton.setDisable(true);
	    
		progressTask = new ProgressTask();
		// The bar is bound before the poller starts so that each updateProgress reaches it. The
		// binding must be removed before progress is set directly.
		controller.progressBar.progressProperty().bind(progressTask.progressProperty());
		Thread thread1 = new Thread(progressTask);
		thread1.start();
		
		// The fetch runs on its own thread so the FX thread stays responsive.
		DownloadFiles downloadFiles = new DownloadFiles(urls, files);
		Thread thread2 = new Thread(downloadFiles);
		thread2.start();
	}
	
	class DownloadFiles implements Runnable
	{
		private List<String> urls;
		private List<File> files;
		
		public DownloadFiles(List<String> urls, List<File> files)
		{
			this.urls = urls;
			this.files = files;
		}
		
		@Override
		public void run()
		{
			// Blocks for the whole fetch, then switches to the FX thread because controls may only
			// be changed there. The label says "file" or "files" by list size, so two ticked boxes
			// give "files", and it is green on success and red otherwise.
			boolean downloadOK;
	    	downloadOK = SingleHttpFetch.fetchFiles(urls, files);
	    	
	    	JavaFXUtilities.runOnFxThread(() ->
	    	{
	    		progressTask.cancel();
	    		controller.progressBar.progressProperty().unbind();
	    		controller.progressBar.setProgress(100.0);
	    		
	    		String file_or_files = "file";
	    		if(files.size() > 1)
	    		{
	    			file_or_files = "files";
	    		}
	    		
	    		if(downloadOK)
	    		{
	    			controller.feedbackLabel.setText("USB driver .zip " + file_or_files + " successfully downloaded");
			    	controller.feedbackLabel.setTextFill(Color.GREEN);
	    		}
	    		else
	    		{
	    			controller.feedbackLabel.setText("USB driver .zip " + file_or_files + " unsuccessfully downloaded");
			    	controller.feedbackLabel.setTextFill(Color.RED);
	    		}
	    		
	    		controller.feedbackLabel.setVisible(true);
	    		
	    		controller.cancelButton.setDisable(true);
				controller.downloadButton.setDisable(false);
	    	});
 		}
	}
		
	private void close()
	{
		hide();
	}
	
	private void cancel()
	{
		// Stops the fetch and the poller, hides the window, then deletes every target path that
		// exists, printing any failed delete.
		SingleHttpFetch.cancelDownload();
		progressTask.cancel();
		hide();
		
		for(int i = 0; i < files.size(); i++)
		{
			File file = files.get(i);
			if(file.exists())
			{
				try
				{
					Files.delete(file.toPath());
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds the fixed description shown in the text area, with one titled paragraph for each
	 * checkbox choice.
	 */
	private String textAreaText()
	{
		//@formatter:off
		
		StringBuilder sb = new StringBuilder();

		//@formatter:on

		sb.append("- Windows 8 / 10 / 11 - \n");
		sb.append("Signed USB driver for use with all standard Torridon products. Supports Windows 8, 10, 11 and Windows server. This driver is required for all USB connected applications: QPS, QIS, TestMonkey, Torridon Updater, Torridon Terminal and Python automation v1.0.5 is now language neutral and will install on non English PCs.");
		sb.append("\n");
		sb.append("\n");
		sb.append("- Windows XP / 7 -\n");
		sb.append("Windows XP/7 USB driver for all standard Torridon products. This driver is required for TestMonkey, Torridon Updater and Torridon Terminal.");
		sb.append("\n");
		sb.append("\n");
		sb.append("- Chinese Language Compatible -\n");
		sb.append("Windows USB driver, for use with all standard Torridon products. This is a version of the driver, with language neutral and Chinese language options to allow for install on non-English PCs This driver is required for TestMonkey, Torridon Updater and Torridon Terminal.");
		sb.append("\n");
		sb.append("\n");
		sb.append("- Legacy - \n");
		sb.append("Windows USB driver for use with all standard Torridon products. This is a legacy version of the driver, which should only be used if you have a problem with the standard Win 7 or Win 8/10 driver. This driver is required for TestMonkey, Torridon Updater and Torridon Terminal.\n");
	
		//@formatter:off
		return sb.toString();
	}
	
	/**
	 * Each call builds a fresh stage and controller and wires them before showing the window.
	 */
	public void show()
	{
		initialise();
		addListeners();
		stage.show();
		stage.toFront();
	}

	public void hide()
	{
		stage.hide();
	}
}
