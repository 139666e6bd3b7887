/*
 * Rebuilds a device from a saved recording folder for viewing only. The constructor checks for a
 * state-information subfolder and reads the fixture and device XML from it through readXMLFile.
 * Only when the archive config reports a valid XML version and a device does it build the
 * definition and initialise supply, measure, triggering, self-test, polled measurements and
 * fixture. layoutChartWindowTabs repeats that same condition and adds each tab with all of its
 * controls disabled.
 */
package device.virtualDevice;

import application.ChartWindowController;
import application.chartWindow.tabPanes.OutputTabPane;
import application.chartWindow.tabPanes.PatternsTabPane;
import application.chartWindow.tabPanes.RecordingTabPane;
import application.chartWindow.tabPanes.base.TabManager;
import application.chartWindow.tabPanes.triggering.TriggeringTabPane;

import deviceUI.ChartMode;
import deviceUI.DeviceConfigurationArchive;

import fixtures.Fixture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import device.deviceXML.XMLDeviceDefinition;

public class ArchivedDevice extends VirtualDevice {

	/**
	 * Set once by checkRecDirExists in the constructor; it gates both initialisation and tab
	 * layout.
	 */
	private boolean isDirPresent;
	/**
	 * Created with this device; it receives the directory path and XML strings read in the
	 * constructor.
	 */
	private final DeviceConfigurationArchive archiveConfig = new DeviceConfigurationArchive(this);
	
	public ArchivedDevice(String path, ChartMode mode) {
		super(mode);
		
		// Must run before the isDirPresent check; otherwise the field is still false and nothing
		// loads.
		checkRecDirExists(path);
		
		if (isDirPresent) {
			archiveConfig.recordingDir = Paths.get(path, "state-information").toString();
			archiveConfig.fixtureXML = readXMLFile(archiveConfig.recordingDir, "fixture_information.xml");
			archiveConfig.deviceXML  = readXMLFile(archiveConfig.recordingDir, "config_supports.xml");
			
			// If either condition fails, the device stays uninitialised and layoutChartWindowTabs
			// adds no tabs.
			if (archiveConfig.isXmlVersionValid && archiveConfig.hasDevice()) {
				setXMLDeviceDefinition(XMLDeviceDefinition.createFromXML(archiveConfig.deviceXML));
				initArchive(getXMLDeviceDefinition());
			}
		}
	}
	
	private void initArchive(XMLDeviceDefinition xmlDev) {
		// Copies the definition's sections into inherited fields before the init calls that
		// receive them.
		identity = xmlDev.Identity;
		triggering = xmlDev.triggering;
		supply = xmlDev.supply;
		initSupply(supply);
		initMeasure(xmlDev.measure);
		initTriggering(triggering);
		initSelfTest(xmlDev.selfTest);
		intiPolledMeasurements(xmlDev.polledMeasurements);
		initFixture();
	}
	
	private void initFixture() {
		fixture = new Fixture(this);
	}
	
	/**
	 * Returns null when the file is missing, unreadable or empty, or when its header version check
	 * fails; otherwise returns the second extracted element.
	 */
	public String readXMLFile(String path, String file) {
		String filePath = Paths.get(path, file).toString();
		if(!Files.exists(Paths.get(filePath)))
			return null;
		String content = null;
		try {
			 content = Files.readString(new File(filePath).toPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (content == null || content.isEmpty()) {
			return null;
		}

		String[] xmlElements = archiveConfig.extractXmlElements(content);
		if (!archiveConfig.checkHeaderVersion(xmlElements[0], filePath)) {
			return null;
		}
		
		return xmlElements[1];
	}
	
	@Override
	public void layoutChartWindowTabs(ChartWindowController chartWindowController) {
		if (isDirPresent && archiveConfig.isXmlVersionValid && archiveConfig.hasDevice()) {
			if(fixture != null) {
			  boolean isOutputTab = true;
			  int powerControl = fixture.getFixtureChannels().getPowerControl();
			  // PAM_AC parts with a power control value of 0 get no Outputs tab.
			  if (identity.isPAM_AC()&&(powerControl == 0))
				  isOutputTab = false;
			  if (isOutputTab)//If there is no power control then don't display the 'Outputs' tab
				 {
				  OutputTabPane outputTabPane = new OutputTabPane(this);
				  // Even when allowed, the Outputs tab is added only if it has usable controls.
				  if (outputTabPane.hasUsableControls()) {
					  outputTabPane.disableAll();
					  chartWindowController.getTabManager().createTab(TabManager.TabLocation.LEFT, outputTabPane);
				  }
				 }
			}
			
			RecordingTabPane recordingTabPane = new RecordingTabPane(chartWindowController, this);
			recordingTabPane.disableAll();
			chartWindowController.getTabManager().createTab(TabManager.TabLocation.LEFT, recordingTabPane);

			// vSupply is inherited; the Patterns tab appears only for pattern-generator supplies.
			boolean supportsPatternGeneration = vSupply.isPatternGenerator();
			if (supportsPatternGeneration) {
			  PatternsTabPane patternsTabPane = new PatternsTabPane(chartWindowController, this);
			  patternsTabPane.disableAll();
			  chartWindowController.getTabManager().createTab(TabManager.TabLocation.LEFT, patternsTabPane);
			}

			TriggeringTabPane triggeringTabPane = new TriggeringTabPane(chartWindowController, this);
			triggeringTabPane.disableAll();
			chartWindowController.getTabManager().createTab(TabManager.TabLocation.LEFT, triggeringTabPane);
		}
	}
	
	private void checkRecDirExists(String recPath) {
		String dir = Paths.get(recPath, "state-information").toString();
		Path dirPath = Paths.get(dir);
		isDirPresent = Files.exists(dirPath);
	}

	public DeviceConfigurationArchive getArchiveConfig() {
		return archiveConfig;
	}
	
}
