/*
 * Holds one archived vehicle detection for the allowed-plates history table. It is built either
 * from a raw camera detection or by copying a record out of one of five live queue types: parking,
 * distracted, allowed, transit or border. Every constructor first passes the source's camera
 * detection to the parent class, then overwrites the inherited plate, lane, country, ticket,
 * length, priority and location fields along with this class's own columns. Insertion time always
 * comes from the local clock at construction, while detection time travels with the record, so a
 * row shows both when the plate was seen and when it was archived.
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
 * Each annotated field below becomes a column with its own single-column index, and the index
 * names carry a suffix that differs from the border history table's, so the same column names in
 * the two tables get distinct index names.
 */
@Table(name = "DETECTIONS_PLATES_ALLOWED_HISTORICAL", json = "VALUE")
public class DetectionsPlatesAllowedHistorical extends DetectionsPlatesQueueHistorical {

	//////////////
	/// FIELDS ///
	//////////////

	// DETECTION
	@Column(name = "InsertionTimestamp", index = "CREATE INDEX insertiontimestampallowhistn ON DETECTIONS_PLATES_ALLOWED_HISTORICAL (InsertionTimestamp)", notnull = true) public long insertionTimestamp = 0;
	/**
	 * Rows are keyed by detection time alone, so two records with the same millisecond detection
	 * time share a key; the value stays 0 unless a constructor or deserialization fills it.
	 */
	@Column(name = "DetectionTimestamp", index = "CREATE INDEX detectiontimestampallowhistn ON DETECTIONS_PLATES_ALLOWED_HISTORICAL (DetectionTimestamp)", primary = true, notnull = true) public long detectionTimestamp = 0;

	// TICKET
	@Column(name = "TicketTimeToLeave", index = "CREATE INDEX tickettimetoleaveallowhistn ON DETECTIONS_PLATES_ALLOWED_HISTORICAL (TicketTimeToLeave)") public long ticketTimeToLeave = 0;
	/**
	 * Both ticket times are copied verbatim from a queue record and remain 0 when the object is
	 * built from a bare camera detection or the no-argument constructor.
	 */
	@Column(name = "TimeToLeaveReal", index = "CREATE INDEX timetoleaverealallowhistn ON DETECTIONS_PLATES_ALLOWED_HISTORICAL (TimeToLeaveReal)") public long timeToLeaveReal = 0;

	// PARKING
	@Column(name = "Parking", index = "CREATE INDEX parkingallowedhistn ON DETECTIONS_PLATES_ALLOWED_HISTORICAL (Parking)") public String parking = null;
	/**
	 * Parking stays null and manual stays false unless copied from a queue record, because the
	 * camera-only constructor never sets them.
	 */
	@Column(name = "Manual", index = "CREATE INDEX manualallowedhistn ON DETECTIONS_PLATES_ALLOWED_HISTORICAL (Manual)") public boolean manual = false;



	///////////////////
	/// CONSTRUCTOR ///
	///////////////////

	public DetectionsPlatesAllowedHistorical() {
		super();
		// Field initializers run right after super(), so this clock value is assigned last; when
		// Jackson deserializes through this constructor, any insertionTimestamp present in the
		// JSON is set afterwards and replaces it.
		insertionTimestamp = System.currentTimeMillis();
	}

	@JsonIgnore
	public DetectionsPlatesAllowedHistorical(NeuralCameraDetection detection) throws Exception {
		// A null detection is accepted: the parent receives null, and the guard below leaves
		// detection time at 0 and location as the parent left it.
		super(detection);
		insertionTimestamp = System.currentTimeMillis();
		if (detection != null) {
			detectionTimestamp = detection.timestamp;
			// The camera identifier becomes the location, and every other plate and ticket field
			// is left to the parent constructor.
			location = detection.camera;
		}
	}

	/**
	 * Copies a parking-queue record into history field by field.
	 */
	@JsonIgnore
	public DetectionsPlatesAllowedHistorical(DetectionsPlatesParking detectionParking) throws Exception {
		// The argument must be non-null, because its detection field is read to call super before
		// any other step, so a null source throws a NullPointerException.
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
		// The source's insertion time is not kept; the clock value is taken instead. For example,
		// a plate detected at time 1000 and archived at time 5000 gets detectionTimestamp 1000 and
		// insertionTimestamp 5000.
		insertionTimestamp = System.currentTimeMillis();
		detectionTimestamp = detectionParking.detectionTimestamp;
		ticketTimeToLeave = detectionParking.ticketTimeToLeave;
		timeToLeaveReal = detectionParking.timeToLeaveReal;
		parking = detectionParking.parking;
		manual = detectionParking.manual;
	}

	/**
	 * Performs the same field-by-field copy as the parking constructor, reading from a
	 * distracted-queue record.
	 */
	@JsonIgnore
	public DetectionsPlatesAllowedHistorical(DetectionsPlatesDistracted detectionDistracted) throws Exception {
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
	 * Performs the same copy from an allowed-queue record, keeping its detection time as this
	 * row's primary key.
	 */
	@JsonIgnore
	public DetectionsPlatesAllowedHistorical(DetectionsPlatesAllowed detectionAllowed) throws Exception {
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
	 * The transit source also carries exit and barrier times, but this table has no columns for
	 * them, so only the shared fields are carried over.
	 */
	@JsonIgnore
	public DetectionsPlatesAllowedHistorical(DetectionsPlatesTransit detectionTransit) throws Exception {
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
		parking = detectionTransit.parking;
		manual = detectionTransit.manual;
	}

	/**
	 * As with transit, the border record's exit time, barrier times and barrier-2 access method
	 * have no column here and are not copied.
	 */
	@JsonIgnore
	public DetectionsPlatesAllowedHistorical(DetectionsPlatesBorder detectionBorder) throws Exception {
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
		parking = detectionBorder.parking;
		manual = detectionBorder.manual;
	}
}
