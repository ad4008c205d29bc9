/*
 * Holds the database stores named in the configuration, split into a timeless area and a
 * historical area. It runs as a thread that checks every store's connection about every five
 * seconds and reports the result to Shared.controllerStatus. The constructor fills the area lists
 * and then starts the thread; the run loop reads only the combined list. Reads in either area
 * return the first store that answers and fall through to the next store on failure, while writes
 * go to every store in the area. Stores are closed only when the run loop ends through
 * interruption or the exit flag.
 */
package art.servers.controller;

import art.library.persistence.Persistence;
import art.library.persistence.PersistenceDatabase;
import art.library.persistence.PersistenceDatabaseParameters;
import art.servers.Shared;
import art.servers.configuration.Configuration;

import java.util.ArrayList;
import java.util.List;

public class ControllerDatabase extends Controller{
	private Configuration configuration = null;
        
        /**
         * Stores whose configured area is Timeless; every timeless read and write walks them in
         * list order.
         */
        private List<Persistence> lpersistenceTimeless = new ArrayList<Persistence>();
        private List<Persistence> lpersistenceHistorical = new ArrayList<Persistence>();
        /**
         * Every store of both areas; only the status loop and the shutdown close use this list.
         */
        private List<Persistence> lpersistence = new ArrayList<Persistence>();


	public ControllerDatabase(Configuration configuration)throws Exception{
		super();
		setName(this.getClass().getName() + " : " + this.getName());
		// Area names match case-insensitively; parameters with any other area create no store and
		// are ignored.
		for (PersistenceDatabaseParameters persistenceDatabaseParameters : configuration.database){
                    if (persistenceDatabaseParameters.area.equalsIgnoreCase("Timeless")){
                        PersistenceDatabase persistenceTimeless = new PersistenceDatabase(persistenceDatabaseParameters);
                        lpersistenceTimeless.add(persistenceTimeless);
                        lpersistence.add(persistenceTimeless);
                    }else if (persistenceDatabaseParameters.area.equalsIgnoreCase("Historical")){
                        PersistenceDatabase persistenceHistorical = new PersistenceDatabase(persistenceDatabaseParameters);
                        lpersistenceHistorical.add(persistenceHistorical);
                        lpersistence.add(persistenceHistorical);
                    }
		}
		// Starting last means run() sees the lists already filled.
		start();
	}

        /**
         * Returns the field itself rather than a copy.
         */
        public List<Persistence> getTimelessPersistance(){
            return lpersistenceTimeless;
        }
        
        public List<Persistence> getHistoricalPersistance(){
            return lpersistenceHistorical;
        }
        
	@Override
	public void run(){
		long 		lastTimestamp = System.currentTimeMillis();

		// Before the first check, every store is reported as Disconnected with severity 3 and
		// logged, so the status view has an entry for each store at once.
		for (Persistence persistence : lpersistence){
                    String group = Shared.getMessage("Database") + " " + persistence.getName();
                    String message = Shared.getMessage("Disconnected");
                    Shared.controllerStatus.setStatus(3, group, message);
                    Shared.logger.saveAnnotation(group, message);
                }
		while (!isInterrupted() && !exit){
			// The timestamp is taken before the checks so that the wait below covers the whole
			// cycle.
			lastTimestamp = System.currentTimeMillis();
			for (Persistence persistence : lpersistence){
				status(persistence);
                        }
			//SLEEP until next loop
			long timetowait = 5000 - (System.currentTimeMillis() - lastTimestamp);
			// The cycle length is 5000 ms. If the checks took 1200 ms, the thread sleeps 3800 ms;
			// if they took 5000 ms or longer, it goes straight into the next round.
			if (timetowait > 0) {
				try{ 
					sleep(timetowait);
				}catch(Exception exc){
					// An interrupted sleep sets the thread's interrupt flag again, so the while
					// condition ends the loop.
					interrupt();
				}
			}
		}
		// Shutdown closes each store in turn and marks it Interrupted with severity 3.
		for (Persistence persistence : lpersistence){
			persistence.close();
                        String group = Shared.getMessage("Database") + " " + persistence.getName();
                        String message = Shared.getMessage("Interrupted");
                        Shared.controllerStatus.setStatus(3, group, message);
                        Shared.logger.saveAnnotation(group, message);
                }
	}

