/*
 * Procedure node that carries a message and always draws a DiagramEntityObservation, whatever Type
 * is set to.
 */
package art.library.model.transactions.tutor;

import art.library.model.transactions.tutor.diagram.DiagramEntity;
import art.library.model.transactions.tutor.diagram.DiagramEntityObservation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName(value = "Procedure element information observation")
public class ProcedureElementInformationObservation extends ProcedureElementInformation
{
	@JsonProperty(value="Message")
	public String message=null;

	/**
	 * The implicit super() call already builds the node at 0, 0.
	 */
	public ProcedureElementInformationObservation()
	{
	}

	public ProcedureElementInformationObservation(String identifier, double x, double y)
	{
		super(identifier, x, y);
	}

	@Override
	protected DiagramEntity newDiagramEntity(double x, double y)
	{
		// Runs inside the base constructor before this class's fields are set, so message is still
		// null here.
		return new DiagramEntityObservation(x, y);
	}
}
