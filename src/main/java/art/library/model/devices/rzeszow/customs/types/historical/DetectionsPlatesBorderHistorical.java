/*
 * Holds one archived detection for the border history table. On top of the fields it shares with
 * the allowed history record, it adds an exit time, two barrier times and a barrier-2 access
 * method. Records come from a raw camera detection or from any of five live queue types; each
 * constructor passes the source's camera detection to the parent and then copies inherited and own
 * fields one by one. Only transit and border sources fill the exit, barrier and access-method
 * columns, so a row archived from a parking, distracted or allowed record keeps them at 0.
 * Insertion time is always the local clock at construction.
 */
package art.library.model.devices.rzeszow.customs.types.historical;

import art.library.model.devices.lpr.neural.types.NeuralCameraDetection;
import art.library.model.devices.rzeszow.customs.types.DetectionsPlatesAllowed;
import art.library.model.devices.rzeszow.customs.types.DetectionsPlatesBorder;
import art.library.model.devices.rzeszow.customs.types.DetectionsPlatesDistracted;
import art.library.model.devices.rzeszow.customs.types.DetectionsPlatesParking;
import art.library.model.devices.rzeszow.customs.types.DetectionsPlatesQueueHistorical;
import art.library.model.devices.rzeszow.customs.types.DetectionsPlatesTransit;
import art.library.persistence.annotations.Column;
import art.library.persistence.annotations.Table;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Every column gets its own single-column index, and the index names end in a suffix distinct from
 * the allowed history table's, so the shared column names in both tables map to separate index
 * names.
 */
@Table(name = "DETECTIONS_PLATES_BORDER_HISTORICAL", json = "VALUE")
public class DetectionsPlatesBorderHistorical extends DetectionsPlatesQueueHistorical {

	//////////////
	/// FIELDS ///
	//////////////

	// DETECTION
	@Column(name = "InsertionTimestamp", index = "CREATE INDEX insertiontimestampbordhistn ON DETECTIONS_PLATES_BORDER_HISTORICAL (InsertionTimestamp)", notnull = true) public long insertionTimestamp = 0;
	/**
	 * Detection time alone is the primary key; because it is copied from the source rather than
	 * regenerated, the key stays that of the original camera detection.
	 */
	@Column(name = "DetectionTimestamp", index = "CREATE INDEX detectiontimestampbordhistn ON DETECTIONS_PLATES_BORDER_HISTORICAL (DetectionTimestamp)", primary = true, notnull = true) public long detectionTimestamp = 0;

	// TICKET
	@Column(name = "TicketTimeToLeave", index = "CREATE INDEX tickettimetoleavebordhistn ON DETECTIONS_PLATES_BORDER_HISTORICAL (TicketTimeToLeave)") public long ticketTimeToLeave = 0;
	/**
	 * Both ticket times are copied as-is from any queue source and remain 0 for the camera-only
	 * and no-argument constructors.
	 */
	@Column(name = "TimeToLeaveReal", index = "CREATE INDEX timetoleaverealbordhistn ON DETECTIONS_PLATES_BORDER_HISTORICAL (TimeToLeaveReal)") public long timeToLeaveReal = 0;

	// BORDER
	@Column(name = "TimestampExit", index = "CREATE INDEX timestampexitbordhistn ON DETECTIONS_PLATES_BORDER_HISTORICAL (TimestampExit)") public long timestampExit = 0;
	/**
	 * The exit time and the two barrier times stay 0 unless the source is a transit or border
	 * record, so a 0 can mean either that the source had no value or that the row came from
	 * another queue type.
	 */
	@Column(name = "TimestampBarrier1", index = "CREATE INDEX timestampbarrier1bordhistn ON DETECTIONS_PLATES_BORDER_HISTORICAL (TimestampBarrier1)") public long timestampBarrier1 = 0;
	@Column(name = "TimestampBarrier2", index = "CREATE INDEX timestampbarrier2bordhistn ON DETECTIONS_PLATES_BORDER_HISTORICAL (TimestampBarrier2)") public long timestampBarrier2 = 0;

