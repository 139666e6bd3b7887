/*
 * Drives a breaker device through text commands and mirrors its settings in the cached
 * breakerState inherited from the base controller. Most setters compare the requested value with
 * the cached one and send a command only when it differs. They then record the value through the
 * superclass, and only after the device accepts the command. Private readers query the device and
 * parse replies into the same state, and refreshFullState runs them in a fixed order, gated by the
 * Features in breakerSupport, stopping at the first failure. All traffic passes through
 * sendCommand, which reports failed responses to the error listeners and otherwise hands the
 * response to a per-call callback whose Boolean becomes the result. When a CommonController is
 * attached and requires power control, hot-plug events go through it, and its power-state changes
 * are copied into the hot-plug state.
 */
package breaker.controller;

import commands.DeviceResponseObject;

import breaker.model.state.CyclingState;
import breaker.model.state.DriveState;
import breaker.model.state.GlitchCycleMode;
import breaker.model.state.GlitchEnablement;
import breaker.model.state.GlitchPattern;
import breaker.model.state.GlitchState;
import breaker.model.state.HotPlugState;
import breaker.model.state.PinBounceMode;
import breaker.model.state.PowerInjectionJumperState;
import breaker.model.state.SignalState;
import breaker.model.state.SourceState;
import breaker.model.state.TriggerDeviceState;
import breaker.model.state.TriggerInAction;
import breaker.model.state.TriggerInGlitchMode;
import breaker.model.state.TriggerInSource;
import breaker.model.state.TriggerInType;
import breaker.model.state.TriggerOutAction;
import breaker.model.state.TriggeringState;
import breaker.model.support.BreakerSupport;
import breaker.model.support.Features;
import breaker.model.support.GlitchMultiplier;
import breaker.model.support.Measurement;
import breaker.util.MultipliedTimeStep;
import breaker.util.SourceTimeStepFactories;
import breaker.util.TimeStep;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import device.controller.CommonController;

import utils.DurationUtils;
import utils.HexStrings;

/**
 * Breaker controller that applies state changes by sending commands to the device and reads the device state back.
 */
public class HardwareBreakerController extends AbstractBreakerController
{
	private static final Logger LOGGER = LoggerFactory.getLogger(HardwareBreakerController.class);

	/**
	 * Prefix for error messages from refreshFullState, also reused when interrupt handling fails
	 * to re-read the hot-plug or glitch state.
	 */
	public static final String INITIALIZE_ERROR = "Failed to initialize breaker";

	/**
	 * Turns one command string into the device's response; every command goes through it, and only
	 * sendCommand calls it.
	 */
	private final Function<String, DeviceResponseObject> commandExecutor;

	/**
	 * May be null. When it is present and reports that power control is required, hot-plug changes
	 * are routed through it instead of the device's own power commands.
	 */
	private final CommonController delegateController;

	/**
	 * Queries the device for its support XML before anything else, because refreshFullState and
	 * several setters read features, glitch multipliers and trigger lookups from breakerSupport; a
	 * failed query aborts construction with IllegalStateException.
	 */
	public HardwareBreakerController(Function<String, DeviceResponseObject> commandExecutor,
							CommonController delegateController,
							ErrorListener... errorListeners)
	{
		super(errorListeners);

		this.commandExecutor = commandExecutor;
		this.delegateController = delegateController;

		String command = "signal:xml?";

		// An XML reply passes sendCommand's check even without the success flag, so the callback
		// parses the XML payload into breakerSupport and reports success.
		boolean supportRead = sendCommand(command, deviceResponseObject -> {
			breakerSupport = BreakerSupport.fromString(deviceResponseObject.responseXML);

			return true;
		});

		if(!supportRead)
		{
			throw new IllegalStateException("Could not set up breaker support");
		}

		if(delegateController != null)
		{
			// Each power-state change in the delegate is translated into a hot-plug state and
			// recorded with the annotating setter, keeping the breaker's view in step with power
			// switched elsewhere.
			delegateController.addStateListener(state -> setHotPlugStateWithAnnotation(translatePowerState(
					state.getPowerState())));
		}
	}

	/**
	 * Uses a supplied support description instead of querying the device, and has no delegate, so
	 * hot-plug events always use the device's own power commands.
	 */
	public HardwareBreakerController(Function<String, DeviceResponseObject> commandExecutor,
									 BreakerSupport breakerSupport,
									 ErrorListener... errorListeners)
	{
		super(errorListeners);

		this.commandExecutor = commandExecutor;

		this.breakerSupport = breakerSupport;
		delegateController = null;
	}

	/**
	 * Same as the previous constructor but with an optional delegate; the state listener is
	 * registered only when the delegate is not null.
	 */
	public HardwareBreakerController(Function<String, DeviceResponseObject> commandExecutor,
									 BreakerSupport breakerSupport,
									 CommonController delegateController,
									 ErrorListener... errorListeners)
	{
		super(errorListeners);

		this.commandExecutor = commandExecutor;

		this.breakerSupport = breakerSupport;

		this.delegateController = delegateController;

		if(delegateController != null)
		{
			delegateController.addStateListener(state -> setHotPlugStateWithAnnotation(translatePowerState(
					state.getPowerState())));
		}
	}

