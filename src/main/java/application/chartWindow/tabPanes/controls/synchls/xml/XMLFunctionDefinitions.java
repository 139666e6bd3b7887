/*
 * Fetches the synthetic channel function definitions from a VirtualDevice as XML and turns them
 * into a list of Function objects through JAXB. getFunctionDefinitionsXML sends the "stream
 * created function definitions?" query, logs a summary, joins the response lines into one string
 * and makes sure it starts with an XML declaration. createFromXML accepts that string and
 * unmarshals it with a StAX reader that has DTD and external entity support turned off. Failures
 * in either step give null, and a non-responding device gives "", which createFromXML also turns
 * into null. toNameFunctionMap then indexes the parsed functions by name.
 */
package application.chartWindow.tabPanes.controls.synchls.xml;

import commands.DeviceResponseObject;

import application.chartWindow.tabPanes.ExecuteCommand;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.virtualDevice.VirtualDevice;

@XmlRootElement(name = "functionDefinitions")
@XmlAccessorType(XmlAccessType.FIELD)
public class XMLFunctionDefinitions {

    private final static Logger LOGGER = LoggerFactory.getLogger(XMLFunctionDefinitions.class);
    /**
     * Matches a whole trimmed line such as "<name>abc</name>" and captures the text between the
     * tags as group "value"; it is used only for the log summary.
     */
    private final static Pattern NAME_ELEMENT_PATTERN = Pattern.compile("<name>(?<value>.+)</name>");

    /**
     * Each function element under functionDefinitions becomes one Function entry in this list.
     */
    @XmlElement(name = "function")
    private List<Function> functions = new ArrayList<>();

    public XMLFunctionDefinitions() {
    }

    public List<Function> getFunctions() {
        return functions;
    }

    public void setFunctions(List<Function> functions) {
        this.functions = functions;
    }

    /**
     * LinkedHashMap keeps document order; if two functions share a name, the later one replaces
     * the value but the key keeps its first position.
     */
    public Map<String, Function> toNameFunctionMap() {
        Map<String, Function> result = new LinkedHashMap<>();
        functions.forEach(function -> result.put(function.getName(), function));
        return result;
    }


    /**
     * Get the raw XML from the device
     *
     * @param virtualDevice elsano device to query
     * @return raw xml string
     */
    public static String getFunctionDefinitionsXML(VirtualDevice virtualDevice) {
        String cmd = "";
        String retVal = "";

        // A non-responding device yields "" while an answered query with no definitions yields
        // null, so the two outcomes can be told apart.
        if (virtualDevice.isDeviceResponding()) {
            cmd = "stream created function definitions?";
            DeviceResponseObject devResObj = ExecuteCommand.executeCommand(virtualDevice, cmd);
            List<String> response = devResObj.rawDeviceResponse;

            String logMsg = xmlLoggingMessage(cmd, response);
            LOGGER.debug(logMsg);
            LOGGER.debug(response.toString());

            // A response of two lines or fewer is treated as carrying no definitions, the same
            // threshold xmlLoggingMessage uses.
            if (response.size() <= 2) { // no function definitions XML found in the response
                return null;
            }

            // Collect to one String and remove unnecessary formatting introduced by the module
            retVal = response.stream().map(String::trim).filter(s -> !s.equals(">")).collect(Collectors.joining());

            // A response already beginning with "<?xml" is kept as is; otherwise a UTF-8
            // declaration is prepended.
            if (!retVal.startsWith("<?xml")) {
                retVal = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + retVal;
            }

            return retVal;
        }

        return "";
    }

    /**
     * Builds a one-line debug summary. For more than two lines it counts lines starting with
     * "<function>" and reports the first function name. An empty response gives an error text, and
     * one or two lines give the first line.
     */
    private static String xmlLoggingMessage(String command, List<String> response) {
        StringBuilder sb = new StringBuilder();
        sb.append("Cmd: ").append(command).append(", Res: ");

        if (response.size() > 2) {
            // These startsWith checks run on untrimmed lines, so indented lines are neither
            // counted nor searched for a name.
            int numFunctions = (int) response.stream().filter(s -> s.startsWith("<function>")).count(); // hope modules format XML consistently!
            String functionName = response.stream().filter(s -> s.startsWith("<name>")).map(String::trim).findFirst().map(s -> {
                Matcher matcher = NAME_ELEMENT_PATTERN.matcher(s);
                // A name line that does not fully match the pattern maps to null, which
                // Optional.map turns into empty, so "" is logged.
                return matcher.matches() ? matcher.group("value") : null;
            }).orElse("");
            sb.append("OK - ").append(numFunctions).append(" functions supported: ").append(functionName).append(", ...");
        } else if (response.isEmpty()) {
            sb.append("Error extracting synthetic channel function definitions");
        } else {
            sb.append(response.get(0));
        }
        return sb.toString();
    }


    /**
     * Takes an xml string and converts it into an XMLFunctionDefinitions
     *
     * @param xmlData xml string
     * @return instance
     */
    public static XMLFunctionDefinitions createFromXML(String xmlData) {
        // Delegates with stdout debug output off.
        return createFromXML(xmlData, false);
    }

    /**
     * Takes an xml string and converts it into an XMLFunctionDefinitions
     *
     * @param xmlData       xml string
     * @param debugToStdOut whether to print the parsed definitions to stdout
     * @return instance
     */
    public static XMLFunctionDefinitions createFromXML(String xmlData, boolean debugToStdOut) {
        // Empty input covers the "" returned for a non-responding device, which likewise ends as
        // null.
        if (xmlData == null || xmlData.isEmpty()) {
            return null;
        }

        try {
            // A new JAXBContext is created on every call.
            final JAXBContext jc = JAXBContext.newInstance(XMLFunctionDefinitions.class);
            Unmarshaller unmarshaller = jc.createUnmarshaller();

            StringReader reader = new StringReader(xmlData);

            // parse without DTDs or external entities
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader streamReader = inputFactory.createXMLStreamReader(reader);

            // Unmarshalling through the configured stream reader, rather than straight from the
            // StringReader, is what applies the DTD and entity settings above.
            XMLFunctionDefinitions functionDefinitions = (XMLFunctionDefinitions) unmarshaller.unmarshal(streamReader);

            if (debugToStdOut) {
                Marshaller marshaller = jc.createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
                // Prints indented XML re-serialised from the parsed object, not the input string.
                marshaller.marshal(functionDefinitions, System.out);
            }
            return functionDefinitions;

        } catch (JAXBException | XMLStreamException exception) {
            // Context and parse errors are logged and swallowed, so callers get null just as for
            // empty input.
            LOGGER.error("Failed to parse xml function definitions", exception);
            return null;
        }
    }

}
