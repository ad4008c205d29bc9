/*
 * Wraps a vehicle as a Device whose information, status and alarms are the Vehicle* types, each
 * read back through a cast in the typed getters. The identifier comes from the information's ISSI,
 * and the map position comes from the status position. updateDevice merges a freshly received
 * vehicle part by part and stamps only the parts that changed. The accept methods hand the vehicle
 * to a Visitor.
 */
package art.library.model.devices.vehicle;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceCommands;
import art.library.model.devices.DeviceInformationCoordinates;
import art.library.model.devices.Visitable;
import art.library.model.devices.Visitor;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.geom.Point2D;

public class Vehicle extends Device implements Visitable {

	public Vehicle () {
		super ();
		graphics = new VehicleGraphics(this);
	}
	
	/**
	 * Builds a vehicle from scratch; the identifier goes through VehicleInformation.setIdentifier,
	 * which also fills ISSI, so getIdentifier returns it at once.
	 */
	public Vehicle ( String identifier ) {
		
		information = new VehicleInformation();
		status = new VehicleStatus();
		alarms = new VehicleAlarms();
		
		information.setIdentifier(identifier);
		
		graphics = new VehicleGraphics(this);
		
		// One shared timestamp makes all four last-update times start equal, including
		// configuration, which updateDevice never stamps.
		long timestamp = System.currentTimeMillis();
		
		this.setLastTimestampInformationUpdate(timestamp);
		this.setLastTimestampStatusUpdate(timestamp);
		this.setLastTimestampConfigurationUpdate(timestamp);
		this.setLastTimestampAlarmsUpdate(timestamp);

	}

	@JsonIgnore
	@Override
	public String getIdentifier() {
		return this.getDeviceInformation().ISSI;
	}

	@JsonIgnore
	@Override
	public VehicleInformation getDeviceInformation() {
		return (VehicleInformation)this.information;
	}

	@JsonIgnore
	@Override
	public VehicleStatus getDeviceStatus() {
		return (VehicleStatus)this.status;
	}

	@JsonIgnore
	@Override
	public VehicleAlarms getDeviceAlarms() {
		return (VehicleAlarms)this.alarms;
	}

	/**
	 * Packs position and offset into one coordinates object with the given zoom; a missing
	 * position becomes longitude and latitude 0.
	 */
	@JsonIgnore
	@Override
	public DeviceInformationCoordinates getLocationCoordinates( int zoom ) {
		DeviceInformationCoordinates coordinates = new DeviceInformationCoordinates();
		Point2D.Double P1 = getLocationCoordinates();
		Point2D.Double P2 = getLocationOffsetCoordinates();
		coordinates.longitude = P1.getX();
		coordinates.latitude = P1.getY();
		coordinates.longitudeOffset = P2.getX();
		coordinates.latitudeOffset = P2.getY();
		coordinates.zoom = zoom;
		return coordinates;
	}

	@JsonIgnore
	@Override
	public Point2D.Double getLocationCoordinates() {
		// A null status or position, or a status of another type, throws inside the try and yields
		// (0, 0) instead of an exception.
		try {
			return new Point2D.Double( this.getDeviceStatus().position.longitude, this.getDeviceStatus().position.latitude );
		} catch (Exception exception) {
			return new Point2D.Double( 0, 0 );
		}
	}
	
	@JsonIgnore
	public Point2D.Double getLocationCoordinatesOffset() {
		return new Point2D.Double( 0, 0 );
	}

	@JsonIgnore
	@Override
	public int getServerityAlarm() {
		return this.getDeviceAlarms().getServerityAlarm();
	}


	/**
	 * All three casts run before any comparison, so a device of another kind fails with
	 * ClassCastException before anything changes. Each differing part, judged by
	 * Serialization.equals, is adopted by reference rather than copied and gets the same
	 * timestamp; the result is true if at least one part differed.
	 */
	@JsonIgnore
	@Override
	public boolean updateDevice( Device device ) throws Exception {
		boolean result = false;
		VehicleInformation information = (VehicleInformation)device.getDeviceInformation();
		VehicleStatus status = (VehicleStatus)device.getDeviceStatus();
		VehicleAlarms alarms = (VehicleAlarms)device.getDeviceAlarms();
		long timestamp = System.currentTimeMillis();
		if ( !Serialization.equals( this.information, information) ) {
			this.information = information;
			this.setLastTimestampInformationUpdate(timestamp);
			result = true;
		}
		if ( !Serialization.equals( this.status, status) ) {
			this.status = status;
			this.setLastTimestampStatusUpdate(timestamp);
			result = true;
		}
		if ( !Serialization.equals( this.alarms, alarms) ) {
			this.alarms = alarms;
			this.setLastTimestampAlarmsUpdate(timestamp);
			result = true;
		}
		return result;
	}

	/**
	 * Shows the mnemonic whenever information is set, even if the mnemonic is null; a failed cast
	 * falls back to the superclass text.
	 */
	@JsonIgnore
	@Override
	public String toString() {
		try {
			if ( this.information != null ) {
				return this.getDeviceInformation().mnemonic;
			}
		} catch (Exception exception) {
		}
		return super.toString();
	}
	
	@Override
	public void accept(Visitor visitor) {
		visitor.visit( this );
	}

	@JsonIgnore
	@Override
	public void accept(Visitor visitor, DeviceCommands commands ) {
		visitor.visit( this, commands );
	}

	@Override
	public DeviceCommands getDeviceCommandsEmpty() {
		System.out.println( "Vehicle getDeviceCommandsEmpty not implemented" );
		return null;
	}
}
