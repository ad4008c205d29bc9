/*
 * Builds and registers the running controller for a colors-server device. addController first
 * drops any existing entry with the same identifier from Shared.lcontroller. It then picks a
 * controller class from the device's information type, adds the new controller to that shared list
 * and starts it.
 */
package art.servers.colorsserver.controller;

import art.library.model.devices.Device;
import art.library.model.devices.colors.controller.M.M_Controller;
import art.servers.Shared;
import art.servers.controller.ControllerDevice;

public class FactoryController extends art.servers.controller.FactoryController{
    @Override
    public ControllerDevice addController(Device device){
        ControllerDevice controller = null;
        try{
            // A device that is not an M_Controller fails this cast; the outer catch swallows the
            // exception and the method returns null.
            M_Controller m_controller = (M_Controller)device;
                //REMOVE CURRENT CONTROLLER
            try{
                // Lookup is by identifier. If the found controller is not a ControllerController,
                // the cast throws and the inner catch skips the removal, so creating the new
                // controller still goes ahead.
                ControllerController controllerController = (ControllerController)Shared.getDeviceController(device.getIdentifier());
                if (controllerController != null){
                    System.out.println(m_controller.getIdentifier() + " - REMOVE CURRENT CONTROLLER");
                    Shared.lcontroller.remove(controllerController);
                }
            }catch (Exception ex){}
            //Creating new controller
            if (m_controller.getDeviceInformation().type == 0){
                controller = new ControllerDynamicController(m_controller, false);
                // The new controller joins the shared list before start() is called, so it is
                // already listed when its thread begins running.
                Shared.lcontroller.add(controller);
                controller.start();
                System.out.println("ADD: " + m_controller.getIdentifier() + " - DYNAMIC");
            }else if (m_controller.getDeviceInformation().type == 1){
                controller = new ControllerTelventController(m_controller, false);
                Shared.lcontroller.add(controller);
                controller.start();
                System.out.println("ADD: " + m_controller.getIdentifier() + " - RMY");
            }else if (m_controller.getDeviceInformation().type == 2){
                controller = new ControllerRtacController(m_controller, true);
                Shared.lcontroller.add(controller);
                controller.start();
                System.out.println("ADD: " + m_controller.getIdentifier() + " - RTAC");
            }else if (m_controller.getDeviceInformation().type == 4){
                controller = new ControllerTelventController(m_controller, true);
                Shared.lcontroller.add(controller);
                controller.start();
                System.out.println("ADD: " + m_controller.getIdentifier() + " - CMY");
            }
        }catch (Exception ex){}
        return controller;
    }
    
    @Override
    public void removeController(ControllerDevice controller){
    }
}
