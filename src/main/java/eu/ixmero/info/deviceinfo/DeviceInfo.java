package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.info.BindingsInterface;
import eu.ixmero.info.ChangeType;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.register.DataType;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Contains info for smart devices.
 */
public abstract class DeviceInfo extends TopologyInfo implements BindingsInterface {

	private static final long serialVersionUID = 8451316219301783281L;
	
	// Binding info saved before making the device a setpoint, not serialised
	private transient BindingInfo originalReadBinding;
	private transient BindingInfo originalWriteBinding;
	
	protected String controllerId;
	
	private Boolean isReadonly;
	private static final boolean defaultIsReadonly = false;
	
	/**
	 * used for copying value (translating codes to readable texts or backwards)
	 */
	private Boolean translateValue;

	/**
	 * Determines if this device is automatable.
	 */
	private Boolean isAutomatable;
	private static final boolean defaultIsAutomatable = false;

	/**
	 * Binding change listener used to send change signals up to device.
	 */
	private transient BindingListener bindingListener;
	
	protected DeviceInfo(String name) {
		super(name);
	}

	/**
	 * After deserialization we have to initialize device from structural info. 
	 */
	@Override
	public void initialize() {
		super.initialize();
		List<BindingInfo> allBindings = getAllBindings();
		// A null list or a null entry means the subclass binding objects were never created, so
		// initializeBindings builds them.
		if (allBindings == null || allBindings.contains(null)) {
			initializeBindings();
		}
		// The listener is transient, so it is null after deserialization. Reusing it keeps one
		// listener per device.
		if (bindingListener == null) {
			bindingListener = new BindingListener();
		}
		// The list is fetched again because initializeBindings may have replaced the binding
		// objects. Null entries are skipped because the base initializeBindings creates nothing.
		for (BindingInfo b : getAllBindings()) {
			if (b != null) {
				b.ensureListeners();
				b.addListener(bindingListener);
			}
		}
	}

	
	/**
	 * Subclasses may override this to return more than getBindings, for example bindings of child
	 * devices.
	 */
	public List<BindingInfo> getAllBindings() {
		return getBindings();
	}
	
	/**
	 * If true then device translates read codes into labels using {@link StateInfo} and label texts are transferred
	 * on write attempts into codes using {@link StateInfo}.
	 * 
	 * @return translation usage state (if null then determined by class type).
	 */
	public boolean getTranslateValue() {
		// When unset, the default depends on the class: true only for StatesDeviceInfo and
		// StringDeviceInfo.
		if (translateValue == null) {
			return this instanceof StatesDeviceInfo || this instanceof StringDeviceInfo;
		} else {
			return translateValue;
		}
	}

	public void setTranslateValue(Boolean translateValue) {
		this.translateValue = translateValue;
		// Unlike the other setters, this notifies even when the value does not change.
		notifyChange();
	}
	
	/**
	 * @return null if device is not modbus capable.
	 */
	public abstract List<DataType> getSupportedModbusDataTypes();
	
	public abstract boolean isModbusCapable();
	
	
	@Override
	public String getControllerId() {
		return controllerId;
	}
	
	@Override
	public void setControllerId(String controllerId) {
		if (!ObjectUtils.equals(this.controllerId, controllerId)) {
			this.controllerId = controllerId;
			notifyChange(ChangeType.MAPPING);
		}
	}

	/**
	 * Checks if device may be only readable. 
	 * 
	 * @return read only state (false if not set)
	 */
	public boolean isCheckedReadonly() {
		if (isReadonly == null) {
			return defaultIsReadonly;
		} else {
			return isReadonly;
		}
	}

	public void setReadonly(boolean isReadonly) {
		// Once set, the field is never null again, so the default no longer applies. The first
		// call notifies even with false, since null differs from false.
		if (!ObjectUtils.equals(isReadonly, this.isReadonly)) {
			this.isReadonly = isReadonly;
			notifyChange();
		}
	}

	/**
	 * @return automatable state (false if not set)
	 */
	public boolean isAutomatable() {
		if (isAutomatable == null) {
			return defaultIsAutomatable;
		} else {
			return isAutomatable;
		}
	}

	public void setAutomatable(boolean isAutomatable) {
		if (!ObjectUtils.equals(isAutomatable, this.isAutomatable)) {
			this.isAutomatable = isAutomatable;
			notifyChange();
		}
	}
	
	/**
	 * Restores bindings saved before {@link #makeAsSetpoint(boolean)}.
	 */
	public void resetSetpoint() {
		// This does nothing unless makeAsSetpoint has saved copies first.
		if (getReadBinding() != null && originalReadBinding != null) {
			getReadBinding().copyFrom(originalReadBinding);
		}
		if (getWriteBinding() != null && originalWriteBinding != null) {
			getWriteBinding().copyFrom(originalWriteBinding);
		}
	}
	
	/**
	 * The originals are saved only on the first call, so repeated calls keep the pre-setpoint
	 * state. resetSetpoint then restores them, so switching styles starts from the originals
	 * rather than from an earlier copy.
	 */
	public void makeAsSetpoint(boolean read) {
		if (originalReadBinding == null && getReadBinding() != null) {
			originalReadBinding = getReadBinding().copy();
		}
		if (originalWriteBinding == null && getWriteBinding() != null) {
			originalWriteBinding = getWriteBinding().copy();
		}
		resetSetpoint();
		if (read) {
			if (getReadBinding() != null) {
				// WRITE_AS_READ style - write binding copied to read binding
				getReadBinding().copyFrom(getWriteBinding());
			}
		} else {
			if (getWriteBinding() != null) {
				// READ_AS_WRITE style - read binding copied to write binding
				getWriteBinding().copyFrom(getReadBinding());
			}
		}
	}
	
	/**
	 * Called from initialize when bindings are missing. By default it creates none.
	 */
	protected void initializeBindings() {
	}
	
	public abstract BindingInfo getReadBinding();
	public abstract BindingInfo getWriteBinding();

	/**
	 * listener for any of device's bindings
	 */
	private class BindingListener implements BindingInfo.BindingListener {
		@Override
		public void bindingInfoChanged(BindingInfo b) {
			// send MAPPING change up to device
			notifyChange(ChangeType.MAPPING);
		}
	}

	/* (non-Javadoc)
	 * @see eu.ixmero.info.TopologyInfo#hasWidgetStyle()
	 */
	@Override
	public boolean hasWidgetStyle() {
		return false;
	}

	/* (non-Javadoc)
	 * @see eu.ixmero.info.TopologyInfo#importFrom(eu.ixmero.info.TopologyInfo)
	 */
	@Override
	public void importFrom(TopologyInfo other) {
		super.importFrom(other);
		
		if (other instanceof DeviceInfo) {
			DeviceInfo otherInfo = (DeviceInfo) other;
			
			this.controllerId = otherInfo.controllerId;
			// Copies the controller id, readonly and automatable flags, but not translateValue. It
			// notifies once without checking for a change.
			this.isReadonly = otherInfo.isReadonly;
			this.isAutomatable = otherInfo.isAutomatable;
			
			notifyChange();
		}
	}

}
