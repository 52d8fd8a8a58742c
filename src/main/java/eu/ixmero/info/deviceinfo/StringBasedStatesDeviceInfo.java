/*
 * States device whose states carry string read ids and write ids, adding a third "States string"
 * binding next to the read and write bindings. The extra binding is copied from the read binding
 * at setup. While automatic states binding is on, each getStatesBinding call refreshes its object
 * id and type from the read binding. It joins getBindings only when the device is neither order
 * based nor automatic, and it is always in getAllBindings.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public abstract class StringBasedStatesDeviceInfo<T extends EnumStateInfo> extends StatesDeviceInfo<T> {
    private static final long serialVersionUID = -8529312659698301437L;

    /**
     * Null means unset, and isOrderBased then returns the default of false.
     */
    private Boolean isOrderBased;
    private static final boolean defaultIsOrderBased = false;

    /**
     * Null means unset, and hasAutomaticStatesBinding then returns the default of true.
     */
    private Boolean automaticStatesBinding;
    private static final boolean defaultAutomaticStatesBinding = true;

    private BindingInfo statesBinding;

    public StringBasedStatesDeviceInfo(String label) {
        super(label);
    }

    @Override
    public void makeAsSetpoint(boolean isSetpoint) {
        super.makeAsSetpoint(isSetpoint);
        // Becoming a setpoint copies each state's write id into its read id. Turning the setpoint
        // off leaves the ids unchanged.
        if (isSetpoint) {
            for (T state : getStates()) {
                state.setReadId(state.getWriteId());
            }
        }
    }

    public boolean isOrderBased() {
        if (isOrderBased == null)
            return defaultIsOrderBased;
        return isOrderBased;
    }

    public void setOrderBased(boolean orderBased) {
        // Notifies only on a real change. Because the stored Boolean starts null, the first
        // explicit call always counts as a change.
        if (!ObjectUtils.equals(isOrderBased, orderBased)) {
            isOrderBased = orderBased;

            notifyChange();
        }
    }

    public Boolean hasAutomaticStatesBinding() {
        return automaticStatesBinding == null ? defaultAutomaticStatesBinding : automaticStatesBinding;
    }

    public void setAutomaticStatesBinding(boolean automaticStatesBinding) {
        if (!ObjectUtils.equals(this.automaticStatesBinding, automaticStatesBinding)) {
            this.automaticStatesBinding = automaticStatesBinding;

            notifyChange();
        }
    }

    public BindingInfo getStatesBinding() {
        if (hasAutomaticStatesBinding()) {
            // Copied on every call, so later changes to the read binding show up here while
            // automatic mode is on.
            statesBinding.setObjectId(getReadBinding().getObjectId());
            statesBinding.setObjectType(getReadBinding().getObjectType());
            statesBinding.setMemberId(4353);
        }

        return statesBinding;
    }

    @Override
    protected void initializeBindings() {
        super.initializeBindings();
        // super runs first, so getReadBinding already exists when it is copied here. A states
        // binding that is already present is kept.
        if (statesBinding == null) {
            statesBinding = getReadBinding().copy();
            statesBinding.setLabel("States string");
            statesBinding.setMemberId(4353);
        }
    }

    @Override
    public List<BindingInfo> getBindings() {

        List<BindingInfo> bindings = super.getBindings();
        // Example: when not order based and automatic is off, the list is read, then write unless
        // read-only, then the states binding.
        if (!isOrderBased() && !hasAutomaticStatesBinding()) {
            bindings.add(statesBinding);
        }
        return bindings;
    }

    @Override
    public List<BindingInfo> getAllBindings() {
        List<BindingInfo> bindings = super.getAllBindings();
        bindings.add(statesBinding);
        return bindings;
    }

    public T findStateInfoAccordingToReadId(String readId) {
        // Returns the first state in list order with an equal read id. A null id returns null
        // without searching.
        if (readId == null)
            return null;

        for (T state : getStates()) {
            if (ObjectUtils.equals(state.getReadId(), readId))
                return state;
        }
        return null;
    }

    public T findStateInfoAccordingToWriteId(String writeId) {
        if (writeId == null)
            return null;

        for (T state : getStates()) {
            if (ObjectUtils.equals(state.getWriteId(), writeId))
                return state;
        }
        return null;
    }


}
