/*
 * Called back by accept with the device, and also with the commands in the second form.
 */
package art.library.model.devices;

public interface Visitor
{
	public void visit(Device device);

	public void visit(Device device, DeviceCommands commands);
}
