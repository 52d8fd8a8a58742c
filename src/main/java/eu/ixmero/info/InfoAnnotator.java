/*
 * Builds the runtime type adapter factory for the Info hierarchy. The constructor hands Info.class
 * to the base factory as the root type, then registers each Info class that may appear in
 * serialized data, grouped as controllers, devices, widgets, miscellaneous items and wizard
 * screens. All state lives in the base factory, and this class fills it only once, in its
 * constructor, so every instance carries the same registrations. A new Info subclass meant to go
 * through this factory needs its own registerSubclass call here.
 */
package eu.ixmero.info;

import eu.ixmero.info.alarminfo.AlarmInfo;
import eu.ixmero.info.alarminfo.AnalogAlarmInfo;
import eu.ixmero.info.alarminfo.EnumAlarmInfo;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.controllerinfo.ClimatixModbusControllerInfo;
import eu.ixmero.info.controllerinfo.ControllerInfo;
import eu.ixmero.info.deviceinfo.AdvancedPresetsInfo;
import eu.ixmero.info.deviceinfo.AdvancedThermostatDeviceInfo;
import eu.ixmero.info.deviceinfo.AlarmListInfo;
import eu.ixmero.info.deviceinfo.AnalogDeviceInfo;
import eu.ixmero.info.deviceinfo.BinaryDeviceInfo;
import eu.ixmero.info.deviceinfo.BitFieldDeviceInfo;
import eu.ixmero.info.deviceinfo.CalendarDeviceInfo;
import eu.ixmero.info.deviceinfo.DateDeviceInfo;
import eu.ixmero.info.deviceinfo.DateTimeDeviceInfo;
import eu.ixmero.info.deviceinfo.DeviceInfo;
import eu.ixmero.info.deviceinfo.EnumDeviceInfo;
import eu.ixmero.info.deviceinfo.JsonSchedulerMasterDeviceInfo;
import eu.ixmero.info.deviceinfo.JsonSchedulerSlaveDeviceInfo;
import eu.ixmero.info.deviceinfo.MultiAnalogDeviceInfo;
import eu.ixmero.info.deviceinfo.SchedulerDeviceInfo;
import eu.ixmero.info.deviceinfo.StringDeviceInfo;
import eu.ixmero.info.deviceinfo.ThermostatDeviceInfo;
import eu.ixmero.info.deviceinfo.TimeDeviceInfo;
import eu.ixmero.info.deviceinfo.WeekAndDayDeviceInfo;
import eu.ixmero.info.widgetinfo.AdvancedSchemaWidgetInfo;
import eu.ixmero.info.widgetinfo.AlarmsWidgetInfo;
import eu.ixmero.info.widgetinfo.ClockWidgetInfo;
import eu.ixmero.info.widgetinfo.FavoritesWidgetInfo;
import eu.ixmero.info.widgetinfo.HTMLWidgetInfo;
import eu.ixmero.info.widgetinfo.HeaderWidgetInfo;
import eu.ixmero.info.widgetinfo.ImageWidgetInfo;
import eu.ixmero.info.widgetinfo.LinksWidgetInfo;
import eu.ixmero.info.widgetinfo.NavigationWidgetInfo;
import eu.ixmero.info.widgetinfo.PdfWidgetInfo;
import eu.ixmero.info.widgetinfo.PlaceholderWidgetInfo;
import eu.ixmero.info.widgetinfo.PresetsWidgetInfo;
import eu.ixmero.info.widgetinfo.SchemaWidgetInfo;
import eu.ixmero.info.widgetinfo.TrendsWidgetInfo;
import eu.ixmero.info.widgetinfo.WeatherWidgetInfo;
import eu.ixmero.info.widgetinfo.WidgetInfo;
import eu.ixmero.info.wizardinfo.ChoiceWizardScreenInfo;
import eu.ixmero.info.wizardinfo.ConfigAndLicenseWizardScreenInfo;
import eu.ixmero.info.wizardinfo.FinishWizardScreenInfo;
import eu.ixmero.info.wizardinfo.InputWizardScreenInfo;
import eu.ixmero.info.wizardinfo.LoaderWizardScreenInfo;
import eu.ixmero.info.wizardinfo.PasswordWizardScreenInfo;
import eu.ixmero.info.wizardinfo.RestartWizardScreenInfo;
import eu.ixmero.info.wizardinfo.StickerWizardScreenInfo;
import eu.ixmero.info.wizardinfo.TouchPanelWizardScreenInfo;
import eu.ixmero.utils.RuntimeTypeAdapterFactory;

