/*
 * Draws a synchronisation node of a procedure diagram as a 50-pixel circle centred on (x, y), with
 * the element's wait value written inside and a translucent red tint when selected. The shape in
 * instance is built by reload as an 80 by 30 rounded rectangle at construction and after each
 * move. Each paint then replaces it with the circle.
 */
package art.library.model.transactions.tutor.diagram;

import art.library.gui.FlatGUI;
import art.library.model.transactions.tutor.Procedure;
import art.library.model.transactions.tutor.ProcedureElementInformationSynchro;
import art.library.utils.ArticGraphics;

import com.fasterxml.jackson.annotation.JsonRootName;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

@JsonRootName("Diagram synchro")
public class DiagramEntitySynchro extends DiagramEntity {

    /**
     * The coordinates are the centre of the node, and reload must run so that instance exists
     * before any paint.
     */
    public DiagramEntitySynchro(double x1, double y1) {
        x = x1;
        y = y1;
        reload();
    }

    @Override
    public void paint(Procedure procedure, Graphics2D g2) {
        try {
            ProcedureElementInformationSynchro inf = (ProcedureElementInformationSynchro) element;
            Rectangle2D label;
            g2.setStroke(new BasicStroke(1));
            g2.setColor(BACKGROUND_COLOR1);
            // Reassigning instance here means that after the first paint the stored shape is the
            // circle, until the next move restores the rounded rectangle.
            instance = new Ellipse2D.Double(x - 25, y - 25, 50, 50);
            g2.fill(instance);
            Font font = FlatGUI.lookDesign.getFont("label.font.bold");
            // The bold label font is enlarged by 4 points, so a 12-point font becomes 16.
            g2.setFont(new Font(font.getName(), Font.BOLD, font.getSize() + 4));
            g2.setColor(FOREGROUND_COLOR);
            // The text box is the circle's 50 by 50 bounding square, so the number is laid out
            // within the node.
            label = new Rectangle2D.Double(x - 25, y - 25, 50, 50);
            ArticGraphics.drawString(g2, "" + inf.wait, label, 0, 0);
            if (selected) {
                g2.setStroke(new BasicStroke(2));
                g2.setColor(Color.red);
                // The red fill is drawn at 25% opacity over the background, then the composite is
                // reset to opaque so the outline and super.paint draw solid.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
                g2.fill(instance);
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
            }
            g2.setColor(FOREGROUND_COLOR);
            g2.draw(instance);
            super.paint(procedure, g2);
        } catch (Exception e) {
        }
    }

    @Override
    public void move(double x1, double y1) {
        // The arguments are offsets, not a new position: a node at (100, 50) moved by (10, -5)
        // ends at (110, 45).
        x = x + x1;
        y = y + y1;
        reload();
    }

    // **************************** private methods ***************************
    private void reload() {
        // The shape spans x-40 to x+40 and y-15 to y+15, with 25-pixel corner arcs.
        instance = new RoundRectangle2D.Double(x - 40, y - 15, 80, 30, 25, 25);
    }
}
