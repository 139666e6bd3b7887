package breaker.view;

import appBase.AboutDialog;

import application.Globals;
import application.qpsMain;

import breaker.controller.BreakerController;
import breaker.view.hotswap.HotSwapPatternsUI;
import breaker.view.hotswap.PatternEditor;
import breaker.view.signals.SignalAssignmentUI;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Builds one non-modal window holding the signal assignment, hot swap and pattern editor tabs; the
 * window is hidden on close and reused, and shutdown ends it for good.
 */
public class BreakerControlsWindow {
	private static final Logger LOGGER = Logger.getLogger(BreakerControlsWindow.class.getName());

	/**
	 * These names are accepted by show to pick the tab brought to the front; any other string
	 * falls back to signal assignment.
	 */
	public static final String HOT_SWAP_PATTERNS_TAB = "hotSwapPatternsTab";
	public static final String PATTERN_EDITOR_TAB = "patternEditorTab";
	public static final String SIGNAL_ASSIGNMENT_TAB = "signalAssignmentTab";

	private final Stage stage;
	private final BreakerControlsWindowLayout layout;

	private final BreakerController breakerController;

	private PatternEditor patternEditor;
	private HotSwapPatternsUI hotSwapPatternsUI;
	private SignalAssignmentUI signalAssignmentUI;

	public BreakerControlsWindow(BreakerController breakerController, Stage owner) {
		this.breakerController = breakerController;
		// load layout
		URL url = BreakerControlsWindow.class.getResource("/breaker/view/BreakerControlsWindowLayout.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader();
		// FXMLLoader may resolve controller and builder classes through its default class loader,
		// so this class's loader is supplied when none is set.
		if (fxmlLoader.getDefaultClassLoader() == null) {
			fxmlLoader.setDefaultClassLoader(this.getClass().getClassLoader());
		}
		fxmlLoader.setLocation(url);
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
		Scene scene;
		AnchorPane pane;
		try {
			// The loader's location is set and the URL's stream is also passed to load; the FXML
			// root must be an AnchorPane.
			pane = fxmlLoader.load(url.openStream());
			scene = new Scene(pane);
			scene.getStylesheets().add(AboutDialog.class.getResource("AppStyleSheet.css").toExternalForm());
			scene.getStylesheets().add(qpsMain.class.getResource("application.css").toExternalForm());
			scene.getStylesheets().add(qpsMain.class.getResource("ChartWindow.css").toExternalForm());
			stage = new Stage();
			stage.getIcons().addAll(Globals.applicationIcons);
			stage.setTitle("Breaker Signals / Sources");
			stage.setScene(scene);
			stage.initOwner(owner);
			stage.initModality(Modality.NONE);
			stage.setWidth(750);
			stage.setHeight(750);
			// The controller exists only after load, so the layout fields must not be read before
			// this point.
			layout = fxmlLoader.getController();
		} catch (IOException e) {
			LOGGER.severe("Failed to get layout for BreakerControls");
			// The IOException is not chained, so only the logged message says what failed; stage
			// and layout are final and must be set on every path that leaves the constructor.
			throw new IllegalStateException("Could not create Breaker Controls window");
		}

        //hide when close button pressed.
		stage.setOnCloseRequest(event -> BreakerControlsWindow.this.close());

		// The tab stylesheet is added to the TabPane itself, so it applies to the tabs and their
		// content only.
		String stylesheet = this.getClass().getResource("/application/chartWindow/tabPanes/tabstyles.css").toExternalForm();
		layout.breakerTabs.getStylesheets().add(stylesheet);

		pane.setBorder(new Border(new BorderStroke(Color.WHITE, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.DEFAULT_WIDTHS)));

		// the first tab - signal assignment
		addSignalAssignmentTab();
        // the 2nd tab - hotSwap Patterns
		addHotSwapPatternsTab();
        // the 3rd tab - pattern editor
		addPatterEditorTab();
	}

	/**
	 * The tab builders read layout fields, so they must run after the FXML load has completed.
	 */
	private void addSignalAssignmentTab() {
		signalAssignmentUI = new SignalAssignmentUI(breakerController);
		layout.signalAssignmentTab.setContent(signalAssignmentUI.getPane());
	}

	/**
	 * The pattern editor's listener calls hotSwapPatternsUI, so this tab must be built before
	 * addPatterEditorTab runs.
	 */
	private void addHotSwapPatternsTab() {
		hotSwapPatternsUI = new HotSwapPatternsUI(breakerController);
		//fill in pane and scrollpane
		layout.hotSwapScroll.setContent(hotSwapPatternsUI.getNode());
		//listen for changes to tab selection, tell hotSwapPatternsUI whether its tab is the selected one
		layout.breakerTabs.getSelectionModel().selectedItemProperty().addListener((observable, oldTab, newTab) -> hotSwapPatternsUI.toggleTabSelected(newTab == layout.hotSwapPatternsTab));
	}

	/**
	 * Gives the editor the controller's shared user pattern list, so edits made here are seen
	 * through the same list elsewhere.
	 */
	private void addPatterEditorTab() {
		patternEditor = new PatternEditor(breakerController.getSharedUserPatternList(), breakerController);
		// add editor to pane
		layout.patternScroll.setContent(patternEditor.getPane());
		// if patterns are changed in editor update hot swap panel
		patternEditor.addPatternChangeListener(temp -> hotSwapPatternsUI.refresh());
	}

	/**
	 * visibleTab is switched on directly, so a null value throws NullPointerException; unknown
	 * names select the signal assignment tab.
	 */
	public void show(String visibleTab) {
		// position & show the window
		Window owner = stage.getOwner();
		// Moves the window onto the owner's position first, which keeps centerOnScreen on the same
		// screen as the owner.
		if (owner != null && owner.isShowing()) {
			stage.setX(owner.getX());
			stage.setY(owner.getY());
		}
		stage.centerOnScreen();
		stage.show();
		stage.toFront();

		// do any refresh related tasks
		signalAssignmentUI.refresh();
		// Refreshes run on every show, because the hidden window keeps stale data between
		// openings.
		patternEditor.refreshAll();

		//NOTE: if more tabs are added, may want to pass a Tab object directly from show method
		Tab selectTab;
		switch(visibleTab) {
			case HOT_SWAP_PATTERNS_TAB: selectTab = layout.hotSwapPatternsTab; break;
			case PATTERN_EDITOR_TAB: selectTab = layout.patternEditorTab; break;
			case SIGNAL_ASSIGNMENT_TAB: selectTab = layout.signalAssignmentTab; break;
			default: selectTab = layout.signalAssignmentTab;
		}
		// Selecting a tab fires the selection listener, which tells hotSwapPatternsUI whether its
		// tab is the chosen one.
		layout.breakerTabs.getSelectionModel().select(selectTab);

        // complete initial screen setup for hotSwapPatterns, after stage.show
        hotSwapPatternsUI.toggleStageShown(true, stage);

	}

	/**
	 * Closing only hides the stage; it stays reusable, and the hot swap panel is told it is no
	 * longer shown.
	 */
	public void close() {
		stage.close();
        hotSwapPatternsUI.toggleStageShown(false, stage);
	}

	/**
	 * Ends the hot swap panel before the stage closes; the window is not meant to be shown again
	 * after this.
	 */
	public void shutdown() {
		hotSwapPatternsUI.shutdown();
		stage.close();
	}
}
