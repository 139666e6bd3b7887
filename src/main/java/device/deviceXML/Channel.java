package device.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A supply channel of a device definition, or a fixture channel, described by its Params, e.g.
 * &lt;Channel&gt;&lt;Name&gt;12v&lt;/Name&gt;&lt;Param&gt;...&lt;/Param&gt;&lt;/Channel&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Channel {

	/**
	 * Stays null when the Name element is missing. Only the Param list has a default.
	 */
	@XmlElement(name="Name")
	private String name;

	/**
	 * Each Param element adds one entry, and the list stays empty rather than null when there are
	 * none.
	 */
	@XmlElement(name="Param")
	private List<Param> param = new ArrayList<Param>();

	public String getName() { return name; }

	public List<Param> getParam() { return param; }

}
