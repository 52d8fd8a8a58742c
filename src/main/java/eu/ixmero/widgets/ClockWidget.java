/*
 * Shows a controller's clock by keeping the difference between the computer clock and the time the
 * controller reports. On attach it picks the controller and fetches two special devices from it: a
 * date-time device and an application-save device. When both exist, it subscribes to both. The
 * date-time listener sets or clears the offset. The other listener sets the active flag.
 * getElapsedTime then reads the controller time from the computer clock and that offset. While
 * this widget has listeners, a timer sends them a CHANGE notification every second. The first
 * addListener starts the timer, and it is cancelled once no listeners remain.
 */
package eu.ixmero.widgets;

import eu.ixmero.controller.Controller;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.controller.climatix.DelegatingController;
import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.hardware.DateTimeDevice;
import eu.ixmero.devices.primitive.BinaryDevice;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.info.widgetinfo.ClockWidgetInfo;
import eu.ixmero.state.Status;
import eu.ixmero.utils.Log;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

public class ClockWidget extends WidgetWithController {
    private Controller controller;
    private DateTimeDevice dateTimeDevice;
    private BinaryDevice activeDevice;

    /**
     * Time offset, local time means time of the controller, offset = computer time - local time
     */
    private long timeOffset;
    /**
     * indicates if the offset in computed and valid
     */
    private boolean timeSet;


    private boolean active;

    private StateListener dateTimeListener;
    private StateListener activeListener;

    public ClockWidget(ClockWidgetInfo info) {
        super(info);
    }

    @Override
    protected final void attach(DeviceGroup tree) {
        super.attach(tree);

        // A configured controller id is kept as is. The id is filled in only when none is set and
        // the registry holds exactly one controller that is a DelegatingController.
        if (getInfo().getControllerId() == null && ControllerRegistry.getControllers().size() == 1 && ControllerRegistry.getControllers().iterator().next() instanceof DelegatingController) {
            getInfo().setControllerId(ControllerRegistry.getControllers().iterator().next().getInfo().getUid());
        }

        controller = ControllerRegistry.getController(getInfo().getControllerId());

        dateTimeDevice = controller.getSpecialDevices().getDateTimeDevice();
        activeDevice = controller.getSpecialDevices().getApplicationSaveDevice();

        // If either device is missing, no listener is added. timeSet and active then stay false,
        // so getElapsedTime returns -1.
        if (dateTimeDevice != null && activeDevice != null) {
            dateTimeDevice.addListener(true, StateUpdateMode.ALWAYS, dateTimeListener = () -> {
                // Any status other than KNOWN marks the offset invalid instead of reusing a stale
                // value.
                if (dateTimeDevice.getState().getStatus() != Status.KNOWN) {
                    setTime(null);
                } else {
                    setTime(dateTimeDevice.getState().getValue());
                }
            });
            // active is true only when the binary value is true and the device itself reports not
            // active. The listener is kept in a field so dispose can remove this exact instance.
            activeDevice.addListener(true, StateUpdateMode.ALWAYS, activeListener = () -> active = activeDevice != null && activeDevice.getBinaryValue().isTrue() && !activeDevice.isActive());
        }
    }

    /**
     * A null time only clears timeSet and leaves the old offset in place. For example, if the
     * computer reads 1,000,000 ms and the controller reports 999,000 ms, the offset becomes 1,000.
     */
    private void setTime(org.joda.time.DateTime currentTime) {

        if (currentTime == null) {
            timeSet = false;
        } else {
            //compute time offset
            timeSet = true;
            timeOffset = System.currentTimeMillis() - currentTime.getMillis();
        }
    }

    /**
     * The active check comes first, so -2 takes precedence over -1. Otherwise the method returns
     * computer time minus the offset, which is the controller time now. With an offset of 1,000
     * and a computer time of 1,005,000, it returns 1,004,000.
     */
    public final long getElapsedTime() {
        if (active) return -2;
        if (!timeSet) {
            return -1;
        }
        long currLocalTime = System.currentTimeMillis() - timeOffset;
        return currLocalTime;
    }

    private Timer timer;

    @Override
    public final synchronized void addListener(boolean initUpdate, StateUpdateMode mode, StateListener listener) {
        super.addListener(initUpdate, mode, listener);

        // Only the first addListener creates the timer, and later calls reuse it. Notifications
        // start at once and then repeat every 1000 ms at a fixed rate on the timer's own thread.
        if (timer == null) {
            timer = new Timer("Clock widget");
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    notifyListeners(StateUpdateMode.CHANGE);
                }
            }, 0, 1000);
        }
    }

    @Override
    public final synchronized void clearListeners() {
        super.clearListeners();
        // A cancelled Timer cannot be scheduled again, so the field is nulled. The next
        // addListener then creates a fresh one.
        if (!hasListeners() && timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public final synchronized void removeListener(StateUpdateMode mode, StateListener listener) {
        super.removeListener(mode, listener);
        if (!hasListeners() && timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public final void dispose() {
        super.dispose();
        if (dateTimeListener != null) dateTimeDevice.removeListener(StateUpdateMode.ALWAYS, dateTimeListener);
        if (activeListener != null) activeDevice.removeListener(StateUpdateMode.ALWAYS, activeListener);
    }

    @Override
    public boolean hasState() {
        try {
            // The device is fetched again through getController here, not taken from the field.
            // Any exception, such as one from an absent device, is logged and reported as no
            // state.
            DateTimeDevice dateTimeDevice = getController().getSpecialDevices().getDateTimeDevice();
            return dateTimeDevice.hasState();
        } catch (Exception e) {
            Log.error(e);
            return false;
        }
    }

    @Override
    public final void collectDevices(Collection<Device<?>> collectionToFill) {
        super.collectDevices(collectionToFill);
        collectionToFill.add(dateTimeDevice);
        collectionToFill.add(activeDevice);
    }


    @Override
    public final ClockWidgetInfo getInfo() {
        return (ClockWidgetInfo) super.getInfo();
    }
}
