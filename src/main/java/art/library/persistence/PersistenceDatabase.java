/*
 * Spreads persistence calls over a pool of DBMSWorker instances, one per configured connection,
 * handed out round robin; statement calls go instead to the worker that owns the statement's
 * connection. A Swing timer periodically starts a DBMSRecover thread, which replays serialized
 * DBMSOperation files from the pending folder through its own temporary worker. That thread
 * deletes each file once it executes or once it is older than the configured number of days. The
 * mutex guards the rotation pointer and the worker list.
 */
package art.library.persistence;

import art.library.interop.serialization.Serialization;
import art.library.persistence.database.DBMSOperation;
import art.library.persistence.database.DBMSPostgreSQL;
import art.library.persistence.database.DBMSWorker;
import art.library.utils.synchro.Mutex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.Timer;

public class PersistenceDatabase extends Persistence {

    /**
     * Kept for the name and for the recovery thread, which builds its own PostgreSQL worker from
     * these same parameters.
     */
    private PersistenceDatabaseParameters parameters = null;
    private Timer timer = null;
    /**
     * Filled only in the constructor; all later access goes through the mutex.
     */
    private List<DBMSWorker> lworker = new ArrayList<DBMSWorker>();
    /**
     * Index of the worker handed out last; starting at -1 makes the first getWorker call return
     * worker 0.
     */
    private int apuntador = -1;
    private Mutex mutex = new Mutex();

