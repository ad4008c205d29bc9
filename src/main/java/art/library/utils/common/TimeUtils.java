package art.library.utils.common;

/**
 * Time helpers.
 */
public class TimeUtils
{
	/**
	 * Start (ms) of the current period of the given length in seconds, counted from the epoch.
	 */
	public static long thisperiod(long period)
	{
		long now = System.currentTimeMillis();
		return now - (now % (period * 1000L));
	}
}
