/*
 * Rectangular action node. Each paint sizes a box to the element's name, fills and outlines it,
 * writes the name line by line, stamps a mode letter in the lower-right corner, then draws
 * outgoing links through the base class. The element must be an action element, otherwise the cast
 * fails and nothing is drawn.
 */
package art.library.model.transactions.tutor.diagram;

import art.library.gui.FlatGUI;
import art.library.model.transactions.tutor.Procedure;
import art.library.model.transactions.tutor.ProcedureElementInformationAction;
import art.library.utils.ArticGraphics;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class DiagramEntityAction extends DiagramEntity {	
	

	public DiagramEntityAction(Procedure procedure, double x, double y)
	{
		this.procedure = procedure;		
		this.x 		   = x;
		this.y		   = y;
	}
		
	public void paint(Procedure procedure, Graphics2D g2)
	{		
		try
		{
			ProcedureElementInformationAction elementAction = (ProcedureElementInformationAction) element; 
			
			/* change stroke */
			
		
			g2.setStroke(new BasicStroke(1.5f));
		
			Font font = FlatGUI.lookDesign.getFont("label.font.bold");
			g2.setFont(new Font(font.getName(),Font.PLAIN,font.getSize()));
			
			int h = g2.getFontMetrics().getHeight();
			
			
			double width  = getWidth(g2,elementAction.name);
			double height = getHeight(g2,elementAction.name);
			height += h;
			// Adds the remainder mod 20 again rather than rounding: two lines of height 16 plus
			// one extra line give 48, and 48 % 20 = 8 yields 56.
			height  = (int)(height % 20 + height);
			
			Rectangle2D rectangle = new Rectangle2D.Double(x - width/2, y - height/2 , width, height);
			
			instance = new Rectangle2D.Double(x - width/2, y - height/2 , width, height);
			
			g2.setColor(BACKGROUND_COLOR2);	
			g2.fill(instance);
						
			g2.setColor(FOREGROUND_COLOR);			
			
			String[] lines = elementAction.name.split("\\n");
			
			// Centres the text block on y: with 2 lines, h 16 and ascent 12, texty is y - 4 and
			// the line boxes start at y - 20 and y - 4.
			float texty = (float)(y - lines.length/2.0f * h) + g2.getFontMetrics().getAscent();
			
			for (int i=0;i<lines.length;i++)
			{
				rectangle = new Rectangle2D.Double(x - width/2, texty + h*(i - 1) , width, h);			
				ArticGraphics.drawString(g2,lines[i],rectangle,0,0);
			}
			
			font = FlatGUI.lookDesign.getFont("label.font.bold");
			g2.setFont(new Font(font.getName(),Font.BOLD,font.getSize() + 4));

			rectangle = new Rectangle2D.Double(x + width / 2 - 24, y + height / 2 - 24,24,24);

			// Only modes 0, 1 and 2 get a letter; any other value leaves the corner empty.
			switch (elementAction.mode)
			{
				case 0: ArticGraphics.drawString(g2,"A",rectangle,0,0); break;
				case 1: ArticGraphics.drawString(g2,"M",rectangle,0,0); break;
				case 2: ArticGraphics.drawString(g2,"V",rectangle,0,0); break;
			}
			
			
			
			if (selected)
			{
				g2.setStroke(new BasicStroke(2));
				g2.setColor(Color.red);
				// The red overlay at quarter opacity tints the fill, and the composite is restored
				// before the outline so the border stays opaque.
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));			
				g2.fill(instance);
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));			
			}
			
			g2.setColor(FOREGROUND_COLOR);			
			g2.draw(instance);
											
			super.paint(procedure, g2);
		}
		catch (Exception ex)
		{
			
		}
	}
	public void move(double x, double y)
	{
		this.x += x;
		this.y += y;
	}
	

    /**
     * Same rounding as the base version, but without widening for the element name.
     */
    protected double getWidth(Graphics2D g2, String message)
    {
    	double width = 120;
    	try
    	{
        	FontMetrics metrics = g2.getFontMetrics();
        	String[] lines = message.split("\\n");
        
        	for (String line:lines) width = Math.max(width, metrics.stringWidth(line) + 30);
        	
    	}
    	catch (Exception ex)
    	{    		
    	}
    	return  (int) (20 - width % 20 + width);
    }	

}
