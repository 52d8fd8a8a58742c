/*
 * Shows entry i of the configuration info as a fixed string, with value translation switched on.
 * The value is read once at construction and setState ignores every call; sending and device
 * collection do nothing.
 */
package eu.ixmero.devices.system;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.info.SystemInfo;
import eu.ixmero.state.StringValue;

import java.util.Collection;

public class ConfigInfoSystemDevice extends Device {

  public ConfigInfoSystemDevice(SystemInfo info, int i) {
    super(info);
    info.setTranslateValue(true);
    state = new StringValue(GlobalContext.config.getConfigInfo(i));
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
  public final void collectDevices(Collection devices) {

  }

  @Override
  public final void setState(Object state) {

  }
}
