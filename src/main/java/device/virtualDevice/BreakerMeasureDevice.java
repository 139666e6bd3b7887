/*
 * Builds a breaker device whose identity, supply and empty triggering and measure features are
 * created locally rather than read from the device. Two background tasks start from the
 * constructor: one initializes the common controller, and one initializes the breaker controller
 * (hardware or mock) and then builds the live-measurement worker, the bin worker and the
 * overriding stream delegate. Stream start and delegate access block on both tasks through
 * waitForSetupComplete. Stream start then samples and bins at the 200 ms default period, stream
 * stop halts both workers, and shutdown releases whichever workers exist.
 */
package device.virtualDevice;

import application.chartWindow.tabPanes.ExecuteCommand;
import application.userMessages.UserMessageDialog;

import breaker.controller.BreakerOverridingStreamDelegate;
import breaker.controller.HardwareBreakerController;
import breaker.controller.LiveMeasurementWorker;
import breaker.controller.MeasurementBinWorker;
import breaker.controller.SimpleMockBreakerController;
import breaker.model.support.BreakerSupport;

import dataSource.DeviceChannels;
import dataSource.OverridingStreamDelegate;

import deviceUI.ChartMode;
import deviceUI.DeviceConnection;

import deviceControl.DeviceUIController;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import measure.Measure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.controller.ErrorListener;
import device.controller.HardwareCommonController;
import device.deviceXML.Feature;
import device.deviceXML.Features;
import device.deviceXML.Identity;
import device.deviceXML.Supply;

/**
 * Virtual device for a breaker, backed either by real hardware or by a mock breaker support file.
 */
public class BreakerMeasureDevice extends VirtualDevice {

    private static final Logger LOGGER = LoggerFactory.getLogger(BreakerMeasureDevice.class);

    /**
     * Either passed in directly or loaded from the mock file; the constructor used also decides
     * whether a hardware or a mock breaker controller is built.
     */
    private final BreakerSupport breakerSupport;
    /**
     * These three are assigned only on the breaker setup thread after the breaker controller
     * initializes, so they stay null until that succeeds.
     */
    private LiveMeasurementWorker liveMeasurementWorker;
    private BreakerOverridingStreamDelegate breakerOverridingStreamDelegate;
    private MeasurementBinWorker measurementBinWorker;
    private static final int DEFAULT_SAMPLE_PERIOD_MS = 200;
    /**
     * Both are started by the constructor and are awaited before streaming starts or the delegate
     * is handed out.
     */
    private CompletableFuture<Void> commonControllerFuture;
    private CompletableFuture<Void> breakerSetupFuture;

    /**
     * initCommonFeatures must run before initBreakerSupport, because the breaker controller is
     * given commonController, which is assigned there.
     */
    public BreakerMeasureDevice(String rawDeviceName, DeviceUIController deviceUIController, ChartMode mode, BreakerSupport breakerSupport) {
        isDeviceResponding = true;
        this.breakerSupport = breakerSupport;
        initCommonFeatures(rawDeviceName, deviceUIController);
        initBreakerSupport(breakerSupport, false);
        setChartMode(mode);
    }

    /**
     * Mock variant: support data comes from the file, and a SimpleMockBreakerController is built
     * instead of one that sends commands to hardware.
     */
    public BreakerMeasureDevice(String rawDeviceName, DeviceUIController deviceUIController, ChartMode mode, File mockBreakerSupportFile) {
        isDeviceResponding = true;
        breakerSupport = BreakerSupport.fromFile(mockBreakerSupportFile);
        initCommonFeatures(rawDeviceName, deviceUIController);
        initBreakerSupport(breakerSupport, true);
        setChartMode(mode);
    }

    /**
     * The order of steps matters: vSupply is created before initCommonController because the
     * controller's state listener writes to it, and identity is set earlier because the controller
     * receives it. Triggering and measure use empty feature lists.
     */
    private void initCommonFeatures(String rawDeviceName, DeviceUIController deviceUIController) {
        this.deviceUIController = deviceUIController;
        this.deviceConnection = new DeviceConnection(rawDeviceName, deviceUIController.getDeviceDataPoll());
        this.identity = createIdentity(rawDeviceName);
        this.supply = createSupply();
        this.vSupply = new VSupply(this, this.supply);
        this.triggering = new Features();
        this.triggering.features = Collections.emptyList();
        Features measureFeatures = new Features();
        measureFeatures.features = Collections.emptyList();
        this.measure = new Measure(this, measureFeatures);
        initCommonController(this.supply);
        this.virtualDeviceState = new VirtualDeviceState();
        this.deviceStatePoller = new DeviceStatePoller(this);
        this.deviceStream = new BreakerMeasureDeviceStream(this);
    }

    /**
     * Part becomes the leading "QTL" plus four digits when the whole name matches, for example
     * "QTL1234-XY" gives "QTL1234". Otherwise Part is the raw name unchanged.
     */
    private static Identity createIdentity(String rawDeviceName) {
        Pattern partPattern = Pattern.compile("(?<part>QTL\\d{4}).*");
        Matcher matcher = partPattern.matcher(rawDeviceName);
        Identity identity = new Identity();
        identity.Description = "Breaker";
        identity.Class = "Breaker";
        if (matcher.matches()) {
            identity.Part = matcher.group("part");
        } else {
            identity.Part = rawDeviceName;
        }
        identity.FwVersion = "foo";
        return identity;
    }

