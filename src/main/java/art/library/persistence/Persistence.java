/*
 * Abstract contract for a named object store. It covers blocking object operations addressed by
 * class name and filter string, and asynchronous variants of the writes. It also covers raw SQL
 * access through JDBC statements and result sets, and counters of workers and queued operations
 * for monitoring. Implementations decide how these calls map onto connections.
 */
package art.library.persistence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public abstract class Persistence {

    public abstract String getName();
    public abstract boolean isConnected();

    public abstract int getNumberWorkers();
    public abstract int getNumberSynchronousOperations();
    public abstract int getNumberAsynchronousOperations();

    // ******************************* synchro *********************************
    public abstract boolean existObject(Object object) throws Exception;
    /**
     * The class name and filter strings are passed through to the implementation, which defines
     * how they are interpreted.
     */
    public abstract boolean existObject(String clase, String filter) throws Exception;
    public abstract void addObject(Object object) throws Exception;
    public abstract void updateObject(Object object) throws Exception;
    public abstract void updateOrAddObject(Object object) throws Exception;
    public abstract List<Object> getObject(String clase) throws Exception;
    public abstract List<Object> getObject(String clase, String filter) throws Exception;
    public abstract List<Object> getObjectSummary(String clase) throws Exception;
    public abstract List<Object> getObjectSummary(String clase, String filter) throws Exception;
    public abstract void deleteObject(Object object) throws Exception;
    public abstract void deleteObject(String clase, String filter) throws Exception;
    /**
     * Runs a raw SQL write through the same path as the object operations.
     */
    public abstract void update(String sql) throws Exception;
    
    // ******************************* asynchro *********************************
    public abstract void addObject_asynchronous(Object object) throws Exception;
    public abstract void updateObject_asynchronous(Object object) throws Exception;
    public abstract void updateOrAddObject_asynchronous(Object object) throws Exception;
    public abstract void update_asynchronous(String sql) throws Exception;
    public abstract void addOrUpdateObject_asynchronous(Object object) throws Exception;
    
    // ******************************* sql *********************************
    public abstract PreparedStatement getPreparedStatement(String sql) throws Exception;
    public abstract ResultSet executeQuery(String sql) throws Exception;
    public abstract List<Object> executeQuery(String sql, Class clase) throws Exception;
    public abstract ResultSet executeQuery(PreparedStatement preparedStatement) throws Exception;
    public abstract void executeUpdate(PreparedStatement preparedStatement) throws Exception;
    public abstract void executeUpdate(String sql) throws Exception;
    
    // ******************************* connectivity *********************************
    public abstract void close();
}
