/*
 * Builds a titled pane that holds a row of Add, Edit, Delete, Clear and Search buttons, a
 * synthetic-channel function table below them, and a feedback label under the table. It also fills
 * that table from the device fixture's enabled-by-default synthetic channels. It answers queries
 * for every known group and channel name, and for stream header previews of those names. The
 * constructor's steps depend on each other in order: the function definitions are read first, then
 * the table is built, then the layout that places the table. After that, a stream-running flag
 * disables the controls while a stream runs and validates the table's channels when a stream
 * starts. Registered listeners get a snapshot of the table rows only when
 * fireSyntheticChannelEntryEvent is called.
 */
package application.chartWindow.tabPanes.controls.synchls;

import application.Globals;
import application.chartWindow.tabPanes.controls.synchls.parser.SyntheticChannelParser;
import application.chartWindow.tabPanes.controls.synchls.xml.XMLFunctionDefinitions;

import com.elsano.qc.channelFunctions.ChannelPreviewData;
import com.elsano.qc.channelFunctions.parser.SynChannelFunction;
import com.elsano.qc.channelFunctions.parser.SynChannelIdentifier;
import com.elsano.qc.utils.Utilities;
import com.elsano.qc.utils.pairs.GrpCh;

import fixtures.Fixture;
import fixtures.FixtureChannel;
import fixtures.FixtureChannels;
import fixtures.SyntheticChannel;
import fixtures.SyntheticChannels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

import device.controller.CommonController;
import device.deviceXML.Channel;
import device.deviceXML.Supply;
import device.deviceXML.XMLDeviceDefinition;
import device.virtualDevice.ArchivedDevice;
import device.virtualDevice.VirtualDevice;
import device.virtualDevice.utils.VDDeviceProperties;
import device.virtualDevice.utils.VirtualDeviceUtilities;

import utils.listeners.QChangeHandler;
import utils.listeners.QChangeListener;

public class SyntheticChannelsControl {
  /**
   * Source of the fixture, identity, device definition and controller used below; replacing it
   * through setVirtualDevice does not re-read the function definitions or rebuild the table.
   */
  protected VirtualDevice virtualDevice;

  protected TitledPane titledPane;

  protected Button addButton;
  protected Button editButton;
  protected Button deleteButton;
  protected Button clearButton;
  private Button searchButton;

  protected Label userFeedbacklabel;
  protected XMLFunctionDefinitions xmlFunctionDefinitions;

  protected ChannelFunctionsTable channelFunctionsTable;
  /**
   * Created with a reference to this control while the table and UI fields are still null.
   */
  public final FileHandler fileHandler;

  /**
   * Assigned only after the UI is built, so nothing that runs during buildUI can register or fire
   * through it.
   */
  private final QChangeHandler<List<SyntheticChannelEntry>> registeredListeners;

  public SyntheticChannelsControl(VirtualDevice virtualDevice,
                                  boolean initiallyExpanded,
                                  ReadOnlyBooleanProperty streamRunning) {
    // Order matters: the table must exist before buildUI places it in the grid and hands it to the
    // search popup.
    this.virtualDevice = virtualDevice;
    fileHandler = new FileHandler(this);

    readXMLFunctionDefinitions();
    buildTable();
    buildUI(initiallyExpanded);
    initialise();
    addListeners();
    addToolTips();

    registeredListeners = new QChangeHandler<>();

    // A change listener only reacts to later changes, so if the stream is already running at
    // construction the controls stay enabled until the flag next changes.
    streamRunning.addListener((value, oldValue, newValue) -> onStreamRunningChange(newValue));
  }

  /**
   * The text is always replaced; valid picks green and invalid picks red, and visible alone
   * decides whether the label shows.
   */
  public void setUserFeedbackLabel(String string, boolean valid, boolean visible) {
    userFeedbacklabel.setText(string);
    if (valid) {
      userFeedbacklabel.setStyle("-fx-text-fill: green;");
    } else {
      userFeedbacklabel.setStyle("-fx-text-fill: red;");
    }
    userFeedbacklabel.setVisible(visible);
  }

  public TitledPane getTiledPane() {
    return titledPane;
  }

  public VirtualDevice getVirtualDevice() {
    return virtualDevice;
  }

  /**
   * Only swaps the reference; definitions read in the constructor and existing table rows are left
   * as they are.
   */
  public void setVirtualDevice(VirtualDevice virtualDevice) {
    this.virtualDevice = virtualDevice;
  }

