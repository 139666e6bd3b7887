/*
 * Captures parts of the chart window, or the screen, as images and saves them as PNG or JPG files.
 * Each public capture method builds a WritableImage in one of three ways: by snapshotting a layout
 * node, by grabbing screen pixels with a Robot, or by placing the channels key to the right of
 * another image. It then passes the image to writeSnapshotImage, which picks the target file
 * through selectedFile and encodes it. A kind stored by setSelection drives
 * takeSnapshotFromSelection, while the three-argument takeSnapshot maps words such as chart,
 * timeline and key onto the same capture methods.
 */
package application;

import chart2d.FXChart2d;

import application.chartWindow.tabPanes.base.TabManager;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.Utilities;

import eventCanvas.EcnDragNavigation;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.SplitPane;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.robot.Robot;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

@SuppressWarnings("restriction")
public final class Snapshot {
	private static final Logger LOGGER = LoggerFactory.getLogger(Snapshot.class); // this is set to use the class name where the logger is involved

	/**
	 * Source of every pane, canvas and tab manager captured here; it is also told through
	 * setWantSnapshot whether a capture kind is currently chosen.
	 */
	private final ChartWindowController chartWindowController;
	/**
	 * Capture kind chosen in the popup; null means none is chosen, which takeSnapshotFromSelection
	 * treats as chart, timeline and key.
	 */
	private SnapshotSelection snapshotSelection;

	/**
	 * Capture kinds in the order the popup lists them; each label is both the shown text and the
	 * key SnapshotPopup matches back to a constant, so labels must stay distinct.
	 */
	public enum SnapshotSelection {
		ENTIRE_SCREEN("Entire Screen"),
		AS_DISPLAYED("As Displayed"),
		CHART_TIMELINE_KEY("Chart+Timeline+Key"),
		CHART("Chart"),
		CHART_KEY("Chart+Key"),
		CHART_TIMELINE("Chart+Timeline"),
		TIMELINE("Timeline");
		
		private final String selection;
		
	    SnapshotSelection(String selection) {
			this.selection = selection;
		}
	    
	    public String geSelection() {
			return selection;
		}
	}

	/**
	 * Starts with no selection, so a capture requested before setSelection falls to the combined
	 * chart, timeline and key image.
	 */
	public Snapshot(ChartWindowController chartWindowController) {
		this.chartWindowController = chartWindowController;
		snapshotSelection = null;
	}

	/**
	 * Captures the pane at its current laid-out size and writes it, asking for a file first when
	 * userFileName is true.
	 */
	private void takeSnapshot(Pane snapNode, String fullArchivePath, boolean userFileName) {
		WritableImage image = snapshotImage(snapNode);
		writeSnapshotImage(image, fullArchivePath, userFileName);
	}

	private void takeSnapshot(SplitPane snapNode, String fullArchivePath, boolean userFileName) {
		WritableImage image = snapshotImage(snapNode);
		writeSnapshotImage(image, fullArchivePath, userFileName);
	}

	/**
	 * Sizes the image by truncating the pane's width and height to whole pixels, e.g. 640.7 by
	 * 480.2 gives 640 by 480, then renders the pane into it.
	 */
	private WritableImage snapshotImage(Pane snapNode) {
		int w = (int) snapNode.getWidth();
		int h = (int) snapNode.getHeight();
		WritableImage image = new WritableImage(w, h);
		snapNode.snapshot(new SnapshotParameters(), image);
		return image;
	}

	private WritableImage snapshotImage(SplitPane snapNode) {
		int w = (int) snapNode.getWidth();
		int h = (int) snapNode.getHeight();
		WritableImage image = new WritableImage(w, h);
		snapNode.snapshot(new SnapshotParameters(), image);
		return image;
	}

