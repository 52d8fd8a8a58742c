/*
 * Keeps one state listener per topology uid requested over the message channel and forwards each
 * state change back through MC.call on listeners::notifyStateUpdated. The static map is shared by
 * the add, remove and clear paths, which synchronise on the class. It is also read by the device
 * supplier installed in GlobalContext, which turns the registered uids into the set of devices
 * being watched.
 */
package eu.ixmero.app.mc;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.TopologyItem;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.generic.Pair;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ListenersMC implements MC.Impl {

    /**
     * Maps each uid to the item it was registered on and the listener added to it, so removal can
     * detach exactly that listener without looking the item up again.
     */
    private static Map<String, Pair<TopologyItem, StateListener>> listeners = new ConcurrentHashMap<>();

    @Override
    public void init() {
        MC.on("listeners::addStateUpdateListener", (String uid) -> addStateUpdateListener(uid));
        MC.on("listeners::removeStateUpdateListener", (String uid) -> removeStateUpdateListener(uid));
    }

    private static synchronized String addStateUpdateListener(String uid) {
        TopologyItem item = GlobalContext.rootGroup != null ? GlobalContext.rootGroup.findItemByUid(uid) : null;
        if (item == null) return MC.FALSE;

        // Adding a uid that is already registered changes nothing but still answers MC.TRUE, so
        // each item carries at most one listener from here.
        if (!listeners.containsKey(uid)) {
            listeners.put(uid, new Pair<>(item, new StateListener() {
                @Override
                public void stateUpdated() {
                }

                @Override
                public void stateUpdated(StateUpdateMode mode) {
                    // The payload is the uid and the mode's string form joined by "__:__".
                    MC.call("listeners::notifyStateUpdated", uid + "__:__" + mode);
                }
            }));
            item.addListener(false, StateUpdateMode.ALWAYS, listeners.get(uid).getSecond());
        }
        return MC.TRUE;
    }

    private static synchronized String removeStateUpdateListener(String uid) {
        // Unknown uids return MC.FALSE. The stored item is used rather than the current topology,
        // so the listener comes off the same object it was added to.
        TopologyItem item = listeners.containsKey(uid) ? listeners.get(uid).getFirst() : null;
        if (item == null) return MC.FALSE;

        item.removeListener(StateUpdateMode.ALWAYS, listeners.get(uid).getSecond());
        listeners.remove(uid);
        return MC.TRUE;
    }

    public static synchronized void clear() {
        // Removing entries while iterating works because ConcurrentHashMap key views are weakly
        // consistent and do not throw ConcurrentModificationException.
        for (String uid : listeners.keySet()) {
            removeStateUpdateListener(uid);
        }
    }

    public static void updateShownDevicesIterator() {
        // The supplier ignores its argument and recomputes on every call. It collects the devices
        // under each registered uid into an insertion-ordered set, so devices reached through
        // overlapping items appear once.
        GlobalContext.setDeviceListener(valueName -> {
            Set<Device<?>> result = new LinkedHashSet<>();
            for (String uid : listeners.keySet()) {
                GlobalContext.rootGroup.findItemByUid(uid).collectDevices(result);
            }
            return result;
        });
    }
}
