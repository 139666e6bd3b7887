package breaker.controller;

import breaker.model.annotations.BreakerAnnotationConfig;
import breaker.model.annotations.BreakerAnnotationEvent;
import breaker.model.state.BreakerState;
import breaker.model.state.CyclingState;
import breaker.model.state.DriveState;
import breaker.model.state.GlitchCycleMode;
import breaker.model.state.GlitchEnablement;
import breaker.model.state.GlitchPattern;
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
import breaker.model.support.Measurement;
import breaker.util.MultipliedTimeStepFactory;
import breaker.util.SourceTimeStepFactories;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.collections.ObservableList;

/**
 * A generic controller interface for a breaker, contains a set of actions to change breaker state
 * as well as a series of listeners for other things to get updated when the breaker state changes.
 */
public interface BreakerController {

    /**
     * @return An instance of {@link BreakerState} with current state attached
     */
    BreakerState getBreakerState();

    /**
     * Supplies the measurement list that LiveMeasurementWorker reads when it is built.
     */
    BreakerSupport getBreakerSupport();

    /**
     * Add a {@link StateListener}
     *
     * @param listener the listener to add
     */
    void addStateListener(StateListener listener);

    /**
     * Remove an existing {@link StateListener}
     *
     * @param listener the listener to remove
     */
    void removeStateListener(StateListener listener);

    /**
     * Add an {@link ErrorListener}
     *
     * @param listener the listener to add
     */
    void addErrorListener(ErrorListener listener);

    /**
     * Remove an existing {@link ErrorListener}
     *
     * @param listener the listener to remove
     */
    void removeErrorListener(ErrorListener listener);

    /**
     * Set up the controller and get an initial state
     */
    void initialize();

    /**
     * Update the full state
     *
     * @return if the operation was successful
     */
    boolean refreshFullState();

    /**
     * Set the source for a signal
     *
     * @param signalState the signal to change
     * @param newSource   the source to assign
     * @return if the operation was successful
     */
    boolean setSignalSource(SignalState signalState, SourceState newSource);

    /**
     * Set the value of a single signal's glitch enablement state, does not impact global glitching
     *
     * @param signalState     the signal to change
     * @param newEnablement the value to update the enablement to
     * @return if the operation was successful
     */
    boolean setSignalGlitchEnablement(SignalState signalState, GlitchEnablement newEnablement);

    /**
     * Set the drive value open for a signal
     *
     * @param signalState    the signal to change
     * @param newDriveOpen the drive open value to use
     * @return if the operation was successful
     */
    boolean setSignalDriveOpen(SignalState signalState, DriveState newDriveOpen);

    /**
     * Set the drive value closed for a signal
     *
     * @param signalState       the signal to change
     * @param newDriveClosed the drive closed value to use
     * @return if the operation was successful
     */
    boolean setSignalDriveClosed(SignalState signalState, DriveState newDriveClosed);

    /**
     * Attempts to run a hot plug event. The resulting hot plug state on success is updated on success.
     *
     * @return if the operation was successful
     */
    boolean runHotPlugEvent(HotPlugState newState);

    /**
     * Returns state machine of dynamic glitch length values
     *
     * @return the multiplied time step factory for the glitcher length
     */
    MultipliedTimeStepFactory getGlitchLengthMultipliedTimeStepFactory();

    /**
     * Returns state machine of dynamic glitch cycle length values
     *
     * @return the multiplied time step factory for the glitcher cycle length
     */
    MultipliedTimeStepFactory getGlitchCycleMultipliedTimeStepFactory();

    /**
     * Set the glitch length
     *
     * @param glitchLength length of the glitch asserted time
     * @return if the operation was successful
     */
    boolean setGlitchLength(Duration glitchLength);

    /**
     * Set the glitch cycle length
     *
     * @param glitchCycleLength length of the glitch cycle length value
     * @return if the opearation was successful
     */
    boolean setGlitchCycleLength(Duration glitchCycleLength);

    /**
     * Set the glitch PRBS ratio
     *
     * @param prbsRatio the PRBS ratio to set
     * @return if the operation was successful
     */
    boolean setGlitchPRBSRatio(String prbsRatio);