/**
 * The type argument ties the factory to Info, so Info is the base type the registrations below are
 * made against.
 */
public class InfoAnnotator extends RuntimeTypeAdapterFactory<Info> {

    public InfoAnnotator() {
        // Info.class becomes the factory's root type, and each registerSubclass call that follows
        // adds to the base factory's state.
        super(Info.class);
        //controllers
        registerSubclass(ControllerInfo.class);
        // Each Climatix controller variant gets its own entry alongside the generic ControllerInfo
        // registered just above.
        registerSubclass(ClimatixJSONControllerInfo.class);
        registerSubclass(ClimatixModbusControllerInfo.class);
        //Devices
        registerSubclass(DeviceGroupInfo.class);
        // DeviceInfo itself is registered as well as each specialised device class that follows,
        // so plain device entries are covered too.
        registerSubclass(DeviceInfo.class);
        registerSubclass(AnalogDeviceInfo.class);
        registerSubclass(BinaryDeviceInfo.class);
        registerSubclass(EnumDeviceInfo.class);
        registerSubclass(BitFieldDeviceInfo.class);
        registerSubclass(SchedulerDeviceInfo.class);
        // The master and slave JSON scheduler device classes are registered as two separate types.
        registerSubclass(JsonSchedulerMasterDeviceInfo.class);
        registerSubclass(JsonSchedulerSlaveDeviceInfo.class);
        registerSubclass(ThermostatDeviceInfo.class);
        registerSubclass(AdvancedThermostatDeviceInfo.class);
        registerSubclass(StringDeviceInfo.class);
        registerSubclass(CalendarDeviceInfo.class);
        registerSubclass(DateDeviceInfo.class);
        registerSubclass(WeekAndDayDeviceInfo.class);
        registerSubclass(MultiAnalogDeviceInfo.class);
        registerSubclass(TimeDeviceInfo.class);
        registerSubclass(DateTimeDeviceInfo.class);
        //Widgets
        registerSubclass(WidgetInfo.class);
        registerSubclass(FavoritesWidgetInfo.class);
        registerSubclass(HeaderWidgetInfo.class);
        registerSubclass(HTMLWidgetInfo.class);
        registerSubclass(ImageWidgetInfo.class);
        registerSubclass(PdfWidgetInfo.class);
        registerSubclass(AlarmsWidgetInfo.class);
        registerSubclass(PresetsWidgetInfo.class);
        registerSubclass(AdvancedPresetsInfo.class);
        // AdvancedPresetInfo is a class nested in AdvancedPresetsInfo and needs its own entry
        // apart from its enclosing class.
        registerSubclass(AdvancedPresetsInfo.AdvancedPresetInfo.class);
        registerSubclass(WeatherWidgetInfo.class);
        registerSubclass(AdvancedSchemaWidgetInfo.class);
        registerSubclass(SchemaWidgetInfo.class);
        registerSubclass(LinksWidgetInfo.class);
        registerSubclass(ClockWidgetInfo.class);
        registerSubclass(TrendsWidgetInfo.class);
        registerSubclass(PlaceholderWidgetInfo.class);
        registerSubclass(NavigationWidgetInfo.class);
        //Misc
        registerSubclass(RoleInfo.class, "UserInfo");
        registerSubclass(RoleInfo.class);
        registerSubclass(ShortcutInfo.class);
        registerSubclass(SettingsItemInfo.class);
        registerSubclass(SettingsSectionInfo.class);
        // The base alarm class and its analog and enum variants come from the alarminfo package.
        registerSubclass(AlarmInfo.class);
        registerSubclass(AnalogAlarmInfo.class);
        registerSubclass(EnumAlarmInfo.class);
        registerSubclass(AlarmListInfo.class);
        registerSubclass(AlarmListInfo.class);
        //wizard screens
        registerSubclass(FinishWizardScreenInfo.class);
        registerSubclass(ChoiceWizardScreenInfo.class);
        registerSubclass(InputWizardScreenInfo.class);
        registerSubclass(LoaderWizardScreenInfo.class);
        // Like RoleInfo, LoaderWizardScreenInfo gets a second registration under the extra label
        // "ClimatixLoaderWizardScreenInfo".
        registerSubclass(LoaderWizardScreenInfo.class, "ClimatixLoaderWizardScreenInfo");
        registerSubclass(PasswordWizardScreenInfo.class);
        registerSubclass(RestartWizardScreenInfo.class);
        registerSubclass(ConfigAndLicenseWizardScreenInfo.class);
        registerSubclass(TouchPanelWizardScreenInfo.class);
        registerSubclass(StickerWizardScreenInfo.class);
    }
}
