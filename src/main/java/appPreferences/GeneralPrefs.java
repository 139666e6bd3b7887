/*
 * Preference pane for chart time display and recording settings: x-axis units or HH:MM:SS display,
 * a local-time-of-day toggle, the recording directory and what happens to recordings when the
 * application closes. Each control writes to the user or app config as soon as it changes. onShow
 * therefore snapshots the current values into fields, and onCancel restores them. onClose passes
 * the typed recording directory to the shared validator. The live recording directory is switched
 * only when no stream has started.
 */
package appPreferences;

import application.RecordingDirControl;

import com.elsano.qc.utils.TimeUnit;

import java.util.Map;

import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

import properties.AppConfigManager;
import properties.ConfigManager;
import properties.EndRecordingAction;
import properties.UserConfigManager;

import utils.CommonFiles;
import utils.javafx.QTooltip;

public class GeneralPrefs extends PreferencePane {
  private final ChoiceBox<String>            cbTimeUnits              = new ChoiceBox<>();
  private final CheckBox                     cbHostTime               = new CheckBox();
  private final RadioButton                  rbRecordingDelete        = new RadioButton(
      "Recordings in this directory will be deleted automatically when QPS closes");
  private final RadioButton                  rbRecordingPreserve      = new RadioButton(
      "Recordings in this directory will be preserved when QPS closes");
  private final RadioButton
                                             rbRecordingPromptUser    =
      new RadioButton("Display these options at the end of each recording");
  private final TextField                    tfRecordingDirectory     = new TextField();
  /**
   * Values saved in onShow and written back by onCancel.
   */
  private       TimeUnit.TimeUnits           save_xAxisTimeUnits;
  private       boolean                      save_DisplayAsHHMMSS;
  /**
   * Also read in the constructor to set the checkbox's initial state.
   */
  private       boolean                      displayHostTime;
  private       EndRecordingAction           endRecordingAction;
  private       String                       userRecDir;
  private final AppConfigManager             appProperties            =
      ConfigManager.getInstance().getAppConfigManager();
  private final UserConfigManager            userProperties         =
      ConfigManager.getInstance().getUserConfigManager();

  public GeneralPrefs() {
    super("General");

    // X Axis
    addTitleRow("X Axis Display", false);
    // Four unit labels plus an extra "hms" entry, which is not a unit but turns on the HH:MM:SS
    // display.
    cbTimeUnits.setItems(
        FXCollections.observableArrayList(TimeUnit.TimeUnits.NANOSECONDS.getUnit(),
            TimeUnit.TimeUnits.MICROSECONDS.getUnit(),
            TimeUnit.TimeUnits.MILLISECONDS.getUnit(),
            TimeUnit.TimeUnits.SECONDS.getUnit(), "hms"));
    cbTimeUnits.getSelectionModel().selectedItemProperty()
        .addListener((observable, oldValue, newValue) -> {
          // Choosing "hms" only sets the HH:MM:SS flag and leaves the stored unit unchanged. Any
          // other choice clears the flag and stores the unit parsed from its label. For example,
          // the milliseconds label sets the flag to false and stores MILLISECONDS.
          if ("hms".equals(newValue)) {
            userProperties.setXAxisDisplayAsHHMMSS(true);
          } else {
            userProperties.setXAxisDisplayAsHHMMSS(false);
            userProperties.setXAxisTimeUnits(TimeUnit.TimeUnits.makeTimeUnits(newValue));
          }
        });
    addComponentRow("Time Units", cbTimeUnits);

    // Host System Time
    displayHostTime = userProperties.getDisplayHostTime();
    cbHostTime.setSelected(displayHostTime);
    // Each toggle is written to the user config immediately, and onCancel restores the value saved
    // in onShow.
    cbHostTime.selectedProperty()
        .addListener((observable, oldValue, newValue) -> userProperties.setDisplayHostTime(newValue));
    addComponentRow("Display local time of day in charts", cbHostTime);

    // Tooltips
    cbTimeUnits.setTooltip(new QTooltip("Time units"));
    cbHostTime.setTooltip(
        new QTooltip("Add time of day to charts in addition to the elapsed time. The time is in " +
                     "the local time zone."));

    // Recording Directory
    addTitleRow("Recording", true);

    Button btnRecordingDirectoryBrowse = new Button("...");
    // The callback given to the shared chooser helper sets both the next recording root path and
    // the stored preference to the picked folder.
    setupDirectoryChooser("Recording Directory", tfRecordingDirectory, btnRecordingDirectoryBrowse,
        this::getDefaultRecordingPath, path -> {
          userProperties.setNextRecordingRootPath(path);
          userProperties.setRecordingDirectoryPreference(path);
        });
    btnRecordingDirectoryBrowse.setTooltip(new QTooltip("Select the recording directory"));

    ToggleGroup endRecordingActionGroup = new ToggleGroup();
    rbRecordingDelete.setToggleGroup(endRecordingActionGroup);
    rbRecordingPreserve.setToggleGroup(endRecordingActionGroup);
    rbRecordingPromptUser.setToggleGroup(endRecordingActionGroup);
    // Maps each radio button to its action so one group listener can translate the selected
    // toggle. A null toggle, meaning nothing is selected, is ignored and the stored action is left
    // alone.
    Map<Toggle, EndRecordingAction> actionMap =
        Map.of(rbRecordingDelete, EndRecordingAction.DELETE, rbRecordingPreserve,
            EndRecordingAction.PRESERVE, rbRecordingPromptUser, EndRecordingAction.PROMPT);
    endRecordingActionGroup.selectedToggleProperty()
        .addListener((observable, oldToggle, newToggle) -> {
          if (newToggle != null) {
            appProperties.setEndRecordingAction(actionMap.get(newToggle));
          }
        });
    rbRecordingDelete.setTooltip(new QTooltip("Recording deleted on application close"));
    rbRecordingPreserve.setTooltip(new QTooltip("Recording saved on application close"));
    rbRecordingPromptUser.setTooltip(
        new QTooltip("Prompted to delete or save a recording at the end of a recording"));

    addSpanningComponentRow(rbRecordingDelete);
    addSpanningComponentRow(rbRecordingPreserve);
    addSpanningComponentRow(rbRecordingPromptUser);
  }

