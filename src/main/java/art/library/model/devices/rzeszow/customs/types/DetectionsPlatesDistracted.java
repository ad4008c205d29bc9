/*
 * Holds one detection in the distracted queue as public fields with defaults and no methods. Its
 * fields match the allowed and parking detections one for one, with none annotated for a table.
 */
package art.library.model.devices.rzeszow.customs.types;

import art.library.model.devices.lpr.neural.types.NeuralCameraDetection;

/**
 * A plate detection in the distracted queue.
 */
public class DetectionsPlatesDistracted {

	/**
	 * Timestamp and camera of the plate read; null until it is set.
	 */
	public NeuralCameraDetection detection = null;
	public String location = null;
	public String detectionPlate = null;
	public int detectionLane = 0;
	public String detectionCountry = null;
	public long ticketAbsoluteNumber = 0;
	public long ticketRelativeNumber = 0;
	public long ticketTimestamp = 0;
	public double length = 0;
	public boolean priority = false;
	public long detectionTimestamp = 0;
	public long ticketTimeToLeave = 0;
	public long timeToLeaveReal = 0;
	public String parking = null;
	public boolean manual = false;
}
