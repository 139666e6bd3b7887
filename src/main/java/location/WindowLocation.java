/*
 * Pairs a time range, start and end offsets as Durations, with a VerticalBounds for the value
 * axis, in a value that cannot change. Two locations are equal only when start, end and vertical
 * bounds are all equal, and hashCode uses the same three fields.
 */
package location;

import java.time.Duration;
import java.util.Objects;

/** window location is split into two parts. the x-axis time location and the y-axis value location
 * */
public class WindowLocation {

    private final Duration startTime;
    private final Duration endTime;

    private final VerticalBounds verticalBounds;

    public WindowLocation(Duration startTime, Duration endTime, VerticalBounds verticalBounds) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.verticalBounds = verticalBounds;
    }


    public Duration getStartTime() {
        return startTime;
    }

    public Duration getEndTime() {
        return endTime;
    }


    /**
     * This is end minus start; for example, start 10s and end 70s give 60s. It is negative if end
     * is before start, and a null start or end throws.
     */
    public Duration getDuration() {
        return endTime.minus(startTime);
    }

    public VerticalBounds getVerticalBounds() {
        return verticalBounds;
    }


    @Override
    public String toString() {
        return "WindowLocation{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", verticalBounds=" + verticalBounds +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WindowLocation that = (WindowLocation) o;
        return Objects.equals(startTime, that.startTime) && Objects.equals(endTime, that.endTime) && Objects.equals(verticalBounds, that.verticalBounds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startTime, endTime, verticalBounds);
    }
}
