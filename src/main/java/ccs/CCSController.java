/*
 * Builds and drives a device-selection window: it lists the devices reported by the server from
 * QISManager in a table, lets the user pick a connection type per device, and connects to the
 * chosen device or opens a recording, after which it closes the window. FXML injects the controls
 * and calls initialize, which wires buttons, menus and table factories, and the caller must then
 * call initialise with the stage and CCSData. Once the server's ready future completes, its
 * device-list and scan-error observables drive refreshDisplayedList and updateRowStates, which
 * rebuild the rows in tvEntryListObv. A connection is handed off by setting the connected device
 * in Globals.STREAM_CONTROL_PROPERTIES, whose listener stops polling and closes the stage.
 */
package ccs;

import ccs.fw.AvailableDevicesToCheck;

import commands.CmdStruct;

import appBase.AboutDialog;
import appBase.CheckForUpdatesDialog;
import appBase.WhatsNewWindow;

import appPreferences.PreferencesWindow;

import application.Globals;
import application.KeyboardShortcutsDialog;
import application.RecentRecordings;
import application.logging.LogViewerDialog;
import application.userMessages.UserMessageDialog;
import application.userMessages.UserMessageIndicatorButton;

import archive.Archive;
import archive.dsconverter.batchconverter.BatchDataStorageConverterDialog;

import breaker.model.LegacyBreakerSupport;
import breaker.model.support.BreakerSupport;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.WebUtilities;
import com.elsano.qc.utils.pairs.OSErrorPair;

import csvUtils.importer.recording.csvfile.CSVRecordingImporter;
import csvUtils.importer.recording.csvfiles.CSVsRecordingImporter;

import externalInterface.ConnectionMonitorLabel;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.FadeTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qis.QISIOServer;
import qis.QISManager;

import device.virtualDevice.utils.VirtualDeviceUtilities;

import utils.CommonFiles;
import utils.DebugUtil;
import utils.FileUtils;

public class CCSController
{
	private static final Logger LOGGER = LoggerFactory.getLogger( CCSController.class );

	/**
	 * Header used both to post the scan-error warning and to remove it again with
	 * removeAllMatchingHeader, so the two uses have to match exactly.
	 */
	public final static String DEVICE_SCAN_ERRORS = "Device Scan Errors";

	// The entries shown in the device table
	protected List<CommonConnectionTVEntry> tvEntryList = new LinkedList<>();
	/**
	 * Observable wrapper over tvEntryList, and the table's items. Changes made through it land in
	 * tvEntryList, so getRowFromSerialNumber and getInfoButtonFromSerialNumber can read the plain
	 * list and its indexes match the table rows.
	 */
	protected ObservableList<CommonConnectionTVEntry> tvEntryListObv = FXCollections.observableList( tvEntryList );

	/**
	 * Choices handed to new connection-column cells. It starts as every ConnectionOptions value
	 * and is replaced with the selected row's own options whenever the selection changes or a
	 * connection combo is pressed.
	 */
	protected ObservableList<ConnectionOptions> conOptsList;

	@FXML
	public VBox vBox;

	@FXML
	public MenuBar menuBar;

	@FXML
	private ToolBar toolBarTopLeft;

	@FXML
	private ToolBar toolBarTopRight;

	@FXML
	private HBox userMessageButtonContainer;

	@FXML
	private Button btnRefresh;

	@FXML
	private Button btnIPAddress;

	@FXML
	private Button btnUpdate;

	@FXML
	private ImageView imgUpdate;

	@FXML
	private Button btnConnect;

	@FXML
	Text textStatusBar;

	@FXML
	private TableView<CommonConnectionTVEntry> tvDeviceView;

	@FXML
	private TableColumn<CommonConnectionTVEntry, InfoOptions> tcInfo;

	@FXML
	private TableColumn<CommonConnectionTVEntry, String> tcSerial;

	@FXML
	private TableColumn<CommonConnectionTVEntry, String> tcDescription;

	@FXML
	private TableColumn<CommonConnectionTVEntry, ConnectionOptions> tcConnection;

	@FXML
	private MenuItem miOpenRecording;

	@FXML
	private Menu mnuRecentRecordings;

	@FXML
	private MenuItem miPreferences;

	@FXML
	private MenuItem miExit;

	@FXML
	private Menu devicesMenu;

	@FXML
	private MenuItem addVirtualDeviceMenuItem;

	@FXML
	private MenuItem editVirtualDeviceMenuItem;

	@FXML
	private MenuItem deleteVirtualDeviceMenuItem;

	@FXML
	private Menu toolsMenu;

	@FXML
	private CheckMenuItem toolsAdvancedViewMenuItem;

	@FXML
	private MenuItem toolsRecordingsConverterMenuItem;

	@FXML
	private MenuItem toolsImportCSVNewRecordingSingleFileMenuItem;

	@FXML
	private MenuItem toolsImportCSVNewRecordingMultipleFilesMenuItem;

	@FXML
	private MenuItem resetSelectedDeviceMenuItem;

	@FXML
	private MenuItem menuHelpAbout;

	@FXML
	private MenuItem menuHelpWhatsNew;

	@FXML
	private MenuItem menuHelpUpdates;

	@FXML
	private MenuItem menuHelpOpenDocQPSAutomationManual;

	@FXML
	private MenuItem menuHelpOpenDocCommandReference;

	@FXML
	private MenuItem mnuKeyboardShortcuts;

	@FXML
	private MenuItem mnuRealTimeLogViewer;

	@FXML
	private MenuItem mnuLogDir;

	@FXML
	private MenuItem importHardwareConfigMenuItem;

	protected Stage stage;

	/**
	 * Status text set when a scan is requested. Its changes are passed to a CCSControllerClosure
	 * built with this controller.
	 */
	final StringProperty statusBarScanningText = new SimpleStringProperty( "" );

	private AddIPAddress addIPAddress;

	// Keep a reference to the device list
	private ObservableList<String> oDeviceList;

	// The data class
	private CCSData ccsData;

	private RecentRecordings recentRecordings;

	private TableColumn<CommonConnectionTVEntry, String> tcIP;
	private TableColumn<CommonConnectionTVEntry, String> tcPartNumber;
	private TableColumn<CommonConnectionTVEntry, String> tcNetBIOS;
	private TableColumn<CommonConnectionTVEntry, String> tcFW;
	private TableColumn<CommonConnectionTVEntry, String> tcFPGA;

	/**
	 * Cache of DeviceProperties keyed by serial number, filled by the advanced-view column
	 * factories so each device's properties are built once and shared by all five extra columns.
	 */
	private final Map<String, DeviceProperties> deviceProperties = new HashMap<>();
	private ConnectionMonitorLabel connectionMonitorLabel;

	/**
	 * Scan errors per serial number, taken from the server in onQISServerReady. It stays null
	 * until then, which is why the reset handler checks for null before using it.
	 */
	private ObservableMap<String, List<String>> scanErrors;
	private DeviceRecover deviceRecover;

	/**
	 * Table placeholder. initialise binds its text to CCSData's placeholder property, so the
	 * initial text shows only until that binding is made.
	 */
	private final Label lblPlaceHolderText = new Label();

	/**
	 * Matches a whole processor line, case-insensitive, with an optional "Processor:" prefix and
	 * then QTL, digits or hyphens, a comma and a version. For example "Processor: QTL123-4, 2.5"
	 * matches with version group "2.5". The version allows at most one dot, so "2.5.1" does not
	 * match at all.
	 */
	private static final Pattern FIRMWARE_PATTERN = Pattern.compile("(Processor:\\h*)?QTL[\\d-]+\\h*,\\h*(?<version>\\d+(\\.\\d+)?)\\h*", Pattern.CASE_INSENSITIVE);
	/**
	 * Same shape as the firmware pattern, but the optional prefix is "FPGA" followed by anything
	 * up to a colon. For example "FPGA 1: QTL123-4, 1.2" gives version "1.2".
	 */
	private static final Pattern FPGA_PATTERN = Pattern.compile("(FPGA[^:]*:)?\\h*QTL[\\d-]+\\h*,\\h*(?<version>\\d+(\\.\\d+)?)\\h*", Pattern.CASE_INSENSITIVE);

