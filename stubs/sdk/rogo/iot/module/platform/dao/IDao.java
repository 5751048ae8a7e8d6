// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.dao;

import java.util.Collection;

public interface IDao {
    /**
     * Connects and creates the tables that are missing; false when the database cannot be opened.
     */
    boolean open();

    long insert(Object item);

    <E> Collection<E> getAll(Class<E> clazz);
}
