/*
 * Pairs a profile file's path with JavaFX string properties for its file name and supported
 * modules. The name is derived once from the path when the object is built and never refreshed.
 * The path itself is a plain final string with no property.
 */
package application.chartWindow.tabPanes.controls.recordingconfig;

import java.io.File;

import javafx.beans.property.SimpleStringProperty;

/*
 * Data structure for configuration information loaded from a file.
 */
public class ProfileInfo {
    private final String filePath;
    private final SimpleStringProperty fileName;
    private final SimpleStringProperty supportedModules;

    public ProfileInfo(String filePath, String supportedModules) {
        this.filePath = filePath;
        // extractFileName reads filePath, so filePath must be assigned first. For example, a path
        // ending in "profiles/a.rcf" gives "a.rcf".
        this.fileName = new SimpleStringProperty(extractFileName());
        this.supportedModules = new SimpleStringProperty(supportedModules);
    }

    private String extractFileName() {
        File file = new File(filePath);

        return file.getName();
    }

    public SimpleStringProperty supportedModulesProperty() {
        return supportedModules;
    }

    public String getSupportedModules() {
        return supportedModules.get();
    }

    public String getFileName() {
        return fileName.get();
    }

    public SimpleStringProperty fileNameProperty() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }
}
