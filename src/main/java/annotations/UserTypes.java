package annotations;

import jakarta.xml.bind.annotation.XmlElement;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

/**
 * Map of custom marker type names to their color settings; the key is the type name, matched
 * exactly.
 */
public class UserTypes {

    private ObservableMap<String,UserTypeObject> UserTypeObjects = FXCollections.observableHashMap();

    public UserTypes() {}

    public ObservableMap<String, UserTypeObject> getUserTypeObjects() {return UserTypeObjects;}

    /**
     * The annotation sits on the setter, so XML binding replaces the whole map rather than filling
     * the existing one.
     */
    @XmlElement(name="userTypeObjects")
    public void setUserTypeObjects(ObservableMap<String, UserTypeObject> userTypeObjects) {
        UserTypeObjects = userTypeObjects;
    }

    /**
     * Gets a type by name. Null if not found.
     *
     * @param userType The name of the type
     * @return The type, if found, else null
     */
    public UserTypeObject getSpecificType(String userType) {
        if(getUserTypeObjects().containsKey(userType)) {
            return getUserTypeObjects().get(userType);
        } else {
            return null;
        }
    }

    /**
     * put replaces any type already stored under the same name; callers check name uniqueness
     * first.
     */
    public void addNewUserType(String userTypeName, UserTypeObject uto) {
        UserTypeObjects.put(userTypeName, uto);
    }

    public void removeUserType(String type) {UserTypeObjects.remove(type);}
}
