/*
 * Callback that receives a new WindowLocation.
 */
package location;

public interface WindowLocationListener {
    public void notifyWindowLocation(WindowLocation windowLocation);
}
