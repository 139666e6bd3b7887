/*
 * Seeds a default, empty StatsGridProperties into the given Properties when its key is missing.
 */
package properties;

import java.util.Properties;

public class StatsGridPropertiesDefaultHandler extends PropertiesDefaultHandler {

    public StatsGridPropertiesDefaultHandler(Properties statsGridProperties) {
        super(statsGridProperties);
    }

    public void initialiseDefaults() {
        // An existing value is left untouched, so defaults never overwrite saved settings.
        if (!isProperty("statsGridProperties")) {
            StatsGridProperties statsGridProperties = new StatsGridProperties();
            String mapped = PropertiesMapper.objectToString(statsGridProperties);
            properties.setProperty("statsGridProperties", mapped);
        }
    }
}
