/*
 * Builds a device model from an XML definition: identity, supply, triggering, measurement, a
 * self-test flag, a fixture and the common and breaker controllers. The chart window tabs are then
 * chosen from that model. The two XML constructors open a connection and run init. The other two
 * leave the connection, definition and controllers null, so isLiveConnection reports false.
 * Controller initialisation runs asynchronously, so construction returns before the controllers
 * are ready. Subclasses can replace the supply or measurement setup and hook into stream start,
 * stop and delegation.
 */
package device.virtualDevice;

import application.ChartWindowController;
import application.chartWindow.tabPanes.BreakerTabPane;
import application.chartWindow.tabPanes.ExecuteCommand;
import application.chartWindow.tabPanes.OutputTabPane;
import application.chartWindow.tabPanes.PatternsTabPane;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.triggering.TriggeringTabPane;
import application.userMessages.UserMessageDialog;

import breaker.controller.BreakerController;
import breaker.controller.HardwareBreakerController;
import breaker.controller.SimpleMockBreakerController;
import breaker.model.support.BreakerSupport;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import dataSource.DeviceChannels;
import dataSource.OverridingStreamDelegate;

import deviceUI.ChartMode;
import deviceUI.DeviceConnection;

import deviceControl.DeviceCommandInterface;
import deviceControl.DeviceUIController;
import deviceControl.UIUpdater;

import fixtures.Fixture;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import measure.Measure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.controller.CommonController;
import device.controller.ErrorListener;
import device.controller.HardwareCommonController;
import device.deviceXML.Feature;
import device.deviceXML.Features;
import device.deviceXML.Identity;
import device.deviceXML.PolledMeasurements;
import device.deviceXML.SelfTest;
import device.deviceXML.Supply;
import device.deviceXML.XMLDeviceDefinition;

import utils.DebugUtil;

public class VirtualDevice {

	private static final Logger LOGGER = LoggerFactory.getLogger(VirtualDevice.class);
	protected DeviceUIController deviceUIController;
	protected DeviceConnection deviceConnection;
	private XMLDeviceDefinition xmlDev;
	
	protected DeviceStream deviceStream;
	protected Identity identity;
	protected VSupply vSupply;
	protected Fixture fixture;
	protected Measure measure;
	protected BreakerController breakerController;
	protected CommonController commonController;
	protected VirtualDeviceState virtualDeviceState;
	protected DeviceStatePoller deviceStatePoller;
	
	/**
	 * True only from the XML constructors; nothing shown changes it later.
	 */
	protected boolean isDeviceResponding;

	/**
	 * Starts false and is only raised by initSelfTest or the public setter.
	 */
	protected boolean supportsFaultInterrupts;
	/**
	 * Set only by the constructor that receives raw XML; the path-based constructor leaves it
	 * null.
	 */
	protected String xmlData;
	protected String fixtureXML;
	protected Supply supply;
	protected Features triggering;
	

	/*
	 * Configures a virtual device from an XML device definition.
	 * 
	 * One constructor loads the definition from a path and file name,
	 * the other parses the XML data passed in directly.
	 */
	public VirtualDevice(String rawDeviceName,
	                     DeviceUIController deviceUIController,
	                     String path,
	                     String fileName,
	                     ChartMode mode){
		this.deviceUIController = deviceUIController;
		this.isDeviceResponding = true;
		this.supportsFaultInterrupts = false;
		// Built before the definition is parsed; its presence is what isLiveConnection checks.
		this.deviceConnection = new DeviceConnection(rawDeviceName, deviceUIController.getDeviceDataPoll());
		this.xmlDev = XMLDeviceDefinition.createFromXML(path, fileName);
		this.virtualDeviceState = new VirtualDeviceState();
		// The poller and stream receive this before init fills in identity, supply and the
		// controllers.
		this.deviceStatePoller = new DeviceStatePoller(this);
		this.deviceStream = new DeviceStream(this);

		// Chart mode is applied after init, and setChartMode defers the actual property change to
		// the JavaFX thread.
		this.init(xmlDev);
		setChartMode(mode);
	}

