/*
 * Popover holding a single button that resets custom channel colours. The constructor builds the
 * content and popover once, and show only attaches it to an owner node.
 */
package application.chartWindow.tabPanes.controls.channels;

import application.ChartWindowController;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

public class GroupChannelEnableControlsPopOver {

    private final ChartWindowController chartWindowController;
    private final PopOver popOver;

    public GroupChannelEnableControlsPopOver(ChartWindowController chartWindowController) {
        this.chartWindowController = chartWindowController;

        // The top level of this popover
        VBox vbox = new VBox();
        vbox.setSpacing(5);
        vbox.setPadding(new Insets(5, 10, 5, 10));

        // Buttons
        var clearCustomColorsButton = new Button("Clear Custom Colors");
        // The colour provider is fetched from the controller on each click, so the click acts on
        // whichever provider the controller holds then. commit is called after the clear.
        clearCustomColorsButton.setOnAction(event -> {
            var colorPropertyProvider = chartWindowController.getColorPropertyProvider();
            colorPropertyProvider.clearCustomColors();
            colorPropertyProvider.commit();
        });

        vbox.getChildren().addAll(clearCustomColorsButton);

        this.popOver = new PopOver(vbox);
        // The title is left empty while the header stays visible.
        popOver.setTitle("");
        popOver.setHeaderAlwaysVisible(true);
        popOver.setAnimated(false);
        popOver.setHideOnEscape(true);
        popOver.setDetachable(true);
        popOver.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER);
        popOver.setAutoHide(true);
    }

    public void show(Node owner) {
        popOver.show(owner);
    }
}