  public ChannelFunctionsTable getChannelFunctionsTable() {
    return channelFunctionsTable;
  }

  /**
   * Fetches the function-definition XML for the current device and parses it once; later device
   * changes do not repeat this.
   */
  private void readXMLFunctionDefinitions() {
    String xmlData = XMLFunctionDefinitions.getFunctionDefinitionsXML(virtualDevice);
    xmlFunctionDefinitions = XMLFunctionDefinitions.createFromXML(xmlData);
  }

  private void buildTable() {
    channelFunctionsTable = new ChannelFunctionsTable(this);
  }

  /**
   * Lays out a three-row, five-column grid: buttons in row 0, the table spanning all five columns
   * in row 1, and the feedback label spanning all five in row 2.
   */
  private void buildUI(boolean initiallyExpanded) {
    titledPane = new TitledPane();
    titledPane.setAnimated(false);
    titledPane.setText("Synthetic Channel Edit/Enable");

    GridPane gridPane = new GridPane(5.0, 5.0);

    int row = 0;

    for (int i = 0; i < 5; i++) {
      ColumnConstraints columnConstraints = new ColumnConstraints();
      columnConstraints.setHalignment(HPos.CENTER);
      columnConstraints.setHgrow(Priority.ALWAYS);

      gridPane.getColumnConstraints().add(columnConstraints);
    }

    for (int i = 0; i < 3; i++) {
      RowConstraints rowConstraints = new RowConstraints();
      // Only the middle row, which holds the table, grows vertically, so extra height goes to the
      // table and not to the buttons or label.
      rowConstraints.setVgrow(i == 1 ? Priority.ALWAYS : Priority.NEVER);
      rowConstraints.setFillHeight(true);

      gridPane.getRowConstraints().add(rowConstraints);
    }

    addButton = new Button("Add");
    editButton = new Button("Edit");
    deleteButton = new Button("Delete");
    clearButton = new Button("Clear");
    searchButton = new Button();

    // requireNonNull turns a missing icon resource into an immediate NullPointerException instead
    // of a null URL.
    String imageURL = Objects.requireNonNull(getClass().getResource(
        "/application/icons/search_18dp_000000.png")).toExternalForm();

    // Loads the icon scaled to 14 by 14 with its ratio kept and smooth filtering on.
    Image searchImageView = new Image(imageURL, 14.0, 14.0, true, true);
    searchButton.setGraphic(new ImageView(searchImageView));

    searchButton.setMaxHeight(Double.MAX_VALUE);
    searchButton.setTooltip(new Tooltip("Search synthetic channels"));

    // One search instance is created here and reused for every click, anchored to the search
    // button.
    SyntheticChannelTableSearch search = new SyntheticChannelTableSearch(channelFunctionsTable);
    searchButton.setOnAction(event -> search.show(searchButton));

    addButton.setMaxWidth(Double.MAX_VALUE);
    editButton.setMaxWidth(Double.MAX_VALUE);
    deleteButton.setMaxWidth(Double.MAX_VALUE);
    clearButton.setMaxWidth(Double.MAX_VALUE);
    searchButton.setMaxWidth(Double.MAX_VALUE);

    userFeedbacklabel = new Label();
    // Starts with an empty, hidden label until some action reports feedback.
    setUserFeedbackLabel("", true, false);

    gridPane.addRow(row, addButton, editButton, deleteButton, clearButton, searchButton);

    row++;

    gridPane.add(channelFunctionsTable.getTable(), 0, row, 5, 1);

    row++;

    gridPane.add(userFeedbacklabel, 0, row, 5, 1);

    titledPane.setContent(gridPane);

    titledPane.setExpanded(initiallyExpanded);

    // Runs last, once every button and the table are in place.
    channelFunctionsTable.createButtonHandlers();
  }

  // optional method
  private void initialise() {
  }

  // add any listeners to assist interaction between controls
  // usually when one control calls another SyntheticChannelsControl owned control
  private void addListeners() {
  }

  private void addToolTips() {
  }

  /**
   * The virtual-device check picks the loader, and archived devices skip the 3.3V/5V pruning that
   * follows.
   */
  public void loadDefaultFunctionChannels() {

    boolean isVirDev = Globals.STREAM_CONTROL_PROPERTIES.isConnectedDeviceVirtualDevice();

    if (isVirDev) {
      loadDefaultSyntheticChannelsVirtualDevice();
    } else {
      loadDefaultSyntheticChannels();
    }

    if (!(virtualDevice instanceof ArchivedDevice)) {
      loadDefaultSyntheticChannels_PostProcessing();
    }
  }