	/**
	 * Resolves where the image goes. With userFileName it shows a save dialog opened in
	 * fullArchivePath with a timestamped default name, and returns null on cancel. Otherwise
	 * fullArchivePath is used as a file if it has an extension, or as a directory that gets a
	 * timestamped name.
	 */
	private File selectedFile(String fullArchivePath, boolean userFileName) {
		// The millisecond timestamp keeps names from repeated snapshots apart; the name becomes
		// chartSnapShot followed by year through milliseconds joined by underscores.
		String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(new Date());
		List<String> validExtensions = List.of("jpg", "png");
		// The configured format is used for the default name, the preselected filter and as the
		// fallback extension.
		String defaultImageFormat = ConfigManager.getInstance().getUserConfigManager() //
				.getImageFormatStr();
		
		File selectedFile;
		File defaultDir = new File(fullArchivePath);
		String initialFileName = "chartSnapShot" + timeStamp + "." + defaultImageFormat;

		if(userFileName) {
			FileChooser fileChooser = new FileChooser();
		 	fileChooser.setTitle("Save Snapshot As...");
		 	fileChooser.setInitialDirectory(defaultDir);
		 	fileChooser.setInitialFileName(initialFileName);
		 	
			for (String validExtension : validExtensions) {
				FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(
					validExtension.toUpperCase() + " Image Files",
					"*." + validExtension);
				fileChooser.getExtensionFilters().add(filter);
				// Preselects the filter matching the configured format, ignoring case; if that
				// format is neither jpg nor png, no filter is preselected.
				if(validExtension.equalsIgnoreCase(defaultImageFormat)) {
					fileChooser.setSelectedExtensionFilter(filter);
				}
			}
			// Blocks until the dialog closes; the dialog is owned by the primary stage.
			selectedFile = fileChooser.showSaveDialog(Globals.primaryStage);
			if (selectedFile == null) {
				return null;
			}
			
			// Takes the extension from the chosen filter, e.g. *.png gives png, and falls back to
			// the configured format when no filter is selected.
			String selectedFilter;
			if(fileChooser.getSelectedExtensionFilter() != null) {
				selectedFilter = fileChooser.getSelectedExtensionFilter() //
					.getExtensions().getFirst().replace("*.", "");
			} else {
				selectedFilter = defaultImageFormat;
			}
			
			// A name with no extension, or with one other than jpg or png, gets the selected
			// filter's extension appended, e.g. report becomes report.png when the PNG filter is
			// chosen.
			final var selectedExtension = Utilities.extension(selectedFile.getAbsolutePath());
			if(selectedExtension.isEmpty() ||
				!validExtensions.contains(selectedExtension.get().toLowerCase())) {
				
				selectedFile = new File(selectedFile.getAbsolutePath() +
					"." + selectedFilter);
			}
		} else {
			// Without a dialog, a path that carries an extension is used as given for the target
			// file.
			Optional<String> ext = Utilities.extension(fullArchivePath);
			if(ext.isPresent()) {
				selectedFile = new File(fullArchivePath);
			} else {
				selectedFile = new File(fullArchivePath +
					File.separator + "chartSnapShot" +
					timeStamp + "." + defaultImageFormat);
			}
		}
		return selectedFile;
	}
	
	/**
	 * Returns without writing when the dialog is cancelled.
	 */
	private void writeSnapshotImage(WritableImage image, String fullArchivePath, boolean userFileName) {		
		File selectedFile = selectedFile(fullArchivePath, userFileName);
		if (selectedFile == null) {
			return;
		}
		
		writeSnapshotImage(image, selectedFile);
	}
	
	/**
	 * The encoding format comes from the target file's extension, falling back to the configured
	 * format; IO failures are logged rather than thrown to the caller.
	 */
	private void writeSnapshotImage(WritableImage image, File selectedFile) {
		try {
			String defaultImageFormat = ConfigManager.getInstance().getUserConfigManager().getImageFormatStr();
			String imageFormatStr = Utilities.extension(selectedFile.getAbsolutePath()) //
				.orElse(defaultImageFormat);
			
			// PNG keeps the alpha channel, so the converted image is written directly.
			if(imageFormatStr.equalsIgnoreCase("png")) {		
				ImageIO.write(SwingFXUtils.fromFXImage(image, null), imageFormatStr, selectedFile);
			} else {
				// this is needed for the jpg image format
				BufferedImage imageRGB = new BufferedImage((int) image.getWidth(), (int) image.getHeight(), BufferedImage.TYPE_INT_RGB);
				// Drawing onto an opaque TYPE_INT_RGB image drops alpha before encoding; every
				// extension other than png takes this path.
				Graphics2D graphics = imageRGB.createGraphics();
				graphics.drawImage(SwingFXUtils.fromFXImage(image, null), 0, 0, null);
				ImageIO.write(imageRGB, imageFormatStr, selectedFile);
			}
		} catch (IOException e) {
			LOGGER.error("Error writing snapshot image file", e);
		}
	}
	
	/**
	 * Captures only the channels key panel, through the same show-and-restore steps as the
	 * combined captures.
	 */
	public void takeSnapshot_Channels_Key(String fullArchivePath, boolean userFileName) {
		WritableImage imageChannels = channelsImage();
		writeSnapshotImage(imageChannels, fullArchivePath, userFileName);
	}
	
