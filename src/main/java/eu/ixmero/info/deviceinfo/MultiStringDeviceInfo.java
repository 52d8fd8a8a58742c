/*
 * Groups StringDeviceInfo children under one device entry and presents their bindings as its own.
 * It returns null for its read binding, write binding, controller id and Modbus data types, and
 * reports itself as not Modbus-capable. initialize must run before the child-management methods,
 * because it creates the child list and the shared listener that forwards each child's change
 * notifications to this object's notifyChange. Adding and removing children locks on the list,
 * flags the child as inner or not, attaches or detaches that one listener, and notifies a change.
 * Binding lookups walk the children in list order and concatenate their results.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.info.Info;
import eu.ixmero.info.InfoListener;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.register.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.IteratorUtils;

/**
 * This DeviceInfo implementation is not compatible with Modbus controllers.
 * This DeviceInfo can contain multiple StringDeviceInfos.
 *
 */
public class MultiStringDeviceInfo extends DeviceInfo {

    private static final long serialVersionUID = -532415555274897259L;

    /**
     * Kept in insertion order; the list object itself is also the lock used by getChildren and by
     * the add and remove methods.
     */
    protected List<StringDeviceInfo> children;

    /**
     * Transient, so it is null after deserialization until initialize recreates it. One instance
     * is shared by all children, so removeListener can detach exactly what addChild attached.
     */
    protected transient InfoListener childListener;

    public MultiStringDeviceInfo(String name) {
        super(name);
    }

    @Override
    public void initialize() {
        super.initialize();

        if (children == null) {
            children = new ArrayList<>();
        }

        if (childListener == null) {
            childListener = InfoListener.create(
                    (child, type) -> this.notifyChange(child, type),
                    (child) -> this.notifyChange(child)
            );
        }

        //Adding the missing listeners
        children.forEach(child -> {
            child.initialize();
            child.addListener(childListener);
        });
    }

    @Override
    public List<TopologyInfo.GuiType> getSupportedGuiTypes() {
        return Arrays.asList(TopologyInfo.GuiType.HIDDEN_REFRESHED);
    }

    /**
     * True only if every binding of every child has a generic JSON id; with no children or no
     * bindings the loop never runs and the result is true.
     */
    public boolean isValid() {
        for (BindingInfo binding : getBindings()) {
            if (!binding.hasGenericJsonId()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public List<BindingInfo> getBindings() {
        // A new list on each call; for example, children with 1 and 2 bindings give a list of 3 in
        // child order. A null child list yields an empty list.
        List<BindingInfo> bindings = new ArrayList<>();
        if (this.children != null) {
            for (StringDeviceInfo child : this.children) {
                bindings.addAll(child.getBindings());
            }
        }

        return bindings;
    }

    @Override
    public List<BindingInfo> getAllBindings() {
        List<BindingInfo> bindings = new ArrayList<>();
        if (this.children != null) {
            for (StringDeviceInfo child : this.children) {
                bindings.addAll(child.getAllBindings());
            }
        }

        return bindings;
    }

    @Override
    public List<DataType> getSupportedModbusDataTypes() {
        return null;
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
    public Iterator<Info> iterator() {
        // Iterates over a snapshot array taken at call time, so later adds or removes do not show
        // up, and removal through the iterator is rejected.
        return IteratorUtils.unmodifiableIterator(IteratorUtils.<Info>arrayIterator(children.toArray()));
    }

    @Override
    public Set<Class<? extends Info>> getAllowedChildTypes() {
        return Collections.singleton(StringDeviceInfo.class);
    }

    public List<StringDeviceInfo> getChildren() {
        synchronized (children) {
            // Copied under the lock so callers can iterate without holding it.
            return new ArrayList<>(children);
        }
    }

    public void addChild(StringDeviceInfo child) {
        synchronized (children) {
            child.setInner(true);
            children.add(child);
            child.addListener(childListener);
            notifyChange();
        }
    }

    /**
     * Inserts at position i and shifts later children right; i must lie in 0..size or the list
     * throws IndexOutOfBoundsException.
     */
    public void addChild(StringDeviceInfo child, int i) {
        synchronized (children) {
            child.setInner(true);
            children.add(i, child);
            child.addListener(childListener);
            notifyChange();
        }
    }

    public StringDeviceInfo removeChildAtIndex(int i) {
        synchronized (children) {
            // An index outside 0..size-1 changes nothing and returns null instead of throwing.
            if (i < children.size() && i >= 0) {
                children.get(i).setInner(false);
                StringDeviceInfo removed = children.remove(i);
                removed.removeListener(childListener);
                notifyChange();
                // After every removal, each remaining child is flagged inner again.
                for (StringDeviceInfo rest : children) {
                    rest.setInner(true);
                }

                return removed;
            } else {
                return null;
            }
        }
    }

    public boolean removeChild(StringDeviceInfo child) {
        synchronized (children) {
            if (children.remove(child)) {
                child.setInner(false);
                child.removeListener(childListener);
                notifyChange();
                for (StringDeviceInfo rest : children) {
                    rest.setInner(true);
                }

                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public String getControllerId() {
        return null;
    }

    @Override
    public boolean isModbusCapable() {
        return false;
    }
}
