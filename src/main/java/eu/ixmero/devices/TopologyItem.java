package eu.ixmero.devices;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.devices.primitive.StringDevice;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.info.Visibility;
import eu.ixmero.state.Status;
import eu.ixmero.localization.Translator;
import eu.ixmero.utils.BinaryInfoUtils;
import eu.ixmero.utils.Log;
import eu.ixmero.utils.StackSafeExecutor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * shared properties of all locations, devices, widgets, everything in the config tree
 */
public abstract class TopologyItem extends StateUpdateRegistrator{
    private TopologyInfo info;
    private DeviceGroup group;
    // whether this item may be visible at all; cleared by hide() and dispose()
    private boolean visibleFlag = true;
    // whether this item is still in its initial visibility state; cleared by reveal()
    private boolean initialVisible = true;
    // result of evaluating the dynamic visibility rules
    protected boolean visibleByRules = true;
    // visibility taken from the item's binary state
    private boolean dynamicallyVisible = true;
    //disabling device
    private boolean disabled = true;
    /**
     * Null until attach() finds a rule target; keys are the targets' getUid().
     */
    private Map<String, TopologyItem> visibilityTargets;
    protected StateListener visibilityListener;
    // string device supplying a dynamic name that overrides the configured one
    private StringDevice nameDevice;
    private StateListener nameListener;

    /**
     * Rejecting null here means getInfo() never returns null.
     */
    public TopologyItem(TopologyInfo info) {
        if (info == null) {
            throw new RuntimeException("Creating device with null Info");
        }

        this.info = info;
    }

    public TopologyInfo getInfo() {
        return info;
    }

    /**
     * Get display name of object, overridden by the name device if present
     * @return name
     */
    public final String getDisplayName() {
        return nameDevice != null ? nameDevice.getStateText() : info.getName();
    }

    /**
     * Return nameDevice override status, if available
     * @return false when name is equals to NONE, true otherwise
     */
    public final boolean isShownInGui() {
        return nameDevice != null ? nameDevice.getStringState().getStatus() != Status.NONE : true;
    }

    /**
     * Pass both flags on to the name device, if any
     */
    public final void updateNameDevice(boolean updateDevice, boolean state) {
        if(nameDevice != null)
            nameDevice.sendState(updateDevice, state);
    }

    public final String getTranslatedName() {
        // A name device takes precedence. Otherwise the configured name is translated only when
        // the info asks for it.
        return nameDevice != null ? nameDevice.getTranslatedStateText() : getInfo().getTranslateName() ? Translator.translate(info.getName()) : info.getName();
    }

    public String getTooltip() {
        return null;
    }

    public String getSubtitle() {
        return null;
    }

    /**
     * Provide custom UID, defaults to the UID from info
     * @return uid
     */
    public String getUid() {
        return info.getUid();
    }

    public final TopologyItem setGroup(DeviceGroup group) {
        this.group = group;
        return this;
    }

    public final void hide(boolean initially) {
        boolean updateRules = initialVisible;
        visibleFlag = false;
    }

    public boolean isInitialVisible() {
        return initialVisible;
    }

    /**
     * Every call leaves the initial state, and it restores visibility cleared by hide().
     */
    public final void reveal(boolean showOnScreen) {
        this.initialVisible = false;
        if(!visibleFlag) {
            visibleFlag = true;
        }
    }

    /**
     * False after hide() or dispose(), which makes isVisibleIn() false.
     */
    public boolean hasState() {
        return visibleFlag;
    }

    /**
     * Convenience method mostly for navigation purposes
     *
     * @param hidden items already visited in this call chain, used for cycle detection
     * @return whether the object should be visible and it is allowed to be visible
     */
    public final boolean isVisibleIn(Set<TopologyItem> hidden) {
        // An item met again along one reference chain ends the chain as hidden. Example: A
        // references B and B references A. Checking A passes {A} to B, B passes {A, B} back to A,
        // and that call returns false.
        if (hidden.contains(this)) {
            Log.warn("Visibility cycle detected in " + getDisplayName() + " " + getUid());
            return false;
        }

        // A copy, so separate branches do not see each other's visited items.
        Set<TopologyItem> set = new HashSet<>(hidden);
        set.add(this);

        if (!hasState()) {
            return false;
        }

        if (!GlobalContext.supportsDeviceType(getInfo().getDeviceType())) {
            return false;
        }

        DeviceGroup rootGroup = GlobalContext.rootGroup;
        // A reference is ignored before the root exists. Otherwise its target must be found, and
        // its visibility must equal the opposite of the inverted flag. A missing target hides the
        // item.
        return (!isVisibilityEnabled() || BinaryInfoUtils.isVisible(this))
                && (rootGroup == null || getInfo().getVisibilityReference() == null
                        //and visibility reference target is visible
                        || (rootGroup.findDeviceByUid(getInfo().getVisibilityReference()) != null
                            && rootGroup.findDeviceByUid(getInfo().getVisibilityReference()).isVisibleIn(set) ==  !getInfo().getVisibilityReferenceInverted()))
                //and object satisfies visibility rules
                && checkVisibilityRules(set);
    }

    /**
     * Checks the item's own visibility rules
     *
     * @param hidden see isVisibleIn()
     * @return result of evaluating visibility rules
     */
    protected abstract boolean checkVisibilityRules(Set<TopologyItem> hidden);

