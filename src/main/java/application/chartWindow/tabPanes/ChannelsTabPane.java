/*
 * Loads the channels tab layout from FXML, then has its controller build the channel visibility
 * controls inside the anchor pane that FXML injects. getContentNode returns that pane, and the
 * other tab callbacks do nothing.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;
import application.chartWindow.tabPanes.base.TabContent;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;

public class ChannelsTabPane implements TabContent
{
    protected ChannelsTabPaneUI controller;

    public ChannelsTabPane(ChartWindowController chartWindowController)
    {
        URL location = RecordingTabPane.class.getResource("/application/chartWindow/tabPanes/ChannelsTabPaneUI.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
        if (FXMLLoader.getDefaultClassLoader() == null)
            FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        fxmlLoader.setLocation(location);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        try
        {
            // Loads from the location set above. An IOException becomes an unchecked exception,
            // which stops construction.
            fxmlLoader.load();
            controller = fxmlLoader.getController();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        // This must run after load, because it uses the anchor pane that FXML injected into the
        // controller.
        controller.initialiseAnchorPane(chartWindowController);
    }

    @Override
    public String getName() {
        return "Channels";
    }

    @Override
    public Node getContentNode() {
        // The pane exists only after a successful load, and the constructor has already filled it.
        return controller.apChannelsTabDetails;
    }

    @Override
    public void onSetToDefaultState() {

    }

    @Override
    public void onTabSelected(boolean isActive) {

    }

    @Override
    public void onControlsDisable(EnableType type, boolean disable) {

    }

    @Override
    public void disableAll() {

    }

    @Override
    public void shutdown() {

    }
}
