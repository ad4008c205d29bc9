/*
 * Maps one ticket-machine plate record to the TICKET_MACHINE_PLATES table, with timestamp and
 * plate together forming the primary key and both required. Parking, priority, manual,
 * time-to-leave and type each get their own index for lookups, while the other columns have none.
 * The detection field is the only one without a @Column annotation.
 */
package art.library.model.devices.rzeszow.customs.types.ticket;

import art.library.model.devices.lpr.neural.types.NeuralCameraDetection;
import art.library.persistence.annotations.Column;
import art.library.persistence.annotations.Table;

@Table(name = "TICKET_MACHINE_PLATES", json = "VALUE")
public class TicketMachinePlates {

	/**
	 * Because the key pairs timestamp with plate, the same plate can be stored once for each
	 * distinct timestamp.
	 */
	@Column(name = "Timestamp", primary = true, notnull = true )
	public long timestamp =  0;
	  
	@Column(name = "Plate", primary = true, notnull = true )
	public String plate = null;
	
	@Column(name = "AbsoluteNumber" )
	public long absoluteNumber = 0;
	
	@Column(name = "RelativeNumber" )
	public long relativeNumber = 0;
	
	@Column(name = "Parking", index = "CREATE INDEX parkingticketmachine ON TICKET_MACHINE_PLATES (Parking)" )
	public String parking = null;
	
	@Column(name = "Priority", index = "CREATE INDEX priorityticketmachine ON TICKET_MACHINE_PLATES (Priority)")
	public boolean priority = false;
	
	@Column(name = "Manual", index = "CREATE INDEX manualticketmachine ON TICKET_MACHINE_PLATES (Manual)")
	public boolean manual = false;
	
	@Column(name = "Result" )
	public int result = 0;
	
	@Column(name = "TimeToLeave", index = "CREATE INDEX ttlticketmachine ON TICKET_MACHINE_PLATES (TimeToLeave)" )
	public long timeToLeave = 0;
	
	@Column(name = "Type", index = "CREATE INDEX typeticketmachine ON TICKET_MACHINE_PLATES (Type)" )
	public int type =  0;
	
	public NeuralCameraDetection detection = null;
}
