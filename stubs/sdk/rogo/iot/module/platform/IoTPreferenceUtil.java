// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform;

import java.util.Map;
import java.util.Set;

public interface IoTPreferenceUtil {
    Map<String, ?> getAllItems();

    Set<String> getAllKey();

    void clearPref();

    void removePropertie(String key);

    String getString(String key);

    String getString(String key, String defaultString);

    void setString(String key, String value);

    int getInt(String key);

    int getInt(String key, int defaultValue);

    void setInt(String key, int value);

    long getLong(String key);

    long getLong(String key, long defaultValue);

    void setLong(String key, long value);

    float getFloat(String key);

    float getFloat(String key, float defaultValue);

    void setFloat(String key, float value);

    void setStringList(String key, Set<String> data);

    Set<String> getStringList(String key);

    boolean getBoolean(String key);

    boolean getBoolean(String key, boolean defaultValue);

    void setBoolean(String key, boolean value);
}
