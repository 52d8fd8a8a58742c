/*
 * Builds and holds a fixed set of device descriptors for one controller's built-in data points:
 * passwords, identity and version strings, clock fields, a save flag, and alarm counters and
 * managers. Each descriptor is bound to a fixed object, member, Modbus data type and register
 * type. The constructor derives feature flags from the controller info, then creates the
 * descriptors through initializeDeviceInfos, then assembles them into a hidden, flat
 * DeviceGroupInfo. After deserialization the transient group and controller info are gone, so
 * initializeListeners re-runs the creation step, which fills only null fields, before calling
 * initialize on the descriptors, and getAsGroupInfo rebuilds the group lazily. The alarm flags
 * decide whether alarm descriptors exist, so several getters can return null.
 */
package eu.ixmero.info;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.controllerinfo.ControllerInfo;
import eu.ixmero.info.deviceinfo.AlarmHistoryManagerInfo;
import eu.ixmero.info.deviceinfo.AlarmManagerInfo;
import eu.ixmero.info.deviceinfo.AnalogDeviceInfo;
import eu.ixmero.info.deviceinfo.BinaryDeviceInfo;
import eu.ixmero.info.deviceinfo.DateTimeDeviceInfo;
import eu.ixmero.info.deviceinfo.SignatureDeviceInfo;
import eu.ixmero.info.deviceinfo.StringDeviceInfo;
import eu.ixmero.register.DataType;
import eu.ixmero.register.RegisterType;
import eu.ixmero.utils.AppVariant;

import java.io.Serializable;

/**
 * Serializable, so every non-transient field, including the descriptors and the alarm flags,
 * survives a save and load. Only the group and the controller info must be rebuilt afterwards.
 */
public class SpecialDeviceInfoDatabase implements Serializable {

    /**
     * Not final because initializeListeners may restore it from the mac descriptor when it is null
     * after loading.
     */
    private String controllerId;
    private final String name;
    /**
     * Transient and created on first use by getAsGroupInfo, so a deserialized instance builds a
     * fresh group from its restored descriptors.
     */
    private transient DeviceGroupInfo group;

    /**
     * Transient, so it is null after deserialization. The instanceof checks in
     * initializeDeviceInfos then fail, and the signature and version fields keep their
     * deserialized values instead of being re-read.
     */
    private transient ControllerInfo controllerInfo;

    /**
     * Capacity passed to AlarmManagerInfo. It is 5 entries when the controller has no generic
     * mapping and 50 (the next constant) when it has one.
     */
    private static final transient int ALARM_LIST_SIZE_V10 = 5;
    private static final transient int ALARM_LIST_SIZE_V11 = 50;

    /**
     * True only for a ClimatixJSONControllerInfo with generic mapping. It picks the alarm list
     * size and, outside the OCHSNER variant, is required for alarm history.
     */
    private boolean v11;
    /**
     * These flags are persisted with the object, so after loading they, not the controller, decide
     * whether initializeDeviceInfos creates the alarm manager and the alarm history descriptors.
     */
    private boolean allowAlarmHistory, allowAlarms;

    private StringDeviceInfo mac;
    private StringDeviceInfo appInfo4;
    private StringDeviceInfo appInfo5;
    private StringDeviceInfo appInfo6;
    private StringDeviceInfo jsonPass;
    private StringDeviceInfo webPass;
    private StringDeviceInfo adminPass;
    private AnalogDeviceInfo serialNumber;
    private StringDeviceInfo bspVersion;
    private StringDeviceInfo guidApp;
    private StringDeviceInfo guidObh;
    private AnalogDeviceInfo dateTimeHour;
    private AnalogDeviceInfo dateTimeMinute;
    private AnalogDeviceInfo dateTimeSecond;
    private AnalogDeviceInfo dateTimeYear;
    private AnalogDeviceInfo dateTimeMonth;
    private AnalogDeviceInfo dateTimeDay;
    private DateTimeDeviceInfo dateTimeRead;
    private BinaryDeviceInfo timeValid;
    private BinaryDeviceInfo applicationSave;
    private AnalogDeviceInfo alarmCount;
    private AnalogDeviceInfo alarmHistoryCount;
    private AlarmManagerInfo alarmManager;
    private AlarmHistoryManagerInfo alarmHistoryManager;
    private SignatureDeviceInfo signatureDeviceInfo;
    private StringDeviceInfo appVersionDeviceInfo;
    private StringDeviceInfo configVersionDeviceInfo;

