/*
 * Procedure node that carries a wait value and always draws a DiagramEntitySynchro, whatever Type
 * is set to.
 */
package art.library.model.transactions.tutor;

import art.library.model.transactions.tutor.diagram.DiagramEntity;
import art.library.model.transactions.tutor.diagram.DiagramEntitySynchro;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName(value = "Procedure element information synchro")
public class ProcedureElementInformationSynchro extends ProcedureElementInformation
{
	@JsonProperty(value="Wait")
	public int wait=0;

	/**
	 * The implicit super() call already builds the node at 0, 0.
	 */
	public ProcedureElementInformationSynchro()
	{
	}

	public ProcedureElementInformationSynchro(String identifier, double x, double y)
	{
		super(identifier, x, y);
	}

	@Override
	protected DiagramEntity newDiagramEntity(double x, double y)
	{
		// Runs inside the base constructor before this class's fields are set, so wait is still 0
		// here.
		return new DiagramEntitySynchro(x, y);
	}
}
