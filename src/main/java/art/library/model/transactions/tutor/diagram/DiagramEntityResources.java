/*
 * Draws a resources element as a rounded rectangle with 25-pixel arcs holding its name. paint
 * sizes the box from the overriding getWidth and the inherited getHeight plus one line height,
 * fills it and writes each name line through ArticGraphics. It then overlays red when selected,
 * outlines the box and calls the inherited paint with a bold font 4 points larger left on g2. move
 * shifts the center.
 */
package art.library.model.transactions.tutor.diagram;

import art.library.gui.FlatGUI;
import art.library.model.transactions.tutor.Procedure;
import art.library.model.transactions.tutor.ProcedureElementInformationResources;
import art.library.utils.ArticGraphics;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

public class DiagramEntityResources extends DiagramEntity {

    public DiagramEntityResources(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void paint(Procedure procedure, Graphics2D g2) {
        try {
            ProcedureElementInformationResources elementResources = (ProcedureElementInformationResources) this.element;
            g2.setStroke(new BasicStroke(1.5f));
            Font font = FlatGUI.lookDesign.getFont("label.font.bold");
            g2.setFont(new Font(font.getName(), Font.PLAIN, font.getSize()));
            int h = g2.getFontMetrics().getHeight();
            double width = getWidth(g2, elementResources.name);
            double height = getHeight(g2, elementResources.name);
            height += h;
            // Adds the height modulo 20 and truncates, so 36 becomes 52.
            height = (int) ((height % 20) + height);
            Rectangle2D rectangle = new Rectangle2D.Double(x - (width / 2), y - (height / 2), width, height);
            instance = new RoundRectangle2D.Double(x - (width / 2), y - (height / 2), width, height, 25, 25);
            g2.setColor(BACKGROUND_COLOR2);
            g2.fill(instance);
            g2.setColor(FOREGROUND_COLOR);
            String[] lines = elementResources.name.split("\\n");
            float texty = (float) (y - (lines.length / 2f * h)) + g2.getFontMetrics().getAscent();
            for (int i = 0; i < lines.length; i++) {
                rectangle = new Rectangle2D.Double(x - (width / 2), texty + (h * (i - 1)), width, h);
                ArticGraphics.drawString(g2, lines[i], rectangle, 0, 0);
            }
            // The text is already drawn; this bold, larger font is what stays set on g2 for the
            // inherited paint.
            font = FlatGUI.lookDesign.getFont("label.font.bold");
            g2.setFont(new Font(font.getName(), Font.BOLD, font.getSize() + 4));
            // The red overlay comes after the text, so a selected name appears tinted.
            if (selected) {
                g2.setStroke(new BasicStroke(2f));
                g2.setColor(Color.red);
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
                g2.fill(instance);
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
            }
            g2.setColor(FOREGROUND_COLOR);
            g2.draw(instance);
            super.paint(procedure, g2);
        } catch (Exception ex) {
        }
    }

    @Override
    public void move(double tx, double ty) {
        x = x + tx;
        y = y + ty;
    }

    @Override
    protected double getWidth(Graphics2D g2, String message) {
        double width = 120;
        try {
            FontMetrics metrics = g2.getFontMetrics();
            String[] lines = message.split("\\n");
            for (String line : lines) {
                width = Math.max(width, metrics.stringWidth(line) + 30);
            }
        } catch (Exception e) {
        }
        return (int) ((20 - (width % 20)) + width);
    }
}
