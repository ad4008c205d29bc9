/*
 * Runs a per-controller polling thread that, about once a second, decides which kinds of data are
 * due, reads them from the device into a deep copy of the live controller model, and publishes
 * that copy. run() drives the cycle, update() picks and performs the queries, and online() or
 * offline() publish the result depending on whether every query succeeded. When the junction has
 * subcontroller devices (lcontroller), each one gets its own copy filtered down to its own
 * subcontroller entries. The lastQuery* timestamps are shared between update() and offline(). Any
 * failure resets them all, so the next cycle re-reads everything.
 */
package art.servers.colorsserver.controller;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceRealtime;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.library.model.devices.colors.controller.M.M_ControllerRealtime;
import art.library.model.devices.colors.controller.M.M_ControllerStatusSubcontroller;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.M_Plan;
import art.library.model.devices.colors.controller.M.realtime.M_ControllerRealtimeSubcontroller;
import art.servers.ServerException;
import art.servers.colorsserver.Shared;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Relies on inherited state such as controller, lcontroller, name, exit, forceRealtime and
 * forcedUserControlPlan, plus device-reading helpers called from update().
 */
public class ControllerRtacController extends ControllerController{
	
	private SimpleDateFormat sdh=new SimpleDateFormat("HH:mm");
	private long lastTimestamp=0;
	private int status=3;
	private long lastQueryDetectorsRealtime=0;
	private long lastQueryGroupsRealtime=0;
	private long lastQueryStatus=0;
	private long lastQueryTrafficData=0;
	private long lastQueryTables=0;
	/**
	 * Makes the first online() or offline() call announce the state even when alarm_offline
	 * already matches it, so startup always logs one status line.
	 */
	private boolean firstTime=true;

	
	/**
	 * The thread name is the localized prefix plus the device name; the same string keys the
	 * entries in controllerStatus and the logger.
	 */
	public ControllerRtacController(M_Controller controller,boolean hasCRC){
		super(controller,hasCRC);
		name=Shared.getMessage("Controller junction ")+" "+controller.information.name;
		super.setName(name);
	}
	
	
	
	
	/**
	 * Each pass runs update() only while the server is enabled and swallows its exceptions, so one
	 * bad cycle never ends the thread; only exit or an interrupt does.
	 */
	@Override
	public void run(){
		String message;
		message=Shared.getMessage("Running");
		Shared.controllerStatus.setStatus(1, name,message);
		Shared.logger.saveAnnotation(name, Shared.getMessage("Running"));
		while(!isInterrupted() && !exit){
			long startTimestamp=System.currentTimeMillis();

			try{
				if (art.servers.Shared.isServerEnabled()) {
					update();
				}
			}
			catch(Exception e){}
			// Paces the loop to at least one second from the start of the cycle. For example, if
			// update() took 300 ms, about 700 ms are spent in 50 ms sleeps, then a further 50 ms
			// sleep follows; if update() took over a second, only that 50 ms sleep remains.
			try{
				long stopTimestamp=startTimestamp+1000;
				while(System.currentTimeMillis()<stopTimestamp &&  !exit){
					try{
						sleep(50);
					}
					catch(Exception e){
						// Re-asserts the interrupt flag that sleep() cleared, so the outer while
						// test sees isInterrupted() and the thread stops.
						interrupt();
					}
				}

				try{
					sleep(50);
				}
				catch(Exception e){
					interrupt();
				}
			}
			catch(Exception e){
				try{
					sleep(1000);
				}
				catch(Exception e1){}
			}
		}
		// On exit the thread removes its entry so controllerStatus no longer reports this
		// controller.
		Shared.controllerStatus.removeStatus(name);
		message=art.servers.Shared.getMessage("Interrupted");
	}
	
	
	/**
	 * 
	 * @throws ServerException
	 */
	private void update() throws ServerException,Exception{
		// Stays null when no query is due this cycle; it is built only when at least one polling
		// interval has elapsed.
		M_Controller controllerclone=null;
		
		// Each query is due when its interval in seconds, multiplied by 1000, has elapsed since
		// its last success. For example, pollingStatus=5 with lastQueryStatus=10000 makes
		// queryStatus true from 15000 ms. Realtime queries also need the status flag set to 1, and
		// a zero timestamp, as left by offline(), makes every query due.
		boolean queryDetectorsRealtime=(System.currentTimeMillis()-lastQueryDetectorsRealtime)>=(controller.getDeviceInformation().pollingRealtime*1000) &&
				controller.getDeviceStatus().detectorsRealtime==1;
		boolean queryGroupsRealtime=(System.currentTimeMillis()-lastQueryGroupsRealtime)>=(controller.getDeviceInformation().pollingRealtime*1000) && 
				controller.getDeviceStatus().groupsRealtime==1;
		boolean queryStatus=(System.currentTimeMillis()-lastQueryStatus)>=(controller.getDeviceInformation().pollingStatus*1000);
		boolean queryTrafficData=(System.currentTimeMillis()-lastQueryTrafficData)>=(controller.getDeviceInformation().pollingTrafficData*1000);
		boolean queryTables=(System.currentTimeMillis()-lastQueryTables)>=(controller.getDeviceInformation().pollingTables*1000);
		if(queryDetectorsRealtime || queryGroupsRealtime ||
				queryStatus ||
				queryTrafficData || queryTables){
			// The serialized clone is a deep copy, but the next line makes the clone reuse the
			// live realtime object, so clearing its lists below also clears what
			// controller.realtime holds before publishing.
			controllerclone=(M_Controller)Serialization.clone(controller);
			controllerclone.realtime=controller.realtime;
			if(controllerclone.realtime==null){
				controllerclone.realtime=new M_ControllerRealtime();
			}
			controllerclone.getDeviceRealtime().identifier=controllerclone.getIdentifier();
			// Gives the realtime a start time on the first cycle only, so later cycles keep the
			// value set by the last successful query.
			if(controllerclone.getDeviceRealtime().lastTimestampUpdate<=0){
				controllerclone.getDeviceRealtime().lastTimestampUpdate=System.currentTimeMillis();
			}
			// forceRealtime is a one-shot request: 0 switches detector and group realtime off and
			// empties their lists, 1 switches both on, and either case resets it to -1 so it is
			// applied once.
			if(forceRealtime==0){
				controllerclone.getDeviceStatus().detectorsRealtime=0;
				controllerclone.getDeviceStatus().groupsRealtime=0;
				controllerclone.getDeviceRealtime().lpresence.clear();
				controllerclone.getDeviceRealtime().lgroup.clear();
				forceRealtime=-1;
			}
			else if(forceRealtime==1){
				controllerclone.getDeviceStatus().detectorsRealtime=1;
				controllerclone.getDeviceStatus().groupsRealtime=1;
				forceRealtime=-1;
			}
			// Same one-shot scheme per subcontroller: array index i targets subcontroller number
			// i+1, so index 0 sets the userControlPlan of subcontroller 1.
			for(int i=0;i<forcedUserControlPlan.length;i++){
				if(forcedUserControlPlan[i]==0){
					controllerclone.getDeviceStatus().getStatusSubcontroller(i+1).userControlPlan=0;
					forcedUserControlPlan[i]=-1;
				}
				else if(forcedUserControlPlan[i]==1){
					controllerclone.getDeviceStatus().getStatusSubcontroller(i+1).userControlPlan=1;
					forcedUserControlPlan[i]=-1;
				}
			}
			// Drops presence and group data whose realtime flag is off, so stale lists are never
			// published.
			if(controllerclone.getDeviceStatus().detectorsRealtime!=1){
				controllerclone.getDeviceRealtime().lpresence.clear();
			}
			if(controllerclone.getDeviceStatus().groupsRealtime!=1){
				controllerclone.getDeviceRealtime().lgroup.clear();
			}
			// Any flag value other than 0 or 1 is coerced to 0. For example, detectorsRealtime=2
			// becomes 0, which stops detector realtime polling from the next cycle.
			if(controllerclone.getDeviceStatus().detectorsRealtime!=0 && controllerclone.getDeviceStatus().detectorsRealtime!=1){
				controllerclone.getDeviceStatus().detectorsRealtime=0;
			}
			if(controllerclone.getDeviceStatus().groupsRealtime!=0 && controllerclone.getDeviceStatus().groupsRealtime!=1){
				controllerclone.getDeviceStatus().groupsRealtime=0;
			}
			for(M_ControllerStatusSubcontroller statusSubcontroller:controllerclone.getDeviceStatus().lsubcontroller){
				if(statusSubcontroller.userControlManual!=0 && statusSubcontroller.userControlManual!=1){
					statusSubcontroller.userControlManual=0;
				}
				if(statusSubcontroller.userControlPlan!=0 && statusSubcontroller.userControlPlan!=1){
					statusSubcontroller.userControlPlan=0;
				}
			}
		}		
		
		try{
			// Tables run first because recreateStatus rebuilds the status from the freshly read
			// configuration, and the later queries in this block fill that status.
			if(queryTables){
				System.out.println(Device.getDate(System.currentTimeMillis())+" - "+controllerclone.getIdentifier()+" - Reading tables");
				controllerclone.configuration=readAllTables();
				System.out.println(Device.getDate(System.currentTimeMillis())+" - "+controllerclone.getIdentifier()+" - Readed tables");
				lastQueryTables=System.currentTimeMillis();
				recreateStatus(controllerclone);
			}
			// Each timestamp is saved only after its query returns, so a query that throws is not
			// marked done and will be due again once offline() has cleared the timers.
			if(queryDetectorsRealtime){
				getCurrentPresenceDetectors(controllerclone);
				lastQueryDetectorsRealtime=System.currentTimeMillis();
				controllerclone.getDeviceRealtime().timestamp=lastQueryDetectorsRealtime;
				controllerclone.getDeviceRealtime().lastTimestampUpdate=lastQueryDetectorsRealtime;
			}
			if(queryGroupsRealtime){
				getCurrentStatusGroups(controllerclone);
				lastQueryGroupsRealtime=System.currentTimeMillis();
				controllerclone.getDeviceRealtime().timestamp=lastQueryGroupsRealtime;
				controllerclone.getDeviceRealtime().lastTimestampUpdate=lastQueryGroupsRealtime;
			}
			// Clock, subcontroller states and the current plan are read before the alarms, and the
			// realtime timestamp is stamped before the alarm reads.
			if(queryStatus){
				getCurrentTime(controllerclone);
				getCurrentSubcontrollersState(controllerclone);
				getCurrentPlan(controllerclone);
				controllerclone.getDeviceRealtime().timestamp=System.currentTimeMillis();
				controllerclone.getDeviceRealtime().lastTimestampUpdate=controllerclone.getDeviceRealtime().timestamp;
				// The alarm result is a bit mask: bit 1 selects blown lamps, bit 2 damaged groups
				// and bit 4 incompatibilities. For example, result=5 fetches blown lamps and
				// incompatibilities and clears the damaged-group alarms.
				int result=getAlarms(controllerclone);
				if((result&1)!=0){
					getBlownLampAlarms(controllerclone);
				}
				else{
					clearBlownLampsGroupAlarms(controllerclone);
				}
				if((result&2)!=0){
					getDamagedGroupAlarms(controllerclone);
				}
				else{
					clearDamagedGroupAlarms(controllerclone);
				}
				if((result&4)!=0){
					getIncompatibilityAlarms(controllerclone);
				}
				else{
					clearIncompatibilityGroupAlarms(controllerclone);
				}
				// Reads the recordable plan of every configured subcontroller by its number, not
				// by its position in the list.
				for(M_SubcontrollerConfiguration subcontrollerConfiguration:controllerclone.getDeviceConfiguration().lsubcontroller){
					try{
						controllerclone.getDeviceStatus().getStatusSubcontroller(subcontrollerConfiguration.number).recordablePlan=getCurrentRecordablePlan(subcontrollerConfiguration.number);
					}
					catch(Exception e){
						controllerclone.getDeviceStatus().getStatusSubcontroller(subcontrollerConfiguration.number).recordablePlan=getCurrentRecordablePlan(subcontrollerConfiguration.number);
					}
				}
				lastQueryStatus=System.currentTimeMillis();
			}	
			// The counting read is skipped when no strategical detectors are configured, but the
			// timer still advances so the check waits a full interval.
			if(queryTrafficData){
				if(controllerclone.getDeviceConfiguration().lstrategicalDetector.size()>0){
					getCurrentCountingDetectors(controllerclone);
				}
				lastQueryTrafficData=System.currentTimeMillis();
			}
			// Runs on every pass through this block, even when no query was due and
			// controllerclone stayed null.
			checkNewUpdateCommands(controllerclone);				
			// online() publishes only when some query ran; a cycle with nothing due leaves the
			// model as it was.
			if(queryDetectorsRealtime || queryGroupsRealtime 
				|| queryStatus 
				|| queryTrafficData || queryTables){
				online(controllerclone);
			}
			checkUpdateStatus(controllerclone);
		}
		catch(Exception e){
			// Any exception in the block, including one from online() or checkUpdateStatus,
			// reports the controller offline.
			offline(controllerclone);
		}
	}
	
