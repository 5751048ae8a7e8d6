// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.sqlite;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.platform.dao.DaoEntityHandler;
import rogo.iot.module.platform.dao.IDao;

/**
 * The DAO over a connection: a table per entity class, rows read back by the subclass's cursor
 * readers.
 */
public abstract class IoTDaoSqliteHandler<T> implements IDao, DaoEntityHandler.DaoEntityHandlerCallback {
    private final IoTDaoSqliteConnection<T> connection;
    private final HashMap<Class, DaoEntityHandler> handlers = new HashMap<>();

    public IoTDaoSqliteHandler(IoTDaoSqliteConnection<T> connection, HashMap<String, Integer> migrateRenameStru) {
        this.connection = connection;
    }

    protected abstract Class[] classEntities();

    protected abstract <E> E getItemFromCursor(T cursor, Class<E> clazz, Field[] fields, DaoEntityHandler handler);

    protected abstract <E> E getItemFromCursor(T cursor, Class<E> clazz, Collection<Field> fields, DaoEntityHandler handler);

    protected abstract <E> Collection<E> getListItemFromCursor(T cursor, Class<E> clazz, Field[] fields, DaoEntityHandler handler);

    protected abstract <E> Collection<E> getListItemFromCursor(T cursor, Class<E> clazz, Collection<Field> fields, DaoEntityHandler handler);

    @Override
    public boolean open() {
        boolean[] connected = {false};
        connection.connectDb(status -> connected[0] = status);
        if (connected[0]) {
            for (Class clazz : classEntities()) {
                DaoEntityHandler handler = new DaoEntityHandler(clazz, this);
                handlers.put(clazz, handler);
                if (!connection.isTableExist(handler.getTableName())) {
                    connection.execSQL(handler.getSqlCreateTable());
                }
            }
        }
        return connected[0];
    }

    @Override
    public long insert(Object item) {
        DaoEntityHandler handler = handlers.get(item.getClass());
        return connection.insert(handler.getTableName(), handler, item);
    }

    @Override
    public <E> Collection<E> getAll(Class<E> clazz) {
        DaoEntityHandler handler = handlers.get(clazz);
        T cursor = connection.rawQuery("SELECT * FROM " + handler.getTableName());
        if (cursor == null) return new ArrayList<>();
        return getListItemFromCursor(cursor, clazz, handler.getMapFields().values(), handler);
    }
}
