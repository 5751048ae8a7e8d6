/*
 * Turns rows of a JDBC ResultSet into entity objects for the DAO base class. Each reader advances
 * the cursor itself, creates an instance through the class's no-argument constructor, and fills
 * each given field from the column the handler maps it to, decoded by that column's DaoData type.
 * The single-item readers take only the first row; both kinds close the result set's statement
 * after reading, so each call needs a fresh result, such as one from SqliteAppConnection.rawQuery.
 * Array columns are parsed back from the Arrays.toString text that SqliteAppConnection.insert
 * writes.
 */
package app.platform.impl;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.platform.dao.DaoData;
import rogo.iot.module.platform.dao.DaoEntityHandler;
import rogo.iot.module.platform.sqlite.IoTDaoSqliteHandler;

public abstract class SqliteAppHandler extends IoTDaoSqliteHandler<ResultSet> {

    private final String TAG = "ZDaoSqliteAppHandler";

    public SqliteAppHandler(SqliteAppConnection connection) {
        super(connection, null);
    }

    /**
     * A field with no mapped column keeps its default value. Because the catch is per field, a
     * failure on one field is logged and the remaining fields still load.
     */
    private <E> void loadDataToItem(ResultSet rs, Field field, E item, DaoEntityHandler handler) {
        String col = handler.getColumn(field.getName());
        if (col == null) {
            ILogR.D(TAG, "getItemFromCursor2 column null", field.getName());
            return;
        }
        field.setAccessible(true);
        DaoData dataType = handler.getDataType(col);
        try {
            switch (dataType) {
                case INT: {
                    int value = rs.getInt(col);
                    field.set(item, value);
                    break;
                }
                case LONG: {
                    long value = rs.getLong(col);
                    field.set(item, value);
                    break;
                }
                case BOOLEAN: {
                    int value = rs.getInt(col);
                    // Any value other than 1 reads as false, including 0 and SQL NULL, which
                    // JDBC's getInt returns as 0.
                    field.set(item, (value == 1));
                    break;
                }
                case STRING: {
                    String value = rs.getString(col);
                    // SQL NULL and the literal text "null" both leave the field at its default.
                    if (value != null && !value.equals("null")) {
                        DaoColumnConverter convert = handler.getConverter(col);
                        if (convert != null) {
                            field.set(item, convert.fromStringToOBj(value));
                        } else {
                            field.set(item, value);
                        }
                    }
                    break;
                }
                case INTARRAY: {
                    String value = rs.getString(col);
                    if (value != null && !value.equals("null")) {
                        field.set(item, convertToIntArray(value));
                    }
                    break;
                }
                case STRINGARRAY: {
                    String value = rs.getString(col);
                    if (value != null && !value.equals("null")) {
                        field.set(item, convertToStringArray(value));
                    }
                    break;
                }
                case BYTEARRAY: {
                    String value = rs.getString(col);
                    if (value != null && !value.equals("null")) {
                        field.set(item, convertToByteArray(value));
                    }
                    break;
                }
            }
        } catch (Exception e) {
            ILogR.D(TAG, "loadDataToItem:error", e.getMessage());
        }
    }

    private <E> E getItemFromCursorInternal(ResultSet rs, Class<E> clazz, Field[] fields, DaoEntityHandler handler) {
        E item;
        try {
            // Needs an accessible no-argument constructor; if creation fails, null is returned and
            // the list readers skip the row.
            item = clazz.newInstance();
            for (Field field : fields) {
                loadDataToItem(rs, field, item, handler);
            }
            return item;
        } catch (Exception e) {
            ILogR.E(TAG, "getItemByCursorException", e.getMessage());
        }
        return null;
    }

    /**
     * Same as the array overload above, but takes the fields as a collection.
     */
    private <E> E getItemFromCursorInternal(ResultSet rs, Class<E> clazz, Collection<Field> fields, DaoEntityHandler handler) {
        E item;
        try {
            item = clazz.newInstance();
            for (Field field : fields) {
                loadDataToItem(rs, field, item, handler);
            }
            return item;
        } catch (Exception e) {
            ILogR.E(TAG, "getItemByCursorException", e.getMessage());
        }
        return null;
    }