  /**
   * For each enabled-by-default fixture synthetic channel, this adds a new table row if the device
   * stream has not created that name and group yet. If it has, the matching table row is rewritten
   * only when its function differs. Disabled channels are skipped, and a missing fixture or an
   * empty synthetic list leaves the table unchanged.
   */
  private void loadDefaultSyntheticChannels() {

    SyntheticChannelParser syntheticChannelParser = new SyntheticChannelParser();

    // Snapshot of channels the device stream already created, taken once before the loop and used
    // for every existence check below.
    List<String[]> existingFunctionChannels = channelFunctionsTable.deviceStreamCreatedChannels();

    Fixture fixture = virtualDevice.getFixture();
    if (fixture == null) {
      return;  // no fixture, so nothing to do
    }

    SyntheticChannels synChannels = fixture.getFixtureChannels().getSyntheticChannels();
    if (synChannels == null || synChannels.numberSyntheticChannels() == 0) {
      return;  // no synthetic channels, so nothing to do
    }

    // This path runs only when the connected device is not a virtual device, so the prefix comes
    // back empty and functions are used as written.
    String channelNamePrefix = channelNamePrefix(0);

    for (SyntheticChannel syntheticChannel : synChannels.getSyntheticChannels()) {
      int number = syntheticChannel.getNumber();
      String function = syntheticChannel.getFunction();
      function = insertChannelNamePrefixIntoFunction(function, channelNamePrefix);
      boolean enabledByDefault = syntheticChannel.isEnabledByDefault();

      if (enabledByDefault) {  // if the channel is enabled by default

        SynChannelIdentifier syntheticChannelIdentifier = syntheticChannelParser.parseChannel(function);
        SynChannelFunction syntheticChannelFunction = syntheticChannelParser.parseFunction(function);

        // Existence is judged against the stream-created snapshot, not the table, by channel name
        // and group.
        if (!ChannelFunctionsTable.isExistingChannel(existingFunctionChannels, syntheticChannelIdentifier.channelName, syntheticChannelIdentifier.channelGroup)) {
          // we can add a new channel

          ChannelFunctionsTableRowEntry rowEntry = new ChannelFunctionsTableRowEntry(-1);

          rowEntry.setIndex(number);
          rowEntry.setChannelName(syntheticChannelIdentifier.channelName);
          rowEntry.setGroupName(syntheticChannelIdentifier.channelGroup);

          rowEntry.setFunctionName(syntheticChannelFunction.functionName);
          rowEntry.setFunctionArguments(syntheticChannelFunction.functionArguments);

          // The full function text, prefix included, is stored as the command for the new row.
          rowEntry.setCommandExpression("stream create channel " + function);

          channelFunctionsTable.addRow(rowEntry);
        } else {  // -- edit existing entry
          //
          // -- the channel is already created so now we need to compare the existing channel with the one that is
          //    supposed to be in the stream create command
          // -- if they are the same already then we don't need to alter anything...
          //    otherwise we alter the entry
          String updatedCommandExpression = "stream create channel " + function;

          // If the stream has the channel but no table row has this name and group, nothing is
          // changed.
          Optional<ChannelFunctionsTableRowEntry> existingRowOptional = channelFunctionsTable.getRowFromNameAndGroup(
              syntheticChannelIdentifier.channelName, syntheticChannelIdentifier.channelGroup);
          if (existingRowOptional.isPresent()) {
            ChannelFunctionsTableRowEntry existingRow = existingRowOptional.get();

            // Function name and arguments must both match ignoring case; for example "Sum" with
            // arguments a, b equals "SUM" with A, B, so the row is left alone.
            boolean match = existingRow.getFunctionName().equalsIgnoreCase(syntheticChannelFunction.functionName);
            match &= Utilities.stringListEqualsIgnoreCase(existingRow.getFunctionArguments(), syntheticChannelFunction.functionArguments);

            if (!match) {  // if they do not match
              existingRow.setChannelName(syntheticChannelIdentifier.channelName);
              existingRow.setGroupName(syntheticChannelIdentifier.channelGroup);

              existingRow.setFunctionName(syntheticChannelFunction.functionName);
              existingRow.setFunctionArguments(syntheticChannelFunction.functionArguments);

              existingRow.setCommandExpression(updatedCommandExpression);

              // Only rows whose function differs go through externalEditRow; unchanged rows are
              // not touched.
              channelFunctionsTable.externalEditRow(existingRow);
            }
          }
        }
      }
    }
  }

