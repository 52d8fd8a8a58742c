/*
 * Aggregates the alarm manager devices of all enabled controllers into one count entry with no
 * controller of its own. getIntegerState sums their counts on demand, and IntegerDevice.getState
 * and its string comparisons read getIntegerState, so they all see this total. attach forwards
 * change and meta notifications from each manager to this device's listeners, and collectDevices
 * gathers the managers' devices.
 */
package eu.ixmero.devices.system;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.controller.climatix.DelegatingController;
import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.info.SystemInfo;
import eu.ixmero.state.LongValue;
import eu.ixmero.utils.Log;

import java.util.Collection;

public class AlarmsSystemDevice extends IntegerDevice {

  public AlarmsSystemDevice(SystemInfo info) {
    super(info);
    state = new LongValue();
    info.setTranslateValue(false);
    // hide(false) is called when no enabled DelegatingController has an alarm manager device.
    if(ControllerRegistry.getControllers().stream().noneMatch(controller -> controller instanceof DelegatingController && controller.isEnabled() && ((DelegatingController) controller).getSpecialDevices().getAlarmManagerDevice() != null)) hide(false);
  }

  @Override
  public final Controller getController() {
    return null;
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
    // Each enabled controller's alarm manager adds its own devices to the shared collection;
    // controllers without one add nothing.
    for(Controller controller : ControllerRegistry.getControllers()) {
      if(controller.isEnabled()) {
        if(controller.getSpecialDevices().getAlarmManagerDevice() != null) {
          controller.getSpecialDevices().getAlarmManagerDevice().collectDevices(devices);
        }
      }
    }
  }

  @Override
  public final String getTooltip() {
    LongValue state = getIntegerState();
    // Any positive total returns the configured alarm color; zero or no value gives no tooltip.
    if(state.getValue() != null && state.getValue() > 0) return GlobalContext.config.getStyle().getAlarmColor();
    return null;
  }

  @Override
  public final String getSubtitle() {
    LongValue state = getIntegerState();
    // The plain alarm icon is used for an unknown, missing or zero total, and the active icon only
    // for a known non-zero total.
    if(!state.isKnown() || state.getValue() == null || state.getValue() == 0) return GlobalContext.config.getStyle().getAlarmIcon();
    return GlobalContext.config.getStyle().getActiveAlarmIcon();
  }

  @Override
  protected final void attach(DeviceGroup tree) {
    super.attach(tree);
    // Listeners are registered only on managers present at attach time. The first loop forwards
    // CHANGE and the second META, each re-raised in the same mode on this device.
    for(Controller controller : ControllerRegistry.getControllers()) {
      if(controller.isEnabled()) {
        if(controller.getSpecialDevices().getAlarmManagerDevice() != null) (controller.getSpecialDevices().getAlarmManagerDevice()).addListener(true, StateUpdateMode.CHANGE, () -> notifyListeners(StateUpdateMode.CHANGE));
      }
    }
    for(Controller controller : ControllerRegistry.getControllers()) {
      if(controller.isEnabled()) {
        if(controller.getSpecialDevices().getAlarmManagerDevice() != null) (controller.getSpecialDevices().getAlarmManagerDevice()).addListener(true, StateUpdateMode.META, () -> notifyListeners(StateUpdateMode.META));
      }
    }
  }

  // Sum of the alarm counts of all enabled controllers; unknown while any of them is unknown
  @Override
  public final LongValue getIntegerState() {
    // Counts 2 and 0 give 2. A controller whose manager state is not known still adds its count,
    // but the result is then returned without a value.
    boolean allKnown = true;
    long sum = 0;
    for(Controller controller : ControllerRegistry.getControllers()) {
      if(controller.isEnabled()) {
        if (controller.getSpecialDevices().getAlarmManagerDevice() != null) {
          if(!(controller.getSpecialDevices().getAlarmManagerDevice()).getState().isKnown()) allKnown = false;
          sum += controller.getSpecialDevices().getAlarmManagerDevice().getCount();
        }
      }
    }

    LongValue output = new LongValue();
    if(!allKnown) return output;
    output.setKnownValue(sum);
    return output;
  }

  @Override
  protected final String valueToString(Long value) {
    Log.error("DO NOT USE THIS METHOD",new Exception());
    return null;
  }
}
