package ccs;

import appBase.AboutDialog;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * A dialog that displays the properties of a selected row in the Common Connection View.
 * The dialog is application modal and owned by the Common Connection Screen window. The device properties are read using the DeviceProperties class.
 * The device properties are displayed in a grid pane with a vertical scroll pane. The grid pane consists of the following properties: 
 * <ul>
 *     <li>Serial Number</li>
 *     <li>Part Number</li>
 *     <li>Name</li>
 *     <li>Processor Name</li>
 *     <li>Processor Version</li>
 *     <li>FPGA Name</li>
 *     <li>FPGA Version</li>
 *     <li>IP Address</li>
 *     <li>Net BIOS Name</li>
 *     <li>Scan Errors</li>
 * </ul>
 */
public class DevicePropertiesDialog 
{
	//Instance Fields
	private final CCSController ccsController;	//The View controller that called this dialog
	private final CommonConnectionTVEntry selectedRow;				//The new row that was clicked by the user
	private Stage stage;											//The Stage on which this dialog appears

	private double prefW; 	//The preferred width of this dialog - collected in initialise()
	private double prefH; 	//The preferred height of this dialog - collected in initialise()
	
	//Constructor
	/**
	 * Constructor. 
	 * 
	 * @param ccsController the Common Connection Screen controller.
	 * @param selectedRow the selected row in the Common Connection View.
	 */
	public DevicePropertiesDialog(CCSController ccsController, CommonConnectionTVEntry selectedRow)
	{
		this.ccsController = ccsController;
		this.selectedRow = selectedRow;
	}

	/**
	 * Initialise the dialog. 
	 */
	private void initialise()
	{
		//Default width and height of the dialog
		this.prefW = 300.0;
		this.prefH = 400.0;

		buildUI();
	}

	/**
	 * Construct the dialog with a JavaFX AnchorPane and ScrollPane on a JavaFX Stage.
	 * 
	 */
	private void buildUI()
	{		
		AnchorPane anchorPane = new AnchorPane();
		anchorPane.setPrefWidth(prefW);
		anchorPane.setPrefHeight(prefH);

		//Build the GridPane with the Device Properties
		GridPane devPropPane = buildGridPane();

		// setFitToWidth makes the grid follow the dialog width so the wrapping labels wrap instead
		// of scrolling sideways; only vertical scrolling remains.
		ScrollPane scroll = new ScrollPane(devPropPane);
		scroll.setFitToWidth(true);
		AnchorPane.setTopAnchor(scroll, 0.0);
		AnchorPane.setBottomAnchor(scroll, 0.0);
		AnchorPane.setLeftAnchor(scroll, 0.0);
		AnchorPane.setRightAnchor(scroll, 0.0);

		anchorPane.getChildren().add(scroll);

		Scene scene = new Scene(anchorPane);
		stage = new Stage();
		String title = selectedRow.getSerialNo() + " Details";
		stage.setTitle(title);
		stage.setScene(scene);

		// Owning the dialog by the Common Connection Screen stage keeps it above that window;
		// initOwner and initModality must be called before the stage is first shown, which is why
		// they sit here and not in show().
		stage.initOwner(ccsController.stage);
		// requireNonNull makes a missing icon resource fail here with a clear exception instead of
		// inside the Image constructor.
		stage.getIcons().add(new Image(Objects.requireNonNull(AboutDialog.getInstance().getClass().getResourceAsStream("icons/QPS_16x16.png"))));

		stage.setResizable(true);
		stage.initModality(Modality.APPLICATION_MODAL);
		// Closing from the window decoration goes through hide() so both close paths behave the
		// same.
		stage.setOnCloseRequest((WindowEvent windowEvent) -> hide());
	}