	public void takeSnapshot_Chart(String fullArchivePath, boolean userFileName) {
		Pane innerChartWinChartPane = chartWindowController.getInnerChartWinChartPane();
		takeSnapshot(innerChartWinChartPane, fullArchivePath, userFileName);
	}
	
	/**
	 * The file is chosen before the drag highlight is hidden, so a cancelled dialog leaves the
	 * timeline untouched.
	 */
	public void takeSnapshot_Timeline(String fullArchivePath, boolean userFileName) {
		File selectedFile = selectedFile(fullArchivePath, userFileName);
		if (selectedFile == null) {
			return;
		}
		
		FXChart2d timelineCanvas = chartWindowController.getTimelineCanvas();
		EcnDragNavigation dragNavigationHighlight = timelineCanvas.dragNavigationHighlight;
		double currentAlpha = dragNavigationHighlight.getAlpha();
		
		// Makes the drag-navigation highlight fully transparent and redraws the canvas, so the
		// overlay is left out of the captured pixels.
		dragNavigationHighlight.setAlpha(0);
		timelineCanvas.draw();

		Pane innerChartWinTimelinePane = chartWindowController.getInnerChartWinTimelinePane();
		WritableImage image = snapshotImage(innerChartWinTimelinePane);
		writeSnapshotImage(image, selectedFile);
		
		// Puts back the alpha saved before capture, once the file has been written.
		dragNavigationHighlight.setAlpha(currentAlpha);
	}
	
	/**
	 * The VBox holding chart and timeline resolves to the Pane overload of takeSnapshot.
	 */
	public void takeSnapshot_Chart_Timeline(String fullArchivePath, boolean userFileName) {
		VBox chartWinSplitPane = chartWindowController.getChartAndTimelineSplitPane();
		takeSnapshot(chartWinSplitPane, fullArchivePath, userFileName);
	}
	
	/**
	 * Chart goes on the left and the channels key on the right, written as a single image.
	 */
	public void takeSnapshot_Chart_Channels_Key(String fullArchivePath, boolean userFileName) {
		Pane innerChartWinChartPane = chartWindowController.getInnerChartWinChartPane();
		WritableImage imageChart = snapshotImage(innerChartWinChartPane);
		WritableImage imageChannels = channelsImage();

		WritableImage imageCombined = combineImages(imageChart, imageChannels);
		writeSnapshotImage(imageCombined, fullArchivePath, userFileName);
	}

	/**
	 * Timeline goes on the left and the channels key on the right, written as a single image.
	 */
	public void takeSnapshot_Timeline_Channels_Key(String fullArchivePath, boolean userFileName) {
		Pane innerChartWinTimelinePane = chartWindowController.getInnerChartWinTimelinePane();
		WritableImage imageTimeline = snapshotImage(innerChartWinTimelinePane);
		WritableImage imageChannels = channelsImage();

		WritableImage imageCombined = combineImages(imageTimeline, imageChannels);
		writeSnapshotImage(imageCombined, fullArchivePath, userFileName);
	}
	
	/**
	 * Default capture, used for no selection, for all, and for parameter sets matching no narrower
	 * case.
	 */
	public void takeSnapshot_Chart_Timeline_Channels_Key(String fullArchivePath, boolean userFileName) {
		VBox chartWinSplitPane = chartWindowController.getChartAndTimelineSplitPane();

		WritableImage imageChartTimeline = snapshotImage(chartWinSplitPane);
		WritableImage imageChannels = channelsImage();

		WritableImage imageCombined = combineImages(imageChartTimeline, imageChannels);
		writeSnapshotImage(imageCombined, fullArchivePath, userFileName);
	}
	
	/**
	 * Grabs the screen pixels of the primary stage's scene plus the title bar above it. Anything
	 * drawn on top of the window at that moment, such as popups, appears in the image.
	 */
	public void takeSnapshot_Entire_Application(String fullArchivePath, boolean userFileName) {
		Scene scene = Globals.primaryStage.getScene();
		
		// note: the following are the position of the scene within the window (ie stage)
		double sceneX = scene.getX();
		double sceneY = scene.getY();
		double sceneW = scene.getWidth();
		double sceneH = scene.getHeight();
		
		Window window = scene.getWindow();	// same as stage

		// note: the following are the position of the window (ie stage) within the screen
		double windowX = window.getX();
		double windowY = window.getY();
		@SuppressWarnings("unused") double windowW = window.getWidth();
		double windowH = window.getHeight();
		
		// Assumes a fixed 5-pixel frame border; the title height is whatever remains of the window
		// height after the scene and border, e.g. window 830 and scene 800 give 25.
		double border = 5;
		double titleH = windowH - sceneH - border;
		
		double sceneScreenX = windowX + sceneX;
		double sceneScreenY = windowY + sceneY;
		
		double rectX = sceneScreenX;
		// Starts the rectangle titleH above the scene so the title bar is included; the width
		// stays the scene width, leaving out the side borders.
		double rectY = sceneScreenY - titleH;
		double rectW = sceneW;
		double rectH = sceneH + titleH;
		
		Rectangle2D rectangle = new Rectangle2D(rectX, rectY, rectW, rectH);
		Robot robot = new Robot();
		// Passing true scales the capture to the requested logical size, so on high-DPI screens
		// the image matches the rectangle rather than device pixels.
		WritableImage image = robot.getScreenCapture(null, rectangle, true);

		writeSnapshotImage(image, fullArchivePath, userFileName);
	}
	
