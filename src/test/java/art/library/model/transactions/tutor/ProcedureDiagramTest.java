/*
 * Builds a procedure of nine elements, paints it into an image and checks the diagram through
 * pixels and shapes. Each node kind must fill its shape with the expected colour, each link route
 * must be drawn, nodes and links must answer hit tests, and a moved node must carry its links
 * along. Each paint runs twice: first into a graphics clipped to nothing so the shapes get laid
 * out, then for real. The hit tests paint first for the same reason.
 */
package art.library.model.transactions.tutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.model.transactions.tutor.diagram.DiagramEntity;
import art.library.model.transactions.tutor.diagram.DiagramEntityLink;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

public class ProcedureDiagramTest
{
	/** start, action, decision (yes: record, no: resources), synchro, procedure, end; a note aside */
	static Procedure procedure()
	{
		Procedure procedure = new Procedure();
		procedure.folder = "Tests";
		procedure.name = "Lamp fault";
		ProcedureElementInformation begin = new ProcedureElementInformation("start", ProcedureElementInformation.TYPE_BEGIN, 200, 40);
		ProcedureElementInformationAction action = new ProcedureElementInformationAction("act", 200, 130);
		action.name = "Check the lamps";
		action.mode = 1;
		ProcedureElementInformationDecision decision = new ProcedureElementInformationDecision("dec", 200, 240);
		decision.shortQuestion = "Lamps\nok?";
		decision.response1 = "Yes";
		decision.response2 = "No";
		ProcedureElementInformationRecord record = new ProcedureElementInformationRecord("rec", 100, 360);
		record.message = "Log it";
		ProcedureElementInformationResources resources = new ProcedureElementInformationResources("res", 340, 360);
		resources.name = "Crew";
		ProcedureElementInformationSynchro synchro = new ProcedureElementInformationSynchro("syn", 200, 460);
		synchro.wait = 2;
		ProcedureElementInformation call = new ProcedureElementInformation("proc", ProcedureElementInformation.TYPE_PROCEDURE, 200, 560);
		ProcedureElementInformation end = new ProcedureElementInformation("end", ProcedureElementInformation.TYPE_END, 200, 660);
		ProcedureElementInformationObservation note = new ProcedureElementInformationObservation("obs", 420, 130);
		note.message = "Call the operator\nif in doubt";
		// There are eight links in all, two of them from the decision, and the note has none.
		// Elements are added in this order, and the colour table of the first test follows it by
		// index.
		link(begin, action); link(action, decision); link(decision, record); link(decision, resources);
		link(record, synchro); link(resources, synchro); link(synchro, call); link(call, end);
		for (ProcedureElementInformation element : new ProcedureElementInformation[] {begin, action, decision, record, resources, synchro, call, end, note})
			procedure.addElement(element);
		return procedure;
	}

	static void link(ProcedureElementInformation source, ProcedureElementInformation destination)
	{
		source.ldestination.add(destination.identifier);
	}

