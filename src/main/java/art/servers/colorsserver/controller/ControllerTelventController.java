package art.servers.colorsserver.controller;

import art.library.model.devices.colors.controller.M.M_Controller;

/**
 * Driver of the Telvent controllers: type 1 (RMY) and type 4 (CMY, on a CRC line). They are
 * polled as the Dynamic ones are.
 */
public class ControllerTelventController extends ControllerDynamicController {

	public ControllerTelventController(M_Controller controller, boolean hasCRC) {
		super(controller, hasCRC);
	}
}
