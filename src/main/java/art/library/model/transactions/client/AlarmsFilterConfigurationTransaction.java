/*
 * Jackson data holder for one named alarm filter: a layout orientation, an array of table flags,
 * and lists of device types, groups and names.
 */
package art.library.model.transactions.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AlarmsFilterConfigurationTransaction 
{
	/**
	 * Every field starts null, so a property missing from the JSON stays null rather than empty.
	 */
	@JsonProperty(value="Layout Distribution Orientation")
	public String layoutDistributionOrientation=null;
	
	@JsonProperty(value="Filter Name")
	public String filterName=null;
	
	@JsonProperty(value="Table Filter")
	public boolean[] tableFilters=null;
	
	@JsonProperty(value="device Type Filter")
	public List<String> lDeviceTypesFilter=null;
	
	@JsonProperty(value="Device Group Filter")
	public List<String> lDeviceGroupsFilter=null;
	
	@JsonProperty(value="Device Name Filter")
	public List<String> lDeviceNameFilter=null;
}
