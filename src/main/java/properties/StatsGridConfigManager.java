/*
 * Persists the stats grid settings as one mapped string under the statsGridProperties key of a
 * properties file. load runs the base load, seeds a default entry if the key is absent, and then
 * maps the string back into a StatsGridProperties object. save runs the base save, writes the
 * object back into the key and stores the whole set to the file.
 */
package properties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class StatsGridConfigManager extends AppUserConfigManager {

    private StatsGridProperties statsGridProperties = new StatsGridProperties();

    public StatsGridConfigManager() {
        // With a null file, load still fills defaults but skips mapping, so the object stays the
        // freshly constructed empty instance.
        this(null);
    }

    public StatsGridConfigManager(File statsGridPropertiesFile) {
        super(statsGridPropertiesFile);
    }

    @Override
    public boolean load() {
        boolean loadOK = super.load();

        if (!loadOK) {
            return false;
        }

        // Seeding runs before the read, so the key is present even in a file that never held it.
        StatsGridPropertiesDefaultHandler statsGridPropertiesDefaultHandler = new StatsGridPropertiesDefaultHandler(properties);
        statsGridPropertiesDefaultHandler.initialiseDefaults();

        if (propertiesFile != null) {
            String mapped = properties.getProperty("statsGridProperties");
            statsGridProperties = PropertiesMapper.stringToObject(mapped, StatsGridProperties.class);
        }

        return true;
    }

    @Override
    public boolean save() {
        boolean saveOK = super.save();
        if (!saveOK) {
            return false;
        }
        // The object is mapped only after the base save succeeds, so a base failure leaves the
        // stored string unchanged.
        String mapped = PropertiesMapper.objectToString(statsGridProperties);
        properties.setProperty("statsGridProperties", mapped);

        try (FileWriter writer = new FileWriter(propertiesFile)) {
            properties.store(writer, "QPS Stats Grid Properties File");
        } catch (IOException exception) {
            // A write failure returns false without logging.
            return false;
        }

        return true;
    }

    public StatsGridProperties getStatsGridProperties() {
        return statsGridProperties;
    }

    public void setStatsGridProperties(StatsGridProperties statsGridProperties) {
        this.statsGridProperties = statsGridProperties;
    }

}
