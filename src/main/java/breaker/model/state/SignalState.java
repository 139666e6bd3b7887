/*
 * Holds the logical state of one signal: its name, groups, linked source state, glitch settings
 * and drive settings. Drive options come from three inputs that the setters fill: whether drive is
 * permitted, whether a host or device reported permitted states, and the host and device state
 * lists. getCombinedPermittedDriveStates merges these inputs into a single list. Identity rests on
 * the name alone, so two instances with the same name are equal whatever their other fields hold.
 */
package breaker.model.state;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Contains logical state for a signal.
 */
public class SignalState {
    private String name;
    /**
     * setGroupNames stores the given set by reference and the getter returns it directly, so
     * callers share the same set object.
     */
    private Set<String> groupNames = new HashSet<>();
    private SourceState sourceState;
    private boolean glitchPermitted = false;
    private GlitchEnablement glitchEnablement = GlitchEnablement.OFF;
    private boolean drivePermitted = false;
    private DriveState driveOpen = DriveState.NONE;
    private DriveState driveClosed = DriveState.NONE;
    /**
     * Both permitted-state lists are final; their setters clear and refill them from the argument
     * rather than replacing them, so a null argument makes addAll throw.
     */
    private final List<DriveState> driveHostPermittedStates = new ArrayList<>();
    private final List<DriveState> driveDevicePermittedStates = new ArrayList<>();
    /**
     * When this flag is false, the stored host and device lists are ignored and every DriveState
     * value is offered.
     */
    private boolean driveHostOrDevicePresent = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<String> getGroupNames() {
        return groupNames;
    }

    public void setGroupNames(Set<String> groupNames) {
        this.groupNames = groupNames;
    }

    public SourceState getSourceState() {
        return sourceState;
    }

    public void setSourceState(SourceState sourceState) {
        this.sourceState = sourceState;
    }

    public boolean isGlitchPermitted() {
        return glitchPermitted;
    }

    public void setGlitchPermitted(boolean glitchPermitted) {
        this.glitchPermitted = glitchPermitted;
    }

    public GlitchEnablement getGlitchEnablement() {
        return glitchEnablement;
    }

    public void setGlitchEnablement(GlitchEnablement glitchEnablement) {
        this.glitchEnablement = glitchEnablement;
    }

    public boolean isDrivePermitted() {
        return drivePermitted;
    }

    public void setDrivePermitted(boolean drivePermitted) {
        this.drivePermitted = drivePermitted;
    }

    public DriveState getDriveOpen() {
        return driveOpen;
    }

    public void setDriveOpen(DriveState driveOpen) {
        this.driveOpen = driveOpen;
    }

    public DriveState getDriveClosed() {
        return driveClosed;
    }

    public void setDriveClosed(DriveState driveClosed) {
        this.driveClosed = driveClosed;
    }

    public void setDriveHostPermittedStates(List<DriveState> driveHostPermittedStates) {
        this.driveHostPermittedStates.clear();
        this.driveHostPermittedStates.addAll(driveHostPermittedStates);
    }

    public void setDriveDevicePermittedStates(List<DriveState> driveDevicePermittedStates) {
        this.driveDevicePermittedStates.clear();
        this.driveDevicePermittedStates.addAll(driveDevicePermittedStates);
    }

    public void setDriveHostOrDevicePresent(boolean driveHostOrDevicePresent) {
        this.driveHostOrDevicePresent = driveHostOrDevicePresent;
    }

    /**
     * Gets the drive states permitted for this signal.
     * If drive is not permitted, the result is empty; if the host or device is present, the result contains every
     * state permitted by either of them; otherwise it contains all states.
     * @return list of permitted drive states
     */
    public List<DriveState> getCombinedPermittedDriveStates() {
        if (!isDrivePermitted()) {
            // This is the shared immutable empty list, whereas the other two branches return a new
            // ArrayList that the caller may modify.
            return Collections.emptyList();
        }
        List<DriveState> combinedPermittedDriveStates = new ArrayList<>();
        if (driveHostOrDevicePresent) {
            // Adding the device states and then the host states into an EnumSet drops duplicates
            // and orders the result by declaration order. A state found in both lists appears
            // once, and a host state can come before a device state if it is declared earlier.
            Set<DriveState> uniqueStates = EnumSet.noneOf(DriveState.class); // EnumSet preserves definition order
            uniqueStates.addAll(driveDevicePermittedStates);
            uniqueStates.addAll(driveHostPermittedStates);
            combinedPermittedDriveStates.addAll(uniqueStates);
        } else {
            // No information available from host or device, so include all possible states in the options
            combinedPermittedDriveStates.addAll(Arrays.asList(DriveState.values()));
        }
        return combinedPermittedDriveStates;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SignalState that = (SignalState) o;
        // equals and hashCode both use only name, so they stay consistent; two instances whose
        // names are both null are equal.
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
