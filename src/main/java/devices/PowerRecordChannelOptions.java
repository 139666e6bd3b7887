/*
 * Holds which power channels (3.3V, 5V, 12V and total) should be streamed, all on by default, and
 * turns them into one stream-mode power command when a stream starts. Per-channel flags only
 * choose between enable and disable.
 */
package devices;

import application.Globals;

import com.elsano.qc.utils.Utilities;

import dataSource.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowerRecordChannelOptions implements IFStreamStartOptions {
    private static final Logger LOGGER = LoggerFactory.getLogger(PowerRecordChannelOptions.class);

    private boolean power_3v3 = true;
    private boolean power_5v = true;
    private boolean power_12v = true;
    private boolean powerTotal = true;

    public boolean isPower_3v3() {
        return power_3v3;
    }

    public void setPower_3v3(boolean power_3v3) {
        this.power_3v3 = power_3v3;
    }

    public boolean isPower_5v() {
        return power_5v;
    }

    public void setPower_5v(boolean power_5v) {
        this.power_5v = power_5v;
    }

    public boolean isPower_12v() {
        return power_12v;
    }

    public void setPower_12v(boolean power_12v) {
        this.power_12v = power_12v;
    }

    public boolean isPowerTotal() {
        return powerTotal;
    }

    public void setPowerTotal(boolean powerTotal) {
        this.powerTotal = powerTotal;
    }

    public boolean setPower(String channel, boolean value) {
        boolean isSet = false;

        // Tests run in order and the first match wins; with no match nothing changes and false is
        // returned. powerTotal is changed only by setPowerTotal or setAll.
        if(Utilities.containsCaseInsensitive(channel, "3v3") || Utilities.containsCaseInsensitive(channel, "3.3v")) {
            power_3v3 = value;
            isSet = true;
        } else if(Utilities.containsCaseInsensitive(channel, "5v")) {
            power_5v = value;
            isSet = true;
        }else if(Utilities.containsCaseInsensitive(channel, "12v")) {
            power_12v = value;
            isSet = true;
        }
        return isSet;
    }

    public void setAll(boolean value) {
        power_3v3 = value;
        power_5v = value;
        power_12v = value;
        powerTotal = value;
    }

    @Override
    public boolean sendOptionsTo(StreamSource streamSource) {
        // Devices with synthetic power channels send no command.
        if(Globals.qpsMainController.getDevice().getDeviceConfiguration().containsDeviceSyntheticPowerChannels()) {
            return true;
        }
        // When isPAM_AC is true, power streaming is disabled whatever the flags say.
        if(Globals.qpsMainController.getDevice().getVirtualDevice().getIdentity().isPAM_AC()){
            String response = streamSource.cmdSetStreamModePower("disable");
            LOGGER.debug("Cmd: stream mode power disable; Res: " + response);
            return true;
        }
        // Total wins: "total" is sent even when every per-channel flag is false.
        if(powerTotal) {
            streamSource.cmdSetStreamModePower("total");
        } else {
            // Any one flag is enough; only 12v set gives "enable", none set gives "disable".
            boolean channelPower = power_3v3 || power_5v || power_12v;

            if(channelPower)
                streamSource.cmdSetStreamModePower("enable");
            else
                streamSource.cmdSetStreamModePower("disable");
        }
        // Command responses are not checked, so every path returns true.
        return true;
    }
}
