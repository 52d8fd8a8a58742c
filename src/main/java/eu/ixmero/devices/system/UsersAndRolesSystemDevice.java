/*
 * Acts as a fixed users and roles entry that holds an EmptyValue with status KNOWN, uses the
 * style's users icon as its subtitle and belongs to no controller. Sending, device collection and
 * state formatting do nothing, and it reports itself as neither initially visible nor
 * parent-enabled.
 */
package eu.ixmero.devices.system;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.info.SystemInfo;
import eu.ixmero.state.EmptyValue;
import eu.ixmero.state.Status;
import eu.ixmero.state.Value;

import java.util.Collection;

public class UsersAndRolesSystemDevice extends Device<Void> {

  public UsersAndRolesSystemDevice(SystemInfo info) {
    super(info);
    this.state = new EmptyValue();
    this.setConnectionState(Status.KNOWN);
  }

  @Override
  public final String getSubtitle() {
    return GlobalContext.config.getStyle().getUsersIcon();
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

  }

  @Override
  public final String formatState(Value<?> state) {
    return null;
  }
}
