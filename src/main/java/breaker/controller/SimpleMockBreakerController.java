package breaker.controller;

import breaker.model.state.BreakerState;
import breaker.model.state.CyclingState;
import breaker.model.state.DriveState;
import breaker.model.state.GlitchCycleMode;
import breaker.model.state.GlitchEnablement;
import breaker.model.state.GlitchPattern;
import breaker.model.state.HotPlugState;
import breaker.model.state.PinBounceMode;
import breaker.model.state.PowerInjectionJumperState;
import breaker.model.state.SignalState;
import breaker.model.state.SourceState;
import breaker.model.state.TriggerInAction;
import breaker.model.state.TriggerInGlitchMode;
import breaker.model.state.TriggerInSource;
import breaker.model.state.TriggerInType;
import breaker.model.state.TriggerOutAction;
import breaker.model.support.BreakerSupport;
import breaker.model.support.Measurement;
import breaker.util.MultipliedTimeStep;
import breaker.util.SourceTimeStepFactories;
import breaker.util.TimeStep;

import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import device.controller.CommonController;

/**
 * A simple mock breaker controller.
 * This is a simple "good enough" mock which simply sets the updated values being modified in the state and
 * does a very minimal level of evaluation for state updates.
 * <p />
 *
 * Callers may set the next error to indicate that the next operation that occurs should trigger an error
 */
public class SimpleMockBreakerController extends AbstractBreakerController {

	/**
	 * When non-null, every operation routed through doOperation fails with this message instead of
	 * running. It is never cleared here, so it stays in effect until setNextError(null) is called.
	 */
	private String nextError = null;

	/**
	 * May be null. When it is set and reports that power control is required, hot plug requests
	 * and power state refreshes go to it instead of the base class.
	 */
	private final CommonController delegateController;

	public SimpleMockBreakerController(BreakerSupport breakerSupport, ErrorListener ... errorListeners) {
		this(breakerSupport, null, errorListeners);
	}

	/**
	 * Constructor which accepts a delegate {@link CommonController} to which power events are forwarded
	 * when it requires power control.
	 */
	public SimpleMockBreakerController(BreakerSupport breakerSupport, CommonController delegateController, ErrorListener ... errorListeners) {
		super(errorListeners);
		this.breakerSupport = breakerSupport;
		this.delegateController = delegateController;

		// The listener is registered once per controller and pushes the delegate's power state
		// into this device's hot plug state, so the two stay aligned even when the change did not
		// start here.
		if (delegateController != null) {
			// register a state listener which we can use to attempt to keep this device in sync with the state
			// of the other device
			delegateController.addStateListener(state -> {
				// a state has changed so we should check that this device was also turned on/off to match
				this.setHotPlugStateWithAnnotation(translatePowerState(state.getPowerState()));
			});
		}
	}

    /**
     * Replaces the state object outright and notifies listeners straight away; this does not pass
     * through doOperation, so a pending error does not block it.
     */
    public void setBreakerState(BreakerState breakerState) {
		this.breakerState = breakerState;
		this.notifyAllStateListeners(breakerState);
	}

	public void setNextError(String nextError) {
		this.nextError = nextError;
	}

	/**
	 * Single gate for the injected error: listeners hear the message and the operation is skipped,
	 * so no state changes and false is returned.
	 */
	private boolean doOperation(BooleanSupplier operation) {
		if (nextError != null) {
			this.notifyAllErrorListeners(nextError);
			return false;
		} else {
			return operation.getAsBoolean();
		}
	}

	@Override
	public boolean refreshFullState() {
		// this is a simple mock, only supports the most basic capabilities
		if (nextError != null) {
			this.notifyAllErrorListeners(nextError);
			return false;
		} else {
			if (this.breakerSupport.getFeatures().supportsPowerInjectionSync()) {
				// assume off by default
				this.breakerState.setPowerInjectionJumperState(PowerInjectionJumperState.OFF);
			}

			// Hot plug state is pulled from the delegate only when it owns power control;
			// otherwise the existing hot plug state is left as it is.
			if (this.delegateController != null && this.delegateController.isPowerControlRequired()) {
				// we have power control, so fetch current state as well
				this.setHotPlugState(translatePowerState(this.delegateController.getCommonDeviceState().getPowerState()));
			}

			this.notifyAllStateListeners(breakerState);
			return true;
		}
	}

