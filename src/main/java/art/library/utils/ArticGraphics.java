package art.library.utils;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingConstants;

/**
 * Text placed in a box with the current font of g2. The alignments are SwingConstants:
 * horizontal LEFT, CENTER (0) or RIGHT, vertical TOP, CENTER (0) or BOTTOM.
 */
public class ArticGraphics
{
	public static void drawString(Graphics2D g2, String text, Rectangle2D box, int horizontal, int vertical)
	{
		drawString(g2, text, box.getX(), box.getY(), box.getWidth(), box.getHeight(), horizontal, vertical);
	}

	public static void drawString(Graphics2D g2, String text, double x, double y, double width, double height, int horizontal, int vertical)
	{
		FontMetrics metrics = g2.getFontMetrics();
		double textx = x + (width - metrics.stringWidth(text)) / 2;
		if (horizontal == SwingConstants.LEFT) textx = x;
		if (horizontal == SwingConstants.RIGHT) textx = x + width - metrics.stringWidth(text);
		double texty = y + (height - metrics.getAscent() - metrics.getDescent()) / 2 + metrics.getAscent();
		if (vertical == SwingConstants.TOP) texty = y + metrics.getAscent();
		if (vertical == SwingConstants.BOTTOM) texty = y + height - metrics.getDescent();
		g2.drawString(text, (float)textx, (float)texty);
	}
}
