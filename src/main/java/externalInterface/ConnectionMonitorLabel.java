/*
 * Shows a JavaFX label with a remote icon, tooltip and optional text while any remote connection
 * is open, and clears it when none are. It registers with the shared connection monitor and keeps
 * its own listener so the weak registration stays in effect. Every update after a count change is
 * run on the JavaFX thread.
 */
package externalInterface;

import application.Globals;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import utils.javafx.QTooltip;

public class ConnectionMonitorLabel
{

    /**
     * Used both as the label text and as the tooltip text.
     */
    private static final String OPEN_CONNECTIONS_STRING = "A remote connection to QPS is open - interacting with the UI may change the behavior of a script";
    private final Label label;
    private final ImageView remoteImageView;
    /**
     * When false, an open connection shows only the icon and tooltip.
     */
    private final boolean showText;
    private final QTooltip tooltip;

    // held here so the weakly registered listener stays alive as long as this label
    private final ChangeListener<Number> changeListener;

    public ConnectionMonitorLabel (final boolean showText, final Double leftPadding)
    {
        this.showText = showText;

        // The icon is loaded from the classpath and scaled to 20 by 20 pixels, keeping its
        // proportions and smoothing.
        final Image remoteImage = new Image(getClass().getResource("/application/icons/settings_remote_20dp_8B1A10_FILL0_wght400_GRAD0_opsz20.png").toExternalForm(),
                20, 20, true, true);
        this.remoteImageView = new ImageView (remoteImage);

        this.label = new Label ();

        if (leftPadding != null)
            label.setPadding (new Insets (0,0,0,leftPadding));

        this.tooltip = new QTooltip (OPEN_CONNECTIONS_STRING);

        // Any count above zero counts as having connections; the UI change is always done on the
        // JavaFX thread.
        this.changeListener = (observable, oldValue, newValue)
                -> JavaFXUtilities.runOnFxThread(() -> onUpdate (newValue.intValue()>0));

        Globals.connectionMonitor.addConnectionCountListener (changeListener);

        // Sets the first state straight away, since the listener only fires on later changes.
        onUpdate (Globals.connectionMonitor.hasConnections());
    }

    public Node getNode () { return this.label; }

    /**
     * Shows or clears the text, icon and tooltip together, so the label is either fully set or
     * fully empty.
     */
    private void onUpdate (final boolean hasConnections)
    {
        if (hasConnections)
        {
            if (this.showText)
                this.label.setText (OPEN_CONNECTIONS_STRING);

            this.label.setGraphic (this.remoteImageView);
            this.label.setTooltip (this.tooltip);
        }
        else
        {
            this.label.setText ("");
            this.label.setGraphic(null);
            this.label.setTooltip (null);
        }
    }



}
