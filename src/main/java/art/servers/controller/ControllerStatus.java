/*
 * Monitors this JVM and gathers the status reports of other controllers into one Application
 * model. run copies the application's information once, then on each heartbeat fills memory,
 * thread, runtime and operating-system readings from the management beans, derives threshold
 * alarms from them and writes the application to Shared.model. setStatus and removeStatus keep one
 * annotation per group under mutexAnnotations. After each change, updateStatus takes the highest
 * annotation value as the overall status and resets the status alarm when that value differs. All
 * model writes pass through updatePersistence, serialized by mutexPersistance, and errors are
 * swallowed so monitoring keeps going.
 */
package art.servers.controller;

import art.library.model.devices.application.Application;
import art.library.model.devices.application.ApplicationAlarms;
import art.library.model.devices.application.ApplicationInformation;
import art.library.model.devices.application.ApplicationStatus;
import art.library.model.devices.application.ApplicationStatusMemory;
import art.library.model.devices.application.ApplicationStatusOperatingSystem;
import art.library.model.devices.application.ApplicationStatusRuntime;
import art.library.model.devices.application.ApplicationStatusThread;
import art.library.utils.log.Annotation;
import art.library.utils.synchro.Mutex;
import art.servers.Shared;

import com.sun.management.OperatingSystemMXBean;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;

/**
<p><code>This class inherits from {@link art.servers.controller.Controller}.</code></p>

<br><p>The purpose of this controller is to monitor the application and the controllers running with it.</p>
<p>The controller monitors the system.</p>
<ul>
<li>Memory.</li>
<li>Threads : active.</li>
<li>Application runtime Machine: start time, up time, system properties, etc.</li>
<li>CPU : processor time of the system, processor time used, etc.</li>
</ul>
<br>Each controller reports its status through the methods:
<p>setStatus(int,String,String)
<br>setStatus(int,String,String,Exception)
<br>removeStatus(String)
</p>
<p>This controller has one attribute apart from the inherited ones:</p>
<ul>
<li><b>application</b> as <em>{@link art.library.model.devices.application.Application}</em>: Application for monitoring.</li>
</ul>
*/

public class ControllerStatus extends Controller
{
  /**
  <b>Application monitored by this controller.</b>
  */
  
  private Application application=null;

  /**
   * Serializes Shared.model.updateApplication between the run thread and threads calling
   * setStatus, which reach updatePersistence through updateStatus.
   */
  private Mutex mutexPersistance=new Mutex();
  /**
   * Guards the annotation list for setStatus and removeStatus; while it is held, updateStatus may
   * take mutexPersistance, so the lock order is annotations, then persistence.
   */
  private Mutex mutexAnnotations=new Mutex();

  /**
  <p>Constructor.</p>
  @param application {@link art.library.model.devices.application.Application}: Application to be monitored.
  */  
  
  public ControllerStatus(Application application) 
  { 
    // A null application throws here, since its toString names the thread.
    this.setName(application.toString()+" [ControllerStatus]");
    this.application=application; 
  }
  
  /**
  <p>Service.</p>
  @return {@link art.library.model.devices.application.Application}: Application monitored by controller.
  */  

  public Application getApplication()
  {
    return this.application;
  }
  
  /**
  <p>Service.</p>
  @return Value: Controller status.
  @see art.library.model.devices.Device
  */  

  public int getStatus()
  {
    try
    {
      return application.getStatus();
    }
    catch (Exception ex)
    {
    }
    // 8 is returned only when reading the application's status throws, for example if application
    // is null.
    return 8;
  }

  /**
  <p>Service.</p>
  @return Value: Controller alarms.
  @see art.library.model.devices.Device
  */  

  public int getAlarms()
  {
    // Always 0; the alarms kept in application.alarms are not read here.
    return 0;
  }
      
