/*
 * Keeps a task's span as two Calendar objects of its own, set from millisecond timestamps and read
 * back as timestamps.
 */
package art.library.gui.flat.schedule;

import java.awt.Color;
import java.util.Calendar;

/**
 * One task of a day schedule: a description and its span, painted in color.
 */
public class ScheduleTask
{
	public String description = null;
	public Color color = new Color(170, 202, 255);
	public Calendar calendarBegin = Calendar.getInstance();
	public Calendar calendarEnd = Calendar.getInstance();

	public ScheduleTask(String description, long timestampBegin, long timestampEnd)
	{
		this.description = description;
		setTimestamps(timestampBegin, timestampEnd);
	}

	public String getDescription()
	{
		return description;
	}

	public long getTimestampBegin()
	{
		return calendarBegin.getTimeInMillis();
	}

	public long getTimestampEnd()
	{
		return calendarEnd.getTimeInMillis();
	}

	public void setTimestamps(long timestampBegin, long timestampEnd)
	{
		calendarBegin.setTimeInMillis(timestampBegin);
		calendarEnd.setTimeInMillis(timestampEnd);
	}

	public int getMinutes()
	{
		// Truncating division to whole minutes: a 16:00 to 18:00 task spans 7,200,000 ms, which
		// gives 120; an end before the begin gives a negative count.
		return (int)((getTimestampEnd() - getTimestampBegin()) / 60000);
	}
}
