/*
 * Checks that a procedure built by ProcedureDiagramTest.procedure() comes back whole from a
 * PostgreSQL table, that removing and adding elements keeps the element list and the destinations
 * consistent, and that ProcedureElementStatus turns millisecond timestamps into seconds. The
 * database test drops PROCEDURES before and after its run, so a run never starts with rows left by
 * another run.
 */
package art.library.model.transactions.tutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import art.library.interop.serialization.Serialization;
import art.library.persistence.PersistenceDatabase;
import art.library.persistence.PersistenceDatabaseParameters;
import art.library.model.transactions.tutor.diagram.DiagramEntityDecision;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ProcedureTest
{
	@Test
	void storedInAndLoadedFromItsTable(@TempDir Path temporary) throws Exception
	{
		PersistenceDatabaseParameters parameters = new PersistenceDatabaseParameters();
		parameters.name = "procedures";
		parameters.type = "postgresql";
		parameters.driver = "org.postgresql.Driver";
		parameters.connectionString = "jdbc:postgresql://127.0.0.1:5432/test";
		parameters.user = "postgres";
		parameters.connections = 1;
		parameters.pendingFolder = temporary.toString();
		parameters.pendingTimer = 60;
		PersistenceDatabase database = new PersistenceDatabase(parameters);
		database.update("DROP TABLE IF EXISTS PROCEDURES");
		try
		{
			Procedure procedure = ProcedureDiagramTest.procedure();
			// Moving "res" gives it a position that the loaded copy must reproduce; the check on x
			// further down expects 350 back.
			procedure.getElement("res").diagramEntity.move(10, 5);
			database.addObject(procedure);

			List<Object> loaded = database.getObject(Procedure.class.getName());
			assertEquals(1, loaded.size());
			Procedure copy = (Procedure) loaded.get(0);
			// Equal serialized text covers every serialized field, but not runtime classes or
			// object identity, so the loop below checks those separately.
			assertEquals(Serialization.toString(procedure), Serialization.toString(copy));
			for (int i = 0; i < procedure.lelement.size(); i++)
			{
				ProcedureElementInformation element = copy.lelement.get(i);
				assertEquals(procedure.lelement.get(i).getClass(), element.getClass());
				assertEquals(procedure.lelement.get(i).diagramEntity.getClass(), element.diagramEntity.getClass());
				// The loaded diagram entity must point back to the very element object that holds
				// it, not to an equal copy.
				assertSame(element, element.diagramEntity.element);
			}
			assertEquals(350, copy.getElement("res").diagramEntity.x);
			// The same decision element is looked up as "dec" here and as "DEC" below, so the test
			// expects getElement to ignore case.
			assertEquals("Lamps\nok?", ((ProcedureElementInformationDecision) copy.getElement("dec")).shortQuestion);
			assertEquals(DiagramEntityDecision.class, copy.getElement("DEC").diagramEntity.getClass());
		}
		finally
		{
			// Dropping in finally means a failed assertion still leaves no table behind for the
			// next run.
			database.update("DROP TABLE IF EXISTS PROCEDURES");
			database.close();
		}
	}

	@Test
	void elementListEdited()
	{
		Procedure procedure = ProcedureDiagramTest.procedure();
		ProcedureElementInformation synchro = procedure.getElement("syn");
		// The destination is written in upper case, and the removal below is still expected to
		// clear it from the destinations of "res".
		procedure.getElement("res").ldestination.add("SYN");

		procedure.removeElement(synchro);

		assertNull(procedure.getElement("syn"));
		// Removing one element leaves eight, so the built procedure holds nine.
		assertEquals(8, procedure.lelement.size());
		assertEquals(List.of(), procedure.getElement("rec").ldestination);
		assertEquals(List.of(), procedure.getElement("res").ldestination);
		// Only the entries that named the removed element go; "rec" and "res" stay on the decision
		// in their order.
		assertEquals(List.of("rec", "res"), procedure.getElement("dec").ldestination);
		ProcedureElementInformationAction added = new ProcedureElementInformationAction("wait", 200, 460);
		procedure.addElement(added);
		assertSame(added, procedure.getElement("Wait"));
	}

	@Test
	void statusDurations()
	{
		ProcedureElementStatus status = new ProcedureElementStatus();
		status.state = ProcedureElementStatus.STATE_FINISHED_CORRECT;
		status.timestampStart = 1715760000000L;
		status.timestampEnd = 1715760002500L;
		// The timestamps are 2500 ms apart, and getDuration gives 2.5, so durations are in
		// seconds.
		assertEquals(2.5, status.getDuration());
		status.timestampEnd = status.timestampStart + 90 * 60000L;
		// Ninety minutes is 90 × 60000 = 5,400,000 ms, which becomes 5400.0 seconds.
		assertEquals(5400.0, status.getDuration());
	}
}
