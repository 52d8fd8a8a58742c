/*
 * Base state for items placed on screens. Most settings are boxed fields that stay null until set,
 * and their getters substitute defaults; setters store a value and call notifyChange only when it
 * differs by ObjectUtils.equals. initialize must run after construction or deserialization so the
 * visibility rules get initialized and their changes reach this info through rulesListener.
 * importFrom copies the settings of another info, and findSimilarInfo maps a referenced device
 * onto its counterpart on another controller.
 */
package eu.ixmero.info;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.config.ProjectConfig;
import eu.ixmero.generic.ObservableBase;
import eu.ixmero.info.controllerinfo.ControllerInfo;
import eu.ixmero.info.deviceinfo.DeviceInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Shared info of everything placed in the screens: groups, devices, widgets and shortcuts. The
 * boxed fields stay null when unset, and their getters then return the defaults.
 */
public abstract class TopologyInfo extends SecuredInfo {
    private static final long serialVersionUID = -3430766991315712250L;

    /**
     * How the item is shown. Device hides the HIDDEN types, and the pollers skip NONE,
     * HIDDEN_NOT_REFRESHED and PRESET.
     */
    public enum GuiType {
        NONE,
        STATIC,
        SYSTEM_JUMP,
        BACK_BUTTON,
        HIDDEN_NOT_REFRESHED,
        HIDDEN_REFRESHED,
        STRING_DEFAULT,
        ANALOG_DEFAULT,
        ANALOG_CIRCULAR,
        ANALOG_COLOR_HSV,
        ENUM_DEFAULT,
        ENUM_DEFAULT_WIDGET,
        MULTI_ANALOG_DEFAULT,
        PRESET,
        SCHEDULER_DEFAULT,
        THERMOSTAT_SWITCH_DEFAULT,
        TIME_DEFAULT,
    }

    /**
     * The platforms an item is shown on, see GlobalContext.supportsDeviceType.
     */
    public enum DeviceType {
        ANY,
        MOBILE,
        TP,
        DESKTOP,
        MOBILE_TP,
        DESKTOP_TP,
        MOBILE_DESKTOP,
    }

    private GuiType guiType;

    private String icon;
    private String color;

    protected Boolean showHeader;

    private DeviceType deviceType;
    private static final DeviceType defaultDeviceType = DeviceType.ANY;

    /**
     * Uid of the item whose visibility this item follows, or the opposite of it when inverted.
     */
    private String visibilityReference;
    private Boolean visibilityReferenceInverted;
    private static final boolean defaultVisibilityReferenceInverted = false;

    private Visibility.Rules dynamicVisibilityRules;

    /**
     * Set on infos that are parts of another device.
     */
    private Boolean inner;

    /**
     * Not serialized, so initialize creates it again and attaches it to the rules.
     */
    private transient ObservableBase.ChangeListener rulesListener;

    public TopologyInfo(String name) {
        super(name);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Creating the listener only when absent keeps one listener per info across repeated
        // initialize calls.
        if (rulesListener == null) {
            rulesListener = (observable) -> notifyChange();
        }
        // A rule change is reported as a change of this info.
        if (dynamicVisibilityRules != null) {
            dynamicVisibilityRules.initialize();
            dynamicVisibilityRules.addListener(rulesListener);
        }
    }

    /**
     * Gets the gui types this info may be shown as. The first one is the default.
     * @return
     *          the supported gui types
     */
    public List<GuiType> getSupportedGuiTypes() {
        return Collections.singletonList(GuiType.NONE);
    }

    public GuiType getDefaultGuiType() {
        List<GuiType> supported = getSupportedGuiTypes();
        // A subclass that returns null or an empty list still yields NONE here, so getGuiType
        // never returns null.
        if (supported == null || supported.isEmpty()) {
            return GuiType.NONE;
        }
        return supported.get(0);
    }

    /**
     * An unset gui type gives the default one.
     */
    public GuiType getGuiType() {
        if (guiType == null) {
            // Example: an AdvancedThermostatDeviceInfo with no stored type returns
            // THERMOSTAT_SWITCH_DEFAULT, the only entry of its list; storing null through
            // setGuiType brings this default back.
            return getDefaultGuiType();
        }
        return guiType;
    }

    public void setGuiType(GuiType guiType) {
        // Passing null clears the stored type, and an equal value sends no notification, so
        // listeners fire only on real changes.
        if (!ObjectUtils.equals(this.guiType, guiType)) {
            this.guiType = guiType;
            notifyChange();
        }
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        if (!ObjectUtils.equals(this.icon, icon)) {
            this.icon = icon;
            notifyChange();
        }
    }

    public String getColor() {
        return color;
    }

    /**
     * An unset flag means no header.
     */
    public boolean getShowHeader() {
        return Boolean.TRUE.equals(showHeader);
    }

    public void setShowHeader(Boolean showHeader) {
        if (!ObjectUtils.equals(this.showHeader, showHeader)) {
            this.showHeader = showHeader;
            notifyChange();
        }
    }

