/*
 * Preference pane for the application log level, with a button that opens the log directory.
 * Choosing a level applies it at once to the running logger through qpsMainLaunch and saves it to
 * the user config. onShow records the stored level, and onCancel puts it back. Closing needs no
 * validation.
 */
package appPreferences;

import application.Globals;
import application.qpsMainLaunch;
import application.userMessages.UserMessageDialog;

import com.elsano.qc.utils.WebUtilities;
import com.elsano.qc.utils.pairs.OSErrorPair;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;
import properties.UserConfigManager;

import utils.FileUtils;
import utils.javafx.InfoCircle;
import utils.javafx.QTooltip;

public class LoggingPrefs extends PreferencePane {

  private static final Logger                LOGGER       =
      LoggerFactory.getLogger(LoggingPrefs.class);
  private final        ChoiceBox<String>     cbLoggingLevel     = new ChoiceBox<>();
  private final        Button                openLogFileDir     =
      new Button("Open");
  /**
   * Level stored in the user config when the pane was shown. onCancel uses it to restore that
   * level.
   */
  private              Level                 loggingLevel;

  public LoggingPrefs() {
    super("Logging");

    // Log4j orders levels by their integer value, with OFF lowest and ALL highest. The reverse
    // sort therefore lists them from ALL down through TRACE, DEBUG, INFO, WARN, ERROR and FATAL to
    // OFF. Level.values() also includes any custom levels that have been registered by this point.
    Arrays.stream(Level.values()).sorted(Comparator.reverseOrder()).map(Level::name)
        .forEach(s -> cbLoggingLevel.getItems().add(s));
    // Set default selection
    cbLoggingLevel.getSelectionModel().select(Level.INFO.name());
    addComponentRow("Logging Level", cbLoggingLevel);
    addComponentRow("Log Directory", openLogFileDir);

    // Listeners are attached after the initial INFO selection, so building the pane does not
    // change the live log level or the saved setting.
    addListeners();
    addToolTips();

  }


  private void addListeners() {
    ConfigManager.getInstance().getAppConfigManager();
    UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();

    // Every item comes from Level.values(), so Level.getLevel can resolve each listed name.
    cbLoggingLevel.getSelectionModel().selectedItemProperty()
        .addListener((observable, oldValue, newValue) -> {
          // Convert the selected string back to a Level object
          Level level = Level.getLevel(newValue);
          qpsMainLaunch.setCustomLogLevel(level);
          userProperties.setLogLevel(level);
        });

    // Delegates to FileUtils to open the log folder in the system file browser.
    openLogFileDir.setOnAction(event -> FileUtils.openLogDirectoryInExplorer());
  }


  private void showErrorAlert(String userMessage) {
    Alert alert = new Alert(Alert.AlertType.ERROR);
    Stage stage = Globals.primaryStage;
    boolean isShowing = stage.isShowing();
    if (isShowing) {
      alert.initOwner(Globals.primaryStage);
    }
    alert.setTitle("Log Viewer Directory Error");
    alert.setHeaderText("Log Viewer directory");
    alert.setContentText(userMessage);
    alert.show();
  }

  private void addToolTips() {
    cbLoggingLevel.setTooltip(new QTooltip("Logging level"));
  }

  private Node labelInCircleTooltipText() {
    StringBuilder sb = new StringBuilder();
    sb.append("Requirements: OtrosLogViewer");
    sb.append("\n");
    sb.append(
        "Can be installed here: https://github.com/otros-systems/otroslogviewer/releases/tag/v1.4.18");
    sb.append("\n");
    sb.append("Please refer to formal QPS Documentation for further details");
    sb.append("\n");
    String tooltipText = sb.toString();
    InfoCircle labelInCircle = new InfoCircle(tooltipText);
    return labelInCircle.createNode();
  }

  private Hyperlink logViewerLink() {

    Hyperlink logViewerLink = new Hyperlink();
    String urlLinkToQPSReleases =
        "https://github.com/otros-systems/otroslogviewer/releases/tag/v1.4.18";
    logViewerLink.setOnAction(event -> {
      OSErrorPair<Boolean> response = WebUtilities.startBrowser(urlLinkToQPSReleases);
      if (response.isError()) {
        String responseError = response.getQ();

        String header = responseError.substring(0, responseError.indexOf(":")).trim();
        String content = responseError.substring(responseError.indexOf(":") + 1).trim();

        UserMessageDialog.showInfo(header, content);
      }
    });
    ImageView imageView =
        new ImageView(Objects.requireNonNull(getClass().getResource("/application/icons/ic_out_arrow.png"))
            .toExternalForm());
    imageView.setFitWidth(18);
    imageView.setPreserveRatio(true);
    logViewerLink.setGraphic(imageView);

    return logViewerLink;
  }

  @Override
  public void onShow() {
    UserConfigManager userProperties = ConfigManager.getInstance().getUserConfigManager();
    // Reading the level from the config rather than the choice box captures the level in effect
    // before this showing. Setting the value fires the listener, which reapplies that same level.
    Level level = userProperties.getLogLevel();
    cbLoggingLevel.setValue(level.name());
    loggingLevel = level;
  }

  @Override
  public void onCancel() {
    // The stored setting is reset first. Resetting the choice box to the saved name then fires the
    // listener whenever the value differs, and the listener applies the saved level to the logger
    // and stores it again.
    ConfigManager.getInstance().getUserConfigManager().setLogLevel(loggingLevel);
    Level level = Level.getLevel(cbLoggingLevel.getValue());
    qpsMainLaunch.setCustomLogLevel(level);
    cbLoggingLevel.setValue(loggingLevel.name());
  }

  @Override
  public boolean onClose() {
    // Nothing on this pane needs checking, so closing is accepted.
    return true;
  }

  @Override
  public void onDefault() {
  }
}