    /**
     * Set the glitch cylce mode between continuos or burst
     *
     * @param glitchCycleMode the mode to set
     * @return if the operation was successful
     */
    boolean setGlitchCycleMode(GlitchCycleMode glitchCycleMode);

    /**
     * Attempts to run a glitch cycle event
     *
     * @return if the operation was successful
     */
    boolean runGlitchCycleEvent(CyclingState newCyclingState);

    /**
     * Runs a single glitch event
     *
     * @return if the operation was successful
     */
    boolean glitchOnce();

    /**
     * Set the hot swap configuration for a source
     *
     * @param sourceState  the source to change
     * @param initialDelay the initial delay to apply to the source
     * @param length       the length to apply to the source
     * @return if the operation was successful
     */
    boolean setHotSwapConfig(SourceState sourceState, Duration initialDelay, Duration length);

    /**
     * Set configuration for a source and apply to the source
     *
     * @param sourceState   the source to change
     * @param enabled       whether the source is enabled
     * @param initialDelay  the initial delay of the source
     * @param pinBounceMode the pin bounce mode
     * @param length        the pin bounce length
     * @param period        the pin bounce period
     * @param glitchPattern the glitch pattern for the pin bounce
     * @param dutyCycle     the pin bounce duty cycle, as a percentage
     * @param repeat        whether the pin bounce repeats
     * @param patternLength the number of pattern points to use
     * @return if the operation was successful
     */
    boolean setHotSwapConfig(SourceState sourceState, boolean enabled, Duration initialDelay, PinBounceMode pinBounceMode, Duration length, Duration period, GlitchPattern glitchPattern, double dutyCycle, boolean repeat, int patternLength);

    /**
     * Applies glitch pattern settings to a selected glitch pattern.
     * Does not apply these glitch settings globally, only to the selected pattern.
     *
     * @param glitchPattern The glitch pattern to apply settings to
     * @return true if successful
     */
    boolean applyGlitchPatternChanges(GlitchPattern glitchPattern);

    /**
     * Set the power injection mode
     *
     * @param powerInjectionSync the state of the power injection sync
     * @return if the operation was successful
     */
    boolean setPowerInjectionSync(boolean powerInjectionSync);

    /**
     * Set the trigger lane with
     *
     * @param laneWidth trigger lane width
     * @return if this operation was successful
     */
    boolean setLaneWidth(Integer laneWidth);

    /**
     * Set the trigger in action
     *
     * @param triggerInAction the action the trigger in signal will take
     * @return if the operation was successful
     */
    boolean setTriggerInAction(TriggerInAction triggerInAction);

    /**
     * Set the trigger in type
     *
     * @param triggerInType the type of the trigger in
     * @return if the operation was successful
     */
    boolean setTriggerInType(TriggerInType triggerInType);

    /**
     * Set the trigger in source
     *
     * @param triggerInSource the source of the trigger in signal
     * @return if the operation was successful
     */
    boolean setTriggerInSource(TriggerInSource triggerInSource);

    /**
     * Set the trigger out
     *
     * @param triggerOutAction the action the trigger out signal will take
     * @return if the operation was successful
     */
    boolean setTriggerOut(TriggerOutAction triggerOutAction);

    /**
     * Set the trigger in glitch
     *
     * @param triggerInGlitchMode the mode for the trigger in glitch
     * @return if the operation was successful
     */
    boolean setTriggerGlitchMode(TriggerInGlitchMode triggerInGlitchMode);

    /**
     * Set the automatic hot swap cycle on time
     *
     * @param onTime length of time to stay on for
     * @return if the operation was successful
     */
    boolean setHotSwapAutoCycleOnTime(Duration onTime);

    /**
     * Set the automatic swap cycle off time
     *
     * @param offTime length of time to stay off for
     * @return if the operation was successful
     */
    boolean setHotSwapAutoCycleOffTime(Duration offTime);

