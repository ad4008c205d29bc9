/*
 * Draws one calendar day as a vertical column in which the area's full height stands for the day's
 * minutes, lays out that day's schedule tasks as rectangles placed side by side where they
 * overlap, and converts between vertical pixel positions and timestamps rounded to a minutes gap.
 * A day must be set first through setTimestamp, setDate or setCalendar, which fix the day's
 * midnight start and next-midnight end; setArea and setHeader then give the on-screen frames, and
 * reload rebuilds the task wrappers from the owning GraphicsDay's list. All drawing uses
 * coordinates local to the area's top-left corner, with the header at negative y above it, while
 * hit tests take component coordinates and shift them by the area's position. paint computes every
 * task rectangle, and paintSelected and the mouse lookups reuse those rectangles, so they only
 * find tasks after a paint pass.
 */
package art.library.gui.flat.schedule;

import art.library.gui.FlatGUI;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

 public class GraphicsDaySchedules {
     /**
      * Static, so every instance shares one day-title format and setDayTitleFormat changes it for
      * all of them.
      */
     protected static SimpleDateFormat formato1 = new SimpleDateFormat("EEE, d MMM yyyy");
     /**
      * Used for all time labels; DateFormat.format(Object) accepts a Number, so the long and
      * double millisecond values passed to it are formatted as instants.
      */
     protected static SimpleDateFormat formato2 = new SimpleDateFormat("HH:mm");
     /**
      * Values for the operation field, which starts at OPERATION_NONE.
      */
     private final byte OPERATION_NONE = 0;
     private final byte OPERATION_RESIZE_UP = 1;
     private final byte OPERATION_RESIZE_DOWN = 2;
     /**
      * Values for mouseOperation: the mouse handlers set MOUSE_NOTHING while the cursor is inside
      * the area and MOUSE_OUTSIDE when it leaves.
      */
     private final byte MOUSE_NOTHING = 0;
     private final byte MOUSE_PRESSED = 1;
     private final byte MOUSE_DRAGGING = 2;
     private final byte MOUSE_RESIZE = 3;
     private final byte MOUSE_OUTSIDE = 4;
     /**
      * The shown day truncated to midnight; setCalendar keeps the caller's Calendar object itself,
      * so the caller sees the truncation too.
      */
     private Calendar calendar;
     /**
      * The day spans [timestampBegin, timestampEnd); the end is one calendar day later, so on
      * daylight-saving change days the span is 23 or 25 hours, not 24.
      */
     private long timestampBegin;
     private long timestampEnd;
     private GraphicsDay graphicsDay;
     /**
      * Each frame is kept twice: the real one in component coordinates for hit tests, the other at
      * the local origin for drawing (the header sits directly above the area at y = -height).
      */
     private Rectangle2D.Double header = new Rectangle2D.Double(0, 0, 0, 0);
     private Rectangle2D.Double realHeader = new Rectangle2D.Double(0, 0, 0, 0);
     private Rectangle2D.Double area = new Rectangle2D.Double(0, 0, 0, 0);
     private Rectangle2D.Double realArea = new Rectangle2D.Double(0, 0, 0, 0);
     /**
      * Number of hours used to space the hour lines, taken from getDayHours whenever the day
      * changes.
      */
     protected int dayHours = 24;
     /**
      * Rounding step in minutes for timestamps read from the y axis; getTimestamp divides by it as
      * an int, so zero throws ArithmeticException.
      */
     protected int minutesGap = 15;
     /**
      * Task highlighted by paintSelected; set by setSelectedTask and cleared by reload.
      */
     protected GraphicsScheduleTask graphicScheduleTaskSelected = null;
     /**
      * One wrapper per ScheduleTask of graphicsDay, in the same order; list order decides which
      * task wins a hit test and which keeps the leftmost column.
      */
     protected ArrayList <GraphicsScheduleTask> listGraphicScheduleTask = new ArrayList<GraphicsScheduleTask>();
 
     protected byte operation = OPERATION_NONE;
     /**
      * Cursor position in area-local coordinates, or null while the cursor is outside the area; a
      * non-null value enables the reference line in paint.
      */
     private Point2D.Double mouseLocation = null;
     private Point2D.Double mousePressed = null;
     private byte mouseOperation = MOUSE_NOTHING;
     /**
      * Pending time range in local coordinates; zero width means no range. The two flags record
      * whether the range starts or ends inside this day, so only those edges get time labels.
      */
     protected Rectangle2D.Double rectangleTask = new Rectangle2D.Double(0, 0, 0, 0); 
     protected boolean rectangleTaskBeginThisDay = false;
     protected boolean rectangleTaskEndThisDay = false;    
 
     /**
      * No day is set here, so calendar stays null until setTimestamp, setDate or setCalendar is
      * called; painting and y-to-time conversion read it.
      */
     public GraphicsDaySchedules (GraphicsDay graphicsDay, int gap) {
       this.graphicsDay = graphicsDay;
       this.minutesGap = gap;
     }
 
     /**
      * minutesGap and graphicsDay are stored before setTimestamp runs; setTimestamp itself only
      * touches the calendar fields.
      */
     public GraphicsDaySchedules (GraphicsDay graphicsDay, long timestamp, int gap) {
       this.minutesGap = gap;
       this.graphicsDay = graphicsDay;
       this.setTimestamp(timestamp);
     }
 
     /**
      * graphicsDay stays null and minutesGap keeps its default of 15 with this and the Calendar
      * constructor.
      */
     public GraphicsDaySchedules (Date date) {
       this.setDate(date);
     }
 
     public GraphicsDaySchedules (Calendar calendar) {
       this.setCalendar(calendar);
     }
 
     /**
      * Assigns the static field, so the new format applies to all instances.
      */
     public void setDayTitleFormat (SimpleDateFormat format) {
       this.formato1 = format;
     }
 
     /**
      * Example: setArea(100, 40, 120, 960) gives realArea (100, 40, 120, 960) for hit tests and
      * area (0, 0, 120, 960) for drawing.
      */
     public void setArea (double x, double y, double width, double height) {
         this.realArea.setFrame(x, y, width, height);
         this.area.setFrame(0, 0, width, height);
     }
 
     /**
      * The local header frame starts at -height so that, drawn in area-local coordinates, it ends
      * exactly at the area's top edge.
      */
     public void setHeader (double x, double y, double width, double height) {
       this.header.setFrame(0, -height, width, height);
       this.realHeader.setFrame(x, y, width, height);
     }
 
     public void setMinutesGap (int minutes) {
       this.minutesGap = minutes;
     }
 
     /**
      * A new Calendar in the default time zone, so the day boundaries follow local midnight.
      */
     public void setTimestamp (long timestamp) {
       calendar = Calendar.getInstance();
       calendar.setTimeInMillis (timestamp);
       this.setCalendar(calendar);
     }
 
     public void setDate (Date date) {
       calendar = Calendar.getInstance();
       calendar.setTime (date);
       this.setCalendar(calendar);
     }
 
     /**
      * Example: a Calendar at 14:37:12.500 on some day becomes 00:00:00.000 of that day,
      * timestampBegin is that midnight and timestampEnd the next midnight; Calendar.add by one
      * DATE keeps local midnight across daylight-saving changes.
      */
     public void setCalendar (Calendar calendar) {
       this.calendar = calendar;
       this.calendar.set(Calendar.HOUR_OF_DAY, 0);
       this.calendar.set(Calendar.MINUTE, 0);
       this.calendar.set(Calendar.SECOND, 0);
       this.calendar.set(Calendar.MILLISECOND, 0);
 
       this.dayHours = this.getDayHours(calendar);
 
       this.timestampBegin = this.calendar.getTimeInMillis();
       Calendar calendar2 = Calendar.getInstance();
       calendar2.setTimeInMillis(this.timestampBegin);
       calendar2.add(Calendar.DATE, 1);
       this.timestampEnd = calendar2.getTimeInMillis();
     }
 
     public double getX () {
       return this.realArea.x;
     }
 
     public double getY () {
       return this.realArea.y;
     }
 
     public double getWidth () {
       return this.realArea.width;
     }
 
     public double getHeight () {
       return this.realArea.height;
     }
 
     /**
      * Returns the rounded time under a component point when it lies in the area, the day's start
      * when it lies on the header, and 0 anywhere else.
      */
     public long getTimestamp (Point point) {
       if (!this.hasFocus(point)) {
         if (this.realHeader.contains(point))
           return this.timestampBegin;
         else
           return 0;
       }
 
       // getPoint cannot return null here because it repeats the same realArea test that hasFocus
       // just passed.
       return this.getTimestamp(this.getPoint(point).getY());
     }
 
     /**
      * Clips a range to this day and stores it as rectangleTask. Example with height 960 (about
      * 0.667 px per minute): 10:00 to 02:00 next day keeps 10:00 (begin flag true), clamps the end
      * to midnight (end flag false), giving y0 = 600 × 0.667 = 400, y1 = 960 and a frame (0, 400,
      * width, 560).
      */
     public void setTimestampsTask (long timestampBegin, long timestampEnd) {
       this.rectangleTaskBeginThisDay = false;
       this.rectangleTaskEndThisDay = false;
       long t0 = timestampBegin;
       long t1 = timestampEnd;
       // A range that ends before the day starts, or starts at or after the day's end, leaves an
       // empty frame and both flags false.
       if (t0 >= this.timestampEnd || t1 < this.timestampBegin) {
         this.rectangleTask.setFrame(0, 0, 0, 0);
         return;
       }
       if (t0 < this.timestampBegin)
         t0 = this.timestampBegin;
       else
         this.rectangleTaskBeginThisDay = true;
       if (t1 >= this.timestampEnd)
         t1 = this.timestampEnd;
       else
         this.rectangleTaskEndThisDay = true;
       double y0 = this.getVerticalPosition(t0);
       double y1 = this.getVerticalPosition(t1);
       this.rectangleTask.setFrame (0, y0, this.getWidth(), y1 - y0);
     }
 
     /**
      * Wrappers are recreated with no taskArea, so hit tests find nothing until the next paint
      * computes the areas.
      */
     public void reload () {
       this.rectangleTask.setFrame (0, 0, 0, 0);
 
       this.graphicScheduleTaskSelected = null;
       this.listGraphicScheduleTask.clear();
       for (ScheduleTask scheduleTask : this.graphicsDay.listScheduleTask) {
         GraphicsScheduleTask graphicScheduleTask = new GraphicsScheduleTask(scheduleTask);
         this.listGraphicScheduleTask.add(graphicScheduleTask);
       }
     }
 
     public void paint (Graphics g) {
       
       // The rendering hints below set antialiasing and quality rendering for everything painted
       // in this pass.
       Graphics2D g2 = (Graphics2D) g;
       g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
       g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
       g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
       g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
       g2.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DEFAULT);
       g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
       g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
       g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
       g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
 
       g2.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL));
       g2.setColor(Color.white);
       // Clears the whole local area to white before anything else is drawn.
       g2.fill(new Rectangle2D.Double(0, 0, this.getWidth(), this.getHeight()));
 
       g2.setFont(FlatGUI.lookDesign.getFont("label.font"));
       g2.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL));
 
       
       if (this.graphicsDay.paintTimeLines) {
         // Hour lines
         float y = 0;
         // Example: height 960 with dayHours 24 gives dy = 40 and lines at 0, 40, ..., 920; the
         // loop steps one real hour at a time while the date stays the same, so a 23- or 25-hour
         // day draws that many lines at the same spacing.
         float dy = (float) this.getHeight() / this.dayHours;
         g2.setStroke(new BasicStroke(1));
         // A copy, so stepping hours does not move the day's own calendar.
         Calendar calendar = Calendar.getInstance();
         calendar.setTimeInMillis(this.calendar.getTimeInMillis());
         while (calendar.get(Calendar.DATE) == this.calendar.get(Calendar.DATE)) {
           g2.setColor(this.graphicsDay.getBackground().darker());
           g2.draw(new Line2D.Float(0, y, (float) this.getWidth(), y));
           y += dy;
           calendar.add(Calendar.HOUR_OF_DAY, 1);
         }
       }
       
           
       
       // Tasks are painted after the hour lines so they cover them, and before the selection range
       // so the range stays visible on top.
       this.paintTasks(g2);
 
       // Task selection area
       if (this.rectangleTask.getWidth() > 0) {
         g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.4f));
         g2.setColor(new Color(254, 97, 47));
         // Resets the width to the current area width so the range follows a resized column.
         this.rectangleTask.setFrame(this.rectangleTask.getX(), this.rectangleTask.getY(), this.getWidth(), this.rectangleTask.getHeight());
         g2.fill(this.rectangleTask);
         g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1.0f));
 
         g2.setFont(FlatGUI.lookDesign.getFont("label.font.bold"));
         FontMetrics metrics = g2.getFontMetrics();
         // Times are read back from the rectangle's pixel edges, so the labels show values rounded
         // to minutesGap rather than the exact range given.
         Point2D.Double timestamps = this.getTimestamps(this.rectangleTask);
         g2.setColor(Color.black);
         if (this.rectangleTaskBeginThisDay) {
           int w = metrics.stringWidth(formato2.format(timestamps.getX()));
           double y = (float) this.rectangleTask.getY() - 5;
           // The start label normally sits 5 px above the range's top edge and is moved below it
           // when the test against getY() finds no room above.
           if (y - metrics.getHeight() - 5 < this.getY()) // controlla che non vada fuori
             y += metrics.getHeight() + 5;
           g2.drawString(formato2.format(timestamps.getX()), (float) ((this.getWidth() - w) / 2), (float) y);
         }
         if (this.rectangleTaskEndThisDay) {
           int w = metrics.stringWidth(formato2.format(timestamps.getY()));
           // The end label sits one text height below the bottom edge, pulled back to 5 px above
           // the area's bottom if it would fall past it.
           double y = (float) this.rectangleTask.getY() + this.rectangleTask.getHeight() + metrics.getHeight();
           if (y > this.area.getMaxY())
             y = this.area.getMaxY() - 5;
           g2.drawString(formato2.format(timestamps.getY()), (float) ((this.getWidth() - w) / 2), (float) y);
         }
       }
 
       // Border
       g2.setColor(this.graphicsDay.getBackground().darker().darker());
       // The border is drawn after the tasks so task fills do not cover it.
       g2.draw(new Rectangle2D.Double(0, 0, this.getWidth(), this.getHeight()));
 
       // Reference line
       if (this.mouseLocation != null && this.rectangleTask.getWidth() == 0 && this.graphicsDay.paintReferenceLine && this.graphicsDay.editable) {
 
         // The reference line is shown only while the cursor is inside the area, no range is
         // pending, and the owning day enables both the line and editing.
         g2.setFont(FlatGUI.lookDesign.getFont("label.font.bold"));
         FontMetrics metrics = g2.getFontMetrics();
 
         g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1.0f));
         g2.setColor(Color.black);
         g2.setStroke (new BasicStroke(2, BasicStroke.CAP_BUTT,  BasicStroke.JOIN_MITER));
         g2.draw(new Line2D.Double(0, this.mouseLocation.getY(), this.getWidth(),this.mouseLocation.getY()));
         // The label shows the cursor's time rounded to minutesGap, which may differ from the
         // exact line position.
         long timestamp = this.getTimestamp(this.mouseLocation.getY());
         int w = metrics.stringWidth(formato2.format(timestamp));
         // The label is placed above the line and moved below it when it would cross the area's
         // top (local y 0).
         double y = (float) (this.mouseLocation.getY() - 5);
         if (y - metrics.getHeight() - 5 < 0) // controlla che non vada fuori
            y += metrics.getHeight() + 5;
         g2.drawString(formato2.format(timestamp), (float) ((this.getWidth() - w) / 2), (float) y);
       }
 
       //draw the header
       g2.setFont(FlatGUI.lookDesign.getFont("label.font"));
       g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
       //paint the header column
       g2.setColor (this.graphicsDay.getBackground());
       // Fills the header frame above the area in the day's background colour, then a dark line on
       // its left edge.
       g2.fill(header);
       g2.setColor(this.graphicsDay.getBackground().darker().darker());
       g2.draw(new Line2D.Double(header.getMinX(), header.getMinY(), header.getMinX(), header.getMaxY()));
       g2.getFontMetrics();
       g2.setColor(this.graphicsDay.getBackground().darker().darker());
       // Sunday is the default because the switch below has no Sunday case; any other weekday
       // replaces it.
       String text = FlatGUI.configuration.getMessage ("Sunday");
       switch (this.calendar.get (Calendar.DAY_OF_WEEK)) {
         case Calendar.MONDAY: {
           text = FlatGUI.configuration.getMessage ("Monday");
           break;
         }
         case Calendar.TUESDAY: {
           text = FlatGUI.configuration.getMessage ("Tuesday");
           break;
         }
         case Calendar.WEDNESDAY: {
           text = FlatGUI.configuration.getMessage ("Wednesday");
           break;
         }
         case Calendar.THURSDAY: {
           text = FlatGUI.configuration.getMessage ("Thursday");
           break;
         }
         case Calendar.FRIDAY: {
           text = FlatGUI.configuration.getMessage ("Friday");
           break;
         }
         case Calendar.SATURDAY: {
           text = FlatGUI.configuration.getMessage ("Saturday");
           break;
         }
       }
       formato1.format(this.calendar.getTimeInMillis());
       // The weekday name is centred in a rectangle covering the header's vertical span and the
       // area's full width.
       this.drawCenteredString(g2, text, new Rectangle2D.Double(0, this.header.getY(), this.getWidth(), this.header.getHeight()), g2.getFont());
     }

     /**
      * A separate pass for the selection highlight; it uses the task rectangles computed by the
      * last paint call.
      */
     public void paintSelected (Graphics g) {
       Graphics2D g2 = (Graphics2D) g;
       g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
       this.paintTasksSelected(g2);
     }
 
     /**
      * Overridable hook; this version returns 24 for every day, whatever calendar it is given.
      */
     protected int getDayHours (Calendar calendar) {
       return 24;
     }
 
     /*** Task selection ***/
 
     public ScheduleTask getSelectedTask (Point point) {
       // Returns null when the point is outside the area or over no task; with overlapping
       // rectangles the first task in list order wins.
       if (!this.hasFocus(point))
         return null;
       GraphicsScheduleTask graphicsScheduleTask = this.getSelectedTask(this.getPoint(point));
       if (graphicsScheduleTask == null)
         return null;
       else
         return this.getSelectedTask(this.getPoint(point)).scheduleTask;
     }
 
     /**
      * Matches only a point in the top 3 px band of some task.
      */
     public ScheduleTask getSelectedTaskResizeUp (Point point) {
       if (!this.hasFocus(point))
         return null;
       GraphicsScheduleTask graphicsScheduleTask = this.getSelectedResizeUpTask(this.getPoint(point));
       if (graphicsScheduleTask == null)
         return null;
       else
         return graphicsScheduleTask.scheduleTask;
     }
 
     /**
      * Matches only a point in the bottom 3 px band of some task.
      */
     public ScheduleTask getSelectedTaskResizeDown (Point point) {
       if (!this.hasFocus(point))
         return null;
       GraphicsScheduleTask graphicsScheduleTask = this.getSelectedResizeDownTask(this.getPoint(point));
       if (graphicsScheduleTask == null)
         return null;
       else
         return graphicsScheduleTask.scheduleTask;
     }
 
     /**
      * Matching is by identity, so only the exact ScheduleTask object of a wrapper is selected;
      * passing null also clears the pending range.
      */
     public void setSelectedTask (ScheduleTask scheduleTask) {
       this.graphicScheduleTaskSelected = null;
       for (GraphicsScheduleTask graphicScheduleTask : this.listGraphicScheduleTask)
         if (graphicScheduleTask.scheduleTask == scheduleTask)
           this.graphicScheduleTaskSelected = graphicScheduleTask;
 
       if (scheduleTask == null)
         this.rectangleTask.setFrame(0,0,0,0);
     }
 
     /**
      * Entering inside the area starts tracking the cursor; entering elsewhere hides the reference
      * line.
      */
     public void mouseEntered (MouseEvent e) {
       if (!this.hasFocus(e.getPoint())) {
         this.mouseLocation = null;
 
         return;
       }
       this.mouseLocation = this.getPoint(e.getPoint());
       this.mouseOperation = this.MOUSE_NOTHING;
     }
 
     /**
      * Only an exit point outside the area changes state; an exit reported from inside leaves
      * tracking as it was.
      */
     public void mouseExited (MouseEvent e) {
       if (!this.hasFocus(e.getPoint())) {
         this.mouseOperation = MOUSE_OUTSIDE;
         this.mouseLocation = null;
         return;
       }
     }
 
     /**
      * Updates the cursor position and chooses the mouse cursor: none when the day is disabled,
      * rollover by default, and resize cursors over a task's edge bands.
      */
     public void mouseMoved (MouseEvent e) {
       if (!this.hasFocus(e.getPoint())) {
         this.mouseLocation = null;
         this.mouseOperation = MOUSE_NOTHING;
         return;
       }
       this.mouseLocation = this.getPoint(e.getPoint());
       this.mouseOperation = this.MOUSE_NOTHING;
       if (!this.graphicsDay.isEnabled()) {
         this.graphicsDay.setCursor(null);
         return;
       }
       this.graphicsDay.setCursor(FlatGUI.lookDesign.getCursor("cursor.rollover"));
       // This local variable shadows the field of the same name, so hovering never changes the
       // selected task.
       GraphicsScheduleTask graphicScheduleTaskSelected = this.getSelectedTask(this.mouseLocation);
       if (graphicScheduleTaskSelected != null){
         // The bottom band is checked first, so on a task less than 6 px tall, where both bands
         // overlap, the bottom-edge cursor wins.
         if (graphicScheduleTaskSelected.isResizeDownSelection(this.mouseLocation))
           this.graphicsDay.setCursor(FlatGUI.lookDesign.getCursor("cursor.resize.up")); // when near the task bottom border
         else if (graphicScheduleTaskSelected.isResizeUpSelection(this.mouseLocation))
           this.graphicsDay.setCursor(FlatGUI.lookDesign.getCursor("cursor.resize.down")); // when near the task top border
       }
     }
 
     /**
      * Key events are accepted but have no effect in this class.
      */
     public void keyTyped (KeyEvent e) {}
 
     public void keyPressed (KeyEvent e) {}
 
     public void keyReleased (KeyEvent e) {}
 
     /*** Conversor calendario ***/
 
     private Point2D.Double getPoint(Point origin) {
      // Returns the point relative to the area's top-left corner, or null when the point is
      // outside the area.
      if (this.realArea.contains(origin)) { // Ho fatto il test sull'area corretta
        return new Point2D.Double(origin.getX() - this.realArea.getX(), origin.getY() - this.realArea.getY());
      }
 
       return null;
     }
 
     private boolean hasFocus (Point origin) {
       return this.realArea.contains(origin);
     }
 
     /*** Conversor calendar timestamps ***/
     private Point2D.Double getTimestamps (Rectangle2D.Double taskRectangle) {
       // Both times are packed into a Point2D.Double; millisecond values of current dates fit a
       // double exactly.
       long t0 = this.getTimestamp(taskRectangle.getY());
       long t1 = this.getTimestamp (taskRectangle.getY() + taskRectangle.getHeight());
       return new Point2D.Double(t0, t1);
     }
 
 
     // Converts a vertical position to a timestamp rounded to the minutes gap
     private long getTimestamp (double y) {
       // Example with height 960: y = 406 is 609 minutes, i.e. 10:09; 9 / 15 gives 0, 9 % 15 / 15
       // = 0.6 rounds up to 10:15, while y = 405 gives 10:07 and rounds down to 10:00. A round-up
       // to 60 minutes rolls into the next hour because Calendar is lenient.
       double minuteHeight = this.getHeight() / (60 * 24);
       long milliseconds = (long) (y / minuteHeight * 60000);
       Calendar calendar = Calendar.getInstance();
       calendar.setTimeInMillis (this.calendar.getTimeInMillis() + milliseconds);
       calendar.set(Calendar.SECOND, 0);
       calendar.set(Calendar.MILLISECOND, 0);
       int minutes = calendar.get(Calendar.MINUTE);
       int roundMinutes = (minutes / this.minutesGap) * this.minutesGap;
       if ((double) (minutes % this.minutesGap) / this.minutesGap >= 0.5)
         roundMinutes += this.minutesGap;
       calendar.set(Calendar.MINUTE, roundMinutes);
       return calendar.getTimeInMillis();
 
     }
 
     /**
      * Inverse of getTimestamp without rounding, always assuming 1440 minutes per area height.
      */
     private double getVerticalPosition (long timestamp) {
       double minuteHeight = this.getHeight() / (60 * 24);
       double minutes = (double) (timestamp - this.timestampBegin) / 60000;
       return minutes * minuteHeight;
     }
 
     /**
      * Scans in list order and returns the first task whose painted rectangle contains the point.
      */
     private GraphicsScheduleTask getSelectedTask(Point2D.Double point) { //get the task whose calculated area contains the coordinates
       for (int i = 0; i < this.listGraphicScheduleTask.size(); i++) {
         if (this.listGraphicScheduleTask.get(i).isMoveSelection(point)) {
           return this.listGraphicScheduleTask.get(i);
         }
       }
       return null;
     }
 
     private GraphicsScheduleTask getSelectedResizeUpTask(Point2D.Double point) {
       for (int i = 0; i < this.listGraphicScheduleTask.size(); i++) {
         if (this.listGraphicScheduleTask.get(i).isResizeUpSelection(point)) {
           return this.listGraphicScheduleTask.get(i);
         }
       }
       return null;
     }
 
     private GraphicsScheduleTask getSelectedResizeDownTask(Point2D.Double point) {
       for (int i = 0; i < this.listGraphicScheduleTask.size(); i++) {
         if (this.listGraphicScheduleTask.get(i).isResizeDownSelection(point)) {
           return this.listGraphicScheduleTask.get(i);
         }
       }
       return null;
     }
 
     /*** Task painting ***/
 
     private void paintTasks (Graphics2D g2) {
      //controlla se esiste qualche task
      if(this.listGraphicScheduleTask.size() == 0)
        return;
 
       // Compute the area of each task
       for (int i = 0; i < this.listGraphicScheduleTask.size(); i++)
         this.listGraphicScheduleTask.get(i).calculateArea();
 
      // Set the number of collisions
       for (int i = 0; i < this.listGraphicScheduleTask.size(); i++)
         this.listGraphicScheduleTask.get(i).calcultateCollisions();
 
 
       /*prende il numero maggiore delle collisioni che è il numero max di spazi divisori dei task */
       int columns = 0;
       // Each task's collision list includes itself, so a task with no overlap counts 1. Example:
       // A 09–11, B 10–12, C 11–13; A and C only touch at 11 and do not intersect, so A and C
       // count 2, B counts 3, and columns = 3.
       for (int i = 0; i < this.listGraphicScheduleTask.size(); i++)
         columns = Math.max(columns, this.listGraphicScheduleTask.get(i).getCollisionsNumber());
       /* in base al maggiore numero di collisioni applica la stessa larghezza a tutti i task */
       double width = this.getWidth()/columns;
       // Every task is narrowed to one column width, still at x = 0.
       for (int i = 0; i < this.listGraphicScheduleTask.size(); i++)
         this.listGraphicScheduleTask.get(i).changeAreaWidth(width);
 
       /*per ogni task in collisione lo sposta di colonna in colonna finché non collide più*/
       for (int i = 0; i < this.listGraphicScheduleTask.size(); i++) {
         // Each task moves right one column at a time while its rectangle intersects any other
         // task's current rectangle; the loop stops after the last column even if no free one was
         // found.
         int column = 0;
         while (this.hasCollision(this.listGraphicScheduleTask.get(i)) && column < columns) {
           column++;
           this.listGraphicScheduleTask.get(i).changeAreaPositionX(column*width);
         }
       }
 
       /*ottiene il bordo destro massimo di tutti i task*/
       double maxx = 0;
       // maxx is the right edge of the rightmost task after column placement.
       for (int i = 0; i < this.listGraphicScheduleTask.size(); i++)
         maxx = Math.max(maxx, this.listGraphicScheduleTask.get(i).taskArea.getMaxX()); //calcola solo l'asse delle x
       /*rapporto tra la larghezza del day panel e il bordo destro massimo dei task*/
       double sx = this.getWidth()/maxx;
       /*riproporziona ogni task orizzontalmente secondo questo rapporto*/
       for (int i = 0; i < this.listGraphicScheduleTask.size(); i++)
           this.listGraphicScheduleTask.get(i).resizeArea(sx, 1);
 
       // Paint tasks
       for (int i = 0; i < this.listGraphicScheduleTask.size(); i++) {
         // Each task is filled with its own colour and outlined in a darker shade.
         g2.setColor(this.listGraphicScheduleTask.get(i).scheduleTask.color);
         g2.fill(this.listGraphicScheduleTask.get(i).taskArea);
         g2.setColor(this.listGraphicScheduleTask.get(i).scheduleTask.color.darker());
         g2.draw(this.listGraphicScheduleTask.get(i).taskArea);
         // The description is drawn only for tasks with positive height; any exception while
         // drawing it is caught so the remaining tasks still paint.
         try{
             if(this.listGraphicScheduleTask.get(i).taskArea.height > 0)
               drawCenteredString(g2, this.listGraphicScheduleTask.get(i).scheduleTask.getDescription(),this.listGraphicScheduleTask.get(i).taskArea,g2.getFont());
          } catch (Exception e){
 
          }
       }
     }
 
     /**
      * Does nothing until a task is selected.
      */
     private void paintTasksSelected (Graphics2D g2) {
      if(this.graphicScheduleTaskSelected == null)
        return;
 
       // display square of task selection
       g2.setColor(Color.blue);
       g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.25f));
       g2.fill(this.graphicScheduleTaskSelected.taskArea);
       g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1.0f));
       g2.draw(this.graphicScheduleTaskSelected.taskArea);
       // draw task begin and end coordinates (time hour) here
       g2.setFont(FlatGUI.lookDesign.getFont("label.font.bold"));
       g2.setColor(Color.blue);
       FontMetrics metrics = g2.getFontMetrics();
       // The start label uses the task's stored timestamp and appears only when the task starts
       // within this day.
       if (this.graphicScheduleTaskSelected.scheduleTask.getTimestampBegin() >= this.timestampBegin && this.graphicScheduleTaskSelected.scheduleTask.getTimestampBegin() < this.timestampEnd) {
         String text = formato2.format(this.graphicScheduleTaskSelected.scheduleTask.getTimestampBegin());
         int w = metrics.stringWidth(text);
         double y = (float) this.graphicScheduleTaskSelected.taskArea.getY() - 5;
         if (y - metrics.getHeight() - 5 < this.getY()) // controlla che non vada fuori
           y += metrics.getHeight() + 5;
         g2.drawString(text, (float) (this.graphicScheduleTaskSelected.taskArea.getX() + (graphicScheduleTaskSelected.taskArea.getWidth() - w) / 2), (float) y);
       }
       // The end label likewise appears only when the task ends within this day.
       if (this.graphicScheduleTaskSelected.scheduleTask.getTimestampEnd() >= this.timestampBegin && this.graphicScheduleTaskSelected.scheduleTask.getTimestampEnd() < this.timestampEnd) {
         String text = formato2.format(this.graphicScheduleTaskSelected.scheduleTask.getTimestampEnd());
         int w = metrics.stringWidth(text);
         double y = (float) this.graphicScheduleTaskSelected.taskArea.getY() + this.graphicScheduleTaskSelected.taskArea.getHeight() + metrics.getHeight();
         if (y > this.area.getMaxY())
           y = this.area.getMaxY() - 5;
         g2.drawString(text, (float) (this.graphicScheduleTaskSelected.taskArea.getX() + (graphicScheduleTaskSelected.taskArea.getWidth() - w) / 2), (float) y);
       }
     }
 
 
     /********************************/
     // center string in rectangle
     /********************************/
     private void drawCenteredString(Graphics2D g2, String text, Rectangle2D rect, Font font) {
       // Example: a rectangle at y 0 with height 40 and a font 16 px high with ascent 12 puts the
       // baseline at 0 + (40 − 16) / 2 + 12 = 24.
       FontMetrics metrics = g2.getFontMetrics(font);
       // Determine the X coordinate for the text
       double x = rect.getX() + (rect.getWidth() - metrics.stringWidth(text)) / 2;
       // Determine the Y coordinate for the text (note we add the ascent, as in java 2d 0 is top of the screen)
       double y = rect.getY() + ((rect.getHeight() - metrics.getHeight()) / 2) + metrics.getAscent();
       // Set the font
       g2.setFont(font);
       // Draw the String
       g2.drawString(text, (float)x, (float)y);
     }
 
 
    /**
     * True if the task's current rectangle intersects any other task's rectangle in the list.
     */
    private boolean hasCollision(GraphicsScheduleTask task) {
      for (int i = 0; i < this.listGraphicScheduleTask.size(); i++){
        if(task != this.listGraphicScheduleTask.get(i)){
          // The painted areas are compared, so a task moved to a free column no longer collides.
          // Tasks that merely touch, where one ends exactly when the next begins, do not
          // intersect and so share a column.
          Rectangle2D r1 = task.taskArea;
          Rectangle2D r2 = this.listGraphicScheduleTask.get(i).taskArea;
          if (r1.intersects(r2))
            return true;
        }
      }
      return false;
    }
 
     /*** Klass GraphicsScheduleTask START ***/
 
     private class GraphicsScheduleTask {
 
       /**
        * The wrapped task, its overlapping tasks (itself included) and its painted rectangle,
        * which stays null until calculateArea runs.
        */
       public ScheduleTask scheduleTask;
       public ArrayList <GraphicsScheduleTask> collisions;
       public Rectangle2D.Double taskArea;
 
       public GraphicsScheduleTask (ScheduleTask scheduleTask) {
         this.collisions = new ArrayList<GraphicsScheduleTask>();
         this.scheduleTask = scheduleTask;
       }
 
       /**
        * Writes straight through to the wrapped task.
        */
       public void setTimestamps (long timestampBegin, long timestampFinish) {
         this.scheduleTask.setTimestamps(timestampBegin, timestampFinish);
       }
 
 
       /**
        * Hit test on the painted rectangle; false before the first paint.
        */
       public boolean isMoveSelection (Point2D point) {
         if (this.taskArea == null)
           return false;
         return this.taskArea.contains(point.getX(), point.getY());
       }
 
       /**
        * The band covers [top, top + 3) in area-local y, whatever the x position.
        */
       public boolean isResizeUpSelection (Point2D point) {
         if (this.taskArea == null)
           return false;
         double y0 = this.taskArea.getY();
         double y1 = this.taskArea.getY() + 3;
         return point.getY() >= y0 && point.getY() < y1; //controlla se il click è sull'inizio del task
       }
 
       /**
        * The band covers [bottom − 3, bottom) in area-local y, whatever the x position.
        */
       public boolean isResizeDownSelection (Point2D point) {
         if (this.taskArea == null)
           return false;
         double y0 = this.taskArea.getY() + this.taskArea.getHeight() - 3;
         double y1 = this.taskArea.getY() + this.taskArea.getHeight();
         return point.getY() >= y0 && point.getY() < y1; //controlla se il click è sulla fine del task
       }
 
       /**
        * The task is clipped to the day and converted to whole minutes by integer division.
        * Example with height 960: 08:30–09:45 gives minutesBegin 510, y = 340, 75 minutes and h =
        * 50, at x = 0 and full width.
        */
       public void calculateArea () {
         double minuteHeight = GraphicsDaySchedules.this.getHeight() / (60 * 24);
         long t0 = Math.max (this.scheduleTask.calendarBegin.getTimeInMillis(), timestampBegin);
         long t1 = Math.min (this.scheduleTask.calendarEnd.getTimeInMillis(), timestampEnd);
         long minutesBegin = (t0 - GraphicsDaySchedules.this.calendar.getTimeInMillis()) / 60000;
         long minutesEnd = (t1 - GraphicsDaySchedules.this.calendar.getTimeInMillis()) / 60000;
         long totalMinutes = minutesEnd - minutesBegin;
         double x = 0;
         double y =  minutesBegin * minuteHeight;
         double w = GraphicsDaySchedules.this.getWidth();
         double h = totalMinutes * minuteHeight;
         this.taskArea = new Rectangle2D.Double (x, y, w, h);
       }

       /**
        * Keeps position and height and sets only the width.
        */
       public void changeAreaWidth (double width) {
         double x = this.taskArea.getX();
         double y = this.taskArea.getY();
         double h = this.taskArea.getHeight();
         this.taskArea.setFrame(x, y, width, h);
     }

       /**
        * Keeps size and vertical position and sets only x.
        */
       public void changeAreaPositionX (double x) {
         double y = this.taskArea.getY();
         double w = this.taskArea.getWidth();
         double h = this.taskArea.getHeight();
         this.taskArea.setFrame(x, y, w, h);
      }
 
       /**
        * Scales position and size about the origin; paintTasks passes sy = 1 so only the
        * horizontal layout changes.
        */
       public void resizeArea (double sx, double sy) {
         double x = this.taskArea.getX();
         double y = this.taskArea.getY();
         double w = this.taskArea.getWidth();
         double h = this.taskArea.getHeight();
         this.taskArea.setFrame(x*sx, y*sy, w*sx, h*sy);
       }
 
       /**
        * Compares unclipped full-range rectangles from getTaskArea rather than the painted ones,
        * so a task counts itself and any task overlapping it in time, even outside this day.
        */
       public void calcultateCollisions() {
         this.collisions.clear();
         Rectangle2D.Double area1 = this.getTaskArea(this.scheduleTask);
         for (int i = 0; i < GraphicsDaySchedules.this.listGraphicScheduleTask.size(); i++){
           Rectangle2D.Double area2 = this.getTaskArea(GraphicsDaySchedules.this.listGraphicScheduleTask.get(i).scheduleTask);
           if (area1.intersects(area2))
             this.collisions.add(GraphicsDaySchedules.this.listGraphicScheduleTask.get(i));
         }
       }
 
       /**
        * Delegates to the wrapped task.
        */
       public int getMinutes() {
         return this.scheduleTask.getMinutes();
       }
 
       /**
        * Used by paintTasks to choose the number of columns.
        */
       private int getCollisionsNumber() {
         return this.collisions.size();
       }
 
       /**
        * Like calculateArea but without clipping to the day and shifted by getY(); the shift is
        * the same for every task, so it does not change which rectangles intersect.
        */
       private Rectangle2D.Double getTaskArea(ScheduleTask task) {
         double minuteHeight = GraphicsDaySchedules.this.getHeight() / (60 * 24);
         long minutesBegin = (task.calendarBegin.getTimeInMillis() - GraphicsDaySchedules.this.calendar.getTimeInMillis()) / 60000;
         long minutesEnd = (task.calendarEnd.getTimeInMillis() - GraphicsDaySchedules.this.calendar.getTimeInMillis()) / 60000;
         long totalMinutes = minutesEnd - minutesBegin;
         double x = 0;
         double y = GraphicsDaySchedules.this.getY() + minutesBegin * minuteHeight;
         double w = GraphicsDaySchedules.this.getWidth();
         double h = totalMinutes * minuteHeight;
         return new Rectangle2D.Double(x, y, w, h);
       }
     }
 
     /*** Klass GraphicsScheduleTask END ***/
 
     // not used
     private float getBaselineText (FontMetrics metrics, float height) {
       // Example: height 20, ascent 12, descent 4 gives 0 + 21 / 2 − 8 + 12 = 14.5, returned as
       // 13.5.
       float top = 0, bottom = height;
       float ascent = metrics.getAscent();
       float descent = metrics.getDescent();
       /* line height is ascent + descent + leading, but added pixels above
           ascent don't seem to matter */
       float baseline = top + ((bottom + 1 - top) / 2) - ((ascent + descent) / 2) + ascent;
       return baseline - 1;
     }
 }
