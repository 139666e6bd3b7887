/*
 * Shows a device's channels as a check tree, grouped by channel group under an "All" root, so the
 * user can choose which channels are recorded. The constructor lays out the pane, then fills the
 * tree from the live device configuration, or from a temporary Device when the device is not
 * responding. Which build routine runs depends on the device identity. While the device responds,
 * tree selections are bound to the per-channel enabled managers, and check changes go to
 * ChannelEnableTreeChanged through onChanged. Fixture changes, the stream-running flag and the
 * number of expanded rows then rebuild the tree, enable or disable it, or resize it.
 */
package application.chartWindow.tabPanes.controls;

import application.Globals;
import application.chartWindow.tabPanes.OutputTabPane;

import com.elsano.qc.jfxutils.JavaFXUtilities;
import com.elsano.qc.utils.Utilities;

import deviceUI.Device;
import deviceUI.DeviceConfiguration;

import devices.PowerRecordChannelOptions;

import fixtures.Fixture;
import fixtures.FixtureChannels;
import fixtures.FixtureProperties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

import org.controlsfx.control.CheckTreeView;

import properties.BooleanPropertyManager;

import device.virtualDevice.DeviceProperties;
import device.virtualDevice.VirtualDevice;

import utils.comparators.ChannelNameOrdering;
import utils.javafx.CheckBoxTreeCellFactoryExt;
import utils.javafx.CheckBoxTreeItemExt;
import utils.javafx.TreeChannelNameComparator;
import utils.javafx.TreeGroupNameComparator;
import utils.javafx.TreeIterator;
import utils.javafx.TreeUtilities;
import utils.listeners.QChangeListener;
import utils.pairs.StringPair;

/**
 * Registered as a listener on the check model's checked-items list by addCheckedItemsListener, so
 * each check or uncheck arrives at onChanged.
 */
public class RecordEnableControl extends DeviceControl implements ListChangeListener<TreeItem<String>> {
    protected TitledPane titledPane;
    protected CheckTreeView<String> checkTreeView;
    /**
     * Lower-cased labels of the group nodes found at the end of buildTree; passed to
     * ChannelEnableTreeChanged with each check change.
     */
    private final List<String> groupNames = new ArrayList<>();
    /**
     * Shared with ChannelEnableTreeChanged and exposed by getPowerRecordChannelOptions; power
     * total is switched off for PAM_AC devices.
     */
    private final PowerRecordChannelOptions powerRecordChannelOptions = new PowerRecordChannelOptions();
    /**
     * Minimum height of the tree view, and the lower bound passed to the clamp when the tree is
     * resized to fit its expanded rows.
     */
    private final int initialVBboxHeight;
    /**
     * Supplied by the caller. While it reads true the tree is disabled, and it may be null where
     * the build routines read it.
     */
    private final ReadOnlyBooleanProperty streamRunning;

    /**
     * The layout must exist before initialise, because buildTree writes into checkTreeView.
     * Listeners are attached only if the device responds at construction time; a device that is
     * offline then never gets fixture, resize or stream listeners from this instance.
     */
    public RecordEnableControl(VirtualDevice virtualDevice, int vboxHeight, ReadOnlyBooleanProperty streamRunning) {
        super(virtualDevice);

        initialVBboxHeight = vboxHeight;
        this.streamRunning = streamRunning;

        buildUI();

        initialise();

        if (virtualDevice.isDeviceResponding()) {
            addListeners();

            streamRunning.addListener((observable, oldValue, running) -> onStreamRunningChange(running));
        }

        if (virtualDevice.getIdentity().isPAM_AC()) {
            powerRecordChannelOptions.setPowerTotal(false);
        }
    }

