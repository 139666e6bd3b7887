/*
 * JAXB binding of a ParamList element, read by field access; each repeated Value child becomes one
 * entry of valueList in document order, and the list starts empty, so an element without Value
 * children gives an empty list.
 */
package device.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of values, e.g. &lt;ParamList&gt;&lt;Name&gt;TriggerOptions&lt;/Name&gt;&lt;Value&gt;MANUAL&lt;/Value&gt;&lt;/ParamList&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ParamList {

	@XmlElement(name="Name")
	private String name;

	@XmlElement(name="Value")
	private List<String> valueList = new ArrayList<String>();

	public String getName() { return name; }

	public List<String> getValueList() { return valueList; }

}
