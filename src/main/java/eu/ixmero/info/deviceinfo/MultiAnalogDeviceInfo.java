/*
 * Container device holding AnalogDeviceInfo children and no bindings of its own: getBindings and
 * getAllBindings concatenate the children's lists, and iteration and text export walk the
 * children. initialize must run before the child methods, because it creates the list that
 * addChild, getChildren and the removal methods lock on. Children are flagged inner when added and
 * unflagged when removed, and each structural change calls notifyChange.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.generic.Quadruple;
import eu.ixmero.info.Info;
import eu.ixmero.register.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.IteratorUtils;

/**
 * Info about device with multiple analog values (hierarchy with analogs).
 */
public class MultiAnalogDeviceInfo extends DeviceInfo {

	private static final long serialVersionUID = -532416278274897259L;

	private List<AnalogDeviceInfo> analogs;

	public MultiAnalogDeviceInfo(String name) {
		super(name);

	}
	
	@Override
	public void initialize() {
		super.initialize();

		// Runs after super.initialize, which already calls getAllBindings; that override tolerates
		// a null list and returns an empty one.
		if (analogs == null) {
			analogs = new ArrayList<AnalogDeviceInfo>();
		}
		for (AnalogDeviceInfo a : analogs) {
			a.initialize();
		}
	}
	
	@Override
	public List<GuiType> getSupportedGuiTypes() {
		return Arrays.asList(GuiType.MULTI_ANALOG_DEFAULT);
	}

	@Override
	public List<BindingInfo> getBindings() {
		List<BindingInfo> list = new ArrayList<BindingInfo>();
		if (analogs != null) {
			for (AnalogDeviceInfo a : analogs) {
				list.addAll(a.getBindings());
			}
		}
		return list;
	}
	
	@Override
	public List<BindingInfo> getAllBindings() {
		List<BindingInfo> list = new ArrayList<BindingInfo>();
		if (analogs != null) {
			for (AnalogDeviceInfo a : analogs) {
				list.addAll(a.getAllBindings());
			}
		}
		return list;
	}
	
	@Override
	public BindingInfo getReadBinding() {
		return null;
	}

	@Override
	public BindingInfo getWriteBinding() {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<Info> iterator() {
		// Iterates over an array snapshot, so later list changes do not disturb a running
		// iteration, and the wrapper rejects remove().
		return IteratorUtils.unmodifiableIterator(IteratorUtils.<Info>arrayIterator(analogs.toArray()));
	}

	@Override
	public Set<Class<? extends Info>> getAllowedChildTypes() {
		return Collections.singleton(AnalogDeviceInfo.class);
	}

	public List<AnalogDeviceInfo> getChildren() {
		// work on shallow copy
		synchronized (analogs) {
			return new ArrayList<AnalogDeviceInfo>(analogs);
		}
	}

	public void addChild(AnalogDeviceInfo obj) {
		synchronized (analogs) {
			obj.setInner(true);
			analogs.add(obj);
			notifyChange();
		}
	}

	public void addChild(AnalogDeviceInfo obj, int index) {
		synchronized (analogs) {
			obj.setInner(true);
			analogs.add(index, obj);
			notifyChange();
		}
	}

	public AnalogDeviceInfo removeChildAtIndex(int index) {
		synchronized (analogs) {
			// Out-of-range indexes, including negative ones, return null with no change; for
			// example, index 3 on a two-element list.
			if (index < analogs.size() && index >= 0) {		
				analogs.get(index).setInner(false);
				AnalogDeviceInfo res = analogs.remove(index);
				notifyChange();
				for (AnalogDeviceInfo a : analogs) {
					a.setInner(true);
				}
				return res;
			}
			return null;
		}
	}

	public boolean removeChild(AnalogDeviceInfo obj) {
		synchronized (analogs) {
			// List.remove(Object) uses equals, so the first child equal to obj is removed, while
			// setInner(false) is applied to the passed obj.
			boolean result = analogs.remove(obj);
			if (result) {
				obj.setInner(false);
				notifyChange();
				for (AnalogDeviceInfo a : analogs) {
					a.setInner(true);;
				}
			}
			return result;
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
	
	@Override
	public String getControllerId() {
		// Always null regardless of the inherited controllerId, so setControllerId has no visible
		// effect through this getter.
		return null;
	}

	
	/* (non-Javadoc)
	 * @see eu.ixmero.info.deviceinfo.DeviceInfo#textsIterator(java.lang.String)
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Iterator<Quadruple<String, String, String, Object>> textsIterator(String pathPrefix) {
		org.apache.commons.collections4.iterators.IteratorChain result = new org.apache.commons.collections4.iterators.IteratorChain<>();
		
		result.addIterator(super.textsIterator(pathPrefix));
		
		// add child data to iterator
		if (analogs != null) {
			// Children are exported under the parent path extended by this device's name; for
			// example, prefix "/root" and name "Pump" give "/root/Pump".
			String childPathPrefix = pathPrefix + "/" + getName();
			for (Info i : analogs) {
				if (i != null) {
					result.addIterator(i.textsIterator(childPathPrefix));
				}
			}
		}
		
		return result;
	}
}
