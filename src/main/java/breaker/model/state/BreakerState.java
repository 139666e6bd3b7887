/*
 * Holds the breaker model in memory: a list of signals and a list of sources, plus single values
 * for hot-plug, glitch, power-injection, hot-swap auto, triggering and lane-width state. The add
 * methods reject a signal whose name, or a source whose index, is already present, so names and
 * indices stay unique in their lists. Read methods return unmodifiable views, sorted copies or
 * freshly filtered lists rather than the modifiable internal lists. Each signal links to a source,
 * and the source queries and the summarized hot-plug state follow that link.
 */
package breaker.model.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represents the overall state of the breaker, including its signals and sources
 */
public class BreakerState {
    private final List<SignalState> signalStates = new ArrayList<>();
    private final List<SourceState> sourceStates = new ArrayList<>();

    /**
     * Breaker-level hot-plug state, set from outside; it is separate from the per-source states
     * that getSummarizedSignalStates combines.
     */
    private HotPlugState hotPlugState = HotPlugState.DISCONNECTED;
    private boolean glitchPermitted = false;
    /**
     * GlitchState, HotSwapAutoState and TriggeringState are created once and returned by
     * reference, so callers change them in place rather than replacing them.
     */
    private final GlitchState glitchState = new GlitchState();
    private boolean powerInjectionSync = false;
    private PowerInjectionJumperState powerInjectionJumperState = PowerInjectionJumperState.NOT_APPLICABLE;
    private final HotSwapAutoState hotSwapAutoState = new HotSwapAutoState();
    private final TriggeringState triggeringState = new TriggeringState();
    /**
     * Null until set; no lane width is assumed by default.
     */
    private Integer laneWidth = null;

    public void addSignalState(final SignalState signalState) {
        // Linear scan that compares names with equals, so case matters and "CLK" and "clk" may
        // both be added.
        if (signalStates.stream().anyMatch((existing) -> existing.getName().equals(signalState.getName())))
            throw new IllegalArgumentException("Duplicate signal name");

        signalStates.add(signalState);
    }

    /**
     * @return an unmodifiable list of signals
     */
    public List<SignalState> getAllSignalStates() {
        return Collections.unmodifiableList(signalStates);
    }

    /**
     * Applies each non-empty filter in turn, so the categories combine with AND while values
     * inside one category combine with OR. Every set must be non-null because isEmpty is called on
     * it, while nameFilter may be null or empty to skip it.
     */
    public List<SignalState> getFilteredSignalStates(final String nameFilter,
              final Set<String> groupNames, final Set<String> sourceNames,
              final Set<String> glitchStates, final Set<String> driveStates) {

        // Works on a copy so the filters below never alter signalStates.
        List<SignalState> result = new ArrayList<>(signalStates);

        // Keeps a signal if it belongs to at least one of the requested groups.
        if (!groupNames.isEmpty())
            result = result.stream().filter((signalState) -> groupNames.stream().anyMatch(
                s -> signalState.getGroupNames().contains(s))).collect(Collectors.toList());

        // Matched against the source's display name, not its index.
        if (!sourceNames.isEmpty())
            result = result.stream().filter((signalState) -> sourceNames.contains(
                signalState.getSourceState().getDisplayName())).collect(Collectors.toList());

        // Case-insensitive substring test, e.g. filter "clk" keeps "REF_CLK0".
        if (nameFilter != null && !nameFilter.isEmpty())
            result = result.stream().filter((signalState) -> signalState.getName().toLowerCase().contains(
                nameFilter.toLowerCase())).collect(Collectors.toList());

        // "N/A" keeps signals where glitching is not permitted, "Permitted" keeps those where it
        // is, and "ON"/"OFF" only match permitted signals by their enablement; e.g. {"N/A","ON"}
        // keeps non-permitted signals plus permitted ones set to ON.
        if (!glitchStates.isEmpty()) {
            final boolean matchNA = glitchStates.contains("N/A");
            final boolean permitted = glitchStates.contains("Permitted");
            final boolean matchOn = glitchStates.contains("ON");
            final boolean matchOff = glitchStates.contains("OFF");

            result = result.stream().filter((signalState) -> {
                boolean isMatch = false;
                final boolean glitch = signalState.isGlitchPermitted();
                if (matchNA && !glitch) isMatch = true;
                if (permitted && glitch) isMatch = true;

                if (glitch) {
                    final GlitchEnablement glitchEnablement = signalState.getGlitchEnablement();
                    if (matchOn && glitchEnablement == GlitchEnablement.ON) isMatch = true;
                    if (matchOff && glitchEnablement == GlitchEnablement.OFF) isMatch = true;
                }
                return isMatch;
            }).collect(Collectors.toList());
        }

        // Same scheme for drive: "N/A" and "Permitted" test isDrivePermitted, and each "Open > X"
        // or "Closed > X" label matches a permitted signal whose open or closed drive equals X, so
        // {"Closed > LOW"} keeps only permitted signals driven low when closed.
        if (!driveStates.isEmpty()) {
            final boolean matchNA = driveStates.contains("N/A");
            final boolean permitted = driveStates.contains("Permitted");
            final boolean matchOpenNone = driveStates.contains("Open > NONE");
            final boolean matchOpenLow = driveStates.contains("Open > LOW");
            final boolean matchOpenHigh = driveStates.contains("Open > HIGH");
            final boolean matchCloseNone = driveStates.contains("Closed > NONE");
            final boolean matchCloseLow = driveStates.contains("Closed > LOW");
            final boolean matchCloseHigh = driveStates.contains("Closed > HIGH");

            result = result.stream().filter((signalState -> {
                boolean isMatch = false;
                final boolean drivePermitted = signalState.isDrivePermitted();
                if (matchNA && !drivePermitted) isMatch = true;
                if (permitted && drivePermitted) isMatch = true;

                if (drivePermitted) {
                    final DriveState driveOpen = signalState.getDriveOpen();
                    if (matchOpenNone && driveOpen == DriveState.NONE) isMatch = true;
                    if (matchOpenLow && driveOpen == DriveState.LOW) isMatch = true;
                    if (matchOpenHigh && driveOpen == DriveState.HIGH) isMatch = true;

                    final DriveState driveClosed = signalState.getDriveClosed();
                    if (matchCloseNone && driveClosed == DriveState.NONE) isMatch = true;
                    if (matchCloseLow && driveClosed == DriveState.LOW) isMatch = true;
                    if (matchCloseHigh && driveClosed == DriveState.HIGH) isMatch = true;
                }
                return isMatch;
            })).collect(Collectors.toList());
        }

        return result;
    }