  @Override
  public void run()
  {
    // Information.
    
    try
    {
      // Only the information part of the first application returned for 0L is copied; an empty
      // array or a null throws and is ignored, keeping the existing information.
      Application[] timelessApplication=Shared.model.getApplication(0L);
      this.application.information=timelessApplication[0].information;
    }
    catch (Exception ex)
    {
    }

    // Status.
    
    {
      String group=Shared.getMessage("Controller status");
      String message=Shared.getMessage("Running");
      // Status 1 under this group is reported while the loop works; the same group gets 3 when the
      // loop exits.
      Shared.controllerStatus.setStatus(1,group,message);
      Shared.logger.saveAnnotation(Shared.getMessage("Controller status"),Shared.getMessage("Running"));
    }
    
    // Runtime.
    
    long lastTimestamp=System.currentTimeMillis();
    
    while (!this.isInterrupted() && !exit)
    {
      // Every reader in this pass gets the same timestamp, so the memory, thread, runtime, system
      // and alarm data of one heartbeat share one time.
      lastTimestamp=System.currentTimeMillis();

      this.memoryMXBean(this.application,lastTimestamp);
      this.threadMXBean(this.application,lastTimestamp);
      this.runtimeMXBean(this.application,lastTimestamp);
      this.operatingSystemMXBean(this.application,lastTimestamp);
      // Alarms run last because they read status.thread, status.memory and status.system filled
      // just above; if one of them is still null, the rest of the alarm update is skipped by its
      // catch.
      this.updateAlarms(this.application,lastTimestamp);
      
      // Update in model.
      
      this.application.setLastTimestampStatusUpdate(lastTimestamp);
      // Both timestamps use the start of the pass, not the time after the readings.
      this.application.setLastTimestampUpdate(lastTimestamp);
      // Persisting on every heartbeat pushes the readings to the model even when no annotation
      // changes.
      this.updatePersistence(this.application);

      // Waiting.
      
      long timetowait=this.application.getDeviceInformation().hearbeat-(System.currentTimeMillis()-lastTimestamp);

      // The work time is subtracted from the heartbeat: a heartbeat of 5000 ms with 120 ms spent
      // gives a 4880 ms sleep, while work of 5000 ms or more starts the next pass at once.
      if (timetowait>0)
      {
        try
        {
          sleep(timetowait);
        }
        catch (Exception ex)
        {
          // Interrupting restores the flag cleared by the interrupted sleep, so the while
          // condition stops the loop.
          this.interrupt();
        }
      }
    }

    // Status.
    
    {
      String group=Shared.getMessage("Controller status");
      String message=Shared.getMessage("Interrupted");
      Shared.controllerStatus.setStatus(3,group,message);
      Shared.logger.saveAnnotation(Shared.getMessage("Controller status"),Shared.getMessage("Interrupted"));
    }
  }

  /**
  <p>Set an annotation concerning the operation.</p>
  @param status Value: Status of the operation.
  @param group String : Information, for example, related to a device.
  @param message String: Message.
  */  
  
  public void setStatus(int status,String group,String message)
  {
    this.setStatus(status,group,message,null);
  }

  /**
  <p>Set an annotation concerning the operation.</p>
  @param status Value: Status of the operation.
  @param group String : Information, for example, related to a device.
  @param message String: Message.
  @param exception Exception: Exception associated if any.
  */  
  
  public void setStatus(int status,String group,String message,Exception exception) 
  { 
    // The lock is taken before the status 5 check; the early return still runs the finally block,
    // so updateStatus recalculates and the lock is released.
    mutexAnnotations.lockWrite();
    
    try
    {
      // Status 5 is not recorded.

      if (status==5) return;
      
      // Update information.
      
      long timestamp=System.currentTimeMillis();
      
      // Only the first annotation whose group matches is updated in place, so each group keeps one
      // entry holding its latest status.
      for (Annotation annotation : application.getDeviceStatus().lannotation)
      {
        if (annotation.group.equals(group))
        {
          annotation.value=""+status;
          annotation.message=message;
          annotation.timestamp=timestamp;
          // Stack trace and exception message are cleared first, so an update without an exception
          // does not keep those of an earlier one.
          annotation.stackTrace="";
          annotation.exceptionMessage="";
          
          if (exception!=null)
          {
            StringWriter sw=new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            annotation.stackTrace=sw.toString();
            annotation.exceptionMessage=exception.getMessage();
          }
          
          // Updating an existing annotation returns without touching the application's status
          // update timestamp; only a new annotation below sets it.
          return;
        }
      }

      if (exception!=null)
      {
        // Two constructors are used so that an exception is passed only when one exists.
        Annotation annotation=new Annotation(timestamp,group,message,""+status,exception);
        
        application.getDeviceStatus().lannotation.add(annotation);
        application.setLastTimestampStatusUpdate(timestamp);          
      }
      else
      {
        Annotation annotation=new Annotation(timestamp,group,message,""+status);
        
        application.getDeviceStatus().lannotation.add(annotation);
        application.setLastTimestampStatusUpdate(timestamp);         
      }
    }
    catch (Exception ex)
    {
    }
    finally
    {
      // Runs after every call, including a status 5 return or a swallowed error, and always while
      // the annotation lock is still held.
      this.updateStatus();
      mutexAnnotations.releaseWrite();
    }      
  }