    public PersistenceDatabase(PersistenceDatabaseParameters parametros) throws Exception {
        parameters = parametros;
        // create connections
        for (int i = 0; i < parametros.connections; i++) {
            DBMSWorker worker;
            // The type is checked on each iteration, so any type other than postgresql throws
            // before the first worker is created; with zero connections no check happens and the
            // list stays empty.
            if (parametros.type.equalsIgnoreCase("postgresql")) {
                worker = new DBMSWorker(new DBMSPostgreSQL(parametros));
            } else {
                throw new Exception("Not implemented yet");
            }
            lworker.add(worker);
            worker.start();
        }
        // recover old operations not executed
        timer = new Timer(parameters.pendingTimer * 1000, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                new DBMSRecover().start();
            }
        });
        timer.start();
    }

    @Override
    public String getName() {
        return parameters.name;
    }

    @Override
    public boolean isConnected() {
        // This advances the rotation and reports only the worker it lands on, so successive calls
        // can check different connections.
        return (getWorker().isConnected());
    }

    @Override
    public int getNumberWorkers() {
        return lworker.size();
    }

    @Override
    public int getNumberSynchronousOperations() {
        int result = 0;
        try {
            // An exception from a worker ends the loop and returns the partial sum.
            for (DBMSWorker worker : lworker) {
                result += worker.getNumberSynchronousOperations();
            }
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public int getNumberAsynchronousOperations() {
        int result = 0;
        try {
            for (DBMSWorker worker : lworker) {
                result += worker.getNumberAsynchronousOperations();
            }
        } catch (Exception e) {
        }
        return result;
    }

// ***************************** synchro *******************************************
    @Override
    public boolean existObject(Object object) throws Exception {
        // Each synchronous call takes the next worker in turn; with 3 workers successive calls go
        // to 0, 1, 2, 0, so related calls may run on different connections.
        return (getWorker().existObject(object));
    }

    @Override
    public boolean existObject(String clase, String filter) throws Exception {
        return (getWorker().existObject(clase, filter));
    }

    @Override
    public void addObject(Object object) throws Exception {
        getWorker().addObject(object);
    }

    @Override
    public void updateObject(Object object) throws Exception {
        getWorker().updateObject(object);
    }

    @Override
    public void updateOrAddObject(Object object) throws Exception {
        getWorker().updateOrAddObject(object);
    }

    @Override
    public List<Object> getObject(String clase) throws Exception {
        return (getWorker().getObject(clase));
    }

    @Override
    public List<Object> getObject(String clase, String filter) throws Exception {
        return (getWorker().getObject(clase, filter));
    }

    @Override
    public List<Object> getObjectSummary(String clase) throws Exception {
        return (getWorker().getObjectSummary(clase));
    }

    @Override
    public List<Object> getObjectSummary(String clase, String filter) throws Exception {
        return (getWorker().getObjectSummary(clase, filter));
    }

    @Override
    public void deleteObject(Object object) throws Exception {
        getWorker().deleteObject(object);
    }

    @Override
    public void deleteObject(String clase, String filter) throws Exception {
        getWorker().deleteObject(clase, filter);
    }

    @Override
    public void update(String sql) throws Exception {
        // Same path as executeUpdate(String).
        getWorker().executeUpdate(sql);
    }

// ******************************* asynchro *********************************
    @Override
    public void addObject_asynchronous(Object object) throws Exception {
        // The operation is queued on whichever worker the rotation selects.
        getWorker().addObject_asynchronous(object);
    }

    @Override
    public void updateObject_asynchronous(Object object) throws Exception {
        getWorker().updateObject_asynchronous(object);
    }

    @Override
    public void updateOrAddObject_asynchronous(Object object) throws Exception {
        getWorker().updateOrAddObject_asynchronous(object);
    }

    @Override
    public void addOrUpdateObject_asynchronous(Object object) throws Exception {
        getWorker().addOrUpdateObject_asynchronous(object);
    }

    @Override
    public void update_asynchronous(String sql) throws Exception {
        getWorker().update_asynchronous(sql);
    }

// ******************************* sql *********************************
    @Override
    public PreparedStatement getPreparedStatement(String sql) throws Exception {
        // The statement is bound to the chosen worker's connection; executing it later must go
        // through the overloads that look that worker up.
        return (getWorker().getPreparedStatement(sql));
    }

    @Override
    public ResultSet executeQuery(String sql) throws Exception {
        return (getWorker().executeQuery(sql));
    }

    @Override
    public List<Object> executeQuery(String sql, Class clase) throws Exception {
        return (getWorker().executeQuery(sql, clase));
    }

    @Override
    public ResultSet executeQuery(PreparedStatement preparedStatement) throws Exception {
        // The rotation is bypassed here because the statement can only run on its own connection.
        return (getWorker(preparedStatement).executeQuery(preparedStatement));
    }

    @Override
    public void executeUpdate(PreparedStatement preparedStatement) throws Exception {
        getWorker(preparedStatement).executeUpdate(preparedStatement);
    }

    @Override
    public void executeUpdate(String sql) throws Exception {
        getWorker().executeUpdate(sql);
    }

// ******************************* connectivity *********************************
    @Override
    public void close() {
        // The timer is stopped first so that no new recovery thread starts while the workers
        // close.
        timer.stop();
        // close all workers
        mutex.lockWrite();
        try {
            for (DBMSWorker worker : lworker) {
                worker.close();
            }
        } finally {
            mutex.releaseWrite();
        }
    }

    // round-robin selection of the next worker
    private DBMSWorker getWorker() {
        // A write lock is taken because the pointer changes. With 5 workers the pointer goes from
        // 4 to 5 and wraps back to 0.
        mutex.lockWrite();
        try {
            apuntador += 1;
            if (apuntador >= lworker.size()) {
                apuntador = 0;
            }
            return lworker.get(apuntador);
        } finally {
            mutex.releaseWrite();
        }
    }

    /**
     * Matches by connection identity; a statement whose connection belongs to none of these
     * workers raises an exception.
     */
    private DBMSWorker getWorker(PreparedStatement preparedStatement) throws Exception {
        mutex.lockWrite();
        try {
            for (DBMSWorker worker : lworker) {
                if (worker.getConnection() == preparedStatement.getConnection()) {
                    return (worker);
                }
            }
            throw new Exception("Connection does not exists");
        } finally {
            mutex.releaseWrite();
        }
    }

    /**
     * Each timer tick creates one of these with a fresh worker that lives only for this pass and
     * is closed at its end.
     */
    private class DBMSRecover extends Thread {

        private DBMSWorker worker = null;
        private long olderTimestampAllowed = 0;

        public DBMSRecover() {
            this.worker = new DBMSWorker(new DBMSPostgreSQL(parameters));
            Calendar pasado = Calendar.getInstance();
            Date fecha = new Date(System.currentTimeMillis());
            pasado.setTime(fecha);
            // Cutoff is now minus pendingDays; with the default of 30, only files created more
            // than 30 days ago may be discarded without running.
            pasado.add(Calendar.DATE, -parameters.pendingDays);
            olderTimestampAllowed = pasado.getTimeInMillis();
        }

        @Override
        public void run() {
            // Stopping the timer during the pass keeps a slow recovery from overlapping the next
            // tick; it restarts once the folder has been walked.
            timer.stop();
            recoverFromDisk(new File(parameters.pendingFolder));
            worker.close();
            timer.start();
        }

        /**
         * Walks the folder depth first, handling files before deleting their directory, which
         * removes the directory only if it is then empty. An error, such as listFiles returning
         * null, ends that branch silently.
         */
        private void recoverFromDisk(File where) {
            try {
                if (where.isDirectory()) {
                    for (File file : where.listFiles()) {
                        recoverFromDisk(file);
                    }
                    where.delete();
                } else {
                    // try to recover an operation
                    try {
                        // read the file
                        DBMSOperation operation = (DBMSOperation) Serialization.deserialize(DBMSOperation.class, where);
                        // if the operation executes, delete the file and its timestamp folders; otherwise delete it only when too old
                        if (operation.execute(worker)) {
                            deleteAll(where);
                        } else {
                            delete(where);
                        }
                    } catch (Exception e) {
                        // A file that cannot be read or whose execution throws gets the same age
                        // rule as a failed operation.
                        delete(where);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Uses the file's creation time from its attributes. With a 30-day window, a file created
         * 31 days ago falls before the cutoff and is removed, while one created 29 days ago stays.
         */
        private void delete(File where) {
            try {
                // get file creation date
                Path p = Paths.get(where.getAbsolutePath());
                BasicFileAttributes atributos = Files.readAttributes(p, BasicFileAttributes.class);
                if (olderTimestampAllowed > atributos.creationTime().toMillis()) {
                    deleteAll(where);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Removes the file, then tries its parent and grandparent folders; those deletes succeed
         * only for empty folders, so folders still holding other pending files remain.
         */
        private void deleteAll(File where) {
            where.delete();
            where.getParentFile().delete();
            where.getParentFile().getParentFile().delete();

        }
    }
}
