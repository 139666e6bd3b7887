/*
 * Builds the annotations tab by loading its FXML layout and passing the chart window controller
 * and its annotations property to the FXML controller, which then builds the visible content. The
 * other tab methods hand their work to that controller: selecting the tab refreshes the list,
 * showAtAnnotation scrolls the navigation view, and shutdown calls through.
 */
package application.chartWindow.tabPanes;

import annotations.Annotation;

import application.ChartWindowController;
import application.chartWindow.tabPanes.base.TabContent;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;

public class AnnotationsTabPane implements TabContent {

    private final AnnotationsTabPaneUI controller;

    public AnnotationsTabPane(ChartWindowController chartWindowController) {
        // The absolute resource path resolves the same way whichever class is used to look it up.
        URL location = RecordingTabPane.class.getResource("/application/chartWindow/tabPanes/AnnotationsTabPaneUI.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
        // A default class loader is set only when none exists, so one set earlier is left in
        // place.
        if (FXMLLoader.getDefaultClassLoader()==null) FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
        fxmlLoader.setLocation(location);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        try {
            // An IOException becomes an unchecked exception, and the final controller field is
            // assigned only when loading succeeds.
            fxmlLoader.load(location.openStream());
            controller = fxmlLoader.getController();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Both setters must run before initialise, because initialise passes these two fields to
        // the objects it creates.
        controller.setChartWindowController(chartWindowController);
        controller.setAnnotations(chartWindowController.getAnnotationsObjectProperty());
        controller.initialise();
    }

    @Override
    public String getName() {
        return "Annotations";
    }

    @Override
    public Node getContentNode() {
        return controller.outerContainer;
    }

    @Override
    public void onSetToDefaultState() {

    }

    @Override
    public void onTabSelected(boolean isActive) {
        // The list is refreshed whether the tab is being selected or deselected.
        controller.refresh();
    }

    @Override
    public void onControlsDisable(EnableType type, boolean disable) {}

    @Override
    public void disableAll() {}

    public void showAtAnnotation(Annotation annotation) {
        controller.getAnnotationsNavigation().scrollToAnnotation(annotation);
    }

    @Override
    public void shutdown() {
        controller.shutdown();
    }
}
