/*
 * Hidden scheduler master device owning eight day bindings plus synchronization-string, backup
 * synchronization-string and parameter bindings, all created in initializeBindings. getBindings
 * lists them in a fixed order: sync, sync backup, days 0 to 7, then parameters. The GUI type is
 * pinned to HIDDEN_NOT_REFRESHED and setGuiType ignores its argument. There is no read or write
 * binding, and the device is not Modbus capable.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.generic.DayOfWeek;
import eu.ixmero.register.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JsonSchedulerMasterDeviceInfo extends DeviceInfo {

	private static final long serialVersionUID = 4142527909077514764L;

	/**
	 * Sizes daysBindings and bounds the loops in both getBindings and initializeBindings, so the
	 * two always cover indexes 0 to 7.
	 */
	public static final int NUM_DAYS_WITH_EXCEPTION = 8;
	public static final int NUM_SCHEDULERS = 100;

	private BindingInfo daysBindings[];
	private BindingInfo syncStringBinding;
	private BindingInfo syncStringBckBinding;
	private BindingInfo paramsBinding;

	public JsonSchedulerMasterDeviceInfo(String name) {
		super(name);
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public List<GuiType> getSupportedGuiTypes() {
		return Collections.singletonList(GuiType.HIDDEN_NOT_REFRESHED);
	}

	@Override
	public GuiType getDefaultGuiType() {
		return GuiType.HIDDEN_NOT_REFRESHED;
	}

	@Override
	public GuiType getGuiType() {
		return GuiType.HIDDEN_NOT_REFRESHED;
	}

	@Override
	public void setGuiType(GuiType guiType) {
		// cannot be changed
	}

	@Override
	public List<BindingInfo> getBindings() {
		List<BindingInfo> result = new ArrayList<BindingInfo>();
		result.add(syncStringBinding);
		result.add(syncStringBckBinding);

		for (int i = 0; i < NUM_DAYS_WITH_EXCEPTION; ++i) {
			result.add(getDayBinding(i));
		}
		result.add(paramsBinding);

		// Wrapped as unmodifiable so callers cannot change the binding set. Until
		// initializeBindings has run, every day slot is null, because getDayBinding returns null
		// while daysBindings is missing.
		return Collections.unmodifiableList(result);
	}

	public BindingInfo getDayBinding(int day) {
		if (daysBindings == null) {
			return null;
		}
		// An index outside 0 to 7, such as -1 or 8, makes the array access throw, and the catch
		// turns that into null.
		try {
			return daysBindings[day];
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public BindingInfo getReadBinding() {
		return null;
	}

	@Override
	public BindingInfo getWriteBinding() {
		return null;
	}

	public BindingInfo getBindingForDay(DayOfWeek day) {
		if (daysBindings == null || day == null || day.toInt() >= daysBindings.length) {
			return null;
		}
		return daysBindings[day.toInt()];
	}

	public BindingInfo getSyncStringBinding() {
		return syncStringBinding;
	}

	public BindingInfo getSyncStringBckBinding() {
		return syncStringBckBinding;
	}

	public BindingInfo getParamsBinding() {
		return paramsBinding;
	}

	@Override
	protected void initializeBindings() {
		super.initializeBindings();

		daysBindings = new BindingInfo[NUM_DAYS_WITH_EXCEPTION];
		for (int i = 0; i < NUM_DAYS_WITH_EXCEPTION; i++) {
			// Each label is the day name lower-cased, capitalized by WordUtils (which splits on
			// whitespace when the delimiters are null), with " Universal" appended; for example, a
			// name MONDAY becomes "Monday Universal".
			daysBindings[i] = new BindingInfo(org.apache.commons.lang3.text.WordUtils.capitalize(DayOfWeek.fromInt(i).toString().toLowerCase(),
					null) + " Universal", false);
		}

		syncStringBinding = new BindingInfo("Synchronization String", false);
		syncStringBckBinding = new BindingInfo("Synchronization String BCK", false);
		paramsBinding = new BindingInfo("Parameters", false);
	}

	@Override
	public List<DataType> getSupportedModbusDataTypes() {
		return null;
	}

	@Override
	public boolean isModbusCapable() {
		return false;
	}
}
