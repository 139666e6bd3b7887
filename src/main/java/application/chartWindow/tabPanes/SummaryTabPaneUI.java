/*
 * FXML controller for the summary tab. After injection, initialiseAnchorPane styles the root VBox
 * and replaces its children with a title bar and a ChannelValuesUI view.
 */
package application.chartWindow.tabPanes;

import channelValues.ChannelValuesUI;

import application.ChartWindowController;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public class SummaryTabPaneUI {

    @FXML protected VBox anchorPaneVBox;
    private ChannelValuesUI channelValuesUi;

    protected void initialiseAnchorPane(ChartWindowController chartWindowController) {

        anchorPaneVBox.setPadding(new Insets(5,5,0,5));
        anchorPaneVBox.setSpacing(5.0);
        anchorPaneVBox.setStyle("-fx-background-color: -fx-elsano-color-002;");

        VBox titleVBox = new VBox();
        TabTitleBox tabTitleBox = new TabTitleBox("Real-Time Values", "View real-time values for each channel while recording");
        titleVBox.setSpacing(3.0);
        BorderPane borderPane = tabTitleBox.titleBorderPane();

        titleVBox.getChildren().add(borderPane);

        channelValuesUi = new ChannelValuesUI(chartWindowController);

        // Clearing removes any children declared in FXML, so only the title and the values view
        // remain.
        anchorPaneVBox.getChildren().clear();
        anchorPaneVBox.getChildren().add(tabTitleBox.titleBorderPane());
        anchorPaneVBox.getChildren().add(channelValuesUi.getNode());
    }

    /**
     * The null check covers shutdown being called before initialiseAnchorPane has created the
     * view.
     */
    public void shutdown() {
        if(channelValuesUi != null) channelValuesUi.shutdown();
    }
}