	/**
	 * Called by FXML after injection and before initialise, so stage and ccsData are still null
	 * here. The handlers wired below only read them later, when they fire.
	 */
	@FXML
	protected void initialize()
	{
		this.toolBarTopLeft.setStyle( "-fx-background-color: rgb( 22, 149, 195 )" );
		this.toolBarTopRight.setStyle( "-fx-background-color: rgb( 22, 149, 195 )" );

		this.initButtons();

		this.initBoundsListeners();

		this.initMenus();

		this.initTableView();

		// Any non-empty connected device means a connection was chosen, whether through
		// handleConnection or elsewhere. The empty value that handleConnection sets first is
		// ignored here.
		Globals.STREAM_CONTROL_PROPERTIES.getConnectedDeviceProperty().addListener( ( observable, oldValue, newValue ) ->
		{
			if( !newValue.isEmpty() )
			{
				// Stop the polling (our dialog will not be updated)
				QISManager qisManager = QISManager.getInstance();
				// Polling is turned off only when the server is connected, because there is
				// nothing to stop otherwise.
				if( qisManager.isServerConnected() )
					qisManager.getQISIOServer().enableDevicePolling( false );

				// And close the device selection screen
				Platform.runLater( this::closeStage );
			}
		} );

		this.statusBarScanningText.addListener( new CCSControllerClosure( this ) );

		// The virtual-device menu is shown only when dev tools are enabled.
		if( !DebugUtil.isShowDevTools() )
		{
			this.devicesMenu.setVisible( false );
		}
	}

	private void initButtons()
	{
		this.initButtons_refresh();
		this.initButtons_ipAddress();
		this.initButtons_update();
		this.initButtons_connect();

		//Init buttons for User message and connection monitoring
		this.initButtons_userMessages();
	}

	/**
	 * Both indicators go into the same container: the user-message button first, then the
	 * connection monitor label.
	 */
	private void initButtons_userMessages()
	{
		UserMessageIndicatorButton userMessageIndicatorButton = UserMessageIndicatorButton.createCCSInstance();
		this.userMessageButtonContainer.getChildren().add( userMessageIndicatorButton.getNode() );

		this.connectionMonitorLabel = new ConnectionMonitorLabel( false, 10D );
		this.userMessageButtonContainer.getChildren().add( this.connectionMonitorLabel.getNode() );
	}

	/**
	 * Hover swaps between the base blue and a lighter blue by replacing the inline style, and the
	 * mouse-exit handler restores the base colour.
	 */
	private void initButtons_refresh()
	{
		this.btnRefresh.setStyle( "-fx-background-color: rgb( 22, 149, 195 )" );
		this.btnRefresh.setTooltip( new Tooltip( "Refresh the List of Attached Modules" ) );
		this.btnRefresh.setOnMouseEntered( event -> this.btnRefresh.setStyle( "-fx-background-color: rgb( 52, 179, 225 )" ) );
		this.btnRefresh.setOnMouseExited( event -> this.btnRefresh.setStyle( "-fx-background-color: rgb( 22, 149, 195 )" ) );

		this.btnRefresh.setOnMouseClicked( event ->
		{
			// Refresh only requests a scan. The table is rebuilt later, when the server's device
			// list changes and fires the listener registered in onQISServerReady.
			this.performDeviceScan();
		} );
	}

	private void initButtons_ipAddress()
	{
		this.btnIPAddress.setStyle( "-fx-background-color: rgb( 22, 149, 195 )" );
		this.btnIPAddress.setTooltip( new Tooltip( "Add a device with a specified IP address" ) );
		this.btnIPAddress.setOnMouseEntered( event -> this.btnIPAddress.setStyle( "-fx-background-color: rgb( 52, 179, 225 )" ) );
		this.btnIPAddress.setOnMouseExited( event -> this.btnIPAddress.setStyle( "-fx-background-color: rgb( 22, 149, 195 )" ) );
		this.btnIPAddress.setOnMouseClicked( event -> { this.addIPAddress.show( this.btnIPAddress ); } );
	}

	/**
	 * Sends the server's "$scan" command and reports scanning in the status text. Nothing happens,
	 * and the status text is left unchanged, while the server is not connected.
	 */
	private void performDeviceScan()
	{
		QISIOServer server = QISManager.getInstance().getQISIOServer();
		if( server.isConnected() )
		{
			// The QIS scan command
			CmdStruct cmd = new CmdStruct();
			cmd.command = "$scan";
			server.executeCommand( cmd );

			this.statusBarScanningText.set( "Scanning for Devices..." );
		}
	}

	/**
	 * Styles the update button and starts its pulsing icon, even though the button is then hidden.
	 */
	private void initButtons_update()
	{
		this.btnUpdate.setStyle( "-fx-background-color: rgb( 22, 149, 195 )" );
		this.btnUpdate.setTooltip( new Tooltip( "Update QPS" ) );
		this.btnUpdate.setOnMouseEntered( event -> this.btnUpdate.setStyle( "-fx-background-color: rgb( 52, 179, 225 )" ) );
		this.btnUpdate.setOnMouseExited( event -> this.btnUpdate.setStyle( "-fx-background-color: rgb( 22, 149, 195 )" ) );

		// Fades the icon from full opacity to 0.2 over one second and back again, repeating for as
		// long as the animation runs.
		FadeTransition ft = new FadeTransition( Duration.millis( 1000 ), this.imgUpdate );
		ft.setFromValue( 1.0 );
		ft.setToValue( 0.2 );
		ft.setCycleCount( Timeline.INDEFINITE );
		ft.setAutoReverse( true );
		ft.play();

		// Hidden for now
		this.btnUpdate.setVisible( false );
	}


	private void initButtons_connect()
	{
		this.btnConnect.setTooltip( new Tooltip( "Connect to the selected device" ) );

		this.btnConnect.setOnAction( ( event ) -> connectToDevice() );
	}

	/**
	 * Shared path for the Connect button. It does nothing when no row is selected, and
	 * double-clicking a row goes through handleConnection as well.
	 */
	private void connectToDevice()
	{
		CommonConnectionTVEntry selectedRow = tvDeviceView.getSelectionModel().getSelectedItem();
		if (selectedRow == null) {
			return; // No device selected, do nothing
		}

		handleConnection( selectedRow );
	}

	/**
	 * Keeps the description column filling the space left over in the table. For example, a
	 * 660-wide table with info 40, serial 150 and connection 80 gives a description width of 660 -
	 * 40 - 150 - 80 - 2 = 388.
	 */
	private void initBoundsListeners()
	{
		this.tvDeviceView.widthProperty().addListener( ( observable, oldValue, newValue ) ->
		{
			double tableW = newValue.doubleValue();
			double descWidth;

			// The five advanced columns exist only after updateView has created them, so their
			// widths are read only while the advanced view is selected.
			if ( toolsAdvancedViewMenuItem.isSelected() )
			{
				double tcInfoW = this.tcInfo.getWidth();
				double tcSerialW = this.tcSerial.getWidth();
				double tcConnectionW = this.tcConnection.getWidth();
				double tcIPW = this.tcIP.getWidth();
				double tcPartNumberW = this.tcPartNumber.getWidth();
				double tcNetBIOSW = this.tcNetBIOS.getWidth();
				double tcFWW = this.tcFW.getWidth();
				double tcFPGAW = this.tcFPGA.getWidth();
				descWidth = tableW - tcInfoW - tcSerialW - tcConnectionW - tcIPW - tcPartNumberW - tcNetBIOSW - tcFWW - tcFPGAW - 2;
			}
			else
			{
				double tcInfoW = this.tcInfo.getWidth();
				double tcSerialW = this.tcSerial.getWidth();
				double tcConnectionW = this.tcConnection.getWidth();
				descWidth = tableW - tcInfoW - tcSerialW - tcConnectionW - 2;
			}

			this.tcDescription.setPrefWidth( descWidth );
		} );


		this.tvDeviceView.heightProperty().addListener( ( observable, oldValue, newValue ) ->
		{
		} );
	}


