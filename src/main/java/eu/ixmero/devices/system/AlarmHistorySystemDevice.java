/*
 * Presents one alarm history entry that stands for all enabled controllers together and has no
 * controller of its own. Its state is computed afresh from ControllerRegistry on every getState
 * call rather than read from the stored field. Sending, device collection and state formatting do
 * nothing.
 */
package eu.ixmero.devices.system;

import eu.ixmero.controller.Controller;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.controller.climatix.DelegatingController;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.info.SystemInfo;
import eu.ixmero.state.LongValue;
import eu.ixmero.state.Status;
import eu.ixmero.state.Value;

import java.util.Collection;

public class AlarmHistorySystemDevice extends Device<Long> {

  public AlarmHistorySystemDevice(SystemInfo info) {
    super(info);
    state = new LongValue();
    setConnectionState(Status.KNOWN);
    // hide(false) is called when no enabled DelegatingController has an alarm history manager
    // device.
    if(ControllerRegistry.getControllers().stream().noneMatch(controller -> controller instanceof DelegatingController && controller.isEnabled() && ((DelegatingController) controller).getSpecialDevices().getAlarmHistoryManagerDevice() != null)) hide(false);
  }

  @Override
  public final String getSubtitle() {
    return "internal/bell_outline.svg";
  }

  @Override
  public final Controller getController() {
    return null;
  }

  // Sum of the alarm history counts of all enabled controllers; unknown while any of them is unknown
  @Override
  public final LongValue getState() {
    // A new LongValue is built on each call. Counts 3 and 5, both known, give 8, and with no
    // matching controller the sum 0 is returned as a known value.
    boolean allKnown = true;
    long sum = 0;
    for(Controller controller : ControllerRegistry.getControllers()) {
      if(controller.isEnabled() && controller.getSpecialDevices().getAlarmHistoryManagerDevice() != null) {
        if(!controller.getSpecialDevices().getAlarmHistoryManagerDevice().getState().isKnown()) allKnown = false;
        sum += controller.getSpecialDevices().getAlarmHistoryManagerDevice().getCount();
      }
    }

    LongValue output = new LongValue();
    if(!allKnown) return output;
    output.setKnownValue(sum);
    return output;
  }

  @Override
  public final void sendState(boolean init, boolean force) {

  }

  @Override
  public final boolean isInitialVisible() {
    return false;
  }

  @Override
  public final boolean isParentEnabled() {
    return false;
  }

  @Override
  public final void collectDevices(Collection<Device<?>> devices) {

  }

  @Override
  public final String formatState(Value<?> state) {
    return null;
  }
}
