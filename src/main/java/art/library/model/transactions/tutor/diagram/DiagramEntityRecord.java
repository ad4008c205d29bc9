/*
 * Draws a record element as an elongated hexagon around its message, pointed at the left and right
 * ends. paint sizes the shape from the message's text width and height and stores the outline in
 * the inherited instance field. It fills and outlines the shape, then draws each line in its own
 * row through ArticGraphics before the inherited paint; move shifts the center.
 */
package art.library.model.transactions.tutor.diagram;

import art.library.gui.FlatGUI;
import art.library.model.transactions.tutor.Procedure;
import art.library.model.transactions.tutor.ProcedureElementInformationRecord;
import art.library.utils.ArticGraphics;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

public class DiagramEntityRecord extends DiagramEntity {

    public DiagramEntityRecord(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void paint(Procedure procedure, Graphics2D g2) {
        try {
            ProcedureElementInformationRecord record = (ProcedureElementInformationRecord) this.element;
            g2.setStroke(new BasicStroke(1));
            Font font = FlatGUI.lookDesign.getFont("label.font");
            g2.setFont(new Font(font.getName(), Font.PLAIN, font.getSize()));
            double width = getWidth(g2, record.message);
            double height = getHeight(g2, record.message);
            height += 8;
            int h = g2.getFontMetrics().getHeight();
            // Adds the remainder modulo 20 and truncates: a height of 38 becomes 38 + 18 = 56,
            // while 40 stays 40.
            height = (int) ((height % 20) + height);
            GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
            // The points sit half the height beyond each side of the text width, so taller records
            // get longer points.
            path.moveTo(x - (width / 2) - (height / 2), y);
            path.lineTo(x - (width / 2), y - (height / 2));
            path.lineTo(x + (width / 2), y - (height / 2));
            path.lineTo(x + (width / 2) + (height / 2), y);
            path.lineTo(x + (width / 2), y + (height / 2));
            path.lineTo(x - (width / 2), y + (height / 2));
            path.lineTo(x - (width / 2) - (height / 2), y);
            instance = path;
            g2.setColor(BACKGROUND_COLOR1);
            g2.fill(path);
            if (selected) {
                g2.setStroke(new BasicStroke(2f));
                g2.setColor(Color.red);
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
                g2.fill(instance);
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
            }
            g2.setColor(FOREGROUND_COLOR);
            g2.draw(path);
            String[] lines = record.message.split("\\n");
            // Baseline of the first line, centering the block on y; row i's rectangle starts
            // h*(i-1) below it, with the full text width.
            float texty = (float) (y - (lines.length / 2f * h)) + g2.getFontMetrics().getAscent();
            for (int i = 0; i < lines.length; i++) {
                Rectangle2D rectangle = new Rectangle2D.Double(x - (width / 2), texty + (h * (i - 1)), width, h);
                ArticGraphics.drawString(g2, lines[i], rectangle, 0, 0);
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