    /**
     * Lays out a two-column grid: the tree in the left column, which grows to fill the width, and
     * an 18 px search button pinned top-right. The icon lookup throws NullPointerException if the
     * resource is missing from the classpath.
     */
    private void buildUI() {
        titledPane = new TitledPane();
        titledPane.setAnimated(false);
        titledPane.setText("Channel Record Enable");

        GridPane gridPane = new GridPane();
        gridPane.setHgap(5);
        gridPane.setVgap(5);
        gridPane.setPadding(new Insets(10, 10, 10, 10));

        for (int i = 0; i < 2; i++) {
            ColumnConstraints columnConstraints = new ColumnConstraints();
            columnConstraints.setHgrow(i == 0 ? Priority.ALWAYS : Priority.NEVER);
            columnConstraints.setFillWidth(true);
            columnConstraints.setHalignment(i == 0 ? HPos.LEFT : HPos.RIGHT);
            gridPane.getColumnConstraints().add(columnConstraints);
        }

        RowConstraints rowConstraints = new RowConstraints();
        rowConstraints.setValignment(VPos.TOP);
        gridPane.getRowConstraints().add(rowConstraints);

        String imageURL = Objects.requireNonNull(getClass().getResource("/application/icons/search_18dp_000000.png")).toExternalForm();
        Image searchImageView = new Image(imageURL, 14, 14, true, true);

        Button search = new Button();
        search.setGraphic(new ImageView(searchImageView));
        search.setPrefHeight(18);
        search.setMinHeight(18);
        search.setMinWidth(18);
        search.setPrefWidth(18);
        search.setPadding(Insets.EMPTY);

        search.setTooltip(new Tooltip("Search device channels"));

        checkTreeView = new CheckTreeView<>();

        checkTreeView.setMinHeight(initialVBboxHeight);

        checkTreeView.setCellFactory(new CheckBoxTreeCellFactoryExt());

        // One search popup is created per control and bound to this tree; each press shows it
        // anchored to the button.
        RecordEnableSearch recordEnableSearch = new RecordEnableSearch(checkTreeView);
        search.setOnAction(event -> recordEnableSearch.show(search));

        gridPane.addRow(0, checkTreeView, search);

        titledPane.setContent(gridPane);
    }

    /**
     * Runs a full rebuild from an empty root; use linkDeviceChannels instead to update the
     * existing nodes in place.
     */
    public void initialise() {
        buildTree();
    }

    /**
     * The height listener sizes the tree to 35 px per visible row before clamping; for example, 10
     * expanded rows give 350. The new height is applied through Platform.runLater, so the layout
     * changes after the current pulse rather than inside the property callback.
     */
    private void addListeners() {
        checkTreeView.expandedItemCountProperty().addListener((observable, oldValue, newValue) -> {
            int numTreeItemsVisible = newValue.intValue();
            final int heightPerItem = 35;

            int treeH = numTreeItemsVisible * heightPerItem;

            int treeVBoxH = Utilities.clamp(treeH, initialVBboxHeight, 1000);

            Platform.runLater(() -> checkTreeView.setPrefHeight(treeVBoxH));
        });

        Fixture fixture = getVirtualDevice().getFixture();

        // Fixture change events are hooked only when a fixture is present; the PAM build routine
        // and supportsChannelEnableChange read the fixture without this check.
        if (fixture != null) {
            FixtureChangeHandler fixtureChangeHandler = new FixtureChangeHandler();
            fixture.addListener(fixtureChangeHandler);
        }

        DevicePropertiesHandler devicePropertiesHandler = new DevicePropertiesHandler();
        getVirtualDevice().getDeviceStatePoller().addDevicePropertiesListener(devicePropertiesHandler);
    }

    private boolean isPPM() {
        return virtualDevice.getIdentity().isPPM();
    }

    private boolean isPAM() {
        return virtualDevice.getIdentity().isPAM();
    }

    /**
     * Reports the identity's PPM_PAM flag. buildTree and linkDeviceChannels test it before isPPM,
     * so a device that matches both follows the PAM path.
     */
    private boolean isPPM_Plus() {
        return virtualDevice.getIdentity().isPPM_PAM();
    }

    private boolean isBreakerMeasureDevice() {
        return virtualDevice.getIdentity().isBreakerMeasureDevice();
    }

    //Sync the tree with the device's current channels
    public synchronized void linkDeviceChannels() {
        if (isPPM_Plus() || isPAM()) {
            buildTree_PAM();
        } else if (isPPM()) {
            buildTree_PPM();
        }
    }