    /**
     * Whether the item is drawn in the widget style.
     */
    public boolean hasWidgetStyle() {
        return true;
    }

    /**
     * Never null, so it can be switched on.
     */
    public DeviceType getDeviceType() {
        if (deviceType == null) {
            return defaultDeviceType;
        }
        return deviceType;
    }

    public String getVisibilityReference() {
        return visibilityReference;
    }

    public boolean getVisibilityReferenceInverted() {
        if (visibilityReferenceInverted == null) {
            return defaultVisibilityReferenceInverted;
        }
        return visibilityReferenceInverted;
    }

    /**
     * True when rules are set and they can hide the item: a rule exists or the item is hidden by
     * default.
     */
    public boolean hasDynamicVisibility() {
        // Example: a rules object with no rules and default hidden false gives false, as if no
        // rules were set; the same object with default hidden true gives true.
        return dynamicVisibilityRules != null
                && (!dynamicVisibilityRules.getRules().isEmpty() || dynamicVisibilityRules.getDefaultHidden());
    }

    public Visibility.Rules getDynamicVisibilityRules() {
        return dynamicVisibilityRules;
    }

    public void setInner(boolean inner) {
        // The primitive is boxed for the comparison, so the first call on an unset flag notifies
        // even when it passes false.
        if (!ObjectUtils.equals(this.inner, inner)) {
            this.inner = inner;
            notifyChange();
        }
    }

    /**
     * Copies the shared topology settings of another info, then notifies once.
     */
    public void importFrom(TopologyInfo other) {
        // The cast selects the SecuredInfo overload; without it the call would resolve to this
        // method again and recurse without end.
        importFrom((SecuredInfo) other);

        // Fields are assigned directly instead of through the setters, so listeners get one
        // notification at the end rather than one per field.
        this.guiType = other.guiType;
        this.icon = other.icon;
        this.color = other.color;
        this.showHeader = other.showHeader;
        this.deviceType = other.deviceType;
        this.visibilityReference = other.visibilityReference;
        this.visibilityReferenceInverted = other.visibilityReferenceInverted;
        // The rules are copied, so the two infos do not share listeners.
        this.dynamicVisibilityRules = other.dynamicVisibilityRules != null ? other.dynamicVisibilityRules.makeCopy() : null;
        if (this.dynamicVisibilityRules != null) {
            // The copy gets this info's listener, so later edits of the copied rules are reported
            // here; rulesListener is only ever assigned in initialize.
            this.dynamicVisibilityRules.addListener(rulesListener);
        }

        notifyChange();
    }

    /**
     * Finds the info that stands for oldTarget on another controller: a device info of the same
     * class, bound to that controller, whose bindings match one by one. An info that is not a
     * device is not tied to a controller, so it is returned as it is.
     *
     * @return the similar info, or null if none is found
     */
    protected Info findSimilarInfo(Info oldTarget, ProjectConfig config, String newControllerUid) {
        if (!(oldTarget instanceof DeviceInfo)) {
            return oldTarget;
        }
        DeviceInfo oldDevice = (DeviceInfo) oldTarget;
        // A device already on the new controller is its own counterpart.
        if (ObjectUtils.equals(oldDevice.getControllerId(), newControllerUid)) {
            return oldDevice;
        }
        ControllerInfo controller = config.getController(newControllerUid);
        // An unknown controller uid, or an old device without bindings, leaves nothing to match
        // against, so the result is null.
        if (controller == null) {
            return null;
        }
        List<BindingInfo> oldBindings = oldDevice.getBindings();
        if (oldBindings == null || oldBindings.isEmpty()) {
            return null;
        }
        // Every device in all screens is scanned; the first candidate of exactly the same class,
        // on the new controller, with the same number of bindings whose pairs all match, is
        // returned.
        for (DeviceInfo candidate : config.getAllScreens().getAll(DeviceInfo.class)) {
            if (candidate.getClass() != oldDevice.getClass()
                    || !ObjectUtils.equals(candidate.getControllerId(), newControllerUid)) {
                continue;
            }
            List<BindingInfo> bindings = candidate.getBindings();
            if (bindings == null || bindings.size() != oldBindings.size()) {
                continue;
            }
            boolean same = true;
            // The loop stops at the first mismatch; pairs are compared by BindingInfo.matches with
            // the new controller's type, and a null on either side counts as a mismatch. Example:
            // old bindings [a, b] against candidate bindings [a2, c] stop after the second pair,
            // and the candidate is skipped.
            for (int i = 0; i < bindings.size() && same; i++) {
                same = oldBindings.get(i) != null && bindings.get(i) != null
                        && oldBindings.get(i).matches(controller.getType(), bindings.get(i));
            }
            if (same) {
                return candidate;
            }
        }
        return null;
    }

    @Override
    public Collection<String> getResources() {
        // The LinkedHashSet keeps the superclass resources first and in their order, and drops an
        // icon that is already among them.
        Set<String> resources = new LinkedHashSet<>(super.getResources());
        // An info without an icon adds null to the set.
        resources.add(icon);
        return resources;
    }
}
