/*
 * Device description whose value is one of an ordered list of StateInfo states, with a read
 * binding and a write binding. initialize creates the list and registers one shared listener on
 * each state, so state edits, adds and removes are all forwarded to notifyChange. State labels are
 * offered as translatable texts unless translation is switched off, and state icons are always
 * reported as resources. initialize must run before addState or removeState, because both use the
 * list and the listener it sets up.
 */
package eu.ixmero.info.deviceinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.generic.Quadruple;
import eu.ixmero.info.StringSetterInfo;
import eu.ixmero.register.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.iterators.IteratorChain;
import org.apache.commons.collections4.iterators.SingletonIterator;
import org.apache.commons.lang3.ObjectUtils;

public abstract class StatesDeviceInfo<StateType extends StateInfo> extends DeviceInfo implements StringSetterInfo {
    private static final long serialVersionUID = -8529312659698301437L;

    /**
     * Order matters here: getStatePosition and getStateAtPosition work with indexes in this list.
     */
    private List<StateType> states;

    /**
     * Transient, so it is not restored with the object; initialize rebuilds it and registers it on
     * every state again.
     */
    private transient StateListener stateListener;

    private BindingInfo readBinding;

    private BindingInfo writeBinding;

    /**
     * Null means unset, and getTranslateStates then reads it as true.
     */
    private Boolean translateStates;

    public StatesDeviceInfo(String label) {
        super(label);
    }

    @Override
    public void initialize() {
        super.initialize();
        stateListener = new StateListener();
        // A list that is still null becomes an empty one, so later adds and loops work.
        if (states == null)
            states = new ArrayList<>();
        for (StateInfo stateInfo : states) {
            stateInfo.initialize();
            stateInfo.addListener(stateListener);
        }
    }

    public void addState(StateType stateInfo) {
        states.add(stateInfo);
        // Registering the listener together with the add means edits to the new state also reach
        // notifyChange. removeState undoes both steps.
        stateInfo.addListener(stateListener);
        notifyChange();
    }

    public void addStates(List<StateType> stateInfos) {
        for (StateType stateInfo : stateInfos)
            addState(stateInfo);
    }

    public void removeState(StateType stateInfo) {
        states.remove(stateInfo);
        stateInfo.removeListener(stateListener);
        notifyChange();
    }

    public int getStatePosition(StateType state) {
        return states.indexOf(state);
    }

    public StateType getStateAtPosition(long position) {
        // Bounds are checked on the long before the int cast. With three states, -1 or 3 returns
        // null instead of throwing an exception.
        if (position >= states.size() || position < 0)
            return null;
        return states.get((int) position);
    }

    public StateType findStateInfoAccordingToLabel(String label) {
        // A null label returns null at once. Otherwise the first state in list order whose label
        // equals it wins.
        if (label == null)
            return null;

        for (StateInfo stateInfo : getStates()) {
            if (ObjectUtils.equals(stateInfo.getLabel(), label))
                return (StateType) stateInfo;
        }
        return null;
    }

    /* Editable stateInfos, notify changes when changed */

    public List<StateType> getStates() {
        // Read-only view, so every change goes through addState and removeState and listener
        // registration stays paired.
        return Collections.unmodifiableList(states);
    }

    @Override
    public List<BindingInfo> getBindings() {
        // A new mutable list on each call, so subclasses can append further bindings to it.
        List<BindingInfo> bindingInfos = new ArrayList<>();
        bindingInfos.add(readBinding);
        // Read-only devices leave out the write binding, while getAllBindings always has both.
        if (!isCheckedReadonly())
            bindingInfos.add(writeBinding);
        return bindingInfos;
    }

    @Override
    public List<BindingInfo> getAllBindings() {
        List<BindingInfo> bindingInfos = new ArrayList<>();
        bindingInfos.add(readBinding);
        bindingInfos.add(writeBinding);
        return bindingInfos;
    }

    @Override
    public BindingInfo getReadBinding() {
        return readBinding;
    }

    @Override
    public BindingInfo getWriteBinding() {
        return writeBinding;
    }

    @Override
    protected void initializeBindings() {
        super.initializeBindings();
        if (readBinding == null)
            readBinding = new BindingInfo("Read", true);
        if (writeBinding == null)
            writeBinding = new BindingInfo("Write", false);
    }


    private class StateListener implements StateInfo.Listener {
        @Override
        public void stateInfoChanged(StateInfo stateInfo) {
            notifyChange();
        }
    }

    @Override
    public Collection<String> getTexts() {
        // LinkedHashSet keeps the parent's texts first, in order, and drops duplicate state
        // labels.
        Set<String> texts = new LinkedHashSet<>(super.getTexts());
        if (!getTranslateStates())
            return texts;

        for (StateInfo stateInfo : getStates())
            texts.add(stateInfo.getLabel());
        return texts;
    }

    @Override
    public Iterator<Quadruple<String, String, String, Object>> textsIterator(String position) {
        IteratorChain<Quadruple<String, String, String, Object>> concatenated = new IteratorChain<>();
        concatenated.addIterator(super.textsIterator(position));
        if (!getTranslateStates())
            return concatenated;

        // Example: position "root" and name "Lamp" give "root/Lamp" for every state entry.
        String fullPosition = position + "/" + getName();

        // The counter follows list order and yields keys "State 0", "State 1" and so on.
        int i = 0;
        for (StateInfo stateInfo : getStates()) {
            concatenated.addIterator(new SingletonIterator<>(new Quadruple<>(fullPosition, "State " + i, stateInfo.getLabel(), stateInfo)));
            i++;
        }

        return concatenated;
    }

    @Override
    public void renameTexts(String oldName, String text) {
        super.renameTexts(oldName, text);
        if (!getTranslateStates())
            return;

        for (StateInfo stateInfo : getStates()) {
            // Every state whose label equals oldName is renamed, not only the first. A null
            // oldName matches states with a null label.
            if (ObjectUtils.equals(stateInfo.getLabel(), oldName))
                stateInfo.setLabel(text);
        }
    }

    @Override
    public Collection<String> getResources() {
        Set<String> resources = new LinkedHashSet<>(super.getResources());
        // Icons are collected whether or not states are translated.
        for(StateInfo stateInfo : getStates())
            resources.add(stateInfo.getIcon());
        return resources;
    }

    @Override
    public List<DataType> getSupportedModbusDataTypes() {
        return Arrays.asList(
                DataType.UNSIGNED_WORD, DataType.UNSIGNED_LONG,
                DataType.SIGNED_WORD, DataType.SIGNED_LONG);
    }

    @Override
    public boolean isModbusCapable() {
        return true;
    }

    public boolean getTranslateStates() {
        if (translateStates == null)
            return true;
        return translateStates;
    }

    public void setTranslateStates(Boolean translateStates) {
        this.translateStates = translateStates;
        notifyChange();
    }
}