  /**
   * Same add-or-update pass as the non-virtual loader, except that the prefix here is the device
   * type of the first physical device the virtual device owns, so fixture channel names become
   * device-specific.
   */
  private void loadDefaultSyntheticChannelsVirtualDevice() {

    SyntheticChannelParser syntheticChannelParser = new SyntheticChannelParser();
    List<String[]> existingFunctionChannels = channelFunctionsTable.deviceStreamCreatedChannels();
    Globals.STREAM_CONTROL_PROPERTIES.deviceSerialNumber();

    Fixture fixture = virtualDevice.getFixture();
    if (fixture == null) {
      return;  // no fixture, so nothing to do
    }

    SyntheticChannels synChannels = fixture.getFixtureChannels().getSyntheticChannels();
    if (synChannels == null || synChannels.numberSyntheticChannels() == 0) {
      return;  // no synthetic channels, so nothing to do
    }

    // Index 0 means every function here gets the first physical device's type as its prefix.
    String channelNamePrefix = channelNamePrefix(0);

    for (SyntheticChannel syntheticChannel : synChannels.getSyntheticChannels()) {
      int number = syntheticChannel.getNumber();
      String function = syntheticChannel.getFunction();
      function = insertChannelNamePrefixIntoFunction(function, channelNamePrefix);
      boolean enabledByDefault = syntheticChannel.isEnabledByDefault();

      if (enabledByDefault) {  // if the channel is enabled by default

        SynChannelIdentifier syntheticChannelIdentifier = syntheticChannelParser.parseChannel(function);
        SynChannelFunction syntheticChannelFunction = syntheticChannelParser.parseFunction(function);

        if (!ChannelFunctionsTable.isExistingChannel(existingFunctionChannels, syntheticChannelIdentifier.channelName, syntheticChannelIdentifier.channelGroup)) {
          // we can add a new channel

          ChannelFunctionsTableRowEntry rowEntry = new ChannelFunctionsTableRowEntry(-1);

          rowEntry.setIndex(number);
          rowEntry.setChannelName(syntheticChannelIdentifier.channelName);
          rowEntry.setGroupName(syntheticChannelIdentifier.channelGroup);

          rowEntry.setFunctionName(syntheticChannelFunction.functionName);
          rowEntry.setFunctionArguments(syntheticChannelFunction.functionArguments);

          rowEntry.setCommandExpression("stream create channel " + function);

          channelFunctionsTable.addRow(rowEntry);
        } else {  // -- edit existing entry
          //
          // -- the channel is already created so now we need to compare the existing channel with the one that is
          //    supposed to be in the stream create command
          // -- if they are the same already then we don't need to alter anything...
          //    otherwise we alter the entry
          String updatedCommandExpression = "stream create channel " + function;

          Optional<ChannelFunctionsTableRowEntry> existingRowOptional = channelFunctionsTable.getRowFromNameAndGroup(
              syntheticChannelIdentifier.channelName, syntheticChannelIdentifier.channelGroup);
          if (existingRowOptional.isPresent()) {
            ChannelFunctionsTableRowEntry existingRow = existingRowOptional.get();

            boolean match = existingRow.getFunctionName().equalsIgnoreCase(syntheticChannelFunction.functionName);
            match &= Utilities.stringListEqualsIgnoreCase(existingRow.getFunctionArguments(), syntheticChannelFunction.functionArguments);

            if (!match) {  // if they do not match
              existingRow.setChannelName(syntheticChannelIdentifier.channelName);
              existingRow.setGroupName(syntheticChannelIdentifier.channelGroup);

              existingRow.setFunctionName(syntheticChannelFunction.functionName);
              existingRow.setFunctionArguments(syntheticChannelFunction.functionArguments);

              existingRow.setCommandExpression(updatedCommandExpression);

              channelFunctionsTable.externalEditRow(existingRow);
            }
          }
        }
      }
    }
  }

