/*
 * Callback that receives a newly selected TimeLocationMode.
 */
package location;

public interface TimeLocationModeListener {
    public void notifyModeChanged(TimeLocationMode mode);
}