	/**
	 * Wires every menu action. Some handlers read stage and ccsData, so they assume initialise has
	 * already run.
	 */
	private void initMenus()
	{
		CCSController ccsController = this;

		this.miOpenRecording.setOnAction( event ->
		{
			// Initialise recording name to null
			this.ccsData.recording = null;

			// Let the user pick a recording
			String selectedRec = Archive.selectArchive( this.stage, false );
			if( selectedRec != null )
			{
				// The user selected a recording file, so switch to archive mode
				CCSData.getInstance().setConnectionType( CCSData.ConnectionType.ARCHIVE );

				this.closeStage();
			}
		} );

		this.miPreferences.setOnAction( event -> PreferencesWindow.showWindow() );

		this.miExit.setOnAction( event ->
		{
			// The exit flag is set before closing, so it is already visible once the window is
			// gone.
			this.ccsData.exitRequested = true;

			this.closeStage();
		} );

		// Virtual devices: a new one from the listed devices, or the selected one (listed with
		// connection VIRT, or its code virt once the connection column has set it, and its name as
		// serial) changed or deleted
		this.addVirtualDeviceMenuItem.setOnAction( event -> new CCSVirtualDevices( ccsController, CCSVirtualDevices.Mode.ADD ).show() );
		this.editVirtualDeviceMenuItem.setOnAction( event ->
				new CCSVirtualDevices( ccsController, CCSVirtualDevices.Mode.EDIT ).show( tvDeviceView.getSelectionModel().getSelectedItem().getSerialNo() ) );
		this.deleteVirtualDeviceMenuItem.setOnAction( event ->
				new CCSVirtualDevices( ccsController, CCSVirtualDevices.Mode.DELETE ).show( tvDeviceView.getSelectionModel().getSelectedItem().getSerialNo() ) );
		tvDeviceView.getSelectionModel().selectedItemProperty().addListener( ( value, entry, newValue ) ->
		{
			boolean notVirtual = newValue == null || !newValue.getConnection().equalsIgnoreCase( "VIRT" );
			editVirtualDeviceMenuItem.setDisable( notVirtual );
			deleteVirtualDeviceMenuItem.setDisable( notVirtual );
		} );
		// Both items start disabled because the listener fires only on a later selection change.
		editVirtualDeviceMenuItem.setDisable( true );
		deleteVirtualDeviceMenuItem.setDisable( true );

		this.toolsAdvancedViewMenuItem.setOnAction( event -> this.updateView() );

		this.toolsRecordingsConverterMenuItem.setOnAction( event ->
		{
			BatchDataStorageConverterDialog batchConverter = new BatchDataStorageConverterDialog();
			batchConverter.show();
		} );

		this.toolsImportCSVNewRecordingSingleFileMenuItem.setOnAction( event ->
		{
			CSVRecordingImporter csvImporter = new CSVRecordingImporter( this.stage );
			csvImporter.show();
		} );

		this.toolsImportCSVNewRecordingMultipleFilesMenuItem.setOnAction( event ->
		{
			CSVsRecordingImporter csvImporter = new CSVsRecordingImporter( this.stage );
			csvImporter.show();
		} );

		// Reset is allowed for any selected row.
		tvDeviceView.getSelectionModel().selectedItemProperty().addListener( ( value, entry, newValue ) ->
		{
			boolean disable = newValue == null;
			resetSelectedDeviceMenuItem.setDisable( disable );
		} );

		// Sets the starting state from the current selection, because the listener above reacts
		// only to later changes.
		boolean disableReset = tvDeviceView.getSelectionModel().getSelectedItem() == null;
		resetSelectedDeviceMenuItem.setDisable( disableReset );


		this.resetSelectedDeviceMenuItem.setOnAction( event ->
		{
			CommonConnectionTVEntry selectedRow = tvDeviceView.getSelectionModel().getSelectedItem();
			if (selectedRow == null) {
				return;
			}

			// Reset wording depends on whether the row's serial has a non-empty list in
			// scanErrors. A null map or a missing key both count as no errors.
			boolean useScanErrorWording = scanErrors != null && scanErrors.containsKey( selectedRow.getSerialNo() ) && !scanErrors.get( selectedRow.getSerialNo() ).isEmpty();

			selectedRow.onResetDevice( useScanErrorWording );
		} );

		this.menuHelpAbout.setOnAction( event -> AboutDialog.showWindow() );

		this.menuHelpWhatsNew.setOnAction( event -> WhatsNewWindow.showWindow() );

		this.menuHelpOpenDocQPSAutomationManual.setOnAction( event ->
		{
			// On error the message is split at its first colon. For example "Browser: not found"
			// gives header "Browser" and content "not found".
			OSErrorPair<Boolean> response = WebUtilities.startBrowser("https://vendor.example/file/user-manual" );

			if (response.isError())
			{
				String responseError = response.getQ();

				String header = responseError.substring( 0, responseError.indexOf( ":" ) ).trim();
				String content = responseError.substring( responseError.indexOf( ":" ) + 1 ).trim();

				UserMessageDialog.showInfo( header, content );
			}
		} );

		this.menuHelpOpenDocCommandReference.setOnAction( event ->
		{
			try
			{
				// The command reference is a local HTML file in the application directory,
				// converted to a file URL and opened in the browser.
				String htmlPath = CommonFiles.getApplicationDirectoryPath();

				htmlPath = htmlPath + File.separator + "qps-command-reference.html";

				File htmlFile = new File( htmlPath );

				String file = htmlFile.toURI().toURL().toString();

				OSErrorPair<Boolean> response = WebUtilities.startBrowser( file );

				if (response.isError())
				{
					String responseError = response.getQ();

					String header = responseError.substring( 0, responseError.indexOf( ":" ) ).trim();
					String content = responseError.substring( responseError.indexOf( ":" ) + 1 ).trim();

					UserMessageDialog.showInfo( header, content );
				}
			}
			catch ( MalformedURLException exception )
			{
				LOGGER.error( "Error extracting reference url", exception );
			}
		} );

		this.menuHelpUpdates.setOnAction( event -> CheckForUpdatesDialog.showWindow() );

		this.mnuKeyboardShortcuts.setOnAction( event -> new KeyboardShortcutsDialog().show() );

		mnuRealTimeLogViewer.setOnAction( event -> LogViewerDialog.showWindow() );
		mnuLogDir.setOnAction( event -> FileUtils.openLogDirectoryInExplorer() );
		importHardwareConfigMenuItem.setOnAction( event ->
		{
			FileChooser fileChooser = new FileChooser();

			// The breaker filter accepts .xml and .qfg files and is preselected, and "All Files"
			// stays available.
			FileChooser.ExtensionFilter xmlFilter = new FileChooser.ExtensionFilter( "Breaker Support", "*.xml", "*.qfg" );
			FileChooser.ExtensionFilter allFilter = new FileChooser.ExtensionFilter( "All Files", "*.*" );
			fileChooser.getExtensionFilters().addAll( xmlFilter, allFilter );
			fileChooser.setSelectedExtensionFilter( xmlFilter );
			fileChooser.setTitle( "Import Breaker Config File" );
			File selectedFile = fileChooser.showOpenDialog( this.stage.getScene().getWindow() );

			if ( selectedFile != null )
			{
				// Success or failure comes back only as a boolean, so the error dialog names just
				// the file path.
				boolean success = LegacyBreakerSupport.getInstance().importBreakerSupportFile( selectedFile );
				if ( !success )
				{
					UserMessageDialog.showError( "Configuration Import Failed", "Import of configuration file " + selectedFile.getAbsolutePath() + " failed." );
				}
				else
				{
					Alert successAlert = new Alert( Alert.AlertType.INFORMATION, "The breaker config was imported successfully and can now be used to connect to corresponding devices", ButtonType.OK );
					successAlert.setTitle( "Config Import Success" );
					successAlert.setHeaderText( "Breaker config file imported" );
					successAlert.show();
				}
			}

		} );

		// The Debug menu is appended after the FXML menus, and only when dev tools or dev debug is
		// enabled.
		if ( DebugUtil.isShowDevTools() || DebugUtil.isEnableDevDebug() )
		{
			Menu debugMenu = new Menu( "Debug" );

			MenuItem setDemoBreakerSupportMenuItem = new MenuItem( "Choose Mock Breaker XML..." );
			setDemoBreakerSupportMenuItem.setOnAction( event ->
			{
				FileChooser fileChooser = new FileChooser();

				FileChooser.ExtensionFilter xmlFilter = new FileChooser.ExtensionFilter( "Breaker XML Support", "*.xml" );
				FileChooser.ExtensionFilter allFilter = new FileChooser.ExtensionFilter( "All Files", "*.*" );
				fileChooser.getExtensionFilters().addAll( xmlFilter, allFilter );
				fileChooser.setSelectedExtensionFilter( xmlFilter );
				File selectedFile = fileChooser.showOpenDialog( this.stage.getScene().getWindow() );

				if ( selectedFile != null )
				{
					DebugUtil.setMockBreakerSupportFile( selectedFile );
				}
			} );

			debugMenu.getItems().add( setDemoBreakerSupportMenuItem );

			this.menuBar.getMenus().add( debugMenu );
		}

	}

