/*
 * Holds one subcontroller's signal configuration in two forms: the JSON-mapped M_ lists that are
 * persisted, and @JsonIgnore ALUVISA_ working lists (structures, plans, conflictive transitions,
 * emergencies, startup) that are edited in memory. toAluvisa rebuilds the working lists from the
 * M_ data and must run before any working-list method, and controllerConfiguration must be set by
 * the constructor or toAluvisa before the lookups that read it. Lookup methods scan lists linearly
 * and either throw a localized message or return null/0 when nothing matches. Edit methods change
 * the working lists and push each change into every plan, structure, action, emergency or
 * transition that depends on it.
 */
package art.library.model.devices.colors.controller.M;

import art.library.interop.serialization.Serialization;
import art.library.model.ModelConfiguration;
import art.library.model.devices.DeviceConfiguration;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_ConflictiveTransition;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Emergency;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Link;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Phase;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Startup;
import art.library.model.devices.colors.controller.M.configuration.M_ActionOnDemand;
import art.library.model.devices.colors.controller.M.configuration.M_Assignment;
import art.library.model.devices.colors.controller.M.configuration.M_ConflictiveTransition;
import art.library.model.devices.colors.controller.M.configuration.M_Demand;
import art.library.model.devices.colors.controller.M.configuration.M_Emergency;
import art.library.model.devices.colors.controller.M.configuration.M_Intergreen;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreenPositionTimes;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreenToTimeTable;
import art.library.model.devices.colors.controller.M.configuration.M_IntergreensPositionTimes;
import art.library.model.devices.colors.controller.M.configuration.M_MinimumExtension;
import art.library.model.devices.colors.controller.M.configuration.M_Phase;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_SpareTimes;
import art.library.model.devices.colors.controller.M.configuration.M_Startup;
import art.library.model.devices.colors.controller.M.configuration.M_Structure;
import art.library.model.devices.colors.controller.M.configuration.M_TimeTable;
import art.library.model.devices.colors.controller.M.configuration.M_TrafficGroup;
import art.library.model.devices.colors.controller.M.tables.subcontroller.M_Table_M_Timetable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Group numbers, phases, plans and similar entries are identified by a number field, and every
 * lookup picks the first list entry whose number matches, so duplicate numbers hide each other.
 */
public class M_SubcontrollerConfiguration extends DeviceConfiguration{

	@JsonProperty("Number")
	public int number = 0;

	@JsonProperty("Groups")
	public List<Integer> ltrafficGroup = new ArrayList<Integer>();
	
	@JsonProperty("Stable phases")
	public List<M_Phase> lphaseStable = new ArrayList<M_Phase>();

	@JsonProperty("Intergeen phases")
	public List<M_Phase> lintergreenPhase = new ArrayList<M_Phase>();

	@JsonProperty("Intergreens positions")
	public List<M_Intergreen> lintergreenPositions = new ArrayList<M_Intergreen>();

	@JsonProperty("Intergreens to time table")
	public List<M_IntergreenToTimeTable> lintergreenToTimeTable = new ArrayList<M_IntergreenToTimeTable>();

	@JsonProperty("Intergreens positions times")
	public List<M_IntergreensPositionTimes> lintergreenPositionTimes = new ArrayList<M_IntergreensPositionTimes>();

	@JsonProperty("Structures")
	public List<M_Structure> lstructure = new ArrayList<M_Structure>();

	@JsonProperty("Actions on demands")
	public List<M_ActionOnDemand> laction = new ArrayList<M_ActionOnDemand>();

	@JsonProperty("Minimum and extension times")
	public List<M_MinimumExtension> lminimumExtension = new ArrayList<M_MinimumExtension>();

	@JsonProperty("Plans")
	public List<M_Plan> lplan = new ArrayList<M_Plan>();

	@JsonProperty("Emergencies")
	public List<M_Emergency> lemergency = new ArrayList<M_Emergency>();

	@JsonProperty("Startup")
	public M_Startup mstartup = new M_Startup();

	@JsonProperty("Conflictive transitions")
	public List<M_ConflictiveTransition> lconflictive = new ArrayList<M_ConflictiveTransition>();

	@JsonProperty("Timetable")
	public List<M_TimeTable> ltimetable = new ArrayList<M_TimeTable>();

	@JsonProperty("Spares times")
	public List<M_SpareTimes> lspareTime = new ArrayList<M_SpareTimes>();

	/**
	 * Parent controller; getTrafficGroup and getDemand dereference it, so it must be assigned
	 * before they are called.
	 */
	@JsonIgnore
	public M_ControllerConfiguration controllerConfiguration = null;

	/**
	 * Structures are kept as ALUVISA_Plan objects; addStructure and removeStructure keep their
	 * numbers contiguous from 1.
	 */
	@JsonIgnore
	public List<ALUVISA_Plan> listStructure = new ArrayList<ALUVISA_Plan>();

	/**
	 * Kept sorted by plan number by addAluvisaPlan and toAluvisa, which getNextAluvisaPlanNumber
	 * relies on.
	 */
	@JsonIgnore
	public List<ALUVISA_Plan> listPlan = new ArrayList<ALUVISA_Plan>();

	@JsonIgnore
	public List<ALUVISA_ConflictiveTransition> listConflictiveTransition = new ArrayList<ALUVISA_ConflictiveTransition>();

	@JsonIgnore
	public ALUVISA_Startup startup = new ALUVISA_Startup();

	@JsonIgnore
	public List<ALUVISA_Emergency> listEmergency = new ArrayList<ALUVISA_Emergency>();

