/*
 * END terminal, drawn like the start node. Each paint rebuilds, fills and, when selected,
 * red-tints a fixed 100 by 40 rounded rectangle centred on x,y, writes END inside and draws
 * outgoing links last through the base class.
 */
package art.library.model.transactions.tutor.diagram;

import art.library.gui.FlatGUI;
import art.library.model.transactions.tutor.Procedure;
import art.library.utils.ArticGraphics;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

public class DiagramEntityEnd extends DiagramEntity {

	public DiagramEntityEnd(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public void paint(Procedure procedure, Graphics2D g2)
	{
		try
		{
			g2.setColor(BACKGROUND_COLOR2); 
			instance = new RoundRectangle2D.Double(x - 50, y - 20 ,100, 40, 30, 30);	
			g2.fill(instance);
		
		
			if (selected)
			{		
				// Width 2 when selected and 1 otherwise is set before the outline is drawn further
				// down.
				g2.setStroke(new BasicStroke(2));
				
				g2.setColor(Color.red);
			
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
			
				g2.fill(instance);
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));			
		
			}
			else g2.setStroke(new BasicStroke(1));		
		
			g2.setColor(FOREGROUND_COLOR);
		
			g2.setFont(FlatGUI.lookDesign.getFont("label.font.bold"));
			ArticGraphics.drawString(g2,"END",x - 40,y - 15, 80, 30, 0, 0 );		
			g2.draw(instance);
								
			super.paint(procedure, g2);

		
		}
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Shifts the centre by the given offsets; the shape catches up on the next paint.
	 */
	public void move(double x, double y)
	{
		this.x += x;
		this.y += y;
	}	
}