	@Override
	public boolean runHotPlugEvent(HotPlugState desiredState) {
		if (this.delegateController != null && this.delegateController.isPowerControlRequired()) {
			// power control is handled by the delegate
			return doOperation(() -> this.delegateController.runPowerEvent(translateHotPlugState(desiredState)));
		} else {
			// standard hot plug event
			return doOperation(() -> super.runHotPlugEvent(desiredState));
		}
	}

	@Override
	public boolean setSignalSource(SignalState signalState, SourceState sourceState) {
		return doOperation(() -> super.setSignalSource(signalState, sourceState));
	}

	@Override
	public boolean setGlitchLength(Duration glitchLength) {
		return doOperation(() -> {
			// The requested length is snapped to the nearest step the factory offers, so the
			// stored value can differ from the one passed in.
			final MultipliedTimeStep closest = getGlitchLengthMultipliedTimeStepFactory().getClosest(glitchLength);
			return super.setGlitchLength(closest.getActualDuration());
		});
	}

	@Override
	public boolean setGlitchCycleLength(Duration glitchCycleLength) {
		return doOperation(() -> {
			MultipliedTimeStep closest = getGlitchCycleMultipliedTimeStepFactory().getClosest(glitchCycleLength);
			return super.setGlitchCycleLength(closest.getActualDuration());
		});
	}

	@Override
	public boolean setSignalGlitchEnablement(SignalState signalState, GlitchEnablement glitchEnablement) {
		return doOperation(() -> super.setSignalGlitchEnablement(signalState, glitchEnablement));
	}

	@Override
	public boolean setSignalDriveOpen(SignalState signalState, DriveState driveState) {
		return doOperation(() -> super.setSignalDriveOpen(signalState, driveState));
	}

	@Override
	public boolean setSignalDriveClosed(SignalState signalState, DriveState driveState) {
		return doOperation(() -> super.setSignalDriveClosed(signalState, driveState));
	}

	@Override
	public boolean setGlitchPRBSRatio(String prbsRatio) {
		return doOperation(() -> super.setGlitchPRBSRatio(prbsRatio));
	}

	@Override
	public boolean setGlitchCycleMode(GlitchCycleMode cycleMode) {
		return doOperation(() -> super.setGlitchCycleMode(cycleMode));
	}

	@Override
	public boolean runGlitchCycleEvent(CyclingState desiredState) {
		return doOperation(() -> super.runGlitchCycleEvent(desiredState));
	}

	@Override
	public boolean glitchOnce() {
		return doOperation(super::glitchOnce);
	}

	@Override
	public boolean setPowerInjectionSync(boolean powerInjectionSync) {
		return doOperation(() -> super.setPowerInjectionSync(powerInjectionSync));
	}

	@Override
	public boolean setTriggerInAction(TriggerInAction action) {
		return doOperation(() -> super.setTriggerInAction(action));
	}

	@Override
	public boolean setTriggerInType(TriggerInType type) {
		return doOperation(() -> super.setTriggerInType(type));
	}

	@Override
	public boolean setTriggerInSource(TriggerInSource source) {
		return doOperation(() -> super.setTriggerInSource(source));
	}

	@Override
	public boolean setTriggerOut(TriggerOutAction triggerOut) {
		return doOperation(() -> super.setTriggerOut(triggerOut));
	}

	@Override
	public boolean setTriggerGlitchMode(TriggerInGlitchMode glitchMode) {
		return doOperation(() -> super.setTriggerGlitchMode(glitchMode));
	}

	@Override
	public boolean setHotSwapAutoCycleOnTime(Duration onTime) {
		return doOperation(() -> super.setHotSwapAutoCycleOnTime(onTime));
	}

	@Override
	public boolean setHotSwapAutoCycleOffTime(Duration offTime) {
		return doOperation(() -> super.setHotSwapAutoCycleOffTime(offTime));
	}

	@Override
	public boolean setHotSwapCyclesToRun(int cyclesToRun) {
		return doOperation(() -> super.setHotSwapCyclesToRun(cyclesToRun));
	}

