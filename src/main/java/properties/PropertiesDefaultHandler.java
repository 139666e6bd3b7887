/*
 * Wraps a Properties object so subclasses can fill in defaults only for keys that have no value
 * yet.
 */
package properties;

import java.util.Properties;

public class PropertiesDefaultHandler {

    protected final Properties properties;

    public PropertiesDefaultHandler(Properties properties) {
        this.properties = properties;
    }

    public boolean isProperty(String propertyName) {
        return properties.getProperty(propertyName) != null;
    }

}
