/*
 * Shows the alarm manager device of the widget's controller. attach looks the device up through
 * the controller's special devices and subscribes to its CHANGE events. Each change is re-emitted
 * as a CHANGE of this widget. dispose removes that subscription, and collectDevices adds the alarm
 * manager's devices to the caller's collection.
 */
package eu.ixmero.widgets;

import eu.ixmero.controller.Controller;
import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.hardware.alarm.AlarmManagerDevice;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.info.widgetinfo.AlarmsWidgetInfo;
import eu.ixmero.info.widgetinfo.WidgetInfo;
import eu.ixmero.info.widgetinfo.WidgetWithControllerInfo;
import eu.ixmero.utils.Log;

import java.util.Collection;

public class AlarmsWidget extends WidgetWithController {
    /**
     * Null before attach, when the widget has no controller, or when the controller has no alarm
     * manager.
     */
    private AlarmManagerDevice alarmManager;


    /**
     * Re-emits every alarm manager change as a change of this widget.
     */
    private final StateListener stateListener = () -> {
        notifyListeners(StateUpdateMode.CHANGE);
    };

    public AlarmsWidget(AlarmsWidgetInfo info) {
        super(info);
    }


    @Override
    protected final void attach(DeviceGroup tree) {
        super.attach(tree);

        Controller controller = this.getController();
        // With no controller the manager stays unset, so dispose and collectDevices skip it.
        if (controller == null) {
            Log.warn("Controller is null for widget " + this.getUid());
            return;
        }

        alarmManager = controller.getSpecialDevices().getAlarmManagerDevice();
        // The listener is added only when the controller provides an alarm manager.
        if (alarmManager != null)
            alarmManager.addListener(false, StateUpdateMode.CHANGE, stateListener);
    }


    @Override
    public final void dispose() {
        super.dispose();
        if (alarmManager != null)
            alarmManager.removeListener(StateUpdateMode.CHANGE, stateListener);
    }


    @Override
    public final void collectDevices(Collection<Device<?>> collectedDevices) {
        super.collectDevices(collectedDevices);
        // Adds the alarm manager's devices only when one was found during attach.
        if (alarmManager != null)
            alarmManager.collectDevices(collectedDevices);
    }

    public final AlarmManagerDevice getAlarmManager() {
        return alarmManager;
    }


    @Override
    public final WidgetWithControllerInfo getWidgetWithControllerInfo() {
        // All three info accessors return the controller info cast to AlarmsWidgetInfo.
        return (AlarmsWidgetInfo) super.getWidgetWithControllerInfo();
    }




    @Override
    public final WidgetInfo getWidgetInfo() {
        return (AlarmsWidgetInfo) super.getWidgetWithControllerInfo();
    }



    @Override
    public final TopologyInfo getInfo() {
        return (AlarmsWidgetInfo) super.getWidgetWithControllerInfo();
    }
}
