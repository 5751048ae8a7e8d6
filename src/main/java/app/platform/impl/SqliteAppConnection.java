/*
 * Gives the DAO layer JDBC access to one SQLite file named after the database. connectDb builds
 * the JDBC URL, checks that the file opens, then closes the connection; each later method reopens
 * it from jdbcUrl when it finds it closed, so connectDb must run first to set both. insert binds
 * an entity's fields by reflection into the handler's prepared insert, and rawQuery returns an
 * open ResultSet whose statement the reader has to close. Most failures are logged and turned into
 * a null, false or 0 result rather than thrown.
 */
package app.platform.impl;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.platform.dao.DaoData;
import rogo.iot.module.platform.dao.DaoEntityHandler;
import rogo.iot.module.platform.sqlite.IoTDaoSqliteConnection;
import rogo.iot.module.platformmultios.MultiOsIoTPlatform;

public class SqliteAppConnection implements IoTDaoSqliteConnection<ResultSet> {
    private final String tag = "ZDaoSqliteAppConnection";
    private String dbName;
    private int version;
    private String jdbcUrl;
    /**
     * One connection is shared by all methods and replaced whenever it is found closed.
     */
    private Connection connection;

    public SqliteAppConnection(String dbName, int version) {
        this.dbName = dbName;
        this.version = version;
    }

    @Override
    public String databaseName() {
        return dbName;
    }

    @Override
    public void connectDb(SuccessStatus status) {
        try {
            ILogR.D(tag, "Connection to SQLite : " + dbName + ".db");
            String workingDir;
            // pathApp wins; otherwise the resources directory property is used, and an unset value
            // or a path under build/compose/tmp falls back to "", the process's current directory.
            if (MultiOsIoTPlatform.pathApp != null) {
                workingDir = MultiOsIoTPlatform.pathApp;
            } else {
                workingDir = System.getProperty("compose.application.resources.dir");
                if (workingDir == null || workingDir.contains("build/compose/tmp")) {
                    workingDir = "";
                }
            }
            // No separator is added: pathApp "/data/app/" and dbName "iot" give
            // "jdbc:sqlite:/data/app/iot.db", so a directory must end with one.
            this.jdbcUrl = "jdbc:sqlite:" + workingDir + dbName + ".db";
            connection = DriverManager.getConnection(jdbcUrl);

            // Counting the tables forces the file to open; the count is only logged, and success
            // is reported whenever this runs without an SQLException.
            ResultSet rsChk = connection.createStatement().executeQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table'");
            ILogR.D(tag, "Connection to SQLite has been established " + rsChk.getInt(1));
            status.onStatus(true);
        } catch (SQLException e) {
            System.out.println(e.getMessage());
            ILogR.D(tag, "connect db error 1", e.getMessage());
            status.onStatus(false);
        } finally {
            try {
                // The connection is closed on both paths, so every later method finds it closed
                // and reopens it from jdbcUrl.
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException ex) {
                ILogR.D(tag, "connect db error 2", ex.getMessage());
            }
        }
    }

    @Override
    public void execSQL(String sql) {
        ILogR.D(tag, "execSQL", sql);
        try {
            // Reopens the shared connection if connectDb or an earlier caller closed it.
            if (connection.isClosed()) {
                connection = DriverManager.getConnection(jdbcUrl);
            }
            // The statement is closed by try-with-resources; a failing statement is logged with
            // its SQL and not thrown.
            try (Statement stmt = connection.createStatement()) {
                stmt.execute(sql);
            }
        } catch (Exception e) {
            ILogR.E(tag, "execSQL", sql, e.getMessage());
        }
    }

    public ResultSet runQuery(String table, String[] colsToReturn,
                                             String whereClause, String[] whereArgs,
                                             String groupBy, String having,
                                             String orderBy) {
        ILogR.D(tag, "query", table);
        try {
            if (connection.isClosed()) {
                connection = DriverManager.getConnection(jdbcUrl);
            }
            connection.createStatement();
        } catch (Exception e) {
            ILogR.E(tag, "query", table, e.getMessage());
        }
        return null;
    }

    /**
     * The statement is left open because closing it would close the returned ResultSet;
     * SqliteAppHandler closes it through rs.getStatement() after reading.
     */
    public ResultSet executeRawQuery(String sql) {
        ILogR.D(tag, "rawQuery", sql);
        try {
            if (connection.isClosed()) {
                connection = DriverManager.getConnection(jdbcUrl);
            }
            Statement statement = connection.createStatement();
            return statement.executeQuery(sql);
        } catch (Exception e) {
            ILogR.E(tag, "rawQuery", sql, e.getMessage());
            // Returns null on any failure, including a null connection before connectDb.
            return null;
        }

    }