    /**
     * The flags are computed before initializeDeviceInfos runs because that method reads v11,
     * allowAlarms and allowAlarmHistory to decide which alarm descriptors to build. The group is
     * built last so that its mandatory children already exist.
     */
    public SpecialDeviceInfoDatabase(ControllerInfo controllerInfo) {
        this.controllerInfo = controllerInfo;
        this.controllerId = controllerInfo.getUid();
        this.name = controllerInfo.getName() + " Special Devices";

        // The instanceof test short-circuits before the cast, so any other ControllerInfo subtype
        // simply yields false instead of a ClassCastException.
        this.v11 = controllerInfo instanceof ClimatixJSONControllerInfo &&
                ((ClimatixJSONControllerInfo)controllerInfo).hasGenericMapping();

        // Alarms need a ClimatixJSON controller that is not in demo mode. Every other controller
        // type gets no AlarmManagerInfo.
        this.allowAlarms = controllerInfo instanceof ClimatixJSONControllerInfo &&
                (!((ClimatixJSONControllerInfo)controllerInfo).isDemoMode());

        // Under the OCHSNER variant, history depends on running on a mobile or tablet device and
        // on a non-null role collection with no null entry. Under any other variant it depends on
        // the controller's own setting.
        if (AppVariant.isActive(AppVariant.OCHSNER)) {
            this.allowAlarmHistory = GlobalContext.isMobileOrTablet() && GlobalContext.roles != null && !GlobalContext.roles.contains(null);
        }
        else {
            // The cast cannot fail here: v11 is true only for a ClimatixJSONControllerInfo, and
            // the && skips the cast whenever v11 is false.
            this.allowAlarmHistory = this.v11 && ((ClimatixJSONControllerInfo) controllerInfo).getAllowAlarmHistory();
        }
        // Whatever the variant branch decided, history is cleared unless the controller is a
        // non-demo ClimatixJSON one. For example, OCHSNER on a tablet with valid roles but a
        // demo-mode controller ends with allowAlarmHistory false.
        this.allowAlarmHistory &= (controllerInfo instanceof ClimatixJSONControllerInfo) &&
                (!((ClimatixJSONControllerInfo)controllerInfo).isDemoMode());

        initializeDeviceInfos();
        // Called for its side effect of building and caching the group. Its return value is
        // ignored here.
        getAsGroupInfo();
    }

