/*
 * Procedure node that adds a mode to the base element and always draws a DiagramEntityAction. Even
 * a later setType rebuilds the same action node.
 */
package art.library.model.transactions.tutor;

import art.library.model.transactions.tutor.diagram.DiagramEntity;
import art.library.model.transactions.tutor.diagram.DiagramEntityAction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName(value = "Procedure element information action")
public class ProcedureElementInformationAction extends ProcedureElementInformation
{
	// The letter the node shows: 0 A, 1 M, 2 V
	@JsonProperty(value="Mode")
	public int mode=0;

	/**
	 * The implicit super() call already builds the node at 0, 0.
	 */
	public ProcedureElementInformationAction()
	{
	}

	public ProcedureElementInformationAction(String identifier, double x, double y)
	{
		super(identifier, x, y);
	}

	@Override
	protected DiagramEntity newDiagramEntity(double x, double y)
	{
		// Runs inside the base constructor before this class's fields are set, so it must not read
		// mode.
		return new DiagramEntityAction(null, x, y);
	}
}
