package eu.ixmero.devices;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.generic.OrderedSet;
import eu.ixmero.info.DeviceGroupInfo;
import eu.ixmero.info.Visibility;
import eu.ixmero.utils.Log;
import eu.ixmero.widgets.HeaderWidget;
import eu.ixmero.widgets.NavigationWidget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.iterators.IteratorChain;

/**
 * Collection of devices.
 */
public class DeviceGroup extends TopologyItem implements Iterable<TopologyItem> {
	/** The objects in a device group. */
	protected OrderedSet<TopologyItem> items = new OrderedSet<>();

	/** Whether this group has been marked as loaded. */
	private boolean loaded;


	/** Creates a new instance. */
	public DeviceGroup(DeviceGroupInfo info) {
		// The group starts with no items; the visibility listener is created lazily on first use.
		super(info);
	}

	/** Creates a new instance. */
	public DeviceGroup(DeviceGroupInfo info, Collection<TopologyItem> items) {
		this(info);
		// A null collection yields an empty group rather than a null item set.
		this.items = (items != null ? new OrderedSet<>(items) : new OrderedSet<>());
	}

	/** {@inheritDoc} */
	@Override
	public final DeviceGroupInfo getInfo() {
		return (DeviceGroupInfo)super.getInfo();
	}


	/** Checks whether this topology item is visible dynamically. */
	@Override
	protected final boolean checkVisibilityRules(Set<TopologyItem> devices) {
		try {
			// When the group is not shown empty, it counts as visible only if some item is visible
			// in the given devices and is not a header or navigation widget, so a group holding
			// only such widgets stays hidden.
			return getInfo().getShowWhenEmpty()
				|| IterableUtils.matchesAny(items, item -> {
					return item.isVisibleIn(devices)
						&& !(item instanceof HeaderWidget || item instanceof NavigationWidget);
				});
		}
		catch (Exception e) {
			// A failing rule hides the group and marks the whole configuration invalid instead of
			// propagating the exception.
			Log.error(e);
			GlobalContext.config.setFullyCompatible(false);
			return false;
		}
	}

	/** Specialization: This is enabled when we have actual visibility rules, or when there are items that have. */
	@Override
	public boolean isVisibilityEnabled() {
		// && binds tighter than ||: this is super || (!showWhenEmpty && children check), so
		// children only matter when the group may hide itself when empty.
		return super.isVisibilityEnabled()
			|| !getInfo().getShowWhenEmpty()
				&& IterableUtils.matchesAny(items, TopologyItem::isVisibilityEnabled);
	}


	// ----------------- Public API: -----------------------------------------

	/** Returns all children, direct items. */
	public final Collection<TopologyItem> getItems() {
		return CollectionUtils.unmodifiableCollection(items);
	}

	/** Returns the direct sub groups. */
	public final Iterable<DeviceGroup> getSubGroups() {
		return IteratorUtils.asIterable(subGroupIterator());
	}

	/** Returns all devices, recursively. */
	public final Iterable<Device<?>> getDevices() {
		return IterableUtils.unmodifiableIterable(IteratorUtils.asIterable(devicesOf(iterator())));
	}

	/** Returns all device UIDs, recursively. */
	public final Collection<String> getDeviceUids() {
		return CollectionUtils.unmodifiableCollection(CollectionUtils.collect(IteratorUtils.asIterable(devicesOf(iterator())),
			device -> device.getDeviceInfo().getUid()));
	}

	/** Returns whether this group has been marked as loaded. */
	public boolean isLoaded() {
		return loaded;
	}

	/** Marks group as loaded. */
	public final void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	/**
	 * Returns TopologyItem with specified UID if present
	 *
	 * @return TopologyItem corresponding to given UID. May return this group itself.
	 */
	public TopologyItem findItemByUid(String uid) {
		if (uid == null) return null;
		if (uid.equals(getInfo().getUid())) return this;

		// Searches recursively in iterator order, so direct items win over nested items with the
		// same UID. A null UID finds nothing.
		return IteratorUtils.find(iterator(), item -> uid.equals(item.getUid()));
	}

	/**
	 * Returns group with specified UID if present.
	 *
	 * @return DeviceGroup corresponding to given UID. May return this group itself.
	 */
	public DeviceGroup findGroupByUid(String uid) {
		if (uid == null) return null;
		if (uid.equals(getInfo().getUid())) return this;

		// Searches sub-groups at every depth, not only direct ones.
		return IteratorUtils.find(subGroupsOf(iterator()), group -> uid.equals(group.getUid()));
	}

	/**
	 * Returns device with specified UID, if present.
	 *
	 * @return Device corresponding to given UID, NULL if it is not present.
	 */
	public Device<?> findDeviceByUid(String uid) {
		// Matches on the device info UID and, unlike the other finders, never returns this group.
		return IteratorUtils.find(
			devicesOf(iterator()),
			device -> device.getDeviceInfo().getUid().equals(uid));
	}

	/** Returns a group of the items that fulfill given predicate. */
	public final DeviceGroup filterItems(Predicate<TopologyItem> condition) {
		// Filters the recursive iteration, so matches from nested groups become direct items of
		// one flat group that reuses this group's info.
		return new DeviceGroup(getInfo(), CollectionUtils.select(IteratorUtils.asIterable(iterator()), condition));
	}

	/** Returns loaded sub groups. */
	public final List<DeviceGroup> getLoadedSubGroups() {
		// Only direct sub groups are considered, not nested ones.
		return new ArrayList<>(
			CollectionUtils.select(IteratorUtils.asIterable(subGroupIterator()), DeviceGroup::isLoaded));
	}