	/**
	 * 
	 * @param controllerclone
	 * @throws Exception 
	 */
	private void offline(M_Controller controllerclone) throws Exception {
		// With no subcontroller devices, the junction copy alone is published through the model.
		if(lcontroller.size()==0){
			// Announces the change only on the transition into offline (alarm_offline not yet set)
			// or on the first call, so repeated failures log a single line.
			if(controllerclone.alarms.alarm_offline<=0 || firstTime){
				firstTime=false;
				String message=art.servers.Shared.getMessage("Controller offline");
				art.servers.Shared.controllerStatus.setStatus(3, name,message);
				art.servers.Shared.logger.saveAnnotation(name, message);
			}
			// The alarm value holds the time of this failure and is refreshed on every failed
			// cycle.
			controllerclone.setAlarm("alarm_offline",System.currentTimeMillis());

			// An empty pending-update list is stored as null, so both states published for "no
			// pending updates" are the same.
			if(controllerclone.getDeviceStatus().lsubcontrollerUpdate!=null){
				if(controllerclone.getDeviceStatus().lsubcontrollerUpdate.size()<=0){
					controllerclone.getDeviceStatus().lsubcontrollerUpdate=null;
				}
			}
			try{
				
				
				controllerclone.getDeviceRealtime().lcounting.clear();
				controllerclone.getDeviceRealtime().lgroup.clear();
				controllerclone.getDeviceRealtime().lpresence.clear();
			}
			catch(Exception e){}
			// Publishes the copy with alarm_offline set and the realtime lists emptied.
			Shared.model.updateDevice(controller,controllerclone);
		}
		else if(lcontroller.size()>0){
			// Same one-time announcement rule as in the single-controller branch above.
			if(controllerclone.alarms.alarm_offline<=0 || firstTime){
				firstTime=false;
				String message=art.servers.Shared.getMessage("Controller offline");
				art.servers.Shared.controllerStatus.setStatus(3, name,message);
				art.servers.Shared.logger.saveAnnotation(name, message);
			}
			controllerclone.setAlarm("alarm_offline",System.currentTimeMillis());
			
			// Stamps this server's listener addresses and service name onto the junction copy, so
			// they travel with it and with each subcontroller copy made from it.
			controllerclone.getDeviceInformation().serverAddress=art.servers.Shared.configuration.listener.address;
			controllerclone.getDeviceInformation().serverPort=art.servers.Shared.configuration.listener.port;
			controllerclone.getDeviceInformation().serverAddressExternal=art.servers.Shared.configuration.listener.addressExternal;
			controllerclone.getDeviceInformation().serverPortExternal=art.servers.Shared.configuration.listener.portExternal;
			controllerclone.getDeviceInformation().serverServiceName=art.servers.Shared.controllerStatus.getApplication().getDeviceInformation().serverServiceName;
			
			if(controllerclone.getDeviceStatus().lsubcontrollerUpdate!=null){
				if(controllerclone.getDeviceStatus().lsubcontrollerUpdate.size()<=0){
					controllerclone.getDeviceStatus().lsubcontrollerUpdate=null;
				}
			}
			try{
				
				
				controllerclone.getDeviceRealtime().lcounting.clear();
				controllerclone.getDeviceRealtime().lgroup.clear();
				controllerclone.getDeviceRealtime().lpresence.clear();
			}
			catch(Exception e){}
			
			// The junction record is updated in place here, unlike the single-controller branch,
			// which goes through Shared.model; the per-subcontroller copies below are what go
			// through the model.
			controller.updateDevice(controllerclone);
			
			M_Controller subcontrollerClone;
			M_ControllerStatusSubcontroller subcontrollerStatus;		
			ArrayList<M_ControllerStatusSubcontroller> lremoveStatus;
			M_SubcontrollerConfiguration subcontrollerConfiguration;		
			ArrayList<M_SubcontrollerConfiguration> lremoveConfiguration;
			M_ControllerRealtimeSubcontroller subcontrollerRealtime;		
			ArrayList<M_ControllerRealtimeSubcontroller> lremoveRealtime;
			
			// Each subcontroller device gets a copy holding only its own subcontroller data
			for(M_Controller subcontrollerDevice:lcontroller){
				// Subcontroller number this device stands for; entries of every other number are
				// removed from its copy.
				int subcontroller=subcontrollerDevice.getDeviceInformation().subcontroller;
				// Deep-copies the junction copy for each device, so the removals below never touch
				// the junction copy or another device's copy.
				subcontrollerClone=(M_Controller)Serialization.clone(controllerclone);
				// The realtime is cloned separately and retagged with the subcontroller device's
				// identifier, so its realtime is not linked to the junction's.
				subcontrollerClone.realtime=(DeviceRealtime)Serialization.clone(controllerclone.getDeviceRealtime());
				subcontrollerClone.getDeviceRealtime().identifier=subcontrollerDevice.getIdentifier();
				
				// Keeps the device's own information (identifier, name, subcontroller number) in
				// place of the junction's.
				subcontrollerClone.information=subcontrollerDevice.getDeviceInformation();
				lremoveConfiguration=new ArrayList<M_SubcontrollerConfiguration>();
				for(Iterator<M_SubcontrollerConfiguration> iterator=subcontrollerClone.getDeviceConfiguration().lsubcontroller.iterator();iterator.hasNext();){
					subcontrollerConfiguration=iterator.next();
					if(subcontrollerConfiguration.number!=subcontroller){
						lremoveConfiguration.add(subcontrollerConfiguration);
					}
				}
				// Removal is collected first and applied afterwards, so the lists are not changed
				// while being iterated. For example, device subcontroller 2 with entries 1, 2 and
				// 3 keeps only entry 2.
				subcontrollerClone.getDeviceConfiguration().lsubcontroller.removeAll(lremoveConfiguration);
				lremoveStatus=new ArrayList<M_ControllerStatusSubcontroller>();
				for(Iterator<M_ControllerStatusSubcontroller> iterator=subcontrollerClone.getDeviceStatus().lsubcontroller.iterator();iterator.hasNext();){
					subcontrollerStatus=iterator.next();
					if(subcontrollerStatus.number!=subcontroller){
						lremoveStatus.add(subcontrollerStatus);
					}
				}
				subcontrollerClone.getDeviceStatus().lsubcontroller.removeAll(lremoveStatus);
				if(subcontrollerClone.getDeviceStatus().lsubcontrollerUpdate!=null){
					lremoveStatus=new ArrayList<M_ControllerStatusSubcontroller>();
					for(Iterator<M_ControllerStatusSubcontroller> iterator=subcontrollerClone.getDeviceStatus().lsubcontrollerUpdate.iterator();iterator.hasNext();){
						subcontrollerStatus=iterator.next();
						if(subcontrollerStatus.number!=subcontroller){
							lremoveStatus.add(subcontrollerStatus);
						}
					}
					subcontrollerClone.getDeviceStatus().lsubcontrollerUpdate.removeAll(lremoveStatus);
				}
				lremoveRealtime=new ArrayList<M_ControllerRealtimeSubcontroller>();
				for(Iterator<M_ControllerRealtimeSubcontroller> iterator=subcontrollerClone.getDeviceRealtime().lsubcontroller.iterator();iterator.hasNext();){
					subcontrollerRealtime=iterator.next();
					if(subcontrollerRealtime.number!=subcontroller){
						lremoveRealtime.add(subcontrollerRealtime);
					}
				}
				subcontrollerClone.getDeviceRealtime().lsubcontroller.removeAll(lremoveRealtime);
				// Filtering can empty the pending-update list, which is then stored as null as for
				// the junction.
				if(subcontrollerClone.getDeviceStatus().lsubcontrollerUpdate!=null){
					if(subcontrollerClone.getDeviceStatus().lsubcontrollerUpdate.size()<=0){
						subcontrollerClone.getDeviceStatus().lsubcontrollerUpdate=null;
					}
				}
				// Each subcontroller device is published with the same offline alarm and empty
				// realtime lists as the junction.
				Shared.model.updateDevice(subcontrollerDevice, subcontrollerClone);
			}
			
			// Failures of the configuration conversion are ignored so they cannot disturb the
			// offline handling.
			try{
				controller.getDeviceConfiguration().toAluvisa();
			}
			catch(Exception e){}
		}
		// Zeroing every timer makes all queries due on the next cycle, so a controller that comes
		// back is fully re-read.
		lastQueryDetectorsRealtime=0;
		lastQueryGroupsRealtime=0;
		lastQueryStatus=0;
		lastQueryTrafficData=0;
		lastQueryTables=0;
	}

	
	/**
	 * 
	 * @param controllerclone
	 * @throws ServerException
	 * @throws Exception
	 */
	private void online(M_Controller controllerclone) throws ServerException,Exception {
		// Single-controller branch: clears the offline and invalid alarms, derives the mode
		// alarms, updates local control and cycle times, then publishes.
		if(lcontroller.size()==0){
			
			// Announces only on the transition out of offline or on the first call, mirroring
			// offline().
			if(controllerclone.alarms.alarm_offline>0 || firstTime){
				firstTime=false;
				String message=art.servers.Shared.getMessage("Controller online");
				art.servers.Shared.controllerStatus.setStatus(1, name,message);
				art.servers.Shared.logger.saveAnnotation(name, message);
			}
			controllerclone.setAlarm("alarm_offline",false);
			controllerclone.setAlarm("alarm_invalid",false);
			boolean alarm_off=false;
			boolean alarm_flashing=false;
			// A mode alarm is raised when any subcontroller is in that mode: colorsMode 0 sets
			// alarm_off and 1 sets alarm_flashing, and the two can both be true.
			for(M_ControllerStatusSubcontroller statusSubcontroller:controllerclone.getDeviceStatus().lsubcontroller){
				if(statusSubcontroller.colorsMode==0){
					alarm_off=true;
				}
				if(statusSubcontroller.colorsMode==1){
					alarm_flashing=true;
				}
			}
			controllerclone.setAlarm("alarm_off",alarm_off);
			controllerclone.setAlarm("alarm_flashing",alarm_flashing);
			
			// A raised manual-control alarm forces localControl=1 on every subcontroller.
			if(controllerclone.getAlarm("alarm_manual_control")>0){
				for(M_ControllerStatusSubcontroller statusSubcontroller:controllerclone.getDeviceStatus().lsubcontroller){
					statusSubcontroller.localControl=1;
				}
			}
			else if(controllerclone.getAlarm("alarm_manual_control")<=0){
				// Without that alarm, localControl is cleared only where userControlManual is 0,
				// so a subcontroller with userControlManual set keeps its current value.
				for(M_ControllerStatusSubcontroller statusSubcontroller:controllerclone.getDeviceStatus().lsubcontroller){
					if(statusSubcontroller.userControlManual==0){
						statusSubcontroller.localControl=0;
					}
				}
			}
			// Cycle times are recomputed for every plan of every subcontroller on each publish, so
			// they always reflect the latest configuration.
			for(M_SubcontrollerConfiguration subcontrollerConfiguration:controllerclone.getDeviceConfiguration().lsubcontroller){
				for(M_Plan m_plan:subcontrollerConfiguration.lplan){
					m_plan.cycleTime=calculateCycleTime(m_plan, controllerclone,subcontrollerConfiguration.number);
				}
			}
			// The model receives the live controller and the new copy.
			Shared.model.updateDevice(controller,controllerclone);
			
			try{
				controller.getDeviceConfiguration().toAluvisa();
			}
			catch(Exception e){}
		}
		else if(lcontroller.size()>0){
			// Subcontroller branch: the junction copy gets no mode alarms or local-control
			// changes; these are computed per subcontroller copy below.
			if(controllerclone.alarms.alarm_offline>0 || firstTime){
				
				firstTime=false;
				String message=art.servers.Shared.getMessage("Controller online");
				art.servers.Shared.controllerStatus.setStatus(1, name,message);
				art.servers.Shared.logger.saveAnnotation(name, message);
			}
			controllerclone.setAlarm("alarm_offline",false);
			controllerclone.setAlarm("alarm_invalid",false);
			
			// The listener addresses and service name are stamped before any cloning, so every
			// subcontroller copy carries them.
			controllerclone.getDeviceInformation().serverAddress=art.servers.Shared.configuration.listener.address;
			controllerclone.getDeviceInformation().serverPort=art.servers.Shared.configuration.listener.port;

			controllerclone.getDeviceInformation().serverAddressExternal=art.servers.Shared.configuration.listener.addressExternal;
			controllerclone.getDeviceInformation().serverPortExternal=art.servers.Shared.configuration.listener.portExternal;
			controllerclone.getDeviceInformation().serverServiceName=art.servers.Shared.controllerStatus.getApplication().getDeviceInformation().serverServiceName;
			
			for(M_SubcontrollerConfiguration subcontrollerConfiguration:controllerclone.getDeviceConfiguration().lsubcontroller){
				for(M_Plan m_plan:subcontrollerConfiguration.lplan){
					m_plan.cycleTime=calculateCycleTime(m_plan, controllerclone,subcontrollerConfiguration.number);
				}
			}
			// Cycle times were computed above, so every subcontroller copy inherits them through
			// the clone.
			controller.updateDevice(controllerclone);
			
			M_Controller subcontrollerClone;
			M_ControllerStatusSubcontroller subcontrollerStatus;		
			ArrayList<M_ControllerStatusSubcontroller> lremoveStatus;
			M_SubcontrollerConfiguration subcontrollerConfiguration;		
			ArrayList<M_SubcontrollerConfiguration> lremoveConfiguration;
			M_ControllerRealtimeSubcontroller subcontrollerRealtime;		
			ArrayList<M_ControllerRealtimeSubcontroller> lremoveRealtime;
			// Each subcontroller device gets a copy holding only its own subcontroller data
			for(M_Controller subcontrollerDevice:lcontroller){
				// Filtering below keeps only configuration, status, pending-update and realtime
				// entries whose number equals this value.
				int subcontroller=subcontrollerDevice.getDeviceInformation().subcontroller;

				subcontrollerClone=(M_Controller)Serialization.clone(controllerclone);
				subcontrollerClone.realtime=(DeviceRealtime)Serialization.clone(controllerclone.getDeviceRealtime());
				subcontrollerClone.getDeviceRealtime().identifier=subcontrollerDevice.getIdentifier();
				subcontrollerClone.information=subcontrollerDevice.getDeviceInformation();
				/*
				 * Configuration
				 */
				lremoveConfiguration=new ArrayList<M_SubcontrollerConfiguration>();
				for(Iterator<M_SubcontrollerConfiguration> iterator=subcontrollerClone.getDeviceConfiguration().lsubcontroller.iterator();iterator.hasNext();){
					subcontrollerConfiguration=iterator.next();
					if(subcontrollerConfiguration.number!=subcontroller){
						lremoveConfiguration.add(subcontrollerConfiguration);
					}
				}
				subcontrollerClone.getDeviceConfiguration().lsubcontroller.removeAll(lremoveConfiguration);
				/*
				 * Status
				 */
				lremoveStatus=new ArrayList<M_ControllerStatusSubcontroller>();
				for(Iterator<M_ControllerStatusSubcontroller> iterator=subcontrollerClone.getDeviceStatus().lsubcontroller.iterator();iterator.hasNext();){
					subcontrollerStatus=iterator.next();
					if(subcontrollerStatus.number!=subcontroller){
						lremoveStatus.add(subcontrollerStatus);
					}
				}
				subcontrollerClone.getDeviceStatus().lsubcontroller.removeAll(lremoveStatus);
				/*
				 * lsubcontrollerUpdate
				 */
				if(subcontrollerClone.getDeviceStatus().lsubcontrollerUpdate!=null){
					lremoveStatus=new ArrayList<M_ControllerStatusSubcontroller>();
					for(Iterator<M_ControllerStatusSubcontroller> iterator=subcontrollerClone.getDeviceStatus().lsubcontrollerUpdate.iterator();iterator.hasNext();){
						subcontrollerStatus=iterator.next();
						if(subcontrollerStatus.number!=subcontroller){
							lremoveStatus.add(subcontrollerStatus);
						}
					}
					subcontrollerClone.getDeviceStatus().lsubcontrollerUpdate.removeAll(lremoveStatus);
				}
				/*
				 * Realtime
				 */
				lremoveRealtime=new ArrayList<M_ControllerRealtimeSubcontroller>();
				for(Iterator<M_ControllerRealtimeSubcontroller> iterator=subcontrollerClone.getDeviceRealtime().lsubcontroller.iterator();iterator.hasNext();){
					subcontrollerRealtime=iterator.next();
					if(subcontrollerRealtime.number!=subcontroller){
						lremoveRealtime.add(subcontrollerRealtime);
					}
				}
				subcontrollerClone.getDeviceRealtime().lsubcontroller.removeAll(lremoveRealtime);
				/*
				 * alarm
				 */
				boolean alarm_off=false;
				boolean alarm_flashing=false;
				for(M_ControllerStatusSubcontroller statusSubcontroller:subcontrollerClone.getDeviceStatus().lsubcontroller){
					if(statusSubcontroller.colorsMode==0){
						alarm_off=true;
					}
					if(statusSubcontroller.colorsMode==1){
						alarm_flashing=true;
					}
				}
				subcontrollerClone.setAlarm("alarm_off",alarm_off);
				subcontrollerClone.setAlarm("alarm_flashing",alarm_flashing);

				// The manual-control decision is read from the junction copy, so it applies to
				// every subcontroller device alike.
				if(controllerclone.getAlarm("alarm_manual_control")>0){
					for(M_ControllerStatusSubcontroller statusSubcontroller:subcontrollerClone.getDeviceStatus().lsubcontroller){
						statusSubcontroller.localControl=1;
					}
				}
				else if(controllerclone.getAlarm("alarm_manual_control")<=0){
					for(M_ControllerStatusSubcontroller statusSubcontroller:subcontrollerClone.getDeviceStatus().lsubcontroller){
						if(statusSubcontroller.userControlManual==0){
							statusSubcontroller.localControl=0;
						}
					}
				}
				// Unlike the offline branch, an empty pending-update list is not set to null
				// before publishing.
				Shared.model.updateDevice(subcontrollerDevice,subcontrollerClone);
			}
			// Runs after all subcontroller copies are published; its failures are ignored.
			try{
				controller.getDeviceConfiguration().toAluvisa();
			}
			catch(Exception e){}
		}
	}

}
