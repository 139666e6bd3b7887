package application.chartWindow.tabPanes.controls.recordingconfig;

import java.io.File;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.ConfigManager;

import utils.CommonFiles;

public class ProfileService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProfileService.class);

    private final RecordConfigController controller;

    public ProfileService(RecordConfigController controller) {
        this.controller = controller;
    }

    /**
     * Main public logic for getting profile data from instrument default and custom.
     */
    public ObservableList<ProfileInfo> getProfileData(ProfileType profileType) {
        // BROWSE has no directory to list, so it falls to the default branch, logs an error and
        // yields null.
        switch (profileType) {
            case DEFAULT:
                return getDefaultProfileData();
            case CUSTOM:
                return getCustomProfileData();
            default:
                LOGGER.error("Unable to get profile data!");
        }
        return null;
    }

    /**
     * Main public logic for getting profile directory path based on a {@link ProfileType}.
     */
    public String getProfileDirectoryPath(ProfileType profileType) {
        // BROWSE logs an error and returns null, and callers passing the result to new File would
        // then throw.
        switch (profileType) {
            case DEFAULT:
                return CommonFiles.getProfilesDirectory();
            case CUSTOM:
                return ConfigManager.getInstance().getUserConfigManager().getRecordingProfileDirectoryPath();
            default:
                LOGGER.error("Unable to get profile directory path!");
        }
        return null;
    }

    /**
     * Logic for getting the default profile data from the ProfilesDirectory.
     */
    private ObservableList<ProfileInfo> getDefaultProfileData() {
        String defaultProfileFilePath = CommonFiles.getProfilesDirectory();
        ObservableList<ProfileInfo> defaultProfileInfoList = FXCollections.observableArrayList();

        File profileDir = new File(defaultProfileFilePath);

        // listFiles returns null when the directory is missing or unreadable, so this throws
        // NullPointerException rather than returning an empty list.
        for (File file : Objects.requireNonNull(profileDir.listFiles())) {
            // A substring match, so a name like "x.rcf.bak" is also accepted; the
            // supported-modules text is left empty.
            if (file.getName().contains(".rcf")) {
                defaultProfileInfoList.add(new ProfileInfo(file.getPath(), ""));
            }
        }

        return defaultProfileInfoList;
    }

    /**
     * Logic for getting a custom profile directory.
     */
    private ObservableList<ProfileInfo> getCustomProfileData() {
        String customProfileFilePath = ConfigManager.getInstance().getUserConfigManager().getRecordingProfileDirectoryPath();
        ObservableList<ProfileInfo> customProfileInfoList = FXCollections.observableArrayList();

        // A null custom directory, or a path that is not a readable directory, yields an empty list.
        if (customProfileFilePath != null) {
            File profileDir = new File(customProfileFilePath);
            File[] profileFiles = profileDir.listFiles();

            for (File file : profileFiles != null ? profileFiles : new File[0]) {
                if (file.getName().contains(".rcf")) {
                    customProfileInfoList.add(new ProfileInfo(file.getPath(), ""));
                }
            }
        }

        return customProfileInfoList;
    }


}