    /**
     * Order matters: the root is cleared and replaced, then filled by the routine that matches the
     * device, then sorted and expanded. After that the root is checked if every item is already
     * selected, the checked-items listener is attached, and groupNames is rebuilt from the
     * finished tree.
     */
    public void buildTree( ) {
        checkTreeView.setRoot(null);

        CheckBoxTreeItemExt treeRoot = new CheckBoxTreeItemExt("All");
        checkTreeView.setRoot(treeRoot);

        // Drops checks left over from the previous tree before the new nodes set their own
        // selected state.
        checkTreeView.getCheckModel().clearChecks();

        if (isPPM_Plus() || isPAM()) {
            buildTree_PAM();                   
        } else if (isPPM()) {
            buildTree_PPM();
        } else if (isBreakerMeasureDevice()) {
            buildTreeBreakerMeasure();
        }

        sortTree();

        checkTreeView.getRoot().setExpanded(true);

        // If the build left every channel selected, checkAll also marks the root and group nodes
        // in the check model, so they stay consistent with their children.
        boolean entireTreeSelected = TreeUtilities.isEntireTreeSelected(checkTreeView, false);

        if (entireTreeSelected) {
            checkTreeView.getCheckModel().checkAll();
        }

        checkTreeView.refresh();

        // Re-adds this control as a listener on each rebuild, and only while the device responds,
        // so offline trees send no enable changes.
        if (virtualDevice.isDeviceResponding()) {
            addCheckedItemsListener();
        }

        groupNames.clear();

        // Walks every node below the root. Only nodes that TreeUtilities reports as groups
        // contribute a name, stored lower-cased, so "Power" is kept as "power".
        TreeIterator<String> it = new TreeIterator<>(checkTreeView.getRoot());

        while (it.hasNext()) {
            CheckBoxTreeItem<String> treeItem = (CheckBoxTreeItem<String>) it.next();

            boolean isGroup = TreeUtilities.isGroup(treeItem);

            if (isGroup) {
                String treeItemValue = treeItem.getValue();
                groupNames.add(treeItemValue.toLowerCase());
            }
        }
    }

    /**
     * Turns the device's group-to-channel-state map into group name to channel-name list, keeping
     * the device's group order. It then prunes tree nodes that no longer exist, adds missing
     * groups (with capitalised labels) and channels, and seeds each new channel's check from its
     * "ON" state. Only an empty result disables the tree; otherwise the disabled state is left
     * unchanged.
     */
    private void buildTreeBreakerMeasure() {
        Map<String, ArrayList<String>> groups = new LinkedHashMap<>();

        Map<String, TreeSet<StringPair>> groupChannels = null;

        if (virtualDevice.isDeviceResponding()) {
            groupChannels = Globals.qpsMainController.getDevice().getDeviceConfiguration().getAllGroupChannels();
        } else {
            // When the device is offline, a temporary Device is built with its power controls,
            // only so that its channel map can be read.
            Device device = new Device(virtualDevice);

            //need to build the list of controls
            device.getDeviceConfiguration().build(device.addPower());

            groupChannels = device.getDeviceConfiguration().getAllGroupChannels();
        }

        for (Map.Entry<String, TreeSet<StringPair>> entry : groupChannels.entrySet()) {
            String group = entry.getKey();
            TreeSet<StringPair> chState = entry.getValue();

            ArrayList<String> groupList = new ArrayList<>();

            for (StringPair stringPair : chState) {
                String ch = stringPair.getKey();
                groupList.add(ch);
            }

            groups.put(group, groupList);
        }

        boolean isTreeEmpty = true;

        TreeItem<String> root = checkTreeView.getRoot();

        Set<String> currentGroups = new HashSet<>(groups.keySet());

        Iterator<TreeItem<String>> iterator = root.getChildren().iterator();

        while (iterator.hasNext()) {
            TreeItem<String> groupNode = iterator.next();
            String group = groupNode.getValue();

            // Pruning matches node labels to group keys exactly, whereas new group nodes carry the
            // capitalised key; after buildTree's fresh root this loop has nothing to remove.
            if (!currentGroups.contains(group)) {
                iterator.remove();
            } else {
                Set<String> currentMembers = new HashSet<>(groups.get(group));
                Iterator<TreeItem<String>> memberIterator = groupNode.getChildren().iterator();

                while (memberIterator.hasNext()) {
                    TreeItem<String> memberNode = memberIterator.next();
                    String member = memberNode.getValue();

                    if (!currentMembers.contains(member)) {
                        memberIterator.remove();
                    }
                }
            }
        }

        for (Map.Entry<String, ArrayList<String>> entry : groups.entrySet()) {
            String group = entry.getKey();
            ArrayList<String> groupMembers = entry.getValue();

            String groupCap = Utilities.capitaliseFirstLetter(group);

            CheckBoxTreeItemExt groupNode = findGroupNode(root, groupCap);

            if (groupNode == null) {
                groupNode = new CheckBoxTreeItemExt(groupCap);
                root.getChildren().add(groupNode);
            }

            for (String groupMember : groupMembers) {
                if (!isMemberNodePresent(groupNode, groupMember)) {
                    CheckBoxTreeItemExt groupMemberNode = new CheckBoxTreeItemExt(groupMember);
                    groupNode.getChildren().add(groupMemberNode);

                    // Seeds the check from the device's reported state; when a state manager
                    // exists, the registration below and the central value override it.
                    boolean isON = isEnabled(groupChannels, group, groupMember);

                    groupMemberNode.setSelected(isON);

                    if (virtualDevice.isDeviceResponding()) {
                        DeviceConfiguration deviceConfiguration = Globals.qpsMainController.getDevice().getDeviceConfiguration();

                        String key = BooleanPropertyManager.generateMapKey(group, groupMember);

                        //not every channel has a state manager
                        if (deviceConfiguration.getChannelStateManagers().containsKey(key)) {
                            // The trailing tag keeps this control's registration apart from other
                            // controls bound to the same channel's enabled manager.
                            String internalMapKey = BooleanPropertyManager.generateInternalMapKey(group, groupMember, "RecordEnableControl");

                            deviceConfiguration.getChannelStateManagers().get(key).getEnabledManager().registerProperty(internalMapKey, groupMemberNode.selectedProperty(), true, true);

                            groupMemberNode.setSelected(deviceConfiguration.getChannelStateManagers().get(key).getEnabledManager().getCentralProperty().get());
                        }
                    }
                }
            }

            if (!groupMembers.isEmpty()) {
                isTreeEmpty = false;
            }
        }

        // An empty tree is disabled; the tree is not re-enabled here when channels exist.
        if (isTreeEmpty) {
            checkTreeView.setDisable(true);
        }
    }