	public M_SubcontrollerConfiguration() {
	}

	public M_SubcontrollerConfiguration(M_ControllerConfiguration controllerConfiguration) {
		this.controllerConfiguration = controllerConfiguration;
	}

	/**
	 * Traffic groups live in the parent controller; this subcontroller only keeps their numbers in
	 * ltrafficGroup.
	 */
	@JsonIgnore
	public M_TrafficGroup getTrafficGroup(int number) throws Exception {
		return controllerConfiguration.getTrafficGroup(number);
	}

	@JsonIgnore
	public M_Phase getPhaseStable(int number) throws Exception {
		for (M_Phase phase : this.lphaseStable)
			if (phase.number==number) return phase;
		// The message template is looked up by its key text and the number is substituted for %1;
		// every lookup below uses the same pattern.
		throw new Exception( ModelConfiguration.configuration.getMessage("Stable phase %1 does nos exists").replace("%1",""+number) );
	}

	@JsonIgnore
	public M_Phase getIntergreen(int number) throws Exception {
		for (M_Phase phase : this.lintergreenPhase)
			if (phase.number==number) return phase;
		throw new Exception( ModelConfiguration.configuration.getMessage("Intergreen phase %1 does nos exists").replace("%1",""+number) );
	}

	@JsonIgnore
	public M_Structure getStructure(int number) throws Exception {
		for (M_Structure structure : this.lstructure)
			if (structure.number==number) return structure;
		throw new Exception( ModelConfiguration.configuration.getMessage("Structure %1 does nos exists").replace("%1",""+number) );
	}

	@JsonIgnore
	public M_Plan getMPlan(int number) throws Exception {
		for (M_Plan plan : this.lplan)
			if (plan.number==number) return plan;
		throw new Exception( ModelConfiguration.configuration.getMessage("Plan %1 does nos exists").replace("%1",""+number) );
	}

	@JsonIgnore
	public ALUVISA_Plan getPlan(int number) throws Exception {
		for (ALUVISA_Plan plan : this.listPlan)
			if (plan.number==number) return plan;
		throw new Exception( ModelConfiguration.configuration.getMessage("Plan %1 does nos exists").replace("%1",""+number) );
	}
 
	@JsonIgnore
	public M_MinimumExtension getMinimumExtension(int number) throws Exception {
		for (M_MinimumExtension minimumExtension : this.lminimumExtension)
			if (minimumExtension.number==number) return minimumExtension;
		throw new Exception( ModelConfiguration.configuration.getMessage("Minimum and extension table %1 does nos exists").replace("%1",""+number) );
	}

	/**
	 * Matches by the times key rather than by number, and returns null instead of throwing when no
	 * table has the plan's key.
	 */
	@JsonIgnore
	public M_MinimumExtension getMinimumExtension(ALUVISA_Plan plan) throws Exception {
		for (M_MinimumExtension minimumExtension : this.lminimumExtension)
			if (minimumExtension.getKeyTimes().equals(plan.getKeyMinimumExtensionTimes())) return minimumExtension;
		return null;
	}

	@JsonIgnore
	public M_Intergreen getIntergreenPositions(int number) throws Exception {
		for (M_Intergreen intergreen : this.lintergreenPositions)
			if (intergreen.number==number) return intergreen;
		throw new Exception( ModelConfiguration.configuration.getMessage("Intergreen %1 does nos exists").replace("%1",""+number) );
	}

	/**
	 * Matches the intergreen whose key equals the link's key; the key content is defined by those
	 * classes.
	 */
	@JsonIgnore
	public M_Intergreen getIntergreenPositions(ALUVISA_Link link) throws Exception {
		for (M_Intergreen intergreen : this.lintergreenPositions)
			if (intergreen.getKey().equals(link.getKey())) return intergreen;
		throw new Exception( ModelConfiguration.configuration.getMessage("Intergreen for Link %1 to %2 does nos exists").replace("%1",""+link.source).replace("%2",""+link.destination) );
	}

	/**
	 * Finds the first position-times entry, across all tables, whose time key equals the link's,
	 * then resolves that entry's intergreen number through getIntergreenPositions(int), which
	 * throws if that intergreen is absent.
	 */
	@JsonIgnore
	public M_Intergreen getIntergreenPositionsTime(ALUVISA_Link link) throws Exception {
		for (M_IntergreensPositionTimes m_intergreenPositionsTime : this.lintergreenPositionTimes)
			for (M_IntergreenPositionTimes m_intergreenPositionTimes : m_intergreenPositionsTime.lIntegreenTimes)
				if (m_intergreenPositionTimes.getKeyTime().equals(link.getKeyTime())) return this.getIntergreenPositions(m_intergreenPositionTimes.intergreen);
		throw new Exception( ModelConfiguration.configuration.getMessage("Intergreen for Link %1 to %2 does nos exists").replace("%1",""+link.source).replace("%2",""+link.destination) );
	}

	@JsonIgnore
	public M_Intergreen getIntergreenPositions(ALUVISA_ConflictiveTransition conflictive) throws Exception {
		for (M_Intergreen intergreen : this.lintergreenPositions)
			if (intergreen.getKey().equals(conflictive.getKey())) return intergreen;
		throw new Exception( ModelConfiguration.configuration.getMessage("Intergreen for Conflictive Transition %1 to %2 does nos exists").replace("%1",""+conflictive.sourcePlan).replace("%2",""+conflictive.destinationPlan) );
	}

