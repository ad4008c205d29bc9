/*
 * Procedure node with no fields of its own that always draws a DiagramEntityResources, whatever
 * Type is set to.
 */
package art.library.model.transactions.tutor;

import art.library.model.transactions.tutor.diagram.DiagramEntity;
import art.library.model.transactions.tutor.diagram.DiagramEntityResources;

import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName(value = "Procedure element information resources")
public class ProcedureElementInformationResources extends ProcedureElementInformation
{
	/**
	 * The implicit super() call already builds the node at 0, 0.
	 */
	public ProcedureElementInformationResources()
	{
	}

	public ProcedureElementInformationResources(String identifier, double x, double y)
	{
		super(identifier, x, y);
	}

	@Override
	protected DiagramEntity newDiagramEntity(double x, double y)
	{
		// Called from the base constructor and from setType, so it always gives this kind of node.
		return new DiagramEntityResources(x, y);
	}
}