	// PARKING
	@Column(name = "Parking", index = "CREATE INDEX parkingbordhistn ON DETECTIONS_PLATES_BORDER_HISTORICAL (Parking)") public String parking = null;
	/**
	 * Parking stays null and manual stays false when the object is built from a bare camera
	 * detection.
	 */
	@Column(name = "Manual", index = "CREATE INDEX manualbordhistn ON DETECTIONS_PLATES_BORDER_HISTORICAL (Manual)") public boolean manual = false;

	// ACCESS METHOD
	@Column(name = "AccessMethodBarrier2", index = "CREATE INDEX accessbarrier2bordhistn ON DETECTIONS_PLATES_BORDER_HISTORICAL (AccessMethodBarrier2)") public int barrier2AccessMethod = 0;


	///////////////////
	/// CONSTRUCTOR ///
	///////////////////

	public DetectionsPlatesBorderHistorical() {
		super();
		// Field initializers run right after super(), so this clock value is assigned last; when
		// Jackson deserializes through this constructor, a stored insertionTimestamp in the JSON
		// is set afterwards and replaces it.
		insertionTimestamp = System.currentTimeMillis();
	}

	@JsonIgnore
	public DetectionsPlatesBorderHistorical(NeuralCameraDetection detection) throws Exception {
		// A null detection is accepted: the parent receives null, and the guard below leaves
		// detection time at 0 and location as the parent left it.
		super(detection);
		insertionTimestamp = System.currentTimeMillis();
		if (detection != null) {
			detectionTimestamp = detection.timestamp;
			// Only the camera identifier and detection time are taken from the raw detection; the
			// border-specific columns all stay at 0.
			location = detection.camera;
		}
	}

	/**
	 * Copies a parking-queue record; it has no border columns to copy, so exit, barrier and
	 * access-method values remain 0.
	 */
	@JsonIgnore
	public DetectionsPlatesBorderHistorical(DetectionsPlatesParking detectionParking) throws Exception {
		// The source must be non-null, because its detection field is read to call super before
		// anything else, and a null source throws a NullPointerException.
		super(detectionParking.detection);
		location = detectionParking.location;
		detectionPlate = detectionParking.detectionPlate;
		detectionLane = detectionParking.detectionLane;
		detectionCountry = detectionParking.detectionCountry;
		ticketAbsoluteNumber = detectionParking.ticketAbsoluteNumber;
		ticketRelativeNumber = detectionParking.ticketRelativeNumber;
		ticketTimestamp = detectionParking.ticketTimestamp;
		length = detectionParking.length;
		priority = detectionParking.priority;
		// The insertion time is a fresh clock value, not the source's. A record detected at time
		// 1000 and archived at time 7000 gets detectionTimestamp 1000 and insertionTimestamp 7000.
		insertionTimestamp = System.currentTimeMillis();
		detectionTimestamp = detectionParking.detectionTimestamp;
		ticketTimeToLeave = detectionParking.ticketTimeToLeave;
		timeToLeaveReal = detectionParking.timeToLeaveReal;
		parking = detectionParking.parking;
		manual = detectionParking.manual;
	}

	/**
	 * Copies a distracted-queue record with the same shared fields as the parking case; border
	 * columns stay 0.
	 */
	@JsonIgnore
	public DetectionsPlatesBorderHistorical(DetectionsPlatesDistracted detectionDistracted) throws Exception {
		super(detectionDistracted.detection);
		location = detectionDistracted.location;
		detectionPlate = detectionDistracted.detectionPlate;
		detectionLane = detectionDistracted.detectionLane;
		detectionCountry = detectionDistracted.detectionCountry;
		ticketAbsoluteNumber = detectionDistracted.ticketAbsoluteNumber;
		ticketRelativeNumber = detectionDistracted.ticketRelativeNumber;
		ticketTimestamp = detectionDistracted.ticketTimestamp;
		length = detectionDistracted.length;
		priority = detectionDistracted.priority;
		insertionTimestamp = System.currentTimeMillis();
		detectionTimestamp = detectionDistracted.detectionTimestamp;
		ticketTimeToLeave = detectionDistracted.ticketTimeToLeave;
		timeToLeaveReal = detectionDistracted.timeToLeaveReal;
		parking = detectionDistracted.parking;
		manual = detectionDistracted.manual;
	}