	public void takeSnapshot_Entire_Screen(String fullArchivePath, boolean userFileName) {
	    // Captures the whole bounds of the screen the primary stage is on, in that screen's
	    // coordinates.
	    Screen screen = JavaFXUtilities.stageScreen(Globals.primaryStage);
	    Rectangle2D screenRect = screen.getBounds();
	    double screenX = screenRect.getMinX();
	    double screenY = screenRect.getMinY();
	    double screenW = screenRect.getWidth();
	    double screenH = screenRect.getHeight();

	    Robot robot = new Robot();
	    WritableImage image = robot.getScreenCapture(null, screenX, screenY, screenW, screenH);
		writeSnapshotImage(image, fullArchivePath, userFileName);			
	}
	
	/**
	 * The key panel is only laid out while the right pane shows the Channels tab. So this method
	 * shows that tab if needed, snapshots the panel at its natural bounds, then puts the right
	 * pane back as it was: collapsed again, or switched back to the tab that was selected before.
	 */
	private WritableImage channelsImage() {
		TabManager tabManager = chartWindowController.getTabManager();
		boolean isRightExpanded = tabManager.isRightPaneExpanded();
		String currentSelectedTab = tabManager.getSelectedRightTabName();
		// Matches the tab name Channels exactly, with case significant.
		boolean isChannelsTabExpanded = (currentSelectedTab != null && currentSelectedTab.equals("Channels"));
		
		if(!isRightExpanded || !isChannelsTabExpanded) {
			tabManager.showTab("Channels");
		}
		
		Node channelSnapshotComponent = chartWindowController.getSnapshotChannelComponent();
		
		// A null target lets the snapshot allocate an image sized to the node's bounds.
		WritableImage imageChannels = channelSnapshotComponent.snapshot(new SnapshotParameters(), null);
		
		if(!isRightExpanded) {
			tabManager.collapseRightPane();
		} else {
			// If no tab was selected before, the Channels tab stays shown.
			if(!isChannelsTabExpanded && currentSelectedTab != null) {
				tabManager.showTab(currentSelectedTab);
			}
		}
		
		return imageChannels;
	}
	
	/**
	 * Places image2 to the right of image1 on a canvas as wide as both and as tall as the taller
	 * one, e.g. 800x600 and 200x700 give 1000x700. The area below the shorter image stays
	 * transparent.
	 */
	private WritableImage combineImages(WritableImage image1, WritableImage image2) {
		int image1W = (int) image1.getWidth();
		int image1H = (int) image1.getHeight();
		
		int image2W = (int) image2.getWidth();
		int image2H = (int) image2.getHeight();
		
		int imageCombinedW = image1W + image2W;
		int imageCombinedH = image1H;
		if(image2H > image1H) {
			imageCombinedH = image2H;
		}
		WritableImage imageCombined = new WritableImage(imageCombinedW, imageCombinedH);
		PixelWriter imageCombinedPixelWriter = imageCombined.getPixelWriter();
		for(int i = 0; i < image1W; i++) {
			for(int j = 0; j < image1H; j++) {
				Color pixelColour = image1.getPixelReader().getColor(i,j);
				int argb = image1.getPixelReader().getArgb(i,j);
				// setArgb writes the same pixel right after setColor, so the ARGB value is the one
				// that remains.
				imageCombinedPixelWriter.setColor(i, j, pixelColour);
				imageCombinedPixelWriter.setArgb(i, j, argb);
			}
		}
		for(int i = 0; i < image2W; i++) {
			for(int j = 0; j < image2H; j++) {
				Color pixelColour = image2.getPixelReader().getColor(i,j);
				int argb = image2.getPixelReader().getArgb(i,j);
				// Offsets by image1's width so the second image starts at the column where the
				// first ends.
				int imageCombined_i = image1W + i;
				int imageCombined_j = j;
				// The canvas height is the larger of the two heights, so every row of image2 fits.
				if(imageCombined_j < imageCombinedH) {
					imageCombinedPixelWriter.setColor(imageCombined_i, imageCombined_j, pixelColour);
					imageCombinedPixelWriter.setArgb(imageCombined_i, imageCombined_j, argb);
				}
			}
		}
		
		return imageCombined;
	}
	