	/**
	 * Finds the window through the table's scene, so the table must be in a shown scene when this
	 * runs.
	 */
	private void closeStage()
	{
		Stage ourStage = (Stage) this.tvDeviceView.getScene().getWindow();
		ourStage.close();
	}

	/**
	 * Sets the placeholder, the row factory, the per-column value and cell factories, and the
	 * connection edit handling, then binds the table to tvEntryListObv.
	 */
	private void initTableView()
	{
		// Set our placeholder text, this will be shown until a binding has been established
		this.lblPlaceHolderText.setText( "Connecting to QIS" );
		this.tvDeviceView.setPlaceholder( this.lblPlaceHolderText );

		// Create each row, allowing us to add mouseOnClick events to the rows
		this.tvDeviceView.setRowFactory( tv ->
		{
			// Each row handles its own clicks, and clicks on empty filler rows are ignored.
			TableRow<CommonConnectionTVEntry> row = new TableRow<>();
			row.setOnMouseClicked( event ->
			{
				if( row.isEmpty() )
					return;

				CommonConnectionTVEntry rowData = row.getItem();
				MouseButton mouseButton = event.getButton();
				int mouseClickCount = event.getClickCount();

				if( mouseClickCount == 2 && mouseButton.equals( MouseButton.PRIMARY ) )
				{
					// A primary double-click connects to the row, the same as the Connect button.
					handleConnection( rowData );
				}

				if( mouseClickCount == 1 && mouseButton.equals( MouseButton.SECONDARY ) )
				{
					// A secondary single click builds a new one-item context menu and installs it
					// on the whole table, replacing any earlier one. Its Properties item opens a
					// dialog for the row that was clicked.
					ContextMenu contextMenu = new ContextMenu();

					MenuItem propertiesMenuItem = new MenuItem( "Properties" );
					propertiesMenuItem.setOnAction( menuItemEvent ->
					{
						DevicePropertiesDialog devicePropertiesDialog = new DevicePropertiesDialog( this, rowData );
						devicePropertiesDialog.show();
					} );

					contextMenu.getItems().add( propertiesMenuItem );

					this.tvDeviceView.setContextMenu( contextMenu );
				}
			} );

			return row;
		} );

		this.tcInfo.setCellFactory( new tcInfoCallback() );

		this.tcInfo.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, InfoOptions>, ObservableValue<InfoOptions>>()
				{
					@Override
					public ObservableValue<InfoOptions> call( TableColumn.CellDataFeatures<CommonConnectionTVEntry, InfoOptions> param )
					{
						CommonConnectionTVEntry entry = param.getValue();
						String serialNum = entry.getSerialNo();
						Button button = entry.getInfoButton();

						// Every row returns the same enum constant. The row's button is registered
						// in it under the row's serial, and the info cell factory later looks the
						// button up by that serial.
						InfoOptions infoOptions = InfoOptions.FW_UPDATE;
						infoOptions.setButton( serialNum, button );

						return new SimpleObjectProperty<>( infoOptions );
					}
				} );

		this.tcSerial.setCellValueFactory( new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>, ObservableValue<String>>()
		{
			@Override
			public ObservableValue<String> call( TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> arg0 )
			{
				return new SimpleStringProperty( arg0.getValue().getSerialNo() );
			}
		} );

		// Serial and description cells show their text in a reusable label, starting from the
		// empty text given here.
		this.tcSerial.setCellFactory( new tcSerialCallback( "" ) );

		this.tcDescription.setCellValueFactory( new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>, ObservableValue<String>>()
		{
			@Override
			public ObservableValue<String> call( TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> arg0 )
			{
				return new SimpleStringProperty( arg0.getValue().getDescription() );
			}
		} );

		this.tcDescription.setCellFactory( new tcDescriptionCallback( "" ) );

		this.tcConnection.setCellValueFactory( new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, ConnectionOptions>, ObservableValue<ConnectionOptions>>()
		{
			@Override
			public ObservableValue<ConnectionOptions> call( TableColumn.CellDataFeatures<CommonConnectionTVEntry, ConnectionOptions> param )
			{
				CommonConnectionTVEntry entry = param.getValue();

				String cellStr = entry.getConnection();
				// The row's connection code is mapped to a ConnectionOptions value for the combo
				// cell. getConnection returns the code and setConnection stores it back.
				ConnectionOptions cellValue = ConnectionOptions.getByCode( cellStr );
				return new SimpleObjectProperty<>( cellValue );
			}
		} );

		// Before any selection, new connection cells offer every ConnectionOptions value.
		this.conOptsList = FXCollections.observableArrayList( ConnectionOptions.values() );
		this.tcConnection.setCellFactory( new tcConnectionCallback( conOptsList ) );

		// On each selection the column gets a new cell factory built from that row's options. Only
		// cells created after this use the new list.
		tvDeviceView.getSelectionModel().selectedItemProperty().addListener( ( obs, oldSelection, newSelection ) ->
		{
			if (newSelection != null)
			{
				setConOptionsList( FXCollections.observableArrayList( newSelection.getConOptsList() ) );
				tcConnection.setCellFactory( new tcConnectionCallback( getConOptionsList() ) );
			}
		} );

		// A commit writes the chosen option's code back to the edited row's entry.
		this.tcConnection.setOnEditCommit( (event) ->
		{
			TablePosition<CommonConnectionTVEntry, ConnectionOptions> pos = event.getTablePosition();

			ConnectionOptions newValue = event.getNewValue();
			int row = pos.getRow();

			CommonConnectionTVEntry entry = event.getTableView().getItems().get( row );
			entry.setConnection( newValue.getCode() );
		} );

