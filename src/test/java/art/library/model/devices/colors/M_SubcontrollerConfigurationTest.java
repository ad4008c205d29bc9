/*
 * Tests M_SubcontrollerConfiguration on subcontroller 1 of the JSON resource. toAluvisa builds the
 * working lists of plans, structures, links, emergencies and actions, which lookups, edits and
 * updates then work on. The tests check lookups and their error texts, add and remove operations
 * and how they carry over to dependent lists, and the number arrays offered to combo boxes.
 */
package art.library.model.devices.colors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Link;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Phase;
import art.library.model.devices.colors.controller.M.configuration.ALUVISA_Plan;
import art.library.model.devices.colors.controller.M.configuration.M_TimeTable;

import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

public class M_SubcontrollerConfigurationTest
{
	M_ControllerConfiguration configuration;
	M_SubcontrollerConfiguration sub;

	@BeforeEach
	void load() throws Exception
	{
		// Each test reloads, so edits made in one test never reach another. toAluvisa must run
		// before any working list is read.
		configuration = M_ControllerTest.load().getDeviceConfiguration();
		configuration.toAluvisa();
		sub = configuration.getSubcontroller(1);
	}

	/**
	 * Maps a list to integers so it can be compared with List.of.
	 */
	static <T> List<Integer> numbers(List<T> list, Function<T, Integer> number)
	{
		return list.stream().map(number).collect(Collectors.toList());
	}

	static List<Integer> times(List<ALUVISA_Phase> lphase)
	{
		return numbers(lphase, phase -> phase.maximumTime);
	}

	@Test
	void toAluvisaBuildsTheWorkingLists() throws Exception
	{
		assertEquals(List.of(1, 2), numbers(sub.listPlan, plan -> plan.number));
		assertEquals(List.of(1, 2), numbers(sub.listStructure, plan -> plan.structure));
		ALUVISA_Plan plan = sub.getAluvisaPlan(1);
		// The plan keeps its phase times; at index 2, link 3 to 1 passes through phases 3 and 1,
		// taking 3 and 2.
		assertEquals(List.of(20, 30, 25), times(plan.lPhase));
		assertEquals(List.of(2, 0, 0), plan.lPhase.get(0).lgroup);
		assertEquals(5, plan.lPhase.get(2).minimumTime);
		ALUVISA_Link link = plan.lLink.get(2);
		assertEquals(List.of(3, 1), numbers(link.lTransition, phase -> phase.number));
		assertEquals(List.of(3, 2), times(link.lTransition));
		// The same link in structure 1 has times of 0, so a structure holds the shape and a plan
		// holds the times.
		assertEquals(List.of(0, 0), times(sub.getAluvisaStructure(1).lLink.get(2).lTransition));
		assertEquals(2, sub.listConflictiveTransition.get(0).source);
		assertEquals(List.of(5), times(sub.listConflictiveTransition.get(0).lTransition));
		// the emergency naming a missing phase is left out
		assertEquals(1, sub.listEmergency.size());
		assertEquals(List.of(1, 1, 0), sub.startup.lgroup);
		// the back reference reaches the controller's groups and demands
		assertEquals(4, sub.getTrafficGroup(4).number);
		assertEquals(2, sub.getDemand(2).number);
		// Subcontroller 2 gets its own working lists from the same toAluvisa call.
		assertEquals(1, configuration.getSubcontroller(2).listPlan.size());
	}

	@Test
	void planCycleTimeAsTheDriversComputeIt() throws Exception
	{
		ALUVISA_Plan plan = new ALUVISA_Plan();
		// A new plan is built straight from M plan 1 instead of the working list.
		plan.initialise(sub, sub.getMPlan(1));
		// ControllerController.calculateCycleTime: phases, then one link per destination
		int cycleTime = 0;
		for (ALUVISA_Phase phase : plan.lPhase)
			cycleTime += phase.maximumTime;
		HashMap<Integer, Integer> hdestination = new HashMap<Integer, Integer>();
		// The order of lLink decides which link to a destination is counted; later links to it add
		// nothing.
		for (ALUVISA_Link link : plan.lLink)
			if (!hdestination.containsKey(link.destination))
			{
				hdestination.put(link.destination, link.destination);
				for (ALUVISA_Phase phase : link.lTransition)
					cycleTime += phase.maximumTime;
			}
		// 20+30+25, 1>2 3, 2>3 4, 3>1 3+2; 2>1 is a second link to 1
		assertEquals(87, cycleTime);
		// The offset is copied from the M plan.
		assertEquals(10, plan.offset);
	}

