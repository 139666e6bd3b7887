/*
 * Counts open remote connections in a JavaFX integer property so UI code can watch it. Increments
 * and decrements are handed to the JavaFX thread, and a decrement at zero leaves the count at
 * zero. Listeners are held only weakly, so each caller must keep its own strong reference to the
 * listener.
 */
package externalInterface;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;

public class ConnectionMonitor
{
    private final IntegerProperty remoteConnectionsCount = new SimpleIntegerProperty (0);

    /**
     * The change is queued on the JavaFX thread, so the count may not yet have changed when this
     * returns.
     */
    public void incrementConnections ()
        {JavaFXUtilities.runOnFxThread (this::doIncrement); }

    synchronized private void doIncrement ()
    {
        remoteConnectionsCount.set (remoteConnectionsCount.get()+1);
    }

    public void decrementConnections ()
        {JavaFXUtilities.runOnFxThread (this::doDecrement); }

    synchronized private void doDecrement ()
    {
        if (remoteConnectionsCount.get() > 0)
            remoteConnectionsCount.set (remoteConnectionsCount.get() - 1);
    }

    synchronized public boolean hasConnections ()
    {
        return remoteConnectionsCount.get()>0;
    }

    synchronized public int getRemoteConnectionsCount () { return this.remoteConnectionsCount.get(); }

    public void addConnectionCountListener (final ChangeListener<Number> listener)
    {
        final WeakChangeListener<Number> weakChangeListener = new WeakChangeListener<>(listener);
        this.remoteConnectionsCount.addListener (weakChangeListener);
    }

}
