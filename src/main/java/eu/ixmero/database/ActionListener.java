package eu.ixmero.database;

import eu.ixmero.climatix.ClimatixJson;

/**
 * Listener interface used to notify about 
 * controller's events on linked data.
 */
public interface ActionListener {
	/**
	 * Started methods run before the request is submitted; completed ones run from the request
	 * callback.
	 */
	void onReadStarted();
	
	void onReadCompleted(ClimatixJson r);
	
	void onWriteStarted();
	
	void onWriteCompleted(String value, Object data, ClimatixJson r);

}
