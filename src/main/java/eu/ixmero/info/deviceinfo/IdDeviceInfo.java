/*
 * Read-only device holding three bindings (object type, object id and member id), created together
 * in initializeBindings and returned by getBindings in that fixed order. It has neither a read nor
 * a write binding, so makeAsSetpoint and resetSetpoint in DeviceInfo copy nothing for it. The
 * constructor sets the read-only flag, and isCheckedReadonly returns true regardless.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.register.DataType;

import java.util.Arrays;
import java.util.List;

/**
 * Info about device based on binding info list. Only read mode is available.
 *
 */
public class IdDeviceInfo extends DeviceInfo {

	private static final long serialVersionUID = -532416278274874259L;

	private BindingInfo objectTypeBinding;
	private BindingInfo objectIdBinding;
	private BindingInfo memberIdBinding;

	public IdDeviceInfo(String name) {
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
		// Arrays.asList gives a fixed-size list, so callers cannot add or remove entries. Before
		// initializeBindings it holds three nulls, which makes DeviceInfo.initialize create the
		// bindings.
		return Arrays.asList(objectTypeBinding, objectIdBinding, memberIdBinding);
	}

	@Override
	public BindingInfo getReadBinding() {
		return null;
	}

	@Override
	public BindingInfo getWriteBinding() {
		return null;
	}

	@Override
	protected void initializeBindings() {
		objectTypeBinding = new BindingInfo("Object type", true);
		objectIdBinding = new BindingInfo("Object id", true);
		memberIdBinding = new BindingInfo("Member id", true);
	}

	@Override
	public List<DataType> getSupportedModbusDataTypes() {
		return Arrays.asList(DataType.IEEE_FLOAT, DataType.SIGNED_LONG, DataType.SIGNED_WORD,
				DataType.UNSIGNED_LONG, DataType.UNSIGNED_WORD, DataType.BIT, DataType.STRING_20,
				DataType.STRING_40);
	}

	@Override
	public boolean isModbusCapable() {
		return true;
	}

	public BindingInfo getObjectTypeBinding() {
		return objectTypeBinding;
	}

	public BindingInfo getObjectIdBinding() {
		return objectIdBinding;
	}

	public BindingInfo getMemberIdBinding() {
		return memberIdBinding;
	}

}