    @Override
    protected <E> E getItemFromCursor(ResultSet rs, Class<E> clazz, Field[] fields, DaoEntityHandler handler) {
        try {
            // An empty result gives null; when rows exist, only the first is read, and the rest
            // are dropped when the statement is closed.
            if (!rs.next()) {
                rs.getStatement().close();
                return null;
            }
            E item = getItemFromCursorInternal(rs, clazz, fields, handler);
            rs.getStatement().close();
            return item;
        } catch (Exception e) {
            ILogR.E(TAG, "getItemByCursorException", e.getMessage());
        }
        return null;
    }

    @Override
    protected <E> E getItemFromCursor(ResultSet rs, Class<E> clazz, Collection<Field> fields, DaoEntityHandler handler) {
        try {
            if (!rs.next()) {
                rs.getStatement().close();
                return null;
            }
            E item = getItemFromCursorInternal(rs, clazz, fields, handler);
            rs.getStatement().close();
            return item;
        } catch (Exception e) {
            ILogR.E(TAG, "getItemByCursorException", e.getMessage());
        }
        return null;
    }

    @Override
    protected <E> Collection<E> getListItemFromCursor(ResultSet rs, Class<E> clazz, Field[] fields, DaoEntityHandler handler) {
        // A null handler gives an empty list without reading the result set or closing its
        // statement.
        if (handler != null) {
            E item;
            ArrayList<E> collection = new ArrayList<>();
            try {
                while (rs.next()) {
                    item = getItemFromCursorInternal(rs, clazz, fields, handler);
                    // Rows whose item could not be created are left out of the list.
                    if (item != null) {
                        collection.add(item);
                    }
                }
                // If reading throws partway, the items gathered so far are returned and the
                // statement is not closed.
                rs.getStatement().close();
            } catch (Exception e) {
                ILogR.D(TAG, "getListItemFromCursor1:Exception", e.getMessage());
            }
            return collection;
        }
        return new ArrayList<>();
    }

    @Override
    protected <E> Collection<E> getListItemFromCursor(ResultSet rs, Class<E> clazz, Collection<Field> fields, DaoEntityHandler handler) {
        if (handler != null) {
            E item;
            ArrayList<E> collection = new ArrayList<>();
            try {
                while (rs.next()) {
                    item = getItemFromCursorInternal(rs, clazz, fields, handler);
                    if (item != null) {
                        collection.add(item);
                    }
                }
                rs.getStatement().close();
            } catch (Exception e) {
                ILogR.D(TAG, "getListItemFromCursor2:Exception", e.getMessage());
            }
            return collection;
        }
        return new ArrayList<>();
    }

    /**
     * Example: "[1, 2, 3]" loses its brackets to give "1, 2, 3", is split on commas and trimmed to
     * {1, 2, 3}; "[]" gives null rather than an empty array, and a non-number throws, which
     * loadDataToItem logs.
     */
    private int[] convertToIntArray(String value) {
        if (value == null || value.length() == 0) {
            return null;
        }
        String mValue = value.replaceAll("\\[", "").replaceAll("]", "").trim();
        if (mValue.length() == 0) {
            return null;
        }
        String[] items = mValue.split(",");
        int[] result = new int[items.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.valueOf(items[i].trim());
        }
        return result;
    }

    /**
     * Elements are split on the ", " that Arrays.toString puts between them: "[a, b]" gives {"a",
     * "b"}. An element that itself holds ", " comes back as two.
     */
    private String[] convertToStringArray(String value) {
        if (value == null || value.length() == 0) {
            return null;
        }
        // Brackets are removed anywhere in the text, so "[a[1], b]" becomes "a1, b", and "[]"
        // gives null.
        String mValue = value.replaceAll("\\[", "").replaceAll("]", "").trim();
        if (mValue.length() == 0) {
            return null;
        }
        return mValue.split(", ");
    }

    /**
     * Parses the same way as the int version: "[-1, 16]" gives {-1, 16}, and a value outside -128
     * to 127 throws NumberFormatException.
     */
    private byte[] convertToByteArray(String value) {
        if (value == null || value.length() == 0) {
            return null;
        }
        String mValue = value.replaceAll("\\[", "").replaceAll("]", "").trim();
        if (mValue.length() == 0) {
            return null;
        }
        String[] items = mValue.split(",");
        byte[] result = new byte[items.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = Byte.valueOf(items[i].trim());
        }
        return result;
    }

}
