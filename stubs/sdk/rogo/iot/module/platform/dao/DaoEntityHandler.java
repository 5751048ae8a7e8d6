// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.dao;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Maps one entity class to a table: a column per field, named as the field, the first declared
 * field being the primary key.
 */
public class DaoEntityHandler {

    public interface DaoEntityHandlerCallback {
        DaoColumnConverter getConverter(Class type);
    }

    private final String tableName;
    private final LinkedHashMap<String, Field> mapFields = new LinkedHashMap<>();
    private final String primaryKey;
    private final DaoEntityHandlerCallback callback;

    public DaoEntityHandler(Class clazz, DaoEntityHandlerCallback callback) {
        this.tableName = clazz.getSimpleName();
        this.callback = callback;
        for (Field field : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                mapFields.put(field.getName(), field);
            }
        }
        this.primaryKey = mapFields.keySet().iterator().next();
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Column to field, in the order of the placeholders of getPreSqlInsert.
     */
    public Map<String, Field> getMapFields() {
        return Collections.unmodifiableMap(mapFields);
    }

    public String getColumn(String fieldName) {
        return mapFields.containsKey(fieldName) ? fieldName : null;
    }

    public boolean isPrimaryKey(String column) {
        return primaryKey.equals(column);
    }

    public DaoData getDataType(String column) {
        Class<?> type = mapFields.get(column).getType();
        if (type == int.class) return DaoData.INT;
        if (type == long.class) return DaoData.LONG;
        if (type == boolean.class) return DaoData.BOOLEAN;
        if (type == int[].class) return DaoData.INTARRAY;
        if (type == String[].class) return DaoData.STRINGARRAY;
        if (type == byte[].class) return DaoData.BYTEARRAY;
        return DaoData.STRING;
    }

    /**
     * The callback's converter for a STRING column whose field is not a String, else null.
     */
    public DaoColumnConverter getConverter(String column) {
        Class<?> type = mapFields.get(column).getType();
        if (type == String.class || getDataType(column) != DaoData.STRING) return null;
        return callback.getConverter(type);
    }

    public String getPreSqlInsert() {
        return "INSERT INTO " + tableName + " (" + String.join(", ", mapFields.keySet()) + ") VALUES ("
                + mapFields.keySet().stream().map(c -> "?").collect(Collectors.joining(", ")) + ")";
    }

    public String getSqlCreateTable() {
        return "CREATE TABLE " + tableName + " (" + mapFields.keySet().stream()
                .map(c -> c + (sqlInteger(getDataType(c)) ? " INTEGER" : " TEXT") + (isPrimaryKey(c) ? " PRIMARY KEY" : ""))
                .collect(Collectors.joining(", ")) + ")";
    }

    private static boolean sqlInteger(DaoData type) {
        return type == DaoData.INT || type == DaoData.LONG || type == DaoData.BOOLEAN;
    }
}
