package device.deviceXML;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Paths;

import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A device definition, as a module returns it for "config:supports?" or as a file in DeviceConfig/:
 * <pre>
 * &lt;Device&gt;
 *   &lt;Identity&gt;&lt;Description/&gt;&lt;Class&gt;PAM&lt;/Class&gt;&lt;Part/&gt;&lt;FwVersion/&gt;&lt;/Identity&gt;
 *   &lt;Supply&gt;&lt;Features&gt;&lt;Feature/&gt;...&lt;/Features&gt;&lt;Channels&gt;&lt;Channel/&gt;...&lt;/Channels&gt;&lt;/Supply&gt;
 *   &lt;Measure&gt;&lt;Feature/&gt;...&lt;/Measure&gt;
 *   &lt;Triggering&gt;&lt;Feature/&gt;...&lt;/Triggering&gt;
 *   &lt;SelfTest&gt;...&lt;/SelfTest&gt;
 *   &lt;PolledMeasurements/&gt;
 * &lt;/Device&gt;
 * </pre>
 * The root element name is not checked.
 */
@XmlRootElement(name="Device")
public class XMLDeviceDefinition {

	private static final Logger LOGGER = LoggerFactory.getLogger(XMLDeviceDefinition.class);

	/**
	 * An element absent from the XML leaves its field null. XMLDevDefValidator and ArchivedDevice
	 * read Identity and supply without checking for null.
	 */
	@XmlElement(name="Identity")
	public Identity Identity;

	@XmlElement(name="Supply")
	public Supply supply;

	/**
	 * Measure and Triggering share the Features type.
	 */
	@XmlElement(name="Measure")
	public Features measure;

	@XmlElement(name="Triggering")
	public Features triggering;

	@XmlElement(name="SelfTest")
	public SelfTest selfTest;

	@XmlElement(name="PolledMeasurements")
	public PolledMeasurements polledMeasurements;

	/**
	 * Reads the definition from the file fileName in the directory path. Returns null when the file
	 * cannot be read or parsed.
	 */
	public static XMLDeviceDefinition createFromXML(String path, String fileName) {
		File file = Paths.get(path, fileName).toFile();
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(XMLDeviceDefinition.class);
			// Only JAXBException is caught, so any other runtime error from reading the file
			// propagates.
			return jaxbContext.createUnmarshaller().unmarshal(new StreamSource(file), XMLDeviceDefinition.class).getValue();
		} catch (JAXBException e) {
			LOGGER.error("Unable to read the device definition " + file, e);
			return null;
		}
	}

	/**
	 * Parses the definition from XML text. Returns null when the text cannot be parsed.
	 */
	public static XMLDeviceDefinition createFromXML(String xml) {
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(XMLDeviceDefinition.class);
			// A null xml is not caught, because the StringReader constructor throws
			// NullPointerException first.
			return jaxbContext.createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), XMLDeviceDefinition.class).getValue();
		} catch (JAXBException e) {
			LOGGER.error("Unable to parse the device definition", e);
			return null;
		}
	}

}