    @SuppressWarnings("unchecked")
    private void buildTree_PPM( ) {
        OutputTabPane outputTabPane = Globals.chartWindowClass.getTabManager().outputTabPane();
        String outputMode = outputTabPane.getOutputMode();
        // Chooses the supply rail to hide: any non-null mode other than "5v" hides "5v", so mode
        // "3v3" leaves "3v3" listed. Mode "5v" or null hides "3v3".
        String outputModeAlias = (outputMode != null && !outputMode.equalsIgnoreCase("5v")) ? "5v" : "3v3";

        Map<String, ArrayList<String>> groups = new LinkedHashMap<>();

        Map<String, TreeSet<StringPair>> groupChannels = null;

        if (virtualDevice.isDeviceResponding()) {
            groupChannels = Globals.qpsMainController.getDevice().getDeviceConfiguration().getAllGroupChannels();
        } else {
            Device device = new Device(virtualDevice);

            //need to build the list of controls
            device.getDeviceConfiguration().build(device.addPower());

            groupChannels = device.getDeviceConfiguration().getAllGroupChannels();
        }

        for (Map.Entry<String, TreeSet<StringPair>> entry : groupChannels.entrySet()) {
            String group = entry.getKey();
            TreeSet<StringPair> chState = entry.getValue();

            ArrayList<String> groupList = new ArrayList<>();

            for (StringPair stringPair : chState) {
                String ch = stringPair.getKey();

                // Exact, case-sensitive match; a channel named "5V" would still be listed.
                if (!ch.equals(outputModeAlias)) {
                    groupList.add(ch);
                }
            }

            groups.put(group, groupList);
        }

        boolean isTreeEmpty = true;

        TreeItem<String> root = checkTreeView.getRoot();

        Set<String> currentGroups = new HashSet<>(groups.keySet());

        Iterator<TreeItem<String>> iterator = root.getChildren().iterator();

        while (iterator.hasNext()) {
            TreeItem<String> groupNode = iterator.next();
            String group = groupNode.getValue();

            if (!currentGroups.contains(group)) {
                iterator.remove();
            } else {
                Set<String> currentMembers = new HashSet<>(groups.get(group));
                Iterator<TreeItem<String>> memberIterator = groupNode.getChildren().iterator();

                while (memberIterator.hasNext()) {
                    TreeItem<String> memberNode = memberIterator.next();
                    String member = memberNode.getValue();

                    if (!currentMembers.contains(member)) {
                        memberIterator.remove();
                    }
                }
            }
        }

        for (Map.Entry<String, ArrayList<String>> entry : groups.entrySet()) {
            String group = entry.getKey();
            ArrayList<String> groupMembers = entry.getValue();

            String groupCap = Utilities.capitaliseFirstLetter(group);

            CheckBoxTreeItemExt groupNode = findGroupNode(root, groupCap);

            if (groupNode == null) {
                groupNode = new CheckBoxTreeItemExt(groupCap);
                root.getChildren().add(groupNode);
            }

            for (String groupMember : groupMembers) {
                if (!isMemberNodePresent(groupNode, groupMember)) {
                    CheckBoxTreeItemExt groupMemberNode = new CheckBoxTreeItemExt(groupMember);
                    groupNode.getChildren().add(groupMemberNode);

                    boolean isON = isEnabled(groupChannels, group, groupMember);

                    groupMemberNode.setSelected(isON);

                    if (virtualDevice.isDeviceResponding()) {
                        DeviceConfiguration deviceConfiguration = Globals.qpsMainController.getDevice().getDeviceConfiguration();

                        String key = BooleanPropertyManager.generateMapKey(group, groupMember);

                        //not every channel has a state manager
                        if (deviceConfiguration.getChannelStateManagers().containsKey(key)) {
                            String internalMapKey = BooleanPropertyManager.generateInternalMapKey(group, groupMember, "RecordEnableControl");

                            deviceConfiguration.getChannelStateManagers().get(key).getEnabledManager().registerProperty(internalMapKey, groupMemberNode.selectedProperty(), true, true);

                            groupMemberNode.setSelected(deviceConfiguration.getChannelStateManagers().get(key).getEnabledManager().getCentralProperty().get());
                        }
                    }
                }
            }

            if (!groupMembers.isEmpty()) {
                isTreeEmpty = false;
            }
        }

        // A tree with channels stays editable only while no stream is running; a null
        // streamRunning counts as not running.
        if (isTreeEmpty) {
            checkTreeView.setDisable(true);
        } else {
            checkTreeView.setDisable(streamRunning != null && streamRunning.get());
        }
    }

