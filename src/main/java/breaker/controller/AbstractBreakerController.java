/*
 * Builds an in-memory breaker state from the module configuration and lets callers change it,
 * keeps listeners informed, and turns selected events into annotations. initialize() turns the
 * configured sources, signal groups, signals and glitch limits into state objects and per-source
 * step factories, then calls refreshFullState(). Most setters write one field of the shared
 * BreakerState, pass that whole object to every state listener and return true. Hot-plug changes,
 * glitch cycling and single glitches may also pass a configured annotation to the one registered
 * annotation consumer. breakerSupport must be assigned before initialize(), and breakerState
 * exists only after it.
 */
package breaker.controller;

import breaker.model.annotations.BreakerAnnotationConfig;
import breaker.model.annotations.BreakerAnnotationEvent;
import breaker.model.state.BreakerState;
import breaker.model.state.CyclingState;
import breaker.model.state.DriveState;
import breaker.model.state.GlitchCycleMode;
import breaker.model.state.GlitchEnablement;
import breaker.model.state.GlitchPattern;
import breaker.model.state.GlitchState;
import breaker.model.state.HotPlugState;
import breaker.model.state.PinBounceMode;
import breaker.model.state.SignalState;
import breaker.model.state.SourceState;
import breaker.model.state.TriggerInAction;
import breaker.model.state.TriggerInGlitchMode;
import breaker.model.state.TriggerInSource;
import breaker.model.state.TriggerInType;
import breaker.model.state.TriggerOutAction;
import breaker.model.support.BreakerSupport;
import breaker.model.support.GlitchEngine;
import breaker.model.support.Measurement;
import breaker.model.support.SourceBounce;
import breaker.model.support.SourceDelayLimits;
import breaker.model.support.SourceType;
import breaker.util.MultipliedTimeStepFactory;
import breaker.util.NumberStepFactory;
import breaker.util.SourceTimeStepFactories;
import breaker.util.TimeStepFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.model.PowerState;

public abstract class AbstractBreakerController implements BreakerController {

    public static final Duration DEFAULT_LENGTH = Duration.ofMillis(1);

    //10000ns = 10us
    public static final Duration DEFAULT_PERIOD = Duration.ofNanos(10_000);
    /**
     * Captures an optionally negative decimal number in group "value" and the non-digit text after
     * optional whitespace in group "unit"; for example "-3.25 mV" gives value "-3.25" and unit
     * "mV", while "12" gives unit "".
     */
    protected static final Pattern MEASURE_PATTERN = Pattern.compile("(?<value>-?[\\d]+(\\.[\\d]+)?)\\s*(?<unit>\\D*)");