	@Test
	void lookups() throws Exception
	{
		// assertMessage compares the exact text, so each string must match the thrown message
		// character for character.
		assertMessage("Plan 9 does nos exists", () -> sub.getPlan(9));
		assertMessage("Plan 9 does nos exists", () -> sub.getAluvisaPlan(9));
		assertMessage("Structure 9 does nos exists", () -> sub.getStructure(9));
		assertMessage("Intergreen to time table 9 does nos exists", () -> sub.getIntergreenToTimeTable(9));
		assertMessage("Intergreens positions times table 9 does nos exists", () -> sub.getIntergreensPositionTimes(9));
		ALUVISA_Plan plan = sub.getPlan(1);
		assertEquals(1, sub.getMinimumExtension(plan).number);
		assertEquals(3, sub.getIntergreenPositions(plan.lLink.get(2)).number);
		assertEquals(1, sub.getIntergreenPositionsTime(plan.lLink.get(0)).number);
		assertEquals(1, sub.getIntergreensPositionTimes(sub.getIntergreenPositions(3), plan.lLink.get(2)).number);
		assertEquals(2, sub.getIntergreenTime(1, 3, 2));
		// With the second transition gone, link 3 to 1 no longer matches any intergreen positions,
		// so the lookup throws.
		plan.lLink.get(2).lTransition.remove(1);
		assertMessage("Intergreen for Link 3 to 1 does nos exists", () -> sub.getIntergreenPositions(plan.lLink.get(2)));
	}

	static void assertMessage(String message, Executable executable)
	{
		assertEquals(message, assertThrows(Exception.class, executable).getMessage());
	}

	@Test
	void editing() throws Exception
	{
		// The new plan takes the next free number, 3, with default phase times 40 and 30.
		sub.addAluvisaPlan();
		assertEquals(List.of(1, 2, 3), numbers(sub.listPlan, plan -> plan.number));
		assertEquals(List.of(40, 30), times(sub.getPlan(3).lPhase));

		// Removing plan 1 also drops its timetable entries and sets the source plan of the
		// conflictive transition that used it to 0.
		sub.removePlan(sub.getPlan(1));
		assertEquals(List.of(2, 3), numbers(sub.listPlan, plan -> plan.number));
		assertEquals(List.of(2), numbers(sub.ltimetable, timetable -> timetable.plan));
		assertEquals(0, sub.listConflictiveTransition.get(0).sourcePlan);
		M_TimeTable timetable = new M_TimeTable();
		timetable.plan = 3;
		// addTimeTable puts the new entry ahead of the existing one, giving 3 then 2.
		sub.addTimeTable(timetable);
		assertEquals(List.of(3, 2), numbers(sub.ltimetable, entry -> entry.plan));

		// a structure link goes to the plans of that structure as a copy, keeping their times
		ALUVISA_Plan structure = sub.getAluvisaStructure(2);
		ALUVISA_Link link = new ALUVISA_Link();
		link.source = 2;
		link.destination = 2;
		sub.addStructureLink(structure, link);
		assertEquals(3, sub.getPlan(2).lLink.size());
		structure.lLink.get(0).lTransition.get(0).number = 2;
		// The change of transition number reaches plan 3, but plan 3 keeps its own maximum time of
		// 3.
		sub.updateStructureLink(structure, structure.lLink.get(0));
		assertEquals(2, sub.getPlan(3).lLink.get(0).lTransition.get(0).number);
		assertEquals(3, sub.getPlan(3).lLink.get(0).lTransition.get(0).maximumTime);
		sub.removeStructureLink(structure, link);
		assertEquals(2, sub.getPlan(2).lLink.size());

		// Plans 2 and 3 both belong to structure 2, so removing it empties listPlan; the remaining
		// structures are 1 and 2.
		sub.addStructure();
		sub.removeStructure(2);
		assertEquals(List.of(1, 2), numbers(sub.listStructure, plan -> plan.number));
		assertEquals(0, sub.listPlan.size());

		sub.addAluvisaEmergency();
		// The new emergency gets one phase of 10.
		assertEquals(List.of(10), times(sub.listEmergency.get(1).lphase));
		sub.addAction();
		sub.removeAction(sub.laction.get(0));
		assertEquals(List.of(1), numbers(sub.laction, action -> action.number));
		sub.addConflictiveTransition();
		assertEquals(2, sub.listConflictiveTransition.size());
	}

