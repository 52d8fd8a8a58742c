package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.register.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Represents a slave of a JSON scheduler master.
 */
public class JsonSchedulerSlaveDeviceInfo extends SchedulerDeviceInfo {

	private static final long serialVersionUID = -6279272840904953365L;

	private String masterUid;
	/**
	 * Null until set; the setter accepts null.
	 */
	private Integer position;

	public JsonSchedulerSlaveDeviceInfo(String name) {
		super(name);
		// The initial gui type matches getDefaultGuiType.
		setGuiType(GuiType.SCHEDULER_DEFAULT);
	}

	@Override
	public GuiType getDefaultGuiType() {
		return GuiType.SCHEDULER_DEFAULT;
	}

	@Override
	public List<BindingInfo> getBindings() {
		// The list is empty, so DeviceInfo.initialize never calls initializeBindings and attaches
		// no listeners.
		return Collections.unmodifiableList(new ArrayList<BindingInfo>());
	}

	@Override
	public BindingInfo getModeBinding(int day, int mode) {
		// scheduler does not contain binding for this
		return null;
	}

	@Override
	public BindingInfo getDefaultModeBinding() {
		// scheduler does not contain binding for this
		return null;
	}

	@Override
	public BindingInfo getActualModeBinding() {
		// scheduler does not contain binding for this
		return null;
	}

	@Override
	public BindingInfo getReadBinding() {
		// Not used for this type
		return null;
	}

	@Override
	public BindingInfo getWriteBinding() {
		// Not used for this type
		return null;
	}

	public String getMasterUid() {
		return masterUid;
	}

	/**
	 *
	 * @param masterUid - json master device uuid
	 */
	public void setMasterUID(String masterUid) {
		// Notifies only on an actual change. Null is accepted and compared like any value.
		if (!ObjectUtils.equals(this.masterUid, masterUid)) {
			this.masterUid = masterUid;

			notifyChange();
		}
	}

	public Integer getPosition() {
		return position;
	}

	/**
	 *
	 * @param position - position in a list
	 */
	public void setPosition(Integer position) {
		if (!ObjectUtils.equals(this.position, position)) {
			this.position = position;

			notifyChange();
		}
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
