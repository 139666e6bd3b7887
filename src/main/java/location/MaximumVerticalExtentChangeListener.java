/*
 * Callback that receives a new minimum and maximum vertical extent.
 */
package location;

public interface MaximumVerticalExtentChangeListener {
    public void notifyVerticalExtentChange(double minExtent, double maxExtent);
}
