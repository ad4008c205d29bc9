/*
 * Draws a procedure element as a fixed 60 by 60 downward arrow centered on (x, y), whatever its
 * text: a 30-wide shaft from y-30 down to y, and a 60-wide head narrowing to a tip at y+30. paint
 * rebuilds the outline into the inherited instance field on each call. It fills the shape with the
 * first background color, overlays translucent red when selected, outlines in the foreground color
 * and then runs the inherited paint. move shifts the center.
 */
package art.library.model.transactions.tutor.diagram;

import art.library.model.transactions.tutor.Procedure;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

public class DiagramEntityProcedure extends DiagramEntity {

    public DiagramEntityProcedure(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void paint(Procedure procedure, Graphics2D g2) {
        try {
            g2.setStroke(new BasicStroke(1));
            double width = 60;
            double height = 60;
            GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
            // Starts at the shaft's left foot and runs up, across, down, out to the head's right
            // corner, to the tip, to the left corner and back.
            path.moveTo(this.x - width / 4, this.y);
            path.lineTo(this.x - width / 4, this.y - height / 2);
            path.lineTo(this.x + width / 4, this.y - height / 2);
            path.lineTo(this.x + width / 4, y);
            path.lineTo(this.x + width / 2, this.y);
            path.lineTo(this.x, this.y + height / 2);
            path.lineTo(this.x - width / 2, this.y);
            path.lineTo(this.x - width / 4, this.y);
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