	/**
	 * Build the GridPane with the Device properties. The properties are read using the DeviceProperties class.
	 * @return the GridPane with the Device properties.
	 */
	private GridPane buildGridPane()
	{
		/******************************Device Basic Details *************************************************/
		//Get the selected device and its list of associated properties
		String serialNumber = selectedRow.getSerialNo();
		// A fresh DeviceProperties lookup is made on every build, so the dialog shows the
		// properties current at the time show() is called.
		DeviceProperties devProperties = new DeviceProperties(serialNumber);
		Map<String, String> deviceProperties = devProperties.getDeviceProperties();

		//Get the device part number
		String partNumber = deviceProperties.get("PartNumber");

		//Get the IP address of the device - if it has one
		String ipAddress = deviceProperties.get("IP");
		// Missing IP, processor, FPGA and NetBIOS values show as "--"; part number and name are
		// passed on as read and may be null.
		if(ipAddress==null)
			ipAddress = "--";

		//Get the port attached to this device if one exists
		String port = deviceProperties.get("Port");

		//Get the stream attached to this device if one exists
		String stream = deviceProperties.get("Stream");

		//Get the source device attached to this device if one exists
		String virtualSource = deviceProperties.get("VirtualSource");

		//Get the name associated with this device if one exists - might be null
		String name = deviceProperties.get("Name");
		
		/************************************** Processor Details  ****************************************/
		
		//Get the Processor Details attached to this device if one exists.
		String processor = deviceProperties.get("Processor");
		
		//Set the default values for processor and processor version
		String processorName = "--";
		String processorVersion = "--";
		
		//The processor string has the form "name,version"
		int commaIndex = (processor != null) ? processor.indexOf(",") : -1;
		// Without a comma both parts stay "--", even when a processor string is present. Only the
		// first comma splits, so "abc,1,2" gives name "abc" and version "1,2".
		if(commaIndex != -1) {
			processorName = processor.substring(0, commaIndex);
			processorVersion = processor.substring(commaIndex+1);
		}
		
		
		/************************************** FPGA Details **********************************************/
		
		//Get the FPGA Details attached to this device if one exists.
		String fpga = deviceProperties.get("FPGA");
		
		//Set the default values for the fpga and fpga version
		String fpgaName = "--";
		String fpgaVersion = "--";
		
		//The FPGA string has the form "name,version"
		commaIndex = (fpga != null) ? fpga.indexOf(",") : -1;
		// Same split rule as the processor: text before the first comma is the name and the rest
		// is the version.
		if(commaIndex != -1) {
			fpgaName = fpga.substring(0, commaIndex);
			fpgaVersion = fpga.substring(commaIndex+1);
		}
		
		
		/***************************************NET BIOS***************************************************/
		
		//Get the NET BIOS Name attached to this device if one exists.
		String netBIOS = deviceProperties.get("NBName");
		if(netBIOS == null) {
			netBIOS = "--";
		}
		
		
		//There are 2 columns: a title column and a value column
		GridPane gridPane = new GridPane(5.0, 5.0);
		// insets top, right, bottom, left
		gridPane.setPadding(new Insets(10,10,10,10));
		
		//Setup the columns of the gridpane
		ColumnConstraints nameCol = new ColumnConstraints();
		// The percentages add up to 100, so the title column and value column share the width
		// 30:70 whatever the dialog size.
		nameCol.setPercentWidth(30);
		ColumnConstraints valueCol = new ColumnConstraints();
		valueCol.setPercentWidth(70);
		gridPane.getColumnConstraints().addAll(nameCol, valueCol);
		
		int rowIndex = 0;
		
		gridPane.addRow(rowIndex, createTitleLabel("Serial Number"), createValueLabel(serialNumber));
		
		rowIndex++;
		gridPane.addRow(rowIndex, createTitleLabel("Part Number"), createValueLabel(partNumber));
		
		rowIndex++;
		gridPane.addRow(rowIndex, createTitleLabel("Name"), createValueLabel(name));
		
		rowIndex++;
		// addRow with no children still takes up a row index, giving a blank spacer row.
		gridPane.addRow(rowIndex); //Empty row between sections
		
		rowIndex++;
		gridPane.addRow(rowIndex, createTitleLabel("Processor"));
		
		rowIndex++;
		gridPane.addRow(rowIndex, createValueLabel("   Name"), createValueLabel(processorName));
		
		rowIndex++;
		gridPane.addRow(rowIndex, createValueLabel("   Version"), createValueLabel(processorVersion));
		
		rowIndex++;
		gridPane.addRow(rowIndex); //Empty row between sections
		
		rowIndex++;
		gridPane.addRow(rowIndex, createTitleLabel("FPGA"));
		
		rowIndex++;
		gridPane.addRow(rowIndex, createValueLabel("   Name"), createValueLabel(fpgaName));
		
		rowIndex++;
		gridPane.addRow(rowIndex, createValueLabel("   Version"), createValueLabel(fpgaVersion));
		
		rowIndex++;
		gridPane.addRow(rowIndex); //Empty row between sections
		
		rowIndex++;
		gridPane.addRow(rowIndex, createTitleLabel("IP Address"), createValueLabel(ipAddress));
		
		rowIndex++;
		gridPane.addRow(rowIndex, createTitleLabel("NetBIOS"), createValueLabel(netBIOS));
		
		rowIndex++;
		gridPane.addRow(rowIndex); //Empty row before the scan errors section
		
		rowIndex++;
		
		
		//Add the Scan errors - if there are any
		List<String> deviceScanErrors = ccsController.getScanErrors().getOrDefault(serialNumber, Collections.emptyList());
		// Errors are looked up by serial number; a device with no entry gets an empty list and no
		// Scan Errors section.
		if(!deviceScanErrors.isEmpty()) 
		{
			for(int i=0;i<deviceScanErrors.size();i++) 
			{
				if(i==0) {
					// The title goes only on the first error row, and each error takes a row of
					// its own in the value column.
					gridPane.add(createTitleLabel("Scan Errors"), 0, rowIndex);
				}
				String deviceScanError = deviceScanErrors.get(i);
				gridPane.add(createValueLabel(deviceScanError), 1, rowIndex);
				rowIndex++;
			}
		}

		//Align the content of every row to the top
		for(int i=0;i<rowIndex;i++)
		{
			RowConstraints rowConstraints = new RowConstraints();
			rowConstraints.setValignment(VPos.TOP);
			gridPane.getRowConstraints().add(rowConstraints);
		}

		return gridPane;
	}
	