	/**
	 * Copies an allowed-queue record the same way. For example, an allowed record detected at time
	 * 1000 becomes a border row with detectionTimestamp 1000 and timestampExit, both barrier times
	 * and barrier2AccessMethod all 0.
	 */
	@JsonIgnore
	public DetectionsPlatesBorderHistorical(DetectionsPlatesAllowed detectionAllowed) throws Exception {
		super(detectionAllowed.detection);
		location = detectionAllowed.location;
		detectionPlate = detectionAllowed.detectionPlate;
		detectionLane = detectionAllowed.detectionLane;
		detectionCountry = detectionAllowed.detectionCountry;
		ticketAbsoluteNumber = detectionAllowed.ticketAbsoluteNumber;
		ticketRelativeNumber = detectionAllowed.ticketRelativeNumber;
		ticketTimestamp = detectionAllowed.ticketTimestamp;
		length = detectionAllowed.length;
		priority = detectionAllowed.priority;
		insertionTimestamp = System.currentTimeMillis();
		detectionTimestamp = detectionAllowed.detectionTimestamp;
		ticketTimeToLeave = detectionAllowed.ticketTimeToLeave;
		timeToLeaveReal = detectionAllowed.timeToLeaveReal;
		parking = detectionAllowed.parking;
		manual = detectionAllowed.manual;
	}

	/**
	 * Besides the border source, transit is the only source whose constructor fills the
	 * border-specific columns.
	 */
	@JsonIgnore
	public DetectionsPlatesBorderHistorical(DetectionsPlatesTransit detectionTransit) throws Exception {
		super(detectionTransit.detection);
		location = detectionTransit.location;
		detectionPlate = detectionTransit.detectionPlate;
		detectionLane = detectionTransit.detectionLane;
		detectionCountry = detectionTransit.detectionCountry;
		ticketAbsoluteNumber = detectionTransit.ticketAbsoluteNumber;
		ticketRelativeNumber = detectionTransit.ticketRelativeNumber;
		ticketTimestamp = detectionTransit.ticketTimestamp;
		length = detectionTransit.length;
		priority = detectionTransit.priority;
		insertionTimestamp = System.currentTimeMillis();
		detectionTimestamp = detectionTransit.detectionTimestamp;
		ticketTimeToLeave = detectionTransit.ticketTimeToLeave;
		timeToLeaveReal = detectionTransit.timeToLeaveReal;
		// The exit time and both barrier times are copied unchanged, so their ordering and zero
		// values are whatever the transit record held.
		timestampExit = detectionTransit.timestampExit;
		timestampBarrier1 = detectionTransit.timestampBarrier1;
		timestampBarrier2 = detectionTransit.timestampBarrier2;
		parking = detectionTransit.parking;
		manual = detectionTransit.manual;
		// The integer access method is copied as-is; for the three sources that do not set it, the
		// field keeps its default 0.
		barrier2AccessMethod = detectionTransit.barrier2AccessMethod;
	}

	/**
	 * Copies a border-queue record, the same full set of fields as the transit case, including
	 * exit, barrier and access-method values.
	 */
	@JsonIgnore
	public DetectionsPlatesBorderHistorical(DetectionsPlatesBorder detectionBorder) throws Exception {
		super(detectionBorder.detection);
		location = detectionBorder.location;
		detectionPlate = detectionBorder.detectionPlate;
		detectionLane = detectionBorder.detectionLane;
		detectionCountry = detectionBorder.detectionCountry;
		ticketAbsoluteNumber = detectionBorder.ticketAbsoluteNumber;
		ticketRelativeNumber = detectionBorder.ticketRelativeNumber;
		ticketTimestamp = detectionBorder.ticketTimestamp;
		length = detectionBorder.length;
		priority = detectionBorder.priority;
		insertionTimestamp = System.currentTimeMillis();
		detectionTimestamp = detectionBorder.detectionTimestamp;
		ticketTimeToLeave = detectionBorder.ticketTimeToLeave;
		timeToLeaveReal = detectionBorder.timeToLeaveReal;
		timestampExit = detectionBorder.timestampExit;
		timestampBarrier1 = detectionBorder.timestampBarrier1;
		timestampBarrier2 = detectionBorder.timestampBarrier2;
		parking = detectionBorder.parking;
		manual = detectionBorder.manual;
		// This is the last assignment, so every copied value, including the access method, is in
		// place once the constructor returns.
		barrier2AccessMethod = detectionBorder.barrier2AccessMethod;
	}
}
