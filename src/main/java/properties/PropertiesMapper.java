/*
 * Converts objects to and from JSON text with Gson, creating a new Gson instance for every call.
 */
package properties;

import com.google.gson.Gson;

public class PropertiesMapper {

    public static <T> String objectToString(T object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }

    public static <T> T stringToObject(String objectString, Class<T> objectClass) {
        Gson gson = new Gson();
        return gson.fromJson(objectString, objectClass);
    }
}
