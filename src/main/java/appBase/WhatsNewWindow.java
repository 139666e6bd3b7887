package appBase;

import application.Globals;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import properties.ConfigManager;

import utils.CommonFiles;

/**
 * Shows the What's New in QPS window.
 */
public class WhatsNewWindow {

	/**
	 * One window per application; its text is re-read from file on each show.
	 */
	private static WhatsNewWindow INSTANCE = null;

	protected Stage stage;
	protected Scene scene;
	protected BorderPane borderPane;
	protected TextFlow textFlow;
	protected Button closeButton;

	public static synchronized WhatsNewWindow getInstance() {
	    if (INSTANCE == null) {
	    		INSTANCE = new WhatsNewWindow();
	    }
	    return INSTANCE;
	}
	
	private WhatsNewWindow() {
		// Build the UI components.
		buildUI();
		// Set the default state of the UI components.
		initialise();
		// Set the listeners for the UI components.
		addListeners();
	}
	
	private void buildUI() {
		
		borderPane = new BorderPane();
		textFlow = new TextFlow();
		scene = new Scene(borderPane);
		closeButton = new Button("Close");
		
		final ButtonBar buttonBar = new ButtonBar();
		buttonBar.setPadding(new Insets(2.0, 10.0, 10.0, 0));
		buttonBar.getButtons().add(closeButton);
		
		borderPane.setCenter(textFlow);
		borderPane.setBottom(buttonBar);

		Insets insets = new Insets(10.0);
		BorderPane.setMargin(textFlow, insets);
		
		// Calculate the height of the window based on the height of the screen.
		Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
		double screenH = primaryScreenBounds.getHeight();
		// Height is 80% of the usable screen height and width three quarters of that, e.g. 1000 px
		// gives 800 by 600.
		double stageH = screenH * 0.8;
		double stageW = stageH * 0.75;
		
		// Make stage.
		stage = new Stage();

		stage.setTitle("What's New in Elsano Power Studio, Version " + AppVersion.getAppVersion());
		stage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("icons/QPS_16x16.png"))));
		stage.setScene(scene);
		stage.setWidth(stageW);
		stage.setHeight(stageH);
		stage.setResizable(true);
		stage.initOwner(Globals.primaryStage);
		JavaFXUtilities.centreStage(stage, stageW, stageH);
		// Kept above other windows, including the owner.
		stage.setAlwaysOnTop(true);
		
	}
	
	private void initialise() {}
	
	private void addListeners() {
		
		closeButton.setOnAction((t) -> {
			closeButton();
		});
		
		stage.setOnCloseRequest((we) -> {
			closeButton();
		});
		
	}
	
	private void closeButton() {
		hide();
		// Closing by button or window frame both mark the window as seen, so the notification is
		// not offered again.
		ConfigManager.getInstance().getAppConfigManager().setHasWhatsNewWindowBeenShown(true);
	}
	
	private void setWhatsNewText() {
		
		List<TextBlock> textSections = whatsNewTextSections();
		
		// On a read error the previous text is kept.
		if(textSections == null) return;
		
		textFlow.getChildren().clear();
		
		// Add the header and text for each section.
		for(TextBlock textBlock : textSections) {
			
			String header = textBlock.header;
			String text = textBlock.text;

			// Create and style the header text.
			Text headerText = new Text(header);
			headerText.setFont(Font.font("Helvetica", FontWeight.BOLD, 12));
			textFlow.getChildren().add(headerText);
			
			// Create the section text.
			Text sectionText = new Text(text);
			textFlow.getChildren().add(sectionText);
			
		}
		
	}
	
	/**
	 * Parses the whats-new.txt file and returns a List of TextBlock objects.
	 * 
	 * @return List<TextBlock> - The associated text sections.
	 */
	private List<TextBlock> whatsNewTextSections() {
		
		List<TextBlock> sections = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		// Starts at -1 so the first header makes it 0; text in the first section gets no bullet,
		// later non-empty lines do.
		int sectionCounter = -1;
		
		try {
			
			File file = new File(CommonFiles.getApplicationDirectoryFile(), "whats-new.txt");
			FileInputStream fStream = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(fStream));
			String line;
			
			while((line = br.readLine()) != null) {
				
				if(line.contains("***")) {
					
					sectionCounter++;
					
					if(sectionCounter > 0) {
						// Text collected since the previous header belongs to that section, stored
						// when the next header appears.
						sections.getLast().text = sb.toString();
						sb.setLength(0);
					}
					
					
					// Every "***" is removed, wherever it occurs in the line, and the rest becomes
					// the header.
					String header = line.replace("***", "");
					header = header.trim();
					sections.add(new TextBlock());
					sections.getLast().header = header;
					continue;
					
				}
				
				// Lines before the first header also get bullets, since the counter is -1 and not
				// 0.
				if((sectionCounter != 0) && (!line.isEmpty())) {
					char bulletChar = '\u2022';
					sb.append(bulletChar);
					sb.append(" ");
				}
				sb.append(line);
				sb.append("\n");
			}
			// Stores the last section's text; a file with no header line leaves the list empty and
			// getLast throws.
			sections.getLast().text = sb.toString();
			sb.setLength(0);
			// Streams are closed only on success; an IOException mid-read leaves them open.
			br.close();
			fStream.close();
			
			return sections;
			
		} catch(IOException exception) {
			return null;
		}
		
	}
	
	/**
	 * Displays the window. 
	 */
	private void show() {
		
		// Set the text before showing the stage.
		setWhatsNewText();
		
		// Position it on the owning window.
		Window owner = stage.getOwner();
		if (owner != null && owner.isShowing()) {
			stage.setX(owner.getX());
			stage.setY(owner.getY());
		}
		stage.centerOnScreen();
		stage.show();
		stage.toFront();
	}
	
	/**
	 * Hides the window.
	 */
	private void hide() {
		stage.hide();
	}
	
	/**
	 * Creates an instance of the window if needed and shows it.
	 */
	public static void showWindow() {
		getInstance().show();
	}
	
	/**
	 * If the 'What's New' window has not been
	 * shown before then a dialog informing the
	 * user of this is shown.
	 */
	public static void showWhatsNewNotification() {
		
		// Does nothing once the window has been marked as seen.
		if(ConfigManager.getInstance().getAppConfigManager().getHasWhatsNewWindowBeenShown()) return;
		
		Map<String, EventHandler<ActionEvent>> additionalButtonActions = new LinkedHashMap<>();
		additionalButtonActions.put("Open", (EventHandler<ActionEvent>) event -> {
			showWindow();
		});
		
		UserMessageDialog.show("What's New in QPS", "Read what's new in the latest version of QPS", "information", 
				additionalButtonActions, UserMessageDialog.DuplicateBehaviour.REPLACE, 
				UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW, UserMessageDialog.NotificationBehaviour.ACTIVE, () -> {
					// Dismissing the notice also marks the window as seen, even if it was never
					// opened.
					ConfigManager.getInstance().getAppConfigManager().setHasWhatsNewWindowBeenShown(true);
				});
		
	}
	
	/**
	 * Simple object to keep track of text and associated headers.
	 */
	private static class TextBlock {

		protected String header;
		protected String text;
		
		@Override
		public String toString() {
			return "TextBlock [header=" + header + ", text=" + text + "]";
		}
		
	}
	
}
