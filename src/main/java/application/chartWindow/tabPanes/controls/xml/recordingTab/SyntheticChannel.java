/*
 * Pairs a synthetic channel's display configuration with the function that defines it, each
 * written as its own child XML element.
 */
package application.chartWindow.tabPanes.controls.xml.recordingTab;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class SyntheticChannel {
    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public SyntheticChannelFunction getSyntheticChannelFunction() {
        return syntheticChannelFunction;
    }

    public void setSyntheticChannelFunction(SyntheticChannelFunction syntheticChannelFunction) {
        this.syntheticChannelFunction = syntheticChannelFunction;
    }

    /**
     * Both fields start with fresh objects, so the getters on a new channel return non-null unless
     * a setter is given null; a new Configuration starts enabled and visible.
     */
    @XmlElement(name = "Configuration")
    private Configuration configuration = new Configuration();

    @XmlElement(name = "SyntheticChannelFunction")
    private SyntheticChannelFunction syntheticChannelFunction = new SyntheticChannelFunction();
}