  /**
   * Start folder for the chooser: the saved preference, or the CommonFiles default recording path
   * when the preference is null or blank.
   */
  private String getDefaultRecordingPath() {
    String path = userProperties.getRecordingDirectoryPreference();
    if (path == null || path.isBlank()) {
      path = CommonFiles.getDefaultRecordingPath().toString();
    }
    return path;
  }

  @Override
  public void onShow() {
    // When the HH:MM:SS flag is set, the choice box shows "hms" whatever the saved unit is;
    // otherwise it shows the saved unit's label. Setting the value fires the selection listener,
    // which writes the same values back.
    save_xAxisTimeUnits = userProperties.getXAxisTimeUnits();
    save_DisplayAsHHMMSS = userProperties.getXAxisDisplayAsHHMMSS();
    if (save_DisplayAsHHMMSS) {
      userProperties.setXAxisDisplayAsHHMMSS(true);
      cbTimeUnits.setValue("hms");
    } else {
      cbTimeUnits.setValue(save_xAxisTimeUnits.getUnit());
    }

    displayHostTime = userProperties.getDisplayHostTime();
    cbHostTime.setSelected(displayHostTime);

    endRecordingAction = appProperties.getEndRecordingAction();
    // Selecting the radio fires the group listener, which stores the same action again.
    setEndRecordingActionRadio(endRecordingAction);

    userRecDir = userProperties.getRecordingDirectoryPreference();
    tfRecordingDirectory.setText(userRecDir);
  }

  @Override
  public void onCancel() {
    // The HH:MM:SS flag is restored along with the time unit, so a cancelled switch to or from
    // "hms" is undone.
    userProperties.setXAxisTimeUnits(save_xAxisTimeUnits);
    userProperties.setXAxisDisplayAsHHMMSS(save_DisplayAsHHMMSS);
    userProperties.setDisplayHostTime(displayHostTime);

    appProperties.setEndRecordingAction(endRecordingAction);
    setEndRecordingActionRadio(endRecordingAction);

    // Both the next root path and the preference go back to the value captured in onShow, which
    // undoes any browse pick made during this showing.
    userProperties.setNextRecordingRootPath(userRecDir);
    userProperties.setRecordingDirectoryPreference(userRecDir);
    tfRecordingDirectory.setText(userRecDir);
  }

  @Override
  public boolean onClose() {
    // The shared validator receives the raw field text. The callback stores the path, and changes
    // the active recording directory only when no stream has started.
    return validateAndSaveDirectory("Recording Directory", tfRecordingDirectory.getText(), path -> {
      userProperties.setRecordingDirectoryPreference(path);
      userProperties.setNextRecordingRootPath(path);
      userProperties.setRecordingDirectoryPreference(path);
      if (!RecordingDirControl.getInstance().isStreamStarted()) {
        RecordingDirControl.getInstance().setRecordingDir(path);
      }
    });
  }

  @Override
  public void onDefault() {
    // Selecting "hms" turns on the HH:MM:SS display through the selection listener. No other
    // setting on this pane is reset.
    cbTimeUnits.getSelectionModel().select("hms");
  }

  private void setEndRecordingActionRadio(EndRecordingAction action) {
    // A null action leaves the radio buttons as they are.
    if (action == null) {
      return;
    }
    switch (action) {
      case DELETE -> rbRecordingDelete.setSelected(true);
      case PRESERVE -> rbRecordingPreserve.setSelected(true);
      case PROMPT -> rbRecordingPromptUser.setSelected(true);
    }
  }

}
