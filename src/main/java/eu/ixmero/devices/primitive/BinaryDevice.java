/*
 * Wraps an EnumDevice built from a renamed copy of the same info, so that state, connection
 * status, sending and update times all live in that inner device. A listener on the inner device
 * turns its enum position into this device's BooleanValue, and writes go the other way by turning
 * true or false into the position of the active or passive state. Formatting, icons and colours
 * come from the active or passive EnumStateInfo that matches the current boolean.
 */
package eu.ixmero.devices.primitive;

import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.interfaces.StringSetter;
import eu.ixmero.info.deviceinfo.BinaryDeviceInfo;
import eu.ixmero.info.deviceinfo.EnumDeviceInfo;
import eu.ixmero.info.deviceinfo.EnumStateInfo;
import eu.ixmero.state.BooleanValue;
import eu.ixmero.state.LongValue;
import eu.ixmero.state.Status;
import eu.ixmero.state.Value;
import eu.ixmero.utils.Log;

/**
 * Boolean type device that has 2 states. Enable / Disable or Yes / No etc...
 * True/ON/True is active state and opposite is passive.
 */

public class BinaryDevice extends Device<Boolean> implements StringSetter {

    /**
     * Holds the real enum state; every read and write of the boolean state goes through it.
     */
    private EnumDevice innerDevice;

    public BinaryDevice(BinaryDeviceInfo info){
        super(info);
        state = new BooleanValue();

        // create inner enum device from a copy of the info
        EnumDeviceInfo copy = info.makeClassOverriddenCopy(EnumDeviceInfo.class);
        // The suffix keeps the inner device's name apart from this device's name.
        copy.setName(copy.getName() + " - inner");
        innerDevice = new EnumDevice(copy);
        // With StateUpdateMode.ALWAYS, each inner update is mirrored here; position 0 becomes
        // false, 1 becomes true, and anything else, null included, becomes a null value, while the
        // status is copied unchanged.
        innerDevice.addListener(false, StateUpdateMode.ALWAYS, new StateListener() {
            @Override
            public synchronized void stateUpdated() {
                BooleanValue booleanState = getBinaryValue();
                LongValue enumState = innerDevice.getEnumValue();
                Long position = enumState.getValue();
                if (position != null && position < 2) {
                    if (position == 0){
                        booleanState.setKnownValue(Boolean.FALSE);
                    } else if (position == 1){
                        booleanState.setKnownValue(Boolean.TRUE);
                    }
                } else {
                    booleanState.setKnownValue(null);
                }
                // The status comes from the inner value, so a NO_CONNECTION there shows up here
                // even when the boolean is unchanged.
                booleanState.setStatus(enumState.getStatus());
                applyState(booleanState);
            }
        });
    }

    @Override
    public final boolean isEnabled() {
        return innerDevice.isEnabled();
    }

    public final BooleanValue getBinaryValue(){
        return (BooleanValue) super.getState();
    }

    @Override
    public void sendState(boolean force, boolean generic){
        innerDevice.sendState(force, generic);
    }

    @Override
    public final long getLastUpdateTime(){
        return innerDevice.getLastUpdateTime();
    }

    @Override
    public final boolean setConnectionState(Status status) {
        return innerDevice.setConnectionState(status);
    }

    /**
     * True picks the active state and false the passive one, and the inner device gets that
     * state's position from the info; for example, a passive state stored at position 0 makes the
     * inner value 0. Null only logs a warning and changes nothing.
     */
    private void setStateValue(Boolean value){
        if (value == null) {
            Log.warn("BinaryDevice setStateValue null");
        } else {
            EnumStateInfo state;
            if (value){
                state = getDeviceInfo().getActiveState();
            } else {
                state = getDeviceInfo().getPassiveState();
            }
            innerDevice.setLongValue(getDeviceInfo().getStatePosition(state));
        }
    }

    public final boolean isActive(){
        // A null state or null value counts as passive.
        return state != null && state.getValue() != null ? state.getValue() : false;
    }

    public final void activate(){
        setStateValue(Boolean.TRUE);
    }

    public final void deactivate(){
        setStateValue(Boolean.FALSE);
    }

