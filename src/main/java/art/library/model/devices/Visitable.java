/*
 * Double dispatch: Application.accept hands itself to visitor.visit, together with the commands
 * when they are given.
 */
package art.library.model.devices;

public interface Visitable
{
	public void accept(Visitor visitor);

	public void accept(Visitor visitor, DeviceCommands commands);
}