	/**
	 * Reads the device state in a fixed order: per-signal settings, hot-plug state, then the
	 * injection, glitch, triggering, bounce and lane-width groups that the feature flags enable.
	 * Each read that fails sends a specific error and returns false at once, leaving earlier reads
	 * applied and state listeners unnotified. State listeners are notified only after every read
	 * succeeds.
	 */
	@Override
	public boolean refreshFullState()
	{
		// Holds the result of the most recent read and is returned at the end.
		boolean success = false;

		for(SignalState signalState : breakerState.getAllSignalStates())
		{
			// The source must be read for every signal; the glitch and drive reads below run only
			// for signals whose state permits them.
			success = readSignalSource(signalState);

			if(!success)
			{
				notifyAllErrorListeners(INITIALIZE_ERROR + ": could not signal source.");
				return success;
			}

			if(signalState.isGlitchPermitted())
			{
				success = readSignalGlitchEnablement(signalState);

				if(!success)
				{
					notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read signal glitch enabled.");
					return success;
				}
			}

			if(signalState.isDrivePermitted())
			{
				success = readSignalDriveOpen(signalState);

				if(!success)
				{
					notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read signal drive open.");
					return success;
				}

				success = readSignalDriveClosed(signalState);

				if(!success)
				{
					notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read signal drive closed.");
					return success;
				}
			}
		}

		// When the delegate controls power, the hot-plug state comes from the delegate's cached
		// power state rather than a device query, so no success value is produced for this step.
		if(delegateController != null && delegateController.isPowerControlRequired())
		{
			setHotPlugState(translatePowerState(delegateController.getCommonDeviceState().getPowerState()));
		}
		else
		{
			success = readHotPlugState();

			if(!success)
			{
				notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read hot plug state.");

				return success;
			}
		}

		Features features = breakerSupport.getFeatures();

		if(features.supportsPowerInjectionSync())
		{
			success = readPowerInjectionSync();

			if(!success)
			{
				notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read power injection sync.");
				return success;
			}

			success = readPowerInjectionJumperState();

			if(!success)
			{
				notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read power injection jumper state.");

				return success;
			}
		}

		if(features.supportsGlitch())
		{
			success = readGlitchLength();

			if(!success)
			{
				notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read glitch length.");
				return success;
			}

			success = readGlitchCycleLength();

			if(!success)
			{
				notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read glitch cycle length.");
				return success;
			}

			success = readGlitchPRBSRatio();

			if(!success)
			{
				notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read PRBS ratio.");
				return success;
			}

			success = readGlitchCyclingState();

			if(!success)
			{
				notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read glitch cycling state.");
				return success;
			}
		}

		if(features.supportsTriggering())
		{
			success = readTriggerInAction();

			if(!success)
			{
				notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read trigger in action.");
				return success;
			}

			success = readTriggerInType();

			if(!success)
			{
				notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read trigger in type.");
				return success;
			}

			success = readTriggerInSource();

			if(!success)
			{
				notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read trigger in source.");
				return success;
			}

			success = readTriggerOut();

			if(!success)
			{
				notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read trigger out.");
				return success;
			}

			success = readTriggerGlitchMode();

			if(!success)
			{
				notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read trigger glitch mode.");
				return success;
			}
		}

		if(features.supportsBounce())
		{
			List<SourceState> sourceStates = breakerState.getSourceStates();

			for(SourceState sourceState : sourceStates)
			{
				// Sources without bounce hardware are skipped entirely; for the others, the two
				// optional pattern reads also depend on their own feature flags.
				if(sourceState.isBouncePresent())
				{
					success = readHotSwapEnabled(sourceState);

					if(!success)
					{
						notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read hot swap enabled.");
						return success;
					}

					success = readHotSwapInitialDelay(sourceState);

					if(!success)
					{
						notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read hot swap initial delay.");

						return success;
					}

					success = readHotSwapPinBounceMode(sourceState);

					if(!success)
					{
						notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read hot swap pin bounce mode.");

						return success;
					}

					success = readHotSwapPinBounceLength(sourceState);

					if(!success)
					{
						notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read hot swap pin bounce length.");

						return success;
					}

					success = readHotSwapPinBouncePeriod(sourceState);

					if(!success)
					{
						notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read hot swap bounce period.");

						return success;
					}

					success = readHotSwapPinBounceDutyCycle(sourceState);

					if(!success)
					{
						notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read hot swap pin bounce duty cycle.");

						return success;
					}

					success = readHotSwapPinBouncePattern(sourceState);

					if(!success)
					{
						notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read hot swap pin bounce pattern.");
						return success;
					}

					if(features.supportsSourceBouncePatternRepeat())
					{
						success = readHotSwapPatternRepeat(sourceState);

						if(!success)
						{
							notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read hot swap bounce pattern repeat.");

							return success;
						}
					}

					if(features.supportsSourceBouncePatternLength())
					{
						success = readHotSwapPatternLength(sourceState);

						if(!success)
						{
							notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read hot swap pattern length.");
							return success;
						}
					}

					// The device has no NONE bounce mode and reports it as SIMPLE with zero
					// length, so that reading is folded back into NONE to match how
					// setHotSwapConfig encodes it.
					if(sourceState.getPinBounceMode() == PinBounceMode.SIMPLE
							&& sourceState.getLength().isZero())
					{
						sourceState.setPinBounceMode(PinBounceMode.NONE);
					}
				}
			}
		}

		if(features.supportsLaneWidth())
		{
			success = readLaneWidth();

			if(!success)
			{
				notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read lane width.");
				return success;
			}
		}

		notifyAllStateListeners(breakerState);

		return success;
	}

