package application.configuration;

import java.util.List;

/**
 * One section of a recording's configuration file: a {@code <Config name="...">} element whose
 * content each implementation writes as lines of XML
 */
public interface Config {

	/**
	 * @return the name attribute of this section's Config element
	 */
	String xmlElementName();

	List<String> xmlDefaultConfig();

	List<String> getXMLConfig();

	void setXMLConfig(List<String> config);

	boolean isDefault();

	/**
	 * @return an opening element carrying a name attribute, e.g. {@code <Config name="ChannelsTree">}
	 */
	default String asXMLElement(String element, String name) {
		return "<" + element + " name=\"" + escapeXML(name) + "\">";
	}

	/**
	 * @return the opening ({@code <element>}) or the closing ({@code </element>}) tag
	 */
	default String asXMLElement(String element, boolean open) {
		// Element names are written as given and are never escaped, so callers must pass a valid
		// XML name.
		return open ? "<" + element + ">" : "</" + element + ">";
	}

	default String asXMLEmptyElement(String element) {
		return "<" + element + "/>";
	}

	/**
	 * @return an element holding the value as text, e.g. {@code <Group>Power</Group>}
	 */
	default String asXMLField(String element, String value) {
		return "<" + element + ">" + escapeXML(value) + "</" + element + ">";
	}

	private static String escapeXML(String text) {
		// "&" must be replaced first; otherwise the entities added by the later replacements would
		// be escaped again, e.g. "<" would become "&lt;" and then "&amp;lt;". A null text throws
		// NullPointerException.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