	@JsonIgnore
	public M_IntergreenToTimeTable getIntergreenToTimeTable(int number) throws Exception {
		for (M_IntergreenToTimeTable intergreenToTimeTable : this.lintergreenToTimeTable)
			if (intergreenToTimeTable.number==number) return intergreenToTimeTable;
		throw new Exception( ModelConfiguration.configuration.getMessage("Intergreen to time table %1 does nos exists").replace("%1", ""+number) );
	}

	/**
	 * Returns the table with this number if one of its assignments names the intergreen, or
	 * otherwise if the table has at least intergreen assignments, so that intergreen can also be
	 * read by position; getIntergreenTime uses the same two rules.
	 */
	@JsonIgnore
	public M_IntergreenToTimeTable getIntergreenToTimeTableIntergreen(int number, int intergreen) throws Exception {
		for (M_IntergreenToTimeTable intergreenToTimeTable : this.lintergreenToTimeTable)
			if (intergreenToTimeTable.number==number)  {
				for (M_Assignment assignment : intergreenToTimeTable.lAssignment)
					if (assignment.intergreen==intergreen) return intergreenToTimeTable;
				if (intergreenToTimeTable.lAssignment.size() >= intergreen) return intergreenToTimeTable;
			}
		throw new Exception( ModelConfiguration.configuration.getMessage("Intergreen to time table %1 does nos exists").replace("%1", ""+number) );
	}

	/**
	 * Looks for an existing table with the same set of assignments, ignoring order: sizes must
	 * match and each existing (intergreen, timetable) pair must appear in the candidate. Returns
	 * that table's number, or 0 when none matches. Example: {(1,2),(2,3)} matches a candidate
	 * {(2,3),(1,2)}.
	 */
	@JsonIgnore
	public int getIntergreenToTimeTable(M_IntergreenToTimeTable m_intergreenToTimeTable) {
		for (M_IntergreenToTimeTable intergreenToTimeTable : this.lintergreenToTimeTable)
			if (intergreenToTimeTable.lAssignment.size()==m_intergreenToTimeTable.lAssignment.size())  {
				// Cleared as soon as any assignment is missing; the loop does not stop early but
				// the result is the same.
				boolean iguales = true;
				for (M_Assignment assignment1 : intergreenToTimeTable.lAssignment) {
					boolean found = false;
					for (M_Assignment assignment2 : m_intergreenToTimeTable.lAssignment)
						if (assignment1.intergreen==assignment2.intergreen && assignment1.timetable==assignment2.timetable) found = true;
					if (!found) iguales = false;
				}
				if (iguales) return intergreenToTimeTable.number;
			}
		return 0;
	}

	/**
	 * Unlike the set comparison above, this matches by table number and merges: each candidate
	 * assignment not already in the stored table is appended to it, so the stored table is changed
	 * in place. Returns the number, or 0 if no table has it.
	 */
	@JsonIgnore
	public int getIntergreenToTimeTableConflictive(M_IntergreenToTimeTable m_intergreenToTimeTable) {
		for (M_IntergreenToTimeTable intergreenToTimeTable : this.lintergreenToTimeTable)
			if (intergreenToTimeTable.number==m_intergreenToTimeTable.number)  {
				for (M_Assignment assignment1 : m_intergreenToTimeTable.lAssignment) {
					boolean found = false;
					for (M_Assignment assignment2 : intergreenToTimeTable.lAssignment)
						if (assignment1.intergreen==assignment2.intergreen && assignment1.timetable==assignment2.timetable) found = true;
					if (!found) intergreenToTimeTable.lAssignment.add(assignment1);
				}
				return intergreenToTimeTable.number;
			}
		return 0;
	}

	@JsonIgnore
	public M_IntergreensPositionTimes getIntergreensPositionTimes(int number) throws Exception {
		for (M_IntergreensPositionTimes intergreenPositionTimes : this.lintergreenPositionTimes)
			if (intergreenPositionTimes.number==number) return intergreenPositionTimes;
		throw new Exception( ModelConfiguration.configuration.getMessage("Intergreens positions times table %1 does nos exists").replace("%1", ""+number) );
	}

	/**
	 * Returns the whole table (container) holding an entry for this intergreen whose time key
	 * equals the link's; throws if none.
	 */
	@JsonIgnore
	public M_IntergreensPositionTimes getIntergreensPositionTimes(M_Intergreen m_intergreen, ALUVISA_Link link) throws Exception {
		for (M_IntergreensPositionTimes intergreensPositionTimes : this.lintergreenPositionTimes)
			for (M_IntergreenPositionTimes intergreenPositionTimes : intergreensPositionTimes.lIntegreenTimes)
				if (intergreenPositionTimes.intergreen==m_intergreen.number && intergreenPositionTimes.getKeyTime().equals(link.getKeyTime())) return intergreensPositionTimes;
		throw new Exception( ModelConfiguration.configuration.getMessage("Intergreens positions times table %1 does nos exists").replace("%1", ""+m_intergreen.number) );
	}

	/**
	 * Same search without the time key, returning the first table that mentions the intergreen, or
	 * null.
	 */
	@JsonIgnore
	public M_IntergreensPositionTimes getIntergreensPositionTimes(M_Intergreen m_intergreen) throws Exception {
		for (M_IntergreensPositionTimes intergreensPositionTimes : this.lintergreenPositionTimes)
			for (M_IntergreenPositionTimes intergreenPositionTimes : intergreensPositionTimes.lIntegreenTimes)
				if (intergreenPositionTimes.intergreen==m_intergreen.number) return intergreensPositionTimes;
		return null;
	}