 	/**
	 * Helper function to create a bold, wrapping title label with the parameter text.
	 * @param text the text to be displayed in the label
	 * @return the label
	 */
	private static Label createTitleLabel(String text)
	{
		final Label label = new Label(text);
		label.setStyle("-fx-font-weight : bold;");
		label.setWrapText(true);
		return label;
	}

	 /**
	  * Helper function to create a wrapping value label with the parameter text.
	  * @param text the text to be displayed in the label
	  * @return the label
	  */
	private static Label createValueLabel(String text)
	{
	    final Label label = new Label(text);
	    label.setWrapText(true);
	    return label;
	}

	/**
	 * Hide the dialog.
	 */
	public void hide()
	{
		stage.hide();
	}

	/**
	 * Show the dialog.
	 */
	public void show()
	{
		// The stage is built on every show(), so each call creates a new window for the row fixed
		// at construction.
		initialise();
		stage.show();
		// Positioning happens after show() because stage.getWidth() is only known once the stage
		// has been laid out.
		positionRelativeToCCS();
	}

	/**
	 * Position the dialog to the right of the Common Connection Screen if there is room, otherwise centre it horizontally
	 * over the Common Connection Screen just below its top.
	 *
	 */
	private void positionRelativeToCCS()
	{
		//Locate the screen that the Common Connect Screen is on. Then get the width of the screen
		final Screen ccsScreen = JavaFXUtilities.stageScreen(ccsController.stage);
		double ccsScreenW = 0.0D;

		// ccsScreenW ends up as the right edge of the CCS screen in virtual-desktop coordinates:
		// its own width plus the widths of every screen before it.
		ccsScreenW += ccsScreen.getBounds().getWidth();
		final int ccsScreenIndex = JavaFXUtilities.screenIndex(ccsScreen);

		//Extract the measures of the Common Connection Screen
		final double ccsX = ccsController.stage.getX();
		final double ccsY = ccsController.stage.getY();
		final double ccsW = ccsController.stage.getWidth();
		
		//Add the widths of the screens that precede the CCS's screen
		final ObservableList<Screen> screens = Screen.getScreens();
		// This assumes screens are ordered left to right in the Screen.getScreens() list; vertical
		// or other screen layouts are not taken into account.
		for(int i = 0; i < ccsScreenIndex; i++)
		{
			Screen screen = screens.get(i);
			ccsScreenW += screen.getBounds().getWidth();
		}

		//If there is room show this screen to the right of the Common Connection Screen
		final double rhsW = ccsScreenW - ccsX;
		final double thisW = stage.getWidth();
		double thisX = 0D;
		double thisY = 0D;
		final double sumW = ccsW + thisW;
		
		// Example: screens 1920 + 1920 wide, CCS at x=2000 and 800 wide, dialog 300 wide:
		// rhsW=1840 and sumW=1100, so the dialog goes at x=2800, level with the CCS top.
		if(sumW < rhsW)
		{
			thisX = ccsX + ccsW;
			thisY = ccsY;
		}
		else
		{
			// Otherwise the dialog is centred over the CCS; if the dialog is wider than the CCS
			// this offset is negative, and it is placed 54 pixels below the CCS top.
			final double gapW_2 = (ccsW - thisW) / 2.0D;

			thisX = ccsX + gapW_2;
			thisY = ccsY + 54.0D;
		}

		stage.setX(thisX);
		stage.setY(thisY);
	}
	
}