  /**
   * Pruning applies only to devices whose identity reports PPM_PAM.
   */
  private void loadDefaultSyntheticChannels_PostProcessing() {
    if (virtualDevice.getIdentity().isPPM_PAM()) {
      loadDefaultSyntheticChannels_PostProcessing_PPM_Plus();
    }
  }

  /**
   * Keeps both 3.3V and 5V rows only when the fixture has 3.3V, 5V and 12V channels. With 3.3V and
   * 12V it deletes the first 5V row. In every other case, for example 5V and 12V, or no 12V at
   * all, it deletes the first 3.3V row. Names are compared ignoring case.
   */
  private void loadDefaultSyntheticChannels_PostProcessing_PPM_Plus() {
    Fixture fixture = virtualDevice.getFixture();
    if (fixture == null) {
      return;  // no fixture, so nothing to do
    }
    FixtureChannels fixtureChannels = fixture.getFixtureChannels();

    List<FixtureChannel> fixtureChannelsList = fixtureChannels.getFixtureChannels();

    boolean contains3V3 = false;
    boolean contains5V = false;
    boolean contains12V = false;

    for (FixtureChannel fixtureChannel : fixtureChannelsList) {
      if (fixtureChannel.name.equalsIgnoreCase("3.3V")) contains3V3 = true;
      if (fixtureChannel.name.equalsIgnoreCase("5V")) contains5V = true;
      if (fixtureChannel.name.equalsIgnoreCase("12V")) contains12V = true;
    }

    boolean is_3V3_12V = false;
    boolean is_5V_12V = false;

    if (contains3V3 && contains12V) is_3V3_12V = true;
    if (contains5V && contains12V) is_5V_12V = true;

    // Both supply pairs are present, so neither row is removed.
    if (is_3V3_12V && is_5V_12V) return;  // this is okay, we have both types

    if (is_3V3_12V) {

      // -- if we have 3V3 and 12V but not 5V, then we need to remove 5V row that has been added

      ObservableList<ChannelFunctionsTableRowEntry> tableRows = channelFunctionsTable.getTable().getItems();
      for (int i = 0; i < tableRows.size(); i++) {
        ChannelFunctionsTableRowEntry tableRow = tableRows.get(i);
        if (tableRow.getChannelName().equalsIgnoreCase("5V")) {
          // The loop stops right after the delete, so indexes shifted by the removal are never
          // read and at most one row goes.
          channelFunctionsTable.deleteRow(i);
          break;
        }
      }
      return;
    }

    // -- otherwise (e.g. 5V and 12V but not 3V3) we need to remove 3V3 row that has been added

    ObservableList<ChannelFunctionsTableRowEntry> tableRows = channelFunctionsTable.getTable().getItems();
    // Reached whenever the 3.3V-with-12V pair is absent, so a 3.3V row is removed even if the
    // fixture has no 12V channel.
    for (int i = 0; i < tableRows.size(); i++) {
      ChannelFunctionsTableRowEntry tableRow = tableRows.get(i);
      if (tableRow.getChannelName().equalsIgnoreCase("3.3V")) {
        channelFunctionsTable.deleteRow(i);
        return;
      }
    }
  }


  /**
   * Returns an empty prefix unless the connected device is a virtual device that owns at least one
   * physical device; otherwise it returns the device type of the physical device at index.
   */
  private String channelNamePrefix(int index) {

    boolean isVirDev = Globals.STREAM_CONTROL_PROPERTIES.isConnectedDeviceVirtualDevice();

    if (!isVirDev) {
      return "";
    }

    String vdName = Globals.STREAM_CONTROL_PROPERTIES.deviceSerialNumber();
    List<VDDeviceProperties> physicalDevices = VirtualDeviceUtilities.physicalDevicesOwnedByVirtualDevice(vdName);

    if (physicalDevices.isEmpty()) {
      return "";
    }

    VDDeviceProperties physicalDevice = physicalDevices.get(index);
    return physicalDevice.getDeviceType();
  }

  private String insertChannelNamePrefixIntoFunction(String function, String channelNamePrefix) {

    if (channelNamePrefix.isEmpty()) {  // no channel name prefix is apt for this device/vd
      return function;
    }

    // Replaces every literal, case-sensitive "chan(" occurrence; for example with prefix DEV,
    // "chan(Tot, Power)" becomes "chan(DEV_Tot, Power)", while "CHAN(" would be left unprefixed.
    return function.replace("chan(", "chan(" + channelNamePrefix + "_");
  }

