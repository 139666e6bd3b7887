package device.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of Feature elements: the Measure and Triggering sections of a device definition, or the
 * Features section of the fixture channels.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Features {

	/**
	 * Each Feature child adds one entry. With none, the list stays empty rather than null.
	 */
	@XmlElement(name="Feature")
	public List<Feature> features = new ArrayList<Feature>();

}
