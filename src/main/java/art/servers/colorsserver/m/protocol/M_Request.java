package art.servers.colorsserver.m.protocol;

import art.servers.ServerException;
import art.servers.colorsserver.Shared;
import art.servers.controller.ControllerDevice;

/**
 * One query waiting on the shared link: the connection sends it, matches the response to it and
 * hands it over with receive, while the driver waits in waitResponse.
 */
public class M_Request {

	public M_Message request = null;
	public M_Message response = null;
	public ControllerDevice controller = null;

	/**
	 * Set when waitResponse gave up, so the connection drops the request.
	 */
	public volatile boolean finishedByTimeout = false;

	/**
	 * Called by the connection once the request is written.
	 */
	public void send(int timeout) {
	}

	public synchronized void receive(M_Message response) {
		this.response = response;
		notifyAll();
	}

	/**
	 * Waits for the response; throws when none came within timeout milliseconds.
	 */
	public synchronized void waitResponse(int timeout) throws ServerException, InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (response == null && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
		if (response == null) {
			finishedByTimeout = true;
			throw new ServerException(Shared.getMessage("Timeout Error"));
		}
	}
}
