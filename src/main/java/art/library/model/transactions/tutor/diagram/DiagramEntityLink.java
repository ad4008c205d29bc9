/*
 * Draws an orthogonal connector from a source element's diagram entity to either a destination
 * element or a free end point P2 set by setPosition. Both paint and getInstance first place the
 * destination center (or the free point) in one of nine cells around the source box with
 * getPosition. They then choose exit and entry points on the box edges and add one or two elbow
 * points, so every segment is horizontal or vertical. Each of these calls overwrites the shared
 * public fields P1 and P2, so those fields hold whatever the last call computed. paint also adds a
 * triangular arrowhead at P2, while getInstance returns only the bare polyline.
 */
package art.library.model.transactions.tutor.diagram;

import art.library.model.transactions.tutor.ProcedureElementInformation;
import art.library.model.transactions.tutor.ProcedureElementInformationDecision;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class DiagramEntityLink extends DiagramEntity {

    /**
     * The element the link leaves from; paint and getInstance read the bounds of
     * source.diagramEntity at nearly every step.
     */
    private ProcedureElementInformation source = null;
    /**
     * While null, P2 is used as given instead of being recomputed from a destination entity, and
     * setPosition's value survives painting.
     */
    private ProcedureElementInformation destination = null;
    /**
     * Start point on the source's edge or center, recomputed on every paint and getInstance call.
     */
    public Point2D P1 = null;
    /**
     * End point: the free end while destination is null; otherwise it is first rewritten to the
     * destination center to choose a cell, then to the matching edge point.
     */
    public Point2D P2 = null;

    /**
     * The free end starts at the source's center until setPosition moves it.
     */
    public DiagramEntityLink(ProcedureElementInformation source) {
        this.source = source;
        P2 = source.diagramEntity.getCenter();
    }

    /**
     * Leaves P2 null; paint and getInstance derive it from the destination before reading it.
     */
    public DiagramEntityLink(ProcedureElementInformation source, ProcedureElementInformation destination) {
        this.source = source;
        this.destination = destination;
    }

    public ProcedureElementInformation getDestination() {
        return destination;
    }

    public ProcedureElementInformation getSource() {
        return source;
    }

    /**
     * Unselected look: a 1-pixel stroke and the theme colors.
     */
    public void paint(Graphics2D g2) {
        paint(g2, false);
    }

    /**
     * Selected links use red and a 3-pixel stroke; an exception anywhere ends the call quietly,
     * leaving whatever was already drawn.
     */
    public void paint(Graphics2D g2, boolean selected) {
        try {
            Color foreground = FOREGROUND_COLOR;
            if (selected) {
                foreground = Color.red;
            }
            Point2D I1 = null;
            Point2D I2 = null;
            if (destination != null) {
                // The center is used only to choose the cell; each edge case below replaces P2
                // with a point on the destination's border.
                P2 = new Point2D.Double(destination.diagramEntity.getCenter().getX(), destination.diagramEntity.getCenter().getY());
            }
            // Example: a source spanning x 100 to 160 and y 50 to 80, with the destination center
            // at (300, 200), gives cell 9, below and to the right.
            int position = getPosition(P2);
            // Stays empty for cell 5, so the fill and draw at the end show no arrowhead when the
            // target point lies inside the source box.
            GeneralPath arrow = new GeneralPath(GeneralPath.WIND_NON_ZERO);
            switch (position) {
                case 1:
                case 2:
                case 3:
                    // Target above: leave from the top middle and enter the destination's bottom
                    // middle; the triangle's base is 10 below its tip, so it points up.
                    P1 = new Point2D.Double(source.diagramEntity.getCenter().getX(), source.diagramEntity.getMinY());
                    if (destination != null) {
                        P2 = new Point2D.Double(destination.diagramEntity.getCenter().getX(), destination.diagramEntity.getMaxY());
                    }
                    arrow.append(new Line2D.Double(P2.getX(), P2.getY(), P2.getX() + 5, P2.getY() + 10), true);
                    arrow.append(new Line2D.Double(P2.getX() + 5, P2.getY() + 10, P2.getX() - 5, P2.getY() + 10), true);
                    arrow.append(new Line2D.Double(P2.getX() - 5, P2.getY() + 10, P2.getX(), P2.getY()), true);
                    break;
                case 4:
                    // Target to the left: leave from the left side and enter the destination's
                    // right side; the base sits 10 to the right, so the arrow points left.
                    P1 = new Point2D.Double(source.diagramEntity.getMinX(), source.diagramEntity.getCenter().getY());
                    if (destination != null) {
                        P2 = new Point2D.Double(destination.diagramEntity.getMaxX(), destination.diagramEntity.getCenter().getY());
                    }
                    arrow.append(new Line2D.Double(P2.getX(), P2.getY(), P2.getX() + 10, P2.getY() - 5), true);
                    arrow.append(new Line2D.Double(P2.getX() + 10, P2.getY() - 5, P2.getX() + 10, P2.getY() + 5), true);
                    arrow.append(new Line2D.Double(P2.getX() + 10, P2.getY() + 5, P2.getX(), P2.getY()), true);
                    break;
                case 5:
                    // Target inside the box: start at the source center, keep P2 as the
                    // destination center or free point, and build no arrowhead.
                    P1 = new Point2D.Double(source.diagramEntity.getCenter().getX(), source.diagramEntity.getCenter().getY());
                    break;
                case 6:
                    // Mirror of cell 4: right side out, destination's left side in, arrow pointing
                    // right.
                    P1 = new Point2D.Double(source.diagramEntity.getMaxX(), source.diagramEntity.getCenter().getY());
                    if (destination != null) {
                        P2 = new Point2D.Double(destination.diagramEntity.getMinX(), destination.diagramEntity.getCenter().getY());
                    }
                    arrow.append(new Line2D.Double(P2.getX(), P2.getY(), P2.getX() - 10, P2.getY() - 5), true);
                    arrow.append(new Line2D.Double(P2.getX() - 10, P2.getY() - 5, P2.getX() - 10, P2.getY() + 5), true);
                    arrow.append(new Line2D.Double(P2.getX() - 10, P2.getY() + 5, P2.getX(), P2.getY()), true);
                    break;
                case 7:
                case 8:
                case 9:
                    // Target below: leave from the bottom middle into the destination's top
                    // middle; the base is 10 above the tip, so it points down.
                    P1 = new Point2D.Double(source.diagramEntity.getCenter().getX(), source.diagramEntity.getMaxY());
                    if (destination != null) {
                        P2 = new Point2D.Double(destination.diagramEntity.getCenter().getX(), destination.diagramEntity.getMinY());
                    }
                    arrow.append(new Line2D.Double(P2.getX(), P2.getY(), P2.getX() + 5, P2.getY() - 10), true);
                    arrow.append(new Line2D.Double(P2.getX() + 5, P2.getY() - 10, P2.getX() - 5, P2.getY() - 10), true);
                    arrow.append(new Line2D.Double(P2.getX() - 5, P2.getY() - 10, P2.getX(), P2.getY()), true);
                    break;
            }
            // Decision sources leave diagonal targets from a side: cells 1 and 7 from the left, 3
            // and 9 from the right, while 2 and 8 repeat the top and bottom points set above; rows
            // 4 to 6 keep the general choice.
            if (source instanceof ProcedureElementInformationDecision) {
                switch (position) {
                    case 1:
                        P1 = new Point2D.Double(source.diagramEntity.getMinX(), source.diagramEntity.getCenter().getY());
                        break;
                    case 2:
                        P1 = new Point2D.Double(source.diagramEntity.getCenter().getX(), source.diagramEntity.getMinY());
                        break;
                    case 3:
                        P1 = new Point2D.Double(source.diagramEntity.getMaxX(), source.diagramEntity.getCenter().getY());
                        break;
                    case 7:
                        P1 = new Point2D.Double(source.diagramEntity.getMinX(), source.diagramEntity.getCenter().getY());
                        break;
                    case 8:
                        P1 = new Point2D.Double(source.diagramEntity.getCenter().getX(), source.diagramEntity.getMaxY());
                        break;
                    case 9:
                        P1 = new Point2D.Double(source.diagramEntity.getMaxX(), source.diagramEntity.getCenter().getY());
                        break;
                }
            }
            // A non-decision link runs vertically to the midpoint height, across, then vertically
            // again; for cells 4 and 6 it runs horizontally to the midpoint width, then
            // vertically, then across. A decision link in the vertical cells turns once at (P2.x,
            // P1.y), so I2 equals I1 and the middle segment has zero length. Example for cell 9
            // with P1 (130, 80) and P2 (300, 180): I1 is (130, 130) and I2 is (300, 130).
            switch (position) {
                case 1:
                case 2:
                case 3:
                case 5:
                case 7:
                case 8:
                case 9:
                    if (source instanceof ProcedureElementInformationDecision) {
                        I1 = new Point2D.Double(P2.getX(), P1.getY());
                        I2 = I1;
                    } else {
                        I1 = new Point2D.Double(P1.getX(), (P1.getY() + P2.getY()) / 2);
                        I2 = new Point2D.Double(P2.getX(), I1.getY());
                    }
                    break;
                case 4:
                case 6:
                    I1 = new Point2D.Double((P1.getX() + P2.getX()) / 2, P1.getY());
                    I2 = new Point2D.Double(I1.getX(), P2.getY());
                    break;
            }
            if (!selected) {
                g2.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            } else {
                g2.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            }
            g2.setColor(foreground);
            g2.draw(new Line2D.Double(P1.getX(), P1.getY(), I1.getX(), I1.getY()));
            g2.draw(new Line2D.Double(I1.getX(), I1.getY(), I2.getX(), I2.getY()));
            g2.draw(new Line2D.Double(I2.getX(), I2.getY(), P2.getX(), P2.getY()));
            // The arrowhead is filled first and then outlined in the line color, so its border
            // matches the link.
            if (!selected) {
                g2.setColor(BACKGROUND_COLOR2.brighter());
            } else {
                g2.setColor(foreground.brighter());
            }
            g2.fill(arrow);
            g2.setColor(foreground);
            g2.draw(arrow);
        } catch (Exception ex) {
        }
    }

    /**
     * Moves the free end; when a destination is set, the next paint or getInstance overwrites this
     * value.
     */
    public void setPosition(double x, double y) {
        this.P2 = new Point2D.Double(x, y);
    }

    /**
     * From the next paint or getInstance on, P2 comes from this destination's bounds instead of
     * the free point.
     */
    public void setDestination(ProcedureElementInformation destination) {
        this.destination = destination;
    }

    // Locates the point relative to the source box: 1-3 above, 4-6 level with it, 7-9 below (left to right)
    private int getPosition(Point2D P2) {
        // Comparisons are strict, so a point exactly on an edge counts as level with or within the
        // box; for example, y equal to miny falls in the 4 to 6 row.
        double minx = source.diagramEntity.getMinX();
        double miny = source.diagramEntity.getMinY();
        double maxx = source.diagramEntity.getMaxX();
        double maxy = source.diagramEntity.getMaxY();
        if (P2.getY() < miny) {
            if (P2.getX() < minx) {
                return 1;
            } else {
                if (P2.getX() > maxx) {
                    return 3;
                } else {
                    return 2;
                }
            }
        } else {
            if (P2.getY() > maxy) {
                if (P2.getX() < minx) {
                    return 7;
                } else {
                    if (P2.getX() > maxx) {
                        return 9;
                    } else {
                        return 8;
                    }
                }
            } else {
                if (P2.getX() < minx) {
                    return 4;
                } else {
                    if (P2.getX() > maxx) {
                        return 6;
                    } else {
                        return 5;
                    }
                }
            }
        }
    }

    @Override
    public GeneralPath getInstance() {
        Point2D I1 = null;
        Point2D I2 = null;
        if (destination != null) {
            P2 = new Point2D.Double(destination.diagramEntity.getCenter().getX(), destination.diagramEntity.getCenter().getY());
        }
        int position = getPosition(P2);
        switch (position) {
            case 1:
            case 2:
            case 3:
                P1 = new Point2D.Double(source.diagramEntity.getCenter().getX(), source.diagramEntity.getMinY());
                if (destination != null) {
                    P2 = new Point2D.Double(destination.diagramEntity.getCenter().getX(), destination.diagramEntity.getMaxY());
                }
                break;
            case 4:
                P1 = new Point2D.Double(source.diagramEntity.getMinX(), source.diagramEntity.getCenter().getY());
                if (destination != null) {
                    P2 = new Point2D.Double(destination.diagramEntity.getMaxX(), destination.diagramEntity.getCenter().getY());
                }
                break;
            case 5:
                P1 = new Point2D.Double(source.diagramEntity.getCenter().getX(), source.diagramEntity.getCenter().getY());
                break;
            case 6:
                P1 = new Point2D.Double(source.diagramEntity.getMaxX(), source.diagramEntity.getCenter().getY());
                if (destination != null) {
                    P2 = new Point2D.Double(destination.diagramEntity.getMinX(), destination.diagramEntity.getCenter().getY());
                }
                break;
            case 7:
            case 8:
            case 9:
                P1 = new Point2D.Double(source.diagramEntity.getCenter().getX(), source.diagramEntity.getMaxY());
                if (destination != null) {
                    P2 = new Point2D.Double(destination.diagramEntity.getCenter().getX(), destination.diagramEntity.getMinY());
                }
                break;
        }
        // Kept in step with paint's overrides, so the returned path matches what is drawn.
        if (source instanceof ProcedureElementInformationDecision) {
            switch (position) {
                case 1:
                    P1 = new Point2D.Double(source.diagramEntity.getMinX(), source.diagramEntity.getCenter().getY());
                    break;
                case 2:
                    P1 = new Point2D.Double(source.diagramEntity.getCenter().getX(), source.diagramEntity.getMinY());
                    break;
                case 3:
                    P1 = new Point2D.Double(source.diagramEntity.getMaxX(), source.diagramEntity.getCenter().getY());
                    break;
                case 7:
                    P1 = new Point2D.Double(source.diagramEntity.getMinX(), source.diagramEntity.getCenter().getY());
                    break;
                case 8:
                    P1 = new Point2D.Double(source.diagramEntity.getCenter().getX(), source.diagramEntity.getMaxY());
                    break;
                case 9:
                    P1 = new Point2D.Double(source.diagramEntity.getMaxX(), source.diagramEntity.getCenter().getY());
                    break;
            }
        }
        switch (position) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 7:
            case 8:
            case 9:
                if (source instanceof ProcedureElementInformationDecision) {
                    I1 = new Point2D.Double(P2.getX(), P1.getY());
                    I2 = I1;
                } else {
                    I1 = new Point2D.Double(P1.getX(), (P1.getY() + P2.getY()) / 2);
                    I2 = new Point2D.Double(P2.getX(), I1.getY());
                }
                break;
            case 4:
            case 6:
                I1 = new Point2D.Double((P1.getX() + P2.getX()) / 2, P1.getY());
                I2 = new Point2D.Double(I1.getX(), P2.getY());
                break;
        }
        GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
        path.moveTo(P1.getX(), P1.getY());
        path.lineTo(I1.getX(), I1.getY());
        path.lineTo(I2.getX(), I2.getY());
        path.lineTo(P2.getX(), P2.getY());

        return path;
    }
}
