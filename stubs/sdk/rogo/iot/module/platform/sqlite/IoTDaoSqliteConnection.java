// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.sqlite;

import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.dao.DaoData;
import rogo.iot.module.platform.dao.DaoEntityHandler;

/**
 * A database connection whose queries hand back cursors of type T.
 */
public interface IoTDaoSqliteConnection<T> {
    String databaseName();

    void connectDb(SuccessStatus status);

    void execSQL(String sql);

    long insert(String table, DaoEntityHandler handler, Object item);

    int update(String table, String preSqlUpdate, Object item, DaoData primaryKeyDataType, String preSqlDelete, String[] preValueDelete, DaoEntityHandler handler);

    boolean isTableExist(String tableName);

    int delete(String table, String preSqlDelete, String[] preValueDelete);

    T rawQuery(String sql);

    T query(String table, String[] colsToReturn, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy);
}
