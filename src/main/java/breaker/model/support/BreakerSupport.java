package breaker.model.support;

import breaker.model.state.TriggerInSource;
import breaker.model.state.TriggerOutAction;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Model Jaxb class for the Breaker Support files
 * Has static methods to provide serialisation from string / file etc
 *
 */
@XmlRootElement(name = "Breaker")
public class BreakerSupport {

    private static final Logger LOGGER = Logger.getLogger(BreakerSupport.class.getName());

    private String deviceClass;
    private DeviceInfo deviceInfo;
    private Features features;
    private Signals signals;
    private SignalGroups signalGroups;
    private Sources sources;
    private GlitchEngine glitchEngine;
    private Measurements measurements;
    private TriggeringChannels triggeringChannels;

    //Runtime derived properties
    private List<String> triggeringChannelNames;
    /**
     * These lists are built on first access and then cached; changing triggeringChannels
     * afterwards does not rebuild them.
     */
    private List<TriggerInSource> triggerInSources;
    private List<TriggerOutAction> triggerOutActions;


    @XmlElement (name = "DeviceClass")
    public String getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(String deviceClass) {
        this.deviceClass = deviceClass;
    }

    @XmlElement (name = "DeviceInfo")
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @XmlElement(name = "Features")
    public Features getFeatures() {
        return features;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    @XmlElement(name = "Signals")
    public Signals getSignals() {
        return signals;
    }

    public void setSignals(Signals signals) {
        this.signals = signals;
    }

    /**
     * The element name is Groups, not SignalGroups, so renaming this breaks reading of existing
     * files.
     */
    @XmlElement(name = "Groups")
    public SignalGroups getSignalGroups() {
        return signalGroups;
    }

    public void setSignalGroups(SignalGroups signalGroups) {
        this.signalGroups = signalGroups;
    }

    @XmlElement(name = "Sources")
    public Sources getSources() {
        return sources;
    }

    public void setSources(Sources sources) {
        this.sources = sources;
    }

    /**
     * The underscore in Glitch_Engine must match the XML exactly.
     */
    @XmlElement(name = "Glitch_Engine")
    public GlitchEngine getGlitchEngine() {
        return glitchEngine;
    }

    public void setGlitchEngine(GlitchEngine glitchEngine) {
        this.glitchEngine = glitchEngine;
    }

    @XmlElement(name = "Measurements")
    public Measurements getMeasurements() {
        return measurements;
    }

    public void setMeasurements(Measurements measurements) {
        this.measurements = measurements;
    }

    /**
     * Return measurements in a simple list format - may return empty list if measurements not found
     *
     * @return list of measurements - empty list if none found
     */
    public List<Measurement> getMeasurementsAsList() {
        // Returns the wrapped list directly when present, so changes to it affect the model.
        return measurements != null ? measurements.getMeasurementList() : Collections.emptyList();
    }

    @XmlElement(name = "TriggeringChannels")
    public TriggeringChannels getTriggeringChannels() {
        return triggeringChannels;
    }

    public void setTriggeringChannels(TriggeringChannels triggeringChannels) {
        this.triggeringChannels = triggeringChannels;
    }

    /**
     * Not annotated, so it is not written to XML; the cached result is reused until the object is
     * discarded.
     */
    public List<String> getTriggeringChannelNames() {
        if (triggeringChannelNames == null) {
            triggeringChannelNames = triggeringChannels != null ? triggeringChannels.getAllChannelNames() : Collections.emptyList();
        }
        return triggeringChannelNames;
    }

    /**
     * EXTERNAL is always first, followed by one source per channel name in channel order. With
     * channels A and B the list is EXTERNAL, A, B.
     */
    public List<TriggerInSource> getTriggerInSources() {
        if (triggerInSources == null) {
            triggerInSources = new ArrayList<>();
            triggerInSources.add(TriggerInSource.EXTERNAL);
            List<String> names = getTriggeringChannelNames();
            // Channel names are not deduplicated, so a duplicate name gives a duplicate source and
            // matching returns the first one.
            names.stream().map(TriggerInSource::new).forEach(triggerInSource -> triggerInSources.add(triggerInSource));
        }
        return triggerInSources;
    }

    /**
     * Matching ignores case and trims the input; a null testString throws a NullPointerException,
     * and no match returns null.
     */
    public TriggerInSource getMatchingTriggerInSource(String testString) {
        return getTriggerInSources().stream().filter(triggerInSource -> triggerInSource.getName().equalsIgnoreCase(testString.trim())).findFirst().orElse(null);
    }

    /**
     * OFF, GLITCH and POWER always come first, then one action per channel name. A channel named
     * like a fixed action is never matched, because findFirst returns the fixed one.
     */
    public List<TriggerOutAction> getTriggerOutActions() {
        if (triggerOutActions == null) {
            triggerOutActions = new ArrayList<>();
            triggerOutActions.add(TriggerOutAction.OFF);
            triggerOutActions.add(TriggerOutAction.GLITCH);
            triggerOutActions.add(TriggerOutAction.POWER);
            List<String> names = getTriggeringChannelNames();
            names.stream().map(TriggerOutAction::new).forEach(triggerOutAction -> triggerOutActions.add(triggerOutAction));
        }
        return triggerOutActions;
    }

    /**
     * Matching ignores case and trims the input; a null testString throws a NullPointerException,
     * and no match returns null.
     */
    public TriggerOutAction getMatchingTriggerOutAction(String testString) {
        return getTriggerOutActions().stream().filter(triggerOutAction -> triggerOutAction.getActionName().equalsIgnoreCase(testString.trim())).findFirst().orElse(null);
    }

    /**
     * return true if the hardwareId is permitted by the device info - false otherwise
     *
     * @param hardwareId - hardwareId to test
     * @return true if the hardwareId is permitted by the device info - false otherwise
     */
    public boolean supportsDevice(String hardwareId) {
        // With no DeviceInfo element, no device is supported.
        return deviceInfo != null && deviceInfo.isPermittedDevice(hardwareId);
    }

    /**
     * Check if a device supports a given firmware/fpga
     *
     * @param firmware - current or device firmware to check
     * @param fpga - current or device fpga to check
     * @return true if the firmware and fpga provided are supported, false otherwise
     */
    public boolean supportsFirmwareAndFPGA(double firmware, double fpga) {
        // All three checks must pass. A missing or non-numeric minimum version throws from
        // Double.parseDouble instead of returning false.
        return deviceInfo != null && deviceInfo.isPermittedFirmware(firmware) && deviceInfo.isPermittedFpga(fpga);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        BreakerSupport that = (BreakerSupport) o;
        // Equality includes the lazily built lists, so two objects with equal XML content can
        // compare unequal if only one has had these getters called. The hash code changes after
        // the first call, so keep these objects out of hash collections if their getters may be
        // called.
        return Objects.equals(deviceClass, that.deviceClass) && Objects.equals(deviceInfo, that.deviceInfo) && Objects.equals(features, that.features) && Objects.equals(signals, that.signals) && Objects.equals(signalGroups, that.signalGroups) && Objects.equals(sources, that.sources) && Objects.equals(glitchEngine, that.glitchEngine) && Objects.equals(measurements, that.measurements) && Objects.equals(triggeringChannels, that.triggeringChannels) && Objects.equals(triggeringChannelNames, that.triggeringChannelNames) && Objects.equals(triggerInSources, that.triggerInSources) && Objects.equals(triggerOutActions, that.triggerOutActions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceClass, deviceInfo, features, signals, signalGroups, sources, glitchEngine, measurements, triggeringChannels, triggeringChannelNames, triggerInSources, triggerOutActions);
    }

    @Override
    public String toString() {
        return "BreakerSupport{" +
                "deviceClass='" + deviceClass + '\'' +
                ", deviceInfo=" + deviceInfo +
                ", features=" + features +
                ", signals=" + signals +
                ", signalGroups=" + signalGroups +
                ", sources=" + sources +
                ", glitchEngine=" + glitchEngine +
                ", measurements=" + measurements +
                ", triggeringChannels=" + triggeringChannels +
                ", triggeringChannelNames=" + triggeringChannelNames +
                ", triggerInSources=" + triggerInSources +
                ", triggerOutActions=" + triggerOutActions +
                '}';
    }

    /*
        Static convenience methods for creating BreakerSupport objects
     */

    /**
     * Static method to create class instance from a file
     *
     * @param file - file containing definition of breaker support
     * @return breaker support based on file contents
     */
    public static BreakerSupport fromFile(File file) {

        // FileReader uses the platform default charset, not the encoding declared in the XML.
        try (FileReader fileReader = new FileReader(file)) {
            return fromReader(fileReader);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to read breaker support from XML file", e);
            // Checked I/O failures are rethrown as unchecked exceptions after logging, so callers
            // do not need to catch IOException.
            throw new IllegalStateException("Failed to read breaker support from XML file", e);
        }
    }

    /**
     * Static method to create class instance from a xml string
     *
     * @param string - string containing xml definition of breaker support
     * @return breaker support based on xml string contents
     */
    public static BreakerSupport fromString(String string) {

        // Content is not checked before parsing; malformed XML reaches fromReader and fails there
        // with IllegalStateException.
        return fromReader(new StringReader(string));
    }

    /**
     * Static method to create class instance from a reader - used for filereader
     *
     * @param reader - reader containing xml definition of breaker support
     * @return breaker support based on reader contents
     */
    public static BreakerSupport fromReader(Reader reader) {

        try {
            // A new JAXBContext is created on every call. The reader is not closed here; the
            // caller owns it.
            JAXBContext jc = JAXBContext.newInstance(BreakerSupport.class);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            // parse through a SAX reader with external entities disabled
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Needs namespace awareness so JAXB can bind element names correctly.
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This feature name is specific to the Xerces parser; setFeature throws on parsers
            // that do not support it, and that ends in IllegalStateException.
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
            // The cast assumes the root is Breaker; a different root element fails here.
            BreakerSupport result = (BreakerSupport) unmarshaller.unmarshal(new SAXSource(xmlReader, new InputSource(reader)));
            return result;
        } catch (JAXBException | ParserConfigurationException | SAXException e) {
            LOGGER.log(Level.SEVERE, "Failed to read breaker support from reader", e);
            throw new IllegalStateException("Failed to read breaker support from reader", e);
        }
    }

    /**
     * Outputs a BreakerSupport object as xml to a writer
     *
     * @param breakerSupport - class instance to output
     * @param writer         - writer for output
     * @param prettyPrint    - if true -xml will be formatted
     */
    public static void outputToWriter(BreakerSupport breakerSupport, Writer writer, boolean prettyPrint) {


        try {
            JAXBContext jc = JAXBContext.newInstance(BreakerSupport.class);
            Marshaller marshaller = jc.createMarshaller();
            if (prettyPrint) {
                // Without this property the output is a single unindented line.
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            }
            // The writer is neither flushed nor closed here; the caller owns it.
            marshaller.marshal(breakerSupport, writer);
        } catch (JAXBException e) {
            LOGGER.log(Level.SEVERE, "Failed to write breaker support to writer", e);
            throw new IllegalStateException("Failed to read breaker support to writer", e);
        }
    }

    /**
     * Outputs a BreakerSupport object as string
     *
     * @param breakerSupport - class instance to output
     * @param prettyPrint    - if true - string formatted output will be generated
     */
    public static String outputToString(BreakerSupport breakerSupport, boolean prettyPrint) {

        // Closing a StringWriter has no effect, so the catch only covers the declared exception.
        try (Writer writer = new StringWriter()) {
            outputToWriter(breakerSupport, writer, prettyPrint);
            return writer.toString();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to write breaker support to writer", e);
            throw new IllegalStateException("Failed to read breaker support to writer", e);
        }
    }

    /**
     * Outputs a BreakerSupport object as a file
     *
     * @param breakerSupport - class instance to output
     * @param file           - output file - will be created / overwritten if already exists
     * @param prettyPrint    - if true -xml will be formatted
     */
    public static void outputToFile(BreakerSupport breakerSupport, File file, boolean prettyPrint) {

        // FileWriter truncates an existing file before marshalling, so a failed marshal leaves it
        // empty or partly written, in the platform default charset.
        try (Writer writer = new FileWriter(file)) {
            outputToWriter(breakerSupport, writer, prettyPrint);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to write breaker support to file", e);
            throw new IllegalStateException("Failed to read breaker support to file", e);
        }
    }

}
