/*
 * Holds one day of a schedule: six event slots, each backed by a mode enum device and a time
 * device bound to the controller, plus a sorted event list derived from them. Any update on a slot
 * device triggers rebuildEvents. That rebuild replaces the list only when all six slots are known
 * and none is reading or writing; while the day is refreshing it is skipped and pending is set
 * instead. commit writes the list back into the slot devices, clearing unused slots to ANY_TIME,
 * and applyDevices sends them. The known, dirty and refreshing flags tell the scheduler which days
 * must be re-sent.
 */
package eu.ixmero.devices.hardware.scheduler;

import eu.ixmero.devices.DeviceFactory;
import eu.ixmero.devices.DeviceStatus;
import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.StateUpdateRegistrator;
import eu.ixmero.devices.primitive.EnumDevice;
import eu.ixmero.devices.primitive.TimeDevice;
import eu.ixmero.generic.DayOfWeek;
import eu.ixmero.info.deviceinfo.EnumDeviceInfo;
import eu.ixmero.info.deviceinfo.EnumStateInfo;
import eu.ixmero.info.deviceinfo.SchedulerDeviceInfo;
import eu.ixmero.info.deviceinfo.TimeDeviceInfo;
import eu.ixmero.state.Status;
import eu.ixmero.state.TimeValue;
import eu.ixmero.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class SchedulerDay extends StateUpdateRegistrator {

	protected SchedulerDay() {
		super();
	}

	/**
	 * known means the last rebuild saw a known mode and time in every slot.
	 */
	protected boolean known = false;
	/**
	 * dirty is set by markDirty and by a rebuild that finds a slot reading or writing; only a
	 * rebuild clears it.
	 */
	protected boolean dirty = false;
	/**
	 * refreshing is set by setEvents and by a refused commit, and cleared by commit, applyDevices
	 * and a completed rebuild.
	 */
	protected boolean refreshing = false;
	protected boolean pending = false;

	protected int dayOfWeek;
	protected SchedulerDeviceInfo info;
	/**
	 * Mode the day starts in, used as the effective mode when there are no events; may be null.
	 */
	EnumStateInfo mode;
	/**
	 * Kept sorted; rebuildEvents replaces it, while setEvents edits it in place.
	 */
	List<ClimatixSchedulerEvent> events;
	/**
	 * Slot devices, indexed by event number; the time and mode device of one slot share an index.
	 */
	private List<TimeDevice> timeDevices;

	private List<EnumDevice<?>> modeDevices;

	public SchedulerDay(SchedulerDeviceInfo info, DayOfWeek day, EnumStateInfo mode) {
		super();
		this.info = info;
		this.dayOfWeek = day.toInt();
		this.mode = mode;

		// Template holding a copy of each configured mode; each slot gets its own copy with its
		// own bindings.
		EnumDeviceInfo modesEnumInfo = new EnumDeviceInfo(info.getName() + "-modesEnum");

		for (EnumStateInfo stateInfo : info.getModes()) {
			modesEnumInfo.addState(stateInfo.makeCopy());
		}

		modesEnumInfo.setOrderBased(this.info.isOrderBased());
		modesEnumInfo.setControllerId(info.getControllerId());
		modesEnumInfo.setPermissions(info.getPermissions());
		modesEnumInfo.setAutomaticStatesBinding(false);
		modesEnumInfo.getStatesBinding().copyFrom(info.getStatesBinding());

		events = new ArrayList<ClimatixSchedulerEvent>(6);

		timeDevices = new ArrayList<TimeDevice>(info.getDaysCount());
		modeDevices = new ArrayList<EnumDevice<?>>(info.getDaysCount());

		// Six slots per day; the same count is written directly into rebuildEvents, setEvents,
		// commit and applyDevices.
		for (int eventIdx = 0; eventIdx < 6; eventIdx++) {

			synchronized (SchedulerDay.this) {

				EnumDeviceInfo devInfo = ((EnumDeviceInfo) modesEnumInfo.makeCopy());

				devInfo.setName(info.getName() + " - " + day + " - event " + eventIdx + "- modesEnum");

				try {
					devInfo.getReadBinding().copyFrom(info.getModeBinding(day.toInt(), eventIdx));
					devInfo.getWriteBinding().copyFrom(info.getModeBinding(day.toInt(), eventIdx));
				} catch (Exception e) {
					// Any exception while copying a binding aborts construction of the whole day.
					throw new UnsupportedOperationException("No mode json binding in SchedulerInfo");
				}

				EnumDevice<?> modeDevice = new EnumDevice<Void>(devInfo);

				modeDevices.add(modeDevice);

				TimeDeviceInfo timeDevInfo = new TimeDeviceInfo(info.getName() + " - " + day + " - event " + eventIdx + "-time");
				timeDevInfo.setControllerId(info.getControllerId());
				timeDevInfo.setPermissions(info.getPermissions());

				try {
					timeDevInfo.getReadBinding().copyFrom(info.getTimeBinding(day.toInt(), eventIdx));
					timeDevInfo.getWriteBinding().copyFrom(info.getTimeBinding(day.toInt(), eventIdx));
				} catch (Exception e) {
					throw new UnsupportedOperationException("No time json binding in SchedulerInfo");
				}

				TimeDevice timeDev = (TimeDevice) DeviceFactory.create(timeDevInfo);

				timeDevices.add(timeDev);

				// Both devices of a slot share one listener, registered with ALWAYS rather than
				// CHANGE.
				modeDevice.addListener(true, StateUpdateMode.ALWAYS, listener);
				timeDev.addListener(true, StateUpdateMode.ALWAYS, listener);
			}
		}
	};

	/**
	 * Field initializers run before the constructor body, so listener is already set when the slot
	 * devices register it. Listeners of this day are notified outside the lock, after any rebuild.
	 */
	private StateListener listener = () -> {
		synchronized (SchedulerDay.this) {
			if (refreshing) {
				pending = true;
			} else {
				rebuildEvents();
			}
		}
		notifyListeners(StateUpdateMode.CHANGE);
	};

	public final EnumStateInfo getMode() {
		return mode;
	}

	/**
	 * Notifies only on a real change; ObjectUtils.equals treats two nulls as equal.
	 */
	public final void setMode(EnumStateInfo mode) {
		if (!ObjectUtils.equals(this.mode, mode)) {
			this.mode = mode;
			notifyListeners(StateUpdateMode.CHANGE);
		}
	}

	/**
	 * Separate listener set that receives only the refresh-flag notifications from setRefresh;
	 * listeners registered on the day itself never see them.
	 */
	private StateUpdateRegistrator registrator = new StateUpdateRegistrator();

	/**
	 * With two events, the one sorted last supplies the mode; with none, the day's own mode is
	 * returned.
	 */
	public final synchronized EnumStateInfo getEffectiveMode() {
		if (events.isEmpty()) {
			return mode;
		} else {
			return events.get(events.size() - 1).getState();
		}
	}

	public final boolean hasNoEvents() {
		return events.isEmpty();
	}

	/**
	 * Each slot falls into one case. Missing devices or an unknown value make the day unknown; a
	 * reading or writing device makes it dirty; a known ANY_TIME marks an unused slot; otherwise
	 * the slot adds one event. Example: five idle known slots and one still reading give known
	 * true and dirty true, so the old list is kept.
	 */
	public synchronized void rebuildEvents() {
		dirty = false;
		known = true;

		List<ClimatixSchedulerEvent> newList = new ArrayList<ClimatixSchedulerEvent>();

		for (int eventIdx = 0; eventIdx < 6; eventIdx++) {
			EnumDevice<?> modeDevice = null;
			if (eventIdx < modeDevices.size())
				modeDevice = modeDevices.get(eventIdx);

			TimeDevice timeDevice = null;
			if (eventIdx < timeDevices.size())
				timeDevice = timeDevices.get(eventIdx);

			if (modeDevice == null || timeDevice == null) {
				known = false;
			} else if (modeDevice.getStatus() == DeviceStatus.READING || timeDevice.getStatus() == DeviceStatus.READING || modeDevice.getStatus() == DeviceStatus.WRITING
					|| timeDevice.getStatus() == DeviceStatus.WRITING) {
				dirty = true;
			} else if (modeDevice.getEnumValue().getStatus() == Status.KNOWN && timeDevice.getTimeState().getStatus() == Status.KNOWN) {
				if (!timeDevice.getTimeState().isAnyTime()) {
					ClimatixSchedulerEvent event = new ClimatixSchedulerEvent(timeDevice.getTimeState().getValue(), modeDevice.getCurrentState());
					newList.add(event);
				}
			} else {
				known = false;
			}
		}

		// Only a complete, idle read replaces the list; it also ends refreshing and clears
		// pending.
		if (known && !dirty) {
			events = newList;

			Collections.sort(events);

			setRefresh(false, true);

			pending = false;
		}
	}

	/**
	 * Copies the given events into the existing list rather than keeping the caller's list; more
	 * than six returns false with nothing changed. Refreshing is set first, so later slot updates
	 * only set pending instead of replacing the edited list until refreshing is cleared.
	 */
	public final synchronized boolean setEvents(List<ClimatixSchedulerEvent> events) {
		if (events.size() > 6) {
			Log.warn("Can't set more than 6 events per day");
			return false;
		}

		setRefresh(true, true);

		this.events.clear();

		for (ClimatixSchedulerEvent event : events) {
			this.events.add(event);
		}

		Collections.sort(this.events);

		notifyListeners(StateUpdateMode.CHANGE);

		return true;
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	public final void setRefreshing(boolean refreshing) {
		setRefresh(refreshing, true);
	}

	/**
	 * The flag changes under the lock, but notification happens after the lock is released. A
	 * JsonSchedulerSlaveDay always notifies CHANGE; other days send SAME_STATE when the flag was
	 * already at the requested value.
	 */
	public final void setRefresh(boolean refreshing, boolean notify) {
		boolean notification = false;

		synchronized (this) {
			if (this.refreshing != refreshing) {
				this.refreshing = refreshing;

				notification = true;
			}
		}

		if (notify) {
			if (notification || this instanceof JsonSchedulerSlaveDay) {
				registrator.notifyListeners(StateUpdateMode.CHANGE);
			} else {
				registrator.notifyListeners(StateUpdateMode.SAME_STATE);
			}
		}
	}

	/**
	 * Sorted events fill slots from index 0, and the remaining slots get ANY_TIME, so three events
	 * leave slots 3 to 5 unused. An event with a null state leaves its slot untouched. The day is
	 * marked dirty first and stays dirty until a later rebuild reads the written values back.
	 */
	public boolean commit() {
		if (!this.known || this.dirty) {
			setRefresh(true, true);
			return false;
		}

		synchronized (this) {
			markDirty(true);

			for (int eventIdx = 0; eventIdx < 6; eventIdx++) {
				EnumDevice<?> modeDevice = (EnumDevice<?>) modeDevices.get(eventIdx);

				TimeDevice timeDevice = (TimeDevice) timeDevices.get(eventIdx);

				if (modeDevice == null || timeDevice == null) {
					Log.warn("Scheduler not initialized yet");
					return false;
				}

				if (eventIdx < events.size()) {
					ClimatixSchedulerEvent event = events.get(eventIdx);

					if (event.getState() != null) {
						modeDevice.setState(event.getState());
						timeDevice.setState(event.getTime());
					}
				} else {
					timeDevice.setState(TimeValue.ANY_TIME);
				}
			}

			setRefresh(false, true);
		}

		notifyListeners(StateUpdateMode.CHANGE);

		return true;
	}

	public final boolean applyDevices(boolean apply, boolean summarize) {
		// Clears refreshing and marks the day dirty before sending, so refreshDays treats it as
		// stale until a rebuild clears dirty.
		setRefresh(false, true);

		markDirty(true);

		synchronized (this) {
			for (int eventIdx = 0; eventIdx < 6; eventIdx++) {
				EnumDevice<?> modeDevice = null;
				TimeDevice timeDevice = null;

				if (modeDevices != null) {
					modeDevice = modeDevices.get(eventIdx);
				}

				if (timeDevices != null) {
					timeDevice = timeDevices.get(eventIdx);
				}

				if (modeDevice == null || timeDevice == null) {
					Log.warn("Scheduler not initialized yet");
					return false;
				}

				modeDevice.sendState(apply, summarize);
				timeDevice.sendState(apply, summarize);
			}

			return true;
		}
	}

	public final boolean isKnown() {
		return known;
	}

	/**
	 * Every device receives the status; the result is true if any of them changed.
	 */
	public boolean matchesStatus(Status state) {
		boolean changed = false;

		for (EnumDevice<?> dev : modeDevices)
			changed |= dev.setConnectionState(state);

		for (TimeDevice dev : timeDevices)
			changed |= dev.setConnectionState(state);

		return changed;
	}

	public final boolean isDirty() {
		return dirty;
	}

	/**
	 * Notifies only on the transition from clean to dirty.
	 */
	public final void markDirty(boolean update) {
		if (!dirty) {
			dirty = true;
			notifyListeners(StateUpdateMode.CHANGE);
		}
	}

	/**
	 * Returns a copy, so callers can sort or edit it without touching the day's list.
	 */
	public final synchronized List<ClimatixSchedulerEvent> getEvents() {
		return new ArrayList<ClimatixSchedulerEvent>(this.events);
	}
}
