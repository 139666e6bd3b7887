/*
 * Reads saved synthetic channel definitions from an XML file and adds each one as a row of the
 * control's channel functions table. The file is the given path while the device responds;
 * otherwise it is a fixed file name in the archived recording's directory. Each
 * SyntheticChannelFunction element gives the channel name, group and function name as attributes,
 * and its FunctionArguments child gives positional arguments. These are built into a row entry
 * with its create command before the table's name-and-group check decides whether to add it.
 */
package application.chartWindow.tabPanes.controls.synchls;

import application.ChartWindowController;
import application.Globals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import device.virtualDevice.ArchivedDevice;

/**
 * Loads the synchronous channel function configurations from file.
 */
public class FileHandler {

    private static final Logger   LOGGER = Logger.getLogger(FileHandler.class.getName());
    private final        SyntheticChannelsControl syntheticChannelsControl;

    /**
     * Controlling class to use with this file handler.
     * @param syntheticChannelsControl synchronous channels control
     */
    public FileHandler(SyntheticChannelsControl syntheticChannelsControl) {
        this.syntheticChannelsControl = syntheticChannelsControl;
    }

    /**
     * Load functions from file
     * @param archivePath path of the functions file, used when the device is responding
     */
    public void loadFunctions(String archivePath) {
        File file;
        ChartWindowController chartWindowController = (ChartWindowController) Globals.chartWindowClass;

        // A non-responding device is cast to ArchivedDevice, so any device that is not responding
        // must be an archived one.
        if (chartWindowController.getVirtualDevice().isDeviceResponding()) {
            // Live
            file = new File(String.valueOf(Paths.get(archivePath)));
        } else {
            // Archived device: use the functions file in the recording directory
            file = new File(Paths.get(
                    ((ArchivedDevice) chartWindowController.getVirtualDevice()).getArchiveConfig().getRecordingDir(),
                    "synthfuncs.scf").toString());
        }

        // A missing or unreadable file raises an IOException here, which is logged below, and no
        // rows are loaded.
        try (InputStream is = Files.newInputStream(file.toPath())) {


            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations so no external entities are resolved
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder   documentBuilder = documentBuilderFactory.newDocumentBuilder();
            final Document document        = documentBuilder.parse(is);
            document.getDocumentElement().normalize();

            // The search covers the whole document, so container elements at any depth are
            // processed in document order.
            NodeList nList = document.getElementsByTagName("SyntheticChannelFunctions");

            for (int i = 0; i < nList.getLength(); i++) {
                Node node = nList.item(i);

                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                Element element = (Element) node;

                // FunctionsConfig
                NodeList functionsNList = element.getElementsByTagName("SyntheticChannelFunction");

                for (int j = 0; j < functionsNList.getLength(); j++) {
                    Node functionNode = functionsNList.item(j);

                    // FunctionConfig
                    Element functionElement = (Element) functionNode;

                    String displayName          = functionElement.getAttribute("displayName");
                    String displayGroup         = functionElement.getAttribute("displayGroup");
                    String functionName         = functionElement.getAttribute("functionName");

                    // FunctionArguments node
                    NodeList functionArgumentsNList = functionElement.getElementsByTagName("FunctionArguments");
                    Element  functionArgumentElement = (Element) functionArgumentsNList.item(0);
                    NamedNodeMap functionArgAttributes = functionArgumentElement.getAttributes();
                    // This is a fixed-size list of nulls with one slot per attribute. Slots are
                    // filled with set, which this list allows; add would throw. A slot that no
                    // attribute names stays null.
                    List<String> functionArgumentValues = Arrays.asList(new String[functionArgAttributes.getLength()]);
                    // Add arguments in to strings of expected length
                    for (int k = 0; k < functionArgAttributes.getLength(); k++) {
                        Attr attribute = (Attr) functionArgAttributes.item(k);

                        String attributeName = attribute.getName();
                        String attributeValue = attribute.getValue();
                        // The digits after the first underscore give the argument position, so an
                        // attribute named p_2 fills slot 2. Order therefore does not depend on the
                        // attribute map's ordering. A name with no numeric suffix throws
                        // NumberFormatException, which is not among the exceptions caught below.
                        String parameterIndexStr = attributeName.substring(attributeName.indexOf("_") + 1);
                        int parameterIndex = Integer.parseInt(parameterIndexStr);
                        functionArgumentValues.set(parameterIndex, attributeValue);
                    }

                    // An entry is generated for every function element, whether or not it is added
                    // later.
                    ChannelFunctionsTableRowEntry newEntry = syntheticChannelsControl.channelFunctionsTable.generateNextEntry();
                    // Setting the name and group refreshes the entry's summary. For example, name
                    // A and group v give "A,Voltage", which popup cells later split to find this
                    // row.
                    newEntry.setChannelName(displayName);
                    newEntry.setGroupName(displayGroup);
                    newEntry.setFunctionName(functionName);

                    newEntry.setFunctionArguments(functionArgumentValues);
                    // Name A, group v, function add and arguments ch1, ch2 give "stream create
                    // channel chan(A,v) add(ch1,ch2)".
                    newEntry.setCommandExpression(SyntheticChannelCommandUtils.generateCreateCommandString(displayName, displayGroup, functionName, functionArgumentValues));

                    // A definition the table already holds under this name and group is not added
                    // again.
                    boolean rowAlreadyInTable = syntheticChannelsControl.channelFunctionsTable.isAlreadyTableDisplayNameGroup(newEntry);
                    if (!rowAlreadyInTable) {
                        syntheticChannelsControl.channelFunctionsTable.addRow(newEntry);
                    }

                    // firFilter entries are passed through the filter input validator
                    if (functionName.equals("firFilter")) {
                        // This runs for firFilter entries whether or not the row was added.
                        syntheticChannelsControl.channelFunctionsTable.filterInputValidator.isValid(newEntry);
                    }

                }
            }
        } catch (SAXException | IOException | ParserConfigurationException e) {
            // Only a fixed message is logged. Rows added before the failure stay in the table.
            LOGGER.severe("Failed to load synthetic channel definitions from file");
        }

    }

}
