package art.servers.controller;

import art.library.model.devices.Device;
import art.servers.Shared;

import java.util.HashMap;

/**
<p>Class managing the selection of controllers running {@link #run()}.</p>
<p><code>This class inherits directly from {@link java.lang.Thread}.</code></p>

<br><p>Every 5 seconds the devices of the model are checked for determining if an active controller needs to be stopped or new ones need to be created.</p>

<br><p>The things to be checked are as follows:</p>
<ul>
<li>The presence of new {@link art.library.model.devices.Device} not controlled.</li>
<li>The disappearance of known {@link art.library.model.devices.Device}.</li>
<li>The modification of the information of known {@link art.library.model.devices.Device}.</li>
</ul>
<p>The metadata used for each instance of {@link art.library.model.devices.Device} is the timestamp of its last information update.</p>

<br><p>This element is managed by 2 functions:</p>
<ul>
<li>{@link #addController(Device)} : For the instance of {@link art.library.model.devices.Device} passed as argument, we create the controller.</li>
<li>{@link #removeController(ControllerDevice)} : The controller passed as argument is removed.</li>
</ul>

<br><p>This controller has one attribute apart from the inherited ones:</p>
<ul>
<li><b>timestamps</b> as <em>HashMap&lt;ControllerDevice,Long&gt;</em>: Timestamp of the last information update of the device of each controller.</li>
</ul>
*/

public class FactoryController extends Thread
{
  /**
   * Maps each controller to its device's information timestamp at the moment the controller was
   * created.
   */
  private HashMap<ControllerDevice,Long> timestamps=new HashMap<ControllerDevice,Long>();

  /**
   * Waits 10 s at start so other elements can boot, then checks the devices every 5 s, forever.
   */
  @Override
  public void run()
  {
    // To allow elements to boot.

    try { sleep(10000); } catch (Exception ex) { }
    
    // Control elements.
    
    while (true)
    {
      // Create new controller according to devices.
      
      try
      {
        for (Device device : Shared.model.getDevices())
        {
          if (!Shared.existsDeviceController(device))
          {
            ControllerDevice controller=this.addController(device);
            // In this class addController returns null, so the entry is stored under the null key.
            timestamps.put(controller,device.getLastTimestampInformationUpdate());
          }
        }          
      }
      catch (Exception ex)
      {
        // Creation errors are printed, as are removal errors below.
        ex.printStackTrace();
      }

      // Remove old controller according to devices and those impacted by change.
      
      try
      {
        for (Controller controller : Shared.lcontroller)
        {
          if (controller instanceof ControllerDevice)
          {
            // A controller is dropped when its device no longer exists or its information
            // timestamp changed. A missing timestamp entry throws and ends this removal pass.
            Device device=((ControllerDevice) controller).getDevice();

            if (!Shared.model.existsDevice(device.getIdentifier()))
            {
              this.removeController((ControllerDevice) controller);
            }
            else if (timestamps.get(controller).longValue()!=device.getLastTimestampInformationUpdate())
            {
              this.removeController((ControllerDevice) controller);
            }
          }
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }

      // Waiting.
      
      try { sleep(5000); } catch (Exception ex) { }
    }
  }

  public ControllerDevice addController(Device device)
  {
    // No controller is created by default.

    return null;
  }

  public void removeController(ControllerDevice controller)
  {
    try
    {
      // The timestamp entry is removed first, then the controller is closed and taken out of the
      // shared list.
      timestamps.remove(controller);
      
      controller.close();
      Shared.lcontroller.remove(controller);
        
      if (Shared.window!=null) 
      {
        Device device=controller.getDevice();
        // The tab is found by the translated name of the device.
        Shared.window.getArticPanel().removeTab(Shared.getMessage(device.information.name));
      }
    }
    catch (Exception ex)
    {
    }
  }
}
