/*
 * Builds a ControlsFX pop-over that lists the channels in each sample-rate group of a CSVConfig.
 * Each group gets its own collapsible titled pane, headed with the group's sample interval in
 * nanoseconds. The constructor builds the whole UI once, so later changes to the config are not
 * reflected. show works as a toggle: calling it while the pop-over is visible hides it instead of
 * showing it again.
 */
package csvUtils.importer.recording.csvfile;

import com.elsano.qc.jfxutils.JavaFXUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

public class ChannelSampleRatesPopOver {

    private CSVConfig csvConfig;
    /**
     * Keyed by group number, 0 or 1. An entry is added as each group row is built.
     */
    private Map<Integer, ListView<String>> groupListViews;
    private PopOver popOver;


    public ChannelSampleRatesPopOver(CSVConfig csvConfig) {
        this.csvConfig = csvConfig;
        buildUI();
    }

    /**
     * Stacks one row per group vertically, 5 px apart. The pop-over auto-hides, hides on Escape,
     * can be detached, and shows its title header even while attached.
     */
    private void buildUI() {
        groupListViews = new HashMap<>();
        VBox vbox = new VBox();
        vbox.setSpacing(5);
        vbox.setPadding(new Insets(5,10,5,10));

        List<HBox> groupHBoxes = groupHBoxes();
        for (HBox groupHBox: groupHBoxes) {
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

    /**
     * Multi-rate configs get two rows, group 0 then group 1. Otherwise only group 0 is shown,
     * whatever group 1 holds.
     */
    private List<HBox> groupHBoxes() {

        List<HBox> grpHBoxes = new ArrayList<>();

        if (csvConfig.isMultiRate) {
            HBox group0HBox = groupHBox(0);
            HBox group1HBox = groupHBox(1);
            grpHBoxes.add(group0HBox);
            grpHBoxes.add(group1HBox);
        }
        else {
            HBox group0HBox = groupHBox(0);
            grpHBoxes.add(group0HBox);
        }

        return grpHBoxes;
    }

    /**
     * Any group number other than 0 reads the group 1 fields. The pane title is built from the
     * number and the interval, for example group 1 with an interval of 1000 gives "Group 1
     * (1000nS)". The list is fixed at 200 px wide.
     */
    private HBox groupHBox(int grpNumber) {
        HBox groupHBox = new HBox();
        Set<String> deviceGroupChannels;
        long deviceGroup_dt_nS;

        if (grpNumber == 0) {
            deviceGroupChannels = csvConfig.deviceGroup0Channels;
            deviceGroup_dt_nS = csvConfig.deviceGroup0_dt_nS;
        } else {
            deviceGroupChannels = csvConfig.deviceGroup1Channels;
            deviceGroup_dt_nS = csvConfig.deviceGroup1_dt_nS;
        }

        Accordion accordion = new Accordion();
        String accordionTitle = "Group " + grpNumber + " (" + deviceGroup_dt_nS + "nS)";

        ListView<String> listView = new ListView<>();
        for (String deviceGroupChannel: deviceGroupChannels) {
            listView.getItems().add(deviceGroupChannel);
        }

        double listViewWidth = 200d;
        listView.setPrefWidth(listViewWidth);
        listView.setMaxWidth(listViewWidth);
        // Building the same group number again replaces the earlier list view in the map.
        groupListViews.put(grpNumber, listView);

        TitledPane titledPane = new TitledPane(accordionTitle, listView);
        accordion.getPanes().add(titledPane);
        groupHBox.getChildren().add(accordion);

        return groupHBox;
    }

    public boolean isShowing() {
        return popOver.isShowing();
    }

    /**
     * The owner must be a Button, because its width and height are read through a cast; any other
     * Node throws ClassCastException. The pop-over is anchored half the button's width in from its
     * left edge and 6 px below its bottom. For a button at screen (100, 40), 25 wide and 20 high:
     * ceil(12.5) = 13, so the pop-over goes to (113, 66).
     */
    public void show(Node owner) {
        boolean isAlreadyShowing = popOver.isShowing();
        if (isAlreadyShowing) {
            popOver.hide();
        }
        else {

            // need to find the position in the screen coordinates of a node
            Bounds screenBounds = JavaFXUtilities.screenCoordinates(owner);

            // find the left hand bottom of the node
            double settingsButtonX = screenBounds.getMinX();
            double settingsButtonY = screenBounds.getMinY();
            double settingsButtonW = ((Button) owner).getWidth();
            double settingsButtonW2 = Math.ceil(settingsButtonW/2);
            double settingsButtonH = ((Button) owner).getHeight();

            double popOverX = settingsButtonX + settingsButtonW2;
            double popOverY = settingsButtonY + settingsButtonH + 6d;

            popOver.show(owner, popOverX, popOverY);
        }

    }
}
