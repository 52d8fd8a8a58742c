package eu.ixmero.devices;

/**
 * This enum contains information about when a state is updated which helps developers
 * handle updates from their StateListeners in different ways depending on why the
 * update was triggered.
 */
public enum StateUpdateMode {
	/**
	 * State is updated no matter the reason this occurs. Equivalent to simply not providing a
	 * StateUpdateMode parameter.
	 */
	ALWAYS,

	/**
	 * State is updated only because Value or Visibility has changed, and not because the state has
	 * simply been updated with the same value again, or with a stale value in any way.
	 */
	CHANGE,

	/**
	 * State is updated only because a new state has been sent from the controller, even if the state
	 * is exactly the same as previously, and the widget has already been updated.
	 */
	SAME_STATE,

	/**
	 * State is updated merely because meta info has changed on the device.
	 */
	META
}