    /**
     * Compares sources with equals and returns a new list in the order the signals were added.
     */
    public List<SignalState> getSignalsForSource(final SourceState sourceState) {
        return signalStates
            .stream()
            .filter((signalState) -> signalState.getSourceState().equals(sourceState))
            .collect(Collectors.toList());
    }

    public void addSourceState(final SourceState sourceState) {
        // Only the index must be unique; two sources may share a display name.
        if (sourceStates.stream().anyMatch(existing -> existing.getIndex() == sourceState.getIndex()))
            throw new IllegalArgumentException("Duplicate source index");

        sourceStates.add(sourceState);
    }

    public SourceState getSourceState(final int index) {
        // Returns null when no source has the index.
        return sourceStates.stream().filter((sourceState -> sourceState.getIndex() == index)).findFirst().orElse(null);
    }

    public List<SourceState> getSourceStates() {
        final List<SourceState> result = new ArrayList<>(sourceStates);
        // Sorts the copy by index, and by display name when indices tie.
        result.sort((o1, o2) -> {
            int value = Integer.compare(o1.getIndex(), o2.getIndex());
            if (value == 0) {
                value = o1.getDisplayName().compareTo(o2.getDisplayName());
            }
            return value;
        });
        return Collections.unmodifiableList(result);
    }

    public HotPlugState getHotPlugState() {
        return hotPlugState;
    }

    public void setHotPlugState(HotPlugState hotPlugState) {
        this.hotPlugState = hotPlugState;
    }

    public boolean isGlitchPermitted() {
        return glitchPermitted;
    }

    public void setGlitchPermitted(boolean glitchPermitted) {
        this.glitchPermitted = glitchPermitted;
    }

    public GlitchState getGlitchState() {
        return glitchState;
    }

    /**
     * Collects the distinct hot-plug states of the sources behind all signals: several different
     * states, or any PARTIAL, give PARTIAL; a single state is returned as is; no signals give
     * DISCONNECTED. Sources with no signals do not count. E.g. one source CONNECTED and another
     * DISCONNECTED gives PARTIAL.
     */
    public HotPlugState getSummarizedSignalStates() {
        final Set<HotPlugState> stateSet = getAllSignalStates().stream()
                .map(SignalState::getSourceState)
                .map(SourceState::getHotPlugState)
                .collect(Collectors.toSet());
        if (stateSet.size() > 1 || stateSet.contains(HotPlugState.PARTIAL))
            return HotPlugState.PARTIAL;
        else if (stateSet.size() == 1)
            return stateSet.stream().findFirst().get();
        else
            return HotPlugState.DISCONNECTED;
    }

    public boolean isPowerInjectionSync() {
        return powerInjectionSync;
    }

    public void setPowerInjectionSync(final boolean powerInjectionSync) {
        this.powerInjectionSync = powerInjectionSync;
    }

    public TriggeringState getTriggeringState() {
        return triggeringState;
    }

    public HotSwapAutoState getHotSwapAutoState() {
        return hotSwapAutoState;
    }

    public PowerInjectionJumperState getPowerInjectionJumperState() {
        return powerInjectionJumperState;
    }

    public void setPowerInjectionJumperState(PowerInjectionJumperState powerInjectionJumperState) {
        this.powerInjectionJumperState = powerInjectionJumperState;
    }

    public Integer getLaneWidth() {
        return laneWidth;
    }

    public void setLaneWidth(Integer laneWidth) {
        this.laneWidth = laneWidth;
    }
}