	/**
	 * The reply is the integer index of a source, such as " 2 " trimmed to 2, and it is looked up
	 * in breakerState. A reply that is not a number, or an index that has no known source, sends
	 * an error and returns false without changing the signal.
	 */
	private boolean readSignalSource(SignalState signalState)
	{
		String command = "sig:" + signalState.getName() + ":sour?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim();

			try
			{
				int index = Integer.parseInt(responseString);

				SourceState sourceState = breakerState.getSourceState(index);

				if(sourceState != null)
				{
					signalState.setSourceState(sourceState);
				}
				else
				{
					LOGGER.error("Could not match signal source with a known source");

					String error = "Could not update signal state from device";
					notifyAllErrorListeners(error);

					return false;
				}
			}
			catch(NumberFormatException e)
			{
				LOGGER.error("Could not match signal source with a known source", e);

				String error = "Could not update signal state from device";
				notifyAllErrorListeners(error);

				return false;
			}

			return true;
		});
	}

	/**
	 * Sends the new source index only when it differs from the current source, and records it
	 * through the superclass after the device accepts it. When the source is already the requested
	 * one, this returns false.
	 */
	@Override
	public boolean setSignalSource(SignalState signalState, SourceState sourceState)
	{
		if(!Objects.equals(signalState.getSourceState(), sourceState))
		{
			String command = "sig:" + signalState.getName() + ":sour " + sourceState.getIndex();

			return sendCommand(command, deviceResponseObject -> super.setSignalSource(signalState, sourceState));
		}

		return false;
	}

	/**
	 * Maps "plugged" to CONNECTED and "pulled" to DISCONNECTED, ignoring case and surrounding
	 * space; any other reply sends an error and leaves the state unchanged.
	 */
	private boolean readHotPlugState()
	{
		String command = "run:pow?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim().toLowerCase();

			HotPlugState hotPlugState;

			switch(responseString)
			{
				case "plugged" ->
				{
					hotPlugState = HotPlugState.CONNECTED;
				}
				case "pulled" ->
				{
					hotPlugState = HotPlugState.DISCONNECTED;
				}
				default ->
				{
					LOGGER.error("Invalid hot plug state returned from device");
					String error = "Could not determine hot plug state from device";
					notifyAllErrorListeners(error);

					return false;
				}
			}

			setHotPlugState(hotPlugState);

			return true;
		});
	}

	/**
	 * Returns true without sending anything when the breaker is already in the requested state.
	 * Otherwise the delegate handles the change if it requires power control, and its result is
	 * returned as is; if not, the device's power-down or power-up command is sent.
	 */
	@Override
	public boolean runHotPlugEvent(HotPlugState desiredState)
	{
		if(breakerState.getHotPlugState() != desiredState)
		{
			//if the breaker is being power controlled, leverage the power controller
			if(delegateController != null && delegateController.isPowerControlRequired())
			{
				return delegateController.runPowerEvent(translateHotPlugState(desiredState));
			}

			//otherwise send using internal power functions
			String command = "";

			switch(desiredState)
			{
				case DISCONNECTED ->
				{
					command = "run:pow down";
				}
				case CONNECTED ->
				{
					command = "run:pow up";
				}
				default ->
				{
					LOGGER.error("Invalid hot plug state for run event " + desiredState);
					String error = "Could not set the required hot plug state on the device";
					notifyAllErrorListeners(error);

					return false;
				}
			}

			// The cached state changes only after the device accepts the command, so a failed
			// command leaves the old hot-plug state in place.
			return sendCommand(command, object -> super.runHotPlugEvent(desiredState));
		}

		return true;
	}

	/**
	 * Snaps the requested length to the closest multiplier and step value that the glitch engine
	 * supports, and stores the actual duration rather than the requested one. For example, a
	 * request for 33 ns that snaps to 30 ns leaves 30 ns in state, so repeating the 33 ns request
	 * sends the command again.
	 */
	@Override
	public boolean setGlitchLength(Duration glitchLength)
	{
		if(!Objects.equals(breakerState.getGlitchState().getGlitchLength(), glitchLength))
		{
			MultipliedTimeStep closest = getGlitchLengthMultipliedTimeStepFactory().getClosest(glitchLength);

			String command =
					"GLITch:SETup " + closest.getMultiplier() + " " + closest.getStepValue();

			return sendCommand(
					command,
					deviceResponseObject -> super.setGlitchLength(closest.getActualDuration()));
		}

		return true;
	}

	/**
	 * Needs two queries: the step count first, then the multiplier name. The AtomicInteger carries
	 * the count from the first callback into the second, because lambdas can only capture
	 * effectively final variables. If the count query fails, the multiplier is never queried and
	 * false is returned.
	 */
	private boolean readGlitchLength()
	{
		AtomicInteger lengthValue = new AtomicInteger();

		String lengthCommand = "glit:len?";

		String multiplierCommand = "glit:mult?";

		boolean firstSuccess = sendCommand(lengthCommand, deviceResponseObject -> {
			lengthValue.set(deviceResponseObject.responseValueInt);

			return true;
		});

		if(firstSuccess)
		{
			return sendCommand(multiplierCommand, deviceResponseObject -> {
				int value = lengthValue.get();

				String multiplierPart = deviceResponseObject.responseString.trim();

				// The multiplier reply is matched, ignoring case, against the command parameter of
				// each multiplier in the support list, and the first match is used.
				Optional<GlitchMultiplier> glitchMultiplierOptional = breakerSupport.getGlitchEngine()
						.getGlitchMultipliers()
						.getMultiplierList()
						.stream()
						.filter(candidate -> candidate.getCommandParameterValue()
								.equalsIgnoreCase(multiplierPart))
						.findFirst();

				if(glitchMultiplierOptional.isPresent())
				{
					GlitchMultiplier glitchMultiplier = glitchMultiplierOptional.get();

					// The length is the multiplier's unit duration times the step count; a 10 ns
					// multiplier with a count of 25 gives 250 ns. An unknown multiplier returns
					// false without notifying the error listeners.
					Duration duration = glitchMultiplier.getDuration().multipliedBy(value);

					return super.setGlitchLength(duration);
				}

				return false;
			});
		}

		return false;
	}

	/**
	 * Works like setGlitchLength but for the cycle length: the value is snapped to the closest
	 * supported step, and the actual duration reached is what gets stored.
	 */
	@Override
	public boolean setGlitchCycleLength(Duration glitchCycleLength)
	{
		if(!Objects.equals(breakerState.getGlitchState().getGlitchCycleLength(), glitchCycleLength))
		{
			MultipliedTimeStep closest = getGlitchCycleMultipliedTimeStepFactory().getClosest(glitchCycleLength);

			String command = "GLITch:CYCle:SETup " +
					closest.getMultiplier() + " " + closest.getStepValue();

			return sendCommand(command,
							   deviceResponseObject -> super.setGlitchCycleLength(closest.getActualDuration()));
		}

		return true;
	}

	/**
	 * Mirrors readGlitchLength for the cycle length: it queries the cycle step count, then the
	 * cycle multiplier, and multiplies the multiplier's duration by the count.
	 */
	private boolean readGlitchCycleLength()
	{
		AtomicInteger lengthValue = new AtomicInteger();

		String lengthCommand = "glit:cyc:len?";

		String multiplierCommand = "glit:cyc:mult?";

		boolean firstSuccess = sendCommand(lengthCommand, deviceResponseObject -> {
			lengthValue.set(deviceResponseObject.responseValueInt);

			return true;
		});

		if(firstSuccess)
		{
			return sendCommand(multiplierCommand, deviceResponseObject -> {
				int value = lengthValue.get();

				String multiplierPart = deviceResponseObject.responseString.trim();

				Optional<GlitchMultiplier> glitchMultiplierOptional = breakerSupport.getGlitchEngine()
						.getGlitchMultipliers()
						.getMultiplierList()
						.stream()
						.filter(candidate -> candidate.getCommandParameterValue()
								.equalsIgnoreCase(multiplierPart))
						.findFirst();

				if(glitchMultiplierOptional.isPresent())
				{
					GlitchMultiplier glitchMultiplier = glitchMultiplierOptional.get();

					Duration duration = glitchMultiplier.getDuration().multipliedBy(value);

					return super.setGlitchCycleLength(duration);
				}

				return false;
			});
		}

		return false;
	}

	/**
	 * The state keeps the full ratio string while the device receives it with the "1:" prefix
	 * removed, so "1:15" is sent as "15".
	 */
	@Override
	public boolean setGlitchPRBSRatio(String prbsRatio)
	{
		if(!Objects.equals(breakerState.getGlitchState().getPrbsRatio(), prbsRatio))
		{
			String shortenedRatio = prbsRatio.replace("1:", "");
			String command = "GLIT:prbs " + shortenedRatio;

			return sendCommand(command, deviceResponseObject -> super.setGlitchPRBSRatio(prbsRatio));
		}

		return true;
	}

	/**
	 * Stores the reply exactly as returned, but only if it matches, ignoring case, one of the PRBS
	 * settings in the support description; otherwise it sends an error and returns false.
	 */
	private boolean readGlitchPRBSRatio()
	{
		String command = "glit:prbs?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim();

			boolean valid = breakerSupport.getGlitchEngine().getGlitchPrbs().getSettingList()
					.stream()
					.anyMatch(s -> s.equalsIgnoreCase(responseString));

			if(valid)
			{
				super.setGlitchPRBSRatio(responseString);
			}
			else
			{
				LOGGER.error("Device returned prbs ratio not present in support xml: " + responseString);

				String error = "Could not update PRBS ratio from device";
				notifyAllErrorListeners(error);
			}

			return valid;
		});
	}

	/**
	 * Starting a cycle sends the command parameter of the cycle mode already in state, so the
	 * cycle mode must be set before cycling starts. When the state already matches, nothing is
	 * sent and true is returned.
	 */
	@Override
	public boolean runGlitchCycleEvent(CyclingState desiredState)
	{
		if(breakerState.getGlitchState().getCyclingState() != desiredState)
		{
			String command = null;

			switch(desiredState)
			{
				case STOPPED ->
				{
					command = "run:glit stop";
				}
				case CYCLING ->
				{
					command = "run:glit " +
							breakerState.getGlitchState().getCycleMode().getCommandParam();
				}
			}

			return sendCommand(command, deviceResponseObject -> super.runGlitchCycleEvent(desiredState));
		}

		return true;
	}

	/**
	 * Sends a single glitch on every call with no state comparison; the superclass hook runs only
	 * after the device accepts the command.
	 */
	@Override
	public boolean glitchOnce()
	{
		String command = "run:glit once";

		return sendCommand(command, deviceResponseObject -> super.glitchOnce());
	}

	/**
	 * Decodes the combined run state: "CYCLE" means cycling in FIXED mode, "PRBS" means cycling in
	 * PRBS mode, and "NONE" means stopped. The stopped case also resets the mode to FIXED, so the
	 * mode in use before stopping is not kept.
	 */
	private boolean readGlitchCyclingState()
	{
		String command = "run:glit?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim().toUpperCase();


			CyclingState cyclingState;
			GlitchCycleMode glitchCycleMode;

			switch(responseString)
			{
				case "CYCLE" ->
				{
					cyclingState = CyclingState.CYCLING;
					glitchCycleMode = GlitchCycleMode.FIXED;
				}
				case "PRBS" ->
				{
					cyclingState = CyclingState.CYCLING;
					glitchCycleMode = GlitchCycleMode.PRBS;
				}
				case "NONE" ->
				{
					cyclingState = CyclingState.STOPPED;
					glitchCycleMode = GlitchCycleMode.FIXED;
				}
				default ->
				{
					LOGGER.error("Could not determine glitch cycling state");
					String error = "Could not update glitch cycling state from device";

					notifyAllErrorListeners(error);

					return false;
				}
			}


			// The state and the mode are written only after the reply is known to be valid, so an
			// unknown reply leaves both as they were.
			breakerState.getGlitchState().setCyclingState(cyclingState);
			breakerState.getGlitchState().setCycleMode(glitchCycleMode);

			return true;
		});
	}

	/**
	 * The enum's toString output is sent as the device parameter, so that text must be a value the
	 * device accepts.
	 */
	@Override
	public boolean setSignalGlitchEnablement(SignalState signalState, GlitchEnablement glitchEnablement)
	{
		if(signalState.getGlitchEnablement() != glitchEnablement)
		{
			String command = "sig:" + signalState.getName() + ":glit:ena " + glitchEnablement.toString();

			return sendCommand(
					command,
					deviceResponseObject -> super.setSignalGlitchEnablement(signalState, glitchEnablement));
		}

		return true;
	}

	/**
	 * Unknown replies come back from fromDeviceValue as null; in that case an error is sent and
	 * the signal's enablement is left unchanged.
	 */
	private boolean readSignalGlitchEnablement(SignalState signalState)
	{
		String command = "sig:" + signalState.getName() + ":glit:ena?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim();

			GlitchEnablement enablement = GlitchEnablement.fromDeviceValue(responseString);

			if(enablement == null)
			{
				LOGGER.error("Could not determine signal glitch enablement");
				String error = "Could not update signal glitch state from device";
				notifyAllErrorListeners(error);

				return false;
			}

			signalState.setGlitchEnablement(enablement);

			return true;
		});
	}

	/**
	 * Like the glitch enablement setter, this sends the DriveState's toString text and updates
	 * state only after the device accepts it.
	 */
	@Override
	public boolean setSignalDriveOpen(SignalState signalState, DriveState driveState)
	{
		if(signalState.getDriveOpen() != driveState)
		{
			String command = "SIGnal:" + signalState.getName() + ":DRIve:OPEn " + driveState.toString();

			return sendCommand(command, deviceResponseObject -> super.setSignalDriveOpen(signalState, driveState));
		}

		return true;
	}

	/**
	 * Reads the open-state drive setting; a reply that DriveState cannot map gives null, and then
	 * nothing is stored.
	 */
	private boolean readSignalDriveOpen(SignalState signalState)
	{
		String command = "sig:" + signalState.getName() + ":dri:ope?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim();

			DriveState driveState = DriveState.fromDeviceValue(responseString);

			if(driveState == null)
			{
				LOGGER.error("Could not determine signal drive open");
				String error = "Could not update signal drive open state from device";
				notifyAllErrorListeners(error);

				return false;
			}

			signalState.setDriveOpen(driveState);

			return true;
		});
	}

	/**
	 * Same as setSignalDriveOpen, but for the closed-state drive setting.
	 */
	@Override
	public boolean setSignalDriveClosed(SignalState signalState, DriveState driveState)
	{
		if(signalState.getDriveClosed() != driveState)
		{
			String command = "SIGnal:" + signalState.getName() + ":DRIve:CLOsed " + driveState.toString();

			return sendCommand(command, deviceResponseObject -> super.setSignalDriveClosed(signalState, driveState));
		}

		return true;
	}

	/**
	 * Counterpart of readSignalDriveOpen for the closed-state drive setting.
	 */
	private boolean readSignalDriveClosed(SignalState signalState)
	{
		String command = "sig:" + signalState.getName() + ":dri:clo?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim();

			DriveState driveState = DriveState.fromDeviceValue(responseString);

			if(driveState == null)
			{
				LOGGER.error("Could not determine signal drive closed");
				String error = "Could not update signal drive closed state from device";
				notifyAllErrorListeners(error);

				return false;
			}

			signalState.setDriveClosed(driveState);

			return true;
		});
	}

	/**
	 * Sends only the fields that differ from the cached source state, in a fixed order: enabled,
	 * initial delay, bounce mode, length, period, duty cycle, pattern, repeat, then pattern
	 * length. The first failed command returns false, leaving earlier commands applied on the
	 * device but no cached field updated. If the source has no time-step factories, nothing is
	 * sent, but the values are still recorded through the superclass.
	 */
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
									int patternLength)
	{
		// The source is addressed on the device by its numeric index.
		String sourceName = String.valueOf(sourceState.getIndex());

		SourceTimeStepFactories factories = getSourceTimeStepFactories(sourceState);

		if(factories != null)
		{
			Features features = breakerSupport.getFeatures();

			if(sourceState.isEnabled() != enabled)
			{
				String param = enabled ? "ON" : "OFF";

				String command = "sour:" + sourceName + ":state " + param;

				boolean success = sendCommand(command, deviceResponseObject -> true);

				if(!success)
				{
					LOGGER.error("Could not set source enabled");
					String error = "Could not set source enabled on device";
					notifyAllErrorListeners(error);

					return false;
				}
			}

			if(!Objects.equals(sourceState.getInitialDelay(), initialDelay))
			{
				String delayCommand = "sour:" + sourceName + ":delay ";

				// The delay is snapped to a supported step. Devices with multi-resolution timing
				// take it in its largest whole unit; the others take it in the factory's output
				// unit.
				TimeStep closestDelay = factories.getSourceDelayFactory().getClosest(initialDelay);

				if(features.supportsMultiResTiming())
				{
					delayCommand = delayCommand + closestDelay.toLargestUnitCommandParameterString();
				}
				else
				{
					delayCommand = delayCommand + closestDelay.toOutputUnitCommandParameterString();
				}

				boolean success = sendCommand(delayCommand, deviceResponseObject -> true);

				if(!success)
				{
					LOGGER.error("Could not set source initial delay");
					String error = "Could not set source initial delay on device";
					notifyAllErrorListeners(error);

					return false;
				}

				// The requested delay is replaced by the snapped value so that the recorded state
				// matches what the device received.
				initialDelay = closestDelay.getActualDuration();
			}

			if(sourceState.isBouncePresent())
			{
				if(pinBounceMode != sourceState.getPinBounceMode())
				{
					// the device has no NONE mode; it is represented as SIMPLE with zero length
					PinBounceMode commandBounceMode = pinBounceMode;
					// Both sides are converted to the device's own mode before comparing, so NONE
					// counts as SIMPLE here.
					PinBounceMode currentBounceMode = sourceState.getPinBounceMode();

					if(currentBounceMode == PinBounceMode.NONE)
					{
						currentBounceMode = PinBounceMode.SIMPLE;
					}

					if(pinBounceMode == PinBounceMode.NONE)
					{
						commandBounceMode = PinBounceMode.SIMPLE;

						// Choosing NONE forces a zero length, which the length branch below then
						// sends to the device.
						length = Duration.ZERO;
					}

					// A real mode entered from zero settings gets the default length and period.
					// These defaults apply only when the mode itself changes, because this block
					// runs inside the mode-change check.
					if(pinBounceMode != PinBounceMode.NONE)
					{
						if(length.isZero())
						{
							length = DEFAULT_LENGTH;
						}

						if(period.isZero())
						{
							period = DEFAULT_PERIOD;
						}
					}

					// The mode command is sent only when the device-level mode changes. For
					// example, going from NONE to SIMPLE with a zero length sends no mode command:
					// the length becomes DEFAULT_LENGTH and only the length command below is sent.
					if(commandBounceMode != currentBounceMode)
					{
						String pinBounceModeCommand = "sour:" + sourceState.getIndex() + ":boun:mode "
								+ commandBounceMode.getParameterValue();

						boolean success = sendCommand(pinBounceModeCommand, deviceResponseObject -> true);

						if(!success)
						{
							LOGGER.error("Could not set source bounce mode");
							String error = "Could not set source bounce mode on device";
							notifyAllErrorListeners(error);

							return false;
						}
					}
				}

				// The length is compared after any NONE or default adjustment, snapped to a
				// supported step, and replaced by the snapped value for recording.
				if(!Objects.equals(sourceState.getLength(), length))
				{
					String lengthCommand = "sour:" + sourceState.getIndex() + ":boun:len ";

					TimeStep closestLength = factories.getBounceLengthFactory().getClosest(length);

					if(features.supportsMultiResTiming())
					{
						lengthCommand = lengthCommand + closestLength.toLargestUnitCommandParameterString();
					}
					else
					{
						lengthCommand = lengthCommand + closestLength.toOutputUnitCommandParameterString();
					}

					boolean success = sendCommand(lengthCommand, deviceResponseObject -> true);

					if(!success)
					{
						LOGGER.error("Could not set source length");
						String error = "Could not set source length on device";
						notifyAllErrorListeners(error);

						return false;
					}

					length = closestLength.getActualDuration();
				}

				// The period follows the same snap, send and replace steps as the length.
				if(!Objects.equals(sourceState.getPeriod(), period))
				{
					String periodCommand = "sour:" + sourceState.getIndex() + ":boun:per ";

					TimeStep closestPeriod = factories.getBouncePeriodFactory().getClosest(period);

					if(features.supportsMultiResTiming())
					{
						periodCommand = periodCommand + closestPeriod.toLargestUnitCommandParameterString();
					}
					else
					{
						periodCommand = periodCommand + closestPeriod.toOutputUnitCommandParameterString();
					}


					boolean success = sendCommand(periodCommand, deviceResponseObject -> true);

					if(!success)
					{
						LOGGER.error("Could not set source period");
						String error = "Could not set source period on device";
						notifyAllErrorListeners(error);

						return false;
					}

					period = closestPeriod.getActualDuration();
				}

				// Doubles are compared exactly. The device receives the closest supported value as
				// a short string, but the requested duty cycle is the value passed on to the
				// superclass.
				if(sourceState.getDutyCycle() != dutyCycle)
				{
					String dutyCycleCommand = "sour:" + sourceState.getIndex() + ":boun:duty ";

					dutyCycleCommand = dutyCycleCommand + factories.getDutyCycleFactory().getClosestAsShortestString(dutyCycle);

					boolean success = sendCommand(dutyCycleCommand, deviceResponseObject -> true);

					if(!success)
					{
						LOGGER.error("Could not set source duty cycle");
						String error = "Could not set source duty cycle on device";
						notifyAllErrorListeners(error);

						return false;
					}
				}

				// Patterns are written only in USER mode and only when a pattern is given and
				// differs from the current one; a null pattern leaves the device pattern as it is.
				if(pinBounceMode == PinBounceMode.USER)
				{
					if(glitchPattern != null)
					{
						if(!Objects.equals(sourceState.getGlitchPattern(), glitchPattern))
						{
							boolean success = applyGlitchPatternChanges(sourceState, glitchPattern);

							if(!success)
							{
								return false;
							}
						}
					}
				}

				// Repeat and pattern length apply only in USER mode and only when the device
				// reports the matching feature.
				if(features.supportsSourceBouncePatternRepeat())
				{
					if(pinBounceMode == PinBounceMode.USER)
					{
						if(sourceState.isRepeat() != repeat)
						{
							String parameter = repeat ? "on" : "off";

							String repeatCommand = "sour:" + sourceState.getIndex() + ":boun:pat:rep " +
									parameter;

							boolean success = sendCommand(repeatCommand, deviceResponseObject -> true);

							if(!success)
							{
								LOGGER.error("Could not set source pattern repeat");
								String error = "Could not set source pattern repeat on device";
								notifyAllErrorListeners(error);

								return false;
							}
						}
					}
				}

				if(features.supportsSourceBouncePatternLength())
				{
					if(pinBounceMode == PinBounceMode.USER)
					{
						if(sourceState.getPatternLengthLimit() != patternLength)
						{
							String patternLengthCommand = "sour:" + sourceState.getIndex() + ":boun:pat:len " +
									patternLength;

							boolean success = sendCommand(patternLengthCommand, deviceResponseObject -> true);

							if(!success)
							{
								LOGGER.error("Could not set source pattern length");
								String error = "Could not set source pattern length on device";
								notifyAllErrorListeners(error);

								return false;
							}
						}
					}
				}
			}
		}

		// Records the final values, including the snapped delay, length and period, in the cached
		// state.
		return super.setHotSwapConfig(sourceState, enabled, initialDelay, pinBounceMode, length, period, glitchPattern, dutyCycle, repeat, patternLength);
	}

	/**
	 * Writes the pattern to every source that is in USER mode and whose current pattern equals the
	 * given one. It stops at the first source that fails, so sources before it keep the new
	 * pattern.
	 */
	@Override
	public boolean applyGlitchPatternChanges(GlitchPattern glitchPattern)
	{
		List<SourceState> statesToUpdate = getBreakerState().getSourceStates().stream()
				.filter(candidateState -> candidateState.getPinBounceMode() == PinBounceMode.USER &&
						Objects.equals(candidateState.getGlitchPattern(), glitchPattern))
				.toList();

		for(SourceState sourceState : statesToUpdate)
		{
			boolean success = applyGlitchPatternChanges(sourceState, glitchPattern);

			if(!success)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Sends one write command for each register and value pair, in the order
	 * toRegisterPatternValues returns them, and stops at the first failure.
	 */
	@Override
	protected boolean applyGlitchPatternChanges(SourceState sourceState, GlitchPattern glitchPattern)
	{
		List<GlitchPattern.RegisterPatternValue> registerPatternValues = glitchPattern.toRegisterPatternValues();

		for(GlitchPattern.RegisterPatternValue registerPatternValue : registerPatternValues)
		{
			String register = registerPatternValue.getRegister();
			String value = registerPatternValue.getValue();

			String command = "SOUR:" + sourceState.getIndex() + ":BOUN:PAT:WRI " +
					register + " " + value;

			boolean success = sendCommand(command, deviceResponseObject -> true);

			if(!success)
			{
				LOGGER.error("Could not set source pattern");
				String error = "Could not set source pattern on device";
				notifyAllErrorListeners(error);

				return false;
			}
		}

		return true;
	}

	/**
	 * Parses the reply as an int; a non-numeric reply sends an error and leaves the pattern length
	 * limit unchanged.
	 */
	private boolean readHotSwapPatternLength(SourceState sourceState)
	{
		String command = "sour:" + sourceState.getIndex() + ":boun:pat:len?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim().toLowerCase();

			try
			{
				int patternLength = Integer.parseInt(responseString);

				sourceState.setPatternLengthLimit(patternLength);
			}
			catch(NumberFormatException e)
			{
				LOGGER.error("Could not determine source bounce pattern length", e);
				String error = "Could not update source bounce pattern length from device";
				notifyAllErrorListeners(error);

				return false;
			}

			return true;
		});
	}

	/**
	 * Accepts only "on" or "off" in any case; anything else sends an error and leaves repeat
	 * unchanged.
	 */
	private boolean readHotSwapPatternRepeat(SourceState sourceState)
	{
		String command = "sour:" + sourceState.getIndex() + ":boun:pat:rep?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim().toLowerCase();

			switch(responseString)
			{
				case "on" ->
				{
					sourceState.setRepeat(true);

					return true;
				}
				case "off" ->
				{
					sourceState.setRepeat(false);

					return true;
				}
			}

			LOGGER.error("Could not determine source pattern repeat");
			String error = "Could not update source pattern repeat from device";
			notifyAllErrorListeners(error);

			return false;
		});
	}

	/**
	 * Reads registers 0 through 6, each named by its padded hex index, and rebuilds a
	 * GlitchPattern from the values. The first failed read returns false before the shared list is
	 * touched.
	 */
	private boolean readHotSwapPinBouncePattern(SourceState sourceState)
	{
		List<GlitchPattern.RegisterPatternValue> registerPatternValues = new ArrayList<>();

		int wordCount = 7;

		for(int i = 0; i < wordCount; i++)
		{
			String register = HexStrings.toPaddedHexString(i);

			String command = "SOUR:" + sourceState.getIndex() + ":BOUN:PAT:READ " + register;

			GlitchPattern.RegisterPatternValue registerPatternValue = new GlitchPattern.RegisterPatternValue();
			registerPatternValue.setRegister(register);

			// The callback fills in the value on the holder created above, which is added to the
			// list only after the read succeeds.
			boolean success = sendCommand(command, deviceResponseObject -> {
				String responseString = deviceResponseObject.responseString.trim();

				registerPatternValue.setValue(responseString);

				return true;
			});

			if(!success)
			{
				LOGGER.error("Could not determine source pattern");
				String error = "Could not update source pattern from device";
				notifyAllErrorListeners(error);

				return false;
			}


			registerPatternValues.add(registerPatternValue);
		}

		GlitchPattern glitchPattern = GlitchPattern.fromRegisterPatternValue(registerPatternValues);

		ObservableList<GlitchPattern> sharedUserPatternList = getSharedUserPatternList();

		// Reuses an equivalent pattern that is already in the shared list, so sources with the
		// same device pattern point to one shared entry.
		Optional<GlitchPattern> existingPattern = glitchPattern.findMatchInList(sharedUserPatternList);

		if(existingPattern.isPresent())
		{
			sourceState.setGlitchPattern(existingPattern.get());

			return true;
		}

		List<String> existingNames = sharedUserPatternList.stream().map(GlitchPattern::getName).toList();

		String baseName = "From Device";

		String name = baseName;
		int index = 0;

		// Picks the first free name: "From Device", then "From Device 1", "From Device 2", and so
		// on, checked against the names that existed before this call.
		while(existingNames.contains(name))
		{
			index++;
			name = baseName + " " + index;
		}

		glitchPattern.setName(name);

		// Adding to the shared observable list makes the new pattern visible to everything else
		// that uses that list.
		sharedUserPatternList.add(glitchPattern);

		sourceState.setGlitchPattern(glitchPattern);

		return true;
	}

	/**
	 * Removes a percent sign before parsing, so "50%" becomes 50.0; the value is not checked
	 * against any range.
	 */
	private boolean readHotSwapPinBounceDutyCycle(SourceState sourceState)
	{
		String command = "sour:" + sourceState.getIndex() + ":boun:duty?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim();

			responseString = responseString.replace("%", "");

			try
			{
				double dutyCycle = Double.parseDouble(responseString);

				sourceState.setDutyCycle(dutyCycle);
			}
			catch(NumberFormatException e)
			{
				LOGGER.error("Could not determine source bounce duty cycle", e);
				String error = "Could not update source bounce duty cycle from device";
				notifyAllErrorListeners(error);

				return false;
			}

			return true;
		});
	}

	/**
	 * The reply is parsed into a Duration, and an unparsable or negative value sends an error and
	 * keeps the old period.
	 */
	private boolean readHotSwapPinBouncePeriod(SourceState sourceState)
	{
		String command = "sour:" + sourceState.getIndex() + ":boun:per?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim();

			Duration duration = DurationUtils.fromText(responseString, true, false);

			if(duration == null || duration.isNegative())
			{
				LOGGER.error("Could not determine source bounce period");
				String error = "Could not update source bounce period from device";
				notifyAllErrorListeners(error);

				return false;
			}

			sourceState.setPeriod(duration);

			return true;
		});
	}

	/**
	 * Uses the same parsing and rejection rules as the period read, but stores the bounce length.
	 */
	private boolean readHotSwapPinBounceLength(SourceState sourceState)
	{
		String command = "sour:" + sourceState.getIndex() + ":boun:len?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim();

			Duration duration = DurationUtils.fromText(responseString, true, false);

			if(duration == null || duration.isNegative())
			{
				LOGGER.error("Could not determine source bounce length");
				String error = "Could not update source bounce length from device";
				notifyAllErrorListeners(error);

				return false;
			}

			sourceState.setLength(duration);

			return true;
		});
	}

	/**
	 * The device reports only its own modes, so NONE is never read here; refreshFullState converts
	 * a zero-length SIMPLE reading into it afterwards.
	 */
	private boolean readHotSwapPinBounceMode(SourceState sourceState)
	{
		String command = "SOUR:" + sourceState.getIndex() + ":BOUN:MODE?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim();

			PinBounceMode pinBounceMode = PinBounceMode.fromParameterValue(responseString);

			if(pinBounceMode == null)
			{
				LOGGER.error("Could not determine source pin bounce mode delay");
				String error = "Could not update source pin bounce mode from device";
				notifyAllErrorListeners(error);

				return false;
			}

			sourceState.setPinBounceMode(pinBounceMode);

			return true;
		});
	}

	/**
	 * Parses the initial delay the same way as the bounce length and period, rejecting null or
	 * negative results.
	 */
	private boolean readHotSwapInitialDelay(SourceState sourceState)
	{
		String command = "sour:" + sourceState.getIndex() + ":delay?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim();

			Duration duration = DurationUtils.fromText(responseString, true, false);

			if(duration == null || duration.isNegative())
			{
				LOGGER.error("Could not determine source initial delay");
				String error = "Could not update source initial delay from device";
				notifyAllErrorListeners(error);

				return false;
			}

			sourceState.setInitialDelay(duration);

			return true;
		});
	}

	/**
	 * Maps "on" and "off", ignoring case, to the source's enabled flag; any other reply sends an
	 * error.
	 */
	private boolean readHotSwapEnabled(SourceState sourceState)
	{
		String command = "sour:" + sourceState.getIndex() + ":state?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim().toLowerCase();

			switch(responseString)
			{
				case "on" ->
				{
					sourceState.setEnabled(true);

					return true;
				}
				case "off" ->
				{
					sourceState.setEnabled(false);

					return true;
				}
			}

			LOGGER.error("Could not determine source enabled");
			String error = "Could not update source enabled from device";
			notifyAllErrorListeners(error);

			return false;
		});
	}

	/**
	 * Sends ON or OFF only when the sync flag changes, and records the flag after the device
	 * accepts it.
	 */
	@Override
	public boolean setPowerInjectionSync(boolean powerInjectionSync)
	{
		if(breakerState.isPowerInjectionSync() != powerInjectionSync)
		{
			String parameter = powerInjectionSync ? "ON" : "OFF";
			String command = "conf:inj:sync " + parameter;

			return sendCommand(command, deviceResponseObject -> super.setPowerInjectionSync(powerInjectionSync));
		}

		return true;
	}

	private boolean readPowerInjectionSync()
	{
		String command = "conf:inj:sync?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim().toLowerCase();

			switch(responseString)
			{
				case "on" ->
				{
					breakerState.setPowerInjectionSync(true);
					return true;
				}
				case "off" ->
				{
					breakerState.setPowerInjectionSync(false);
					return true;
				}
			}

			LOGGER.error("Could not determine power injection sync state");
			String error = "Could not update power injection sync state from device";
			notifyAllErrorListeners(error);

			return false;
		});
	}

	/**
	 * The jumper state is only read here; an "on" or "off" reply, in any case, maps to the
	 * matching enum constant.
	 */
	private boolean readPowerInjectionJumperState()
	{
		String command = "conf:inj:mode?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim().toLowerCase();

			switch(responseString)
			{
				case "on" ->
				{
					breakerState.setPowerInjectionJumperState(PowerInjectionJumperState.ON);
					return true;
				}
				case "off" ->
				{
					breakerState.setPowerInjectionJumperState(PowerInjectionJumperState.OFF);
					return true;
				}
			}

			LOGGER.error("Could not determine power injection jumper mode state");
			String error = "Could not update power injection jumper mode state from device";
			notifyAllErrorListeners(error);

			return false;
		});
	}

	/**
	 * Sends the width only when it changes. When it is unchanged the superclass setter is still
	 * called, and its result is returned.
	 */
	@Override
	public boolean setLaneWidth(Integer laneWidth)
	{
		if(!Objects.equals(breakerState.getLaneWidth(), laneWidth))
		{
			String command = "conf:width " + laneWidth;

			return sendCommand(command, deviceResponseObject -> super.setLaneWidth(laneWidth));
		}

		return super.setLaneWidth(laneWidth);
	}

	private boolean readLaneWidth()
	{
		String command = "conf:width?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim().toLowerCase();

			// An optional x prefix is allowed before the digits, so "x4" and "4" both give 4. The
			// whole reply must match, so text after the number makes the read fail.
			Matcher matcher = Pattern.compile("x?(?<value>\\d+)", Pattern.CASE_INSENSITIVE).matcher(responseString);

			if(matcher.matches())
			{
				int value = Integer.parseInt(matcher.group("value"));

				breakerState.setLaneWidth(value);

				return true;
			}

			LOGGER.error("Could not determine lane width");
			String error = "Could not determine lane width from device";

			notifyAllErrorListeners(error);

			return false;
		});
	}

	/**
	 * Sends the action's toString text as the parameter; when the action is unchanged nothing is
	 * sent and true is returned.
	 */
	@Override
	public boolean setTriggerInAction(TriggerInAction action)
	{
		if(breakerState.getTriggeringState().getTriggerInAction() != action)
		{
			String command = "trig:in:mode " + action.toString();

			return sendCommand(command, deviceResponseObject -> super.setTriggerInAction(action));
		}

		return true;
	}

	private boolean readTriggerInAction()
	{
		String command = "trig:in:mode?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim();

			TriggerInAction triggerInAction = TriggerInAction.fromDeviceValue(responseString);

			if(triggerInAction == null)
			{
				LOGGER.error("Could not determine trigger in action");
				String error = "Could not update signal trigger in action from device";
				notifyAllErrorListeners(error);

				return false;
			}

			breakerState.getTriggeringState().setTriggerInAction(triggerInAction);

			return true;
		});
	}

	/**
	 * Sends the trigger-in type only when it changes, using the enum's toString text.
	 */
	@Override
	public boolean setTriggerInType(TriggerInType type)
	{
		if(breakerState.getTriggeringState().getTriggerInType() != type)
		{
			String command = "trig:in:type " + type.toString();

			return sendCommand(command, deviceResponseObject -> super.setTriggerInType(type));
		}

		return true;
	}

	private boolean readTriggerInType()
	{
		String command = "trig:in:type?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim();

			TriggerInType triggerInType = TriggerInType.fromDeviceValue(responseString);

			if(triggerInType == null)
			{
				LOGGER.error("Could not determine trigger in type");
				String error = "Could not update trigger in type from device";
				notifyAllErrorListeners(error);

				return false;
			}

			breakerState.getTriggeringState().setTriggerInType(triggerInType);

			return true;
		});
	}

	/**
	 * The source is sent by its name and compared with Objects.equals, so two source objects that
	 * are equal count as no change.
	 */
	@Override
	public boolean setTriggerInSource(TriggerInSource source)
	{
		if(!Objects.equals(breakerState.getTriggeringState().getTriggerInSource(), source))
		{
			String command = "trig:in:source " + source.getName();

			return sendCommand(command, deviceResponseObject -> super.setTriggerInSource(source));
		}

		return true;
	}

	/**
	 * The reply is resolved through the support description, so only sources listed there are
	 * accepted.
	 */
	private boolean readTriggerInSource()
	{
		String command = "trig:in:source?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim();

			TriggerInSource matchingTriggerInSource = breakerSupport.getMatchingTriggerInSource(responseString);
			if(matchingTriggerInSource == null)
			{
				LOGGER.error("Could not determine trigger in source");
				String error = "Could not update trigger in source from device";
				notifyAllErrorListeners(error);

				return false;
			}

			breakerState.getTriggeringState().setTriggerInSource(matchingTriggerInSource);

			return true;
		});
	}

	/**
	 * Sends the action's name rather than its toString text, and compares with Objects.equals.
	 */
	@Override
	public boolean setTriggerOut(TriggerOutAction triggerOut)
	{
		if(!Objects.equals(breakerState.getTriggeringState().getTriggerOut(), triggerOut))
		{
			String command = "trig:out:mode " + triggerOut.getActionName();

			return sendCommand(command, deviceResponseObject -> super.setTriggerOut(triggerOut));
		}

		return true;
	}

	/**
	 * As with the trigger-in source, the reply must match an action listed in the support
	 * description.
	 */
	private boolean readTriggerOut()
	{
		String command = "trig:out:mode?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim();

			TriggerOutAction triggerOutAction = breakerSupport.getMatchingTriggerOutAction(responseString);

			if(triggerOutAction == null)
			{
				LOGGER.error("Could not determine trigger out");
				String error = "Could not update trigger out from device";
				notifyAllErrorListeners(error);

				return false;
			}

			breakerState.getTriggeringState().setTriggerOut(triggerOutAction);

			return true;
		});
	}

	/**
	 * The trigger glitch mode goes to the device through the glitch mode command, using the enum's
	 * toString text.
	 */
	@Override
	public boolean setTriggerGlitchMode(TriggerInGlitchMode glitchMode)
	{
		if(breakerState.getTriggeringState().getTriggerGlitchMode() != glitchMode)
		{
			String command = "glit:mode " + glitchMode.toString();

			return sendCommand(command, deviceResponseObject -> super.setTriggerGlitchMode(glitchMode));
		}

		return true;
	}

	private boolean readTriggerGlitchMode()
	{
		String command = "glit:mode?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim();

			TriggerInGlitchMode triggerInGlitchMode = TriggerInGlitchMode.fromDeviceValue(responseString);

			if(triggerInGlitchMode == null)
			{
				LOGGER.error("Could not determine trigger glitch mode");
				String error = "Could not update trigger glitch mode from device";
				notifyAllErrorListeners(error);

				return false;
			}

			breakerState.getTriggeringState().setTriggerGlitchMode(triggerInGlitchMode);

			return true;
		});
	}

	/**
	 * The measurement type, ignoring case, selects the command prefix, and unknown types fall back
	 * to the plain measure prefix; a voltage measurement named A is sent as "meas:volt A?". The
	 * reply must match MEASURE_PATTERN in full. Its value group is parsed as a double and passed
	 * with the trimmed unit group to the consumer, and the cached breaker state is not touched.
	 */
	@Override
	public boolean getMeasurement(Measurement measurement, BiConsumer<Double, String> valueConsumer)
	{
		String commandPrefix;

		switch(measurement.getType().toLowerCase())
		{
			case "voltage" ->
			{
				commandPrefix = "meas:volt";
			}
			case "selfvoltage" ->
			{
				commandPrefix = "meas:volt:self";
			}
			default ->
			{
				commandPrefix = "meas";
			}
		}

		String command = commandPrefix + " " + measurement.getName() + "?";

		return sendCommand(command, deviceResponseObject -> {
			String responseString = deviceResponseObject.responseString.trim();

			Matcher matcher = MEASURE_PATTERN.matcher(responseString);

			if(!matcher.matches())
			{
				LOGGER.error("Could not retrieve measure");
				String error = "Could not interpret " + measurement.getType() + "/" + measurement.getName()
						+ " response as a measurement: " + responseString;
				notifyAllErrorListeners(error);

				return false;
			}

			String rawValuePart = matcher.group("value").trim();

			String unitPart = matcher.group("unit").trim();

			Double value = Double.parseDouble(rawValuePart);

			valueConsumer.accept(value, unitPart);

			return true;
		});
	}

	/**
	 * Handles one batch of device interrupt tokens. "BRKR_UPD" triggers a full refresh, which
	 * notifies listeners itself when it succeeds. "TRIGGERED" updates the trigger device state.
	 * "COMPLETED" re-reads the hot-plug state and, when glitch is supported, the glitch cycling
	 * state. State listeners are notified once at the end if any of these changed, and false is
	 * returned only when a COMPLETED re-read fails.
	 */
	@Override
	public boolean processInterruptStrings(List<String> interruptStrings)
	{
		boolean notify = false;

		if(interruptStrings.contains("BRKR_UPD"))
		{
			refreshFullState();
		}

		if(breakerSupport.getFeatures().supportsTriggering())
		{
			TriggeringState triggeringState = breakerState.getTriggeringState();

			// With triggering supported, every interrupt batch without TRIGGERED resets the device
			// state to NOT_TRIGGERED. So the triggered state only lasts until the next batch without it.
			if(interruptStrings.contains("TRIGGERED") && triggeringState.getTriggerDeviceState() !=
					TriggerDeviceState.TRIGGERED)
			{
				notify = true;

				triggeringState.setTriggerDeviceState(TriggerDeviceState.TRIGGERED);
			}
			else if(!interruptStrings.contains("TRIGGERED") && triggeringState.getTriggerDeviceState() != TriggerDeviceState.NOT_TRIGGERED)
			{
				notify = true;

				triggeringState.setTriggerDeviceState(TriggerDeviceState.NOT_TRIGGERED);
			}
		}

		if(interruptStrings.contains("COMPLETED"))
		{
			// The starting values are kept so that a change caused by the re-read sets notify; a
			// re-read that returns the same value does not.
			HotPlugState startingPlugState = breakerState.getHotPlugState();

			boolean success = readHotPlugState();

			if(!success)
			{
				notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read hot plug state.");

				return success;
			}

			notify |= startingPlugState != breakerState.getHotPlugState();

			if(breakerSupport.getFeatures().supportsGlitch())
			{
				GlitchState glitchState = breakerState.getGlitchState();

				CyclingState startingCyclingState = glitchState.getCyclingState();
				GlitchCycleMode startingMode = glitchState.getCycleMode();

				success = readGlitchCyclingState();

				if(!success)
				{
					notifyAllErrorListeners(INITIALIZE_ERROR + ": could not read glitch state.");
					return success;
				}

				notify |= startingCyclingState != glitchState.getCyclingState() || startingMode != glitchState.getCycleMode();
			}
		}

		if(notify)
		{
			notifyAllStateListeners(breakerState);
		}

		return true;
	}

	/**
	 * A response counts as accepted when it is marked success or carries XML. A rejected response
	 * is reported once, as a device error code, a timeout or a raw reply, and returns false
	 * without calling the consumer. Otherwise the consumer's result is returned, which is why
	 * setters return their superclass result.
	 */
	private boolean sendCommand(String command, Function<DeviceResponseObject, Boolean> responseConsumer)
	{
		DeviceResponseObject response = commandExecutor.apply(command);

		if(!response.isSUCCESS && !response.isXML)
		{
			if(response.isFAIL)
			{
				String detail = "Breaker command " + command + " failed with error: " + response.errorCode
						+ " -> " + response.errorDescription;

				LOGGER.error(detail);

				String error = "An error occurred while sending commands to the breaker.\n" + detail;

				notifyAllErrorListeners(error);
			}
			else if(response.isTIMEOUT)
			{
				LOGGER.error("Breaker command " + command + " failed with timeout");

				String error = "A timeout occurred while sending commands to the breaker.";

				notifyAllErrorListeners(error);
			}
			else
			{
				String detail = "";

				if(response.rawDeviceResponse != null)
				{
					detail = "Breaker command " + command + " failed with response: " + response.rawDeviceResponse;

					LOGGER.error(detail);
				}
				else
				{
					LOGGER.error("Breaker command " + command + " failed");
				}

				String error = "An error occurred while sending commands to the breaker.\n" + detail;

				notifyAllErrorListeners(error);
			}

			return false;
		}

		// Accepted commands are logged at debug level with their raw reply.
		LOGGER.debug("Breaker command " + command + " received response " + response.rawDeviceResponse);

		return responseConsumer.apply(response);
	}

	/**
	 * After the device accepts the reset, a full refresh is run because every cached value may now
	 * be out of date; the refresh result is what gets returned.
	 */
	@Override
	public boolean resetDeviceDefaultState()
	{
		return sendCommand("CONFig:DEFault STATE", object -> refreshFullState());
	}

	/**
	 * Same as the default-state reset, but it restores the factory settings before the full
	 * refresh.
	 */
	@Override
	public boolean resetDeviceFactoryState()
	{
		return sendCommand("CONFig:DEFault FACTory", object -> refreshFullState());
	}
}
