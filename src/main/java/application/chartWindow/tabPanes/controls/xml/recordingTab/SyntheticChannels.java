/*
 * Holds the list of synthetic channels together with a Clear flag, both mapped to XML elements.
 */
package application.chartWindow.tabPanes.controls.xml.recordingTab;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class SyntheticChannels {
    public boolean isClear() {
        return clear;
    }

    public void setClear(boolean clear) {
        this.clear = clear;
    }

    public List<SyntheticChannel> getSyntheticChannels() {
        return syntheticChannels;
    }

    public void setSyntheticChannels(List<SyntheticChannel> syntheticChannels) {
        this.syntheticChannels = syntheticChannels;
    }

    @XmlElement(name = "Clear")
    private boolean clear = false;

    /**
     * Without a wrapper annotation, each channel is written as a repeated SyntheticChannel element
     * directly inside this one; the list starts empty rather than null.
     */
    @XmlElement(name = "SyntheticChannel")
    private List<SyntheticChannel> syntheticChannels = new ArrayList<>();

}
