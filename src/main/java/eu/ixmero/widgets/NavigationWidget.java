/*
 * Widget whose display name can come from a string device. Attach looks up the device named by the
 * info's name-device uid. Only when it is a StringDevice does attach keep it and subscribe, so
 * name changes re-notify this widget's listeners. getName returns the device's translated state
 * text, or the widget title when no such device was kept.
 */
package eu.ixmero.widgets;

import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.devices.primitive.StringDevice;
import eu.ixmero.info.widgetinfo.NavigationWidgetInfo;

import java.util.Collection;

public class NavigationWidget extends Widget {

    private StringDevice nameDevice;
    /**
     * One listener instance is held so that dispose removes the same one attach added.
     */
    private StateListener nameListener = () -> notifyListeners(StateUpdateMode.CHANGE);

    public NavigationWidget(NavigationWidgetInfo info) {
        super(info);
    }

    @Override
    protected final void attach(DeviceGroup tree) {
        super.attach(tree);
        Device<?> nameDevice = tree.findDeviceByUid(getInfo().getNameDeviceUid());
        // A missing device fails instanceof, as does one of another type. Either way the field
        // stays null, and getName falls back to the title.
        if (nameDevice instanceof StringDevice) {
            this.nameDevice = (StringDevice) nameDevice;
            this.nameDevice.addListener(true, StateUpdateMode.CHANGE, nameListener);
        }
    }

    @Override
    public final void dispose() {
        super.dispose();
        if (nameDevice != null) nameDevice.removeListener(StateUpdateMode.CHANGE, nameListener);
    }

    public final StringDevice getNameDevice() {
        return nameDevice;
    }

    public final String getName() {
        if (nameDevice != null) {
            return nameDevice.getTranslatedStateText();
        } else {
            return getTitle();
        }
    }

    @Override
    public final void collectDevices(Collection<Device<?>> collectionToFill) {
        super.collectDevices(collectionToFill);
        // Delegates to the device's collectDevices; nothing is added when no name device was kept.
        if (nameDevice != null) nameDevice.collectDevices(collectionToFill);
    }

    @Override
    public final NavigationWidgetInfo getInfo() {
        return (NavigationWidgetInfo) super.getInfo();
    }
}
