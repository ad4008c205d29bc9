package art.library.model.devices.lpr.neural.types;

/**
 * One plate read by a camera: when it was read and by which camera. Kept inside the JSON VALUE
 * of the rows that carry it.
 */
public class NeuralCameraDetection {

	public long timestamp = 0;
	public String camera = null;
}
