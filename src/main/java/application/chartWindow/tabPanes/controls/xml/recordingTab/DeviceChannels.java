package application.chartWindow.tabPanes.controls.xml.recordingTab;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for the device channel list; each item is written as a repeated DeviceChannel element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceChannels {
    public List<DeviceChannel> getDeviceChannels() {
        return deviceChannels;
    }

    /**
     * Items are repeated DeviceChannel elements. With none present the list stays empty, not null.
     */
    @XmlElement(name = "DeviceChannel")
    private List<DeviceChannel> deviceChannels = new ArrayList<>();
}
