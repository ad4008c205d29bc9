/*
 * Diamond decision node. Each paint rebuilds a diamond reaching 40 units from x,y on each side,
 * fills and outlines it, then draws every outgoing link itself instead of calling the base paint,
 * so that the first three can carry the response texts. Finally it centres the short question
 * inside the diamond. The element must be a decision element, or the cast fails and nothing is
 * drawn.
 */
package art.library.model.transactions.tutor.diagram;

import art.library.gui.FlatGUI;
import art.library.model.transactions.tutor.Procedure;
import art.library.model.transactions.tutor.ProcedureElementInformation;
import art.library.model.transactions.tutor.ProcedureElementInformationDecision;
import art.library.utils.ArticGraphics;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class DiagramEntityDecision extends DiagramEntity {
	
	
	public DiagramEntityDecision(double x, double y)
	{
		this.x = x;
		this.y = y;
	}	
		
	public void paint(Procedure procedure, Graphics2D g2)
	{
		try
		{
			ProcedureElementInformationDecision decision = (ProcedureElementInformationDecision) element;
			
			final GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		
			path.moveTo(x - 40, y);
			path.lineTo(x,y - 40);
			path.lineTo(x + 40, y);
			path.lineTo(x,y + 40);
			path.lineTo(x - 40, y);
		
			instance = path;
	
			g2.setColor(BACKGROUND_COLOR1);
			g2.fill(path);
		
			if (selected)
			{
				g2.setStroke(new BasicStroke(3));
				g2.setColor(Color.red);	
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));			
				g2.fill(instance);
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));			
			}
			else
			{
				g2.setStroke(new BasicStroke(1));					
			}
		
			g2.setColor(FOREGROUND_COLOR);
		
			g2.draw(path);
		
		

			Font font = FlatGUI.lookDesign.getFont("label.font");
			g2.setFont(new Font(font.getName(),Font.PLAIN,font.getSize()));	

			for (int i=0;i<element.ldestination.size();i++)
			{
				ProcedureElementInformation destination = procedure.getElement(element.ldestination.get(i));
				DiagramEntityLink link = new DiagramEntityLink(element,destination);
				link.paint(g2);
				// The i-th destination is labelled with response i+1; a fourth or later link is
				// drawn unlabelled.
				switch (i)
				{
				case 0: paintResponse(g2,link.P1,link.P2,decision.response1); break;   
				case 1: paintResponse(g2,link.P1,link.P2,decision.response2); break;
				case 2: paintResponse(g2,link.P1,link.P2,decision.response3); break;
				}
			}
		
			g2.setFont(new Font(font.getName(),Font.PLAIN,9));
			if (element != null)
			{			
				// Trimming drops leading and trailing newlines, so they add no empty rows.
				String[] lines = decision.shortQuestion.trim().split("\\n");

				double h = g2.getFontMetrics().getHeight();
				double posy;
			
				// Centres the rows on y: two rows start at y - h and y, four at y - 2h, while
				// three start at y - 1.5h so the middle row sits centred on y.
				if (lines.length % 2 == 0)
				{
					posy = y - h;				
					posy -= ((lines.length - 1)/2)*h;
					
					for (String line:lines)
					{
						ArticGraphics.drawString(g2,line,x - 40, posy, 80, h, 0, 0);
						posy += h;
					}			
				}
				else
				{
					posy = y - h/2;
					posy -= (lines.length/2)*h;				
					
					for (String line:lines)
					{
						ArticGraphics.drawString(g2,line,x - 40, posy, 80, h, 0, 0);
						posy += h;
					}					
				}			
			}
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
	 * Chooses a side by exact equality of the link start with the bounds of the decision's
	 * diagramEntity, so a start point off the left or right edge by any amount falls to the below
	 * case.
	 */
	private void paintResponse(Graphics2D g2, Point2D P1,Point2D P2, String text)
	{
		try
		{
		
			ProcedureElementInformationDecision decision = (ProcedureElementInformationDecision) element;
			
			int width  = g2.getFontMetrics().stringWidth(text);		
			int height = g2.getFontMetrics().getHeight();
		
			if (P1.getX() == decision.diagramEntity.getMinX())	/* respuesta se traza hacia la izquierda */
			{
				// Subtracting the text width makes the label end at the vertex, one font height
				// above it.
				g2.drawString(text,(float)P1.getX() - width,(float)P1.getY() - height);			
			}
			else
				if (P1.getX() == decision.diagramEntity.getMaxX())	/* respuesta se traza hacia la derecha */
				{
					g2.drawString(text,(float)P1.getX(),(float)P1.getY()-height);					
				}
				else	/* respuesta se traza debajo de decision */
				{
					// Placed 16 units right of the centre, with its baseline on the bottom edge.
					g2.drawString(text,(float)(16 + (float)decision.diagramEntity.getCenter().getX()),(float)decision.diagramEntity.getMaxY());
				}
		
		}
		catch (Exception ex)
		{
			
		}
	}
	
}
