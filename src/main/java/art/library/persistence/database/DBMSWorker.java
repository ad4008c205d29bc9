/*
 * Wraps one DBMSPostgreSQL connection behind two paths: synchronous methods call it directly on
 * the caller's thread and count themselves while they run, and the *_asynchronous methods only
 * enqueue a DBMSOperation that run() later applies to this worker. When an applied operation fails
 * with a connection-class SQLSTATE, store() serializes it to a JSON file under the pending folder.
 * Both paths share the same dbms object, and nothing here orders a queued operation against a
 * synchronous call. close() stops the loop and then closes the connection.
 */
package art.library.persistence.database;

import art.library.interop.serialization.Serialization;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One connection of a PersistenceDatabase. Synchronous calls run at once on the caller's thread;
 * asynchronous ones are queued and run by this thread. An asynchronous operation that cannot reach
 * the database is written to pendingFolder/yyyyMMdd/HH/, where the recovery of PersistenceDatabase
 * finds it.
 */
public class DBMSWorker extends Thread {

    private DBMSPostgreSQL dbms = null;
    /**
     * Unbounded, so add() never blocks the caller; take() in run() blocks this thread until an
     * operation arrives.
     */
    private LinkedBlockingQueue<DBMSOperation> loperation = new LinkedBlockingQueue<DBMSOperation>();
    /**
     * Number of synchronous calls in progress on caller threads, not a total of calls made.
     */
    private AtomicInteger synchronousOperations = new AtomicInteger();
    /**
     * Volatile so that close(), called from another thread, is seen by the loop in run().
     */
    private volatile boolean exit = false;

    public DBMSWorker(DBMSPostgreSQL dbms) {
        this.dbms = dbms;
        // Joins the class name with the default thread name, as in
        // "art.library.persistence.database.DBMSWorker : Thread-3".
        setName(this.getClass().getName() + " : " + this.getName());
    }

    @Override
    public void run() {
        // Stops on the exit flag or on an interrupt; an interrupt that arrives while take() waits
        // ends the loop through the catch below.
        while (!isInterrupted() && !exit) {
            DBMSOperation operation;
            try {
                operation = loperation.take();
            } catch (InterruptedException e) {
                break;
            }
            try {
                // Every exception is caught here, so one failed operation does not stop the
                // worker.
                operation.apply(this);
            } catch (Exception e) {
                // Only connection failures are written to disk for recovery; an operation that
                // fails for any other reason is not stored.
                if (unreachable(e)) {
                    store(operation);
                }
            }
        }
    }

    // SQLSTATE class 08 (connection exception) or 57 (the server shut down)
    private static boolean unreachable(Exception e) {
        // SQLSTATE "08006" gives true and "23505" gives false; an exception that is not an
        // SQLException, or a null state, gives false.
        String state = (e instanceof SQLException) ? ((SQLException) e).getSQLState() : null;
        return state != null && (state.startsWith("08") || state.startsWith("57"));
    }

    private void store(DBMSOperation operation) {
        String folder = dbms.getParameters().pendingFolder;
        // With no pending folder configured, the operation is not kept.
        if (folder == null) {
            return;
        }
        try {
            Date now = new Date();
            // One folder per day, then per hour, of the current time:
            // pendingFolder/<yyyyMMdd>/<HH>. mkdirs() also creates the day folder when it is
            // missing.
            File directory = new File(new File(folder, new SimpleDateFormat("yyyyMMdd").format(now)), new SimpleDateFormat("HH").format(now));
            directory.mkdirs();
            // The millisecond prefix orders the files by time, and createTempFile adds a random
            // part, so two operations stored in the same millisecond get distinct files.
            File file = File.createTempFile(now.getTime() + "_", ".json", directory);
            Files.writeString(file.toPath(), Serialization.toString(operation));
        } catch (Exception e) {
        }
    }

    public boolean isConnected() {
        return dbms.isConnected();
    }