  /**
  <p>Remove an annotation the operation for a group.</p>
  @param group String : Information.
  */  
  
  public void removeStatus(String group)
  {
    // Status.

    this.setStatus(1,group,Shared.getMessage("Device no longer exists"));
    
    // Remove.
    
    mutexAnnotations.lockWrite();
    
    try
    {
      // Removal happens under the annotation lock. The earlier setStatus call to 1 has already
      // recalculated the overall status without the group's old level, so no recalculation follows
      // the removal.
      for (Annotation annotation : application.getDeviceStatus().lannotation)
      {
        if (annotation.group.equals(group))
        {
          application.getDeviceStatus().lannotation.remove(annotation);
        }
      }
    }
    catch (Exception ex)
    {
    } 
    finally
    {
      mutexAnnotations.releaseWrite();
    }    
  }   
  
  /**
  <p>Update the status and alarms.</p>
  */  
  
  private void updateStatus()
  {
    try
    {
      // Status.

      int applicationStatus=1;
      
      for (Annotation annotation : application.getDeviceStatus().lannotation)
      {
        // The overall status is the highest annotation value and never below 1: values "2" and "3"
        // give 3, and an empty list gives 1. A non-numeric value throws and leaves status and
        // alarms unchanged.
        applicationStatus=Math.max(applicationStatus,Integer.parseInt(annotation.value));
      }

      // Alarms.

      if (applicationStatus!=application.getStatus())
      {
        // Reset.
        
        application.alarms.clear();
        
        // Status.

        switch (applicationStatus)
        {
          // Status 1, and any value without a case, ends with no alarm set, while each case sets
          // exactly one. The clear above also drops the threshold alarms from updateAlarms until
          // the run loop sets them again on its next heartbeat.
          default:
            break;

          case 4:
            application.setAlarm("alarm_invalid",true);
            break;

          case 5:
            application.setAlarm("alarm_disabled",true);
            break;

          case 6:
            application.setAlarm("alarm_simulated",true);
            break;

          case 7:
            application.setAlarm("alarm_offline",true);
            break;

          case 3:
            application.setAlarm("alarm_abnormal",true);
            break;

          case 2:
            application.setAlarm("alarm_warning",true);
            break;
        }
        
        // Update in model.
      
        long timestamp=System.currentTimeMillis();
        application.setLastTimestampAlarmsUpdate(timestamp);
        application.setLastTimestampUpdate(timestamp);
        // Called while setStatus holds mutexAnnotations, so this persistence happens inside the
        // annotation lock.
        this.updatePersistence(this.application);
      }
    }
    catch (Exception ex)
    {
    }
  }
  
  /**
  Persistence in the model.
  */
  
  private void updatePersistence(Application application)
  {
    // Exceptions from the model are swallowed, and the finally block releases the lock on every
    // path.
    mutexPersistance.lockWrite();
     
    try
    {
      // Update data.
 
      Shared.model.updateApplication(application);
    }
    catch (Exception ex)
    {
    } 
    finally
    {
      mutexPersistance.releaseWrite();
    }     
  }

  /**
  Update the memory.
  */
  
