/*
 * Accepts TCP clients on the configured port and serves each one on its own thread. Each
 * connection thread passes its socket streams, in a loop, to Serialization.listen together with
 * the current ListenerImplementation. The listener thread rebuilds the server socket after any
 * accept failure or timeout, caps the number of open connections, and interrupts every connection
 * while the server is disabled. The listener thread and every connection thread share the
 * connection list, which the Mutex guards: write locks for adding and removing, read locks for
 * iterating.
 */
package art.servers.controller;

import art.library.interop.serialization.Serialization;
import art.library.utils.synchro.Mutex;
import art.servers.Shared;
import art.servers.configuration.ConfigurationListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class ControllerListener extends Controller{
	private ConfigurationListener configuration;
	private ServerSocket serverSocket;
	private List<Connection> lconnection = new ArrayList<Connection>();
	private ListenerImplementation implementation = null;
	private Mutex mutex = new Mutex();

	public ControllerListener(ConfigurationListener configuration){
		super();
		setName(this.getClass().getName() + " : " + this.getName());
		this.configuration = configuration;
		implementation = new ListenerImplementation();
		start();
	}

	public ListenerImplementation getListenerImplementation(){return implementation;}
	/**
	 * Connections read the implementation field on every listen call, so a replacement applies to
	 * requests handled after the change.
	 */
	public void setListenerImplementation(ListenerImplementation implementation){this.implementation = implementation;}

	public void run(){
		Shared.logger.saveAnnotation(Shared.getMessage("Listener"), Shared.getMessage("Started"));
		while(!isInterrupted() && !exit){
			if (Shared.isServerEnabled()){
				try{
					Socket	socket = null;
					Shared.controllerStatus.setStatus(1, Shared.getMessage("Listener"), Shared.getMessage("Waiting for connections"));
					connect();
					// accept() blocks for up to configuration.timeout ms. A timeout or any other
					// failure here, including a null server socket after a failed connect, lands
					// in the catch, which closes the server socket so the next round opens a new
					// one.
					socket = serverSocket.accept();
					mutex.lockWrite();
					try{
						// The new socket is closed at once when the list already holds
						// configuration.connections entries or the limit is negative.
						if ((lconnection.size() >= configuration.connections) || (configuration.connections < 0)){
							socket.close();
						}else{
							Connection connection = new Connection(socket);
							lconnection.add(connection);
							connection.start();
						}
					}finally{
						mutex.releaseWrite();
					}
				}catch(Exception e){
					disconnect();
				}
			}else{
				// While the server is disabled, connections are only interrupted. Each one leaves
				// its listen loop at its next check and then removes itself from the list.
				mutex.lockRead();
				try{
					for (Connection connection : lconnection){
						connection.interrupt();
					}
				}finally{
					mutex.releaseRead();
				}
			}
		}
		Shared.controllerStatus.setStatus(3, Shared.getMessage("Listener"), Shared.getMessage("Interrupted"));
		Shared.logger.saveAnnotation(Shared.getMessage("Listener"), Shared.getMessage("Interrupted"));
		disconnect();
	}

	private void connect(){
		// An open server socket is kept; a new one is created only after disconnect has set the
		// field to null.
		if (serverSocket != null) return;
		disconnect();
		try{
			serverSocket = new ServerSocket(configuration.port);
			serverSocket.setSoTimeout(configuration.timeout);
			Shared.controllerStatus.setStatus(1, Shared.getMessage("Listener"), Shared.getMessage("Listening") + " (" + configuration.port + ")");
			Shared.logger.saveAnnotation(Shared.getMessage("Listener"), Shared.getMessage("Listening") + " (" + configuration.port + ")");
		}catch(Exception e){
			Shared.logger.saveAnnotation(Shared.getMessage("Listener"), Shared.getMessage("Error creating server socket %1").replace("%1", configuration.port + ""));
			//WAIT 5 secs to next reconnection
			try{
				// After a bind failure the thread waits 5 s. accept() then fails on the null
				// socket, and the loop comes back here.
				sleep(5000);
			}catch(Exception ex){
				interrupt();
			}
		}
	}

	private void disconnect(){
		if (serverSocket != null){
			Shared.logger.saveAnnotation(Shared.getMessage("Listener"), Shared.getMessage("Disconnected"));
			try{serverSocket.close();}catch(Exception e){}
			serverSocket = null;
		}
		Shared.controllerStatus.setStatus(3, Shared.getMessage("Listener"), Shared.getMessage("Disconnected"));
	}

	private class Connection extends Thread{
		private String name, address;
		private Socket socket;

		public Connection(Socket socket)throws SocketException{
			address = socket.getInetAddress().getHostAddress();
			name = address + ":" + socket.getPort();
			this.socket = socket;
			// A zero timeout makes reads from this client wait with no limit.
			this.socket.setSoTimeout(0);
		}

		public void run(){
			try{
				// The count includes this connection, since it was added to the list before
				// start().
				Shared.controllerStatus.setStatus(1, address, Shared.getMessage("Connections") + " (" + getConnections(address) + ")");
				DataInputStream din = new DataInputStream(socket.getInputStream());
				DataOutputStream dout = new DataOutputStream(socket.getOutputStream());
				while (!isInterrupted() && !exit){
					Serialization.listen(implementation,din,dout);
				}
			}catch(Exception e){
			}
			// Any exception, such as the client closing the stream, ends the loop; close then
			// frees this slot in the connection limit.
			close();
		}

		private void close(){
			try{
				socket.close();
			}catch(Exception exc){
			}
			mutex.lockWrite();
			try{
				lconnection.remove(this);
			}finally{
				mutex.releaseWrite();
			}
		}
	}

	/**
	 * Counts the list entries from the same host address while holding the read lock.
	 */
	private int getConnections(String address){
		int result = 0;
		mutex.lockRead();
		try{
			for (Connection connection : lconnection){
				try{
					if (connection.address.equals(address))
						result++;
				}catch(Exception exc){
				}
			}
		}finally{
			mutex.releaseRead();
		}
		return result;
	}
}
