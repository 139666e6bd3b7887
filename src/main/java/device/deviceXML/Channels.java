package device.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The Channels section of the fixture channels XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Channels {

	/**
	 * Public and mutable. With no Channel elements it stays an empty list.
	 */
	@XmlElement(name="Channel")
	public List<Channel> channels = new ArrayList<Channel>();

}
