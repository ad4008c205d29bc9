package art.servers.colorsserver;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the server through Main with a configuration written for the test, and asks it over HTTP.
 */
public class TestServer
{
	public static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	public static void start(String configuration) throws Exception
	{
		File file = File.createTempFile("colorsserver", ".json");
		file.deleteOnExit();
		Files.writeString(file.toPath(), configuration);
		Main.main(new String[] { file.getPath() });
		// The listeners bind in their own threads: wait until each configured one listens.
		for (int i = 0; i < 100 && !(listening("Listener") && (Shared.configuration.listenerHttp == null || listening("Listener http"))
			&& (Shared.configuration.listenerHttps == null || listening("Listener https"))); i++) Thread.sleep(100);
	}

	private static boolean listening(String group)
	{
		return Shared.controllerStatus.getApplication().getDeviceStatus().lannotation.stream().anyMatch(a -> a.group.equals(group) && a.message.startsWith("Listening"));
	}

	/**
	 * Status code and body of a request; a body is sent with POST.
	 */
	public static String[] request(String url, String body) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URI(url).toURL().openConnection();
		if (body != null)
		{
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int code = connection.getResponseCode();
		byte[] data = (code < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
		return new String[] { "" + code, new String(data, StandardCharsets.UTF_8) };
	}
}