	public VirtualDevice(String rawDeviceName,
	                     DeviceUIController deviceUIController,
	                     String xmlData,
	                     ChartMode mode){
		this.deviceUIController = deviceUIController;
		this.xmlData = xmlData;
		this.isDeviceResponding = true;
		this.supportsFaultInterrupts = false;
		this.deviceConnection = new DeviceConnection(rawDeviceName, deviceUIController.getDeviceDataPoll());
		this.xmlDev = XMLDeviceDefinition.createFromXML(xmlData);
		this.virtualDeviceState = new VirtualDeviceState();
		this.deviceStatePoller = new DeviceStatePoller(this);
		this.deviceStream = new DeviceStream(this);

		this.init(xmlDev);
		setChartMode(mode);
	}

	/**
	 * Builds a device with no connection or definition; init never runs, so identity, vSupply,
	 * fixture and the controllers stay null.
	 */
	public VirtualDevice(ChartMode mode){
		this.isDeviceResponding = false;
		this.xmlDev = null;
		this.deviceUIController = null;
		this.deviceConnection = null;
		this.virtualDeviceState = null;
		this.deviceStatePoller = null;
		this.deviceStream = null;
		this.supportsFaultInterrupts = false;
		setChartMode(mode);
	}
	
	/**
	 * Like the chart-mode variant, but chartModeProperty keeps its initial Unknown value.
	 */
	public VirtualDevice(){
		this.isDeviceResponding = false;
		this.xmlDev = null;
		this.deviceUIController = null;
		this.deviceConnection = null;
		this.virtualDeviceState = null;
		this.deviceStatePoller = null;
		this.deviceStream = null;
		this.supportsFaultInterrupts = false;
	}
	
	

	/**
	 * Order matters: vSupply must exist before the common controller's state listener calls it,
	 * the fixture and identity are handed to the common controller, and the breaker controller is
	 * given the common controller.
	 */
	private void init(XMLDeviceDefinition xmlDev){
		identity = xmlDev.Identity;
		supply = xmlDev.supply;
		triggering = xmlDev.triggering;

		initSupply(supply);
		initMeasure(xmlDev.measure);
		initSelfTest(xmlDev.selfTest);
		initFixture();
		initCommonController(xmlDev.supply);
		initBreakerSupport(xmlDev.supply);
	}

	public DeviceCommandInterface getDeviceCommandInterface(){
		return getDeviceConnection().getDeviceDataPoll().getDeviceCommandInterface();
	}
	
	public VirtualDeviceState getVirtualDeviceState() {
		return virtualDeviceState;
	}

	public DeviceStatePoller getDeviceStatePoller() {
		return deviceStatePoller;
	}

	public void setPollEnable(boolean enable) {
		this.deviceConnection.getDeviceDataPoll().setPollEnable(enable);
	}

	protected void intiPolledMeasurements(PolledMeasurements polledMeasurements) {		
	}

	private void initFixture() {
		this.fixture = new Fixture(this);		
	}

	/**
	 * Each missing level of the definition ends the check early; only a "FaultReporting" feature
	 * whose "SupportsFaultInterrupt" param is exactly "True" sets the flag, and nothing here
	 * clears it.
	 */
	protected void initSelfTest(SelfTest selfTest) {
		if (getXMLDeviceDefinition() == null)
			return;
		if (getXMLDeviceDefinition().selfTest == null)
			return;
		if (getXMLDeviceDefinition().selfTest.getFeature() == null)
			return;
		if (getXMLDeviceDefinition().selfTest.getFeature().getName().equals("FaultReporting")){

			Feature feature = getXMLDeviceDefinition().selfTest.getFeature();
			feature.getParam().forEach(param ->{
				if (param.getName().equals("SupportsFaultInterrupt") &&
						param.getValue().equals("True")){
					setSupportsFaultInterrupts(true);
				}
			});
		}
	}


	public boolean isSupportsFaultInterrupts() {
		return supportsFaultInterrupts;
	}

	public void setSupportsFaultInterrupts(boolean supportsFaultInterrupts) {
		this.supportsFaultInterrupts = supportsFaultInterrupts;
	}
		
	protected void initTriggering(Features triggering) {
		
	}
	
