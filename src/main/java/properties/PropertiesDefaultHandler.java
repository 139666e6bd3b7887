package properties;

import java.util.Properties;

public class PropertiesDefaultHandler {

    protected final Properties properties;

    public PropertiesDefaultHandler(Properties properties) {
        this.properties = properties;
    }

    public boolean isProperty(String propertyName) {
        boolean isProperty;
        // A key set to an empty string still counts as present.
        isProperty = (properties.getProperty(propertyName) != null);
        return isProperty;
    }

}
