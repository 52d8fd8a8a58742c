/*
 * Extends a device group with a uid-to-item cache so repeated lookups by uid avoid scanning the
 * group. The cache is seeded from the group's items at construction and filled lazily on later
 * hits, and the group and device lookups both go through findItemByUid and then narrow the result
 * by type.
 */
package eu.ixmero.devices;

import eu.ixmero.devices.primitive.Device;
import eu.ixmero.info.DeviceGroupInfo;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IteratorUtils;

public class CachingDeviceGroup extends DeviceGroup {

  protected final Map<String, TopologyItem> itemsByUid = new ConcurrentHashMap<>();

  public CachingDeviceGroup(DeviceGroupInfo info, Collection<TopologyItem> children) {
    super(info, children);

    // Seeds the cache with each non-null item the group iterates, keyed by getUid.
    for (TopologyItem ti : this) {
      if (ti != null)
        itemsByUid.put(ti.getUid(), ti);
    }
  }

  @Override
  public final TopologyItem findItemByUid(final String uid) {
    if (uid == null)
      return null;

    TopologyItem result = itemsByUid.get(uid);

    if (result != null)
      return result;

    // On a cache miss the group is scanned in iteration order under a lock on the map; the first
    // item whose info uid matches is cached and returned, and null comes back when none matches,
    // so a miss is rescanned on every call.
    synchronized (itemsByUid) {
      return CollectionUtils.find(IteratorUtils.asIterable(this.iterator()),
          (TopologyItem item) -> {
            if (item.getInfo().getUid().equals(uid)) {
              itemsByUid.put(uid, item);
              return true;
            }
            return false;
          });
    }
  }

  @Override
  public final DeviceGroup findGroupByUid(String uid) {
    final TopologyItem item = findItemByUid(uid);

    // Null both for an unknown uid and for an item that is a device rather than a group.
    return (item instanceof DeviceGroup) ? (DeviceGroup)item : null;
  }

  @Override
  public final Device<?> findDeviceByUid(String uid) {
    final TopologyItem item = findItemByUid(uid);

    return (item instanceof Device<?>) ? (Device<?>)item : null;
  }
}
