/*
 * JAXB binding of the Supply section, read by field access; the wrapper annotations make Features
 * and Channels container elements, and each Feature or Channel child inside one becomes one entry
 * of the matching list, in document order.
 */
package device.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Supply section of a device definition: its supply features and supply channels.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Supply {

	@XmlElementWrapper(name="Features")
	@XmlElement(name="Feature")
	private List<Feature> features = new ArrayList<Feature>();

	@XmlElementWrapper(name="Channels")
	@XmlElement(name="Channel")
	private List<Channel> supplyChannels = new ArrayList<Channel>();

	public List<Feature> getFeatures() { return features; }

	public List<Channel> getSupplyChannels() { return supplyChannels; }

}