	@Test
	void updatesReachEveryWorkingList() throws Exception
	{
		// Two groups: every group list is cut to two entries, and the action keeps only group 1.
		sub.updateTrafficGroups(1, 2);
		assertEquals(List.of(1, 2), sub.ltrafficGroup);
		assertEquals(List.of(2, 0), sub.getPhaseStable(1).lgroup);
		assertEquals(2, sub.getPlan(1).lLink.get(0).lTransition.get(0).lgroup.size());
		assertEquals(List.of(1), sub.laction.get(0).lgroup);
		assertEquals(List.of(1, 1), sub.startup.lgroup);

		// Two stable phases: plan phases drop to 1 and 2, no link touches phase 3 any more, and
		// the action keeps only phase 1.
		sub.updatePhases(2);
		assertEquals(2, sub.lphaseStable.size());
		assertEquals(List.of(1, 2), numbers(sub.getPlan(1).lPhase, phase -> phase.number));
		assertEquals(List.of(1, 1), numbers(sub.getPlan(1).lLink, l -> l.source == 3 || l.destination == 3 ? 0 : 1));
		assertEquals(List.of(1), sub.laction.get(0).lphase);

		// One intergreen: the first link keeps one transition and the second none.
		sub.updateIntergreens(1);
		assertEquals(List.of(1, 0), numbers(sub.getPlan(1).lLink, l -> l.lTransition.size()));

		sub.getPhaseStable(1).lgroup.set(1, 2);
		// updatePhase copies the groups of stable phase 1 into phase 1 of the plan and of the
		// emergency; the emergency's second phase keeps its three entries untouched.
		sub.updatePhase(1);
		assertEquals(List.of(2, 2), sub.getPlan(1).lPhase.get(0).lgroup);
		assertEquals(List.of(2, 2), sub.listEmergency.get(0).lphase.get(0).lgroup);
		assertEquals(List.of(1, 0, 0), sub.listEmergency.get(0).lphase.get(1).lgroup);

		sub.updateDirectGroups();
		// The action keeps direct group 4, and removing demand 1 leaves demand 2.
		sub.removeDemand(1);
		assertEquals(List.of(4), sub.laction.get(0).ldirectGroup);
		assertEquals(List.of(2), sub.laction.get(0).ldemand);
	}

	@Test
	void comboNumbers() throws Exception
	{
		// Plan and group arrays start with a blank entry; the phase array starts with "0".
		assertArrayEquals(new String[] { " ", "1", "2" }, sub.getPlansNumbers());
		assertArrayEquals(new String[] { "0", "1", "2", "3" }, sub.getPhasesStablesNumbersWithZero());
		assertArrayEquals(new String[] { " ", "1", "2", "3" }, sub.getTrafficGroupsNumbers());
		assertEquals(3, sub.getNextAluvisaPlanNumber());
		sub.removePlan(sub.getPlan(1));
		// With plan 1 removed, the next plan number is the lowest free one, 1; structures 1 and 2
		// give 3.
		assertEquals(1, sub.getNextAluvisaPlanNumber());
		assertEquals(3, sub.getNextAluvisaStructureNumber());
	}
}
