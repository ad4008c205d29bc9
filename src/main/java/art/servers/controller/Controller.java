package art.servers.controller;

/**
 * A server thread that runs until it is closed.
 */
public class Controller extends Thread
{
	protected volatile boolean exit = false;

	public void close()
	{
		exit = true;
		interrupt();
	}
}
