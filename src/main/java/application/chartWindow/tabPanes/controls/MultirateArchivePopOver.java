/*
 * Builds a display-only pop-over listing the sample-time groups of an archived stream file set.
 * The file set supplies a map from sample time in nanoseconds to channel records, and each entry
 * becomes one row. A row holds an accordion with the channel list and a locked combo box showing
 * that time. Each row's combo box is collected in row order for comboBoxes(). The inherited group
 * sample times label is also filled with every group time joined by " / ". buildUI relies on the
 * map and the combo box list being set first.
 */
package application.chartWindow.tabPanes.controls;

import Channels.ChannelInfoRecord;

import FileIO.StreamFileSet;

import com.elsano.qc.utils.TimeUnit;

import dataSource.FileSource;
import dataSource.StreamSource;

import chartUtils.QFontMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.controlsfx.control.PopOver;

import properties.ConfigManager;

import utils.comparators.ChannelNameComparator;
import utils.comparators.ChannelNameOrdering;

public class MultirateArchivePopOver extends MultiratePopOver {
    private final StreamSource streamSource;
    private Map<Long, List<ChannelInfoRecord>> dtChannels; // <dt_nS, chInfoRecords>
    private List<ComboBox<String>> comboBoxes;

    public MultirateArchivePopOver(Button settingsButton, Label groupSampleTimesLabel,
                                   StreamSource streamSource) {
        super(settingsButton, groupSampleTimesLabel);
        this.streamSource = streamSource;
        // initialise reads streamSource, so it runs only after that field is assigned.
        initialise();
    }

    private void initialise() {
        FileSource fileSource = streamSource.getRwFileSource();
        StreamFileSet streamFileSet = fileSource.fileSet;
        // The map's iteration order decides the order of the rows and of the times in the label.
        dtChannels = streamFileSet.sampleTimeChannels();

        // The list must exist before buildUI, because each groupHBox call appends its combo box to
        // it.
        comboBoxes = new ArrayList<>();
        buildUI();
    }

    private void buildUI() {
        VBox vbox = new VBox();
        vbox.setSpacing(5);
        vbox.setPadding(new Insets(5, 10, 5, 10));
        List<HBox> groupHBoxes = groupHBoxes();
        for (HBox groupHBox : groupHBoxes) {
            vbox.getChildren().add(groupHBox);
        }

        // The label text is built from a fresh call to sampleTimeChannels rather than from the
        // dtChannels field.
        buildGroupSampleTimesLabel();

        // The pop-over is created after the VBox is filled, so it wraps the finished rows, and
        // Escape or a click outside hides it.
        popOver = new PopOver(vbox);
        popOver.setTitle("Multi-Rate Sampling Settings");
        popOver.setHeaderAlwaysVisible(true);
        popOver.setAnimated(false);
        popOver.setHideOnEscape(true);
        popOver.setDetachable(true);
        popOver.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
        popOver.setAutoHide(true);
    }

    private List<HBox> groupHBoxes() {
        List<HBox> grpHBoxes = new ArrayList<HBox>();

        for (Map.Entry<Long, List<ChannelInfoRecord>> entry : dtChannels.entrySet()) {
            long dt_nS = entry.getKey();
            List<ChannelInfoRecord> channels = entry.getValue();
            HBox groupHBox = groupHBox(dt_nS, channels);
            grpHBoxes.add(groupHBox);
        }

        return grpHBoxes;
    }

    private HBox groupHBox(long dt_nS, List<ChannelInfoRecord> channels) {
        HBox groupHBox = new HBox();

        List<String> listViewItems = new ArrayList<>();
        for (ChannelInfoRecord cir : channels) {
            String chName = cir.name;
            String chGroup = cir.getGroup();
            // Each entry reads "name ~ group", so the list shows which group each channel belongs
            // to.
            String label = chName + " ~ " + chGroup;
            listViewItems.add(label);
        }

        // The comparator sorts the combined strings, so the " ~ group" suffix is part of what it
        // compares.
        listViewItems.sort(new ChannelNameComparator(ChannelNameOrdering.DEVICE_ORDERING));

        Accordion accordion = new Accordion();

        // The accordion title, the combo box and the label all format the time with the user's
        // display precision setting.
        String tu = TimeUnit.timeHumanReadable(
                dt_nS, "nS", ConfigManager.getInstance().getUserConfigManager().getDisplayValuePrecision());

        String accordionTitle = "Group " + tu;

        ListView<String> listView = new ListView<>();
        for (String listViewItem : listViewItems) {
            listView.getItems().add(listViewItem);
        }

        // The width is the widest channel name across all groups plus a fixed 100, so every row's
        // list gets the same width.
        double listViewWidth = maxChannelNameWidth() + 100;
        listView.setPrefWidth(listViewWidth);
        listView.setMaxWidth(listViewWidth);
        // The height tracks the button height times the number of channels, for example 3 channels
        // and a 25-high button give 75, and it updates if the button resizes.
        listView.prefHeightProperty().bind(settingsButton.heightProperty().multiply(listViewItems.size()));

        TitledPane titledPane = new TitledPane(accordionTitle, listView);
        accordion.getPanes().add(titledPane);
        groupHBox.getChildren().add(accordion);

        //sample time ComboBox
        ComboBox<String> cbSampleTime = new ComboBox<>();
        // The combo box holds one item, selected and mouse-transparent, so it shows the group time
        // but cannot be changed.
        cbSampleTime.getItems().add(tu);
        cbSampleTime.setEditable(false);
        cbSampleTime.getSelectionModel().select(0);
        cbSampleTime.setMouseTransparent(true);
        groupHBox.getChildren().add(cbSampleTime);

        comboBoxes.add(cbSampleTime);

        return groupHBox;
    }

    private void buildGroupSampleTimesLabel() {
        StringBuilder labelText = new StringBuilder();
        FileSource fileSource = streamSource.getRwFileSource();
        StreamFileSet streamFileSet = fileSource.fileSet;
        Map<Long, List<ChannelInfoRecord>> dtChannels = streamFileSet.sampleTimeChannels();
        String tu;
        for (Map.Entry<Long, List<ChannelInfoRecord>> entry : dtChannels.entrySet()) {
            long dt_nS = entry.getKey();
            tu = TimeUnit.timeHumanReadable(
                    dt_nS, "nS", ConfigManager.getInstance().getUserConfigManager().getDisplayValuePrecision());
            // A separator goes only between entries, so three groups give "a / b / c" with nothing
            // at either end.
            if (!labelText.isEmpty()) {
                labelText.append(" / ");
            }
            labelText.append(tu);
        }
        groupSampleTimesLabel.setText(labelText.toString());
    }

    private double maxChannelNameWidth() {
        Font defaultFont = Font.getDefault();
        // The maximum starts at the lowest double, so any measured width replaces it; with no
        // channels at all this start value is returned.
        double maxChNameStringWidth = -Double.MAX_VALUE;
        for (Map.Entry<Long, List<ChannelInfoRecord>> entry : dtChannels.entrySet()) {
            List<ChannelInfoRecord> channels = entry.getValue();
            for (ChannelInfoRecord cir : channels) {
                //ignore channel group when computing name width
                String chName = cir.name;
                double stringWidth = QFontMetrics.computeStringWidth(defaultFont, chName);
                maxChNameStringWidth = Math.max(maxChNameStringWidth, stringWidth);
            }
        }
        return maxChNameStringWidth;
    }

    @Override
    public List<ComboBox<String>> comboBoxes() {
        // The field itself is returned, so callers see the same list that groupHBox filled.
        return comboBoxes;
    }
}