	/**
	 * Returns the entry itself rather than its containing table, or null when absent.
	 */
	@JsonIgnore
	public M_IntergreenPositionTimes getIntergreenPositionTimes(M_Intergreen m_intergreen) throws Exception {
		for (M_IntergreensPositionTimes intergreensPositionTimes : this.lintergreenPositionTimes)
			for (M_IntergreenPositionTimes intergreenPositionTimes : intergreensPositionTimes.lIntegreenTimes)
				if (intergreenPositionTimes.intergreen==m_intergreen.number) return intergreenPositionTimes;
		return null;
	}

	/**
	 * Throws if the table number does not exist, but returns null if the table exists without an
	 * entry for this intergreen.
	 */
	@JsonIgnore
	public M_IntergreenPositionTimes getIntergreensPositionTimes(M_Intergreen m_intergreen, int table) throws Exception {
		M_IntergreensPositionTimes intergreensPositionTimes = this.getIntergreensPositionTimes(table);
		for (M_IntergreenPositionTimes intergreenPositionTimes : intergreensPositionTimes.lIntegreenTimes)
			if (intergreenPositionTimes.intergreen==m_intergreen.number) return intergreenPositionTimes;
		return null;
	}

	@JsonIgnore
	public M_IntergreensPositionTimes getIntergreensPositionTimes(M_Intergreen m_intergreen, ALUVISA_ConflictiveTransition conflictive) throws Exception {
		for (M_IntergreensPositionTimes intergreensPositionTimes : this.lintergreenPositionTimes)
			for (M_IntergreenPositionTimes intergreenPositionTimes : intergreensPositionTimes.lIntegreenTimes)
				if (intergreenPositionTimes.intergreen==m_intergreen.number && intergreenPositionTimes.getKeyTime().equals(conflictive.getKeyTime())) return intergreensPositionTimes;
		throw new Exception( ModelConfiguration.configuration.getMessage("Intergreens positions times table for Conflictive Transition %1 to %2 does nos exists").replace("%1",""+conflictive.sourcePlan).replace("%2",""+conflictive.destinationPlan) );
	}	

	/**
	 * Resolves an intergreen time in two steps: intergreen-to-time table, then the assigned
	 * positions-times table, then the 1-based position. Example: table 1 assigns intergreen 2 to
	 * timetable 5, and intergreen 2 in table 5 has times [3,4,6]; position 2 returns 4.
	 */
	@JsonIgnore
	public int getIntergreenTime(int tableNumberF, int intergreen, int position) throws Exception {
		// Throws if tableNumberF is unknown or the table neither names the intergreen nor has
		// enough assignments.
		M_IntergreenToTimeTable intergreenToTimeTable = this.getIntergreenToTimeTableIntergreen(tableNumberF, intergreen);
		for (M_Assignment assignment : intergreenToTimeTable.lAssignment)
			if (assignment.intergreen==intergreen) {
				M_IntergreensPositionTimes intergreenPositionTimes = this.getIntergreensPositionTimes(assignment.timetable);
				for (M_IntergreenPositionTimes m_TransitionsTime : intergreenPositionTimes.lIntegreenTimes) 
					if (m_TransitionsTime.intergreen==intergreen)
						return m_TransitionsTime.times.get(position-1);
			}

		// Fallback when no assignment names the intergreen: the assignment at index intergreen-1
		// is used, so assignments are read by position. Example: intergreen 3 with four
		// assignments uses the third one.
		if (intergreenToTimeTable.lAssignment.size() >= intergreen) {
			M_Assignment assignment = intergreenToTimeTable.lAssignment.get(intergreen-1);
			M_IntergreensPositionTimes intergreenPositionTimes = this.getIntergreensPositionTimes(assignment.timetable);
			for (M_IntergreenPositionTimes m_TransitionsTime : intergreenPositionTimes.lIntegreenTimes)
				if (m_TransitionsTime.intergreen==intergreen)
					return m_TransitionsTime.times.get(position-1);
		}
		throw new Exception( ModelConfiguration.configuration.getMessage("Intergreen time table %1, intergreen %2, position %3 does nos exists").replace("%1", ""+tableNumberF).replace("%2", ""+intergreen).replace("%3", ""+position) );
	}

	/**
	 * Demands are shared across subcontrollers and read from the parent's list.
	 */
	@JsonIgnore
	public M_Demand getDemand(int number) throws Exception {
		for (M_Demand demand : this.controllerConfiguration.ldemand)
			if (demand.number==number) return demand;
		throw new Exception( ModelConfiguration.configuration.getMessage("Demand %1 does nos exists").replace("%1",""+number));
	}

	
	@JsonIgnore
	public ALUVISA_Plan getAluvisaStructure(int number) throws Exception {
		for (ALUVISA_Plan structure : this.listStructure)
			if (structure.number==number) return structure;
		throw new Exception( ModelConfiguration.configuration.getMessage("Structure %1 does nos exists").replace("%1",""+number));
	}

	@JsonIgnore
	public ALUVISA_Plan getAluvisaPlan(int number) throws Exception {
		for (ALUVISA_Plan plan : this.listPlan)
			if (plan.number==number) return plan;
		throw new Exception( ModelConfiguration.configuration.getMessage("Plan %1 does nos exists").replace("%1",""+number));
	}

	/**
	 * One pass that bumps the candidate each time it meets an equal number, so it finds the first
	 * gap only when the list is in ascending order. Example: numbers 1,2,4 give 3; an empty list
	 * gives 1.
	 */
	@JsonIgnore
	public int getNextAluvisaStructureNumber() {
		int result = 1;
		for (ALUVISA_Plan structure : this.listStructure)
			if (structure.number==result) result++;
		return result;
	}

