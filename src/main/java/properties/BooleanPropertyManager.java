/*
 * Keeps a group of JavaFX boolean properties, registered under string keys, in step with one
 * central property. Changing the central value or any registered property pushes the new value to
 * all the others. A shared isUpdating flag stops the listeners from re-entering while a change is
 * being spread. The static helpers build lower-case, comma-joined keys from a group name converted
 * by SyntheticChannelCommandUtils and a channel name.
 */
package properties;

import application.chartWindow.tabPanes.controls.synchls.SyntheticChannelCommandUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;

public class BooleanPropertyManager {

    private final BooleanProperty centralProperty = new SimpleBooleanProperty();
    private final Map<String, BooleanProperty> booleanProperties = new HashMap<>();
    private final Map<String, ChangeListener<Boolean>> propertyListeners = new HashMap<>();
    private boolean isUpdating = false;

    public BooleanPropertyManager(String title) {

        // Add a change listener to the central property so that all other properties are synchronized
        centralProperty.addListener((observable, oldValue, newValue) -> {
            if (!isUpdating) {
                isUpdating = true;
                for (BooleanProperty property : booleanProperties.values()) {
                    if (property.get() != newValue) {
                        property.set(newValue);
                    }
                }
                isUpdating = false;
            }
        });

        // Initialize all properties to the central property value, which by default is true
        centralProperty.set(true);
    }

    public void registerProperty(String key, BooleanProperty property, boolean putNew) {
        registerProperty(key, property, putNew, false);
    }

    public void registerProperty(String key, BooleanProperty property, boolean putNew, boolean setCentralProperty) {

        // With a duplicate key and putNew false, the existing property keeps its slot, yet the
        // listener below is still attached to the new property, so its changes still spread.
        if (booleanProperties.containsKey(key)) {
            if (putNew) {
                booleanProperties.put(key, property);
            }
        }
        else {
            booleanProperties.put(key, property);
        }

        // Add a change listener to the individual property to update the central property and all other properties
        ChangeListener<Boolean> listener = (observable, oldValue, newValue) -> {
            if (!isUpdating) {
                isUpdating = true;
                centralProperty.set(newValue);
                for (BooleanProperty prop : booleanProperties.values()) {
                    // Identity comparison skips the property that changed. The central property is
                    // set first while isUpdating is true, so its own listener does not run the
                    // loop again.
                    if (prop != property) {
                        prop.set(newValue);
                    }
                }
                isUpdating = false;
            }
        };
        property.addListener(listener);
        // The listener is recorded for later removal only when this property is the one stored
        // under the key.
        if (booleanProperties.get(key) == property) {
            propertyListeners.put(key, listener);
        }

        // If setCentralProperty is true, initialize the central property to the value of the provided property
        if (setCentralProperty) {
            centralProperty.set(property.get());
        }
    }

    public void unregisterProperty(String key) {
        BooleanProperty property = booleanProperties.remove(key);
        if (property != null) {

            // Unbind the property from the central property
            property.unbindBidirectional(centralProperty);
            ChangeListener<Boolean> listener = propertyListeners.remove(key);
            if (listener != null) {
                property.removeListener(listener);
            }
        }
    }

    public BooleanProperty getCentralProperty() {
        return centralProperty;
    }

    public BooleanProperty getProperty(String key) {
        return booleanProperties.get(key);
    }

    public Collection<BooleanProperty> getAllProperties() {
        return booleanProperties.values();
    }


    public static String generateMapKey(String group, String channel) {
        // Lower-casing both parts means Power and power give the same key.
        return SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(group).toLowerCase() + "," + channel.toLowerCase();
    }
    public static String generateInternalMapKey(String group, String channel, String identifier) {
        return SyntheticChannelCommandUtils.convertAbbreviatedGroupToDisplayGroup(group).toLowerCase() + "," + channel.toLowerCase() + "," + identifier.toLowerCase();
    }

}
