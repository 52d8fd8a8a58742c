/*
 * Models a weekly schedule as a device with no value of its own. It is built from one SchedulerDay
 * per configured day, plus an optional read-only enum device that mirrors the default mode. Each
 * day's change listener carries that day's final mode into the next day, unless days start with
 * the default mode, and then reports the scheduler as KNOWN only when every day is known.
 * sendState and refreshDays fan out to the days and the default-mode device under the scheduler's
 * own lock; commitAll does the same without it.
 */
package eu.ixmero.devices.hardware.scheduler;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.controller.climatix.DelegatingController;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.devices.primitive.EnumDevice;
import eu.ixmero.generic.DayOfWeek;
import eu.ixmero.info.deviceinfo.EnumDeviceInfo;
import eu.ixmero.info.deviceinfo.EnumStateInfo;
import eu.ixmero.info.deviceinfo.JsonSchedulerSlaveDeviceInfo;
import eu.ixmero.info.deviceinfo.SchedulerDeviceInfo;
import eu.ixmero.state.EmptyValue;
import eu.ixmero.state.Status;
import eu.ixmero.state.Value;

import java.util.ArrayList;
import java.util.List;

public class Scheduler extends Device<Void> {

	public static class SerializableMode {
		public String label;
		public String color;
	}

	/**
	 * Snapshot shape of the whole schedule: one Day per day, each event holding a time and an int
	 * mode.
	 */
	public static class SerializableState {
		public boolean exceptionDay;
		public boolean dayStartsWithDefaultMode;
		public String defaultColor;

		public static class Event {
			public long time;
			public int mode;
		}

		public static class Day {
			public boolean known;
			public boolean refreshing;
			public boolean dirty;
			public int currentDefaultMode;
			public List<Event> events;
		}

		public List<Day> days;
	}

	/**
	 * One entry per configured day, indexed by day number; stays null for slave configurations.
	 */
	protected List<SchedulerDay> days;
	/**
	 * Mode handed to days that start from the default; it starts as the first configured mode, or
	 * null if none are configured.
	 */
	protected EnumStateInfo currentMode;
	/**
	 * Created only when the default-mode binding has a non-empty JSON id, so every use checks for
	 * null.
	 */
	protected EnumDevice<Void> defaultModeDevice;
	protected int daysCount;

	@SuppressWarnings("unchecked")
	public Scheduler(SchedulerDeviceInfo deviceInfo) {
		super(deviceInfo);

		// The scheduler's own value is empty; the schedule content lives in the days.
		this.state = new EmptyValue();

		SchedulerDeviceInfo schedInfo = (SchedulerDeviceInfo) getDeviceInfo();

		if (schedInfo.getModes() != null && !schedInfo.getModes().isEmpty())
			this.currentMode = schedInfo.getModes().get(0);

		// Returning here leaves days, daysCount and defaultModeDevice unset.
		if (deviceInfo instanceof JsonSchedulerSlaveDeviceInfo) {
			// Slave schedulers don't construct their days here
			return;
		}

		// Order-based is switched on before the default-mode device and the days copy the flag
		// from the info.
		if (this.getController() instanceof DelegatingController
				&& ((DelegatingController) this.getController()).getInfo().isDemoMode()) {
			deviceInfo.setOrderBased(true);
		}

		BindingInfo defModeBinding = deviceInfo.getDefaultModeBinding();
		if (defModeBinding != null && defModeBinding.getJsonId() != null && !defModeBinding.getJsonId().isEmpty()) {
			// Read-only mirror of the controller's default mode, with a copy of every configured
			// mode as its states.
			EnumDeviceInfo defaultModeInfo = new EnumDeviceInfo(deviceInfo.getName() + " Default Mode Device");
			defaultModeInfo.setControllerId(schedInfo.getControllerId());
			defaultModeInfo.setReadonly(true);
			defaultModeInfo.setOrderBased(deviceInfo.isOrderBased());
			defaultModeInfo.getReadBinding().copyFrom(defModeBinding);
			for (EnumStateInfo stateInfo : schedInfo.getModes()) {
				defaultModeInfo.addState(stateInfo.makeCopy());
			}
			this.defaultModeDevice = new EnumDevice<Void>(defaultModeInfo);

			// The listener is registered before days is created, which is why it checks days for
			// null before pushing the new current mode into each day.
			this.defaultModeDevice.addListener(true, StateUpdateMode.CHANGE, () -> {
				SchedulerDeviceInfo mySchedInfo = (SchedulerDeviceInfo) getDeviceInfo();
				if ((mySchedInfo).dayStartsWithDefaultMode()) {
					this.currentMode = defaultModeDevice.getCurrentState();
					if (days != null)
						for (SchedulerDay day : days) {
							day.setMode(this.currentMode);
						}
				}
			});
		}

		daysCount = schedInfo.getDaysCount();
		days = new ArrayList<SchedulerDay>(daysCount);

		for (int i = 0; i < daysCount; i++) {
			// Days start with no mode; a mode arrives later from the default-mode listener or from
			// the previous day's listener.
			SchedulerDay day = new SchedulerDay(deviceInfo, DayOfWeek.fromInt(i), null);
			days.add(day);

			final int dayIndex = i;

			day.addListener(true, StateUpdateMode.CHANGE, () -> {
				if (!((SchedulerDeviceInfo) getDeviceInfo()).dayStartsWithDefaultMode()) {
					// Example: a change on day index 2 updates the day that DayOfWeek.getNextDay
					// gives for index 2. getDay returns null when that index is past the
					// configured count, and then nothing is propagated.
					SchedulerDay nextDay = this.getDay(DayOfWeek.getNextDay(DayOfWeek.fromInt(dayIndex)).toInt());
					SchedulerDay thisDay = this.getDay(dayIndex);
					if (nextDay != null && thisDay != null) {
						if (thisDay.hasNoEvents() && this.allDaysEmpty()) {
							// When every day is empty, the next day falls
							// back to the current mode
							nextDay.setMode(this.currentMode);
						} else {
							// Otherwise the next day starts in the mode this day ends in: the mode
							// of its last event, or its own mode when it has no events.
							nextDay.setMode(thisDay.getEffectiveMode());
						}
					}
				}

				// A single unknown day makes the whole scheduler UNKNOWN.
				boolean all = true;

				for (SchedulerDay sDay : days) {
					if (!sDay.isKnown()) {
						all = false;
						break;
					}
				}

				this.reportConnectionState(all ? Status.KNOWN : Status.UNKNOWN);
				this.scheduleNotify(StateUpdateMode.CHANGE);
			});
		}
	}

