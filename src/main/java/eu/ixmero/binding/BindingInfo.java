package eu.ixmero.binding;

import eu.ixmero.register.DataType;
import eu.ixmero.register.RegisterType;
import eu.ixmero.info.controllerinfo.ControllerType;
import eu.ixmero.utils.DurationFormatter;
import eu.ixmero.utils.JsonIds;
import eu.ixmero.utils.Log;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds id/type info of a binding.
 * Supports copying and adding of listeners.
 */
public final class BindingInfo implements Serializable {
	private static final long serialVersionUID = -743693851785606000L;
	
	private String label;
	private Boolean isReadonly;
	private Integer objectType;
	private Integer objectId;
	private Integer memberId;
	
	private String jsonId;
	private String genericJsonId;
	
	private Integer modbusBitLength; // is never set, only copied and reset
	private RegisterType modbusRegisterType;
	private Integer modbusRegisterNumber;
	private DataType modbusDataType;
	private Integer modbusGain;
	
	/**
	 * Transient, so this is null after deserialization. notifyListeners tolerates that, but
	 * addListener needs ensureListeners called first.
	 */
	transient private Set<BindingListener> listeners = new HashSet<>();
	
	protected BindingInfo() {
		updateIds();
	}
	public BindingInfo(String label, boolean isReadonly) {
		this.label = label;
		this.isReadonly = isReadonly;
		
		updateIds();
	}
	public BindingInfo(String label, boolean isReadonly, int objectType, int objectId, int memberId) {
		this.label = label;
		this.isReadonly = isReadonly;
		this.objectType = objectType;
		this.objectId = objectId;
		this.memberId = memberId;
		
		updateIds();
	}
	
	/**
	 * Private constructor, which simply copies fields.
	 */
	private BindingInfo(BindingInfo info) {
		// The field initializer has already given this copy its own empty listener set, so the
		// source's listeners are never shared and the notify inside copyFields reaches no one.
		copyFields(info, true);
	}
	
	/**
	 * Generates copy of this object.
	 */
	public final BindingInfo copy() {
		return new BindingInfo(this);
	}
	/**
	 * Copies fields of another binding info into this one.
	 */
	public final void copyFrom(BindingInfo info) {
		copyFields(info, true);
	}
	
	/**
	 * Copies fields of the source object to this one and notifies listeners.
	 * If source is null, an error is logged and nothing is copied.
	 * Keeps listeners from being copied.
	 * 
	 * @param info Binding info to be copied to this instance.
	 * @param notify Unused; listeners are always notified.
	 */
	private void copyFields(BindingInfo info, boolean notify) {
		if (info == null) {
			Log.error("Can't copy from null BindingInfo");
            return;
		}
        label               = info.label;
        isReadonly          = info.isReadonly;
        objectType          = info.objectType;
        objectId            = info.objectId;
        memberId            = info.memberId;
        jsonId              = info.jsonId;
        genericJsonId       = info.genericJsonId;
        modbusBitLength     = info.modbusBitLength;
        modbusRegisterType  = info.modbusRegisterType;
        modbusRegisterNumber= info.modbusRegisterNumber;
        modbusDataType      = info.modbusDataType;
        modbusGain          = info.modbusGain;
        
        notifyListeners();
	}
	
	/**
	 * Deletes all fields of this object except the label and notifies listeners.
	 */
	public final void reset() {
		// The label survives. With all ids and the register number cleared, supports returns false
		// for every controller type.
		isReadonly          = null;
		objectType          = null;
		objectId            = null;
		memberId            = null;
		jsonId              = null;
		genericJsonId       = null;
		modbusBitLength     = null;
		modbusRegisterType  = null;
		modbusRegisterNumber= null;
		modbusDataType      = null;
		modbusGain          = null;
		
		notifyListeners();
	}
	
	/**
	 * Creates an empty listener set if it is missing, e.g. after deserialization.
	 */
	public final void ensureListeners() {
		if (listeners == null) {
			listeners = new HashSet<>();
		}
	}
	
	/**
	 * The label is not part of any id, so the ids are left as they are.
	 */
	public final BindingInfo setLabel(String newLabel) {
		if (!ObjectUtils.equals(label, newLabel)) {
			label = newLabel;
			notifyListeners();
		}
		return this;
	}
	
	public final boolean isWritable() {
		return Boolean.FALSE.equals(isReadonly);
	}
	
	public final Integer getObjectType() {
		return objectType;
	}
	/**
	 * Notifies only on a real change. ObjectUtils.equals treats two nulls as equal. The JSON ids
	 * are refreshed before listeners see the change.
	 */
	public final BindingInfo setObjectType(Integer newType) {
		if (!ObjectUtils.equals(objectType, newType)) {
			objectType = newType;
			updateIds();
			notifyListeners();
		}
		return this;
	}
	
	public final Integer getObjectId() {
		return objectId;
	}
	public final BindingInfo setObjectId(Integer newId) {
		if (!ObjectUtils.equals(objectId, newId)) {
			objectId = newId;
			updateIds();
			notifyListeners();
		}
		return this;
	}
	
	public final Integer getMemberId() {
		return memberId;
	}
	public final BindingInfo setMemberId(Integer newId) {
		if (!ObjectUtils.equals(memberId, newId)) {
			memberId = newId;
			updateIds();
			notifyListeners();
		}
		return this;
	}
	
	public final String getJsonId() {
		// Recomputed lazily, so a null id is rebuilt from the current fields. It stays null while
		// any of objectType, objectId or memberId is missing, e.g. after reset.
		if (jsonId == null) {
			updateIds();
		}
		return jsonId;
	}
	
	public final String getGenericJsonId() {
		if (genericJsonId == null) {
			updateIds();
		}
		return genericJsonId;
	}
	
