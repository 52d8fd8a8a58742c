/*
 * Topology item that mirrors another item, resolved on attach from the uid in its info. Visibility
 * follows whether the target is visible in the given set, and hasState follows the target's state.
 * collectDevices adds the target's devices, and the target's CHANGE events re-notify the
 * shortcut's own listeners. Its own visibility switch returns false and isShown always returns
 * true, so only the target decides what appears.
 */
package eu.ixmero.widgets;

import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.TopologyItem;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.info.ShortcutInfo;

import java.util.Collection;
import java.util.Set;

/**
 * A shortcut for a topology item. A shortcut is shown if its target is visible.
 */
public class Shortcut extends TopologyItem {

   private TopologyItem target;
   /**
    * Held as a field so dispose can remove the exact listener that attach registered.
    */
   private StateListener targetListener = () -> notifyListeners(StateUpdateMode.CHANGE);

    public Shortcut(ShortcutInfo info) {
        super(info);
    }

    @Override
    public boolean isVisibilityEnabled() {
        return false;
    }

    @Override
    public final boolean isShown() {
        return true;
    }

    @Override
    protected final boolean checkVisibilityRules(Set<TopologyItem> availableInTranslation) {
        // With no resolved target, the shortcut counts as not visible, and hasState below reports
        // no state.
        if (target != null && target.isVisibleIn(availableInTranslation)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasState() {
        if (target != null && target.hasState()) return true;
        return false;
    }

    @Override
    protected final void attach(DeviceGroup tree) {
        super.attach(tree);
        // Resolved in the tree; the target stays unset when the lookup finds nothing.
        target = tree.findItemByUid(getInfo().getTarget());
        if (target != null) {
            // Registered with initUpdate set to false.
            target.addListener(false, StateUpdateMode.CHANGE, targetListener);
        }
    }

    @Override
    public final void dispose() {
        super.dispose();
        if (target != null) target.removeListener(StateUpdateMode.CHANGE, targetListener);
    }

    @Override
    public final void collectDevices(Collection<Device<?>> collectionToFill) {
        super.collectDevices(collectionToFill);
        if (target != null) target.collectDevices(collectionToFill);
    }

    public final TopologyItem getTarget() {
        return target;
    }

    @Override
    public final ShortcutInfo getInfo() {
        return (ShortcutInfo) super.getInfo();
    }
}
