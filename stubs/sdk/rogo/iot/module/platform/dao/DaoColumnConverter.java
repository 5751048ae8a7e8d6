// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.dao;

/**
 * Stores a field of a type of the app's own as text.
 */
public interface DaoColumnConverter {
    String fromObjToString(Object value);

    Object fromStringToOBj(String value);
}