	protected void initMeasure(Features measureFeatures){
		measure = new Measure(this, measureFeatures);
	}


	/**
	 * Protected, so a subclass can substitute its own supply model before the controllers are
	 * wired to it.
	 */
	protected void initSupply(Supply supply){
		this.vSupply = new VSupply(this, supply);
	}


	private void initCommonController(Supply supply) {
		// Errors are shown on the JavaFX thread, and a new error replaces a duplicate dialog
		// instead of stacking it.
		ErrorListener commonErrorListener = error -> JavaFXUtilities.runOnFxThread(() -> UserMessageDialog.showError(
						"Device Error",
						error, UserMessageDialog.DuplicateBehaviour.REPLACE,
						UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW,
						UserMessageDialog.NotificationBehaviour.ACTIVE));

		// Commands from the controller are sent through ExecuteCommand with this device as the
		// target.
		commonController = new HardwareCommonController(
				command -> ExecuteCommand.executeCommand(this, command),
				supply,
				identity,
				fixture,
				true,
				identity.isPAM(),
				commonErrorListener
		);
		// Every state update forwards the output mode to vSupply, which ignores modes it has
		// already applied.
		commonController.addStateListener(state -> vSupply.setCurrentOPMode(state.getOutputMode()));

		// runAsync with no executor uses the common fork-join pool; failures are only logged, so
		// the device stays usable with an uninitialised controller.
		CompletableFuture.runAsync(() -> {
			try {
				commonController.initialize();
			} catch (Exception e) {
				LOGGER.error("Initialization failure", e);
			}
		});
	}


	private void initBreakerSupport(Supply supply) {
		// Unlike the pattern generator lookup, this name match ignores case.
		boolean hardwareSupportsBreaker = supply.getFeatures().stream()
				.anyMatch(feature -> feature.getName().equalsIgnoreCase("Breaker"));

		breaker.controller.ErrorListener breakerErrorListener = error -> JavaFXUtilities.runOnFxThread(() -> UserMessageDialog.showError(
						"Breaker Error",
						error, UserMessageDialog.DuplicateBehaviour.REPLACE,
						UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW,
						UserMessageDialog.NotificationBehaviour.ACTIVE));

		if (hardwareSupportsBreaker) {
			breakerController = new HardwareBreakerController(
					command -> ExecuteCommand.executeCommand(this, command),
					commonController,
					breakerErrorListener
			);
		} else {
			// Without a hardware breaker, a mock is built only when a debug support file is
			// available; otherwise breakerController stays null, supportsBreaker returns false and
			// no breaker tab is added.
			File mockBreakerSupportFile = DebugUtil.getMockBreakerSupportFile();
			if (mockBreakerSupportFile != null) {
				BreakerSupport breakerSupport = BreakerSupport.fromFile(mockBreakerSupportFile);

				breakerController = new SimpleMockBreakerController(
						breakerSupport,
						commonController,
						breakerErrorListener
				);
			}
		}

		if (breakerController != null) {
			CompletableFuture.runAsync(() -> {
				try {
					breakerController.initialize();
				} catch (Exception e) {
					LOGGER.error("Breaker initialization failure", e);
				}
			});
		}
	}


