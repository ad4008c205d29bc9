package art.library.interop;

import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of a call: the query parameters of an HTTP request, or those sent over TCP.
 */
public class InteropParameters
{
	@JsonProperty("Parameters")
	public List<InteropParameter> lparameter = new ArrayList<InteropParameter>();

	public InteropParameters()
	{
	}

	/**
	 * Parses a raw (still percent-encoded) URL query such as "operation=getDevices&device=x".
	 */
	public InteropParameters(String query) throws SerializationException
	{
		if (query == null) return;

		for (String pair : query.split("&"))
		{
			if (pair.length() == 0) continue;
			int index = pair.indexOf('=');
			String name = index < 0 ? pair : pair.substring(0, index);
			String value = index < 0 ? "" : pair.substring(index + 1);
			addParameter(new InteropParameter(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8)));
		}
	}

	public void addParameter(InteropParameter parameter)
	{
		lparameter.add(parameter);
	}

	public void addParameter(String name, Object value) throws SerializationException
	{
		addParameter(new InteropParameter(name, value));
	}

	/**
	 * Stores the object serialized as JSON under "body-content", as the HTTP handlers store a
	 * request body.
	 */
	public void addBodycontent(Object object) throws SerializationException
	{
		addParameter("body-content", Serialization.toString(object));
	}

	public boolean hasParameter(String name)
	{
		for (InteropParameter parameter : lparameter)
			if (parameter.name.equals(name)) return true;
		return false;
	}

	public Object getParameterValue(String name) throws SerializationException
	{
		for (InteropParameter parameter : lparameter)
			if (parameter.name.equals(name)) return parameter.value;
		throw new SerializationException("Parameter not found: " + name);
	}
}
