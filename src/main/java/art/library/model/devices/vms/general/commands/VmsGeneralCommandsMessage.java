/*
 * Jackson-serialized data holder for one general VMS board message: folder and name, a type,
 * priority, width and height, a board document, and a time value. Its fields are public, and
 * objects start null and numbers zero apart from time.
 */
package art.library.model.devices.vms.general.commands;

import art.library.vmsboard.BoardDocument;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName(value="Vms general commands message")
@JsonPropertyOrder({"Folder","Name","Time","Prority","Width","Height","Data","Pictograms","Lines","Time"})
public class VmsGeneralCommandsMessage
{

	@JsonProperty(value = "Folder")
	public String folder=null;

	@JsonProperty(value = "Name")
	public String name=null;
	
	@JsonProperty(value = "Type")
	public String type=null;
	
	@JsonProperty(value = "Priority")
	public int priority=0;

	@JsonProperty(value = "Width")
	public int width=0;

	@JsonProperty(value = "Height")
	public int height=0;
	
	@JsonProperty(value = "Board document")
	public BoardDocument document=null;
	
	// Starts at 3 rather than 0, so a message read from JSON without a Time property keeps 3.
	@JsonProperty(value = "Time")
	public float time=3;
}