  private void memoryMXBean(Application application,long timestamp)
  {
    try
    {
      // Memory information : update.
      
      MemoryMXBean memoryMXBean=ManagementFactory.getMemoryMXBean();
      ApplicationStatus status=application.getDeviceStatus();
      // Each status sub-object is created on first use and then overwritten in place on every
      // heartbeat.
      if (status.memory==null) status.memory=new ApplicationStatusMemory();

      // Load.

      status.memory.timestamp=timestamp;

      MemoryUsage heapMemoryUsage=memoryMXBean.getHeapMemoryUsage();
      MemoryUsage nonheapMemoryUsage=memoryMXBean.getNonHeapMemoryUsage();

      status.memory.heapMemoryUsage_init=heapMemoryUsage.getInit();
      status.memory.heapMemoryUsage_max=heapMemoryUsage.getMax();
      status.memory.heapMemoryUsage_used=heapMemoryUsage.getUsed();
      status.memory.heapMemoryUsage_committed=heapMemoryUsage.getCommitted();

      status.memory.nonheapMemoryUsage_init=nonheapMemoryUsage.getInit();
      status.memory.nonheapMemoryUsage_max=nonheapMemoryUsage.getMax();
      status.memory.nonheapMemoryUsage_used=nonheapMemoryUsage.getUsed();
      status.memory.nonheapMemoryUsage_committed=nonheapMemoryUsage.getCommitted();
    }
    catch (Exception ex)
    {
    }
  }

  /**
  Information about threads.
  */
  
  private void threadMXBean(Application application,long timestamp)
  {
    try
    {
      // Thread information : update.
      
      ThreadMXBean threadMXBean=ManagementFactory.getThreadMXBean();
      ApplicationStatus status=application.getDeviceStatus();
      if (status.thread==null) status.thread=new ApplicationStatusThread();

      // Load.

      status.thread.timestamp=timestamp;

      // The sums cover only the threads alive now, so the totals can fall when threads end.
      long[] threadsid=threadMXBean.getAllThreadIds();
      
      long threadCpuTime=0;
      long threadUserTime=0;
    
      for (long threadid: threadsid)
      {
        try
        {
          long currentThreadCpuTime=threadMXBean.getThreadCpuTime(threadid);
          long currentThreadUserTime=threadMXBean.getThreadUserTime(threadid);

          // Per the ThreadMXBean contract, -1 is returned for a dead thread or when CPU time
          // measurement is disabled, so only positive values count. For example, 200 ms, -1 and 50
          // ms give 250 ms, held in nanoseconds.
          if (currentThreadCpuTime>0) threadCpuTime+=currentThreadCpuTime;          
          if (currentThreadUserTime>0) threadUserTime+=currentThreadUserTime;
        }
        catch (Exception ex)
        {
        }
      }

      status.thread.threadCpuTime=threadCpuTime;
      status.thread.threadUserTime=threadUserTime;

      status.thread.totalStartedThreadCount=threadMXBean.getTotalStartedThreadCount();
      status.thread.threadCount=threadMXBean.getThreadCount();
      status.thread.peakThreadCount=threadMXBean.getPeakThreadCount();
      status.thread.daemonThreadCount=threadMXBean.getDaemonThreadCount();
    }
    catch (Exception ex)
    {
    } 
  }
  
  /**
  Information about the runtime.
  */
  
  private void runtimeMXBean(Application application,long timestamp)
  {
    try
    {
      // Runtime information : update.
      
      RuntimeMXBean runtimeMXBean=ManagementFactory.getRuntimeMXBean();
      ApplicationStatus status=application.getDeviceStatus();
      if (status.runtime==null) status.runtime=new ApplicationStatusRuntime();
      
      // Load.
      
      status.runtime.timestamp=timestamp;

      status.runtime.startTime=runtimeMXBean.getStartTime();
      status.runtime.upTime=runtimeMXBean.getUptime();
      
      // A property absent from the map leaves the matching field null.
      status.runtime.osName=runtimeMXBean.getSystemProperties().get("os.name");
      status.runtime.osVersion=runtimeMXBean.getSystemProperties().get("os.version");
      status.runtime.osArch=runtimeMXBean.getSystemProperties().get("os.arch");
      status.runtime.userTimeZone=runtimeMXBean.getSystemProperties().get("user.timezone");

      status.runtime.javaVmSpecificationVersion=runtimeMXBean.getSystemProperties().get("java.vm.specification.version");
      
      status.runtime.userCountry=runtimeMXBean.getSystemProperties().get("user.country");
      status.runtime.userLanguage=runtimeMXBean.getSystemProperties().get("user.language");

      status.runtime.userRuntimeVersion=runtimeMXBean.getSystemProperties().get("java.runtime.version");
      status.runtime.userClassVersion=runtimeMXBean.getSystemProperties().get("java.class.version");
    }
    catch (Exception ex)
    {
    } 
  }
    
  /**
  Information about the processor.
  */
  
