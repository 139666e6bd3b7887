/*
 * Builds the measurement capabilities of a virtual device from its device XML features in one pass
 * at construction: a feature named FixtureSupport becomes a FixtureSupport, and one named
 * SampleEngine becomes a SampleEngine. Callers then read the device and the two objects through
 * the getters, and either object stays null when its feature is absent.
 */
package measure;

import java.util.List;

import device.deviceXML.Feature;
import device.deviceXML.Features;
import device.deviceXML.Param;
import device.virtualDevice.VirtualDevice;

/**
 * Holds the measurement features (fixture support and sample engine) built
 * from the device XML.
 */
public class Measure {
	
	protected VirtualDevice virtualDevice;
	
	// Extracted from the deviceXML
	protected FixtureSupport fixtureSupport;
	protected SampleEngine sampleEngine;

	//*** Constructors *********************************************************
	
	public Measure(VirtualDevice virtualDevice, Features measureFeatures) {
		this.virtualDevice = virtualDevice;
		buildFromDeviceXML(measureFeatures);	
	}
	
	
	//*** Construction methods *************************************************
	
	
	private boolean buildFromDeviceXML(Features measureFeatures) {
		
		fixtureSupport = null;
		sampleEngine = null;
		
        // Names are matched exactly, and if a name appears twice, the later feature replaces the
        // object built from the earlier one.
        for (Feature feature : measureFeatures.features) {
            
        	if (feature.getName().equals("FixtureSupport")) {
            	FixtureSupport.FixtureType fixtureType = FixtureSupport.FixtureType.UNKNOWN;
            	for (Param param : feature.getParam()) {
            		if (param.getName().equals("FixtureType"))
                		fixtureType = FixtureSupport.FixtureType.makeFixtureType(param.getValue());
            	}
                fixtureSupport = new FixtureSupport(fixtureType);
            }
            
            if (feature.getName().equals("SampleEngine")) {
            	SampleEngine.StreamType streamType = SampleEngine.StreamType.UNKNOWN;
            	// Stays 0 when no BaseRate param is given, which SampleEngine.baseRateUS reports
            	// as -1, while a non-numeric value makes Long.parseLong throw.
            	long baseRate = 0;
            	for (Param param : feature.getParam()) {
            		if (param.getName().equals("StreamType"))
                		streamType = SampleEngine.StreamType.makeStreamType(param.getValue());
            		if (param.getName().equals("BaseRate"))
                		baseRate = Long.parseLong(param.getValue());
                }
                // Averaging options come from the first parameter list's values, whatever that
                // list is named.
                List<String> hwAveraging = feature.getParamList().getFirst().getValueList();
                sampleEngine = new SampleEngine(streamType, baseRate, hwAveraging);
            }
            
        }
        
		// Reports false when either feature was missing, leaving that field null.
		if (fixtureSupport == null || sampleEngine == null)
			return false;
		
        return true;
	}	
	
	
	//*** public methods *******************************************************
	
	public VirtualDevice getVirtualDevice() {
		return virtualDevice;
	}
	
	public FixtureSupport getFixtureSupport() {
		return fixtureSupport;
	}

	public SampleEngine getSampleEngine() {
		return sampleEngine;
	}

	
}