	@Override
	public final Value<Void> getState() {
		return super.getState();
	}

	@Override
	public void sendState(boolean apply, boolean summarize) {
		// Sends the default-mode device and all slot devices of every day; apply and summarize are
		// passed through unchanged.
		touch();
		synchronized (this) {
			if (this.defaultModeDevice != null) {
				this.defaultModeDevice.sendState(apply, summarize);
			}
			for (SchedulerDay day : days) {
				day.applyDevices(apply, summarize);
			}
		}
	}

	public void refresh() {
		refreshDays(false);
	}

	/**
	 * Re-sends only stale parts: the default-mode device when its value is unknown, and each day
	 * that is unknown or dirty. includeMode is used as the apply flag.
	 */
	public final void refreshDays(boolean includeMode) {
		touch();
		synchronized (this) {
			if (this.defaultModeDevice != null) {
				if (!this.defaultModeDevice.getEnumValue().isKnown()) {
					this.defaultModeDevice.sendState(includeMode, false);
				}
			}
			for (SchedulerDay day : days) {
				if (!day.isKnown() || day.isDirty()) {
					day.applyDevices(includeMode, false);
				}
			}
		}
	}

	public final boolean allDaysEmpty() {
		synchronized (this) {
			for (SchedulerDay day : this.days) {
				if (!day.hasNoEvents()) {
					return false;
				}
			}
			return true;
		}
	}

	public final boolean anyDayRefreshing() {
		synchronized (this) {
			for (SchedulerDay day : this.days) {
				if (day.isRefreshing()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A day that is unknown or dirty refuses to commit and flags itself refreshing; that result is
	 * ignored here, and the default-mode device is still sent with apply set.
	 */
	public void commitAll() {
		for (SchedulerDay day : days) {
			day.commit();
		}
		if (this.defaultModeDevice != null) {
			this.defaultModeDevice.sendState(true, false);
		}
	}

	public final EnumStateInfo getCurrentMode() {
		return currentMode;
	}

	/**
	 * Indices at or past the day count return null; a negative index reaches List.get and throws.
	 */
	public final SchedulerDay getDay(int day) {
		if (day < days.size())
			return days.get(day);
		return null;
	}

	@Override
	public final boolean setConnectionState(Status state) {
		boolean changed = false;

		for (SchedulerDay day : days) {
			changed |= day.matchesStatus(state);
		}

		if (this.defaultModeDevice != null)
			changed |= this.defaultModeDevice.setConnectionState(state);

		return changed;
	}

	@Override
	public String formatState(Value<?> value) {
		return null;
	}

	@Override
	public final String getTooltip() {
		return getDeviceInfo().getColor();
	}

	@Override
	public final String getSubtitle() {
		return getDeviceInfo().getIcon();
	}

	public final String getTitle(Object context) {
		return null;
	}
}
