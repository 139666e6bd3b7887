/*
 * Answers stream commands for a device by building CmdStruct replies locally instead of sending
 * them on. Start, stop and terminate only flip a flag that the query command reports; they do not
 * start or stop binning. The header describes each currently enabled measurement from the measure
 * device's live measurement worker as a 32-bit int channel, with dataPosition set to its index in
 * that list. Data reads hand back whatever stripes the MeasurementBinWorker has queued since the
 * last read.
 */
package breaker.controller;

import commands.CmdStruct;

import breaker.model.support.Measurement;

import dataSource.OverridingStreamDelegate;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import device.virtualDevice.BreakerMeasureDevice;

/**
 * Delegate for directing all stream data commands to the provided
 * {@link BreakerMeasureDevice}. This will allow for the device to be backed by the current actions with
 * the corresponding controller.
 */
public class BreakerOverridingStreamDelegate implements OverridingStreamDelegate {
    /**
     * Only affects the text returned by cmdQueryStream.
     */
    private boolean streaming = false;
    /**
     * Used as the prefix of every command string this class builds.
     */
    private final String deviceRaw;
    private final BreakerMeasureDevice breakerMeasureDevice;
    private final MeasurementBinWorker measurementBinWorker;
    /**
     * Written into both the devicePeriod and mainPeriod header fields, with a "us" suffix.
     */
    private final long samplePeriodUs;

    public BreakerOverridingStreamDelegate(String deviceRaw, BreakerMeasureDevice breakerMeasureDevice, MeasurementBinWorker measurementBinWorker, long samplePeriodUs) {
        this.deviceRaw = deviceRaw;
        this.breakerMeasureDevice = breakerMeasureDevice;
        this.measurementBinWorker = measurementBinWorker;
        this.samplePeriodUs = samplePeriodUs;
    }

    @Override
    public boolean cmdStartStream() {
        // Always reports success, because nothing here can fail.
        this.streaming = true;
        return true;
    }

    @Override
    public boolean cmdStopStream() {
        this.streaming = false;
        return true;
    }

    @Override
    public boolean cmdTerminateStream() {
        // Terminating is handled exactly like stopping.
        return cmdStopStream();
    }

    @Override
    public CmdStruct cmdQueryStream() {
        CmdStruct cmd = new CmdStruct();
        cmd.command = this.deviceRaw + " stream?";
        // A stopped stream is always reported with the "User" reason, whatever stopped it.
        String result = this.streaming ? "Running" : "Stopped: User";
        // The reply is the status line followed by a ">" prompt line.
        cmd.response.addAll(List.of(result, ">"));
        return cmd;
    }

    @Override
    public CmdStruct cmdReadStreamHeader() {
        CmdStruct cmd = new CmdStruct();
        cmd.command = this.deviceRaw + " stream text header";
        // offer appends to the tail, so the lines keep the order in which they are added.
        LinkedList<String> headerLines = new LinkedList<>();

        headerLines.offer("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        headerLines.offer("<header>");
        headerLines.offer("<version>V3</version>");
        headerLines.offer("<devicePeriod>" + samplePeriodUs + "us</devicePeriod>");
        headerLines.offer("<mainPeriod>" + samplePeriodUs + "us</mainPeriod>");
        headerLines.offer("<legacyVersion>5</legacyVersion>");
        headerLines.offer("<legacyFormat>15</legacyFormat>");

        // The average value is always reported as 10.
        headerLines.offer("<legacyAverage>10</legacyAverage>");
        headerLines.offer("<channels>");

        // The header reflects the enabled list as it stands at the moment of this call.
        LiveMeasurementWorker measurementWorker = breakerMeasureDevice.getLiveMeasurementWorker();
        Map<Measurement, String> unitMap = measurementWorker.getUnitMap();
        List<Measurement> enabledMeasurements = measurementWorker.getEnabledMeasurements();

        // For example, enabled measurements [A, B, C] get data positions 0, 1 and 2, matching the
        // order of the ints in each stripe.
        int dataPosition = 0;
        for (Measurement measurement : enabledMeasurements) {
            headerLines.offer("<channel>");
            headerLines.offer("<name>" + measurement.getName() + "</name>");
            headerLines.offer("<group>" + measurement.getType() + "</group>");
            // The unit comes from the worker's map, which is filled for every supported
            // measurement, with a default when the device gave no unit.
            headerLines.offer("<units>" + unitMap.get(measurement) + "</units>");
            headerLines.offer("<maxTValue>" + Integer.MAX_VALUE + "</maxTValue>");
            headerLines.offer("<dataPosition>" + dataPosition + "</dataPosition>");
            headerLines.offer("<channelDataSpecification>");
            headerLines.offer("<maxValue>" + Integer.MAX_VALUE + "</maxValue>");
            // The range is symmetric, -2147483647 to 2147483647, rather than starting at
            // Integer.MIN_VALUE.
            headerLines.offer("<minValue>" + -Integer.MAX_VALUE + "</minValue>");
            headerLines.offer("<requiredBits>" + 32 + "</requiredBits>");
            headerLines.offer("<precision>0</precision>");
            headerLines.offer("<type>int</type>");
            headerLines.offer("</channelDataSpecification>");
            headerLines.offer("</channel>");

            dataPosition++;
        }

        headerLines.offer("</channels>");
        headerLines.offer("</header>");
        // As with the query reply, a closing ">" prompt line ends the response.
        headerLines.offer(">");
        cmd.response.addAll(headerLines);
        return cmd;
    }

    @Override
    public CmdStruct cmdReadStreamData() {
        CmdStruct cmd = new CmdStruct();
        cmd.command = this.deviceRaw + " stream bin all";

        // Every queued stripe is taken at once; a null buffer means none were queued, and it is
        // reported as a FAIL response line with no data.
        cmd.bBuffer = this.measurementBinWorker.drainToByteBuffer();
        if (cmd.bBuffer == null) {
            cmd.response.add("FAIL");
        }
        return cmd;
    }
}
