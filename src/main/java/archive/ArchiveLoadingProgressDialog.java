/*
 * Builds a small fixed-size progress window over the main application stage, holding one progress
 * bar that starts at zero. Subclasses supply show() and percentageComplete(), and may drive
 * progressBar and progressTask, while hide() and isShowing() delegate to the shared stage.
 */
package archive;

import application.Globals;

import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public abstract class ArchiveLoadingProgressDialog
{

    protected Stage          dialogStage = new Stage();
    protected ProgressBar    progressBar;
    protected Task<Void>     progressTask;

    public ArchiveLoadingProgressDialog () {
        dialogStage.setMinWidth(225);
        dialogStage.setWidth(250);
        dialogStage.setMaxWidth(275);
        // Equal min, preferred and max heights pin the window at 75 pixels, while the width may
        // range from 225 to 275.
        dialogStage.setMinHeight(75);
        dialogStage.setHeight(75);
        dialogStage.setMaxHeight(75);
        dialogStage.setTitle("Loading Recording Progress");
        dialogStage.initStyle(StageStyle.UNDECORATED);
        dialogStage.initStyle(StageStyle.UTILITY);

        // Owner and modality must be set before the stage is first shown; WINDOW_MODAL blocks
        // input to the primary stage while this dialog is open.
        dialogStage.initOwner(Globals.primaryStage);
        dialogStage.setResizable(false);
        dialogStage.initModality(Modality.WINDOW_MODAL);

        progressBar = new ProgressBar();
        progressBar.setProgress(0);

        HBox hBox = new HBox();
        hBox.setSpacing(5);
        hBox.setAlignment(Pos.CENTER);
        hBox.getChildren().addAll(new Node[]{progressBar});
        Scene scene = new Scene(hBox);

        dialogStage.setScene(scene);

    }

    public abstract void show ();

    public void hide ()
    {
        dialogStage.hide();
    }

    public boolean isShowing ()
    {
        return dialogStage.isShowing();
    }

    /**
     * Subclasses report how far loading has progressed.
     */
    public abstract double percentageComplete ();

}