	public final RegisterType getModbusRegisterType() {
		return modbusRegisterType;
	}
	/**
	 * The Modbus fields do not feed the JSON ids, so there is no updateIds here.
	 */
	public final BindingInfo setModbusRegisterType(RegisterType newType) {
		if (!ObjectUtils.equals(modbusRegisterType, newType)) {
			modbusRegisterType = newType;
			notifyListeners();
		}
		return this;
	}
	
	public final DataType getModbusDataType() {
		return modbusDataType;
	}
	public final BindingInfo setModbusDataType(DataType newType) {
		if (!ObjectUtils.equals(modbusDataType, newType)) {
			modbusDataType = newType;
			notifyListeners();
		}
		return this;
	}
	
	public final Integer getModbusRegisterNumber() {
		return modbusRegisterNumber;
	}
	public final BindingInfo setModbusRegisterNumber(Integer number) {
		if (!ObjectUtils.equals(modbusRegisterNumber, number)) {
			modbusRegisterNumber = number;
			notifyListeners();
		}
		return this;
	}
	
	public final int getModbusRegisterCount() {
		if (modbusDataType != null && modbusRegisterType != null) {
			// Ceiling division, so a value that only partly fills its last register still counts
			// it. E.g. 32 data bits over 16-bit registers give 2, and 24 bits give 1 + 1 = 2.
			int count = (modbusDataType.bits / modbusRegisterType.bits);
			if (modbusDataType.bits % modbusRegisterType.bits != 0) {
				count += 1;
			}
			return count;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Adds new binding listener to the set.
	 * @param listener New listener.
	 */
	public final void addListener(BindingListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Both ids are set together from the same three fields, or cleared together when any of them
	 * is null.
	 */
	private void updateIds() {
		if (objectType == null || objectId == null || memberId == null) {
			jsonId = null;
			genericJsonId = null;
		}
		else {
			jsonId = JsonIds.createJsonId(objectType, objectId, memberId);
			genericJsonId = JsonIds.createGenericJsonId(objectType, objectId, memberId);
		}
	}
	
	private void notifyListeners() {
		if (listeners != null) {
			// Listeners run synchronously, in no set order. Adding a listener from inside
			// bindingInfoChanged would modify the set while it is being iterated.
			for (BindingListener listener : listeners) {
				listener.bindingInfoChanged(this);
			}
		}
	}
	
	private boolean hasModbusRegisterNumber() {
		return modbusRegisterNumber != null;
	}
	
	public final boolean hasJsonId() {
		return (getJsonId() != null);
	}
	public final boolean hasGenericJsonId() {
		return (getGenericJsonId() != null);
	}
	public final boolean supports(ControllerType ctc) {
		// A null controller type throws NullPointerException. Any type not listed has no id and
		// yields false.
		switch(ctc) {
			case CLIMATIX:
				return hasJsonId();

			case CLIMATIX_GENERIC:
				return hasGenericJsonId();

			case CLIMATIX_MODBUS:
				return hasModbusRegisterNumber();
		}
		return false;
	}
	public final boolean matchesGenericId(BindingInfo cmp) {
		// This info must have a JSON id. Then only the generic ids are compared, and two null
		// generic ids count as equal.
		return (getJsonId() != null && ObjectUtils.equals(getGenericJsonId(), cmp.getGenericJsonId()));
	}
	/**
	 * @param cmp BindingInfo to compare with.
	 * @return True if both infos have defined Json IDs
	 *         and they're equal.
	 *         For Climatix Modbus: true if this info has a register
	 *         number equal to the other one's, with the same register
	 *         type and register count a), or both have no such number b).
	 */
	public final boolean matches(ControllerType controllerType, BindingInfo cmp) {
		switch(controllerType) {
			case CLIMATIX:
				return (getJsonId() != null && ObjectUtils.equals(getJsonId(), cmp.getJsonId()));

			case CLIMATIX_GENERIC:
				return matchesGenericId(cmp);
				
			case CLIMATIX_MODBUS:
				// When either side has a register number, both must share number, register type
				// and register count. When neither has one, they match.
				if (hasModbusRegisterNumber() || cmp.hasModbusRegisterNumber()) {
					return ((modbusRegisterNumber != null) && 
							(modbusRegisterNumber.equals(cmp.modbusRegisterNumber)) &&
							(modbusRegisterType == cmp.modbusRegisterType) &&
							(getModbusRegisterCount() == cmp.getModbusRegisterCount()));
				}
				else {
					return true;
				}
		}
		return false;
	}
	public final boolean matchesObjectIds(int objectType, int objectId) {
		// Both fields must be set: comparing a null Integer with an int unboxes it and throws
		// NullPointerException.
		return (this.objectType == objectType && this.objectId == objectId);
	}
	
	@Override
	public final String toString() {
		// A missing part prints as "N/A", and the parts are joined by single spaces, e.g. "N/A N/A
		// N/A" after reset.
		String[] parts = new String[] {
				objectType == null ? "N/A" : DurationFormatter.formatNumber(objectType),
				objectId == null ? "N/A" : DurationFormatter.formatObjectId(objectId),
				memberId == null ? "N/A" : DurationFormatter.formatNumber(memberId)
		};
		StringBuilder builder = new StringBuilder();
		Iterator<String> iterator = Arrays.asList(parts).iterator();
		while (iterator.hasNext()) {
			builder.append(ObjectUtils.toString(iterator.next()));
			if (iterator.hasNext()) {
				builder.append(" ");
			}
		}
		return builder.toString();
	}
	
	/**
	 * Interface to be able to
	 * listen to changes in BindingInfo objects.
	 */
	public interface BindingListener {
		abstract void bindingInfoChanged(BindingInfo info);
	}
}
