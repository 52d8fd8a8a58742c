package eu.ixmero.devices;

/**
 * Defines the current status of a device.
 */
public enum DeviceStatus {
	/** The device is readable and writeable. */
	OK,

	/** The device can currently not be written to. */
	WRITING,

	/** The device can currently not be read. */
	READING;


}
