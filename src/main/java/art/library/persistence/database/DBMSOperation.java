package art.library.persistence.database;

import art.library.interop.serialization.Serialization;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An asynchronous operation of a DBMSWorker, as it is kept in a file of the pending folder until
 * it is executed.
 */
public class DBMSOperation {

    /**
     * The worker method: addObject, updateObject, updateOrAddObject, addOrUpdateObject or update.
     */
    @JsonProperty("Operation")
    public String operation = null;

    @JsonProperty("Class")
    public String className = null;

    /**
     * The object serialized, or the SQL of an update.
     */
    @JsonProperty("Value")
    public String value = null;

    public DBMSOperation() {
    }

    public DBMSOperation(String operation, Object object) throws Exception {
        this.operation = operation;
        this.className = object.getClass().getName();
        this.value = Serialization.toString(object);
    }

    public DBMSOperation(String sql) {
        this.operation = "update";
        this.value = sql;
    }

    /**
     * True when the operation was applied.
     */
    public boolean execute(DBMSWorker worker) {
        try {
            apply(worker);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    void apply(DBMSWorker worker) throws Exception {
        if (operation.equals("update")) {
            worker.executeUpdate(value);
            return;
        }
        Object object = Serialization.deserialize(Class.forName(className), value);
        switch (operation) {
            case "addObject":
                worker.addObject(object);
                break;
            case "updateObject":
                worker.updateObject(object);
                break;
            case "updateOrAddObject":
                worker.updateOrAddObject(object);
                break;
            case "addOrUpdateObject":
                try {
                    worker.addObject(object);
                } catch (Exception e) {
                    worker.updateObject(object);
                }
                break;
            default:
                throw new Exception("Not implemented yet " + operation);
        }
    }
}
