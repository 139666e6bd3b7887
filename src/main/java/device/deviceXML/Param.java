/*
 * JAXB binding of one Param element, read by field access; Name or Value stays null when the
 * element omits it, and Value is kept as raw text, unit suffix included.
 */
package device.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * One name/value setting of a Feature or Channel, e.g. &lt;Param&gt;&lt;Name&gt;MaxVoltage&lt;/Name&gt;&lt;Value&gt;5500mV&lt;/Value&gt;&lt;/Param&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Param {

	@XmlElement(name="Name")
	private String name;

	@XmlElement(name="Value")
	private String value;

	public String getName() { return name; }

	public String getValue() { return value; }

}
