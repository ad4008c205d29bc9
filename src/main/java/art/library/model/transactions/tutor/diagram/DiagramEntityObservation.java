/*
 * Draws an observation note: a box around the italic message with its top-left corner folded,
 * tinted yellow and outlined in brown. paint sizes the box from the message text, rebuilds the
 * outline into the inherited instance field on each call, draws the text line by line, then passes
 * to the inherited paint. move shifts the center by the given offsets.
 */
package art.library.model.transactions.tutor.diagram;

import art.library.gui.FlatGUI;
import art.library.model.transactions.tutor.Procedure;
import art.library.model.transactions.tutor.ProcedureElementInformationObservation;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

public class DiagramEntityObservation extends DiagramEntity {

    public DiagramEntityObservation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void paint(Procedure procedure, Graphics2D g2) {
        try {
            if (selected) {
                g2.setStroke(new BasicStroke(2f));
            } else {
                g2.setStroke(new BasicStroke(1f));
            }
            Font font = FlatGUI.lookDesign.getFont("label.font");
            g2.setFont(new Font(font.getName(), Font.ITALIC, 9));
            ProcedureElementInformationObservation observation = (ProcedureElementInformationObservation) this.element;
            int h = g2.getFontMetrics().getHeight();
            double width = getWidth(g2, observation.message);
            double height = getHeight(g2, observation.message);
            // At least 24 high, however short the text.
            height = Math.max(height, 24);
            GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
            // The outline extends 20 to the left and 20 above the text box; the diagonal from
            // (left-20, top) to (left, top-20) is the cut corner.
            path.moveTo((x - width / 2) - 20, y - height / 2);
            path.lineTo(x - width / 2, (y - height / 2) - 20);
            path.lineTo(x + width / 2, (y - height / 2) - 20);
            path.lineTo(x + width / 2, y + height / 2);
            path.lineTo((x - width / 2) - 20, y + height / 2);
            path.lineTo((x - width / 2) - 20, y - height / 2);
            instance = path;
            g2.setColor(Color.yellow);
            // Alpha 0.1 gives a faint yellow, and selected notes add a red overlay at 0.25; alpha
            // returns to 1 before outlining, so lines and text are opaque.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f));
            g2.fill(instance);
            if (selected) {
                g2.setColor(Color.red);
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
                g2.fill(instance);
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
            }
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
            g2.setColor(new Color(185, 122, 87));
            if (selected) {
                g2.setStroke(new BasicStroke(2f));
            }
            g2.draw(instance);
            // These two lines draw the fold's inner edges, closing the corner into a triangle.
            g2.draw(new Line2D.Double((x - width / 2) - 20, y - height / 2, x - width / 2, y - height / 2));
            g2.draw(new Line2D.Double(x - width / 2, y - height / 2, x - width / 2, (y - height / 2) - 20));
            String[] lines = observation.message.split("\\n");
            // Centers the text block on y: with 2 lines, h 12, ascent 10 and y 100, texty is 98,
            // and the h*(i-1)+2 offsets put the baselines at 88 and 100.
            float texty = (float) (y - (lines.length / 2f * h)) + g2.getFontMetrics().getAscent();
            for (int i = 0; i < lines.length; i++) {
                // Each line starts 15 in from the text box's left edge.
                g2.drawString(lines[i], (float) (((x - width / 2) + 15)), texty + (h * (i - 1) + 2));
            }
            super.paint(procedure, g2);
        } catch (Exception ex) {
        }
    }

    @Override
    public void move(double tx, double ty) {
        x = x + tx;
        y = y + ty;
    }
}
