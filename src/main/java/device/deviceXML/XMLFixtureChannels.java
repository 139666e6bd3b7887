package device.deviceXML;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fixture channels, as a module returns them for "Fixture:Channels XML?":
 * <pre>
 * &lt;FixtureChannels&gt;
 *   &lt;General&gt;&lt;Param/&gt;...&lt;/General&gt;                   (FixtureStatus, FixtureName)
 *   &lt;Features&gt;&lt;Feature/&gt;...&lt;/Features&gt;                (ChannelEnable, PowerControl, ..., Group, SyntheticChannel)
 *   &lt;Channels&gt;&lt;Channel&gt;&lt;Param/&gt;...&lt;/Channel&gt;...&lt;/Channels&gt; (Number, Name, Group, Type, Unit, MaxVal, Enabled, ...)
 * &lt;/FixtureChannels&gt;
 * </pre>
 * The root element name is not checked.
 */
@XmlRootElement(name="FixtureChannels")
public class XMLFixtureChannels {

	private static final Logger LOGGER = LoggerFactory.getLogger(XMLFixtureChannels.class);

	@XmlElement(name="General")
	public Feature general;

	@XmlElement(name="Features")
	public Features features;

	/**
	 * This is null when the Channels element is absent; XMLFixChlsValidator checks for that.
	 */
	@XmlElement(name="Channels")
	public Channels channels;

	/**
	 * Parses the fixture channels from XML text. Returns null when the text cannot be parsed.
	 */
	public static XMLFixtureChannels createFromXML(String xml) {
		// Only JAXBException is caught. A null xml makes the StringReader throw
		// NullPointerException.
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(XMLFixtureChannels.class);
			return jaxbContext.createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), XMLFixtureChannels.class).getValue();
		} catch (JAXBException e) {
			LOGGER.error("Unable to parse the fixture channels", e);
			return null;
		}
	}

	/**
	 * Each call returns a new validator with its own ValidityResult, so results from one are not
	 * seen through another.
	 */
	public XMLFixChlsValidator validator() {
		return new XMLFixChlsValidator(this);
	}

}
