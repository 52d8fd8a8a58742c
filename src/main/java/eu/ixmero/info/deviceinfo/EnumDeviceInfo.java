/*
 * Enumeration device whose state handling comes from StringBasedStatesDeviceInfo with
 * EnumStateInfo states. It offers two GUI types and reports a widget style only when
 * ENUM_DEFAULT_WIDGET is selected.
 */
package eu.ixmero.info.deviceinfo;

import java.util.Arrays;
import java.util.List;

public class EnumDeviceInfo extends StringBasedStatesDeviceInfo<EnumStateInfo> {

	private static final long serialVersionUID = -8529312659698301437L;

	public EnumDeviceInfo(String name) {
		super(name);
	}

	@Override
	public List<GuiType> getSupportedGuiTypes() {
		return Arrays.asList(GuiType.ENUM_DEFAULT, GuiType.ENUM_DEFAULT_WIDGET);
	}

	@Override
	public boolean hasWidgetStyle() {
		if (getGuiType() == GuiType.ENUM_DEFAULT_WIDGET) {
			return true;
		} else {
			return false;
		}
	}
}
