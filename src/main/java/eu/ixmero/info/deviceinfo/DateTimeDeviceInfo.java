/*
 * Describes a read-only device with a single binding named "Read", created in initializeBindings
 * and returned both by getReadBinding and as the only element of getBindings, with no write
 * binding. The constructor sets the read-only flag, and isCheckedReadonly returns true whatever
 * that flag holds.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.register.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Info about device based on binding info list.
 * Only read mode is available.
 */
public class DateTimeDeviceInfo extends DeviceInfo {

	private static final long serialVersionUID = -532416278274874259L;
	
	private BindingInfo readBinding;

	public DateTimeDeviceInfo(String name) {
		super(name);
		setReadonly(true);
	}
	
	@Override
	public boolean isCheckedReadonly() {
		return true;
	}

	@Override
	public List<GuiType> getSupportedGuiTypes() {
		return Arrays.asList(GuiType.HIDDEN_REFRESHED, GuiType.HIDDEN_NOT_REFRESHED);
	}

	@Override
	public List<BindingInfo> getBindings() {
		// A new list is built on each call, so callers may change it freely. Before
		// initializeBindings runs, it holds one null element, and DeviceInfo.initialize detects
		// that through contains(null) and creates the binding.
		List<BindingInfo> bindings = new ArrayList<BindingInfo>();
		bindings.add(readBinding);
		return bindings;
	}

	@Override
	public BindingInfo getReadBinding() {
		return readBinding;
	}

	@Override
	public BindingInfo getWriteBinding() {
		// No write binding available for this device
		return null;
	}

	@Override
	protected void initializeBindings() {
		readBinding = new BindingInfo("Read", true);
	}

	@Override
	public List<DataType> getSupportedModbusDataTypes() {
		return Arrays.asList(DataType.IEEE_FLOAT, DataType.SIGNED_LONG, DataType.SIGNED_WORD,
				DataType.UNSIGNED_LONG, DataType.UNSIGNED_WORD, DataType.BIT,
				DataType.STRING_20, DataType.STRING_40);
	}

	@Override
	public boolean isModbusCapable() {
		return true;
	}

}