    /**
     * When the state is not KNOWN, toggle does not guess a direction; it calls sendState(false,
     * true) on the inner device and flips nothing.
     */
    public final void toggle(){
        if (state.getStatus() != Status.KNOWN){
            sendState(false, true);
        } else if (isActive()) {
            deactivate();
        } else {
            activate();
        }
    }

    @Override
    public final String formatState(Value stateValue) {
        // A NO_CONNECTION value is still shown with its last boolean label; any other unknown
        // value, or a null boolean, gives Value.NA.
        if (stateValue.isKnown() || stateValue.getStatus() == Status.NO_CONNECTION) {
            Boolean value = ((BooleanValue)stateValue).getValue();
            if (value != null){
                if (value){
                    return getDeviceInfo().getActiveState().getLabel();
                } else {
                    return getDeviceInfo().getPassiveState().getLabel();
                }
            }
        }
        return Value.NA;
    }

    public final EnumStateInfo getStateInfo(boolean active){
        if (active){
            return getDeviceInfo().getActiveState();
        } else {
            return getDeviceInfo().getPassiveState();
        }
    }

    @Override
    public final boolean isEqualTo(String string) {
        // An unknown state never matches, whatever the string.
        if (!super.getState().isKnown()) {
            return false;
        }

        if (string == null || string.equals("")) {
            // An empty or null string matches only a null value on an automatable device.
            return super.getState().getValue() == null && getDeviceInfo().isAutomatable();
        } else {
            if (string.equals("true")) {
                return isActive();
            } else if (string.equals("false")) {
                return !isActive();
            } else {
                // if value is state name of enum state
                return innerDevice.isEqualTo(string);
            }
        }
    }

    @Override
    public final void setFromString(String string) {
        // When another device is the setpoint, the whole string is passed to it, so the cast
        // assumes that device is also a BinaryDevice.
        if (getSetpointDevice() != this){
            ((BinaryDevice) getSetpointDevice()).setFromString(string);
            return;
        }
        if (string == null || string.equals("")) {
            // This reaches the null branch of setStateValue, which logs a warning and does not
            // clear the state.
            setStateValue((Boolean) null);
        } else {
            // Order-based devices accept only "true", "1", "false" and "0"; any other string is
            // ignored without a warning.
            if (getDeviceInfo().isOrderBased()){
                if (string.equals("true") || string.equals("1")){
                    activate();
                } else if (string.equals("false") || string.equals("0")){
                    deactivate();
                }
            } else {
                innerDevice.setFromString(string);
            }
        }
    }

    @Override
    public final String getSubtitle(){
        BooleanValue booleanValue = (BooleanValue) super.getState();
        // A null value falls back to the device's own icon instead of a state icon.
        if (booleanValue.getValue() == null){
            return getDeviceInfo().getIcon();
        } else {
            if (!booleanValue.isTrue()) {
                return  getDeviceInfo().getPassiveState().getIcon();
            } else {
                return  getDeviceInfo().getActiveState().getIcon();
            }
        }
    }

    @Override
    public final String getTooltip() {
        BooleanValue booleanState = (BooleanValue) super.getState();
        if (booleanState != null && booleanState.getValue() != null) {
            if (!booleanState.isTrue()) {
                return getDeviceInfo().getPassiveState().getColor();
            } else {
                return getDeviceInfo().getActiveState().getColor();
            }
        } else {
            return getDeviceInfo().getColor();
        }
    }

    @Override
    public final String valueToString(Boolean value) {
        // Always logs an error with a stack trace and returns null; formatState gives the text for
        // a value instead.
        Log.error("DO NOT USE THIS METHOD", new Exception());
        return null;
    }

    @Override
    public final void setState(Boolean value) {
        // Goes through setStateValue, so null is only logged.
        setStateValue((Boolean) value);
    }

    @Override
    public final Value getState() {
        return super.getState();
    }

    @Override
    public final BinaryDeviceInfo getDeviceInfo() {
        return (BinaryDeviceInfo) super.getDeviceInfo();
    }

    @Override
    public final BinaryDeviceInfo getInfo() {
        return (BinaryDeviceInfo) super.getDeviceInfo();
    }

}
