/*
 * Builds, once at construction, a ControlsFX pop-over listing the sample rate groups of a
 * CSVsConfig. buildUI takes one row per group from groupHBoxes. Each row from groupHBox is an
 * accordion whose single titled pane shows the group number and sample period above a list of the
 * selected channels' column headers. show acts as a toggle: it hides the pop-over if open,
 * otherwise places it just below the centre of the owning button. The content is never rebuilt, so
 * later config changes do not appear.
 */
package csvUtils.importer.recording.csvfiles;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

public class ChannelSampleRatesPopOver
{
    private final CSVsConfig csvsConfig;
    /**
     * List view of each group keyed by group number, filled as groupHBox builds the rows.
     */
    private Map<Integer, ListView<String>> groupListViews;
    private PopOver popOver;

    public ChannelSampleRatesPopOver(final CSVsConfig csvsConfig)
    {

        this.csvsConfig = csvsConfig;

        buildUI();

    }

    private void buildUI()
    {
        groupListViews = new HashMap<>();

        // Displayed in popOver - vertical layout

        VBox vbox = new VBox();
        vbox.setSpacing(5.0);
        vbox.setPadding(new Insets(5, 10, 5, 10));

        List<HBox> groupHBoxes = groupHBoxes();
        for (HBox groupHBox : groupHBoxes)
        {
            vbox.getChildren().add(groupHBox);
        }


        popOver = new PopOver(vbox);
        popOver.setTitle("Channel Sample Rate Groups");
        popOver.setHeaderAlwaysVisible(true);
        popOver.setAnimated(false);
        popOver.setHideOnEscape(true);
        popOver.setDetachable(true);
        popOver.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
        popOver.setAutoHide(true);

    }


    private List<HBox> groupHBoxes()
    {

        List<HBox> grpHBoxes = new ArrayList<>();
        // Groups are fetched by index 0 to n-1, so sampleGroupsConfigs must hold exactly those
        // keys; a missing key gives null and a NullPointerException in groupHBox.
        int numberSampleRateGroups = csvsConfig.numberSampleRateGroups();
        for (int i = 0; i < numberSampleRateGroups; i++)
        {
            HBox group0HBox = groupHBox(i);
            grpHBoxes.add(group0HBox);
        }
        return grpHBoxes;

    }

    private HBox groupHBox(final int grpNumber)
    {

        HBox groupHBox = new HBox();
        SampleGroupConfig sampleGroupConfig = csvsConfig.sampleGroupsConfigs.get(grpNumber);
        long deviceGroup_dt_nS = sampleGroupConfig.dt_nS;
        List<String> deviceGroupChannels = new ArrayList<>();
        for (SelectedChannel selectedChannel : sampleGroupConfig.selectedChannels)
        {
            deviceGroupChannels.add(selectedChannel.columnHeader);
        }

        Accordion accordion = new Accordion();
        // For example group 2 with a 1000 nS period is titled "Group 2 (1000nS)".
        String accordionTitle = "Group " + grpNumber + " (" + deviceGroup_dt_nS + "nS)";

        ListView<String> listView = new ListView<>();
        for (String deviceGroupChannel : deviceGroupChannels)
        {
            listView.getItems().add(deviceGroupChannel);
        }

        double listViewWidth = 200;
        listView.setPrefWidth(listViewWidth);
        listView.setMaxWidth(listViewWidth);
        // Height is 30 px per channel row, so four channels give 120 px and an empty group gives
        // 0.
        double listViewHeight = 30 * listView.getItems().size();
        listView.setPrefHeight(listViewHeight);
        listView.setMaxHeight(listViewHeight);
        groupListViews.put(grpNumber, listView);

        TitledPane titledPane = new TitledPane(accordionTitle, listView);
        accordion.getPanes().add(titledPane);

        groupHBox.getChildren().add(accordion);

        return groupHBox;

    }

    public boolean isShowing()
    {

        return popOver.isShowing();

    }

    public void show(Node owner)
    {

        boolean isAlreadyShowing = popOver.isShowing();

        // Calling show while the pop-over is open closes it, so one button can toggle it.
        if (isAlreadyShowing)
        {
            popOver.hide();
        }

        else
        {
            Bounds screenBounds = JavaFXUtilities.screenCoordinates(owner);

            double settingsButtonX = screenBounds.getMinX();
            double settingsButtonY = screenBounds.getMinY();
            // owner must be a Button or this cast throws ClassCastException.
            double settingsButtonW = ((Button) owner).getWidth();
            double settingsButtonW2 = Math.ceil(settingsButtonW / 2.0);
            double settingsButtonH = ((Button) owner).getHeight();

            // For a button at (100, 50) sized 81 by 25, half the width rounds up to 41, giving
            // (141, 81): the top-left arrow sits at the button's horizontal centre, 6 px below its
            // bottom edge.
            double popOverX = settingsButtonX + settingsButtonW2;
            double popOverY = settingsButtonY + settingsButtonH + 6;

            popOver.show(owner, popOverX, popOverY);

        }

    }

}
