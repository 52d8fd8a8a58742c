/*
 * Shows the formatted id of GlobalContext.version as a fixed string, with value translation
 * switched off. The value is set once in the constructor and setState ignores every call, so it
 * cannot change afterwards; sending and device collection do nothing.
 */
package eu.ixmero.devices.system;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.info.SystemInfo;
import eu.ixmero.state.StringValue;
import eu.ixmero.utils.IdCodes;

import java.util.Collection;

public class ConfigIdSystemDevice extends Device {
  public ConfigIdSystemDevice(SystemInfo info) {
    super(info);
    info.setTranslateValue(false);
    state = new StringValue(IdCodes.formatId(GlobalContext.version));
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
