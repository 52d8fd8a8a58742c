package eu.ixmero.controller;

public enum PollSpeed {
	
	/**
	 * Arguments are in constructor order. Each step from SLOW to FAST shortens every value, e.g.
	 * poller delay 30000 -> 3000 -> 1000.
	 */
	SLOW(30000,600000,3600000,60000),
	NORMAL(3000,60000,600000,20000),
	FAST(1000,30000,300000,10000);
	
	/**
	 * @param pollerSleepDelay for controller poller
	 * @param inactiveMaxAge for gui devices
	 * @param schedulerMaxAge for scheduler devices
	 * @param alarmsMaxAge for alarms
	 */
	private PollSpeed(int pollerSleepDelay, int inactiveMaxAge, int schedulerMaxAge, int alarmsMaxAge) {
		this.pollerSleepDelay = pollerSleepDelay;
		this.inactiveMaxAge = inactiveMaxAge;
		this.schedulerMaxAge = schedulerMaxAge;
		this.alarmsMaxAge = alarmsMaxAge;
	}

	//Helper for fast array acess, do not modify
	public final static PollSpeed[] values = values();
		
	private int pollerSleepDelay;
	private int inactiveMaxAge;
	private int schedulerMaxAge;
	private int alarmsMaxAge;

	/**
	 * @return the poller sleep delay
	 */
	public final int getPollInterval() {
		return pollerSleepDelay;
	}

	/**
	 * @return the inactive devices age
	 */
	public final int getInactiveInterval() {
		return inactiveMaxAge;
	}

	/**
	 * @return the scheduler devices age
	 */
	public final int getSchedulerInterval() {
		return schedulerMaxAge;
	}

	/**
	 * @return the alarms age
	 */
	public final int getAlarmInterval() {
		return alarmsMaxAge;
	}
}
