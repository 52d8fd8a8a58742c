/*
 * Widget tied to a states device whose uid comes from its info. Attach subscribes to that device
 * so its CHANGE events re-notify this widget's listeners. collectDevices reports the device's own
 * collected devices. dispose unsubscribes and forgets the device.
 */
package eu.ixmero.widgets;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.devices.primitive.StatesDevice;
import eu.ixmero.info.widgetinfo.ImageWidgetInfo;
import eu.ixmero.utils.Log;

import java.util.Collection;

public class ImageWidget extends Widget {
    StatesDevice<?> stateDevice;
    StateListener stateListener;

    public ImageWidget(ImageWidgetInfo info) {
        super(info);
    }

    @Override
    protected final void attach(DeviceGroup tree) {
        super.attach(tree);
        try {
            // Looked up in the global root group rather than in the tree. A device that is not a
            // StatesDevice fails the cast; the catch logs it and leaves no state device.
            stateDevice = (StatesDevice<?>) GlobalContext.rootGroup.findDeviceByUid(getInfo().getStateDeviceUid());
            if (stateDevice != null) {
                stateListener = () -> notifyListeners(StateUpdateMode.CHANGE);
                // The device is registered with initUpdate set to true, under the same CHANGE mode
                // that dispose later removes.
                stateDevice.addListener(true, StateUpdateMode.CHANGE, stateListener);
            }

        } catch (Exception e) {
            Log.error(e);
        }
    }

    @Override
    public final void dispose() {
        super.dispose();
        if (stateDevice != null) {
            // stateListener is assigned whenever stateDevice is non-null, so the same instance is
            // removed here.
            stateDevice.removeListener(StateUpdateMode.CHANGE, stateListener);
            // Clearing the field makes a second dispose do nothing and leaves collectDevices
            // adding nothing afterwards.
            stateDevice = null;
        }
    }

    @Override
    public final void collectDevices(Collection<Device<?>> collectionToFill) {
        super.collectDevices(collectionToFill);
        // The call delegates to the device's collectDevices instead of adding the device directly.
        if (stateDevice != null) stateDevice.collectDevices(collectionToFill);
    }

    @Override
    public final ImageWidgetInfo getInfo() {
        return (ImageWidgetInfo) super.getInfo();
    }
}