    @SuppressWarnings("unchecked")
    private void buildTree_PAM( ) {
        Map<String, ArrayList<String>> groups = new LinkedHashMap<>();

        Map<String, TreeSet<StringPair>> groupChannels = null;

        // Shadows the field with the getter's value, so the rest of this method reads the device
        // through getVirtualDevice.
        VirtualDevice virtualDevice = getVirtualDevice();

        if (virtualDevice.isDeviceResponding()) {
            groupChannels = Globals.qpsMainController.getDevice().getDeviceConfiguration().getAllGroupChannels();
        } else {
            Device device = new Device(virtualDevice);

            //need to build the list of controls
            device.getDeviceConfiguration().build(device.addPower());

            groupChannels = device.getDeviceConfiguration().getAllGroupChannels();
        }

        for (Map.Entry<String, TreeSet<StringPair>> entry : groupChannels.entrySet()) {
            String group = entry.getKey();
            TreeSet<StringPair> chState = entry.getValue();

            ArrayList<String> groupList = new ArrayList<>();

            for (StringPair stringPair : chState) {
                String ch = stringPair.getKey();
                groupList.add(ch);
            }

            groups.put(group, groupList);
        }

        Fixture fixture = virtualDevice.getFixture();

        // Dereferences the fixture without a null check, so this path assumes a fixture is
        // attached.
        FixtureChannels fixtureChannels = fixture.getFixtureChannels();

        int channelEnable = fixtureChannels.getChannelEnable();

        boolean isTreeEmpty = true;

        TreeItem<String> root = checkTreeView.getRoot();

        //check tree members

        Iterator<TreeItem<String>> iterator = root.getChildren().iterator();

        while (iterator.hasNext()) {
            TreeItem<String> groupTreeNode = iterator.next();

            String group = groupTreeNode.getValue();

            // Unlike the other builds, this matches tree labels to device groups ignoring case.
            // The capitalised label "Power" therefore still pairs with the key "power" and is not
            // pruned.
            Optional<Map.Entry<String, ArrayList<String>>> deviceEntry = groups.entrySet().stream().filter(entry -> entry.getKey().equalsIgnoreCase(group)).findFirst();

            if (deviceEntry.isEmpty()) {
                iterator.remove();
            } else {
                Set<String> deviceGroupMembers = new HashSet<>(deviceEntry.get().getValue());

                Iterator<TreeItem<String>> memberIterator = groupTreeNode.getChildren().iterator();

                while (memberIterator.hasNext()) {
                    TreeItem<String> groupMemberTreeNode = memberIterator.next();
                    String member = groupMemberTreeNode.getValue();

                    if (!deviceGroupMembers.contains(member)) {
                        memberIterator.remove();
                    }
                }
            }
        }

        for (Map.Entry<String, ArrayList<String>> entry : groups.entrySet()) {
            String group = entry.getKey();
            ArrayList<String> groupMembers = entry.getValue();

            String groupCap = Utilities.capitaliseFirstLetter(group);

            CheckBoxTreeItemExt groupNode = findGroupNode(root, groupCap);

            if (groupNode == null) {
                groupNode = new CheckBoxTreeItemExt(groupCap);
                root.getChildren().add(groupNode);
            }

            for (String groupMember : groupMembers) {
                if (!isMemberNodePresent(groupNode, groupMember)) {
                    CheckBoxTreeItemExt groupMemberNode = new CheckBoxTreeItemExt(groupMember);
                    groupNode.getChildren().add(groupMemberNode);

                    // With a zero enable value every new channel starts checked, whatever the
                    // device reports.
                    if (channelEnable == 0x00) {
                        groupMemberNode.setSelected(true);
                    } else {
                        boolean isON = isEnabled(groupChannels, group, groupMember);

                        groupMemberNode.setSelected(isON);
                    }

                    if (virtualDevice.isDeviceResponding()) {
                        DeviceConfiguration deviceConfiguration = Globals.qpsMainController.getDevice().getDeviceConfiguration();

                        String key = BooleanPropertyManager.generateMapKey(group, groupMember);

                        //not every channel has a state manager
                        if (deviceConfiguration.getChannelStateManagers().containsKey(key)) {
                            String internalMapKey = BooleanPropertyManager.generateInternalMapKey(group, groupMember, "RecordEnableControl");

                            deviceConfiguration.getChannelStateManagers().get(key).getEnabledManager().registerProperty(internalMapKey, groupMemberNode.selectedProperty(), true, true);

                            // Runs after the zero-enable default, so a registered channel takes
                            // its manager's central value even when every channel should be on.
                            groupMemberNode.setSelected(deviceConfiguration.getChannelStateManagers().get(key).getEnabledManager().getCentralProperty().get());
                        }
                    }
                }
            }

            // a channel enable value of zero means every channel is ON and
            // the tree is disabled; any other value allows changes

            if (channelEnable == 0x00) {
                groupNode.setSelected(true);
                groupNode.setExpanded(true);
            }

            if (!groupMembers.isEmpty()) {
                isTreeEmpty = false;
            }
        }

        // Forces the disabled branch below even when groups have members, which keeps the all-on
        // tree read-only.
        if (channelEnable == 0x00) {
            isTreeEmpty = true;
        }

        if (isTreeEmpty) {
            checkTreeView.setDisable(true);
        } else {
            checkTreeView.setDisable(streamRunning != null && streamRunning.get());
        }
    }