  /**
   * Builds an insertion-ordered map from display group to channel names for PAM or PPM devices and
   * returns an empty map for any other device. Duplicate names are skipped by case-insensitive
   * comparison within each group.
   */
  private Map<String, Set<String>> getDeviceGroupChannelMap() {
    Map<String, Set<String>> groupMap = new LinkedHashMap<>();

    if (virtualDevice.getXMLDeviceDefinition().Identity.isPAM()) {
      // The four groups are seeded first so they keep this order ahead of any group that only a
      // fixture channel brings in.
      Set<String> voltageSet = groupMap.computeIfAbsent("Voltage",
          s -> new LinkedHashSet<>());
      groupMap.computeIfAbsent("Current", s -> new LinkedHashSet<>());
      Set<String> powerSet = groupMap.computeIfAbsent("Power",
          s -> new LinkedHashSet<>());
      groupMap.computeIfAbsent("Digital", s -> new LinkedHashSet<>());

      Fixture fixture = virtualDevice.getFixture();
      FixtureChannels fixtureChannels = fixture.getFixtureChannels();

      List<FixtureChannel> fixtureChannelList = fixtureChannels.getFixtureChannels();

      for (FixtureChannel fixtureChannel : fixtureChannelList) {

        // Each fixture channel's abbreviated type is converted to a display group, and the trimmed
        // name is added there; a converted group that is not already a key is created.
        String channelGroup = SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(fixtureChannel.type);
        Set<String> set = groupMap.computeIfAbsent(channelGroup,
            s -> new LinkedHashSet<>());

        String channelName = fixtureChannel.name.trim();

        if (set.stream().noneMatch(s -> s.equalsIgnoreCase(channelName))) {
          set.add(channelName);
        }
      }

      // check for synthetic channels which have 'Power' which voids adding derived power
      // e.g. chan(Tot, Power)
      Pattern pattern = Pattern.compile("chan\\(\\s*(\\w*)\\s*,\\s*(?<group>\\w*)\\s*\\).*", Pattern.CASE_INSENSITIVE);

      // True only when the fixture has synthetic channels and at least one of them, read as
      // written without a prefix, is in the Power group.
      boolean hasSyntheticPowerChannels = fixtureChannels.getSyntheticChannels() != null
          && fixtureChannels.getSyntheticChannels().getSyntheticChannels()
          .stream()
          .map(SyntheticChannel::getFunction)
          .map(pattern::matcher)
          .filter(Matcher::matches)
          .map(matcher -> matcher.group("group"))
          .anyMatch(s -> s.equalsIgnoreCase("power"));

      // Without a synthetic Power channel, every voltage channel is also listed under Power, plus
      // Tot; for example Voltage {5V, 12V} gives Power {5V, 12V, Tot}.
      if (!hasSyntheticPowerChannels) {
        voltageSet.forEach(voltageChannel -> {
          if (powerSet.stream().noneMatch(voltageChannel::equalsIgnoreCase)) {
            powerSet.add(voltageChannel);
          }
        });

        powerSet.add("Tot");
      }
    } else if (virtualDevice.getXMLDeviceDefinition().Identity.isPPM()) {

      // PPM devices get three groups, and every supply channel name is added to each of them.
      groupMap.computeIfAbsent("Voltage", s -> new LinkedHashSet<>());
      groupMap.computeIfAbsent("Current", s -> new LinkedHashSet<>());
      groupMap.computeIfAbsent("Power", s -> new LinkedHashSet<>());

      XMLDeviceDefinition xmlDevDef = virtualDevice.getXMLDeviceDefinition();
      Supply supply = xmlDevDef.supply;
      List<Channel> supplyChannels = supply.getSupplyChannels();

      supplyChannels.forEach(channel -> groupMap.values().forEach(groupSet -> {
        String name = channel.getName().trim();
        if (groupSet.stream().noneMatch(s -> s.equalsIgnoreCase(name))) {
          groupSet.add(name);
        }
      }));

      // Tot goes only to Power; adding it again has no effect if that exact string is already
      // present.
      groupMap.get("Power").add("Tot");
    }

    return groupMap;
  }

