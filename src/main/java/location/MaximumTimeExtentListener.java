/*
 * Callback that receives a maximum time extent as a Duration.
 */
package location;

import java.time.Duration;

public interface MaximumTimeExtentListener {
    public void notifyMaximumExtent(Duration maximumLengthDuration);
}
