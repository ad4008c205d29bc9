package art.library.gui.flat.schedule;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * The component of one day: it holds the tasks, owns the GraphicsDaySchedules that draws them,
 * paints it below a header band and hands it the mouse. Call reload after changing the tasks.
 */
public class GraphicsDay extends JPanel
{
	public static final int HEADER_HEIGHT = 30;

	public List<ScheduleTask> listScheduleTask = new ArrayList<ScheduleTask>();
	public boolean paintTimeLines = true;
	public boolean paintReferenceLine = true;
	public boolean editable = true;
	public GraphicsDaySchedules graphicsDaySchedules;

	public GraphicsDay(long timestamp, int minutesGap)
	{
		setBackground(new Color(225, 232, 245));
		graphicsDaySchedules = new GraphicsDaySchedules(this, timestamp, minutesGap);
		MouseAdapter mouse = new MouseAdapter()
		{
			public void mouseEntered(MouseEvent e)
			{
				graphicsDaySchedules.mouseEntered(e);
				repaint();
			}

			public void mouseExited(MouseEvent e)
			{
				graphicsDaySchedules.mouseExited(e);
				repaint();
			}

			public void mouseMoved(MouseEvent e)
			{
				graphicsDaySchedules.mouseMoved(e);
				repaint();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public void reload()
	{
		graphicsDaySchedules.reload();
		repaint();
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// The header lies just above the area, one pixel kept for the right and bottom border
		graphicsDaySchedules.setHeader(0, 0, getWidth() - 1, HEADER_HEIGHT);
		graphicsDaySchedules.setArea(0, HEADER_HEIGHT, getWidth() - 1, getHeight() - HEADER_HEIGHT - 1);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(0, HEADER_HEIGHT);
		graphicsDaySchedules.paint(g2);
		graphicsDaySchedules.paintSelected(g2);
		g2.dispose();
	}
}
