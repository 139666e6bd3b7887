/*
 * The "Summary" tab. Its FXML-loaded controller builds a real-time channel values view. Most
 * TabContent callbacks do nothing, and shutdown is forwarded to the controller.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;
import application.chartWindow.tabPanes.base.TabContent;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;

public class SummaryTabPane implements TabContent {

    private final SummaryTabPaneUI controller;

    public SummaryTabPane(ChartWindowController chartWindowController) {

        URL url = RecordingTabPane.class.getResource("/application/chartWindow/tabPanes/SummaryTabPaneUI.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
        // A default class loader is set only when none exists, so FXML can find the controller
        // class.
        if (FXMLLoader.getDefaultClassLoader() == null) FXMLLoader.setDefaultClassLoader(getClass().getClassLoader());
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        // An IOException is rethrown unchecked, so a missing layout fails construction.
        try { fxmlLoader.load(); controller = fxmlLoader.getController(); }
        catch (IOException e) { throw new RuntimeException(e); }

        // Must run after load, because anchorPaneVBox is injected during loading.
        controller.initialiseAnchorPane(chartWindowController);
    }

    @Override public String getName() { return "Summary"; }

    @Override public Node getContentNode() { return controller.anchorPaneVBox; }

    @Override public void onSetToDefaultState() {}

    @Override public void onTabSelected(boolean selected) {}

    @Override public void onControlsDisable(EnableType enableType, boolean disabled) {}

    @Override public void disableAll() {}

    /**
     * Forwards shutdown so the ChannelValuesUI can stop its own work.
     */
    @Override public void shutdown() { controller.shutdown(); }

    public SummaryTabPaneUI getController() {
        return controller;
    }
}