  private void operatingSystemMXBean(Application application,long timestamp)
  {
    try
    {
      // Operating system information : update.
      
      OperatingSystemMXBean operatingSystemMXBean=(com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
      // If the bean is not the com.sun.management type, the cast above throws before status.system
      // is created, so it stays null and updateAlarms stops after its thread and memory alarms.
      ApplicationStatus status=application.getDeviceStatus();
      if (status.system==null) status.system=new ApplicationStatusOperatingSystem();
          
      // Load.
      
      status.system.timestamp=timestamp;
 
      status.system.committedVirtualMemorySize=operatingSystemMXBean.getCommittedVirtualMemorySize();
      status.system.freePhysicalMemorySize=operatingSystemMXBean.getFreePhysicalMemorySize();
      status.system.freeSwapSpaceSize=operatingSystemMXBean.getFreeSwapSpaceSize();

      // Per the bean contract, both CPU loads are fractions from 0.0 to 1.0, or negative when
      // unavailable, and are compared with the CPU thresholds as such.
      status.system.processCpuLoad=operatingSystemMXBean.getProcessCpuLoad();
      status.system.processCpuTime=operatingSystemMXBean.getProcessCpuTime();

      status.system.systemCpuLoad=operatingSystemMXBean.getSystemCpuLoad();

      status.system.totalPhysicalMemorySize=operatingSystemMXBean.getTotalPhysicalMemorySize();
      status.system.totalSwapSpaceSize=operatingSystemMXBean.getTotalSwapSpaceSize();

      status.system.systemLoadAverage=operatingSystemMXBean.getSystemLoadAverage();
      status.system.availableProcessors=operatingSystemMXBean.getAvailableProcessors();
      
      status.system.totalPhysicalMemorySize=operatingSystemMXBean.getTotalPhysicalMemorySize();
    }
    catch (Exception ex)
    {
    }
  }
  
  /**
  Define the alarms for the process.
  */
  
  private void updateAlarms(Application application,long timestamp)
  {
    try
    { 
      // Alarms.
      
      ApplicationInformation information=application.getDeviceInformation();
      ApplicationStatus status=application.getDeviceStatus();
      ApplicationAlarms alarms=application.getDeviceAlarms();
      
      // Each warning also requires the matching error field in alarms to read 0 when the warning
      // is evaluated, which is after the error call just above; memory and both CPU loads follow
      // the same pattern.
      application.setAlarm("alarm_threads_error",status.thread.threadCount>=information.threshold_threads_error,timestamp);
      application.setAlarm("alarm_threads_warning",status.thread.threadCount>=information.threshold_threads_warning && 
        alarms.alarm_threads_error==0,timestamp);

      // Heap and non-heap are added before dividing: 300 MB plus 100 MB used over 500 MB plus 300
      // MB committed gives 0.5, the value compared with the memory thresholds.
      float memoryCommited=status.memory.heapMemoryUsage_committed+status.memory.nonheapMemoryUsage_committed;
      float memoryused=status.memory.heapMemoryUsage_used+status.memory.nonheapMemoryUsage_used;
      float memoryLoad=0;

      // With nothing committed the load stays 0, so no division by zero occurs and neither memory
      // alarm is raised.
      if (memoryCommited>0)
      {
        memoryLoad=memoryused/memoryCommited;
      }
      
      application.setAlarm("alarm_memory_error",memoryLoad>=information.threshold_memory_error,timestamp);
      application.setAlarm("alarm_memory_warning",memoryLoad>=information.threshold_memory_warning && 
        alarms.alarm_memory_error==0,timestamp);

      application.setAlarm("alarm_processCpuLoad_error",status.system.processCpuLoad>=information.threshold_processCpuLoad_error,timestamp);
      application.setAlarm("alarm_processCpuLoad_warning",status.system.processCpuLoad>=information.threshold_processCpuLoad_warning && 
        alarms.alarm_processCpuLoad_error==0,timestamp);

      application.setAlarm("alarm_systemCpuLoad_error",status.system.systemCpuLoad>=information.threshold_systemCpuLoad_error,timestamp);
      application.setAlarm("alarm_systemCpuLoad_warning",status.system.systemCpuLoad>=information.threshold_systemCpuLoad_warning && 
        alarms.alarm_systemCpuLoad_error==0,timestamp);
    }
    catch (Exception ex)
    {
    }        
  }
}
