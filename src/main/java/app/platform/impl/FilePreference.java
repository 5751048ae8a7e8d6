/*
 * Keeps preferences as one org.json object in memory, loaded once through an IDaoFile when the
 * object is built. Getters read that object and return a fixed value or the caller's default when
 * the key is missing. Every setter, remove and clear changes the object and then calls
 * scheduleSave. scheduleSave writes the whole object back from a background thread after a 5 s
 * delay, so several changes in that window share one write.
 */
package app.platform.impl;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPreferenceUtil;
import rogo.iot.module.platform.daofile.IDaoFile;

public class FilePreference implements IoTPreferenceUtil {
    private final String logTag ="MultiOsPref";
    String filePath;
    JSONObject json;
    IDaoFile daoFile;

    public FilePreference(String path, IDaoFile daoFile) {
        this.filePath =path;this. daoFile=daoFile;
// A null or blank read starts an empty store. Content that is not a JSON object makes the
// JSONObject constructor throw.
String jData= daoFile.readFile(path);
        if (jData!=null && !jData.isBlank()){jData=jData.trim();json=new  JSONObject(jData);}else json=new JSONObject();
    }

    @Override
    public Map<String, ?> getAllItems() {
        return Map.of();
    }

    @Override
    public Set<String> getAllKey() {
        return Set.of();
    }

    @Override
    public void clearPref() {
        json.clear();
        scheduleSave();
    }

    @Override
    public void removePropertie(String key) {
     json.remove(key);
        scheduleSave();
    }

    @Override
    public String getString(String key) {
        // Returns null for a missing key. A key that is present is read through org.json's
        // getString.
        if (json.has(key)) return json.getString(key);
        return null;
    }

    @Override
    public String getString(String key, String defaultString) {
        if (json.has(key)) return json.getString(key);
return defaultString;
    }

    @Override
    public void setString(String key, String value) {
// In org.json, putting a null value removes the key instead of storing null.
json.put(key,value);
        scheduleSave();
    }

    @Override
    public int getInt(String key) {
        // A missing key gives -1, which cannot be told apart from a stored -1. A present value
        // that cannot be read as a number makes getInt throw JSONException.
        if (json.has(key)) return json.getInt(key);
        return -1;
    }

    @Override
    public int getInt(String key, int value) {
        if (json.has(key)) return json.getInt(key);
        return value;
    }

    @Override
    public void setInt(String key, int setValue) {
        json.put(key,setValue);
scheduleSave();
    }

    @Override
    public long getLong(String key) {
        if (json.has(key)) return json.getLong(key);
        return -1;
    }

    @Override
    public long getLong(String key, long value) {
        if (json.has(key)) return json.getLong(key);
        return value;
    }

    @Override
    public void setLong(String key, long setValue) {
        json.put(key,setValue);
        scheduleSave();
    }

    @Override
    public float getFloat(String key) {
        if (json.has(key)) return json.getFloat(key);
        return -1;
    }

    @Override
    public float getFloat(String key, float value) {
        if (json.has(key)) return json.getFloat(key);
        return value;
    }

    @Override
    public void setFloat(String key, float setValue) {
        json.put(key,setValue);
        scheduleSave();
    }

    @Override
    public void setStringList(String key, Set<String> data) {

    }

    @Override
    public Set<String> getStringList(String key) {
        return null;
    }

    @Override
    public boolean getBoolean(String key) {
        // A missing key gives false. org.json also accepts the strings "true" and "false" here,
        // ignoring case, and throws JSONException for any other value.
        if (json.has(key)) return json.getBoolean(key);
        return false;
    }

    @Override
    public boolean getBoolean(String key, boolean value) {
        if (json.has(key)) return json.getBoolean(key);
        return value;
    }

    @Override
    public void setBoolean(String key, boolean value) {
        json.put(key,value);
        scheduleSave();
    }

    /**
     * Set to false while a save is pending, so further changes in that window start no second
     * thread.
     */
    volatile boolean flushAllowed = true;

    /**
     * Synchronized so that two callers cannot both see flushAllowed as true and start two save
     * threads. For example, a setString at 0 s and a setInt at 2 s are both written by the one
     * save near 5 s.
     */
    private synchronized void scheduleSave() {
        if (flushAllowed) {
            flushAllowed = false;
            new Thread(() -> {
                try {
                    Thread.sleep(5000);
                    // Reset before the object is serialised, so a change made during the write
                    // schedules a save of its own, and a failed write does not block the next one.
                    flushAllowed = true;
                    // Writes the full JSON text of the object, not only the keys that changed.
                    daoFile.appendLineTextToZero(filePath, json.toString());
                } catch (Exception e) {
                    ILogR.D(logTag, "updateDao", filePath, e.getMessage());
                }
            }).start();
        }
    }
}