    /**
     * Every block is guarded by a null check, so repeated calls, including the one from
     * initializeListeners after deserialization, keep existing descriptors and their state and
     * only create missing ones. Each uid is controllerId plus a fixed suffix, which keeps uids
     * distinct across controllers.
     */
    private void initializeDeviceInfos() {
        if (jsonPass == null) {
            jsonPass = new StringDeviceInfo("JSON:Pass");
            jsonPass.setControllerId(controllerId);
            jsonPass.setUid(controllerId + "-JsonPass");
            jsonPass.setGuiType(TopologyInfo.GuiType.STRING_DEFAULT);
            jsonPass.setReadonly(false);
            // For writable descriptors, the read and write bindings use the same object, member,
            // data type and register type, so a written value is read back from the same place.
            jsonPass.getReadBinding().setObjectType(34).setObjectId(1).setMemberId(40).setModbusDataType(DataType.STRING_20).setModbusRegisterType(RegisterType.RW_REGISTERS);
            jsonPass.getWriteBinding().setObjectType(34).setObjectId(1).setMemberId(40).setModbusDataType(DataType.STRING_20).setModbusRegisterType(RegisterType.RW_REGISTERS);
        }
        if (webPass == null) {
            webPass = new StringDeviceInfo("WEB:Pass");
            webPass.setControllerId(controllerId);
            webPass.setUid(controllerId + "-WebPass");
            webPass.setGuiType(TopologyInfo.GuiType.STRING_DEFAULT);
            webPass.setReadonly(false);
            webPass.getReadBinding().setObjectType(34).setObjectId(1).setMemberId(36).setModbusDataType(DataType.STRING_20).setModbusRegisterType(RegisterType.RW_REGISTERS);
            webPass.getWriteBinding().setObjectType(34).setObjectId(1).setMemberId(36).setModbusDataType(DataType.STRING_20).setModbusRegisterType(RegisterType.RW_REGISTERS);
        }
        if (adminPass == null) {
            adminPass = new StringDeviceInfo("ADMIN:Pass");
            adminPass.setControllerId(controllerId);
            adminPass.setUid(controllerId + "-AdminPass");
            adminPass.setGuiType(TopologyInfo.GuiType.STRING_DEFAULT);
            adminPass.setReadonly(false);
            adminPass.getReadBinding().setObjectType(34).setObjectId(1).setMemberId(42).setModbusDataType(DataType.STRING_20).setModbusRegisterType(RegisterType.RW_REGISTERS);
            adminPass.getWriteBinding().setObjectType(34).setObjectId(1).setMemberId(42).setModbusDataType(DataType.STRING_20).setModbusRegisterType(RegisterType.RW_REGISTERS);
        }
        // Read-only descriptors configure only a read binding and use RO register types, matching
        // setReadonly(true).
        if (mac == null) {
            mac = new StringDeviceInfo("MAC");
            mac.setControllerId(controllerId);
            mac.setUid(controllerId + "-mac");
            mac.setGuiType(TopologyInfo.GuiType.STRING_DEFAULT);
            mac.setReadonly(true);
            mac.getReadBinding().setObjectType(34).setObjectId(1).setMemberId(0).setModbusDataType(DataType.STRING_20).setModbusRegisterType(RegisterType.RO_REGISTERS);
        }
        if (appInfo4 == null) {
            appInfo4 = new StringDeviceInfo("appInfo4");
            appInfo4.setControllerId(controllerId);
            appInfo4.setUid(controllerId + "-AppInfo4");
            appInfo4.setGuiType(TopologyInfo.GuiType.STRING_DEFAULT);
            appInfo4.setReadonly(true);
            appInfo4.getReadBinding().setObjectType(32).setObjectId(1).setMemberId(3).setModbusDataType(DataType.STRING_20).setModbusRegisterType(RegisterType.RO_REGISTERS);
        }
        if (appInfo5 == null) {
            appInfo5 = new StringDeviceInfo("appInfo5");
            appInfo5.setControllerId(controllerId);
            appInfo5.setUid(controllerId + "-AppInfo5");
            appInfo5.setGuiType(TopologyInfo.GuiType.STRING_DEFAULT);
            appInfo5.setReadonly(true);
            appInfo5.getReadBinding().setObjectType(32).setObjectId(1).setMemberId(4).setModbusDataType(DataType.STRING_20).setModbusRegisterType(RegisterType.RO_REGISTERS);
        }
        if (appInfo6 == null) {
            appInfo6 = new StringDeviceInfo("appInfo6");
            appInfo6.setControllerId(controllerId);
            appInfo6.setUid(controllerId + "-AppInfo6");
            appInfo6.setGuiType(TopologyInfo.GuiType.STRING_DEFAULT);
            appInfo6.setReadonly(true);
            appInfo6.getReadBinding().setObjectType(32).setObjectId(1).setMemberId(5).setModbusDataType(DataType.STRING_20).setModbusRegisterType(RegisterType.RO_REGISTERS);
        }
        if (serialNumber == null) {
            serialNumber = new AnalogDeviceInfo("SerialNumber");
            serialNumber.setControllerId(controllerId);
            serialNumber.setUid(controllerId + "-SerialNumber");
            serialNumber.setGuiType(TopologyInfo.GuiType.ANALOG_DEFAULT);
            // STATIC unit source means the unit is not taken from the controller. The same setting
            // is used for the other analog descriptors.
            serialNumber.setUnitSource(AnalogDeviceInfo.UnitSource.STATIC);
            serialNumber.setReadonly(true);
            serialNumber.getReadBinding().setObjectType(36).setObjectId(1).setMemberId(5).setModbusDataType(DataType.UNSIGNED_WORD).setModbusRegisterType(RegisterType.RO_REGISTERS);
        }
        if (bspVersion == null) {
            bspVersion = new StringDeviceInfo("BSPVersion");
            bspVersion.setControllerId(controllerId);
            bspVersion.setUid(controllerId + "-BSPVersion");
            bspVersion.setGuiType(TopologyInfo.GuiType.STRING_DEFAULT);
            bspVersion.setReadonly(true);
            bspVersion.getReadBinding().setObjectType(36).setObjectId(1).setMemberId(0).setModbusDataType(DataType.STRING_20).setModbusRegisterType(RegisterType.RO_REGISTERS);
        }
        if (guidApp == null) {
            guidApp = new StringDeviceInfo("GUID:Application");
            guidApp.setControllerId(controllerId);
            guidApp.setUid(controllerId + "-GuidApplication");
            guidApp.setGuiType(TopologyInfo.GuiType.STRING_DEFAULT);
            guidApp.setReadonly(true);
            guidApp.getReadBinding().setObjectType(36).setObjectId(1).setMemberId(2).setModbusDataType(DataType.STRING_40).setModbusRegisterType(RegisterType.RO_REGISTERS);
        }
        if (guidObh == null) {
            guidObh = new StringDeviceInfo("GUID:OBH");
            guidObh.setControllerId(controllerId);
            guidObh.setUid(controllerId + "-GuidObh");
            guidObh.setGuiType(TopologyInfo.GuiType.STRING_DEFAULT);
            guidObh.setReadonly(true);
            guidObh.getReadBinding().setObjectType(36).setObjectId(1).setMemberId(4).setModbusDataType(DataType.STRING_40).setModbusRegisterType(RegisterType.RO_REGISTERS);
        }
        // Order-based binary descriptor whose active and passive states are identified by the read
        // ids "Active" and "Passive". It is hidden and not refreshed.
        if (applicationSave == null) {
            applicationSave = new BinaryDeviceInfo("ApplicationSave");
            applicationSave.setControllerId(controllerId);
            applicationSave.setUid(controllerId + "-ApplicationSave");
            applicationSave.setGuiType(TopologyInfo.GuiType.HIDDEN_NOT_REFRESHED);
            applicationSave.setReadonly(false);
            applicationSave.setOrderBased(true);
            applicationSave.getReadBinding().setObjectType(32).setObjectId(1).setMemberId(27).setModbusDataType(DataType.BIT).setModbusRegisterType(RegisterType.RO_BITS);
            applicationSave.getActiveState().setReadId("Active");
            applicationSave.getPassiveState().setReadId("Passive");
        }
        if (dateTimeHour == null) {
            dateTimeHour = new AnalogDeviceInfo("Date:Hour");
            dateTimeHour.setControllerId(controllerId);
            dateTimeHour.setUid(controllerId + "-DateHour");
            dateTimeHour.setGuiType(TopologyInfo.GuiType.ANALOG_DEFAULT);
            dateTimeHour.setUnitSource(AnalogDeviceInfo.UnitSource.STATIC);
            dateTimeHour.setReadonly(false);
            // The limits are fixed rather than dynamic, so the range stays 0 to 24 whatever the
            // controller reports. The other clock fields use the same pattern with their own
            // maximums.
            dateTimeHour.setMaxLimitDynamic(false);
            dateTimeHour.setMinLimitDynamic(false);
            dateTimeHour.setMinValue(0.0);
            dateTimeHour.setMaxValue(24.0);
            // The clock fields share object type 16, object 1 and differ only in member id: 1
            // hour, 2 minute, 3 second, 4 year, 5 month, 6 day.
            dateTimeHour.getReadBinding().setObjectType(16).setObjectId(1).setMemberId(1).setModbusDataType(DataType.UNSIGNED_WORD).setModbusRegisterType(RegisterType.RW_REGISTERS);
            dateTimeHour.getWriteBinding().setObjectType(16).setObjectId(1).setMemberId(1).setModbusDataType(DataType.UNSIGNED_WORD).setModbusRegisterType(RegisterType.RW_REGISTERS);
        }
        if (dateTimeMinute == null) {
            dateTimeMinute = new AnalogDeviceInfo("Date:Minute");
            dateTimeMinute.setControllerId(controllerId);
            dateTimeMinute.setUid(controllerId + "-DateMinute");
            dateTimeMinute.setGuiType(TopologyInfo.GuiType.ANALOG_DEFAULT);
            dateTimeMinute.setUnitSource(AnalogDeviceInfo.UnitSource.STATIC);
            dateTimeMinute.setReadonly(false);
            dateTimeMinute.setMinLimitDynamic(false);
            dateTimeMinute.setMaxLimitDynamic(false);
            dateTimeMinute.setMinValue(0.0);
            dateTimeMinute.setMaxValue(60.0);
            dateTimeMinute.getReadBinding().setObjectType(16).setObjectId(1).setMemberId(2).setModbusDataType(DataType.UNSIGNED_WORD).setModbusRegisterType(RegisterType.RW_REGISTERS);
            dateTimeMinute.getWriteBinding().setObjectType(16).setObjectId(1).setMemberId(2).setModbusDataType(DataType.UNSIGNED_WORD).setModbusRegisterType(RegisterType.RW_REGISTERS);
        }
        if (dateTimeSecond == null) {
            dateTimeSecond = new AnalogDeviceInfo("Date:Second");
            dateTimeSecond.setControllerId(controllerId);
            dateTimeSecond.setUid(controllerId + "-DateSecond");
            dateTimeSecond.setGuiType(TopologyInfo.GuiType.ANALOG_DEFAULT);
            dateTimeSecond.setUnitSource(AnalogDeviceInfo.UnitSource.STATIC);
            dateTimeSecond.setReadonly(false);
            dateTimeSecond.setMinLimitDynamic(false);
            dateTimeSecond.setMaxLimitDynamic(false);
            dateTimeSecond.setMinValue(0.0);
            dateTimeSecond.setMaxValue(60.0);
            dateTimeSecond.getReadBinding().setObjectType(16).setObjectId(1).setMemberId(3).setModbusDataType(DataType.UNSIGNED_WORD).setModbusRegisterType(RegisterType.RW_REGISTERS);
            dateTimeSecond.getWriteBinding().setObjectType(16).setObjectId(1).setMemberId(3).setModbusDataType(DataType.UNSIGNED_WORD).setModbusRegisterType(RegisterType.RW_REGISTERS);
        }
        if (dateTimeYear == null) {
            dateTimeYear = new AnalogDeviceInfo("Date:Year");
            dateTimeYear.setControllerId(controllerId);
            dateTimeYear.setUid(controllerId + "-DateYear");
            dateTimeYear.setGuiType(TopologyInfo.GuiType.ANALOG_DEFAULT);
            dateTimeYear.setUnitSource(AnalogDeviceInfo.UnitSource.STATIC);
            dateTimeYear.setReadonly(false);
            dateTimeYear.setMinLimitDynamic(false);
            dateTimeYear.setMaxLimitDynamic(false);
            dateTimeYear.setMinValue(0.0);
            // Year is limited to 0–9999 and read and written as a single unsigned word.
            dateTimeYear.setMaxValue(9999.0);
            dateTimeYear.getReadBinding().setObjectType(16).setObjectId(1).setMemberId(4).setModbusDataType(DataType.UNSIGNED_WORD).setModbusRegisterType(RegisterType.RW_REGISTERS);
            dateTimeYear.getWriteBinding().setObjectType(16).setObjectId(1).setMemberId(4).setModbusDataType(DataType.UNSIGNED_WORD).setModbusRegisterType(RegisterType.RW_REGISTERS);
        }
        if (dateTimeMonth == null) {
            dateTimeMonth = new AnalogDeviceInfo("Date:Month");
            dateTimeMonth.setControllerId(controllerId);
            dateTimeMonth.setUid(controllerId + "-DateMonth");
            dateTimeMonth.setGuiType(TopologyInfo.GuiType.ANALOG_DEFAULT);
            dateTimeMonth.setUnitSource(AnalogDeviceInfo.UnitSource.STATIC);
            dateTimeMonth.setReadonly(false);
            dateTimeMonth.setMinLimitDynamic(false);
            dateTimeMonth.setMaxLimitDynamic(false);
            dateTimeMonth.setMinValue(0.0);
            dateTimeMonth.setMaxValue(12.0);
            dateTimeMonth.getReadBinding().setObjectType(16).setObjectId(1).setMemberId(5).setModbusDataType(DataType.UNSIGNED_WORD).setModbusRegisterType(RegisterType.RW_REGISTERS);
            dateTimeMonth.getWriteBinding().setObjectType(16).setObjectId(1).setMemberId(5).setModbusDataType(DataType.UNSIGNED_WORD).setModbusRegisterType(RegisterType.RW_REGISTERS);
        }
        if (dateTimeDay == null) {
            dateTimeDay = new AnalogDeviceInfo("Date:Day");
            dateTimeDay.setControllerId(controllerId);
            dateTimeDay.setUid(controllerId + "-DateDay");
            dateTimeDay.setGuiType(TopologyInfo.GuiType.ANALOG_DEFAULT);
            dateTimeDay.setUnitSource(AnalogDeviceInfo.UnitSource.STATIC);
            dateTimeDay.setReadonly(false);
            dateTimeDay.setMaxLimitDynamic(false);
            dateTimeDay.setMinLimitDynamic(false);
            dateTimeDay.setMinValue(0.0);
            dateTimeDay.setMaxValue(32.0);
            dateTimeDay.getReadBinding().setObjectType(16).setObjectId(1).setMemberId(6).setModbusDataType(DataType.UNSIGNED_WORD).setModbusRegisterType(RegisterType.RW_REGISTERS);
            dateTimeDay.getWriteBinding().setObjectType(16).setObjectId(1).setMemberId(6).setModbusDataType(DataType.UNSIGNED_WORD).setModbusRegisterType(RegisterType.RW_REGISTERS);
        }
        // Read-only bit at member 0 of the clock object, mapped to "Yes" and "No" states. Unlike
        // applicationSave it is hidden but still refreshed.
        if (timeValid == null) {
            timeValid = new BinaryDeviceInfo("Time:Validity");
            timeValid.setControllerId(controllerId);
            timeValid.setUid(controllerId + "-TimeValidity");
            timeValid.setGuiType(TopologyInfo.GuiType.HIDDEN_REFRESHED);
            timeValid.setReadonly(true);
            timeValid.setOrderBased(true);
            timeValid.getReadBinding().setObjectType(16).setObjectId(1).setMemberId(0).setModbusDataType(DataType.BIT).setModbusRegisterType(RegisterType.RO_BITS);
            timeValid.getActiveState().setReadId("Yes");
            timeValid.getPassiveState().setReadId("No");
        }
        if (dateTimeRead == null) {
            dateTimeRead = new DateTimeDeviceInfo("DateTime");
            dateTimeRead.setControllerId(controllerId);
            dateTimeRead.setUid(controllerId + "-DateTime");
            dateTimeRead.setUid(controllerId + "-DateTimeRead");
            dateTimeRead.setReadonly(true);
            // The combined date-time is read-only and read as an unsigned long from member 23,
            // separately from the writable per-field descriptors above.
            dateTimeRead.getReadBinding().setObjectType(16).setObjectId(1).setMemberId(23).setModbusDataType(DataType.UNSIGNED_LONG).setModbusRegisterType(RegisterType.RO_REGISTERS);
        }

        if (alarmCount == null) {
            alarmCount = new AnalogDeviceInfo("Alarm count");
            alarmCount.setControllerId(controllerId);
            alarmCount.setUid(controllerId + "-AlarmCount");
            alarmCount.setGuiType(TopologyInfo.GuiType.ANALOG_DEFAULT);
            alarmCount.setUnitSource(AnalogDeviceInfo.UnitSource.STATIC);
            alarmCount.setReadonly(true);
            alarmCount.setMaxLimitDynamic(false);
            alarmCount.setMinLimitDynamic(false);
            // Only a minimum of 0 is set. No maximum is configured for the count.
            alarmCount.setMinValue(0.0);
            // The current alarm count uses object id 2 of object type 37. The history count below
            // uses object id 1 of the same type.
            alarmCount.getReadBinding().setObjectType(37).setObjectId(2).setMemberId(0).setModbusDataType(DataType.UNSIGNED_WORD).setModbusRegisterType(RegisterType.RW_REGISTERS);
        }

        // Created only when history is allowed. Otherwise the field stays null and its getter
        // returns null.
        if (allowAlarmHistory && alarmHistoryCount == null) {
            alarmHistoryCount = new AnalogDeviceInfo("Alarm History count");
            alarmHistoryCount.setControllerId(controllerId);
            alarmHistoryCount.setUid(controllerId + "-AlarmHistoryCount");
            alarmHistoryCount.setGuiType(TopologyInfo.GuiType.ANALOG_DEFAULT);
            alarmHistoryCount.setUnitSource(AnalogDeviceInfo.UnitSource.STATIC);
            alarmHistoryCount.setReadonly(true);
            alarmHistoryCount.setMaxLimitDynamic(false);
            alarmHistoryCount.setMinLimitDynamic(false);
            alarmHistoryCount.setMinValue(0.0);
            alarmHistoryCount.getReadBinding().setObjectType(37).setObjectId(1).setMemberId(0).setModbusDataType(DataType.UNSIGNED_WORD).setModbusRegisterType(RegisterType.RW_REGISTERS);
        }

        if (allowAlarms && alarmManager == null) {
            // The list size follows v11. For example, a ClimatixJSON controller with generic
            // mapping gets a 50-entry manager, and one without generic mapping gets 5.
            alarmManager = new AlarmManagerInfo(controllerId, v11 ? ALARM_LIST_SIZE_V11 : ALARM_LIST_SIZE_V10);
            alarmManager.setUid(controllerId + "-AlarmManager");
            alarmManager.setReadonly(true);
        }

        if (allowAlarmHistory && alarmHistoryManager == null) {
            // The history manager always uses the larger size of 50, whatever v11 says.
            alarmHistoryManager = new AlarmHistoryManagerInfo(controllerId, ALARM_LIST_SIZE_V11);
            alarmHistoryManager.setUid(controllerId + "-AlarmHistoryManager");
            alarmHistoryManager.setReadonly(true);
        }

        // These three descriptors are taken from the controller rather than created here, and they
        // are reassigned on every call while controllerInfo is a ClimatixJSON instance.
        if (controllerInfo instanceof ClimatixJSONControllerInfo) {
            signatureDeviceInfo = ((ClimatixJSONControllerInfo) controllerInfo).getSignatureInfo();
            appVersionDeviceInfo = ((ClimatixJSONControllerInfo) controllerInfo).getAppVersionInfo();
            configVersionDeviceInfo = ((ClimatixJSONControllerInfo) controllerInfo).getConfigVersionInfo();
        }
    }

