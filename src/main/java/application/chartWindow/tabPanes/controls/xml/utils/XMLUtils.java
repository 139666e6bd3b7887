package application.chartWindow.tabPanes.controls.xml.utils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the XML files that the tabs save (recording configurations) back into their JAXB classes.
 */
public class XMLUtils {

    /**
     * Errors are logged here and the caller gets null instead of an exception.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(XMLUtils.class);

    private XMLUtils() {
    }

    /**
     * Unmarshals a file into an instance of the given class, without DTDs or external entities.
     *
     * @param filePath path of the XML file
     * @param type     the JAXB root class
     * @return the instance, or null when the file cannot be read or parsed
     */
    public static <T> T loadXML(String filePath, Class<T> type) {
        try (InputStream inputStream = new FileInputStream(filePath)) {
            // A new JAXBContext is built on every call, so each load pays the context set-up cost.
            Unmarshaller unmarshaller = JAXBContext.newInstance(type).createUnmarshaller();

            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            // Both properties must be set on the factory before createXMLStreamReader, so that a
            // file cannot pull in content from outside itself.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader streamReader = inputFactory.createXMLStreamReader(inputStream);

            // Passing the type lets any root element name map to that class; getValue unwraps the
            // JAXBElement.
            return unmarshaller.unmarshal(streamReader, type).getValue();
        } catch (IOException | JAXBException | XMLStreamException exception) {
            LOGGER.error("Failed to load xml file {}", filePath, exception);
            // Callers must handle null for a missing file and for unparsable XML alike.
            return null;
        }
    }
}
