package art.library.model;

/**
 * Model side of the message catalogue. The texts in the code are the English messages, and they
 * are returned as they are.
 */
public class ModelConfiguration
{
	public static ModelConfiguration configuration = new ModelConfiguration();

	public String getMessage(String text)
	{
		return text;
	}
}