    /**
     * Must be called before the descriptors are used, and again after deserialization. It first
     * restores any missing descriptors, then calls initialize on each one. For the three alarm
     * descriptors it calls initialize only when they exist.
     */
    public void initializeListeners() {
        // Restores the id from the persisted mac descriptor. This relies on mac being non-null,
        // which holds once the constructor has run, because mac is created unconditionally and is
        // serialized.
        if (controllerId == null) {
            controllerId = mac.getControllerId();
        }

        // Runs before the initialize calls so that none of the unconditional calls below hits a
        // null descriptor.
        initializeDeviceInfos();
        jsonPass.initialize();
        webPass.initialize();
        adminPass.initialize();
        mac.initialize();
        appInfo4.initialize();
        appInfo5.initialize();
        appInfo6.initialize();
        serialNumber.initialize();
        bspVersion.initialize();
        guidApp.initialize();
        guidObh.initialize();
        dateTimeHour.initialize();
        dateTimeMinute.initialize();
        dateTimeSecond.initialize();
        dateTimeYear.initialize();
        dateTimeMonth.initialize();
        dateTimeDay.initialize();
        timeValid.initialize();
        dateTimeRead.initialize();
        alarmCount.initialize();
        // alarm devices only exist when alarms / alarm history are allowed
        if (alarmManager != null) {
            alarmManager.initialize();
        }
        if (alarmHistoryCount != null) {
            alarmHistoryCount.initialize();
        }
        if (alarmHistoryManager != null) {
            alarmHistoryManager.initialize();
        }
    }