  /**
   * Returns an empty map when there is no controller or previews are unsupported. Otherwise it
   * issues one preview request per known group and channel and stores each callback's result under
   * the lowercased pair. Entries appear only as the callbacks run, so if the controller answers
   * asynchronously the returned map fills later.
   */
  public Map<GrpCh, ChannelPreviewData> getDeviceGroupChannelHeaderPreviewMap() {

    Map<GrpCh, ChannelPreviewData> map = new HashMap<>();

    CommonController commonController = virtualDevice.getCommonController();
    if (commonController == null || !commonController.isStreamHeaderPreviewSupported()) {
      return map;
    }

    Map<String, List<String>> groupChannels = getAllKnownChannels();

    for (Map.Entry<String, List<String>> entry : groupChannels.entrySet()) {
      String groupLowercase = entry.getKey().toLowerCase();
      List<String> channels = entry.getValue();

      for (String channel : channels) {
        String channelLowercase = channel.toLowerCase();

        commonController.getStreamHeaderPreview(
            channelPreviewDataMap -> {
              // Lookup takes the channel first and the group second, both lowercased; whatever it
              // returns, null included, is stored.
              ChannelPreviewData channelPreviewData = channelPreviewDataMap.get(channelLowercase, groupLowercase);
              GrpCh pair = new GrpCh(groupLowercase, channelLowercase);
              map.put(pair, channelPreviewData);
            });
      }
    }

    return map;
  }

  public List<String[]> tableChannelNamesAndDisplayGroups() {
    return channelFunctionsTable.tableChannelNamesAndGroups();
  }

  // to set the various controls disable state
  public void setDisable(boolean disable) {
    channelFunctionsTable.setDisable(disable);
    addButton.setDisable(disable);
    editButton.setDisable(disable);
    deleteButton.setDisable(disable);
    clearButton.setDisable(disable);
    searchButton.setDisable(disable);
  }

  public void addListener(QChangeListener<List<SyntheticChannelEntry>> cl) {
    registeredListeners.addListener(cl);
  }

  /**
   * Does nothing before the table exists. Each row becomes an entry with a copied argument list,
   * and the whole list goes to the listeners in one event.
   */
  public void fireSyntheticChannelEntryEvent() {
    if (channelFunctionsTable == null) {
      return;
    }

    List<SyntheticChannelEntry> entries = new ArrayList<>();

    ObservableList<ChannelFunctionsTableRowEntry> tableItems = channelFunctionsTable.getTable().getItems();
    for (ChannelFunctionsTableRowEntry entry : tableItems) {
      String chName = entry.getChannelName();
      String displayGrp = entry.getGroupName();
      String functionName = entry.getFunctionName();
      List<String> arguments = new ArrayList<>(entry.getFunctionArguments());

      SyntheticChannelEntry syntheticChannelEntry = new SyntheticChannelEntry(chName, displayGrp, functionName, arguments);
      entries.add(syntheticChannelEntry);
    }

    registeredListeners.fire(entries);
  }

  /**
   * Disables the controls while running and validates the table's channels only when a stream
   * starts; stopping only re-enables them.
   */
  private void onStreamRunningChange(boolean running) {
    setDisable(running);
    if (running) {
      channelFunctionsTable.validateChannels();
    }
  }

  /**
   * Starts from the device's group map and adds each table row's name under its display group. It
   * reuses an existing group key that matches ignoring case, so a converted group "power" joins
   * "Power". New groups use an unordered set and are appended after the device groups. Each set is
   * then copied into a list in the same key order.
   */
  public Map<String, List<String>> getAllKnownChannels() {

    Map<String, Set<String>> sets = new LinkedHashMap<>(getDeviceGroupChannelMap());

    // add any synthetic channels
    tableChannelNamesAndDisplayGroups().forEach(strings -> {
      String group = SyntheticChannelCommandUtils
          .convertAbbreviatedGroupToDisplayGroup(strings[1]);
      Optional<String> existing = sets.keySet().stream()
          .filter(group::equalsIgnoreCase)
          .findFirst();
      Set<String> set;
      if (!existing.isPresent()) {
        set = sets.computeIfAbsent(group, s -> new HashSet<>());
      } else {
        set = sets.get(existing.get());
      }

      // Element 0 is the channel name and element 1 the abbreviated group; a name already in the
      // group, ignoring case, is not added twice.
      final String name = strings[0];
      if (set.stream().noneMatch(s -> s.equalsIgnoreCase(name))) {
        set.add(name);
      }
    });

    Map<String, List<String>> result = new LinkedHashMap<>();
    sets.forEach((s, strings) -> result.put(s, new ArrayList<>(strings)));

    return result;
  }
}
