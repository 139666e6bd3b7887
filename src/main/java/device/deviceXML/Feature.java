/*
 * JAXB binding of one Feature element, filled by field access, so the annotations on the private
 * fields decide the mapping; both lists start empty, so a Feature without Param or ParamList
 * children gives empty lists, not null.
 */
package device.deviceXML;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A named feature with an optional value, its Params and its ParamLists, e.g.
 * &lt;Feature&gt;&lt;Name&gt;PatternGenerator&lt;/Name&gt;&lt;Param&gt;...&lt;/Param&gt;&lt;/Feature&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Feature {

	@XmlElement(name="Name")
	private String name;

	@XmlElement(name="Value")
	private String value;

	@XmlElement(name="Param")
	private List<Param> param = new ArrayList<Param>();

	@XmlElement(name="ParamList")
	private List<ParamList> paramList = new ArrayList<ParamList>();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public void setValue(String value) { this.value = value; }

	/**
	 * Returns the field itself, so changes made through it change this Feature.
	 */
	public List<Param> getParam() { return param; }

	public List<ParamList> getParamList() { return paramList; }

}
