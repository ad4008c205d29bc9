/*
 * Procedure node with a short question and up to three response labels. It always draws a
 * DiagramEntityDecision, whatever Type is set to.
 */
package art.library.model.transactions.tutor;

import art.library.model.transactions.tutor.diagram.DiagramEntity;
import art.library.model.transactions.tutor.diagram.DiagramEntityDecision;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName(value = "Procedure element information decision")
public class ProcedureElementInformationDecision extends ProcedureElementInformation
{
	@JsonProperty(value="Short question")
	public String shortQuestion=null;

	// Labels of the links to the first, second and third destination
	@JsonProperty(value="Response 1")
	public String response1=null;

	@JsonProperty(value="Response 2")
	public String response2=null;

	@JsonProperty(value="Response 3")
	public String response3=null;

	/**
	 * The implicit super() call already builds the decision node at 0, 0.
	 */
	public ProcedureElementInformationDecision()
	{
	}

	public ProcedureElementInformationDecision(String identifier, double x, double y)
	{
		super(identifier, x, y);
	}

	@Override
	protected DiagramEntity newDiagramEntity(double x, double y)
	{
		// Runs inside the base constructor before this class's fields are set, so it must not read
		// the question or the responses.
		return new DiagramEntityDecision(x, y);
	}
}
