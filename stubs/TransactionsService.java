package stubs;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the transactions service, the sign-in service that the server asks about /session
 * tokens (ControllerTransactions). It listens with the project's TCP protocol (Serialization.listen)
 * and answers operation checkToken of set with true only for the tokens it was started with.
 * Start: stubs.TransactionsService port token...
 */
public class TransactionsService extends Thread
{
	private final ServerSocket serverSocket;
	private final List<String> ltoken;

	public TransactionsService(int port, String... tokens) throws Exception
	{
		serverSocket = new ServerSocket(port);
		ltoken = Arrays.asList(tokens);
		setDaemon(true);
	}

	public static void main(String[] args) throws Exception
	{
		new TransactionsService(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length)).run();
	}

	public InteropResponse set(InteropParameters parameters) throws SerializationException
	{
		if (!"checkToken".equals(parameters.getParameterValue("operation"))) throw new SerializationException("Unknown operation: " + parameters.getParameterValue("operation"));
		return new InteropResponse(ltoken.contains(parameters.getParameterValue("token")));
	}

	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				Socket socket = serverSocket.accept();
				new Thread(() -> {
					try (socket)
					{
						DataInputStream din = new DataInputStream(socket.getInputStream());
						DataOutputStream dout = new DataOutputStream(socket.getOutputStream());
						while (true) Serialization.listen(this, din, dout);
					}
					catch (Exception exception)
					{
					}
				}).start();
			}
			catch (Exception exception)
			{
				return;
			}
		}
	}
}
