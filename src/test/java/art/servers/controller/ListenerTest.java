/*
 * Starts one colors server through TestServer and checks its HTTP, HTTPS and TCP listeners from
 * outside. The server is configured with a generated keystore and a transactions service that
 * accepts only the token "good". start() runs once and fills the static client, base URLs and TCP
 * port that every test shares, so no test may run before it. send() speaks raw HTTP with optional
 * Basic credentials, while login() and TestServer.request() drive the token endpoints. One test
 * briefly changes the shared token expiration and sets it back.
 */
package art.servers.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceInvokeListener;
import art.library.model.devices.application.Application;
import art.library.model.devices.application.ApplicationInformation;
import art.servers.Shared;
import art.servers.colorsserver.TestServer;
import art.servers.configuration.ConfigurationListenerHttp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.TransactionsService;

public class ListenerTest
{
	/**
	 * JSON members spliced into both the http and https listener configurations, so both accept
	 * the same accounts: reader may only read, and writer may also write.
	 */
	static final String USERS = "\"Read user\":\"reader\",\"Read password\":\"rp\",\"Write user\":\"writer\",\"Write password\":\"wp\"";
	static String http, https;
	static int tcp;
	static HttpClient client;

	@BeforeAll
	static void start() throws Exception
	{
		// The process id keeps parallel runs from sharing one file. Deleting it first matters
		// because -genkeypair fails if the alias already exists in the keystore.
		File keystore = new File(System.getProperty("java.io.tmpdir"), "colorsserver-" + ProcessHandle.current().pid() + ".jks");
		keystore.delete();
		keystore.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
			"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "JKS",
			"-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());

		// The same keystore is loaded as the client's trust store, so the client trusts exactly
		// the server's own certificate.
		KeyStore trusted = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keystore))
		{
			trusted.load(in, "secret".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance("SunX509");
		trust.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);
		client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(ssl).build();

		// Each service gets its own free port; the transactions port is written into the
		// "Transactions" section below.
		int transactions = TestServer.freePort();
		new TransactionsService(transactions, "good").start();
		tcp = TestServer.freePort();
		int httpPort = TestServer.freePort(), httpsPort = TestServer.freePort();
		http = "http://127.0.0.1:" + httpPort;
		https = "https://127.0.0.1:" + httpsPort;
		TestServer.start("{\"Application\":{\"Identifier\":\"colorsserver\",\"Heartbeat\":500},"
			+ "\"Listener\":{\"Address\":\"127.0.0.1\",\"Port\":" + tcp + "},"
			+ "\"Listener http\":{\"Port\":" + httpPort + "," + USERS + "},"
			+ "\"Listener https\":{\"Port\":" + httpsPort + "," + USERS + ",\"Keystore location\":\"" + keystore.getPath() + "\",\"Keystore password\":\"secret\",\"Token expiration time\":60},"
			+ "\"Transactions\":{\"Address\":\"127.0.0.1\",\"Port\":" + transactions + ",\"Timeout\":5000}}");
		// Polls for up to 50 × 100 ms = 5 s until HTTPS gives any status. A 401 from the
		// unauthenticated /get already counts as up; if it never answers, the tests fail later
		// rather than here.
		for (int i = 0; i < 50 && send(https + "/get", null, null)[0].equals("0"); i++) Thread.sleep(100);
	}

	/**
	 * Status code and body, with Basic credentials "user:password" when given; "0" while nothing listens
	 * or no whole answer comes within 10 s.
	 */
	static String[] send(String url, String body, String credentials) throws Exception
	{
		// The request timeout and the 10 s wait on the future both bound each call.
		HttpRequest.Builder request = HttpRequest.newBuilder(new URI(url)).timeout(java.time.Duration.ofSeconds(10));
		if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body));
		if (credentials != null) request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		try
		{
			HttpResponse<String> response = client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).get(10, TimeUnit.SECONDS);
			return new String[] { "" + response.statusCode(), response.body() };
		}
		catch (java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException exception)
		{
			// A refused connection arrives wrapped in ExecutionException, so "0" means nothing
			// answered; other exceptions propagate to the test.
			return new String[] { "0", exception.toString() };
		}
	}

	/**
	 * Returns the bare token on 200, otherwise "status body", so a failure compares as one string
	 * such as "401 Authentication error".
	 */
	static String login(String username, String password) throws Exception
	{
		String[] answer = TestServer.request(http + "/login", "{\"Username\":\"" + username + "\",\"Password\":\"" + password + "\"}");
		return answer[0].equals("200") ? answer[1] : answer[0] + " " + answer[1];
	}

	@Test
	void loginGivesTokenToConfiguredUsersOnly() throws Exception
	{
		// A token of at least 40 URL-safe Base64 characters. The rejected logins use a valid
		// password with the wrong user, and an unknown user.
		assertTrue(login("writer", "wp").matches("[A-Za-z0-9_-]{40,}"));
		assertEquals("401 Authentication error", login("reader", "wp"));
		assertEquals("401 Authentication error", login("nobody", "rp"));
	}

	@Test
	void tokenOpensArtUntilItExpires() throws Exception
	{
		String token = login("reader", "rp");
		String[] answer = TestServer.request(http + "/art?operation=getApplication&token=" + token, null);
		assertEquals("200", answer[0]);
		assertInstanceOf(Application.class, Serialization.deserialize(Device.class, answer[1]));

		// Swaps one middle character between A and B, so the token always differs; for a
		// 40-character token that is index 20.
		int middle = token.length() / 2;
		String tampered = token.substring(0, middle) + (token.charAt(middle) == 'A' ? 'B' : 'A') + token.substring(middle + 1);
		assertEquals("401 Invalid token", String.join(" ", TestServer.request(http + "/art?operation=getApplication&token=" + tampered, null)));

		// Only the token issued while the expiration is 1 is expected to lapse. Setting 60 back at
		// once keeps it from affecting later logins, and the 1.1 s sleep outlasts the 1.
		Shared.configuration.listenerHttps.tokenExpirationTime = 1;
		String expiring = login("reader", "rp");
		Shared.configuration.listenerHttps.tokenExpirationTime = 60;
		Thread.sleep(1100);
		assertEquals("401 Invalid token", String.join(" ", TestServer.request(http + "/art?operation=getApplication&token=" + expiring, null)));
	}

	@Test
	void artAndSessionReachSetOfTheColorsListener() throws Exception
	{
		// The same error from /art with a login token and /session with the session token shows
		// both paths reach the same device lookup.
		assertEquals("400 Device not found: none", String.join(" ", TestServer.request(http + "/art?operation=writeAllTables&device=none&token=" + login("writer", "wp"), "{}")));
		assertEquals("400 Device not found: none", String.join(" ", TestServer.request(http + "/session?operation=writeAllTables&device=none&token=good", "{}")));
		// %C3%B1 is the UTF-8 percent-encoding of ñ, so the message checks that the query is
		// decoded as UTF-8.
		assertEquals("400 Device not found: \u00f1", String.join(" ", send(http + "/session?operation=writeAllTables&device=%C3%B1&token=good", "{}", null)));
	}

	@Test
	void sessionNeedsATokenKnownToTheTransactionsService() throws Exception
	{
		String[] answer = TestServer.request(http + "/session?operation=getDevices&token=good", null);
		assertEquals("200", answer[0]);
		// With a known token the device list deserializes and holds one device.
		assertEquals(1, ((Device[]) Serialization.deserialize(Device[].class, answer[1])).length);
		assertEquals("400 Invalid session", String.join(" ", TestServer.request(http + "/session?operation=getDevices&token=bad", null)));
	}

	@Test
	void gisRecordsTheQuery() throws Exception
	{
		// The log line is read from standard output. The finally block restores it even when the
		// request fails, so later tests still print normally.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try
		{
			assertEquals("200", TestServer.request(http + "/gis?layer=roads&bbox=1,2", null)[0]);
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(log.toString().contains("GIS - layer=roads&bbox=1,2"), log.toString());
	}

	@Test
	void getAndSetAskForTheirBasicCredentialsOnHttpAndHttps() throws Exception
	{
		// No credentials gives 401. Reader passes /get but not /set. Writer passes authentication
		// and reaches the operation dispatch, which rejects put.
		for (String base : new String[] { http, https })
		{
			assertEquals("401", send(base + "/get?operation=getDevices", null, null)[0]);
			assertEquals("200", send(base + "/get?operation=getDevices", null, "reader:rp")[0]);
			assertEquals("401", send(base + "/set?operation=put", "{}", "reader:rp")[0]);
			assertEquals("400 Unknown operation: put", String.join(" ", send(base + "/set?operation=put", "{}", "writer:wp")));
		}
	}

	@Test
	void httpsListensOnceItsKeystoreOpens() throws Exception
	{
		// Reuses the shared keystore with a wrong password, then corrects the password 1.5 s after
		// construction. The loop then polls up to 5 s for a 200, which only comes once the
		// listener has opened the keystore with the corrected password.
		ConfigurationListenerHttp configuration = (ConfigurationListenerHttp) Serialization.deserialize(ConfigurationListenerHttp.class,
			"{\"Port\":" + TestServer.freePort() + "," + USERS + ",\"Keystore location\":\"" + Shared.configuration.listenerHttps.keystoreLocation + "\",\"Keystore password\":\"wrong\"}");
		ControllerListenerHttps listener = new ControllerListenerHttps(configuration);
		Thread.sleep(1500);
		configuration.keystorePassword = "secret";
		String url = "https://127.0.0.1:" + configuration.port + "/get?operation=getDevices";
		long end = System.currentTimeMillis() + 5000;
		String[] answer;
		while (!(answer = send(url, null, "reader:rp"))[0].equals("200") && System.currentTimeMillis() < end) Thread.sleep(100);
		assertEquals("200", answer[0]);
		listener.close();
	}

	@Test
	void deviceInvokeReachesTheListenerImplementation() throws Exception
	{
		// A client-side Application whose server address and port point at the TCP listener.
		ApplicationInformation information = new ApplicationInformation();
		information.setIdentifier("client");
		information.serverAddress = "127.0.0.1";
		information.serverPort = tcp;
		Application device = new Application(information);

		InteropParameters parameters = new InteropParameters();
		parameters.addParameter("operation", "getApplication");
		// The first value of the synchronous answer is the requested device as UTF-8 JSON bytes.
		byte[] json = (byte[]) device.invoke("get", parameters).getValue()[0];
		assertInstanceOf(Application.class, Serialization.deserialize(Device.class, new String(json, StandardCharsets.UTF_8)));

		CompletableFuture<String> answer = new CompletableFuture<>();
		InteropParameters unknown = new InteropParameters();
		unknown.addParameter("operation", "nothing");
		// Either callback completes the future. The unknown operation is expected through
		// exception() with the server's message, and the 10 s wait outlasts the 5000 ms invoke
		// timeout.
		device.invokeAsync("get", unknown, 5000, new DeviceInvokeListener()
		{
			public void response(InteropResponse response)
			{
				answer.complete("response");
			}

			public void exception(SerializationException exception)
			{
				answer.complete(exception.getMessage());
			}
		});
		assertEquals("Unknown operation: nothing", answer.get(10, TimeUnit.SECONDS));
	}
}
