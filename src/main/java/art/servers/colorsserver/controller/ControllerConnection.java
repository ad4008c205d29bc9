/*
 * Runs as a Controller thread that keeps a TCP link to a controller open, reads one message per
 * pass and pairs each framed reply with the pending request it answers. Callers send through
 * addM_Request, which writes the bytes and queues the request. The run loop reconnects when
 * needed, drops requests that timed out, reads, acknowledges and hands each matched reply to its
 * request. The request list is shared between these paths and guarded by mutexListRequest.
 */
package art.servers.colorsserver.controller;

import art.library.model.devices.Device;
import art.library.utils.synchro.Mutex;
import art.servers.ServerException;
import art.servers.colorsserver.Shared;
import art.servers.colorsserver.m.protocol.M_Message;
import art.servers.colorsserver.m.protocol.M_ProtocolAnalyser;
import art.servers.colorsserver.m.protocol.M_Request;
import art.servers.controller.Controller;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class ControllerConnection extends Controller {
	
	private String address = null;
	private int port = 0;
	private int timeout = 0;
	/**
	 * Copied into every parsed frame; it also decides whether ack sends an ACK byte after each
	 * read.
	 */
	private boolean hasCRC = false;
	
	private Socket socket = null;
	private InputStream is = null;
	private OutputStream os = null;
	/**
	 * True only after the socket and both streams are open. connect opens a new socket only while
	 * this is false, and disconnect clears it.
	 */
	private boolean connected = false;
	
	private Mutex mutexListRequest = new Mutex();
	/**
	 * Requests already sent and awaiting a reply, in send order. The run loop and addM_Request
	 * callers touch this list only under mutexListRequest.
	 */
	private List<M_Request> lrequest = new ArrayList<M_Request>();
	
	public ControllerConnection(String address, int port, int timeout, boolean hasCRC) {
		this.address = address;
		this.port = port;
		this.timeout = timeout;
		this.hasCRC = hasCRC;
		// The name combines address, port, timeout and CRC flag, and it prefixes the log lines
		// written by read and receive.
		setName(Shared.getMessage("Controller connection") + " " + address+":"+port+","+timeout+","+hasCRC);
	}

	@Override
	public void run() {
		// Each pass reconnects if needed, prunes timed-out requests and reads one message. Any
		// Exception is swallowed so the loop keeps running, with a 50 ms pause between passes. An
		// Error is rethrown after the pause and ends the thread.
		while (!isInterrupted() && !exit) {
			try {
				

				connect();
				
				long millis = System.currentTimeMillis();
				clearM_Request();
				if (lrequest.size()>10)
					System.out.println(Device.getDate(System.currentTimeMillis())+" - "+address+":"+port+" - 0.RCV: "+(System.currentTimeMillis()-millis)+" - "+lrequest.size());
				
				if (connected) {
					M_Message response = receive();
					
					// The acknowledgement follows each message read, whatever its type, before
					// matching; it is skipped when receive throws.
					ack();
					M_Request request = getM_Request(response);
					if (request!=null) {
						removeM_Request(request, response);
					}
				}
			} catch (Exception e) {
			} catch (Throwable e) {
				try { sleep(50); } catch (Exception e1) { }
				throw e;
			}
			try { sleep(50); } catch (Exception e) { }
		}
	}
	
	/**
	 * Changes the read timeout of the current socket only; connect applies the timeout field again
	 * on reconnect. With no socket, the call does nothing.
	 */
	public void setTimeout(int timeout) {
		try {
			socket.setSoTimeout(timeout);
		} catch (Exception e) { }
	}
	
	private void clearM_Request() {
		try {
			mutexListRequest.lockWrite();
			// Timed-out requests are collected first and removed afterwards, because removing
			// inside the for-each loop would throw ConcurrentModificationException.
			List<M_Request> lremove = new ArrayList<M_Request>(); 
			for (M_Request request:lrequest) {
				if (request.finishedByTimeout) {
					lremove.add(request);
				}
			}
			if (lremove.size()>0)
				lrequest.removeAll(lremove);
		} catch (Exception e) {
		} finally {
			mutexListRequest.releaseWrite();
		}
	}
	
	public void addM_Request(M_Request request) {
		try {
			// The write lock is held across sending and queueing, so a reply read in the meantime
			// is matched only after release, when the request is already listed. If sending fails,
			// for example with no open socket, the error is swallowed and the request is never
			// queued.
			mutexListRequest.lockWrite();
			send(request.request.toByteArray());
			request.send(timeout);
			lrequest.add(request);
		} catch (Exception e) {
		} finally {
			mutexListRequest.releaseWrite();
		}
	}
	
	private void removeM_Request(M_Request request, M_Message response) {
		try {
			mutexListRequest.lockWrite();
			// The reply is delivered and the request is dropped under one lock, so pruning cannot
			// run in between.
			request.receive(response);
			lrequest.remove(request);
		} catch (Exception e) {
		} finally {
			mutexListRequest.releaseWrite();
		}
	}
	
	private M_Request getM_Request(M_Message response) {
		try {
			mutexListRequest.lockRead();
			// Single-byte ACK, NACK and 0x30–0x3F messages carry no controller or table, so they
			// never match a request.
			if (response.isAck || response.isNack || response.isTrcam) return null;
			
			for (M_Request request:lrequest) {
				// Requests are scanned oldest first, and the first live one with the same
				// controller and table wins. A counting detector query accepts a 0x33 reply
				// whatever its own directive. For the other listed directives, the reply directive
				// must equal the request's, and a directive that is not listed never matches.
				if (!request.finishedByTimeout && request.request.controller==response.controller && request.request.table==response.table) {
					if (request.request.isCountingDetectorQuery() && response.directive==0x33)
						return request;
					switch (request.request.directive) {
						case 0x10:
							if (request.request.directive==response.directive && request.request.controller==response.controller)
								return request;
							break;
						case 0x11:
							if (request.request.directive==response.directive && request.request.controller==response.controller)
								return request;
							break;
						case 0x12:
							if (request.request.directive==response.directive && request.request.controller==response.controller)
								return request;
							break;
						case 0x14:
							if (request.request.directive==response.directive && request.request.controller==response.controller)
								return request;
							break;
						case 0x30:
							if (request.request.directive==response.directive && request.request.controller==response.controller)
								return request;
							break;
						case 0x33:
							if (request.request.isCountingDetectorQuery())
								return request;
							break;
						case 0x34:
							if (request.request.directive==response.directive && request.request.controller==response.controller)
								return request;
							break;
						case 0x35:
							if (request.request.directive==response.directive && request.request.controller==response.controller)
								return request;
							break;
						case 0x36:
							if (request.request.directive==response.directive && request.request.controller==response.controller)
								return request;
							break;
						case 0x37:
							if (request.request.directive==response.directive && request.request.controller==response.controller)
								return request;
							break;
						case 0x39:
							if (request.request.directive==response.directive && request.request.controller==response.controller)
								return request;
							break;
					}
				}
			}

			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			mutexListRequest.releaseRead();
		}	
	}
	
	public void connect() {
	    try {
	    	// A failure here closes whatever was opened, and the next run pass retries.
	    	if (socket==null || !connected) {
				socket = new Socket(address, port);
				socket.setSoTimeout(timeout);
				is = socket.getInputStream();
				os = socket.getOutputStream();
				connected = true;
	    	}
	    } catch (Exception e) {
			try { disconnect(); } catch (Exception e1) { }
	    }
	}
	
	public void disconnect() throws ServerException, Exception {
		// Each close has its own catch, so one failure does not skip the others.
		try { is.close(); } catch (Exception e) { } 
		try { os.close(); } catch (Exception e) { } 
		try { socket.close(); } catch (Exception e) { }
		is = null;
		os = null;
		socket = null;
		if (connected) {
		}
		connected = false;
	}
	
	/**
	 * Sends and waits for the reply on the caller's thread. A SocketException also drops the link,
	 * so the run loop reconnects.
	 */
	public M_Message read(byte[] command) throws ServerException, Exception {
		try {
			send(command);
			return receive();
		} catch (SocketException e) {
			System.out.println(getName()+" Socket.EX.read: "+e.toString());
			disconnect();
			throw e; 
		} catch (Exception e) {
			System.out.println(getName()+" EX.read: "+e.toString());
			e.printStackTrace();
			throw e; 
		}
	}
	
	public void send(byte[] command) throws ServerException, Exception {
		socket.getOutputStream().write(command);
		socket.getOutputStream().flush();			
	}
	
	public M_Message receive() throws ServerException, Exception {
		boolean salir = false;
		int res = 0;
		int apuntador = 0;
		byte trama[] = null;
		byte resultado[] = null;
		int longitud = 0;
		
		try {
			while ((res = is.read())==0) sleep(10); 
			
			if (res!=-1) {
				// Skip any leading 0x11 bytes
				if (res == 0x11) {
					while (res == 0x11) res = is.read(); 
				}
				if (res==M_ProtocolAnalyser.ACK) {
					M_Message message = new M_Message();
					message.isAck = true;
					message.setData(new int[] {res});
					return message;
				}
				if (res==M_ProtocolAnalyser.NACK) {
					M_Message message = new M_Message();
					message.isNack = true;
					message.setData(new int[] {res});
					return message;
				}
				// Once ACK and NACK are ruled out, bytes 0x30 to 0x3F are taken as single-byte
				// messages flagged isTrcam.
				if (res>=0x30 && res<=0x3F) {
					M_Message message = new M_Message();
					message.isTrcam = true;
					message.setData(new int[] {res});
					return message;
				}
				// Frame from 0x02 up to and including 0x03
				if (res==M_ProtocolAnalyser.STX) {
					apuntador = 0;
					trama = new byte[4096];
					trama[apuntador] = (byte)res;
					apuntador++;
						while (res!=M_ProtocolAnalyser.ETX) {
							res = is.read();
							if (res==-1) break;
							// The check comes before each store, so a 4096-byte frame fits and a
							// 4097th byte raises the error, which the general catch turns into a
							// disconnect.
							if (apuntador>=trama.length) {
								throw new Exception("Frame exceeds " + trama.length + " bytes");
							}
							trama[apuntador] = (byte)res;
							apuntador++;
						}
					// The length counts both delimiters: STX, two data bytes and ETX give 4, and
					// all four bytes are passed to the message.
					longitud = apuntador;
				}
			}
		} catch (SocketTimeoutException e) {
				System.out.println(getName()+" Timeout.EX.rcv: "+e.toString());
		} catch (Exception e) {
			System.out.println(getName()+" EX.rcv: "+e.toString());
			e.printStackTrace();
			disconnect();
			throw e; 
		}
		
		// End of stream (the controller closed the link) is reported as a timeout error, and the
		// link is dropped so the next pass reconnects.
		if (res==-1) {
			disconnect();
			throw new Exception(Shared.getMessage("Timeout Error"));
		}
		
		resultado = new byte[longitud];
		System.arraycopy(trama, 0, resultado, 0, longitud);
		M_Message message = new M_Message();
		message.hasCRC = hasCRC;
		message.setData(resultado);
		message.fillInformation();
		return message;
	}
	
	public void ack() {
		// The ACK byte is sent only on CRC links, and a failed send is ignored.
		if (hasCRC) {
			byte e[] = new byte[] {M_ProtocolAnalyser.ACK};
			try {
				send(e);
			} catch (Exception e2) { }
		}
	}
}
