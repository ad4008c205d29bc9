package art.servers;

/**
 * Error of a server operation, such as a device that refuses or does not answer.
 */
public class ServerException extends Exception
{
	public ServerException(String message)
	{
		super(message);
	}
}
