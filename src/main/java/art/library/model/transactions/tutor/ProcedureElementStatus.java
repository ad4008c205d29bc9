/*
 * Jackson data holder for the run status of one procedure element: an integer state taken from the
 * constants below, start and end timestamps, a count down and a stored duration.
 */
package art.library.model.transactions.tutor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName(value="Procedure element status")
public class ProcedureElementStatus
{
	public static final int STATE_NOTHING=0;
	public static final int STATE_DELAYED=1;
	public static final int STATE_WAITING=2;
	public static final int STATE_EXECUTING=3;
	public static final int STATE_FINISHED_CORRECT=4;
	public static final int STATE_FINISHED_WITH_ERRORS=5;
	public static final int STATE_FINISHED_ALL_ERROR=6;
	public static final int STATE_FINISHED_CANCELLED=7;
	
	@JsonProperty(value = "State")
	public int state=STATE_NOTHING;
	
	@JsonProperty(value = "Timestamp start")
	public long timestampStart=0;
	
	@JsonProperty(value = "Count down")
	public long countDown=0;
	
	@JsonProperty(value = "Timestamp end")
	public long timestampEnd=0;
	
	/**
	 * getDuration does not read or set this field; it works from the two timestamps.
	 */
	@JsonProperty(value = "Duration")
	public float duration=0;

	@JsonIgnore	
	public double getDuration()
	{
		// Divides the timestamp difference by 1000; start 1000 and end 3500 give 2.5, and while
		// end is still 0 the result is negative.
		return (float)((double)timestampEnd-timestampStart)/1000f;
	}
}
