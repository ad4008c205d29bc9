/*
 * Configuration read through Jackson for a database persistence. It holds a name and area,
 * connection details, and pool size, plus the folder, age limit and interval used to replay
 * pending operations.
 */
package art.library.persistence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName("Database")
public class PersistenceDatabaseParameters {
    
    @JsonProperty("Name")
    public String name = null;
    
    @JsonProperty("Area")
    public String area = null;

    // information about database connection

    @JsonProperty("Type")
    public String type = null;

    @JsonProperty("Driver")
    public String driver = null;

    @JsonProperty("Connection string")
    public String connectionString = null;

    @JsonProperty("User")
    public String user = null;

    @JsonProperty("Password")
    public String password = null;
    
    /**
     * Number of workers, each with its own connection, created at startup.
     */
    @JsonProperty("Connections")
    public int connections = 5;

    // pending operations to be recovered with a thread

    @JsonProperty("Pending folder")
    public String pendingFolder = null;

    /**
     * Failed pending files older than this many days are deleted instead of retried.
     */
    @JsonProperty("Pending days")
    public int pendingDays = 30;

    /**
     * Seconds between recovery passes; multiplied by 1000 for the timer.
     */
    @JsonProperty("Pending timer")
    public int pendingTimer = 60; // 1 minuto
}
