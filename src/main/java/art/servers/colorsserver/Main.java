/*
 * Brings up the colors server in a fixed order. It marks the server enabled, reads the
 * configuration, and stamps each configured device with this server's listener addresses. It then
 * builds the shared model from those devices plus the application device and starts status,
 * listeners, database and transactions. The factory that gives the controllers their drivers is
 * started last. Optional parts are created only when their configuration section is present.
 */
package art.servers.colorsserver;

import art.library.interop.serialization.Serialization;
import art.library.model.Model;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceInformation;
import art.library.model.devices.application.Application;
import art.library.utils.log.Logger;
import art.servers.configuration.Configuration;
import art.servers.controller.ControllerDatabase;
import art.servers.controller.ControllerListener;
import art.servers.controller.ControllerListenerHttp;
import art.servers.controller.ControllerListenerHttps;
import art.servers.controller.ControllerStatus;
import art.servers.controller.ControllerTransactions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the colors server: java art.servers.colorsserver.Main [configuration file], by default
 * colorsserver.json in the working folder.
 */
public class Main
{
	public static void main(String[] args) throws Exception
	{
		art.servers.Shared.setServerEnabled(true);
		// The first argument is the configuration path; with no argument, colorsserver.json is
		// read from the working folder.
		Configuration configuration = (Configuration) Serialization.deserialize(Configuration.class, new File(args.length > 0 ? args[0] : "colorsserver.json"));
		art.servers.Shared.configuration = configuration;
		art.servers.Shared.logger = new Logger();

		Application application = new Application(configuration.application);
		for (Device device : configuration.ldevice)
		{
			// Records this server's listener addresses and service name, so a client can invoke the device it fetched.
			DeviceInformation information = device.getDeviceInformation();
			information.serverAddress = configuration.listener.address;
			information.serverPort = configuration.listener.port;
			information.serverAddressExternal = configuration.listener.addressExternal;
			information.serverPortExternal = configuration.listener.portExternal;
			information.serverServiceName = configuration.application.serverServiceName;
		}
		// A copy, so adding the application device leaves configuration.ldevice unchanged.
		List<Device> ldevice = new ArrayList<Device>(configuration.ldevice);
		ldevice.add(application);
		art.servers.Shared.model = new Model(ldevice);

		art.servers.Shared.controllerStatus = new ControllerStatus(application);
		art.servers.Shared.controllerStatus.start();
		// Copy-on-write, so controllers can be added while other threads iterate the list, as
		// getDeviceController does.
		art.servers.Shared.lcontroller = new CopyOnWriteArrayList<>();

		art.servers.Shared.controllerListener = new ControllerListener(configuration.listener);
		art.servers.Shared.controllerListener.setListenerImplementation(new art.servers.colorsserver.controller.ListenerImplementation());
		// The HTTP and HTTPS listener objects are not kept in Shared; only the main listener is.
		if (configuration.listenerHttp != null) new ControllerListenerHttp(configuration.listenerHttp);
		if (configuration.listenerHttps != null) new ControllerListenerHttps(configuration.listenerHttps);
		// An empty database setting is treated as if it were absent.
		if (configuration.database != null && !configuration.database.isEmpty()) new ControllerDatabase(configuration);
		if (configuration.transactions != null) art.servers.Shared.controllerTransactions = new ControllerTransactions(configuration.transactions);

		// Each M_Controller of the model gets its driver.
		new art.servers.colorsserver.controller.FactoryController().start();
	}
}