	/**
	 * When isConnected returns true, the method reports severity 1 Connected without logging. A
	 * false answer or an exception falls through to the block that reports severity 3 Disconnected
	 * and writes a log annotation, so a store that stays down is logged again on every five-second
	 * round.
	 */
	private void status(Persistence persistence){
            try{
                if (persistence.isConnected()){
                    String group = Shared.getMessage("Database") + " " + persistence.getName();
                    String message = Shared.getMessage("Connected");
                    Shared.controllerStatus.setStatus(1, group, message);
                    return;
                }
            }catch (Exception ex){}
            {
                String group = Shared.getMessage("Database") + " " + persistence.getName();
                String message = Shared.getMessage("Disconnected");
                Shared.controllerStatus.setStatus(3, group, message);
                Shared.logger.saveAnnotation(group, message);
            }
        }

        //Mètodes del tipus "timeless_".
        public boolean timeless_existObject(Object object)throws Exception{
            // Read with failover: the first store that answers returns its result. A store that
            // throws is skipped and its exception kept; if every store throws, the last exception
            // is rethrown. With no timeless stores the exception stays null, and throwing null
            // raises a NullPointerException.
            Exception exception = null;
            for (Persistence persistence : lpersistenceTimeless){
                try{
                    return persistence.existObject(object);
                }catch(Exception exc){
                    exception = exc;
                }
            }
            throw exception;
        }
        
        /**
         * Same first-answer-wins failover as the object form, using a class name and a where
         * clause.
         */
        public boolean timeless_existObject(String className, String where)throws Exception{
            Exception exception = null;
            for (Persistence persistence : lpersistenceTimeless){
                try{
                    return persistence.existObject(className,where);
                }catch(Exception exc){
                    exception = exc;
                }
            }
            throw exception;
        }
        