	@Override
	public boolean runAutoHotSwapEvent(CyclingState cyclingState) {
		return doOperation(() -> super.runAutoHotSwapEvent(cyclingState));
	}

	@Override
	public boolean getMeasurement(Measurement measurement, BiConsumer<Double, String> valueConsumer) {
		return doOperation(() -> {
			// A missing nominal value falls back to 1, giving readings in the range -1 to 1.
			Long nominalValue = measurement.getNominalValue();
			if (nominalValue == null) {
				// just assume some
				nominalValue = 1L;
			}
			// The absolute value keeps the range valid when the nominal value is negative; for
			// example -50 gives readings from -50 up to, but not including, 50. A nominal of 0
			// always reads 0, since nextDouble rejects equal bounds.
			final double randomLimit = Math.abs(nominalValue.longValue());
			final double nextValue = randomLimit == 0 ? 0.0 : ThreadLocalRandom.current().nextDouble(-randomLimit, randomLimit);
			valueConsumer.accept(nextValue, measurement.getUnit());
			return true;
		});
	}

	@Override
	public boolean setHotSwapConfig(SourceState sourceState, boolean hotSwapEnabled, Duration sourceDelay, PinBounceMode pinBounceMode, Duration bounceLength, Duration bouncePeriod, GlitchPattern pattern, double hotSwapDutyCycle, boolean hotSwapBurstModeRepeat, int hotSwapBurstModePulseCount) {

		final PinBounceMode currentBounceMode = sourceState.getPinBounceMode();
		// Bounce length is reset only when bounce is being turned off on a source that has it
		// on. A source already in NONE keeps the length it is given.
		if (pinBounceMode == PinBounceMode.NONE && currentBounceMode != PinBounceMode.NONE) {
			// we disable bounce on this source, also reset bounce length
			bounceLength = Duration.ZERO;
		} else if (pinBounceMode == PinBounceMode.SIMPLE) {
			// Zero length or period in SIMPLE mode stands for "unset" and is replaced by the
			// defaults.
			if (bounceLength.isZero()) {
				// use default
				bounceLength = DEFAULT_LENGTH;
			}
			if (bouncePeriod.isZero()) {
				// use default
				bouncePeriod = DEFAULT_PERIOD;
			}
		}
		// Effectively final copies so that the reassigned parameters can be captured by the
		// lambda.
		Duration finalLength = bounceLength;
		Duration finalPeriod = bouncePeriod;

		return doOperation(() -> {
			SourceTimeStepFactories sourceTimeStepFactories = getSourceTimeStepFactories(sourceState);
			// With no time step factories for this source, nothing can be snapped and the call
			// fails with false.
			if (sourceTimeStepFactories != null) {
				TimeStep closestInitialDelay = sourceTimeStepFactories.getSourceDelayFactory().getClosest(sourceDelay);

				// Length, period and duty cycle are snapped to device steps only when bounce is
				// present; the initial delay is always snapped.
				if (sourceState.isBouncePresent()) {
					// closest step
					TimeStep closestLength = sourceTimeStepFactories.getBounceLengthFactory().getClosest(finalLength);
					TimeStep closestPeriod = sourceTimeStepFactories.getBouncePeriodFactory().getClosest(finalPeriod);
					double closestDutyCycle = sourceTimeStepFactories.getDutyCycleFactory().getClosest(hotSwapDutyCycle);

					return super.setHotSwapConfig(sourceState, hotSwapEnabled, closestInitialDelay.getActualDuration(), pinBounceMode, closestLength.getActualDuration(), closestPeriod.getActualDuration(), pattern, closestDutyCycle, hotSwapBurstModeRepeat, hotSwapBurstModePulseCount);
				} else {
					// no bounce, pass length and period through unchanged
					return super.setHotSwapConfig(sourceState, hotSwapEnabled, closestInitialDelay.getActualDuration(), pinBounceMode, finalLength, finalPeriod, pattern, hotSwapDutyCycle, hotSwapBurstModeRepeat, hotSwapBurstModePulseCount);
				}
			} else {
				return false;
			}
		});

	}

	@Override
	public boolean applyGlitchPatternChanges(GlitchPattern glitchPattern) {
		return doOperation(() -> super.applyGlitchPatternChanges(glitchPattern));
	}
}
