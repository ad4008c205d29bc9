/*
 * Runs all database work of one instance through synchronized methods that share a single
 * Connection and a set of classes whose tables are known to exist. Each object call first gets the
 * connection through connection(Class), which opens it when it is null or closed and creates the
 * class's table once, then passes it to a Table* helper. The raw SQL calls use connection() alone,
 * so they never create a table.
 */
package art.library.persistence.database;

import art.library.persistence.PersistenceDatabaseParameters;
import art.library.persistence.database.function.TableCreate;
import art.library.persistence.database.function.TableDelete;
import art.library.persistence.database.function.TableExist;
import art.library.persistence.database.function.TableInsert;
import art.library.persistence.database.function.TableSelect;
import art.library.persistence.database.function.TableUpdate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One JDBC connection to a PostgreSQL database, opened when first needed and again after it was
 * lost. Objects of @Table classes are stored through the Table* helpers; the table of a class is
 * created the first time the class is used.
 */
public class DBMSPostgreSQL {

    private PersistenceDatabaseParameters parameters = null;
    private Connection connection = null;
    /**
     * Classes whose table was created or found already there. close does not clear it, so after a
     * reconnect the tables are not checked again.
     */
    private Set<Class> ltable = new HashSet<Class>();

    public DBMSPostgreSQL(PersistenceDatabaseParameters parameters) {
        this.parameters = parameters;
    }

    public PersistenceDatabaseParameters getParameters() {
        return parameters;
    }

    /**
     * The connection as it is now, null before the first one is opened.
     */
    public synchronized Connection getConnection() {
        return connection;
    }

    /**
     * Has a side effect: it closes a connection that fails a validity check of up to 5 seconds,
     * then opens a new one. It returns false only when opening throws.
     */
    public synchronized boolean isConnected() {
        try {
            if (connection != null && !connection.isValid(5)) {
                close();
            }
            connection();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized void close() {
        // A null connection throws here and is ignored like any close error, so close can be
        // called at any time.
        try {
            connection.close();
        } catch (Exception e) {
        }
        connection = null;
    }

    /**
     * Not synchronized itself; it is only reached from synchronized methods, which keeps the
     * connection field consistent.
     */
    private Connection connection() throws Exception {
        if (connection == null || connection.isClosed()) {
            // The driver class is loaded only when parameters name one.
            if (parameters.driver != null) {
                Class.forName(parameters.driver);
            }
            connection = DriverManager.getConnection(parameters.connectionString, parameters.user, parameters.password);
        }
        return connection;
    }

    // the connection, once the table of the class exists
    private Connection connection(Class clase) throws Exception {
        Connection connection = connection();
        if (!ltable.contains(clase)) {
            try {
                // Other SQL errors propagate before the class is recorded, so the next call tries
                // to create the table again.
                TableCreate.create(connection, clase);
            } catch (SQLException e) {
                // 42P07: the table is there already
                if (!"42P07".equals(e.getSQLState())) {
                    throw e;
                }
            }
            // Recorded after a create or a 42P07, so each class tries the create at most once
            // while it succeeds.
            ltable.add(clase);
        }
        return connection;
    }

// ***************************** objects *******************************************
    public synchronized boolean existObject(Object object) throws Exception {
        return TableExist.exist(connection(object.getClass()), object);
    }

    public synchronized boolean existObject(String clase, String filter) throws Exception {
        return TableExist.exist(connection(Class.forName(clase)), clase, filter);
    }

    public synchronized void addObject(Object object) throws Exception {
        TableInsert.insert(connection(object.getClass()), object);
    }

    public synchronized void updateObject(Object object) throws Exception {
        TableUpdate.update(connection(object.getClass()), object);
    }

    public synchronized void updateOrAddObject(Object object) throws Exception {
        // The existence check and the write run on one connection under this instance's lock, so
        // no other call of this instance comes between them.
        Connection connection = connection(object.getClass());
        if (TableExist.exist(connection, object)) {
            TableUpdate.update(connection, object);
        } else {
            TableInsert.insert(connection, object);
        }
    }

    public synchronized List<Object> getObject(String clase, String filter) throws Exception {
        return TableSelect.select(connection(Class.forName(clase)), clase, filter);
    }

    public synchronized List<Object> getObjectSummary(String clase, String filter) throws Exception {
        return TableSelect.selectSummary(connection(Class.forName(clase)), clase, filter);
    }

    public synchronized void deleteObject(Object object) throws Exception {
        TableDelete.delete(connection(object.getClass()), object);
    }

    public synchronized void deleteObject(String clase, String filter) throws Exception {
        TableDelete.delete(connection(Class.forName(clase)), clase, filter);
    }

// ******************************* sql *********************************
    public synchronized PreparedStatement getPreparedStatement(String sql) throws Exception {
        // The caller owns the returned statement and must close it.
        return connection().prepareStatement(sql);
    }

    public synchronized ResultSet executeQuery(String sql) throws Exception {
        // The prepared statement stays open along with the returned ResultSet.
        return connection().prepareStatement(sql).executeQuery();
    }

    public synchronized List<Object> executeQuery(String sql, Class clase) throws Exception {
        // Uses connection() without the class, so no table is created for clase.
        return TableSelect.select(connection(), sql, clase);
    }

    public synchronized ResultSet executeQuery(PreparedStatement preparedStatement) throws Exception {
        // Runs on whatever connection the statement was prepared with; the lock only orders it
        // with this instance's other calls.
        return preparedStatement.executeQuery();
    }

    public synchronized void executeUpdate(PreparedStatement preparedStatement) throws Exception {
        // Runs on whatever connection the statement was prepared with; the lock only orders it
        // with this instance's other calls.
        preparedStatement.executeUpdate();
    }

    public synchronized void executeUpdate(String sql) throws Exception {
        // Try-with-resources closes the statement even when the update throws, and the exception
        // still propagates.
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            statement.executeUpdate();
        }
    }
}
