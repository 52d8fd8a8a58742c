/*
 * Tracks preset configurations, each pairing devices with target values, and reports whether each
 * preset currently matches its devices. Each AdvancedPreset resolves its device uids, listens for
 * device changes and recomputes its active flag on a new thread. When that flag changes, the
 * preset notifies its listeners. attach rebuilds the configured presets from the widget info and
 * relays their changes as this widget's own CHANGE events. It also rebuilds the custom presets
 * from the system info. applyValues writes a preset's targets back to its devices. The widget
 * counts as visible once any configured preset has a device that reports state.
 */
package eu.ixmero.widgets;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.StateUpdateRegistrator;
import eu.ixmero.devices.TopologyItem;
import eu.ixmero.devices.interfaces.StringSetter;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.generic.Pair;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.info.deviceinfo.AdvancedPresetsInfo;
import eu.ixmero.info.widgetinfo.WidgetInfo;
import eu.ixmero.utils.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.ObjectUtils;

public class AdvancedPresetsWidget extends Widget {

    /**
     * One preset. Its devices are stored with their target values, and it keeps a cached flag that
     * says whether every stateful device currently equals its target.
     */
    public static class AdvancedPreset extends StateUpdateRegistrator {
        private AdvancedPresetsInfo.AdvancedPresetInfo info;
        /**
         * Keys are resolved items that are both Device and StringSetter. Values are the configured
         * targets, cast to String when they are compared or applied.
         */
        private Map<StringSetter, Object> valueMap = new ConcurrentHashMap<>();
        /**
         * Null means not yet evaluated, so the first checkState always counts as a change and
         * notifies.
         */
        private volatile Boolean active;

        /**
         * Each device change starts a separate thread. Because checkState is synchronized, these
         * threads evaluate one at a time.
         */
        private StateListener stateListener = () -> new Thread(this::checkState, "AdvancedPresetStateChecker").start();

        public AdvancedPreset(AdvancedPresetsInfo.AdvancedPresetInfo info) {
            this.info = info;

            // Uids are resolved against GlobalContext.rootGroup. Missing items fail the instanceof
            // checks and are skipped, as are items that cannot take string values, so valueMap can
            // hold fewer entries than the info lists.
            for (Pair<?, ?> i : info.getValues()) {
                TopologyItem t = GlobalContext.rootGroup.findItemByUid((String) i.getFirst());
                if (!(t instanceof Device))
                    continue;
                if (!(t instanceof StringSetter))
                    continue;
                valueMap.put((StringSetter)t, i.getSecond());
                t.addListener(true, StateUpdateMode.CHANGE, stateListener);
            }
            // Sets the initial active value before any outside listener is registered.
            checkState();
        }

        /**
         * attach and refreshCustomPresets call this before clearing a preset list, so the
         * discarded presets stop reacting to device changes.
         */
        public final void unregisterListeners() {
            for (StringSetter device : valueMap.keySet()) {
                ((Device) device).removeListener(StateUpdateMode.CHANGE, stateListener);
            }
        }




        /**
         * The preset is active only when every mapped device that has state equals its target.
         * Stateless devices are ignored. For example, one stateless device plus one matching
         * device gives true, while any single mismatch gives false. An exception makes the result
         * false.
         */
        private synchronized void checkState() {
            boolean newState = true;
            try {
                for (Map.Entry<StringSetter, Object> i : valueMap.entrySet()) {
                    if (!i.getKey().hasState())
                        continue;
                    if (!i.getKey().isEqualTo((String)i.getValue())) {
                        newState = false;
                        break;
                    }
                }
            }
            catch (Exception e) {
                Log.warn("Error checking preset state", e);
                newState = false;
            }
            // With no devices the loop never runs and would leave true, so an empty preset is
            // forced inactive.
            if (valueMap.isEmpty())
                newState = false;


            // ObjectUtils.equals tolerates the null initial value, and listeners fire only on an
            // actual transition.
            if (!ObjectUtils.equals(active, newState)) {
                active = newState;
                this.notifyListeners(StateUpdateMode.CHANGE);
            }
        }

        /**
         * Re-resolves the uids from the info on every call instead of using valueMap. It returns
         * true as soon as one StringSetter reports state.
         */
        public final boolean isAnyDeviceActive() {
            for (Pair<?, ?> i : info.getValues()) {
                TopologyItem t = GlobalContext.rootGroup.findItemByUid((String) i.getFirst());
                if (t instanceof StringSetter && ((StringSetter) t).hasState())
                    return true;
            }
            return false;
        }

        public final Boolean getActive() {
            // An unevaluated preset reads as inactive.
            return active == null ? false : active;
        }

        public final AdvancedPresetsInfo.AdvancedPresetInfo getInfo() {
            return info;
        }