	/** Returns sub groups that are not loaded. */
	public final List<DeviceGroup> getUnloadedSubGroups() {
		return new ArrayList<>(
			CollectionUtils.select(IteratorUtils.asIterable(subGroupIterator()), group -> !group.isLoaded()));
	}


	// ----------------- Item storage: ---------------------------------------

	/** Iterates through this group, plus all sub-groups. */
	@Override
	public Iterator<TopologyItem> iterator() {
		IteratorChain<TopologyItem> l = new IteratorChain<>();
		// Direct items come first; then every Iterable item, not only sub groups, contributes its
		// own iterator, so nested groups are walked recursively.
		l.addIterator(IteratorUtils.unmodifiableIterator(items.iterator()));
		for (TopologyItem t : items)
			if (t instanceof Iterable)
				l.addIterator(((Iterable<TopologyItem>)t).iterator());
		return l;
	}

	/** Iterates through the direct sub groups. */
	private Iterator<DeviceGroup> subGroupIterator() {
		return subGroupsOf(IteratorUtils.unmodifiableIterator(items.iterator()));
	}

	/** Iterates through the direct devices. */
	public final Iterator<Device<?>> deviceIterator() {
		return devicesOf(IteratorUtils.unmodifiableIterator(items.iterator()));
	}

	/** Returns an iterator for all sub groups of the given item iterator. */
	private static Iterator<DeviceGroup> subGroupsOf(Iterator<TopologyItem> i) {
		return IteratorUtils.transformedIterator(
			IteratorUtils.filteredIterator(i, item -> item instanceof DeviceGroup),
			item -> (DeviceGroup)item);
	}

	/** Returns an iterator for all devices of the given item iterator. */
	private static Iterator<Device<?>> devicesOf(Iterator<TopologyItem> i) {
		return IteratorUtils.transformedIterator(
			IteratorUtils.filteredIterator(i, item -> item instanceof Device),
			item -> (Device<?>)item);
	}

	/** Adds a topology item. */
	public final boolean addItem(TopologyItem item) {
		// A duplicate item returns false before any listener is registered.
		if (!items.add(item)) return false;
		// Registered without immediate notification; the re-evaluation below covers the new item
		// instead.
		if (item.isVisibilityEnabled())
			item.addListener(false, StateUpdateMode.CHANGE, getVisibilityListener());
		// getVisibilityListener() just above creates the listener when the item has visibility, so
		// this non-null check also holds right after that call.
		if (visibilityListener != null)
			visibilityListener.stateUpdated();
		return true;
	}


	/** Returns TRUE if there is no items. */
	public final boolean isEmpty() {
		return items.isEmpty();
	}


	// ----------------- Utilities: ------------------------------------------

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("GROUP: ");
		// For a group displayed as "Kitchen" this gives "GROUP: Kitchen".
		sb.append(getDisplayName());
		return sb.toString();
	}

	/** {@inheritDoc} */
	@Override
	protected final void attach(DeviceGroup tree) {
		super.attach(tree);
		for (TopologyItem item : items) {
			// Unlike addItem, the listener is added with notifyNow set, so visibility is
			// re-evaluated once per visibility-enabled item during attach.
			item.attach(tree);
			if (item.isVisibilityEnabled())
				item.addListener(true, StateUpdateMode.CHANGE, getVisibilityListener());
		}
	}

	/** Notifies related items that the visibility might have changed. */
	@Override
	protected final void notifyVisibilityChanged() {
		super.notifyVisibilityChanged();
		// The group notifies itself before its children.
		for (TopologyItem item : items)
			item.notifyVisibilityChanged();
	}

	/** {@inheritDoc} */
	@Override
	protected final Map<String, TopologyItem> getVisibilityTargets() {
		// Include children:
		Map<String, TopologyItem> rslt = super.getVisibilityTargets(), toRelay = new HashMap<>();
		// Parent targets go in first, so a child with the same UID replaces the parent's entry.
		if (rslt != null) toRelay.putAll(rslt);
		for (TopologyItem item : items)
			if (item.isVisibilityEnabled())
				toRelay.put(item.getUid(), item);
		// Returns null instead of an empty map when there are no targets.
		return !toRelay.isEmpty() ? toRelay : null;
	}

	/** {@inheritDoc} */
	@Override
	protected final StateListener getVisibilityListener() {
		// Created once and shared, so the same instance can be registered with every child and
		// later removed.
		if (visibilityListener == null)
			visibilityListener = () -> {
				boolean vis = true;
				// Without dynamic rules the group starts as visible and only the emptiness check
				// below can hide it.
				if (getInfo().hasDynamicVisibility())
					vis = Visibility.evaluateVisibility(
						getInfo().getName(),
						getInfo().getDynamicVisibilityRules(),
						getVisibilityTargets());

				// Unless shown when empty, the group needs at least one item that is visible,
				// shown, and not a header or navigation widget.
				if (vis && !getInfo().getShowWhenEmpty())
					vis = IterableUtils.matchesAny(items, item -> !(item instanceof HeaderWidget || item instanceof NavigationWidget)
						&& item.isVisibleSafely() && item.isShown());

				// Listeners are notified only on an actual change, which prevents feedback loops
				// between groups and their items.
				if (visibleByRules != vis) {
					visibleByRules = vis;
					notifyListeners(StateUpdateMode.CHANGE);
				}
			};
		return visibilityListener;
	}


	// ------------ TOPOLOGY ITEM IMPLEMENTATION: ----------------------------

	public final String getColor() {
		return getInfo().getColor();
	}

	public final String getIcon() {
		return getInfo().getIcon();
	}

	@Override
	public final void dispose() {
		// Children are disposed before the group itself.
		for (TopologyItem item : items)
			item.dispose();
		super.dispose();
	}


}
