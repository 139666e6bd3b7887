/*
 * Holds a self-test section bound from XML: any number of MeasureVoltage elements and one Feature,
 * which starts as an empty Feature rather than null.
 */
package device.deviceXML;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

public class SelfTest
{	
	@XmlElement(name="MeasureVoltage")
	public List<MeasureVoltage> getMeasureVoltages() { return MeasureVoltages; }
	/**
	 * Although named as a setter, it appends, so each bound element is added to the list instead
	 * of replacing it.
	 */
	public void setMeasureVoltages(MeasureVoltage measureVoltage) { MeasureVoltages.add(measureVoltage); }
	private List<MeasureVoltage> MeasureVoltages = new ArrayList<MeasureVoltage>();
	
	@XmlElement(name="Feature", nillable = true)
	public Feature getFeature() { return feature; }
	public void setFeature(Feature feature) { this.feature = feature; }
	private Feature feature = new Feature();
    
}