    /**
     * Looks up a direct child of root whose label equals the capitalised group name exactly, and
     * returns null if none does. The cast assumes that every group node was created as a
     * CheckBoxTreeItemExt.
     */
    private static CheckBoxTreeItemExt findGroupNode(TreeItem<String> root, String groupCap) {
        for (TreeItem<String> child : root.getChildren()) {
            if (child.getValue().equals(groupCap)) {
                return (CheckBoxTreeItemExt) child;
            }
        }

        return null;
    }

    /**
     * Checks only the group's direct children, with an exact label match, so "ch1" and "Ch1" count
     * as different members.
     */
    private static boolean isMemberNodePresent(CheckBoxTreeItemExt groupNode, String groupMember) {
        for (TreeItem<String> child : groupNode.getChildren()) {
            if (child.getValue().equals(groupMember)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans the map for the exact group key, then for the channel, and returns true only when that
     * channel's state string is exactly "ON". A missing group, a missing channel or any other
     * state (such as "on" or "OFF") gives false.
     */
    private boolean isEnabled(Map<String, TreeSet<StringPair>> groupChannels, String group, String channel) {
        for (Map.Entry<String, TreeSet<StringPair>> entry : groupChannels.entrySet()) {
            String grp = entry.getKey();

            if (grp.equals(group)) {
                TreeSet<StringPair> chState = entry.getValue();

                for (StringPair stringPair : chState) {
                    String ch = stringPair.getKey();
                    String state = stringPair.getValue();

                    if (ch.equals(channel) && state.equals("ON")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * PAM and PPM_PAM devices support changes only when the fixture's channel-enable value is
     * nonzero; PPM and breaker-measure devices always do; any other identity reports false. The
     * PAM branch needs a fixture to be attached.
     */
    private boolean supportsChannelEnableChange() {
        boolean channelEnable = false;

        if (isPPM_Plus() || isPAM()) {
            VirtualDevice vd = getVirtualDevice();

            Fixture fixture = vd.getFixture();

            FixtureChannels fixtureChannels = fixture.getFixtureChannels();

            int chEnable = fixtureChannels.getChannelEnable();

            channelEnable = chEnable != 0x00;
        } else if (isPPM()) {
            channelEnable = true;
        } else if (isBreakerMeasureDevice()) {
            channelEnable = true;
        }

        return channelEnable;
    }

    /**
     * Orders groups with the group comparator and the channels inside each group by device channel
     * ordering; it runs after each full build.
     */
    private void sortTree() {
        TreeGroupNameComparator treeGroupNameComparator = new TreeGroupNameComparator();

        TreeChannelNameComparator treeChannelNameComparator = new TreeChannelNameComparator(ChannelNameOrdering.DEVICE_ORDERING);

        TreeUtilities.sort(checkTreeView, treeGroupNameComparator, treeChannelNameComparator);
    }

    public TitledPane getTiledPane() {
        return titledPane;
    }

    public void addToolTips( ) {
    }

    public PowerRecordChannelOptions getPowerRecordChannelOptions() {
        return powerRecordChannelOptions;
    }

    /**
     * The tree is updated on the FX thread because fixture events may arrive on other threads. An
     * invalid connection empties the view by removing the root; a valid one runs a full rebuild.
     */
    public void fixtureChange(Fixture fixChange) {
        FixtureProperties fixProps = fixChange.getFixtureProperties();

        if (!fixProps.isValidConnection()) {
            JavaFXUtilities.runOnFxThread(() -> {
                checkTreeView.setRoot(null);
                checkTreeView.refresh();
            });
        } else {
            JavaFXUtilities.runOnFxThread(this::buildTree);
        }
    }

    public void addCheckedItemsListener() {
        checkTreeView.getCheckModel().getCheckedItems().addListener(this);
    }

    /**
     * Creates a fresh ChannelEnableTreeChanged for every change event, using the current group
     * names and power options, and passes the event to it.
     */
    @Override
    public void onChanged(Change<? extends TreeItem<String>> change) {
        ChannelEnableTreeChanged channelEnableTreeChanged = new ChannelEnableTreeChanged(checkTreeView, getVirtualDevice(), groupNames, powerRecordChannelOptions, true);
        channelEnableTreeChanged.process(change);
    }

    /**
     * A running stream always disables the tree. When no stream is running, the tree is enabled
     * only if the device supports channel-enable changes; a PAM with a zero enable value stays
     * disabled.
     */
    private void onStreamRunningChange(boolean running) {
        boolean disabled = running;

        if (!disabled) {
            boolean deviceSupportsChannelEnable = supportsChannelEnableChange();

            if (!deviceSupportsChannelEnable) {
                disabled = true;
            }
        }

        checkTreeView.setDisable(disabled);
    }

    /**
     * Forwards each fixture change to fixtureChange; registered in addListeners only when a
     * fixture exists.
     */
    private class FixtureChangeHandler implements QChangeListener<Fixture> {
        @Override
        public void changedSimple(Fixture fixChange) {
            fixtureChange(fixChange);
        }
    }

    /**
     * Keeps the latest connection-validity flag from device property updates; it starts as false
     * and is updated only when the reported value differs.
     */
    private static class DevicePropertiesHandler implements QChangeListener<DeviceProperties> {
        protected boolean isValidConnection;

        @Override
        public void changedSimple(DeviceProperties devProps) {
            if (devProps.getIsValidConnection() != isValidConnection) {
                isValidConnection = devProps.getIsValidConnection();
            }
        }
    }
}