		this.tvDeviceView.setItems( tvEntryListObv );
	}

	/**
	 * Connects to a row in this order: reject locked devices, reject devices owned by a virtual
	 * device, work out stream support, reject known incompatible devices, then connect for
	 * streaming or through legacy breaker support. The first rejection shows a dialog and returns.
	 */
	private void handleConnection( CommonConnectionTVEntry selectedRow )
	{
		String deviceRaw = selectedRow.getDeviceSpecifier( null );

		// Cleared on every attempt, so breaker support from an earlier connection cannot carry
		// over into a streaming connection or a failed attempt.
		Globals.standaloneBreakerSupport = null;

		if ( selectedRow.getIsLocked() )
		{
			Alert alert = new Alert( Alert.AlertType.INFORMATION );
			alert.initOwner( this.stage );
			alert.setTitle( "Information" );
			alert.setHeaderText( null );
			alert.setContentText( "Device " + deviceRaw + " cannot be connected to because is locked, it is either not responding, or is open in another application" );
			alert.showAndWait();
			return;
		}

		String deviceSerial = selectedRow.getSerialNo();
		StringBuilder vdName = new StringBuilder();
		// vdName is filled by the utility call and is read only to name the owning virtual device
		// in the dialog.
		if ( VirtualDeviceUtilities.isOwnedByVirtualDevice( deviceSerial, vdName ) )
		{
			Alert alert = new Alert( Alert.AlertType.INFORMATION );
			alert.initOwner( this.stage );
			alert.setTitle( "Information" );
			alert.setHeaderText( null );
			alert.setContentText( "Device " + deviceRaw + " cannot be connected to because it is controlled by virtual device " + vdName.toString() );
			alert.showAndWait();
			return;
		}

		boolean hasStream;
		// A TCP row that does not report streaming is checked again with a live query. Other
		// connection types trust the row's flag.
		if ( selectedRow.getConnection().equalsIgnoreCase( "TCP" ) )
		{
			if ( !selectedRow.isHasStream() )
			{
				hasStream = forceHasStreamQuery( deviceRaw );
			}
			else
			{
				hasStream = true;
			}
		}
		else
		{
			hasStream = selectedRow.isHasStream();
		}

		// Check if this is a device we know isn't compatible
		final boolean isLegacyDevice = checkForLegacyDevice( deviceRaw );
		if ( isLegacyDevice )
		{
			showLegacyDeviceAlert( selectedRow, deviceRaw );
			return;
		}

		LOGGER.info( "Connecting to device: " + deviceRaw );

		// Setting the device to empty and then to the target fires the change even when the same
		// device was already set, and the listener in initialize ignores the empty value.
		if ( hasStream )
		{
			CCSData ccsData = CCSData.getInstance();
			ccsData.setConnectionType( CCSData.ConnectionType.DEVICE );

			// For our global properties, first clear what was already there (to force the state change)
			// and then set to the selected device
			Globals.STREAM_CONTROL_PROPERTIES.setConnectedDevice( "" );
			Globals.STREAM_CONTROL_PROPERTIES.setConnectedDevice( deviceRaw );

			LOGGER.info( "Successfully connected to device: " + deviceRaw );
		}
		else
		{
			// Without streaming, the device connects only when its reported firmware and FPGA
			// versions have legacy breaker support. Otherwise the user gets the unsupported-device
			// alert.
			BreakerSupport breakerSupport = checkForLegacyBreaker( deviceRaw );
			if ( breakerSupport != null )
			{
				CCSData ccsData = CCSData.getInstance();
				ccsData.setConnectionType( CCSData.ConnectionType.DEVICE );

				// For our global properties, first clear what was already there (to force the state change)
				// and then set to the selected device
				Globals.STREAM_CONTROL_PROPERTIES.setConnectedDevice( "" );
				Globals.STREAM_CONTROL_PROPERTIES.setConnectedDevice( deviceRaw );
				// The breaker support is stored after the device is set. The window close that the
				// property change triggers is deferred, so it is in place by then.
				Globals.standaloneBreakerSupport = breakerSupport;

				LOGGER.info( "Successfully connected to device: " + deviceRaw );
			}
			else
			{
				showLegacyDeviceAlert( selectedRow, deviceRaw );
			}
		}
	}

	/**
	 * Sends "*idn?" to the device over the blocking server and reads its response lines. The first
	 * line matching each pattern supplies that version, and Double.MAX_VALUE marks a version that
	 * was not found.
	 */
	private BreakerSupport checkForLegacyBreaker( String deviceRaw )
	{
		CmdStruct idnCommand = new CmdStruct();
		idnCommand.command = deviceRaw + " *idn?";
		QISManager.getInstance().getQISIOServerBlocking().executeCommand( idnCommand );

		List<String> response = idnCommand.response;
		double firmware = response.stream()
				.map( FIRMWARE_PATTERN::matcher )
				.filter( Matcher::matches )
				.map( matcher -> matcher.group( "version" ) )
				.mapToDouble( Double::parseDouble )
				.findFirst()
				.orElse( Double.MAX_VALUE );
		double fpga = response.stream()
				.map( FPGA_PATTERN::matcher )
				.filter( Matcher::matches )
				.map( matcher -> matcher.group( "version" ) )
				.mapToDouble( Double::parseDouble )
				.findFirst()
				.orElse( Double.MAX_VALUE );
		// Both versions must be found before LegacyBreakerSupport is asked. For example, with
		// firmware 2.5 and no FPGA line this returns null.
		if ( firmware != Double.MAX_VALUE && fpga != Double.MAX_VALUE )
		{
			return LegacyBreakerSupport.getInstance().getBreakerSupport( deviceRaw, firmware, fpga );
		}
		return null;
	}

	/**
	 * Row-state version of the breaker check. It uses the stored processor and FPGA strings
	 * instead of querying the device, and a null or unmatched string gives false.
	 */
	private boolean isLegacyBreaker( String deviceRaw, String processorRaw, String fpgaRaw )
	{
		if ( processorRaw == null || fpgaRaw == null )
		{
			return false;
		}

		Matcher firmwareMatcher = FIRMWARE_PATTERN.matcher( processorRaw );
		if ( !firmwareMatcher.matches() )
		{
			return false;
		}
		// The whole processor string must match, so here only one exact line is accepted, not a
		// multi-line response.
		double firmware = Double.parseDouble( firmwareMatcher.group( "version" ) );
		Matcher fpgaMatcher = FPGA_PATTERN.matcher( fpgaRaw );
		if ( !fpgaMatcher.matches() )
		{
			return false;
		}
		double fpga = Double.parseDouble( fpgaMatcher.group( "version" ) );
		if ( firmware == Double.MAX_VALUE || fpga == Double.MAX_VALUE )
		{
			return false;
		}
		return LegacyBreakerSupport.getInstance().hasBreakerSupport( deviceRaw, firmware, fpga );
	}

	/**
	 * Case-insensitive substring test on the device specifier. For example "TCP::QTL1455-..."
	 * returns true.
	 */
	private boolean checkForLegacyDevice( String deviceRaw )
	{
		String deviceRawAsLower = deviceRaw.toLowerCase();
		if ( deviceRawAsLower.contains( "qtl1455" ) )
		{
			// Device is incompatible
			return true;
		}

		return false;
	}

	/**
	 * Shows a blocking dialog with no owner window, then logs the row's original device string for
	 * diagnosis.
	 */
	private void showLegacyDeviceAlert( CommonConnectionTVEntry selectedRow, String deviceRaw )
	{
		Alert alert = new Alert( Alert.AlertType.INFORMATION );
		alert.setTitle( "Information" );
		alert.setHeaderText( null );
		final String contentText = "Device " + deviceRaw + " does not support streaming or breaker functionality.\nEnsure you have the latest version of QPS or contact support@vendor.example for help.";
		alert.setContentText( contentText );
		alert.showAndWait();

		final String logMsg = "Details of device found not to support streaming or breaker: " + selectedRow.getOrigDeviceString();
		LOGGER.info( logMsg );
	}

	/**
	 * Sends "*idn?" to the device and then "$list details" over the blocking server. It returns
	 * true only if the first details line containing the specifier also contains "Stream:Yes".
	 */
	private boolean forceHasStreamQuery( String deviceRaw )
	{
		QISIOServer server = QISManager.getInstance().getQISIOServerBlocking();

		boolean retVal = false;

		// Check for valid streaming device, send this command to the local server
		CmdStruct cmdForceIdentify = new CmdStruct();
		cmdForceIdentify.command = deviceRaw + " *idn?";
		server.executeCommand( cmdForceIdentify );

		// Confirm stream mode response
		CmdStruct cmdUpdateList = new CmdStruct();
		cmdUpdateList.command = "$list details";
		server.executeCommand( cmdUpdateList );

		// Only the first line that mentions the device is checked. If no line mentions it, the
		// result stays false.
		for( String str : cmdUpdateList.response )
		{
			if( str.contains( deviceRaw ) == true )
			{
				int pos = str.indexOf( "Stream:Yes" );
				// The test is pos > 0, not >= 0, so a line that starts with "Stream:Yes" counts as
				// false.
				retVal = pos > 0;
				break;
			}
		}

		return retVal;
	}

	public ObservableList<CommonConnectionTVEntry> getTvEntryListObv()
	{
		return this.tvEntryListObv;
	}

	/**
	 * Null until onQISServerReady has taken the server's list.
	 */
	public ObservableList<String> getDeviceList()
	{
		return this.oDeviceList;
	}

	private ObservableList<ConnectionOptions> getConOptionsList()
	{
		return this.conOptsList;
	}

	/**
	 * Replaces the shared options list. Combo cells already built keep the list they were
	 * constructed with.
	 */
	private void setConOptionsList( ObservableList<ConnectionOptions> conOps )
	{
		this.conOptsList = conOps;
	}

	public Button getUpdateButton()
	{
		return this.btnUpdate;
	}

	/**
	 * Must be called after FXML loading. The IP-address button, recent recordings and device
	 * recovery all use objects created here.
	 */
	public void initialise( Stage stage, CCSData ccsData )
	{
		this.stage = stage;

		this.ccsData = ccsData;

		// From here on the placeholder text follows CCSData.
		this.lblPlaceHolderText.textProperty().bind( ccsData.getPlaceholderTextProperty() );

		// onQISServerReady runs when the server's ready future completes, which may be on another
		// thread.
		QISManager.getInstance().getQISIOServerReadyFuture()
				.thenRun( this::onQISServerReady );

		// Create some classes and link them to this object
		this.addIPAddress = new AddIPAddress( this );

		// And the recent recordings
		this.recentRecordings = new RecentRecordings( this.mnuRecentRecordings, false, this.stage );
		this.mnuRecentRecordings.setVisible( true );

		// And the recover screen
		this.deviceRecover = new DeviceRecover( stage );
	}

	/**
	 * Server setup for the table: enables polling, requests a scan, subscribes to the device list
	 * and to scan errors, starts AvailableDevicesToCheck, and fills the table once.
	 */
	private void onQISServerReady()
	{
		// The work runs on the FX thread because it changes table contents and UI listeners.
		JavaFXUtilities.runOnFxThread( () ->
		{
			// Switch on the refresh of the device list
			QISIOServer server = QISManager.getInstance().getQISIOServer();
			server.enableDevicePolling( true );

			// Start with a scan
			this.performDeviceScan();

			// Get our observable list of devices
			oDeviceList = server.getDeviceList();

			// Rebuild the table whenever the server's device list changes
			oDeviceList.addListener( (ListChangeListener<String>) c -> this.refreshDisplayedList() );

			// Get our error listener, so if for example we get failure to find a firmware file, we can show a message to the user
			scanErrors = server.getScanErrors();
			// Each scan-error change recomputes row states, then posts or clears the warning. The
			// warning needs at least one error in total; for example {"A": ["x"], "B": []} gives a
			// total of 1.
			scanErrors.addListener( (MapChangeListener<? super String, ? super List<String>>) change ->
			{
				this.updateRowStates();

				// Show a warning while any device has scan errors, otherwise clear it
				boolean showUserMessage = scanErrors.values().stream().filter( Objects::nonNull ).mapToInt( List::size ).sum() > 0;

				if ( showUserMessage )
				{
					// Only devices with errors are listed, sorted by serial. For example {"B":
					// ["y"], "A": ["x"]} becomes "Device: A\nx" and "Device: B\ny", joined by a
					// blank line.
					final List<String> formattedErrors = scanErrors.entrySet().stream().filter( entry -> entry.getValue() != null && !entry.getValue().isEmpty() )
							.sorted( Map.Entry.comparingByKey() )
							.map( entry -> "Device: " + entry.getKey() + "\n" + String.join( "\n", entry.getValue() ) )
							.toList();
					final String messageContent = "Errors occurred during device scanning. Some devices may not be in a usable state.\n"
							+ "\n"
							+ String.join( "\n\n", formattedErrors );
					UserMessageDialog.showWarning( DEVICE_SCAN_ERRORS, messageContent, UserMessageDialog.DuplicateBehaviour.IGNORE, UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW, UserMessageDialog.NotificationBehaviour.ACTIVE );
				}
				else
				{
					// With no errors left, every message posted under this header is withdrawn.
					UserMessageDialog.removeAllMatchingHeader( DEVICE_SCAN_ERRORS );
				}
			} );

			// Check the available devices
			new AvailableDevicesToCheck( this );

			// And show the current device list
			this.refreshDisplayedList();
		} );
	}

	/**
	 * Rebuilds every row from the server's device strings on each change. Strings that decode to
	 * the same device, as decided by the entry's equals, merge into one row holding several
	 * connection options.
	 */
	private void refreshDisplayedList()
	{
		// Clear our current list, to recreate
		tvEntryListObv.clear();

		// Take the strings in the oDevice list and convert to TV
		for( String nextDeviceString : oDeviceList )
		{
			// An entry that fails to decode is dropped without notice.
			CommonConnectionTVEntry decodedEntry = new CommonConnectionTVEntry( nextDeviceString );
			if( !decodedEntry.isValid() )
			{
				// Skip entries that could not be decoded
				continue;
			}

			String connectionType = decodedEntry.getConnection();
			// REST connections are never listed.
			if( connectionType.equalsIgnoreCase( "REST" ) )
			{
				continue;
			}

			// See if a module with same name exists in the list already
			tvEntryListObv.stream().filter( existingEntry -> existingEntry.equals( decodedEntry ) ).findFirst()
					.ifPresentOrElse(
							entry -> entry.addConOption(decodedEntry ),
							() -> tvEntryListObv.add( decodedEntry )
					);

			// Give the entry the device recovery handler
			decodedEntry.setDeviceReset( this.deviceRecover );
		}

		// States are recomputed after the rebuild because the new entries start without them. This
		// needs scanErrors to be set, and onQISServerReady assigns it before its first refresh.
		updateRowStates();
	}

	/**
	 * Gives each row one state, checked in precedence order: scan issue, then not usable, then
	 * locked, otherwise none. For example, a locked row that has no stream and no legacy breaker
	 * support becomes NOT_USABLE.
	 */
	private void updateRowStates() {
		for (CommonConnectionTVEntry row : tvEntryListObv) {
			InfoOptions state = InfoOptions.NONE;

			final boolean isLocked = row.getIsLocked();
			// A serial missing from scanErrors counts as having no errors.
			final boolean hasScanError = !scanErrors.getOrDefault( row.getSerialNo(), Collections.emptyList() ).isEmpty();
			boolean usable = row.isHasStream();
			// A row without streaming is still usable when its stored versions have legacy breaker
			// support, the same rule handleConnection applies.
			if ( !usable )
			{
				usable = isLegacyBreaker(row.getSerialNo(), row.getProcessor(), row.getFpga());
			}


			if ( hasScanError )
			{
				state = InfoOptions.SCAN_ISSUE;
			}
			else if ( !usable )
			{
				state = InfoOptions.NOT_USABLE;
			}
			else if ( isLocked )
			{
				state = InfoOptions.DEVICE_LOCKED;
			}

			row.setState( state );

			// Rows with this exact serial, compared case-insensitively, get a fixed description in
			// place of the decoded one.
			if( row.getSerialNo().equalsIgnoreCase( "QTL0000-00-000" ) == true )
			{
				row.setDescription( "In-Use / Locked / Missing Driver / Missing Permissions" );
			}

		}
	}

	/**
	 * Switching on creates five new columns and widens the stage to 1200. Switching off removes
	 * every column after the first four and sets the width to 660, but only if extra columns
	 * exist.
	 */
	private void updateView()
	{
		boolean isAdvView = this.toolsAdvancedViewMenuItem.isSelected();

		if( isAdvView == true )
		{
			// New column objects are made on each switch-on. The width listener reads the latest
			// ones through these fields.
			this.tcIP = new TableColumn( "IP Address" );
			this.tcPartNumber = new TableColumn( "Part Number" );
			this.tcNetBIOS = new TableColumn( "NetBIOS" );
			this.tcFW = new TableColumn( "Firmware" );
			this.tcFPGA = new TableColumn( "FPGA" );

			this.tcIP.setPrefWidth( 120 );
			this.tcIP.setMinWidth( 120 );
			this.tcPartNumber.setPrefWidth( 120 );
			this.tcPartNumber.setMinWidth( 120 );
			this.tcNetBIOS.setPrefWidth( 120 );
			this.tcNetBIOS.setMinWidth( 120 );
			this.tcFW.setPrefWidth( 100 );
			this.tcFW.setMinWidth( 100 );
			this.tcFPGA.setPrefWidth( 100 );
			this.tcFPGA.setMinWidth( 100 );

			this.tcIP.setCellFactory( new tcDescriptionCallback( "" ) );
			this.tcPartNumber.setCellFactory( new tcDescriptionCallback( "" ) );
			this.tcNetBIOS.setCellFactory( new tcDescriptionCallback( "" ) );
			this.tcFW.setCellFactory( new tcDescriptionCallback( "" ) );
			this.tcFPGA.setCellFactory( new tcDescriptionCallback( "" ) );

			this.tcIP.setCellValueFactory( new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>, ObservableValue<String>>()
			{
				@Override
				public ObservableValue<String> call( TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> cctvEntry )
				{
					String serialNumber = cctvEntry.getValue().getSerialNo();

					// Get properties for the device
					DeviceProperties devProperties = deviceProperties.get( serialNumber );
					if( devProperties == null )
					{
						devProperties = new DeviceProperties( serialNumber );
						devProperties.getDeviceProperties();

						deviceProperties.put( serialNumber, devProperties );
					}

					String ipAddress = devProperties.getDeviceProperties().get( "IP" );
					return new SimpleStringProperty( ipAddress );
				}
			} );

			this.tcPartNumber.setCellValueFactory( new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>, ObservableValue<String>>()
			{
				@Override
				public ObservableValue<String> call( TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> cctvEntry )
				{
					String serialNumber = cctvEntry.getValue().getSerialNo();

					// Get properties for the device
					DeviceProperties devProperties = deviceProperties.get( serialNumber );
					if( devProperties == null )
					{
						devProperties = new DeviceProperties( serialNumber );
						devProperties.getDeviceProperties();

						deviceProperties.put( serialNumber, devProperties );
					}

					String partNumber = devProperties.getDeviceProperties().get( "PartNumber" );
					return new SimpleStringProperty( partNumber );
				}
			} );

			this.tcNetBIOS.setCellValueFactory( new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>, ObservableValue<String>>()
			{
				@Override
				public ObservableValue<String> call( TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> cctvEntry )
				{
					String serialNumber = cctvEntry.getValue().getSerialNo();

					// Get properties for the device
					DeviceProperties devProperties = deviceProperties.get( serialNumber );
					if( devProperties == null )
					{
						devProperties = new DeviceProperties( serialNumber );
						devProperties.getDeviceProperties();

						deviceProperties.put( serialNumber, devProperties );
					}

					String netBIOS = devProperties.getDeviceProperties().get( "NBName" );
					return new SimpleStringProperty( netBIOS );
				}
			} );

			this.tcFW.setCellValueFactory( new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>, ObservableValue<String>>()
			{
				@Override
				public ObservableValue<String> call( TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> cctvEntry )
				{
					String serialNumber = cctvEntry.getValue().getSerialNo();

					// Get properties for the device
					DeviceProperties devProperties = deviceProperties.get( serialNumber );
					if( devProperties == null )
					{
						devProperties = new DeviceProperties( serialNumber );
						devProperties.getDeviceProperties();

						deviceProperties.put( serialNumber, devProperties );
					}

					String fw = devProperties.getDeviceProperties().get( "Processor" );
					// Only the text after the first comma is shown, including any leading space.
					// For example "QTL123-4, 2.5" shows " 2.5", and a string with no comma is
					// shown whole.
					int commaIndex = fw.indexOf( "," );
					String fwVersion = fw;
					if( commaIndex != -1 )
					{
						fwVersion = fw.substring( commaIndex + 1 );
					}

					return new SimpleStringProperty( fwVersion );
				}
			} );

			this.tcFPGA.setCellValueFactory( new Callback<TableColumn.CellDataFeatures<CommonConnectionTVEntry, String>, ObservableValue<String>>()
			{
				@Override
				public ObservableValue<String> call( TableColumn.CellDataFeatures<CommonConnectionTVEntry, String> cctvEntry )
				{
					String serialNumber = cctvEntry.getValue().getSerialNo();

					// Get properties for the device
					DeviceProperties devProperties = deviceProperties.get( serialNumber );
					if( devProperties == null )
					{
						devProperties = new DeviceProperties( serialNumber );
						devProperties.getDeviceProperties();

						deviceProperties.put( serialNumber, devProperties );
					}

					String fpga = devProperties.getDeviceProperties().get( "FPGA" );
					int commaIndex = fpga.indexOf( "," );
					String fpgaVersion = fpga;
					if( commaIndex != -1 )
					{
						fpgaVersion = fpga.substring( commaIndex + 1 );
					}

					return new SimpleStringProperty( fpgaVersion );
				}
			} );

			// Appended after the four base columns, which is why switching off removes from index
			// four.
			this.tvDeviceView.getColumns().add( this.tcIP );
			this.tvDeviceView.getColumns().add( this.tcPartNumber );
			this.tvDeviceView.getColumns().add( this.tcNetBIOS );
			this.tvDeviceView.getColumns().add( this.tcFW );
			this.tvDeviceView.getColumns().add( this.tcFPGA );

			this.stage.setWidth( 1200 );
		}
		else
		{
			int numberCols = this.tvDeviceView.getColumns().size();
			if( numberCols > 4 )
			{
				this.tvDeviceView.getColumns().remove( 4, numberCols );

				this.stage.setWidth( 660 );
			}
		}
	}

	public Stage getStage()
	{
		return this.stage;
	}

	/**
	 * Prefix match. The first row whose serial starts with the given text wins, so "ABC" would
	 * return a row with serial "ABC-01". It returns null when no row matches.
	 */
	public CommonConnectionTVEntry getRowFromSerialNumber( String deviceSerialNum )
	{
		for ( CommonConnectionTVEntry rowEntry : this.tvEntryList )
		{
			String rowSerialNum = rowEntry.getSerialNo();
			if( rowSerialNum.startsWith( deviceSerialNum ) )
			{
				return rowEntry;
			}
		}

		return null;
	}

	/**
	 * Same prefix rule as getRowFromSerialNumber. It walks the table's rows by index and reads the
	 * backing list at the same index, which lines up because the table shows tvEntryListObv.
	 */
	public Button getInfoButtonFromSerialNumber( String deviceSerialNum )
	{
		int numberRows = this.tvDeviceView.getItems().size();
		for( int row = 0; row < numberRows; row++ )
		{
			CommonConnectionTVEntry rowEntry = this.tvEntryList.get( row );
			String rowSerialNum = rowEntry.getSerialNo();

			if( rowSerialNum.startsWith( deviceSerialNum ) == true )
			{
				// Calls the info column's value factory for that row, which registers the row's
				// button, so the lookup by the full row serial finds it.
				InfoOptions infoOptions = this.tcInfo.getCellData( row );

				return infoOptions.getButton( rowSerialNum );
			}
		}

		return null;
	}

	public ObservableMap<String, List<String>> getScanErrors()
	{
		return this.scanErrors;
	}

	public DeviceRecover getDeviceReset()
	{
		return this.deviceRecover;
	}

	/**
	 * Shows, for each row, the button registered under the row's serial in the InfoOptions value,
	 * centred in the cell.
	 */
	class tcInfoCallback implements Callback<TableColumn<CommonConnectionTVEntry, InfoOptions>, TableCell<CommonConnectionTVEntry, InfoOptions>>
	{
		public tcInfoCallback()
		{
		}

		@Override
		public TableCell<CommonConnectionTVEntry, InfoOptions> call( TableColumn<CommonConnectionTVEntry, InfoOptions> param )
		{
			TableCell<CommonConnectionTVEntry, InfoOptions> cell = new TableCell<>()
			{
				@Override
				protected void updateItem( InfoOptions infoOptions, boolean empty )
				{
					super.updateItem( infoOptions, empty );

					if( empty )
					{
						setGraphic( null );
					}
					else
					{
						// The entry is read by cell index from the table's items, since the cell
						// value holds only the shared enum.
						int cellIndex = this.getIndex();
						CommonConnectionTVEntry cellEntry = tvDeviceView.getItems().get( cellIndex );
						Button button = infoOptions.getButton( cellEntry.getSerialNo() );

						setGraphic( button );
					}
				}
			};

			cell.setStyle( "-fx-alignment: CENTER;" );

			return cell;
		}
	}

	/**
	 * Makes cells that each reuse one label, starting from the constructor's text and updated per
	 * row.
	 */
	static class tcSerialCallback implements Callback<TableColumn<CommonConnectionTVEntry, String>, TableCell<CommonConnectionTVEntry, String>>
	{
		private final String cellSerial;

		public tcSerialCallback( String cellSerial )
		{
			this.cellSerial = cellSerial;
		}

		@Override
		public TableCell<CommonConnectionTVEntry, String> call( TableColumn<CommonConnectionTVEntry, String> param )
		{
			// One label per cell, created once and updated on reuse instead of being rebuilt for
			// each row.
			Label cellLabel = new Label( this.cellSerial );

			TableCell<CommonConnectionTVEntry, String> cell = new TableCell<CommonConnectionTVEntry, String>()
			{
				@Override
				protected void updateItem( String cellText, boolean empty )
				{
					super.updateItem( cellText, empty );

					// Empty cells drop the graphic, so a recycled cell does not keep showing an
					// earlier row's text.
					if( empty )
					{
						setGraphic( null );
					}
					else
					{
						cellLabel.setText( cellText );
						setGraphic( cellLabel );
					}
				}
			};

			cell.setStyle( "-fx-alignment: CENTER-LEFT;" );

			return cell;
		}
	}

	/**
	 * Same label-reusing cell as the serial factory, also used for the five advanced columns.
	 */
	static class tcDescriptionCallback implements Callback<TableColumn<CommonConnectionTVEntry, String>, TableCell<CommonConnectionTVEntry, String>>
	{
		private final String cellDescription;

		public tcDescriptionCallback( String cellDescription )
		{
			this.cellDescription = cellDescription;
		}

		@Override
		public TableCell<CommonConnectionTVEntry, String> call( TableColumn<CommonConnectionTVEntry, String> param )
		{
			Label cellLabel = new Label( this.cellDescription );

			TableCell<CommonConnectionTVEntry, String> cell = new TableCell<CommonConnectionTVEntry, String>()
			{
				@Override
				protected void updateItem( String cellText, boolean empty )
				{
					super.updateItem( cellText, empty );

					if( empty )
					{
						setGraphic( null );
					}
					else
					{
						cellLabel.setText( cellText );
						setGraphic( cellLabel );
					}
				}
			};

			cell.setStyle( "-fx-alignment: CENTER-LEFT;" );

			return cell;
		}
	}

	/**
	 * Builds cells holding a fixed-width combo of connection options. The combo starts from the
	 * list given at construction, writes the chosen code back to its row, and refills itself from
	 * that row's own options when pressed.
	 */
	class tcConnectionCallback implements Callback<TableColumn<CommonConnectionTVEntry, ConnectionOptions>, TableCell<CommonConnectionTVEntry, ConnectionOptions>>
	{
		private final ObservableList<ConnectionOptions> connOptions;

		public tcConnectionCallback( ObservableList<ConnectionOptions> connOptions )
		{
			this.connOptions = connOptions;
		}

		@Override
		public TableCell<CommonConnectionTVEntry, ConnectionOptions> call( TableColumn<CommonConnectionTVEntry, ConnectionOptions> param )
		{
			// The combo is made once per cell and reused as rows scroll. Its width is fixed at 75
			// for minimum, preferred and maximum.
			ComboBox<ConnectionOptions> combo = new ComboBox<>();

			// Set width of combo box
			final int comboBoxW = 75;
			combo.setMinWidth( comboBoxW );
			combo.setPrefWidth( comboBoxW );
			combo.setMaxWidth( comboBoxW );

			// Populate combo box with all entries
			combo.getItems().addAll( this.connOptions );

			// Select the first entry
			combo.getSelectionModel().selectFirst();

			// Create cell factory
			TableCell<CommonConnectionTVEntry, ConnectionOptions> cell = new TableCell<CommonConnectionTVEntry, ConnectionOptions>()
			{
				@Override
				protected void updateItem( ConnectionOptions cOptions, boolean empty )
				{
					super.updateItem( cOptions, empty );

					if( empty )
					{
						setGraphic( null );
					}
					else
					{
						// The row's current option is shown in the combo for the row this cell now
						// displays.
						combo.setValue( cOptions );
						setGraphic( combo );
					}
				}
			};

			cell.setStyle( "-fx-alignment: CENTER;" );

			// The row is found by the cell's current index, so the code is written to whichever
			// row the cell shows now. A null selection writes nothing.
			combo.setOnAction( event ->
			{
				CommonConnectionTVEntry cellEntry = tvDeviceView.getItems().get( cell.getIndex() );
				ConnectionOptions selectedItem = combo.getSelectionModel().getSelectedItem();

				if( selectedItem != null)
					cellEntry.setConnection( selectedItem.getCode() );
			} );

			// On press the combo's items are replaced with this row's options. The previous choice
			// is kept only if this row also offers it.
			combo.setOnMousePressed( (event) ->
			{
				ConnectionOptions selectedItem = combo.getSelectionModel().getSelectedItem();
				CommonConnectionTVEntry cellEntry = tvDeviceView.getItems().get( cell.getIndex() );

				setConOptionsList( FXCollections.observableArrayList( cellEntry.getConOptsList() ) );

				combo.getItems().clear();
				combo.getItems().addAll( getConOptionsList() );

				// If the earlier choice is not offered by this row, nothing is selected after the
				// refill.
				if( selectedItem != null && cellEntry.getConOptsList().contains( selectedItem ) )
				{
					combo.getSelectionModel().select( selectedItem );
				}
			} );

			return cell;
		}
	}
}
