/*
 * Procedure node that carries a message and always draws a DiagramEntityRecord, whatever Type is
 * set to.
 */
package art.library.model.transactions.tutor;

import art.library.model.transactions.tutor.diagram.DiagramEntity;
import art.library.model.transactions.tutor.diagram.DiagramEntityRecord;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName(value = "Procedure element information record")
public class ProcedureElementInformationRecord extends ProcedureElementInformation
{
	@JsonProperty(value="Message")
	public String message=null;

	/**
	 * The implicit super() call already builds the node at 0, 0.
	 */
	public ProcedureElementInformationRecord()
	{
	}

	public ProcedureElementInformationRecord(String identifier, double x, double y)
	{
		super(identifier, x, y);
	}

	@Override
	protected DiagramEntity newDiagramEntity(double x, double y)
	{
		// Runs inside the base constructor before this class's fields are set, so message is still
		// null here.
		return new DiagramEntityRecord(x, y);
	}
}
