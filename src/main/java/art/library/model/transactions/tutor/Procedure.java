/*
 * Holds a procedure, named by folder and name, and its ordered list of elements, which persistence
 * annotations map to the PROCEDURES table. Zoom and translation values are left out of JSON.
 * Elements are appended, found by identifier ignoring case, or removed from the list and from
 * every remaining element.
 */
package art.library.model.transactions.tutor;

import art.library.persistence.annotations.Column;
import art.library.persistence.annotations.Table;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

@JsonPropertyOrder({"Folder","Name","Description","Elements"})
@Table(name = "PROCEDURES", json="VALUE")
@JsonRootName(value = "Procedure")
public class Procedure 
{
	// Folder and Name are both marked primary, so the pair together identifies a row.
	@JsonProperty(value="Folder")
	@Column(name = "Folder",primary=true, notnull=true, index="CREATE INDEX procedure_folder ON PROCEDURES (Folder)")
	public String folder;
	
	@JsonProperty(value="Name")
	@Column(name = "Name",primary=true, notnull=true, index="CREATE INDEX procedure_name ON PROCEDURES (Name)")
	public String name=null;

	@JsonProperty(value="Description")
	@Column(name = "Description")
	public String description=null;

	@JsonProperty(value="Elements")
	public List<ProcedureElementInformation> lelement = new ArrayList<ProcedureElementInformation>();

	// zoom in X
	@JsonIgnore
	public double sx=1;

	// zoom in Y
	@JsonIgnore
	public double sy=1;

	// translation in X
	@JsonIgnore
	public double tx=0;

	// translation in Y
	@JsonIgnore
	public double ty=0;

	@JsonIgnore
	public void addElement(ProcedureElementInformation element)
	{
		// No duplicate check, so the same element can be appended twice.
		lelement.add(element);
	}
	
	@JsonIgnore
	public void removeElement(ProcedureElementInformation remove)
	{
		// List.remove drops only the first equal entry; each element still in the list is then
		// passed the removed one through its own remove.
		lelement.remove(remove);
		for (ProcedureElementInformation element:lelement)
		{
			element.remove(remove);
		}
	}
	
	@JsonIgnore
	public ProcedureElementInformation getElement(String identifier)
	{
		for (ProcedureElementInformation element:lelement)
		{
			// A null argument makes equalsIgnoreCase return false, but an element whose identifier
			// is null throws a NullPointerException.
			if (element.identifier.equalsIgnoreCase(identifier))
				return element;
		}
		// Reached only when no identifier matches.
		return null;
	}
	
}
