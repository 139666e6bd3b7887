/*
 * Builds the channel visibility view: a grid holding a title box, the group channel enable
 * controls and an archive-colours label, anchored to fill the anchor pane that FXML injects. The
 * controls' node is also handed to the chart window as its snapshot channel component. The title's
 * settings button opens a channel tree pop-over anchored to that button.
 */
package application.chartWindow.tabPanes;

import application.ChartWindowController;
import application.chartWindow.tabPanes.controls.channels.GroupChannelEnableControls;
import application.chartWindow.tabPanes.controls.channels.GroupChannelEnableControlsPopOver;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.util.Callback;

public class ChannelsTabPaneUI
{
    @FXML protected AnchorPane apChannelsTabDetails;

    private TabTitleBox tabTitleBox;

    protected void initialiseAnchorPane(ChartWindowController chartWindowController)
    {
        GroupChannelEnableControls groupChannelEnableControls = new GroupChannelEnableControls(chartWindowController);
        // The same node is given to the chart window and placed in grid row 1 below.
        chartWindowController.setSnapshotChannelComponent(groupChannelEnableControls.getNode());
        GroupChannelEnableControlsPopOver popOver = new GroupChannelEnableControlsPopOver(chartWindowController);

        ConfigButtonCallback configButtonCallback = new ConfigButtonCallback(popOver);

        // The callback reads tabTitleBox only when clicked, so passing it before this assignment
        // finishes is fine.
        tabTitleBox = new TabTitleBox("Channel Visibility",labelInCircleTooltipText(), "Channel tree settings",configButtonCallback);

        // The two arguments set the horizontal and vertical gaps, both 5 pixels.
        GridPane gridPane = new GridPane(5,5);

        gridPane.setPadding(new Insets(5, 5, 0, 5));

        gridPane.setStyle("-fx-background-color : -fx-elsano-color-002;");

        ColumnConstraints c1 = new ColumnConstraints();
        c1.setHgrow(Priority.ALWAYS);

        gridPane.getColumnConstraints().add(c1);

        // For i = 0 and 2, the title and label rows never grow; for i = 1, the controls row takes
        // all extra height.
        for (int i = 0; i < 3; i++) {
            RowConstraints r = new RowConstraints();
            r.setVgrow(i == 1 ? Priority.ALWAYS : Priority.NEVER);
            gridPane.getRowConstraints().add(r);
        }

        gridPane.addRow(0, tabTitleBox.titleBorderPane());
        gridPane.addRow(1, groupChannelEnableControls.getNode());
        gridPane.addRow(2, groupChannelEnableControls.getUsingArchiveColorsLabel());

        // Zero anchors on all four sides stretch the grid to fill the anchor pane.
        AnchorPane.setLeftAnchor(gridPane, 0.0);
        AnchorPane.setRightAnchor(gridPane, 0.0);
        AnchorPane.setTopAnchor(gridPane, 0.0);
        AnchorPane.setBottomAnchor(gridPane, 0.0);

        apChannelsTabDetails.getChildren().add(gridPane);
    }


    /**
     * Each of the two sentences ends with a newline, so the tooltip text ends with a line break.
     */
    private String labelInCircleTooltipText() {
        StringBuilder sb = new StringBuilder();

        sb.append("Select the channels to display");
        sb.append("\n");
        sb.append("Hiding channels removes them from view on the main chart and other tab controls to reduce clutter");
        sb.append("\n");

        return sb.toString();
    }

    /**
     * The class is an inner class so that call can reach the enclosing tabTitleBox field when
     * clicked.
     */
    private class ConfigButtonCallback implements Callback<ActionEvent, Void>
    {
        private final GroupChannelEnableControlsPopOver cursorsTabPopOver;
        public ConfigButtonCallback( GroupChannelEnableControlsPopOver cursorsTabPopOver)
        {
            this.cursorsTabPopOver = cursorsTabPopOver;
        }

        @Override
        public Void call(ActionEvent param)
        {
            cursorsTabPopOver.show(tabTitleBox.getConfigButton());
            return null;
        }
    }

}