	/**
	 * Null clears the choice; the controller's want-snapshot flag follows whether a choice is set.
	 */
	public void setSelection(SnapshotSelection snapshotSelection) {
		this.snapshotSelection = snapshotSelection;
		chartWindowController.setWantSnapshot(snapshotSelection != null);
	}
	
	/**
	 * A null selection falls to the chart, timeline and key capture, the same as
	 * CHART_TIMELINE_KEY.
	 */
	public void takeSnapshotFromSelection(String fullArchivePath, boolean userFileName) {
		if(snapshotSelection == SnapshotSelection.ENTIRE_SCREEN) {
			takeSnapshot_Entire_Screen(fullArchivePath, userFileName);
		} else if(snapshotSelection == SnapshotSelection.AS_DISPLAYED) {
			takeSnapshot_Entire_Application(fullArchivePath, userFileName);
		} else if(snapshotSelection == SnapshotSelection.CHART_TIMELINE_KEY) {
			takeSnapshot_Chart_Timeline_Channels_Key(fullArchivePath, userFileName);
		} else if(snapshotSelection == SnapshotSelection.CHART) {
			takeSnapshot_Chart(fullArchivePath, userFileName);
		} else if(snapshotSelection == SnapshotSelection.CHART_KEY) {
			takeSnapshot_Chart_Channels_Key(fullArchivePath, userFileName);
		} else if(snapshotSelection == SnapshotSelection.CHART_TIMELINE) {
			takeSnapshot_Chart_Timeline(fullArchivePath, userFileName);
		} else if(snapshotSelection == SnapshotSelection.TIMELINE) {
			takeSnapshot_Timeline(fullArchivePath, userFileName);
		} else {
			takeSnapshot_Chart_Timeline_Channels_Key(fullArchivePath, userFileName);
		}
			
		
	}
	
	/**
	 * Maps command-line words to a capture. Null, empty, or a single all selects everything;
	 * otherwise chart, timeline and key are matched in any order and case, and other words are
	 * ignored. For example, {key, chart} gives chart plus key, {foo} sets no flag and falls to the
	 * full capture, and {all, chart} gives the chart alone.
	 */
	public void takeSnapshot(String fullArchivePath, boolean userFileName, String[] wantCommandLineSnapshot_params) {
		boolean isAll = (wantCommandLineSnapshot_params == null || wantCommandLineSnapshot_params.length == 0 ||
			(wantCommandLineSnapshot_params.length == 1 && wantCommandLineSnapshot_params[0].equalsIgnoreCase("all")));
			
		
		boolean isChart = false;
		boolean isTimeline = false;
		boolean isKey = false;
		
		if(wantCommandLineSnapshot_params != null) {
			for (String wantCommandLineSnapshotParam : wantCommandLineSnapshot_params) {
				if(wantCommandLineSnapshotParam.equalsIgnoreCase("chart")) {
					isChart = true;
				}
				if(wantCommandLineSnapshotParam.equalsIgnoreCase("timeline")) {
					isTimeline = true;
				}
				if(wantCommandLineSnapshotParam.equalsIgnoreCase("key")) {
					isKey = true;
				}
			}
		}
		
		if(isAll) {	
			takeSnapshot_Chart_Timeline_Channels_Key(fullArchivePath, userFileName);
		} else if(!isChart && !isTimeline && isKey) {
			takeSnapshot_Channels_Key(fullArchivePath, userFileName);
		} else if(isChart && !isTimeline && !isKey) {
			takeSnapshot_Chart(fullArchivePath, userFileName);
		} else if(!isChart && isTimeline && !isKey) {
			takeSnapshot_Timeline(fullArchivePath, userFileName);
		} else if(isChart && !isTimeline && isKey) {
			takeSnapshot_Chart_Channels_Key(fullArchivePath, userFileName);
		} else if(!isChart && isTimeline && isKey) {
			takeSnapshot_Timeline_Channels_Key(fullArchivePath, userFileName);
		} else if(isChart && isTimeline && !isKey) {
			takeSnapshot_Chart_Timeline(fullArchivePath, userFileName);
		} else {
			takeSnapshot_Chart_Timeline_Channels_Key(fullArchivePath, userFileName);
		}
	}
}