    //----- Fields ------------------------------------------------------------------------------------------------------------------------------------------------------------
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractBreakerController.class);

    /**
     * Created fresh by initialize() and null until then, so the setters below need initialize() to
     * have run first.
     */
    protected BreakerState breakerState;
    /**
     * Configuration read by initialize(); it is never assigned in this class, so a subclass has to
     * set it before initialize() runs.
     */
    protected BreakerSupport breakerSupport;

    /**
     * Listeners are called in the order they were added; duplicates are kept and notified once per
     * entry, and removal drops only the first matching entry.
     */
    private final List<StateListener> stateListeners = new ArrayList<>();
    private final List<ErrorListener> errorListeners = new ArrayList<>();

    /**
     * Both glitch factories stay null unless the features report glitch support when initialize()
     * runs.
     */
    private MultipliedTimeStepFactory glitchLengthMultipliedTimeStepFactory;
    private MultipliedTimeStepFactory glitchCycleMultipliedTimeStepFactory;
    /**
     * Only TIMED sources get an entry, keyed by the SourceState object created in initialize().
     */
    private final Map<SourceState, SourceTimeStepFactories> sourceTimeFactoryMap = new HashMap<>();

    /**
     * The extractor makes the list report an update when a pattern's name property changes, not
     * only when patterns are added or removed.
     */
    private final ObservableList<GlitchPattern> sharedUserPatternList = FXCollections.observableArrayList(
            pl -> new Observable[]{pl.nameProperty()});


    /**
     * Started and stopped by runAutoHotSwapEvent and shut down by shutdown().
     */
    private final AutoHotSwapCycler autoHotSwapCycler;
    /**
     * An event is enabled exactly when it is a key here; its value is the annotation sent for it,
     * one per event, and enabling again replaces the earlier config.
     */
    private final Map<BreakerAnnotationEvent, BreakerAnnotationConfig> enabledAnnotationEvents = new HashMap<>();

    /**
     * Null until setAnnotationConsumer is called; while null, applyAnnotation drops every
     * annotation.
     */
    private Consumer<BreakerAnnotationConfig> annotatationConsumer;

    //----- Construction ------------------------------------------------------------------------------------------------------------------------------------------------------
    public AbstractBreakerController(ErrorListener... errorListeners) {
        for (ErrorListener errorListener : errorListeners) {
            this.addErrorListener(errorListener);
        }
        // The cycler receives this controller while any subclass constructor has not yet run, so
        // subclass fields are not yet set at this point.
        autoHotSwapCycler = new AutoHotSwapCycler(this);
    }


    //----- Implementation ----------------------------------------------------------------------------------------------------------------------------------------------------

    protected static HotPlugState translatePowerState(PowerState powerState) {
        // OUTPUT_DISABLED and OUTPUT_OFF both become DISCONNECTED, so translating back yields
        // OUTPUT_OFF for either; UNKNOWN throws.
        return switch (powerState) {
            case UNKNOWN -> throw new IllegalStateException("Cannot translate PowerState UNKNOWN into a PowerState");
            case OUTPUT_DISABLED, OUTPUT_OFF -> HotPlugState.DISCONNECTED;
            case OUTPUT_ON -> HotPlugState.CONNECTED;
        };
    }


    protected static PowerState translateHotPlugState(HotPlugState hotPlugState) {
        // PARTIAL has no matching PowerState and throws, so callers must avoid translating a
        // partial state.
        return switch (hotPlugState) {
            case DISCONNECTED -> PowerState.OUTPUT_OFF;
            case CONNECTED -> PowerState.OUTPUT_ON;
            case PARTIAL -> throw new IllegalStateException("Cannot translate HotPlugState PARTIAL into a PowerState");
        };
    }


    @Override
    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }


    @Override
    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }


    protected void notifyAllStateListeners(BreakerState state) {
        // Every listener receives the same live BreakerState object; an exception from one
        // listener stops the ones after it.
        stateListeners.forEach(l -> l.notifyStateUpdated(state));
    }


    @Override
    public void addErrorListener(ErrorListener listener) {
        errorListeners.add(listener);
    }


    @Override
    public void removeErrorListener(ErrorListener listener) {
        errorListeners.remove(listener);
    }


    protected void notifyAllErrorListeners(String error) {
        // Same ordering and exception behaviour as the state listener loop.
        errorListeners.forEach(l -> l.notifyError(error));
    }


    @Override
    public void initialize() {
        // Replaces the whole state, so references to an earlier BreakerState held elsewhere no
        // longer reflect changes.
        breakerState = new BreakerState();

        // Readout sources from module configuration
        breakerSupport.getSources().getSourceList().stream().map(source -> {
            // Each configured source becomes one SourceState, added to breakerState in
            // configuration order.
            SourceState sourceState = new SourceState();
            sourceState.setDisplayName(source.getName());

            SourceType type = source.getType();
            sourceState.setSourceType(type);
            sourceState.setIndex(source.getNumber());

            // ALWAYS_ON starts connected and every other type, ALWAYS_OFF included, starts
            // disconnected; setHotPlugState skips ALWAYS_ON and ALWAYS_OFF, so those two keep
            // these values.
            if (type == SourceType.ALWAYS_ON) {
                sourceState.setHotPlugState(HotPlugState.CONNECTED);
            } else {
                sourceState.setHotPlugState(HotPlugState.DISCONNECTED);
            }

            // Every source starts enabled; whether the user may toggle that depends on the
            // configuration flag.
            sourceState.setEnabled(true);
            sourceState.setEnableAllowed(source.isSourceEnableNotNull());

            Duration defaultDelayAsDuration = source.getDefaultDelayAsDuration();
            // A source with no configured default delay starts with a zero delay.
            if (defaultDelayAsDuration == null) {
                defaultDelayAsDuration = Duration.ZERO;
            }

            sourceState.setInitialDelay(defaultDelayAsDuration);

            // Only TIMED sources get step factories: the delay factory always, and the three
            // bounce factories only when a bounce section is configured, otherwise they are not
            // set here.
            if (type == SourceType.TIMED) {
                SourceTimeStepFactories factories = new SourceTimeStepFactories();

                SourceDelayLimits sourceDelayLimits = source.getSourceDelayLimits();
                TimeStepFactory sourceDelayFactory = new TimeStepFactory(sourceDelayLimits.getRanges());
                factories.setSourceDelayFactory(sourceDelayFactory);

                SourceBounce sourceBounce = source.getSourceBounce();
                if (sourceBounce != null) {
                    sourceState.setBouncePresent(true);

                    TimeStepFactory bounceLengthFactory = new TimeStepFactory(sourceBounce.getBounceLengthLimits().getRanges());
                    factories.setBounceLengthFactory(bounceLengthFactory);
                    TimeStepFactory bouncePeriodFactory = new TimeStepFactory(sourceBounce.getBouncePeriodLimits().getRanges());
                    factories.setBouncePeriodFactory(bouncePeriodFactory);
                    NumberStepFactory dutyCycleFactory = new NumberStepFactory(sourceBounce.getBounceDutyLimits().getRanges());
                    factories.setDutyCycleFactory(dutyCycleFactory);
                } else {
                    sourceState.setBouncePresent(false);
                }

                // Looked up later through getSourceTimeStepFactories using the same SourceState
                // object.
                this.sourceTimeFactoryMap.put(sourceState, factories);
            }

            return sourceState;
        }).forEach(breakerState::addSourceState);


        // Readout signals from module configuration
        Map<String, Set<String>> signalNameToGroupsMap = new HashMap<>();
        // Inverts the group configuration into signal name to group names; a signal listed in
        // groups "A" and "B" maps to {"A", "B"}, and groups without a names list are skipped.
        breakerSupport.getSignalGroups().getSignalGroupList().forEach(sg -> {
            if (sg.getSignalNames() != null && sg.getSignalNames().getSignalNames() != null) {
                List<String> signalNames = sg.getSignalNames().getSignalNames();
                signalNames.forEach(signalName -> signalNameToGroupsMap.computeIfAbsent(signalName, k -> new HashSet<>()).add(sg.getName()));
            }
        });

        breakerSupport.getSignals().getSignals().stream().map(signal -> {
            SignalState signalState = new SignalState();
            signalState.setName(signal.getName());

            // The default source is resolved through breakerState, which is why the source loop
            // above must run before this signal loop.
            SourceState sourceState = breakerState.getSourceState(signal.getDefaultSource());
            signalState.setSourceState(sourceState);

            // A signal that belongs to no group gets its own empty set.
            signalState.setGroupNames(signalNameToGroupsMap.getOrDefault(signal.getName(), new HashSet<>()));

            signalState.setGlitchPermitted(signal.isGlitchPresentNotNull());
            signalState.setDrivePermitted(signal.isDrivePresentNotNull());

            // True when either a host or a device drive is configured, even if its value such as
            // "none" permits no drive states.
            boolean driveHostOrDevicePresent = false;

            if (signal.isDriveHostPresentNotNull()) {
                String driveHost = signal.getDriveHost();
                List<DriveState> permittedDriveStates = getDriveStatePermittedParameters(driveHost);
                signalState.setDriveHostPermittedStates(permittedDriveStates);

                driveHostOrDevicePresent = true;
            }

            if (signal.isDriveDevicePresentNotNull()) {
                String driveDevice = signal.getDriveDevice();
                List<DriveState> permittedDriveStates = getDriveStatePermittedParameters(driveDevice);
                signalState.setDriveDevicePermittedStates(permittedDriveStates);

                driveHostOrDevicePresent = true;
            }

            signalState.setDriveHostOrDevicePresent(driveHostOrDevicePresent);

            return signalState;
        }).forEach(breakerState::addSignalState);

        // The first configured PRBS setting becomes the initial ratio, and an empty setting list
        // leaves the ratio as it was; both factories share the same multiplier list.
        if (breakerSupport.getFeatures().supportsGlitch()) {
            GlitchState glitchState = breakerState.getGlitchState();
            GlitchEngine glitchEngine = breakerSupport.getGlitchEngine();
            glitchEngine.getGlitchPrbs().getSettingList().stream().findFirst().ifPresent(glitchState::setPrbsRatio);
            glitchLengthMultipliedTimeStepFactory = new MultipliedTimeStepFactory(glitchEngine.getGlitchLengthLimits().getRanges(),
                    glitchEngine.getGlitchMultipliers().getMultiplierList());
            glitchCycleMultipliedTimeStepFactory = new MultipliedTimeStepFactory(glitchEngine.getGlitchCycleLimits().getRanges(),
                    glitchEngine.getGlitchMultipliers().getMultiplierList());
        }

        // Runs last so it sees the fully populated state.
        refreshFullState();
    }


    @SuppressWarnings("RedundantSuppression")
    private static List<DriveState> getDriveStatePermittedParameters(String configValue) {
        @SuppressWarnings("UnnecessaryLocalVariable")
        String trimmed = configValue.toLowerCase().trim();

        return switch (trimmed) {
            // The guarded case catches text that is empty after trimming and must stay ahead of
            // the default branch.
            case String s when s.isEmpty() -> List.of();
            case "high" ->
                    List.of(DriveState.HIGH,
                            DriveState.NONE);

            case "low" ->
                    List.of(DriveState.LOW,
                            DriveState.NONE);

            case "none" -> List.of();

            case "both" ->
                    List.of(DriveState.HIGH,
                            DriveState.LOW,
                            DriveState.NONE);

            default -> {
                LOGGER.error("Unknown drive state: " + trimmed);
                yield List.of();
            }
        };
    }


    @Override
    public BreakerSupport getBreakerSupport() {
        return breakerSupport;
    }

    @Override
    public BreakerState getBreakerState() {
        return breakerState;
    }

    @Override
    public boolean setSignalSource(SignalState signalState, SourceState sourceState) {
        // No check is made that the given signal or source belongs to breakerState; listeners are
        // notified either way.
        signalState.setSourceState(sourceState);
        notifyAllStateListeners(breakerState);
        return true;
    }

    @Override
    public boolean setSignalGlitchEnablement(SignalState signalState, GlitchEnablement glitchEnablement) {
        signalState.setGlitchEnablement(glitchEnablement);
        notifyAllStateListeners(breakerState);
        return true;
    }

    @Override
    public boolean setSignalDriveOpen(SignalState signalState, DriveState driveState) {
        signalState.setDriveOpen(driveState);
        notifyAllStateListeners(breakerState);
        return true;
    }

    @Override
    public boolean setSignalDriveClosed(SignalState signalState, DriveState driveState) {
        signalState.setDriveClosed(driveState);
        notifyAllStateListeners(breakerState);
        return true;
    }


    /**
     * Sets the hot plug state and records a within-session annotation if enabled/required
     *
     * @param hotPlugState the new hot plug state
     */
    protected void setHotPlugStateWithAnnotation(HotPlugState hotPlugState) {
        // Compared before setHotPlugState, because afterwards breakerState holds the new value and
        // the comparison would always report no change.
        boolean annotate = breakerState.getHotPlugState() != hotPlugState;
        setHotPlugState(hotPlugState);
        if (annotate) {
            // PARTIAL falls to the default branch and is never annotated; DISCONNECTED maps to the
            // pull event and CONNECTED to the plug event.
            switch (hotPlugState) {
                case DISCONNECTED -> {
                    if (isBreakerAnnotationEventEnabled(BreakerAnnotationEvent.ANNOTATE_ON_PULL)) {
                        BreakerAnnotationConfig config = enabledAnnotationEvents.get(BreakerAnnotationEvent.ANNOTATE_ON_PULL);
                        applyAnnotation(config);
                    }
                }

                case CONNECTED -> {
                    if (isBreakerAnnotationEventEnabled(BreakerAnnotationEvent.ANNOTATE_ON_PLUG)) {
                        BreakerAnnotationConfig config = enabledAnnotationEvents.get(BreakerAnnotationEvent.ANNOTATE_ON_PLUG);
                        applyAnnotation(config);
                    }
                }

                default -> { }
            }
        }
    }


    /**
     * Sets the hot plug state and updates all sources to match. Does not record a UI annotation
     *
     * @param hotPlugState the new hot plug state
     */
    protected void setHotPlugState(HotPlugState hotPlugState) {
        // Sources of type ALWAYS_ON and ALWAYS_OFF keep their hot-plug state; listeners are
        // notified once, after every source and the overall state are updated.
        breakerState.getSourceStates().stream()
                .filter(source -> source.getSourceType() != SourceType.ALWAYS_ON && source.getSourceType() != SourceType.ALWAYS_OFF)
                .forEach(source -> source.setHotPlugState(hotPlugState));
        breakerState.setHotPlugState(hotPlugState);
        notifyAllStateListeners(breakerState);
    }


    @Override
    public boolean runHotPlugEvent(HotPlugState desiredState) {
        // An annotation is sent only when the state actually changes, but true is returned either
        // way.
        setHotPlugStateWithAnnotation(desiredState);
        return true;
    }


    @Override
    public MultipliedTimeStepFactory getGlitchLengthMultipliedTimeStepFactory() {
        // Null when glitch is not supported or initialize() has not run.
        return this.glitchLengthMultipliedTimeStepFactory;
    }

    @Override
    public MultipliedTimeStepFactory getGlitchCycleMultipliedTimeStepFactory() {
        return this.glitchCycleMultipliedTimeStepFactory;
    }

    @Override
    public boolean setGlitchLength(Duration glitchLength) {
        breakerState.getGlitchState().setGlitchLength(glitchLength);
        notifyAllStateListeners(breakerState);
        return true;
    }

    @Override
    public boolean setGlitchCycleLength(Duration glitchCycleLength) {
        breakerState.getGlitchState().setGlitchCycleLength(glitchCycleLength);
        notifyAllStateListeners(breakerState);
        return true;
    }


    @Override
    public boolean setGlitchPRBSRatio(String prbsRatio) {
        breakerState.getGlitchState().setPrbsRatio(prbsRatio);
        notifyAllStateListeners(breakerState);
        return true;
    }


    @Override
    public boolean setGlitchCycleMode(GlitchCycleMode cycleMode) {
        breakerState.getGlitchState().setCycleMode(cycleMode);
        notifyAllStateListeners(breakerState);
        return true;
    }



    @Override
    public boolean runGlitchCycleEvent(CyclingState desiredState) {
        // The annotation is sent before the cycling state changes, so the consumer still sees the
        // previous state.
        switch (desiredState) {
            case STOPPED -> {
                if (isBreakerAnnotationEventEnabled(BreakerAnnotationEvent.GLITCH_CYCLE_STOP)) {
                    BreakerAnnotationConfig config = enabledAnnotationEvents.get(BreakerAnnotationEvent.GLITCH_CYCLE_STOP);
                    applyAnnotation(config);
                }
            }
            case CYCLING -> {
                if (isBreakerAnnotationEventEnabled(BreakerAnnotationEvent.GLITCH_CYCLE_START)) {
                    // Duplicated so appending the mode, turning text "X" into "X Fixed" or "X
                    // PRBS", leaves the stored config unchanged for the next start.
                    BreakerAnnotationConfig config = enabledAnnotationEvents.get(BreakerAnnotationEvent.GLITCH_CYCLE_START).duplicate();
                    // Covers FIXED and PRBS; a null cycle mode makes this switch throw.
                    String append = switch (breakerState.getGlitchState().getCycleMode()) {
                        case FIXED -> " Fixed";
                        case PRBS -> " PRBS";
                    };
                    config.setAnnotationString(config.getAnnotationString() + append);
                    applyAnnotation(config);
                }
            }
        }
        // Unlike hot plug, there is no change check, so repeating the same desired state annotates
        // again.
        breakerState.getGlitchState().setCyclingState(desiredState);
        notifyAllStateListeners(breakerState);
        return true;
    }


    @Override
    public boolean glitchOnce() {
        // Only an annotation is sent here; no state is changed and no listener is notified.
        if (isBreakerAnnotationEventEnabled(BreakerAnnotationEvent.GLITCH_ONCE)) {
            BreakerAnnotationConfig config = enabledAnnotationEvents.get(BreakerAnnotationEvent.GLITCH_ONCE);
            applyAnnotation(config);
        }
        return true;
    }


    @Override
    public boolean setHotSwapConfig(SourceState sourceState, Duration initialDelay, Duration length) {
        // A SIMPLE bounce with Duration.ZERO length is stored as NONE; other modes keep their mode
        // even with zero length, and all other settings come from the source's current values.
        PinBounceMode pinBounceMode = sourceState.getPinBounceMode();
        if (pinBounceMode == PinBounceMode.SIMPLE && length.isZero()) {
            //When length is zero, then treat this as no bounce.
            pinBounceMode = PinBounceMode.NONE;
        }

        // Routes through the full overload so a subclass overriding it handles both entry points.
        return setHotSwapConfig(sourceState,
                sourceState.isEnabled(),
                initialDelay,
                pinBounceMode,
                length,
                sourceState.getPeriod(),
                sourceState.getGlitchPattern(),
                sourceState.getDutyCycle(),
                sourceState.isRepeat(),
                sourceState.getPatternLengthLimit());
    }


    @Override
    public boolean setHotSwapConfig(SourceState sourceState,
                                    boolean enabled,
                                    Duration initialDelay,
                                    PinBounceMode pinBounceMode,
                                    Duration length,
                                    Duration period,
                                    GlitchPattern glitchPattern,
                                    double dutyCycle,
                                    boolean repeat,
                                    int patternLength) {
        //Note we are setting these directly as this encompasses all the settings
        sourceState.setEnabled(enabled);
        // All nine fields are written before the single notification, so listeners never see a
        // half-applied configuration.
        sourceState.setInitialDelay(initialDelay);
        sourceState.setPinBounceMode(pinBounceMode);
        sourceState.setLength(length);
        sourceState.setPeriod(period);
        sourceState.setGlitchPattern(glitchPattern);
        sourceState.setDutyCycle(dutyCycle);
        sourceState.setRepeat(repeat);
        sourceState.setPatternLengthLimit(patternLength);

        notifyAllStateListeners(breakerState);

        return true;
    }


    @Override
    public boolean applyGlitchPatternChanges(GlitchPattern glitchPattern) {
        // Picks sources in USER mode whose pattern equals the given one by equals(), collected
        // first so the loop does not iterate the live stream.
        List<SourceState> statesToUpdate = getBreakerState().getSourceStates().stream()
                .filter(s -> s.getPinBounceMode() == PinBounceMode.USER && Objects.equals(s.getGlitchPattern(), glitchPattern))
                .collect(Collectors.toList());

        for (SourceState sourceState : statesToUpdate) {
            // Stops at the first failure, leaving earlier sources updated and later ones
            // untouched.
            boolean success = applyGlitchPatternChanges(sourceState, glitchPattern);
            if (!success) {
                return false;
            }
        }
        return true;
    }


    protected boolean applyGlitchPatternChanges(SourceState sourceState, GlitchPattern glitchPattern) {
        // Overridable per-source step; an override returning false stops the loop in the public
        // variant.
        sourceState.setGlitchPattern(glitchPattern);
        return true;

    }


    @Override
    public boolean setPowerInjectionSync(boolean powerInjectionSync) {
        breakerState.setPowerInjectionSync(powerInjectionSync);
        notifyAllStateListeners(breakerState);
        return true;
    }


    @Override
    public boolean setLaneWidth(Integer laneWidth) {
        breakerState.setLaneWidth(laneWidth);
        notifyAllStateListeners(breakerState);
        return false;
    }


    @Override
    public boolean setTriggerInAction(TriggerInAction action) {
        breakerState.getTriggeringState().setTriggerInAction(action);
        notifyAllStateListeners(breakerState);
        return true;
    }


    @Override
    public boolean setTriggerInType(TriggerInType type) {
        breakerState.getTriggeringState().setTriggerInType(type);
        notifyAllStateListeners(breakerState);
        return true;
    }


    @Override
    public boolean setTriggerInSource(TriggerInSource source) {
        breakerState.getTriggeringState().setTriggerInSource(source);
        notifyAllStateListeners(breakerState);
        return true;
    }


    @Override
    public boolean setTriggerOut(TriggerOutAction triggerOut) {
        breakerState.getTriggeringState().setTriggerOut(triggerOut);
        notifyAllStateListeners(breakerState);
        return true;
    }


    @Override
    public boolean setTriggerGlitchMode(TriggerInGlitchMode glitchMode) {
        breakerState.getTriggeringState().setTriggerGlitchMode(glitchMode);
        notifyAllStateListeners(breakerState);
        return true;
    }


    @Override
    public boolean setHotSwapAutoCycleOnTime(Duration onTime) {
        breakerState.getHotSwapAutoState().setOnTime(onTime);
        notifyAllStateListeners(breakerState);
        return true;
    }


    @Override
    public boolean setHotSwapAutoCycleOffTime(Duration offTime) {
        breakerState.getHotSwapAutoState().setOffTime(offTime);
        notifyAllStateListeners(breakerState);
        return true;
    }


    @Override
    public boolean setHotSwapCyclesToRun(int cyclesToRun) {
        breakerState.getHotSwapAutoState().setCyclesToRun(cyclesToRun);
        notifyAllStateListeners(breakerState);
        return true;
    }


    @Override
    public boolean runAutoHotSwapEvent(CyclingState cyclingState) {
        // The state is set and listeners notified before the cycler reacts; any state other than
        // CYCLING stops it.
        breakerState.getHotSwapAutoState().setCyclingState(cyclingState);
        notifyAllStateListeners(breakerState);

        if (cyclingState == CyclingState.CYCLING) {
            autoHotSwapCycler.start();
        } else {
            autoHotSwapCycler.stop();
        }

        return true;
    }


    @Override
    public boolean incrementHotSwapCompletedCycles() {
        breakerState.getHotSwapAutoState().incrementCyclesComplete();
        notifyAllStateListeners(breakerState);
        return true;
    }


    @Override
    public boolean clearHotSwapCompletedCycles() {
        breakerState.getHotSwapAutoState().clearCyclesComplete();
        notifyAllStateListeners(breakerState);
        return true;
    }


    @Override
    public boolean getMeasurement(Measurement measurement, BiConsumer<Double, String> valueConsumer) {
        // Reports 0.0 in the measurement's own unit, calling the consumer before returning.
        valueConsumer.accept(0.0d, measurement.getUnit());
        return true;
    }


    @Override
    public SourceTimeStepFactories getSourceTimeStepFactories(SourceState source) {
        // Null for sources that are not TIMED or that were not created by initialize().
        return sourceTimeFactoryMap.get(source);
    }

    @Override
    public ObservableList<GlitchPattern> getSharedUserPatternList() {
        // Every caller gets the same list instance, so edits by one caller are seen by all.
        return sharedUserPatternList;
    }


    @Override
    public boolean processInterruptStrings(List<String> interruptStrings) {
        //Default implementation does nothing
        return true;
    }

    @Override
    public boolean resetDeviceDefaultState() {
        //Default implementation just refreshes everything from the breaker state
        return refreshFullState();
    }

    @Override
    public boolean resetDeviceFactoryState() {
        //Default implementation just refreshes everything from the breaker state
        return refreshFullState();
    }

    @Override
    public void enableAnnotationEvent(BreakerAnnotationEvent event, BreakerAnnotationConfig breakerAnnotationConfig) {
        // The config is stored as given, so later changes to that object show up in the
        // annotations it produces, except where glitch start duplicates it.
        this.enabledAnnotationEvents.put(event, breakerAnnotationConfig);
    }

    @Override
    public void disableAnnotationEvent(BreakerAnnotationEvent event) {
        this.enabledAnnotationEvents.remove(event);
    }

    @Override
    public Map<BreakerAnnotationEvent, BreakerAnnotationConfig> getEnabledAnnotationEvents() {
        // Returns the live map; callers changing it change which events are enabled.
        return this.enabledAnnotationEvents;
    }

    @Override
    public BreakerAnnotationConfig getAnnotationConfig(BreakerAnnotationEvent event) {
        return this.enabledAnnotationEvents.get(event);
    }

    @Override
    public boolean isBreakerAnnotationEventEnabled(BreakerAnnotationEvent type) {
        return this.enabledAnnotationEvents.containsKey(type);
    }

    @Override
    public void setAnnotationConsumer(Consumer<BreakerAnnotationConfig> consumer) {
        this.annotatationConsumer = consumer;
    }

    @Override
    public synchronized void applyAnnotation(BreakerAnnotationConfig config) {
        if (this.annotatationConsumer != null) {
            annotatationConsumer.accept(config);
        }
    }

    @Override
    public void shutdown() {
        // Only the cycler is shut down; listeners, state and annotation settings are left in
        // place.
        autoHotSwapCycler.shutdown();
    }
}
