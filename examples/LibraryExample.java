/*
 * Builds a small tutor procedure and a one-day schedule, then shows them side by side in a window.
 * The procedure's six elements are linked by the identifiers in their destination lists. The
 * diagram panel paints each element's diagramEntity against the procedure. The schedule is a
 * GraphicsDay holding three tasks; it is reloaded and given a selected task before the frame
 * exists. The model is built on the calling thread, while the frame is created and shown later on
 * the Swing event thread.
 */
package examples;

import art.library.gui.flat.schedule.GraphicsDay;
import art.library.gui.flat.schedule.ScheduleTask;
import art.library.model.transactions.tutor.Procedure;
import art.library.model.transactions.tutor.ProcedureElementInformation;
import art.library.model.transactions.tutor.ProcedureElementInformationAction;
import art.library.model.transactions.tutor.ProcedureElementInformationDecision;
import art.library.model.transactions.tutor.ProcedureElementInformationObservation;
import art.library.model.transactions.tutor.ProcedureElementInformationRecord;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.util.Calendar;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The library's example: a window with a tutor procedure's diagram and today's schedule.
 */
public class LibraryExample
{
	public static void main(String[] args)
	{
		Procedure procedure = new Procedure();
		ProcedureElementInformation begin = new ProcedureElementInformation("start", ProcedureElementInformation.TYPE_BEGIN, 180, 40);
		ProcedureElementInformationAction action = new ProcedureElementInformationAction("check", 180, 130);
		action.name = "Check the lamps";
		ProcedureElementInformationDecision decision = new ProcedureElementInformationDecision("ok", 180, 240);
		decision.shortQuestion = "Lamps\nok?";
		decision.response1 = "No";
		decision.response2 = "Yes";
		ProcedureElementInformationRecord record = new ProcedureElementInformationRecord("log", 180, 350);
		record.message = "Log the fault";
		ProcedureElementInformation end = new ProcedureElementInformation("end", ProcedureElementInformation.TYPE_END, 360, 440);
		ProcedureElementInformationObservation note = new ProcedureElementInformationObservation("note", 380, 120);
		note.message = "Call the operator\nif in doubt";
		// Links go by identifier, the first constructor argument: begin leads to check, check to
		// ok, ok to both log and end, and log to end; the note has no destination.
		begin.ldestination.add("check");
		action.ldestination.add("ok");
		decision.ldestination.add("log");
		decision.ldestination.add("end");
		record.ldestination.add("end");
		for (ProcedureElementInformation element : new ProcedureElementInformation[] {begin, action, decision, record, end, note})
			procedure.addElement(element);

		Calendar calendar = Calendar.getInstance();
		// Only hour and minute are reset, so the seconds and milliseconds of now remain until the
		// next line drops them.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		// Integer division truncates to the whole minute, so 00:00:37.250 becomes 00:00:00.000,
		// local midnight of today.
		long midnight = calendar.getTimeInMillis() / 60000 * 60000;
		GraphicsDay day = new GraphicsDay(midnight, 15);
		// Lamp check runs from 8:00 to 12:00 and Crew from 10:00 to 14:00, so these two tasks
		// overlap for two hours.
		day.listScheduleTask.add(new ScheduleTask("Lamp check", midnight + 8 * 3600000L, midnight + 12 * 3600000L));
		day.listScheduleTask.add(new ScheduleTask("Crew", midnight + 10 * 3600000L, midnight + 14 * 3600000L));
		ScheduleTask report = new ScheduleTask("Report", midnight + 16 * 3600000L, midnight + 18 * 3600000L);
		report.color = new Color(250, 220, 120);
		day.listScheduleTask.add(report);
		// GraphicsDay asks for reload after its task list changes; reload reloads the schedules
		// drawer and repaints.
		day.reload();
		day.graphicsDaySchedules.setSelectedTask(report);

		JPanel diagram = new JPanel()
		{
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				// a link needs its destination painted once, so the first pass only lays out
				Graphics2D layout = (Graphics2D) g.create();
				// Intersecting the clip with an empty rectangle keeps the first pass from reaching
				// the screen.
				layout.clipRect(0, 0, 0, 0);
				for (ProcedureElementInformation element : procedure.lelement) element.diagramEntity.paint(procedure, layout);
				for (ProcedureElementInformation element : procedure.lelement) element.diagramEntity.paint(procedure, (Graphics2D) g);
			}
		};
		diagram.setBackground(Color.white);
		SwingUtilities.invokeLater(() ->
		{
			JFrame frame = new JFrame("Library example");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			// One row of two equal cells, with the diagram on the left and the day on the right.
			frame.getContentPane().setLayout(new GridLayout(1, 2));
			frame.getContentPane().add(diagram);
			frame.getContentPane().add(day);
			// Sizing the content pane lets pack fit the frame around 960 by 520 pixels of content.
			frame.getContentPane().setPreferredSize(new Dimension(960, 520));
			frame.pack();
			frame.setVisible(true);
		});
	}

}