	/**
	 * Tabs are created on the left in a fixed order: output, recording, patterns, triggering,
	 * breaker.
	 */
	public void layoutChartWindowTabs(ChartWindowController chartWindowController){

		boolean isOutputTab;
		// PPM_PAM devices always get an output tab; PAM_AC devices lose it only when the fixture's
		// power control value is 0.
		if (identity.isPPM_PAM()){
			isOutputTab = true;
		} else if (identity.isPAM_AC() && fixture.getFixtureChannels().getPowerControl() == 0) {
			isOutputTab = false;
		} else {
			isOutputTab = true;
		}

		if (isOutputTab) {
			OutputTabPane outputTabPane = new OutputTabPane(this);
			// Even when the device qualifies, the output tab is skipped if it has no usable
			// controls.
			if (outputTabPane.hasUsableControls()) {
				chartWindowController.getTabManager().createTab(TabManager.TabLocation.LEFT, outputTabPane);
			}
		}

		//Recording 'Tab Pane'
		//This is a fixed tab that gives control of the recording.
		RecordingTabPane recordingTabPane = new RecordingTabPane(chartWindowController, this);
		chartWindowController.getTabManager().createTab(TabManager.TabLocation.LEFT, recordingTabPane);
		//Force re-notification of state after binding.
		recordingTabPane.notifyListeners();

		boolean supportsPatternGeneration = vSupply.isPatternGenerator();
		if (supportsPatternGeneration) {
			PatternsTabPane patternsTabPane = new PatternsTabPane(chartWindowController, this);
			chartWindowController.getTabManager().createTab(TabManager.TabLocation.LEFT, patternsTabPane);
		}

		TriggeringTabPane triggeringTabPane = new TriggeringTabPane(chartWindowController, this);
		chartWindowController.getTabManager().createTab(TabManager.TabLocation.LEFT, triggeringTabPane);

		if (breakerController != null) {
			BreakerTabPane breakerTabPane = new BreakerTabPane(chartWindowController, this);
			chartWindowController.getTabManager().createTab(TabManager.TabLocation.LEFT, breakerTabPane);
		}
	}

	/*
	 * Reports whether this device has a connection.
	 */
	public boolean isLiveConnection(){
		return deviceConnection!= null;
	}

	
	/*
	 * @return the connection reference of this device
	 */
	public DeviceConnection getDeviceConnection() {
		return deviceConnection;
	}


	public String getXMLData() {
		return xmlData;
	}


	public String getFixtureXML() {
		return fixtureXML;
	}


	public void setFixtureXML(String fixtureXML) {
		this.fixtureXML = fixtureXML;
	}

	public XMLDeviceDefinition getXMLDeviceDefinition() {
		return xmlDev;
	}



	public void setXMLDeviceDefinition(XMLDeviceDefinition xmlDev) {
		this.xmlDev = xmlDev;
	}



	public Identity getIdentity() {
		return identity;
	}

	
	protected void setVSupply(VSupply vSupply){
		this.vSupply = vSupply;
	}
	
	public VSupply getVSupply() {
		return vSupply;
	}


	public Fixture getFixture() {
		return fixture;
	}


	public Measure getMeasure(){
		return measure;
	}


	/*
	 * Returns a boolean signifying whether the device is considered responding
	 */
	public boolean isDeviceResponding() {
		return isDeviceResponding;
	}

	private final ObjectProperty<ChartMode> chartModeProperty = new SimpleObjectProperty<>(ChartMode.Unknown);
	public void setChartMode(ChartMode mode){
		// Because the set runs later on the JavaFX thread, reading the property right after this
		// call may still return the old mode.
		Platform.runLater(() -> chartModeProperty.set(mode));
	}
	public ObjectProperty<ChartMode> getChartModeProperty(){
		return chartModeProperty;
	}

	public void shutdown(){
		
		// The UI updater is stopped before the breaker controller shuts down; deviceUIController
		// is null in the two constructors without a definition.
		UIUpdater uiUpdater = deviceUIController.getUiUpdater();
		uiUpdater.stop();

		if (breakerController != null) {
			breakerController.shutdown();
		}
	}

	public DeviceStream getDeviceStream() {
		return deviceStream;
	}

	public BreakerController getBreakerController() {
		return breakerController;
	}

	public boolean supportsBreaker() {
		return breakerController != null;
	}

	public CommonController getCommonController() {
		return commonController;
	}

	public Supply getSupply() {
		return supply;
	}

	public Features getTriggering() {
		return triggering;
	}

	/**
	 * Can be overridden by subclasses to get a callback when a stream is started
	 */
	public void onStreamStart(DeviceChannels deviceChannels){
	}

	/**
	 * Can be overridden by subclasses to get a callback when a stream is stopped
	 */
	public void onStreamStop(){
	}

	/**
	 * Can be overridden by subclasses to provide a stream delegate
	 */
	public boolean hasOverridingStreamDelegate(){
		// The default of false matches getOverridingStreamDelegate returning null.
		return false;
	}

	/**
	 * Can be overridden by subclasses to provide a stream delegate
	 */
	public OverridingStreamDelegate getOverridingStreamDelegate(){
		return null;
	}

}
