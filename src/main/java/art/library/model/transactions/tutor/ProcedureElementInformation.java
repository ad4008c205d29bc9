package art.library.model.transactions.tutor;

import art.library.model.transactions.tutor.diagram.DiagramEntity;
import art.library.model.transactions.tutor.diagram.DiagramEntityBegin;
import art.library.model.transactions.tutor.diagram.DiagramEntityEnd;
import art.library.model.transactions.tutor.diagram.DiagramEntityProcedure;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a procedure. It owns its diagram node (diagramEntity, whose element points back);
 * the JSON keeps the node's kind and position, so a loaded procedure can be painted. A plain
 * element is a start, end or procedure node (Type); each subclass draws its own kind.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "Class")
@JsonPropertyOrder({"Identifier","Name","Type","X","Y","Destinations"})
@JsonRootName(value = "Procedure element information")
public class ProcedureElementInformation
{
	public static final int TYPE_BEGIN=0;
	public static final int TYPE_END=1;
	public static final int TYPE_PROCEDURE=2;

	@JsonProperty(value="Identifier")
	public String identifier=null;

	@JsonProperty(value="Name")
	public String name=null;

	// Identifiers of the elements that follow this one
	@JsonProperty(value="Destinations")
	public List<String> ldestination = new ArrayList<String>();

	@JsonIgnore
	public DiagramEntity diagramEntity=null;

	@JsonIgnore
	private int type=TYPE_BEGIN;

	public ProcedureElementInformation()
	{
		setDiagramEntity(newDiagramEntity(0, 0));
	}

	public ProcedureElementInformation(String identifier, double x, double y)
	{
		this.identifier = identifier;
		setDiagramEntity(newDiagramEntity(x, y));
	}

	public ProcedureElementInformation(String identifier, int type, double x, double y)
	{
		this.identifier = identifier;
		this.type = type;
		setDiagramEntity(newDiagramEntity(x, y));
	}

	@JsonProperty(value="Type")
	public int getType()
	{
		return type;
	}

	@JsonProperty(value="Type")
	public void setType(int type)
	{
		this.type = type;
		setDiagramEntity(newDiagramEntity(diagramEntity.x, diagramEntity.y));
	}

	@JsonProperty(value="X")
	public double getX()
	{
		return diagramEntity.x;
	}

	@JsonProperty(value="X")
	public void setX(double x)
	{
		diagramEntity.move(x - diagramEntity.x, 0);
	}

	@JsonProperty(value="Y")
	public double getY()
	{
		return diagramEntity.y;
	}

	@JsonProperty(value="Y")
	public void setY(double y)
	{
		diagramEntity.move(0, y - diagramEntity.y);
	}

	/**
	 * Drops the links to a removed element; identifiers match as in Procedure.getElement.
	 */
	@JsonIgnore
	public void remove(ProcedureElementInformation removed)
	{
		ldestination.removeIf(destination -> destination.equalsIgnoreCase(removed.identifier));
	}

	protected DiagramEntity newDiagramEntity(double x, double y)
	{
		if (type == TYPE_END) return new DiagramEntityEnd(x, y);
		if (type == TYPE_PROCEDURE) return new DiagramEntityProcedure(x, y);
		return new DiagramEntityBegin(x, y);
	}

	private void setDiagramEntity(DiagramEntity entity)
	{
		entity.element = this;
		diagramEntity = entity;
	}
}
