package eu.ixmero.devices;

/**
 * Defines an abstract listener that is notified when the device state changes.
 */
public interface StateListener {
	/** Called when the state of the device changes. */
	void stateUpdated();

	/**
	 * Called when the state of the device changes.
	 *
	 * @param updateMode indicates why this state update was triggered.
	 */
	default void stateUpdated(StateUpdateMode updateMode) {
		// Ignores the mode, so implementing only the no-argument method receives every mode.
		stateUpdated();
	}
}