    private static Supply createSupply() {
        Supply result = new Supply();
        Feature feature = new Feature();
        feature.setName("PowerControl");
        feature.setValue("1");
        result.getFeatures().add(feature);
        return result;
    }

    /**
     * Controller errors are shown as dialogs. initialize runs off the calling thread, and any
     * exception is only logged, so commonControllerFuture still completes normally after a
     * failure.
     */
    private void initCommonController(Supply supply) {
        ErrorListener commonErrorListener = error -> {
            UserMessageDialog.showError("Device Error", error,
                    UserMessageDialog.DuplicateBehaviour.REPLACE,
                    UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW,
                    UserMessageDialog.NotificationBehaviour.ACTIVE);
        };
        commonController = new HardwareCommonController(
                command -> ExecuteCommand.executeCommand(this, command),
                supply,
                identity,
                fixture,
                false,
                false,
        commonErrorListener);
        commonController.addStateListener(state -> vSupply.setCurrentOPMode(state.getOutputMode()));
        commonControllerFuture = CompletableFuture.runAsync(() -> {
            try {
                commonController.initialize();
            } catch (Exception e) {
                LOGGER.error("Initialization failure", e);
            }
        });
    }

    private void initBreakerSupport(BreakerSupport breakerSupport, boolean mockDevice) {
        breaker.controller.ErrorListener breakerErrorListener = error -> {
            UserMessageDialog.showError("Breaker Error", error,
                    UserMessageDialog.DuplicateBehaviour.REPLACE,
                    UserMessageDialog.DialogShowBehaviour.ALWAYS_SHOW,
                    UserMessageDialog.NotificationBehaviour.ACTIVE);
        };
        if (!mockDevice) {
            breakerController = new HardwareBreakerController(
                    command -> ExecuteCommand.executeCommand(this, command),
                    breakerSupport,
                    commonController,
                    breakerErrorListener);
        } else {
            breakerController = new SimpleMockBreakerController(
                    breakerSupport,
                    commonController,
                    breakerErrorListener
            );
        }
        // Runs at the same time as the common controller setup rather than after it. An exception
        // anywhere in the block is logged and swallowed, so later fields stay null while the
        // future still completes normally.
        breakerSetupFuture = CompletableFuture.runAsync(() -> {
            try {
                breakerController.initialize();
                liveMeasurementWorker = new LiveMeasurementWorker(breakerController);
                measurementBinWorker = new MeasurementBinWorker(liveMeasurementWorker.getLiveMeasurements());
                // 200 ms × 1000 = 200000, the same period converted to microseconds for the
                // delegate.
                int samplePeriodUs = DEFAULT_SAMPLE_PERIOD_MS * 1000;
                breakerOverridingStreamDelegate = new BreakerOverridingStreamDelegate(deviceConnection.getRawDeviceName(), this, measurementBinWorker, samplePeriodUs);
            } catch (Exception e) {
                LOGGER.error("Breaker initialization failure", e);
            }
        });
    }

    public BreakerSupport getBreakerSupport() {
        return breakerSupport;
    }

    public LiveMeasurementWorker getLiveMeasurementWorker() {
        return liveMeasurementWorker;
    }

    @Override
    public void onStreamStart(DeviceChannels deviceChannels) {
        super.onStreamStart(deviceChannels);
        // Blocks until both background setups finish. The workers used below are null if breaker
        // setup failed, in which case the stream cannot start.
        waitForSetupComplete();
        if (liveMeasurementWorker == null || measurementBinWorker == null) {
            throw new IllegalStateException("Unable to start measurement stream");
        }
        // The bin worker is given the live worker's enabled measurements before either worker is
        // started.
        measurementBinWorker.setEnabledMeasurements(liveMeasurementWorker.getEnabledMeasurements());
        liveMeasurementWorker.startMeasuring(0L, DEFAULT_SAMPLE_PERIOD_MS, TimeUnit.MILLISECONDS);
        measurementBinWorker.startBinning(DEFAULT_SAMPLE_PERIOD_MS, DEFAULT_SAMPLE_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onStreamStop() {
        super.onStreamStop();
        measurementBinWorker.stopBinning();
        liveMeasurementWorker.stopMeasuring();
    }

    @Override
    public boolean hasOverridingStreamDelegate() {
        return true;
    }

    @Override
    public OverridingStreamDelegate getOverridingStreamDelegate() {
        // Returns null if breaker setup logged a failure before the delegate was created.
        waitForSetupComplete();
        return breakerOverridingStreamDelegate;
    }

    public long getSamplePeriodMs() {
        return DEFAULT_SAMPLE_PERIOD_MS;
    }

    /**
     * An interrupted wait or an exceptionally completed future is rethrown as
     * IllegalStateException with the same message used for the null-worker case.
     */
    private void waitForSetupComplete() {
        try {
            if (commonControllerFuture == null || breakerSetupFuture == null) {
                throw new IllegalStateException("Unable to start measurement stream");
            }
            commonControllerFuture.get();
            breakerSetupFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            throw new IllegalStateException("Unable to start measurement stream", e);
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // The workers exist only if breaker setup got far enough to create them, so shutdown may
        // run before setup finishes or after it fails.
        if (liveMeasurementWorker != null) {
            liveMeasurementWorker.shutdown();
        }
        if (measurementBinWorker != null) {
            measurementBinWorker.shutdown();
        }

    }
}