    @Override
    public long insert(String table, DaoEntityHandler handler, Object item) {
        ILogR.D(tag, "insert", table);
        try {
            if (connection.isClosed()) {
                connection = DriverManager.getConnection(jdbcUrl);
            }
            // The insert is committed explicitly at the end. An exception before commit only logs
            // it. Auto-commit is turned back on in every case, so later writes through execSQL are
            // committed.
            connection.setAutoCommit(false);

            // JDBC parameters start at 1, and they are bound in the iteration order of
            // getMapFields, so that order must match the column order in getPreSqlInsert.
            int idx = 1;
            String sql = handler.getPreSqlInsert();
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            Iterator itrColumn = handler.getMapFields().entrySet().iterator();
            while (itrColumn.hasNext()) {
                Map.Entry pair = (Map.Entry) itrColumn.next();
                Field field = (Field) pair.getValue();
                String col = (String) pair.getKey();
                DaoData dataType = handler.getDataType(col);
                // Lets private entity fields be read by reflection.
                field.setAccessible(true);
                Object value = field.get(item);
                switch (dataType) {
                    case INT:
                    case LONG:
                        if (dataType == DaoData.LONG) {
                            // The casts require a Long value for LONG and an Integer for INT; any
                            // other type throws, and the insert stops with only a log entry.
                            preparedStatement.setLong(idx, (long) value);
                        } else {
                            preparedStatement.setInt(idx, (int) value);
                        }
                        break;


                    case BOOLEAN:
                        // Booleans are stored as 1 or 0; SqliteAppHandler reads back only 1 as
                        // true.
                        preparedStatement.setInt(idx, (boolean) value ? 1 : 0);
                        break;

                    case STRING:
                        // Primary key strings are bound as they are, without a converter, while
                        // other string columns pass through the column's converter when one is
                        // set.
                        if (handler.isPrimaryKey(col)) {
                            preparedStatement.setString(idx, (String) value);
                        } else {
                            DaoColumnConverter convert = handler.getConverter(col);
                            if (convert != null) {
                                preparedStatement.setString(idx, convert.fromObjToString(value));
                            } else {
                                preparedStatement.setString(idx, (String) value);
                            }
                        }
                        break;
                    case INTARRAY:
                        // Arrays are stored as Arrays.toString text: {1, 2} becomes "[1, 2]", and
                        // a null array becomes "null", which the reader skips.
                        preparedStatement.setString(idx, Arrays.toString((int[]) value));
                        break;

                    case STRINGARRAY:
                        preparedStatement.setString(idx, Arrays.toString((String[]) value));
                        break;

                    case BYTEARRAY:
                        preparedStatement.setString(idx, Arrays.toString((byte[]) value));
                        break;
                }
                idx += 1;
            }

            // The row becomes visible only after the commit below, because auto-commit was turned
            // off above.
            preparedStatement.executeUpdate();
            preparedStatement.close();
            connection.commit();
            return 0;
        } catch (Exception e) {
            ILogR.D(tag, "insert error", e.getMessage());
        } finally {
            try {
                connection.setAutoCommit(true);
            } catch (Exception e) {
                ILogR.D(tag, "insert error", e.getMessage());
            }
        }
        return 0;
    }

    @Override
    public int update(String table, String preSqlUpdate, Object item, DaoData primaryKeyDataType, String preSqlDelete, String[] preValueDelete, DaoEntityHandler handler) {
        return 0;
    }

    @Override
    public boolean isTableExist(String tableName) {
        try {
            if (connection.isClosed()) {
                connection = DriverManager.getConnection(jdbcUrl);
            }
            PreparedStatement statement = connection.prepareStatement(
                    "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?");
            statement.setString(1, tableName);
            ResultSet rsChk = statement.executeQuery();
            boolean exists = rsChk.getInt(1) > 0;
            statement.close();
            return exists;
        } catch (SQLException e) {
            ILogR.E(tag, "isTableExist error", e.getMessage());
        }

        return false;
    }

    @Override
    public int delete(String table, String preSqlDelete, String[] preValueDelete) {
        ILogR.D(tag, "delete", table);
        return 0;
    }

    @Override
    public ResultSet rawQuery(String sql) {
        // Returns the open ResultSet from executeRawQuery, or null on failure.
        return executeRawQuery(sql);
    }

    @Override
    public ResultSet query(String table, String[] colsToReturn, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy) {
        // Passes every argument through unchanged to runQuery.
        return runQuery(table, colsToReturn, whereClause, whereArgs, groupBy, having, orderBy);
    }
}
