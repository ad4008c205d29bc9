/*
 * Base node of a tutor procedure diagram. Each subclass's paint rebuilds the node's shape into
 * instance around the centre x,y, and the bounds, hit-test and size queries then read that shape,
 * so they reflect the most recent paint. Outgoing connections are not stored: they are rebuilt
 * from the element's destination identifiers, resolved through the procedure, whenever links are
 * painted or hit-tested.
 */
package art.library.model.transactions.tutor.diagram;

import art.library.gui.FlatGUI;
import art.library.model.transactions.tutor.Procedure;
import art.library.model.transactions.tutor.ProcedureElementInformation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public abstract class DiagramEntity {
	
	public static final Color FOREGROUND_COLOR = FlatGUI.lookDesign.getColor("button.color.selected.foreground");

	public static final Color BACKGROUND_COLOR1 = FlatGUI.lookDesign.getColor("button.color.rollover.background");	
	
	public static final Color BACKGROUND_COLOR2 = new Color(170, 202, 255);
	
	public Procedure procedure = null;
	public ProcedureElementInformation element = null;			

	public double x			 = 0;
	public double y			 = 0;
	public boolean selected  = false;
	/**
	 * Null until the first paint; every geometry getter except contains dereferences it, so they
	 * throw before then.
	 */
	public Shape instance 	= null;	
	
	 public Shape getInstance()
 	 {
	 	return instance;
	 }
	    
	 public double getMinX()
	    {
	    	return instance.getBounds().getMinX();
	    }

	 public double getMinY()
	    {
	    	return instance.getBounds().getMinY();
	    }

	 public double getMaxX()
	 {
	    	return instance.getBounds().getMaxX();
	 }

	 public double getMaxY()
	 {
		 return instance.getBounds().getMaxY();
	 }

	 public boolean contains(Point2D P)
	 {
		 if (instance != null) return instance.contains(P);
		 return false;
	 }
	 
	 public boolean intersects(Rectangle2D R)
	 {
	    	return instance.intersects(R);
	 }   
	 
	 /**
	  * A 10 by 10 box centred on P is tested against each route stroked at width 1, so a click
	  * within about 5 units of the line hits it; the first match in destination order wins, and
	  * null means none.
	  */
	 public DiagramEntityLink getLink(Procedure procedure,Point2D P)
	 {		 
		 for (DiagramEntityLink link : getLinks(procedure))
		 {
			Rectangle2D rectangle = new Rectangle2D.Double(P.getX() - 5 ,P.getY() - 5,10,10);	
			// The route's line, not the area its open path would enclose
			if (new BasicStroke(1).createStrokedShape(link.getInstance()).intersects(rectangle)) return link;
		 }
		 return null;
	 }
	 
	    
	 public Point2D getCenter()
	 {
		Rectangle2D bounds = instance.getBounds();
		double minx = bounds.getMinX();
		double miny = bounds.getMinY();
		double maxx = bounds.getMaxX();
		double maxy = bounds.getMaxY();
		return new Point2D.Double((maxx + minx)/2.0,(maxy + miny)/2.0);
	 }

	 public double getWidth()
	 {
		return Math.abs(getMaxX() - getMinX());
	 }


	 public double getHeight()
	 {
		return Math.abs(getMaxY() - getMinY());
	 }

	 public boolean setSelected(Point2D P)
	 {
		selected = contains(P);
		return selected;
	 }

	 public void setSelected(boolean value)
	 {
		selected = value;
	 }
	 
	public void paint(Procedure procedure, Graphics2D g2) 
	{	
		// Any failure, such as a null element, ends link drawing silently.
		try
		{
			for (DiagramEntityLink link : getLinks(procedure)) link.paint(g2);
		}
		catch (Exception ex)
		{
		}
	}
	
	public void paint(Graphics2D g2, double scale)
	{
		
	}

	public void move(double x, double y)
	{	
		
	}
	
    protected double getWidth(Graphics2D g2, String message)
    {
    	// Width never falls below 120, and each line adds 30 of padding.
    	double width = 120;
    	try
    	{
        	FontMetrics metrics = g2.getFontMetrics();
        	String[] lines = message.split("\\n");
        
        	for (String line:lines) width = Math.max(width, metrics.stringWidth(line) + 30);
        	if (element.name != null) 
        	{
        		 width = Math.max(width,metrics.stringWidth(element.name));        			   
        	}
    	}
    	catch (Exception ex)
    	{    		
    	}
    	// Rounds up to the next multiple of 20, adding a full 20 when already a multiple: 133
    	// gives 20 - 13 + 133 = 140, and 120 also gives 140; a null message makes the split throw,
    	// so the result is 140.
    	return  (int) (20 - width % 20 + width);
    }
    
    protected double getHeight(Graphics2D g2 , String message)
    {
    	double height = 0;
    	try
    	{
    		// The -1 limit keeps trailing empty lines, so "a\n" counts as two lines; a null
    		// message leaves the height at 0.
    		String[] lines = message.split("\\n",-1);
    		height += g2.getFontMetrics().getHeight() * lines.length;    			
    	}
    	catch (Exception ex)
    	{
    		
    	}
    	return  height;
    }	 
    
 
	/**
	 * Fresh link objects are built on every call, one per destination identifier in order, so a
	 * repeated identifier gives a repeated link.
	 */
	private List<DiagramEntityLink> getLinks(Procedure procedure)
	{
		List<DiagramEntityLink> result = new ArrayList<DiagramEntityLink>();		
		for (String identifier:element.ldestination)
		{
			ProcedureElementInformation destination = procedure.getElement(identifier);
			result.add(new DiagramEntityLink(element,destination));
		}
		return result;
	}	
    
}
