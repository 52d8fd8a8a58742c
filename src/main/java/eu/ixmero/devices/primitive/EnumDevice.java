/*
 * States device over enum state infos; the constructor only forwards its info to the parent.
 */
package eu.ixmero.devices.primitive;

import eu.ixmero.info.deviceinfo.EnumDeviceInfo;
import eu.ixmero.info.deviceinfo.EnumStateInfo;

public class EnumDevice<V> extends StringBasedStatesDevice<EnumStateInfo>
{
	public EnumDevice(EnumDeviceInfo info)
	{
		super(info);
	}
}
