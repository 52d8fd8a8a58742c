/*
 * Builds a read-only text identifier from three inner analog devices, which read an object type,
 * an object id and a member id through bindings copied from the info. A listener on all three
 * rebuilds the combined StringValue whenever one of them changes and applies it to this device.
 * sendState and dispose act on this device first and are then forwarded to the three inner
 * devices.
 */
package eu.ixmero.devices.hardware;

import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.primitive.AnalogDevice;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.info.deviceinfo.AnalogDeviceInfo;
import eu.ixmero.info.deviceinfo.IdDeviceInfo;
import eu.ixmero.state.DecimalValue;
import eu.ixmero.state.StringValue;
import eu.ixmero.state.Status;
import eu.ixmero.state.Value;
import eu.ixmero.utils.DurationFormatter;
import eu.ixmero.utils.Log;

public class IdDevice extends Device {

    private AnalogDevice objectTypeDevice;
    private AnalogDevice objectIdDevice;
    private AnalogDevice memberIdDevice;

    public IdDevice(IdDeviceInfo info) {
        super(info);
        state = new StringValue();

        //init listener
        StateListener listener = () -> {
            DecimalValue type = objectTypeDevice.getState();
            DecimalValue id = objectIdDevice.getState();
            DecimalValue member = memberIdDevice.getState();

            StringValue st = getState();
            // All three parts must be known; otherwise only the status is set to UNKNOWN. Type and
            // member go through format, the id goes through convert, and the three are joined by
            // single spaces.
            if (type.isKnown() && id.isKnown() && member.isKnown()) {
                st.setKnownValue(DurationFormatter.format(type.getValue().intValue()) + " " + DurationFormatter.convert(id.getValue().intValue()) + " " + DurationFormatter.format(member.getValue().intValue()));
            } else {
                st.setStatus(Status.UNKNOWN);
            }
            applyState(st);
        };

        //type
        AnalogDeviceInfo typeInfo = new AnalogDeviceInfo("Object type");
        // Each inner device is read-only, uses this device's controller id and copies its
        // object-type binding. The id and member-id devices below are set up the same way.
        typeInfo.setReadonly(true);
        typeInfo.setInner(true);
        typeInfo.setControllerId(info.getControllerId());
        typeInfo.getReadBinding().copyFrom(info.getObjectTypeBinding());
        objectTypeDevice = new AnalogDevice(typeInfo);

        //id
        AnalogDeviceInfo idInfo = new AnalogDeviceInfo("Object id");
        idInfo.setReadonly(true);
        idInfo.setInner(true);
        idInfo.setControllerId(info.getControllerId());
        idInfo.getReadBinding().copyFrom(info.getObjectIdBinding());
        objectIdDevice = new AnalogDevice(idInfo);

        //member id
        AnalogDeviceInfo memberIdInfo = new AnalogDeviceInfo("Member id");
        memberIdInfo.setReadonly(true);
        memberIdInfo.setInner(true);
        memberIdInfo.setControllerId(info.getControllerId());
        memberIdInfo.getReadBinding().copyFrom(info.getMemberIdBinding());
        memberIdDevice = new AnalogDevice(memberIdInfo);

        objectTypeDevice.addListener(true, StateUpdateMode.CHANGE, listener);
        objectIdDevice.addListener(true, StateUpdateMode.CHANGE, listener);
        memberIdDevice.addListener(true, StateUpdateMode.CHANGE, listener);
    }

    @Override
    public String formatState(Value state) {
        return null;
    }

    @Override
    protected String valueToString(Object val) {
        Log.error("DO NOT USE THIS METHOD", new Exception());
        return null;
    }

    @Override
    public void sendState(boolean force, boolean updateStatus) {
        super.sendState(force, updateStatus);
        objectTypeDevice.sendState(force, updateStatus);
        objectIdDevice.sendState(force, updateStatus);
        memberIdDevice.sendState(force, updateStatus);
    }
    
    /**
     * Returns the same object as getState(), typed as a StringValue.
     */
    public StringValue getIdState() {
        return getState();
    }

    @Override
    public StringValue getState() {
        return (StringValue) super.getState();
    }

    @Override
    public IdDeviceInfo getInfo() {
        return (IdDeviceInfo) super.getInfo();
    }

    @Override
    public void dispose() {
        super.dispose();
        objectTypeDevice.dispose();
        objectIdDevice.dispose();
        memberIdDevice.dispose();
    }

}
