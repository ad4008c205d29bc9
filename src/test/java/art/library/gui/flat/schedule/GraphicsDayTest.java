/*
 * Tests GraphicsDay by painting a day into an image and sampling pixels, and by mapping screen
 * points back to timestamps and tasks. A runs from 8 to 12 and B from 10 to 14, so they overlap;
 * C, from 16 to 18, stands alone. The y helper converts an hour to its pixel row.
 */
package art.library.gui.flat.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

public class GraphicsDayTest
{
	// Wednesday 15 May 2024; the area is 300 x 480 below a 30 px header, so an hour is 20 px
	static final long DAY = new Calendar.Builder().setDate(2024, Calendar.MAY, 15).build().getTimeInMillis();
	static final long HOUR = 3600000L;
	final ScheduleTask a = task("A", 8, 12, new Color(250, 160, 160));
	final ScheduleTask b = task("B", 10, 14, new Color(160, 230, 160));
	final ScheduleTask c = task("C", 16, 18, new Color(250, 220, 120));
	/**
	 * The second argument is the 15-minute step that timestampAndTaskFromAPoint checks for
	 * rounding.
	 */
	final GraphicsDay day = new GraphicsDay(DAY, 15);

	static ScheduleTask task(String description, int begin, int end, Color color)
	{
		ScheduleTask task = new ScheduleTask(description, DAY + begin * HOUR, DAY + end * HOUR);
		task.color = color;
		return task;
	}

	BufferedImage paint()
	{
		// setSize matches the image, so the component lays itself out over exactly these pixels.
		BufferedImage image = new BufferedImage(301, 511, BufferedImage.TYPE_INT_RGB);
		day.setSize(301, 511);
		Graphics2D g2 = image.createGraphics();
		day.paint(g2);
		g2.dispose();
		return image;
	}

	static int y(double hour)
	{
		// For example, y(11.5) = 30 + 230 = 260.
		return (int) (30 + 20 * hour);
	}

	@Test
	void paintsADayWithItsTasks()
	{
		day.listScheduleTask.add(a);
		day.listScheduleTask.add(b);
		day.listScheduleTask.add(c);
		// reload lays out the added tasks; without it paint would draw none of them.
		day.reload();
		day.graphicsDaySchedules.setSelectedTask(c);
		BufferedImage image = paint();

		int line = day.getBackground().darker().getRGB();
		// The 03:00 grid line is at row 90; the row above is accepted as well, to allow for
		// rounding.
		assertTrue(image.getRGB(150, y(3)) == line || image.getRGB(150, y(3) - 1) == line);
		assertEquals(Color.white.getRGB(), image.getRGB(150, y(3.5)));
		// overlapping A and B share the width side by side, C keeps one column
		assertEquals(b.color.getRGB(), image.getRGB(75, y(11.5)));
		// At 09:30 only A is running, yet it stays in the right column and the left half stays
		// white, so a column is kept for the whole length of a task.
		assertEquals(a.color.getRGB(), image.getRGB(225, y(11.5)));
		assertEquals(a.color.getRGB(), image.getRGB(225, y(9.5)));
		assertEquals(Color.white.getRGB(), image.getRGB(75, y(9.5)));
		assertEquals(Color.white.getRGB(), image.getRGB(225, y(17.5)));
		// the selected C is tinted blue
		Color selected = new Color(image.getRGB(20, y(17.5)));
		assertNotEquals(c.color, selected);
		assertTrue(selected.getBlue() > c.color.getBlue() && selected.getRed() < c.color.getRed());
		// the header band with the weekday
		assertEquals(day.getBackground().getRGB(), image.getRGB(5, 5));
		int text = 0;
		for (int x = 0; x < 300; x++)
			if (image.getRGB(x, 15) != day.getBackground().getRGB()) text++;
		assertTrue(text > 5);
	}

	@Test
	void timestampAndTaskFromAPoint()
	{
		day.listScheduleTask.add(a);
		day.listScheduleTask.add(b);
		day.reload();
		paint();
		GraphicsDaySchedules schedules = day.graphicsDaySchedules;

		// 09:21 rounds to 09:15, 09:24 to 09:30 with a 15 minute gap
		assertEquals(DAY + 9 * HOUR + 15 * 60000, schedules.getTimestamp(new Point(150, y(9) + 7)));
		assertEquals(DAY + 9 * HOUR + 30 * 60000, schedules.getTimestamp(new Point(150, y(9) + 8)));
		// A point in the header maps to the start of the day; one below the area maps to 0.
		assertEquals(DAY, schedules.getTimestamp(new Point(150, 10)));
		assertEquals(0, schedules.getTimestamp(new Point(150, 520)));
		assertSame(a, schedules.getSelectedTask(new Point(225, y(11.5))));
		assertSame(b, schedules.getSelectedTask(new Point(75, y(11.5))));
		// This point is in B's column but before B starts, so no task is hit.
		assertNull(schedules.getSelectedTask(new Point(75, y(9.5))));
		assertNull(schedules.getSelectedTask(new Point(150, 10)));
	}
}