    /**
     * Set the number of hot swap cycles to run
     *
     * @param cyclesToRun the number of cycles to run
     * @return if the operation was successful
     */
    boolean setHotSwapCyclesToRun(int cyclesToRun);

    /**
     * Run an auto hot swap
     *
     * @param newCyclingState new cycing state of auto hot swap
     * @return if the operation was successful
     */
    boolean runAutoHotSwapEvent(CyclingState newCyclingState);

    /**
     * Increment the number of hot swaps completed
     *
     * @return if the operation was successful
     */
    boolean incrementHotSwapCompletedCycles();

    /**
     * Clear the hot swap cycles counter
     *
     * @return if the operation was successful
     */
    boolean clearHotSwapCompletedCycles();

    /**
     * Get a measurement for a source
     *
     * @param measurement   the measurement to get
     * @param valueConsumer the listener to use to get the value
     * @return if the operation was successful
     */
    boolean getMeasurement(Measurement measurement, BiConsumer<Double, String> valueConsumer);

    /**
     * Returns an instance of {@link SourceTimeStepFactories} correlated to the source
     *
     * @param sourceState the state containing source to check against
     * @return the stepped time system for this device
     */
    SourceTimeStepFactories getSourceTimeStepFactories(SourceState sourceState);

    /**
     * Returns the list of shared user defined glitch patterns
     *
     * @return An instance of {@link ObservableList} parameterized by {@link GlitchPattern}
     */
    ObservableList<GlitchPattern> getSharedUserPatternList();

    /**
     * Processes interrupt responses into logical device states
     *
     * @return if the operation was successful
     */
    boolean processInterruptStrings(List<String> interruptStrings);

    /**
     * Restore the breaker to the saved default state in software.
     *
     * @return if the reset operation was successful
     */
    boolean resetDeviceDefaultState();

    /**
     * Restore the breaker to the factory default state in software.
     *
     * @return if the reset operation was successful
     */
    boolean resetDeviceFactoryState();

    /**
     * Enable a given {@link BreakerAnnotationEvent} with a set {@link BreakerAnnotationConfig}
     *
     * @param event               the breaker event
     * @param annotationConfig the annotation config to apply
     */
    void enableAnnotationEvent(BreakerAnnotationEvent event, BreakerAnnotationConfig annotationConfig);

    /**
     * Disable a given {@link BreakerAnnotationEvent}
     *
     * @param event the breaker event
     */
    void disableAnnotationEvent(BreakerAnnotationEvent event);

    /**
     * Returns the map of enabled {@link BreakerAnnotationEvent} parameterized by {@link BreakerAnnotationConfig}
     *
     * @return the map of enabled {@link BreakerAnnotationEvent} parameterized by {@link BreakerAnnotationConfig}
     */
    Map<BreakerAnnotationEvent, BreakerAnnotationConfig> getEnabledAnnotationEvents();

    /**
     * Gets the currently-applied {@link BreakerAnnotationConfig} for the given {@link BreakerAnnotationEvent}, if it exists, else null
     *
     * @param event the breaker event
     * @return The {@link BreakerAnnotationConfig} for the corresponding {@link BreakerAnnotationEvent}, or null if the config doesn't exist
     */
    BreakerAnnotationConfig getAnnotationConfig(BreakerAnnotationEvent event);

    /**
     * Determines whether the given {@link BreakerAnnotationEvent} is enabled
     *
     * @param event the breaker event
     * @return boolean indicating whether the event is enabled; true = enabled, false = disabled
     */
    boolean isBreakerAnnotationEventEnabled(BreakerAnnotationEvent event);

    /**
     * Sets the {@link BreakerAnnotationEvent} consumer so that annotations can be applied
     *
     * @param annotationConsumer the consumer to set
     */
    void setAnnotationConsumer(Consumer<BreakerAnnotationConfig> annotationConsumer);

    /**
     * Applies an annotation with the supplied {@link BreakerAnnotationConfig}
     *
     * @param annotationConfig the annotation config
     */
    void applyAnnotation(BreakerAnnotationConfig annotationConfig);

    /**
     * Shutdown the controller
     */
    void shutdown();
}
