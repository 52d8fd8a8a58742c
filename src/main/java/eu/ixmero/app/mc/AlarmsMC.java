/*
 * Registers MC handlers that look up a controller in ControllerRegistry by the uid they receive
 * and act on its alarm manager or alarm history manager, plus two handlers that read the
 * notification flags of GlobalContext.config. Every per-controller handler goes through manager,
 * so an unknown uid throws IllegalArgumentException. A controller lacking the chosen manager gives
 * an empty list, false, or no action.
 */
package eu.ixmero.app.mc;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.devices.hardware.alarm.Alarm;
import eu.ixmero.devices.hardware.alarm.AlarmManagerDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Alarms of one controller, given by its uid, and the notification settings of the
 * configuration. A controller without an alarm manager has no alarms and nothing to reset.
 */
public class AlarmsMC implements MC.Impl {

    @Override
    public void init() {
        // Newest first; each alarm as {isActive, title, subtitle, description, icon}
        MC.on("alarms::list", (String controllerId) -> alarms(manager(controllerId, false)));
        // Same answer shape as the list, read from the history manager instead.
        MC.on("alarms::history", (String controllerId) -> alarms(manager(controllerId, true)));
        // True while the controller reports that its alarms can be reset
        MC.on("alarms::canReset", (String controllerId) -> {
            AlarmManagerDevice manager = manager(controllerId, false);
            // Reset is offered exactly when the current manager reports an active alarm; no
            // manager gives false.
            return MC.valueOf(manager != null && manager.isAlarmActive());
        });
        MC.on("alarms::reset", (String controllerId) -> {
            AlarmManagerDevice manager = manager(controllerId, false);
            if (manager != null) {
                manager.applyReset();
            }
        });
        // Without a loaded configuration both notification flags answer false rather than
        // throwing.
        MC.on("alarms::showNotifications", () ->
                MC.valueOf(GlobalContext.config != null && GlobalContext.config.getAlarmSettings().isShowNotifications()));
        MC.on("alarms::showCloudNotifications", () ->
                MC.valueOf(GlobalContext.config != null && GlobalContext.config.getAlarmSettings().isShowCloudNotifications()));
    }

    private static AlarmManagerDevice manager(String controllerId, boolean history) {
        Controller controller = ControllerRegistry.getController(controllerId);
        if (controller == null) {
            throw new IllegalArgumentException("Unknown controller " + controllerId);
        }
        // history selects the history manager; either getter may return null, which the callers
        // treat as having no alarms.
        return history ? controller.getSpecialDevices().getAlarmHistoryManagerDevice() : controller.getSpecialDevices().getAlarmManagerDevice();
    }

    private static String alarms(AlarmManagerDevice manager) {
        List<Alarm.SerializableState> alarms = new ArrayList<>();
        if (manager != null) {
            // getSortedAlarms decides the order, and each alarm becomes its serializable state
            // before MC.valueOf turns the list into the returned String; a null manager yields an
            // empty list.
            for (Alarm alarm : manager.getSortedAlarms()) {
                alarms.add(alarm.toSerializableState());
            }
        }
        return MC.valueOf(alarms);
    }
}
