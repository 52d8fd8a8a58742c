/*
 * Maps a device description to a new device object by testing its runtime class against known
 * description types and calling the matching device constructor. When no type matches, or a
 * constructor throws, the failure is logged and, if a project config is loaded, the config is
 * flagged as not fully compatible, and null is returned.
 */
package eu.ixmero.devices;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.devices.hardware.AdvancedThermostat;
import eu.ixmero.devices.hardware.MultiAnalogDevice;
import eu.ixmero.devices.hardware.MultiStringDevice;
import eu.ixmero.devices.hardware.Thermostat;
import eu.ixmero.devices.hardware.alarm.AlarmListDevice;
import eu.ixmero.devices.hardware.calendar.CalendarDevice;
import eu.ixmero.devices.hardware.scheduler.JsonSchedulerMaster;
import eu.ixmero.devices.hardware.scheduler.JsonSchedulerSlave;
import eu.ixmero.devices.hardware.scheduler.Scheduler;
import eu.ixmero.devices.primitive.AnalogDevice;
import eu.ixmero.devices.primitive.BinaryDevice;
import eu.ixmero.devices.primitive.BitFieldDevice;
import eu.ixmero.devices.primitive.DateDevice;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.devices.primitive.EnumDevice;
import eu.ixmero.devices.primitive.StringDevice;
import eu.ixmero.devices.primitive.TimeDevice;
import eu.ixmero.info.deviceinfo.AdvancedThermostatDeviceInfo;
import eu.ixmero.info.deviceinfo.AlarmListInfo;
import eu.ixmero.info.deviceinfo.AnalogDeviceInfo;
import eu.ixmero.info.deviceinfo.BinaryDeviceInfo;
import eu.ixmero.info.deviceinfo.BitFieldDeviceInfo;
import eu.ixmero.info.deviceinfo.CalendarDeviceInfo;
import eu.ixmero.info.deviceinfo.DateDeviceInfo;
import eu.ixmero.info.deviceinfo.DeviceInfo;
import eu.ixmero.info.deviceinfo.EnumDeviceInfo;
import eu.ixmero.info.deviceinfo.JsonSchedulerMasterDeviceInfo;
import eu.ixmero.info.deviceinfo.JsonSchedulerSlaveDeviceInfo;
import eu.ixmero.info.deviceinfo.MultiAnalogDeviceInfo;
import eu.ixmero.info.deviceinfo.MultiStringDeviceInfo;
import eu.ixmero.info.deviceinfo.SchedulerDeviceInfo;
import eu.ixmero.info.deviceinfo.StringDeviceInfo;
import eu.ixmero.info.deviceinfo.ThermostatDeviceInfo;
import eu.ixmero.info.deviceinfo.TimeDeviceInfo;
import eu.ixmero.utils.Log;

/**
 * Creates Device instance from DeviceInfo object.
 */
public class DeviceFactory {
  
  /**
   * Creates Device instance.
   * 
   * @param info DeviceInfo for the new device.
   * @return Device instance.
   */
  public static Device<?> create(DeviceInfo info) {
    Device<?> dev = null;
    
    try {
      // Branches are tested top to bottom and the first instanceof match wins, so a description
      // class that extends another listed one must appear above it or it will be built as the
      // parent's device.
      if (info instanceof BinaryDeviceInfo)
        dev = new BinaryDevice((BinaryDeviceInfo)info);
      else if (info instanceof ThermostatDeviceInfo)
        dev = new Thermostat((ThermostatDeviceInfo)info);
      else if (info instanceof AdvancedThermostatDeviceInfo )
        dev = new AdvancedThermostat((AdvancedThermostatDeviceInfo)info);
      else if (info instanceof EnumDeviceInfo)
        dev = new EnumDevice((EnumDeviceInfo)info);
      else if (info instanceof BitFieldDeviceInfo)
        dev = new BitFieldDevice((BitFieldDeviceInfo)info);
      else if (info instanceof AnalogDeviceInfo)
        dev = new AnalogDevice((AnalogDeviceInfo)info);
      else if (info instanceof MultiAnalogDeviceInfo)
        dev = new MultiAnalogDevice((MultiAnalogDeviceInfo)info);
      else if (info instanceof JsonSchedulerMasterDeviceInfo)
        dev = new JsonSchedulerMaster((JsonSchedulerMasterDeviceInfo)info);
      else if (info instanceof JsonSchedulerSlaveDeviceInfo)
        dev = new JsonSchedulerSlave((SchedulerDeviceInfo)info);
      else if (info instanceof SchedulerDeviceInfo)
        dev = new Scheduler((SchedulerDeviceInfo)info);
      else if (info instanceof CalendarDeviceInfo)
        dev = new CalendarDevice((CalendarDeviceInfo)info);
      else if (info instanceof StringDeviceInfo)
        dev = new StringDevice((StringDeviceInfo)info);
      else if (info instanceof TimeDeviceInfo)
        dev = new TimeDevice((TimeDeviceInfo)info);
      else if (info instanceof DateDeviceInfo)
        dev = new DateDevice((DateDeviceInfo)info);
      else if (info instanceof AlarmListInfo)
        dev = new AlarmListDevice((AlarmListInfo)info);
      else if (info instanceof MultiStringDeviceInfo)
        dev = new MultiStringDevice((MultiStringDeviceInfo)info);
      
      // Reached with dev still null when the description is of an unlisted type; the error names
      // the class, uid, GUI type and name so the unsupported entry can be identified.
      if (dev == null) {
        Log.error("Could not create device type " + info.getClass() + " / " + info.getUid() + " / "
          + info.getGuiType() + " / " + info.getName());

        // Without a loaded config the failure is only logged; with one, the flag records that at
        // least one device of the project could not be built.
        if (GlobalContext.config != null) {
          Log.warn("Marking config as not fully compatible");
          GlobalContext.config.setFullyCompatible(false);
        }
      }
    } catch(Exception ex) {
      // Any exception from a constructor is caught so one bad description yields null instead of
      // propagating to the caller, with the same logging and compatibility marking as an unmatched
      // type.
      Log.error("Could not create device " + info.getUid() + " / " + info.getGuiType() + " / " + info.getName(), ex);
      if (GlobalContext.config != null) {
        Log.warn("Marking config as not fully compatible");
        GlobalContext.config.setFullyCompatible(false);
      }
      dev = null;
    }
    // Callers must handle null, which stands for both an unmatched type and a failed constructor.
    return dev;
  }
}