    /**
     * Builds the group once and caches it in the transient field. Later calls return the same
     * instance until the object is deserialized again.
     */
    public DeviceGroupInfo getAsGroupInfo() {
        if (group == null) {
            // The anonymous subclass overrides both permission lookups to return Access.NONE for
            // every role and role name, regardless of what setPermission stores.
            group = new DeviceGroupInfo(name) {
                @Override public Access getPermission(String s) { return Access.NONE; }
                @Override public Access getPermission(RoleInfo ri) { return Access.NONE; }
            };
            // The flat list layout without a header is configured alongside the fixed
            // "internal/group" icon below.
            group.setFlat(true);
            group.setList(true);
            group.setShowHeader(false);
            group.setSecret("SECRET_PLACEHOLDER");
            group.setPermission(RoleInfo.NOT_LOGGED_IN, Access.NONE);
            group.setIcon("internal/group");
            // Children are added in a fixed order, starting with the three password descriptors,
            // then the identity strings, clock fields and alarm count.
            group.addChild(jsonPass);
            group.addChild(webPass);
            group.addChild(adminPass);
            group.addChild(mac);
            group.addChild(appInfo4);
            group.addChild(appInfo5);
            group.addChild(appInfo6);
            group.addChild(serialNumber);
            group.addChild(bspVersion);
            group.addChild(guidApp);
            group.addChild(guidObh);
            group.addChild(dateTimeHour);
            group.addChild(dateTimeMinute);
            group.addChild(dateTimeSecond);
            group.addChild(dateTimeYear);
            group.addChild(dateTimeMonth);
            group.addChild(dateTimeDay);
            group.addChild(timeValid);
            group.addChild(dateTimeRead);
            group.addChild(alarmCount);
            group.addChild(alarmManager);

            // The signature and version descriptors are added only when the controller supplied
            // them, which requires a ClimatixJSON controller.
            if (signatureDeviceInfo != null) {
                group.addChild(signatureDeviceInfo);
            }
            if (appVersionDeviceInfo != null) {
                group.addChild(appVersionDeviceInfo);
            }
            if (configVersionDeviceInfo != null) {
                group.addChild(configVersionDeviceInfo);
            }
        }
        return group;
    }
    /**
     * The getters return the stored descriptors directly. The alarm-related ones and the signature
     * and version ones may be null, depending on the flags and the controller type.
     */
    public boolean isV11() {return v11; }
    public StringDeviceInfo getMacDeviceInfo() { return mac; }
    public StringDeviceInfo getAppInfo4() { return appInfo4; }
    public StringDeviceInfo getAppInfo5() { return appInfo5; }
    public StringDeviceInfo getAppInfo6() { return appInfo6; }
    public StringDeviceInfo getJsonPasswordDeviceInfo() { return jsonPass; }
    public StringDeviceInfo getWebPassDeviceInfo() { return webPass; }
    public StringDeviceInfo getAdminPassDeviceInfo() { return adminPass; }
    public AnalogDeviceInfo getSerialNumberDeviceInfo() { return serialNumber; }
    public StringDeviceInfo getBspVersionDeviceInfo() { return bspVersion; }
    public StringDeviceInfo getGuidAppDeviceInfo() { return guidApp; }
    public StringDeviceInfo getGuidObhDeviceInfo() { return guidObh; }
    public AnalogDeviceInfo getDateTimeHourDeviceInfo() { return dateTimeHour; }
    public AnalogDeviceInfo getDateTimeMinuteDeviceInfo() { return dateTimeMinute; }
    public AnalogDeviceInfo getDateTimeSecondDeviceInfo() { return dateTimeSecond; }
    public AnalogDeviceInfo getDateTimeYearDeviceInfo() { return dateTimeYear; }
    public AnalogDeviceInfo getDateTimeMonthDeviceInfo() { return dateTimeMonth; }
    public AnalogDeviceInfo getDateTimeDayDeviceInfo() { return dateTimeDay; }
    public DateTimeDeviceInfo getDateTimeReadDeviceInfo() { return dateTimeRead; }
    public BinaryDeviceInfo getTimeValidDeviceInfo() { return timeValid; }
    public BinaryDeviceInfo getApplicationSaveDeviceInfo() { return applicationSave; }
    public AnalogDeviceInfo getAlarmCountDeviceInfo() { return alarmCount; }
    /**
     * Null when allowAlarms was false at creation, for example for a demo-mode controller.
     */
    public AlarmManagerInfo getAlarmManagerInfo() { return alarmManager; }
    /**
     * This getter and the next return null unless allowAlarmHistory was true when
     * initializeDeviceInfos ran.
     */
    public AnalogDeviceInfo getAlarmHistoryCountDeviceInfo() { return alarmHistoryCount; }
    public AlarmHistoryManagerInfo getAlarmHistoryManagerInfo() { return alarmHistoryManager; }
    /**
     * Null unless the controller was a ClimatixJSONControllerInfo that provided this descriptor.
     */
    public SignatureDeviceInfo getSignatureDeviceInfo() { return signatureDeviceInfo; }
    public StringDeviceInfo getAppVersionDeviceInfo() { return appVersionDeviceInfo; }
    public StringDeviceInfo getConfigVersionDeviceInfo() { return configVersionDeviceInfo; }
}
