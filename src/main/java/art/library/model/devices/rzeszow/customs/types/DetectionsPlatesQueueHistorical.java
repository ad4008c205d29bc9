package art.library.model.devices.rzeszow.customs.types;

import art.library.model.devices.lpr.neural.types.NeuralCameraDetection;
import art.library.persistence.annotations.Column;

/**
 * The columns both history tables share, declared once here so that no column is repeated. They
 * carry no index, as an index statement names one table.
 */
public class DetectionsPlatesQueueHistorical {

	// DETECTION
	@Column(name = "Location") public String location = null;
	@Column(name = "DetectionPlate") public String detectionPlate = null;
	@Column(name = "DetectionLane") public int detectionLane = 0;
	@Column(name = "DetectionCountry") public String detectionCountry = null;

	// TICKET
	@Column(name = "TicketAbsoluteNumber") public long ticketAbsoluteNumber = 0;
	@Column(name = "TicketRelativeNumber") public long ticketRelativeNumber = 0;
	@Column(name = "TicketTimestamp") public long ticketTimestamp = 0;
	@Column(name = "Length") public double length = 0;
	@Column(name = "Priority") public boolean priority = false;

	// Only in the JSON VALUE
	public NeuralCameraDetection detection = null;

	public DetectionsPlatesQueueHistorical() {
	}

	public DetectionsPlatesQueueHistorical(NeuralCameraDetection detection) {
		this.detection = detection;
	}
}