	@JsonIgnore
	public int getNextAluvisaPlanNumber() {
		int result = 1;
		for (ALUVISA_Plan plan : this.listPlan)
			if (plan.number==result) result++;
		return result;
	}

	/**
	 * The leading " " entry gives selection lists a blank choice; the number strings follow in
	 * list order. The other *Numbers methods build their arrays the same way.
	 */
	@JsonIgnore
	public String[] getTrafficGroupsNumbers() {
		List<String> result = new ArrayList<String>();
		result.add(" ");
		try {
			for (Integer groupNumber : ltrafficGroup)
				result.add(""+groupNumber);
		} catch (Exception e) {}
		return result.toArray(new String[result.size()]);
	}

	@JsonIgnore
	public String[] getPhasesStablesNumbers() {
		List<String> result = new ArrayList<String>();
		result.add(" ");
		try {
			for (M_Phase phase : lphaseStable)
				result.add(""+phase.number);
		} catch (Exception e) {}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Same as getPhasesStablesNumbers but the first entry is "0" instead of a blank.
	 */
	@JsonIgnore
	public String[] getPhasesStablesNumbersWithZero() {
		List<String> result = new ArrayList<String>();
		result.add("0");
		try {
			for (M_Phase phase : lphaseStable)
				result.add(""+phase.number);
		} catch (Exception e) {}
		return result.toArray(new String[result.size()]);
	}

	@JsonIgnore
	public String[] getIntergreensNumbers() {
		List<String> result = new ArrayList<String>();
		result.add(" ");
		try {
			for (M_Phase phase : lintergreenPhase)
				result.add(""+phase.number);
		} catch (Exception e) {}
		return result.toArray(new String[result.size()]);
	}

	@JsonIgnore
	public String[] getStructuresNumbers() {
		List<String> result = new ArrayList<String>();
		result.add(" ");
		try {
			for (ALUVISA_Plan structures : this.listStructure)
				result.add(""+structures.number);
		} catch (Exception e) {}
		return result.toArray(new String[result.size()]);
	}

	@JsonIgnore
	public String[] getPlansNumbers() {
		List<String> result = new ArrayList<String>();
		result.add(" ");
		try {
			for (ALUVISA_Plan plan : this.listPlan)
				result.add(""+plan.number);
		} catch (Exception e) {}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * The Integer is unboxed for the comparison, so values are compared; a number already present
	 * is ignored.
	 */
	@JsonIgnore
	public void addTrafficGroup(int number) {
		for (Integer group : this.ltrafficGroup)
			if (group==number) return;
		this.ltrafficGroup.add(new Integer(number));
	}

	/**
	 * New structures get size+1 as both number and structure, which stays unique because
	 * removeStructure renumbers the list to 1..n; from 127 entries on, the call does nothing.
	 */
	@JsonIgnore
	public void addStructure() {
		if (this.listStructure.size()>=127) return;
		ALUVISA_Plan structure = new ALUVISA_Plan();
		structure.number = this.listStructure.size()+1;
		structure.structure = this.listStructure.size()+1;
		this.listStructure.add(structure);
	}

	/**
	 * The link goes first to every plan built on this structure, then to the structure itself; an
	 * exception from any plan is swallowed and then leaves the structure without the link.
	 */
	@JsonIgnore
	public void addStructureLink(ALUVISA_Plan structure, ALUVISA_Link link) {
		try {
			for (ALUVISA_Plan plan : this.listPlan)
				if (plan.structure==structure.number) plan.addLink(link);
			structure.lLink.add(link);
		} catch (Exception e) {}
	}

	/**
	 * With no plans, an empty plan numbered 1 is created; otherwise the last plan, which is the
	 * highest-numbered because listPlan is sorted, is deep-copied through Serialization.clone so
	 * the new plan inherits its structure and links, and only the number changes.
	 */
	@JsonIgnore
	public void addAluvisaPlan() {
		if (this.listPlan.size() == 0) {
			ALUVISA_Plan plan = new ALUVISA_Plan();
			plan.number = this.getNextAluvisaPlanNumber();
			this.addAluvisaPlan(plan);
		}
		else {
			ALUVISA_Plan planOld = this.listPlan.get(listPlan.size()-1);
			ALUVISA_Plan plan = (ALUVISA_Plan) Serialization.clone(planOld);
			plan.number = this.getNextAluvisaPlanNumber();
			this.addAluvisaPlan(plan);
		}
	}

	/**
	 * Ignored once 127 plans exist; otherwise the list is sorted again by number so lookups,
	 * getNextAluvisaPlanNumber and the last-plan copy in addAluvisaPlan() see ascending order.
	 */
	@JsonIgnore
	public void addAluvisaPlan(ALUVISA_Plan plan) {
		if (this.listPlan.size()>=127) return;
		this.listPlan.add(plan);
		Collections.sort(this.listPlan, new Comparator<ALUVISA_Plan>() {
			public int compare(ALUVISA_Plan p1, ALUVISA_Plan p2) {
				return new Integer(p1.number).compareTo(p2.number);
			}
		});
	}

	/**
	 * Timetable entries are keyed by timestampStart: an entry with the same start is replaced,
	 * otherwise the new one is appended, and the list is sorted again in both cases.
	 */
	@JsonIgnore
	public void addTimeTable(M_TimeTable timetable) {
		for (int i=0; i<this.ltimetable.size(); i++)
			if (this.ltimetable.get(i).timestampStart==timetable.timestampStart) {
				this.ltimetable.set(i, timetable);
				M_Table_M_Timetable.sort(this.ltimetable);
				return;
			}
		this.ltimetable.add(timetable);
		M_Table_M_Timetable.sort(this.ltimetable);
	}

	/**
	 * Capped at 16 emergencies; each new one starts with a single phase of type 0 and maximum time
	 * 10.
	 */
	@JsonIgnore
	public void addAluvisaEmergency() {
		if (this.listEmergency.size()>=16) return;
		ALUVISA_Phase phase = new ALUVISA_Phase(this);
		phase.type = 0;
		phase.maximumTime = 10;
		ALUVISA_Emergency emergency = new ALUVISA_Emergency();
		emergency.lphase.add(phase);
		this.listEmergency.add(emergency);
	}

	/**
	 * The number is assigned after adding, so it equals the new size; from 127 actions on, the
	 * call does nothing.
	 */
	@JsonIgnore
	public void addAction() {
		if (this.laction.size()>=127) return;
		M_ActionOnDemand action = new M_ActionOnDemand();
		this.laction.add(action);
		action.number = this.laction.size();
	}

	@JsonIgnore
	public void addConflictiveTransition() {
		this.listConflictiveTransition.add(new ALUVISA_ConflictiveTransition());
	}

	@JsonIgnore
	public void addConflictiveTransition(ALUVISA_ConflictiveTransition conflictive) {
		// Additions beyond 127 entries are dropped silently by this overload.
		if (this.listConflictiveTransition.size()>=127) return;
		this.listConflictiveTransition.add(conflictive);
	}

	/**
	 * After removal and sorting, the entry now at index 0 gets its start reset to a fixed
	 * reference instant, so the schedule still starts at that instant when its first entry is
	 * removed.
	 */
	@JsonIgnore
	public void removeTimeTable(M_TimeTable timetable) {
		this.ltimetable.remove(timetable);
		M_Table_M_Timetable.sort(this.ltimetable);
		if (this.ltimetable.size()>0) {
			// getInstance uses the default time zone, so the resulting millisecond value depends
			// on it; fields not set here, such as DST state, come from the current time.
			Calendar calendar = Calendar.getInstance();
			//set begin time
			calendar.set(Calendar.YEAR, 2000);
			calendar.set(Calendar.DATE, 1);
			calendar.set(Calendar.MONTH, Calendar.MAY);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			this.ltimetable.get(0).timestampStart = calendar.getTimeInMillis();
		}
	}


	/**
	 * Removes plans of the structure directly, without the timetable and conflictive-transition
	 * cleanup done by removePlan.
	 */
	@JsonIgnore
	public void removePlansStructure(int structure) {
		List<ALUVISA_Plan> remove = new ArrayList<ALUVISA_Plan>();
		for (ALUVISA_Plan plan : this.listPlan)
			if (plan.structure==structure) remove.add(plan);
		this.listPlan.removeAll(remove);
	}

	/**
	 * Removes the structure, then removes its plans through removePlan so timetables and
	 * conflictive references to them are cleared, then renumbers the remaining structures to 1..n
	 * and moves plan references along. Example: structures 1,2,3 minus 2 leaves old 3 as 2, and
	 * its plans now point to 2.
	 */
	@JsonIgnore
	public void removeStructure(int number) {
		for (int i=0; i<this.listStructure.size(); i++) {
			if (this.listStructure.get(i).number==number) {
				this.listStructure.remove(i);
			}
		}
		List<ALUVISA_Plan> remove = new ArrayList<ALUVISA_Plan>();
		for (ALUVISA_Plan plan : this.listPlan)
			if (plan.structure==number) remove.add(plan);
		for (ALUVISA_Plan plan : remove)
			this.removePlan(plan);
		for (int i=0; i<this.listStructure.size(); i++) {
			ALUVISA_Plan structure = this.listStructure.get(i);
			if (structure.number != (i+1)) {
				// The old number is needed to find the plans still referring to the structure
				// before it was renumbered.
				int oldNumber = structure.number;
				int newNumber = i+1;
				structure.number = newNumber;
				structure.structure = newNumber;
				for (ALUVISA_Plan plan : this.listPlan)
					if (plan.structure==oldNumber) plan.structure = newNumber;
			}
		}
	}

	/**
	 * Plans of the structure remove the link by its source and destination, not by object
	 * identity.
	 */
	@JsonIgnore
	public void removeStructureLink(ALUVISA_Plan structure, ALUVISA_Link link) {
		structure.lLink.remove(link);
		for (ALUVISA_Plan plan : this.listPlan)
			if (plan.structure==structure.number) plan.removeLink(link.source, link.destination);
	}

	/**
	 * Timetable entries that select this plan are dropped, the first remaining entry gets the
	 * reference start instant as in removeTimeTable, and conflictive transitions from or to the
	 * plan are reset to plan 0.
	 */
	@JsonIgnore
	public void removePlan(ALUVISA_Plan plan) {
		this.listPlan.remove(plan);
		List<M_TimeTable> remove = new ArrayList<M_TimeTable>();
		for (M_TimeTable timetable : this.ltimetable)
			if (timetable.plan == plan.number) remove.add(timetable);
		this.ltimetable.removeAll(remove);
		M_Table_M_Timetable.sort(this.ltimetable);
		if (this.ltimetable.size()>0) {
			Calendar calendar = Calendar.getInstance();
			//set begin time
			calendar.set(Calendar.YEAR, 2000);
			calendar.set(Calendar.DATE, 1);
			calendar.set(Calendar.MONTH, Calendar.MAY);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			this.ltimetable.get(0).timestampStart = calendar.getTimeInMillis();
		}
		for (ALUVISA_ConflictiveTransition conflictive : listConflictiveTransition) {
			if (conflictive.sourcePlan == plan.number)
				conflictive.sourcePlan = 0;
			if (conflictive.destinationPlan == plan.number)
				conflictive.destinationPlan = 0;
		}
	}

	@JsonIgnore
	public void removeAluvisaEmergency(ALUVISA_Emergency emergency) {
		this.listEmergency.remove(emergency);
	}

	@JsonIgnore
	public void removeDemand(int number) {
		for (M_ActionOnDemand action : this.laction)
			action.removeDemand(number);
	}

	/**
	 * Remaining actions are renumbered to 1..n so numbering stays equal to list position plus one,
	 * matching addAction.
	 */
	@JsonIgnore
	public void removeAction(M_ActionOnDemand action) {
		this.laction.remove(action);
		for (int i = 0; i < this.laction.size(); i++)
			this.laction.get(i).number = i + 1;
	}

	@JsonIgnore
	public void removeConflictiveTransition(ALUVISA_ConflictiveTransition conflictive) {
		this.listConflictiveTransition.remove(conflictive);
	}

	@JsonIgnore
	public boolean existsPhaseStable(int number) throws Exception {
		for (M_Phase phase : this.lphaseStable)
			if (phase.number==number) return true;
		return false;
	}

	@JsonIgnore
	public boolean existsAluvisaPlan(int number) {
		for (ALUVISA_Plan plan : this.listPlan)
			if (plan.number==number) return true;
		return false;
	}

	@JsonIgnore
	public boolean existsAluvisaStructure(int number) {
		for (ALUVISA_Plan structure : this.listStructure)
			if (structure.number==number) return true;
		return false;
	}

	@JsonIgnore
	public boolean existsConflictiveTransition(int sourcePlan, int destinationPlan) throws Exception {
		for (ALUVISA_ConflictiveTransition conflictive : listConflictiveTransition)
			if (conflictive.sourcePlan == sourcePlan && conflictive.destinationPlan == destinationPlan) return true;
		return false;
	}

	/**
	 * Replaces the group list with the consecutive numbers first..first+total-1 (first 5, total 3
	 * gives 5,6,7), then resizes every dependent phase, plan, structure, transition, action and
	 * the startup.
	 */
	@JsonIgnore
	public void updateTrafficGroups(int first, int total) {
		this.ltrafficGroup.clear();
		for (int i=0; i<total; i++)
			this.ltrafficGroup.add(new Integer(first+i));
		for (M_Phase phase : this.lphaseStable)
			phase.updateGroups(total);
		for (M_Phase phase : this.lintergreenPhase)
			phase.updateGroups(total);
		for (ALUVISA_Plan structure : this.listStructure)
			structure.updateGroups(first, total);
		for (ALUVISA_Plan plan : this.listPlan)
			plan.updateGroups(first, total);
		for (ALUVISA_ConflictiveTransition conflictive : this.listConflictiveTransition)
			conflictive.updateGroups(first, total);
		for (M_ActionOnDemand action : this.laction)
			action.updateTrafficGroups(this);
		this.startup.updateGroups(first, total);
	}

	@JsonIgnore
	public void updateDirectGroups() {
		for (M_ActionOnDemand action : this.laction)
			action.updateDirectGroups(this.controllerConfiguration);
	}

	/**
	 * Only one of totalRemove and totalAdding is positive, so the list is either trimmed from the
	 * end or padded with new phases sized to the current group count.
	 */
	@JsonIgnore
	public void updatePhases(int total) {
		int totalRemove = this.lphaseStable.size() - total;
		int totalAdding = total - this.lphaseStable.size();
		for (int i=0; i<totalRemove; i++)
			this.lphaseStable.remove(this.lphaseStable.size()-1);
		for (int i=0; i<totalAdding; i++) {
			M_Phase phase = new M_Phase();
			phase.updateGroups(this.ltrafficGroup.size());
			this.lphaseStable.add(phase);
		}
		// New phases start at number 0 and get max+1 one at a time, since the maximum is
		// recomputed each pass. Example: phases 1,2 grown to 4 give 3 then 4. Existing numbers are
		// kept.
		for (int i=0; i<this.lphaseStable.size(); i++) {
			if (this.lphaseStable.get(i).number==0) this.lphaseStable.get(i).number = this.getMaxPhaseNumber()+1;
		}
		for (ALUVISA_Plan structure : listStructure)
			structure.updatePhases(total);
		for (ALUVISA_Plan plan : listPlan)
			plan.updatePhases(total);
		for (M_ActionOnDemand action : laction)
			action.updatePhases(total);
		for (ALUVISA_Emergency emergency : listEmergency)
			emergency.updatePhases(total);
	}

	/**
	 * Unlike updatePhases, all intergreen phases are renumbered to 1..n after resizing, and
	 * emergencies and conflictive transitions are updated instead of actions.
	 */
	@JsonIgnore
	public void updateIntergreens(int total) {
		int totalRemove = this.lintergreenPhase.size() - total;
		int totalAdding = total - this.lintergreenPhase.size();
		for (int i=0; i<totalRemove; i++)
			this.lintergreenPhase.remove(this.lintergreenPhase.size()-1);
		for (int i=0; i<totalAdding; i++) {
			M_Phase phase = new M_Phase();
			phase.updateGroups(this.ltrafficGroup.size());
			this.lintergreenPhase.add(phase);
		}
		for (int i=0; i<this.lintergreenPhase.size(); i++)
			this.lintergreenPhase.get(i).number = i+1;
		for (ALUVISA_Plan structure : listStructure)
			structure.updateIntergreens(total);
		for (ALUVISA_Plan plan : listPlan)
			plan.updateIntergreens(total);
		for (ALUVISA_ConflictiveTransition conflictive : listConflictiveTransition)
			conflictive.updateIntergreens(total);
		for (ALUVISA_Emergency emergency : listEmergency)
			emergency.updateIntergreens(total);
	}

	/**
	 * If the phase number does not exist, the lookup throws and the exception is swallowed, so
	 * nothing is updated.
	 */
	@JsonIgnore
	public void updatePhase(int number) {
		try {
			M_Phase phase = this.getPhaseStable(number);
			for (ALUVISA_Plan structure : listStructure)
				structure.updatePhase(phase);
			for (ALUVISA_Plan plan : listPlan)
				plan.updatePhase(phase);
			for (M_ActionOnDemand action : laction)
				action.updatePhase(phase);
			for (ALUVISA_Emergency emergency : listEmergency)
				emergency.updatePhase(phase);
		} catch (Exception e) {}
	}

	@JsonIgnore
	public void updateIntergreen(int number) {
		try {
			M_Phase phase = this.getIntergreen(number);
			for (ALUVISA_Plan structure : listStructure)
				structure.updateIntergreen(phase);
			for (ALUVISA_Plan plan : listPlan)
				plan.updateIntergreen(phase);
			for (M_ActionOnDemand action : laction)
				action.updateIntergreen(phase);
			for (ALUVISA_Emergency emergency : listEmergency)
				emergency.updateIntergreen(phase);
		} catch (Exception e) {}
	}
	
	/**
	 * Matches the link whose transition list is this exact object (== identity), then pushes that
	 * link's transitions to the plans.
	 */
	@JsonIgnore
	public void updateStructureLink(ALUVISA_Plan structure, List<ALUVISA_Phase> lphase) {
		try {
			for (ALUVISA_Link link : structure.lLink)
				if (link.lTransition == lphase) updateStructureLink(structure, link);
		} catch (Exception e) {}
	}

	/**
	 * For each plan on the structure, the link with the same source and destination takes the
	 * structure link's transitions as its intergreens.
	 */
	@JsonIgnore
	public void updateStructureLink(ALUVISA_Plan structure, ALUVISA_Link link) {
		try {
			for (ALUVISA_Plan plan : this.listPlan)
				if (plan.structure==structure.number)
					for (ALUVISA_Link planlink : plan.lLink)
						if (planlink.source == link.source && planlink.destination == link.destination)
							planlink.updateIntergreens(link.lTransition);
		} catch (Exception e) {}
	}

	/**
	 * Working lists are cleared and rebuilt from the M_ lists, so any unsaved edits to them are
	 * lost. controllerConfiguration is assigned first because the initialise calls receive this
	 * object.
	 */
	@JsonIgnore
	public void toAluvisa(M_ControllerConfiguration configuration) throws Exception {
		this.controllerConfiguration = configuration;
		this.listStructure.clear();
		this.listPlan.clear();
		this.listConflictiveTransition.clear();
		this.listEmergency.clear();
		for (M_Plan m_plan : this.lplan) {
			ALUVISA_Plan plan = new ALUVISA_Plan();
			plan.initialise(this, m_plan);
			this.listPlan.add(plan);
		}
		for (M_ConflictiveTransition m_conflictive : this.lconflictive) {
			ALUVISA_ConflictiveTransition conflictive = new ALUVISA_ConflictiveTransition();
			conflictive.initialise(configuration, this, m_conflictive);
			listConflictiveTransition.add(conflictive);
		}

		// Plans are sorted by number, keeping the order that getNextAluvisaPlanNumber and
		// addAluvisaPlan() rely on.
		Collections.sort(this.listPlan, new Comparator<ALUVISA_Plan>() {
				public int compare(ALUVISA_Plan p1, ALUVISA_Plan p2) {
					return new Integer(p1.number).compareTo(p2.number);
				}
		});

		for (M_Emergency m_emergency : lemergency) {
			// An emergency whose conversion throws is skipped and the rest still load.
			try {
				ALUVISA_Emergency emergency = new ALUVISA_Emergency(this, m_emergency);
				listEmergency.add(emergency);
			} catch (Exception e) {}
		}

		this.startup.initialise(configuration, this, mstartup);
		for (M_Structure m_structure : this.lstructure) {
			// The structure number is passed for both numeric arguments of the ALUVISA_Plan
			// constructor.
			ALUVISA_Plan plan = new ALUVISA_Plan(this, m_structure.number, m_structure.number);
			this.listStructure.add(plan);
		}

		// Structures are sorted by their structure field, not by number.
		Collections.sort(this.listStructure, new Comparator<ALUVISA_Plan>() {
				public int compare(ALUVISA_Plan p1, ALUVISA_Plan p2) {
					return new Integer(p1.structure).compareTo(p2.structure);
				}
		});

	}

	/**
	 * Returns 0 for an empty phase list, so updatePhases numbers its first phase 1.
	 */
	@JsonIgnore
	public int getMaxPhaseNumber() {
		try {
			int maxNumber = 0;
			for (M_Phase phase : this.lphaseStable)
				if (phase.number > maxNumber)
					maxNumber = phase.number;
			return maxNumber;
		} catch (Exception e) {
			return 0;
		}
	}
}