    /**
     * Convenience method, checks cycles
     *
     * @return value of isVisibleIn() or false when the evaluation fails
     */
    public final boolean isVisibleSafely() {
        // Falls back to false when evaluation fails, for example on very deep reference chains.
        return StackSafeExecutor.runSafely(() -> this.isVisibleIn(new HashSet<>()), false, getDisplayName() + " (" + getUid() + ")");
    }

    /**
     * @return whether object is visible in current situation
     */
    public boolean isShown() {
        // Reads cached flags set by refreshVisibility() and the visibility listener; unlike
        // isVisibleIn() it evaluates nothing.
        return visibleByRules && dynamicallyVisible;
    }

    /**
     * Is the dynamic visibility configured?
     * @return false when neither dynamic visibility nor binary state is set
     */
    public boolean isVisibilityEnabled() {
        return getInfo().hasDynamicVisibility() || BinaryInfoUtils.hasVisibilityState(this);
    }

    /**
     * @return whether we currently allow user to interact with this object
     */
    public boolean isEnabled() {
        return isParentEnabled();
    }

    /**
     * @return false when the item is disabled
     */
    public boolean isParentEnabled() {
        return !disabled;
    }

    public void refreshVisibility()
    {
        // Old values are captured so listeners hear only real changes: CHANGE for shown state,
        // META for the disabled state. Both can fire in one call.
        boolean visibility = isShown();
        boolean isDisabled = disabled;
        dynamicallyVisible = BinaryInfoUtils.isVisible(this);
        disabled = BinaryInfoUtils.isDisabled(this);
        if(visibility != isShown())
        {
            notifyListeners(StateUpdateMode.CHANGE);
        }
        if(isDisabled != disabled)
            notifyListeners(StateUpdateMode.META);
    }

    protected StateListener getVisibilityListener() {
        // Created once, so dispose() can remove the same instance from every target.
        if(visibilityListener == null)
            visibilityListener = () -> {
                boolean visibility = isShown();
                // Rules see only the targets that attach() could resolve.
                visibleByRules = Visibility.evaluateVisibility(info.getName(), info.getDynamicVisibilityRules(), visibilityTargets);
                if(visibility != isShown())
                    notifyListeners(StateUpdateMode.CHANGE);
            };
        return visibilityListener;
    }

    protected Map<String, TopologyItem> getVisibilityTargets() {
        if (visibilityTargets == null) {
            return null;
        }
        return Collections.unmodifiableMap(visibilityTargets);
    }

    protected void attach(DeviceGroup tree) {
        // Binary state is read before any listener is registered.
        refreshVisibility();

        if (info.hasDynamicVisibility()) {
            for (Visibility.Rule rule : info.getDynamicVisibilityRules().getRules()) {
                // Rules without a target uid, or whose target is not found, are skipped, so the
                // map may stay null.
                if (rule.getTargetUid() == null) {
                    continue;
                }

                TopologyItem target = tree.findItemByUid(rule.getTargetUid());
                if(target == null)
                {
                    Log.info("Visibility target " + rule.getTargetUid() +" not found for object " + getUid());
                    continue;
                }

                if (visibilityTargets == null) {
                    visibilityTargets = new HashMap<>();
                }

                target.addListener(false, StateUpdateMode.CHANGE, getVisibilityListener());
                visibilityTargets.put(target.getUid(), target);
            }
        }

        TopologyItem override = tree.findItemByUid(getInfo().getNameOverrideTarget());
        // Only a StringDevice can override the name; an item of any other type is ignored.
        if(override instanceof StringDevice) {
            nameDevice = (StringDevice) override;
            if(nameListener == null)
                nameListener = () -> notifyListeners(StateUpdateMode.CHANGE);
            nameDevice.addListener(false, StateUpdateMode.CHANGE, nameListener);
        }
    }

    //called post-attach()
    protected void notifyVisibilityChanged()
    {
        if(info.hasDynamicVisibility()){
            // Runs the listener once to compute visibleByRules from the targets collected in
            // attach().
            getVisibilityListener().stateUpdated();
        }
    }

    public void dispose() {
        // Also detaches this item from its visibility targets and name device, then marks it not
        // visible.
        clearListeners();
        //remove from target
        Map<String, TopologyItem> targets = getVisibilityTargets();
        if (targets != null) {
            //remove listener from targets
            for (TopologyItem target : targets.values()) {
                target.removeListener(StateUpdateMode.CHANGE, visibilityListener);
            }
            //remove targets themselves
            if (visibilityTargets != null) {
                visibilityTargets.clear();
            }
        }
        if(nameDevice != null)
        {
            nameDevice.removeListener(StateUpdateMode.CHANGE, nameListener);
            nameDevice = null;
        }

        group = null;

        visibleFlag = false;
    }

    /**
     * Adds the devices this item depends on: its visibility targets and its name device.
     * @param devices collection to add to
     */
    public void collectDevices(Collection<Device<?>> devices) {
        Map<String, TopologyItem> targets = getVisibilityTargets();
        if (targets != null) {
            for (TopologyItem target : targets.values()) {
                // Only targets that are devices are collected; other items are skipped.
                if(target instanceof Device)
                    devices.add((Device<?>) target);
            }
        }
        if(nameDevice != null)
            devices.add(nameDevice);
    }
}