	/** A link needs its destination painted once, so a first pass lays the nodes out unseen. */
	static BufferedImage paint(Procedure procedure)
	{
		BufferedImage image = new BufferedImage(520, 720, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();
		g2.setColor(Color.white);
		g2.fillRect(0, 0, 520, 720);
		Graphics2D layout = (Graphics2D) g2.create();
		// A zero-size clip makes the first pass draw nothing while the entities still lay
		// themselves out.
		layout.clipRect(0, 0, 0, 0);
		for (ProcedureElementInformation element : procedure.lelement) element.diagramEntity.paint(procedure, layout);
		for (ProcedureElementInformation element : procedure.lelement) element.diagramEntity.paint(procedure, g2);
		g2.dispose();
		return image;
	}

	static double share(BufferedImage image, DiagramEntity entity, Color color)
	{
		// Scans the bounding box and tests each pixel centre against the shape, so only pixels of
		// the shape count. If none falls inside, 0 / 0 gives NaN, and any > comparison on it
		// fails.
		Rectangle2D bounds = entity.getInstance().getBounds2D();
		int inside = 0, same = 0;
		for (int x = (int) bounds.getMinX(); x < bounds.getMaxX(); x++)
			for (int y = (int) bounds.getMinY(); y < bounds.getMaxY(); y++)
				if (entity.contains(new Point2D.Double(x + 0.5, y + 0.5)))
				{
					inside++;
					if (image.getRGB(x, y) == color.getRGB()) same++;
				}
		return (double) same / inside;
	}

	static boolean drawn(BufferedImage image, int x, int y)
	{
		// Looks at the 3 by 3 pixels around the point, so a line that rounding moved by one pixel
		// still counts. The point must lie at least one pixel inside the image.
		for (int dx = -1; dx <= 1; dx++)
			for (int dy = -1; dy <= 1; dy++)
				if (image.getRGB(x + dx, y + dy) == DiagramEntity.FOREGROUND_COLOR.getRGB()) return true;
		return false;
	}

	@Test
	void paintsEveryNodeKindAndTheLinks()
	{
		Procedure procedure = procedure();
		BufferedImage image = paint(procedure);

		Color light = DiagramEntity.BACKGROUND_COLOR2, rollover = DiagramEntity.BACKGROUND_COLOR1;
		// Begin, action, resources and end use BACKGROUND_COLOR2; decision, record, synchro and
		// call use BACKGROUND_COLOR1; the note uses a pale yellow. More than half of each shape
		// must have its colour.
		Color[] fill = {light, light, rollover, rollover, light, rollover, rollover, light, new Color(255, 255, 229)};
		for (int i = 0; i < fill.length; i++)
		{
			ProcedureElementInformation element = procedure.lelement.get(i);
			assertTrue(share(image, element.diagramEntity, fill[i]) > 0.5, element.identifier);
		}
		// Bounds are centred on the element position. Start at (200, 40) gives a 100 by 40 box
		// from (150, 20), and the decision at (200, 240) gives an 80 by 80 box from (160, 200).
		assertEquals(new Rectangle2D.Double(150, 20, 100, 40), procedure.getElement("start").diagramEntity.getInstance().getBounds2D());
		assertEquals(new Rectangle2D.Double(160, 200, 80, 80), procedure.getElement("dec").diagramEntity.getInstance().getBounds2D());

		int links = 0;
		for (ProcedureElementInformation element : procedure.lelement)
			for (String destination : element.ldestination)
			{
				// the middle of every segment of the route is drawn
				PathIterator route = new DiagramEntityLink(element, procedure.getElement(destination)).getInstance().getPathIterator(null);
				double[] point = new double[6];
				double x = 0, y = 0;
				for (; !route.isDone(); route.next())
				{
					// A move segment only updates x and y, which hold the start of the next line.
					// Lines of 4 px or less are not checked.
					boolean line = route.currentSegment(point) == PathIterator.SEG_LINETO;
					if (line && Math.hypot(point[0] - x, point[1] - y) > 4)
						assertTrue(drawn(image, (int) ((x + point[0]) / 2), (int) ((y + point[1]) / 2)), element.identifier + " to " + destination);
					x = point[0];
					y = point[1];
				}
				links++;
			}
		assertEquals(8, links);
	}

	@Test
	void hitTestsNodesAndLinks()
	{
		Procedure procedure = procedure();
		paint(procedure);
		ProcedureElementInformation decision = procedure.getElement("dec");

		// The bounds run from 160 to 240 on each axis. (200, 270) lies 30 below the centre and
		// inside the shape, while (165, 205) lies inside the bounds near a corner yet outside the
		// shape.
		assertTrue(decision.diagramEntity.contains(new Point2D.Double(200, 270)));
		assertFalse(decision.diagramEntity.contains(new Point2D.Double(165, 205)));
		assertTrue(decision.diagramEntity.setSelected(new Point2D.Double(200, 240)));

		// the link to the record runs left from the diamond, then down to the record
		DiagramEntityLink link = decision.diagramEntity.getLink(procedure, new Point2D.Double(120, 243));
		assertSame(procedure.getElement("rec"), link.getDestination());
		assertSame(procedure.getElement("rec"), decision.diagramEntity.getLink(procedure, new Point2D.Double(103, 300)).getDestination());
		// a click in the corner the route turns around, 20 px from either leg, is no hit
		assertNull(decision.diagramEntity.getLink(procedure, new Point2D.Double(120, 275)));
		assertSame(procedure.getElement("act"), procedure.getElement("start").diagramEntity.getLink(procedure, new Point2D.Double(198, 75)).getDestination());
	}

	@Test
	void movesANodeAndItsLinksFollow() throws Exception
	{
		Procedure procedure = procedure();
		paint(procedure);
		ProcedureElementInformation resources = procedure.getElement("res");
		// move shifts the element by (60, −20), from (340, 360) to (400, 340). The image is
		// painted again so it shows the move.
		resources.diagramEntity.move(60, -20);
		BufferedImage image = paint(procedure);

		assertEquals(400, resources.getX());
		assertEquals(340, resources.getY());
		assertEquals(new Point2D.Double(400, 340), resources.diagramEntity.getCenter());
		assertFalse(resources.diagramEntity.contains(new Point2D.Double(300, 360)));
		assertTrue(share(image, resources.diagramEntity, DiagramEntity.BACKGROUND_COLOR2) > 0.5);
		// the decision's "No" link now ends on the moved box
		DiagramEntityLink link = new DiagramEntityLink(procedure.getElement("dec"), resources);
		link.getInstance();
		// The link ends on the top edge of the moved box, straight above its centre x of 400. A
		// foreground pixel 12 px above that edge shows the line is drawn there.
		assertEquals(new Point2D.Double(400, resources.diagramEntity.getMinY()), link.P2);
		assertTrue(drawn(image, 400, (int) resources.diagramEntity.getMinY() - 12));
	}
}
