package art.library.interop.serialization;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * JSON serialization of the model and the TCP calls between a client (invoke) and a listener
 * (listen). Each message on the socket is a 4-byte length followed by that many bytes of JSON.
 */
public class Serialization
{
	private static final ObjectMapper mapper = JsonMapper.builder()
		.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
		.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
		.configure(MapperFeature.USE_BASE_TYPE_AS_DEFAULT_IMPL, true)
		.visibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
		.visibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE)
		.build();

	/**
	 * A call: the method of the listener implementation and its parameters.
	 */
	public static class Request
	{
		@JsonProperty("Method")
		public String method = null;

		@JsonProperty("Parameters")
		public InteropParameters parameters = null;
	}

	/**
	 * The answer of a call: its response, or the error it ended in.
	 */
	public static class Reply
	{
		@JsonProperty("Response")
		public InteropResponse response = null;

		@JsonProperty("Error")
		public String error = null;
	}

	public static String toString(Object object) throws SerializationException
	{
		try
		{
			return mapper.writeValueAsString(object);
		}
		catch (Exception exception)
		{
			throw new SerializationException(exception.getMessage(), exception);
		}
	}

	public static String toPrettyString(Object object) throws SerializationException
	{
		try
		{
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
		}
		catch (Exception exception)
		{
			throw new SerializationException(exception.getMessage(), exception);
		}
	}

	public static Object deserialize(Class<?> type, String json) throws SerializationException
	{
		try
		{
			return mapper.readValue(json, type);
		}
		catch (Exception exception)
		{
			throw new SerializationException(exception.getMessage(), exception);
		}
	}

	public static Object deserialize(Class<?> type, File file) throws SerializationException
	{
		try
		{
			return mapper.readValue(file, type);
		}
		catch (Exception exception)
		{
			throw new SerializationException(exception.getMessage(), exception);
		}
	}

	/**
	 * Deep copy through JSON; the copy has the runtime class of the object and of its parts.
	 * Callers such as M_SubcontrollerConfiguration.addAluvisaPlan declare no exception, so a
	 * failure is thrown unchecked.
	 */
	public static Object clone(Object object)
	{
		if (object == null) return null;
		try
		{
			return deserialize(object.getClass(), toString(object));
		}
		catch (SerializationException exception)
		{
			throw new IllegalStateException(exception.getMessage(), exception);
		}
	}

	/**
	 * Two objects are equal when their JSON is the same; two nulls are equal.
	 */
	public static boolean equals(Object object1, Object object2)
	{
		if (object1 == null || object2 == null) return object1 == object2;
		try
		{
			return toString(object1).equals(toString(object2));
		}
		catch (Exception exception)
		{
			return false;
		}
	}

	/**
	 * Client side: calls methodName of the listener at address:port and returns its
	 * InteropResponse. An error of the listener is thrown as a SerializationException.
	 */
	public static Object invoke(String methodName, InteropParameters parameters, String address, int port, int timeout) throws IOException, SerializationException
	{
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(address, port), timeout);
			socket.setSoTimeout(timeout);
			Request request = new Request();
			request.method = methodName;
			request.parameters = parameters;
			write(new DataOutputStream(socket.getOutputStream()), toString(request));
			Reply reply = (Reply) deserialize(Reply.class, read(new DataInputStream(socket.getInputStream())));
			if (reply.error != null) throw new SerializationException(reply.error);
			return reply.response;
		}
	}

	/**
	 * Listener side: reads one call, runs that method of the implementation with its parameters
	 * and writes back the response or the error. Blocks until a call arrives.
	 */
	public static void listen(Object implementation, DataInputStream din, DataOutputStream dout) throws IOException, SerializationException
	{
		Request request = (Request) deserialize(Request.class, read(din));
		Reply reply = new Reply();
		try
		{
			reply.response = (InteropResponse) implementation.getClass().getMethod(request.method, InteropParameters.class).invoke(implementation, request.parameters);
		}
		catch (InvocationTargetException exception)
		{
			reply.error = exception.getCause().getMessage() != null ? exception.getCause().getMessage() : exception.getCause().toString();
		}
		catch (Exception exception)
		{
			reply.error = exception.toString();
		}
		write(dout, toString(reply));
	}

	private static void write(DataOutputStream dout, String json) throws IOException
	{
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		dout.writeInt(data.length);
		dout.write(data);
		dout.flush();
	}

	private static String read(DataInputStream din) throws IOException
	{
		byte[] data = new byte[din.readInt()];
		din.readFully(data);
		return new String(data, StandardCharsets.UTF_8);
	}
}