        /**
         * Unlike the other plain writes, a failing store does not stop the loop. Every store gets
         * the object, and only the last exception seen is thrown after all of them were tried.
         */
        public void timeless_addObject(Object object)throws Exception{
            Exception exception = null;
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceTimeless){
                try{
                    persistence.addObject(object);
                }catch(Exception e){
                    exception = e;
                }
            }
            if (exception != null){
                throw exception;
            }
        }
        
        /**
         * There is no catch inside the loop, so the first store that throws ends the call and
         * later stores are not written.
         */
        public void timeless_updateObject(Object object)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceTimeless){
                persistence.updateObject(object);
            }
        }

        /**
         * Same stop-at-first-failure behaviour as timeless_updateObject.
         */
        public void timeless_updateOrAddObject(Object object)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceTimeless){
                persistence.updateOrAddObject(object);
            }
        }

        
        /**
         * Failover read of all objects of a class; see timeless_existObject for the order and the
         * empty-list case.
         */
        public List<Object> timeless_getObject(String className)throws Exception{
            Exception exception = null;
            for (Persistence persistence : lpersistenceTimeless){
                try{
                    return persistence.getObject(className);
                }catch(Exception exc){
                    exception = exc;
                }
            }
            throw exception;
        }
        
        public List<Object> timeless_getObject(String className, String where)throws Exception{
            Exception exception = null;
            for (Persistence persistence : lpersistenceTimeless){
                try{
                    return persistence.getObject(className,where);
                }catch(Exception exc){
                    exception = exc;
                }
            }
            throw exception;
        }
        
        /**
         * Stops at the first store that throws, like the other plain writes.
         */
        public void timeless_deleteObject(Object object)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceTimeless){
                persistence.deleteObject(object);
            }
        }
        
        public void timeless_deleteObject(String className, String where)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceTimeless){
                persistence.deleteObject(className,where);
            }
        }
        
        public void timeless_update(String sql)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceTimeless){
                persistence.update(sql);
            }
        }
        
        /**
         * The asynchronous forms only hand the object to each store's own asynchronous method, so
         * when it is written depends on that store. An exception from one store still skips the
         * stores after it.
         */
        public void timeless_addObject_asynchronous(Object object)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceTimeless){
                persistence.addObject_asynchronous(object);
            }
        }
        
        public void timeless_updateObject_asynchronous(Object object)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceTimeless){
                persistence.updateObject_asynchronous(object);
            }
        }
        
        public void timeless_updateOrAddObject_asynchronous(Object object)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceTimeless){
                persistence.updateOrAddObject_asynchronous(object);
            }
        }
        
        public void timeless_update_asynchronous(String sql)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceTimeless){
                persistence.update_asynchronous(sql);
            }
        }



        //Mètodes del tipus "historical_".
        public boolean historical_existObject(Object object)throws Exception{
            Exception exception = null;
            for (Persistence persistence : lpersistenceHistorical){
                try{
                    return persistence.existObject(object);
                }catch(Exception exc){
                    exception = exc;
                }
            }
            throw exception;
        }
        
        public boolean historical_existObject(String className, String where)throws Exception{
            Exception exception = null;
            for (Persistence persistence : lpersistenceHistorical){
                try{
                    return persistence.existObject(className,where);
                }catch(Exception exc){
                    exception = exc;
                }
            }
            throw exception;
        }

        /**
         * Tries every historical store and rethrows only the last failure once all of them were
         * attempted.
         */
        public void historical_addObject(Object object)throws Exception{
            Exception exception = null;
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceHistorical){
                try{
                    persistence.addObject(object);
                }catch(Exception e){
                    exception = e;
                }
            }
            if (exception != null) {
                throw exception;
            }            
        }
        
        /**
         * Stops at the first store that throws; later historical stores are not updated.
         */
        public void historical_updateObject(Object object)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceHistorical){
                persistence.updateObject(object);
            }
        }

        public void historical_updateOrAddObject(Object object)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceHistorical){
                persistence.updateOrAddObject(object);
            }
        }
        
        /**
         * Failover read of all objects of a class across the historical stores.
         */
        public List<Object> historical_getObject(String className)throws Exception{
            Exception exception = null;
            for (Persistence persistence : lpersistenceHistorical){
                try{
                    return persistence.getObject(className);
                }catch(Exception exc){
                    exception = exc;
                }
            }
            throw exception;
        }

        public List<Object> historical_getObject(String className, String where)throws Exception{
            // Passes top as 0: no limit.
            return historical_getObject(className, where, 0);
        }
        
        /**
         * Trims the first answering store's list to at most top entries. With top 10 and 25 rows,
         * it returns a new list holding the first 10 rows. With top 0, a negative top, or no more
         * than top rows, it returns the store's list as is.
         */
        public List<Object> historical_getObject(String className, String where, int top)throws Exception{
            Exception exception = null;
            for (Persistence persistence : lpersistenceHistorical){
                try{
                    List<Object> result = persistence.getObject(className,where);
                    // The sublist is copied into a new ArrayList so the result is not a view
                    // backed by the store's list.
                    return (top > 0 && result.size() > top) ? new ArrayList<Object>(result.subList(0, top)) : result;
                }catch(Exception exc){
                    exception = exc;
                }
            }
            throw exception;
        }
        
        /**
         * Plain deletes stop at the first store that throws.
         */
        public void historical_deleteObject(Object object)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceHistorical){
                persistence.deleteObject(object);
            }
        }
        
        public void historical_deleteObject(String className, String where)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceHistorical){
                persistence.deleteObject(className,where);
            }
        }
        
        public void historical_update(String sql)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceHistorical){
                persistence.update(sql);
            }
        }

        public void historical_addObject_asynchronous(Object object)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceHistorical){
                persistence.addObject_asynchronous(object);
            }
        }

        public void historical_updateObject_asynchronous(Object object)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceHistorical){
                persistence.updateObject_asynchronous(object);
            }
        }

        /**
         * Calls the store's addOrUpdate asynchronous method, which is a different store method
         * from the updateOrAdd form below.
         */
        public void historical_addOrUpdateObject_asynchronous(Object object)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceHistorical){
                persistence.addOrUpdateObject_asynchronous(object);
            }
        }

        public void historical_updateOrAddObject_asynchronous(Object object)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceHistorical){
                persistence.updateOrAddObject_asynchronous(object);
            }
        }
        
        /**
         * Passes the SQL text unchanged to each historical store's asynchronous update.
         */
        public void historical_update_asynchronous(String sql)throws Exception{
            //S'ha d'executar aquest mètode a tots els Persistence.
            for (Persistence persistence : lpersistenceHistorical){
                persistence.update_asynchronous(sql);
            }
        }        
}