        /**
         * Pushes each target value through setFromString and skips stateless devices. A failure is
         * logged for that device alone, and the remaining devices are still written.
         */
        public final void applyValues() {
            for (Map.Entry<StringSetter, Object> i : valueMap.entrySet()) {
                try {
                    if (!i.getKey().hasState())
                        continue;
                    i.getKey().setFromString((String) i.getValue());
                }
                catch (Exception e) {
                    Log.error("Error applying preset for device " + i.getKey() + " with value " + i.getValue(), e);
                }
            }
        }

        /**
         * Lets each mapped device add itself, and whatever it collects, to the shared collection.
         */
        public final void updateDevices(Collection<Device<?>> collectedDevices) {
            for (StringSetter s : valueMap.keySet()) {
                if (s instanceof Device)
                    ((Device<?>)s).collectDevices(collectedDevices);
            }
        }
    }



    /**
     * Holds only presets with at least one resolved device. CopyOnWriteArrayList iterators work on
     * a snapshot, so readers never see a ConcurrentModificationException while attach clears and
     * refills the list.
     */
    private List<AdvancedPreset> presets;
    /**
     * Built from the system info for this widget's uid. Unlike presets, these are kept even when
     * they have no devices, and their changes are not relayed through changeListener.
     */
    private List<AdvancedPreset> customPresets;

    /**
     * Re-emits any configured preset's activity change as a CHANGE of the whole widget.
     */
    private StateListener changeListener = () -> {
        this.notifyListeners(StateUpdateMode.CHANGE);
    };






    public AdvancedPresetsWidget(AdvancedPresetsInfo info) {
        super(info);
    }


    public final List<AdvancedPreset> getPresets() {
        // Returns a read-only view. Before the first attach presets is null, and
        // Collections.unmodifiableList throws NullPointerException.
        return Collections.unmodifiableList(this.presets);
    }


    @Override
    protected final void attach(DeviceGroup tree) {
        super.attach(tree);

       // Created only once; a repeated attach first detaches and clears the old presets.
       if (this.presets == null) {
           this.presets = new CopyOnWriteArrayList<>();
       }
       else {
           for (AdvancedPreset ap : this.presets) {
               ap.unregisterListeners();
           }
           this.presets.clear();
       }
        AdvancedPreset preset;
       for (AdvancedPresetsInfo.AdvancedPresetInfo i : ((AdvancedPresetsInfo) this.getWidgetInfo()).getPresets()) {
            preset = new AdvancedPreset(i);
            // A preset whose uids all failed to resolve registered no device listeners, so it can
            // be dropped without cleanup.
            if (preset.valueMap.isEmpty())
                continue;
            this.presets.add(preset);
            preset.addListener(false, StateUpdateMode.CHANGE, this.changeListener);
       }

       // Custom presets are rebuilt on every attach, after the configured ones.
       refreshCustomPresets();
    }

    private void refreshCustomPresets() {
        // Without system info the existing custom presets stay as they are, and a null list stays
        // null.
        if (GlobalContext.systemInfo == null)
            return;

        if (customPresets != null) {
            for (AdvancedPreset ap : customPresets) {
                ap.unregisterListeners();
            }
            customPresets.clear();
        }
        else {
            customPresets = new CopyOnWriteArrayList<>();
        }
        // The lookup is keyed by GlobalContext.version and this widget's uid. A null result leaves
        // the list empty.
        Collection<AdvancedPresetsInfo.AdvancedPresetInfo> customInfos = GlobalContext.systemInfo.getCustomPresets(GlobalContext.version, this.getUid());
        if (customInfos == null)
            return;

        for (AdvancedPresetsInfo.AdvancedPresetInfo i : customInfos) {
            customPresets.add(new AdvancedPreset(i));
        }
    }


    @Override
    protected final boolean checkVisibilityRules(Set<TopologyItem> deviceItems) {
        // Before attach there are no presets, so the widget stays hidden.
        if (this.presets == null)
            return false;
        for (AdvancedPreset a : this.presets) {
            if (a.isAnyDeviceActive())
                return true;
        }
        return false;
    }



    @Override
    public final void collectDevices(Collection<Device<?>> collectedDevices) {
        // Adds the devices of the configured presets and then those of the custom presets,
        // skipping either list that was never built.
        super.collectDevices(collectedDevices);
        if (this.presets != null) {
            for (AdvancedPreset a : this.presets) {
                a.updateDevices(collectedDevices);
            }
        }
        if (this.customPresets != null) {
            for (AdvancedPreset a : this.customPresets) {
                a.updateDevices(collectedDevices);
            }
        }
    }


    @Override
    public final WidgetInfo getWidgetInfo() {
        // Both accessors return the same info, cast to AdvancedPresetsInfo.
        return (AdvancedPresetsInfo) super.getWidgetInfo();
    }



    @Override
    public final TopologyInfo getInfo() {
        return (AdvancedPresetsInfo) super.getWidgetInfo();
    }
}