    public void close() {
        // The flag and the interrupt both end run(): the flag when the loop next checks it, the
        // interrupt at once while it waits in take().
        exit = true;
        interrupt();
        dbms.close();
    }

    public Connection getConnection() {
        return dbms.getConnection();
    }

    public int getNumberSynchronousOperations() {
        return synchronousOperations.get();
    }

    public int getNumberAsynchronousOperations() {
        // Counts queued operations only; one already taken by run() and being applied is not
        // included.
        return loperation.size();
    }

    /**
     * The finally block restores the counter whether the call returns or throws, so failures leave
     * the count unchanged.
     */
    private <T> T synchronous(Callable<T> call) throws Exception {
        synchronousOperations.incrementAndGet();
        try {
            return call.call();
        } finally {
            synchronousOperations.decrementAndGet();
        }
    }

// ***************************** synchro *******************************************
    public boolean existObject(Object object) throws Exception {
        return synchronous(() -> dbms.existObject(object));
    }

    public boolean existObject(String clase, String filter) throws Exception {
        return synchronous(() -> dbms.existObject(clase, filter));
    }

    public void addObject(Object object) throws Exception {
        synchronous(() -> { dbms.addObject(object); return null; });
    }

    public void updateObject(Object object) throws Exception {
        synchronous(() -> { dbms.updateObject(object); return null; });
    }

    public void updateOrAddObject(Object object) throws Exception {
        synchronous(() -> { dbms.updateOrAddObject(object); return null; });
    }

    public List<Object> getObject(String clase) throws Exception {
        return getObject(clase, "");
    }

    public List<Object> getObject(String clase, String filter) throws Exception {
        return synchronous(() -> dbms.getObject(clase, filter));
    }

    public List<Object> getObjectSummary(String clase) throws Exception {
        return getObjectSummary(clase, "");
    }

    public List<Object> getObjectSummary(String clase, String filter) throws Exception {
        return synchronous(() -> dbms.getObjectSummary(clase, filter));
    }

    public void deleteObject(Object object) throws Exception {
        synchronous(() -> { dbms.deleteObject(object); return null; });
    }

    public void deleteObject(String clase, String filter) throws Exception {
        synchronous(() -> { dbms.deleteObject(clase, filter); return null; });
    }

    public void executeUpdate(String sql) throws Exception {
        synchronous(() -> { dbms.executeUpdate(sql); return null; });
    }

// ******************************* asynchro *********************************
    public void addObject_asynchronous(Object object) throws Exception {
        loperation.add(new DBMSOperation("addObject", object));
    }

    public void updateObject_asynchronous(Object object) throws Exception {
        loperation.add(new DBMSOperation("updateObject", object));
    }

    public void updateOrAddObject_asynchronous(Object object) throws Exception {
        loperation.add(new DBMSOperation("updateOrAddObject", object));
    }

    public void addOrUpdateObject_asynchronous(Object object) throws Exception {
        loperation.add(new DBMSOperation("addOrUpdateObject", object));
    }

    public void update_asynchronous(String sql) throws Exception {
        // Built from the SQL text alone and applied later by run(), like the object operations.
        loperation.add(new DBMSOperation(sql));
    }

// ******************************* sql *********************************
    public PreparedStatement getPreparedStatement(String sql) throws Exception {
        return synchronous(() -> dbms.getPreparedStatement(sql));
    }

    public ResultSet executeQuery(String sql) throws Exception {
        return synchronous(() -> dbms.executeQuery(sql));
    }

    public List<Object> executeQuery(String sql, Class clase) throws Exception {
        return synchronous(() -> dbms.executeQuery(sql, clase));
    }

    public ResultSet executeQuery(PreparedStatement preparedStatement) throws Exception {
        return synchronous(() -> dbms.executeQuery(preparedStatement));
    }

    public void executeUpdate(PreparedStatement preparedStatement) throws Exception {
        synchronous(() -> { dbms.executeUpdate(preparedStatement); return null; });
    }
}
