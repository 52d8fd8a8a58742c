/*
 * Turns a controller's alarm-list entry into one published Alarm value by reading its parts
 * through small read-only helper devices. With a Climatix JSON controller that has generic
 * mapping, the constructor builds helpers for date, time, text, object type, object id, event
 * member, value state, event state and class. Object type, id and member changes go through a 400
 * ms refresh that rebuilds the reliability, name and instance-name devices bound to that object.
 * The other changes go through a 1500 ms update that runs processAlarm, which checks every part,
 * fills a text template and calls updateValue. sendState, setConnectionState and dispose pass each
 * call on to every helper that exists.
 */
package eu.ixmero.devices.hardware.alarm;

import eu.ixmero.controller.Controller;
import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.hardware.alarm.Alarm.Type;
import eu.ixmero.devices.primitive.AnalogDevice;
import eu.ixmero.devices.primitive.BinaryDevice;
import eu.ixmero.devices.primitive.DateDevice;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.devices.primitive.EnumDevice;
import eu.ixmero.devices.primitive.StringDevice;
import eu.ixmero.devices.primitive.TimeDevice;
import eu.ixmero.config.AlarmSettings;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.info.alarminfo.AlarmInfo;
import eu.ixmero.info.alarminfo.AnalogAlarmInfo;
import eu.ixmero.info.alarminfo.EnumAlarmInfo;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.deviceinfo.AlarmListInfo;
import eu.ixmero.info.deviceinfo.AnalogDeviceInfo;
import eu.ixmero.info.deviceinfo.BinaryDeviceInfo;
import eu.ixmero.info.deviceinfo.DateDeviceInfo;
import eu.ixmero.info.deviceinfo.EnumDeviceInfo;
import eu.ixmero.info.deviceinfo.EnumStateInfo;
import eu.ixmero.info.deviceinfo.StringDeviceInfo;
import eu.ixmero.info.deviceinfo.TimeDeviceInfo;
import eu.ixmero.state.AlarmValue;
import eu.ixmero.state.BooleanValue;
import eu.ixmero.state.DateValue;
import eu.ixmero.state.DecimalValue;
import eu.ixmero.state.LongValue;
import eu.ixmero.state.Value;
import eu.ixmero.state.Status;
import eu.ixmero.state.StringValue;
import eu.ixmero.state.TimeValue;
import eu.ixmero.localization.Translator;
import eu.ixmero.utils.BinaryInfoUtils;
import eu.ixmero.utils.DurationFormatter;
import eu.ixmero.utils.Log;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as a StateListener so it can register itself on the target device found through the alarm
 * settings; stateUpdated then schedules a refresh.
 */
public class AlarmListDevice extends Device implements StateListener {
    /**
     * Helper devices for the alarm's parts; they stay null unless generic mapping is on, except
     * textDevice, which both Climatix branches of the constructor create.
     */
    private DateDevice dateDevice;
    private TimeDevice timeDevice;
    private StringDevice textDevice;
    private AnalogDevice objectTypeDevice;
    private AnalogDevice objectIdDevice;
    private AnalogDevice eventMemberDevice;
    private BinaryDevice eventStateDevice;
    private AnalogDevice eventClassDevice;
    private AnalogDevice valueStateDevice;

    /**
     * In history mode the constructor creates this device once and refreshDevices never replaces
     * it; otherwise refreshDevices rebuilds it for each new object type and id, and leaves it null
     * when there is no object.
     */
    private EnumDevice reliabilityDevice;
    private StringDevice objectNameDevice;
    private StringDevice instanceNameDevice;

    /**
     * Device named by the matched alarm info's target uid, with this instance registered as its
     * CHANGE listener; processAlarm replaces it and dispose clears it.
     */
    private Device<?> targetDevice;

    /**
     * Working text that processAlarm fills in place; because setAlarmTemplate ignores null or
     * empty values, the text from the previous run stays when a run offers none.
     */
    private String alarmTemplate;

    //Generic targeting
    private AlarmInfo alarmInfo;

    // *Really* dumb way of sending states - will wait until device starts emitting states, then CUT OFF for 400ms to refresh states
    private volatile TimerTask refreshTask;
    /**
     * Shared by all instances, so refresh tasks of every alarm list run one after another on a
     * single timer thread.
     */
    private static final Timer refreshTimer = new Timer("AlarmListDevice Refresh Timer");
    /**
     * Guards only the check-and-create of refreshTask, so two listeners firing at once cannot
     * schedule two tasks.
     */
    private final Object refreshLock = new Object();

    // *Really* dumb way of sending states - will wait until device starts emitting states, then CUT OFF for 1.5s to refresh states
    private volatile TimerTask updateTask;
    /**
     * Separate timer, so a slow processAlarm does not delay the 400 ms refresh tasks.
     */
    private static final Timer updateTimer = new Timer("AlarmListDevice Update Timer");
    private final Object updateLock = new Object();

    /**
     * Set only in the constructor's generic-mapping branch; every fan-out method uses it to decide
     * whether the helpers beyond textDevice exist.
     */
    boolean genericMapping;

    /**
     * One fixed listener instance is handed to every device created in refreshDevices, so each of
     * them feeds the same debounced update.
     */
    private final StateListener stateListener = this::scheduleUpdate;

    /**
     * Reliability states shared by the history device and the per-object devices; both infos are
     * order-based, so the position of each entry in this list matters.
     */
    private static final List<EnumStateInfo> enumStates = Arrays.asList(new EnumStateInfo[]{
            new EnumStateInfo("OK"),
            new EnumStateInfo("noSensor"),
            new EnumStateInfo("overRange"),
            new EnumStateInfo("underRange"),
            new EnumStateInfo("openLoop"),
            new EnumStateInfo("shortedLoop"),
            new EnumStateInfo("noOutput"),
            new EnumStateInfo("other"),
            new EnumStateInfo("processErr"),
            new EnumStateInfo("MultiStateFault"),
            new EnumStateInfo("ConfigErr")
    });

    /**
     * The controller and info decide which helpers exist: generic mapping gets the full set, a
     * plain Climatix JSON controller gets only the text device, and any other controller gets
     * none.
     */
    public AlarmListDevice(AlarmListInfo info) {
        super(info);

        // History entries keep a reliability device from the start, because processAlarm later
        // formats the stored value-state number through its states rather than reading a live
        // reliability.
        if (info.isHistory()) {
            EnumDeviceInfo reliabilityInfo = new EnumDeviceInfo(getInfo().getName() + " - alarm reliability");
            reliabilityInfo.setOrderBased(true);
            reliabilityInfo.setReadonly(true);

            reliabilityInfo.addStates(enumStates);

            // getController is overridden to return null, so this device is tied to no controller
            // and serves only to format values.
            reliabilityDevice = new EnumDevice(reliabilityInfo) {
                @Override
                public final Controller getController() {
                    return null;
                }
            };
        }

        // The state is set before any helper is built, so getState's cast to AlarmValue holds from
        // the first update.
        state = new AlarmValue();

        if (getController().getInfo() instanceof ClimatixJSONControllerInfo &&
                ((ClimatixJSONControllerInfo) getController().getInfo()).hasGenericMapping()
        ) {
            genericMapping = true;

            // Each helper copies its read binding from the matching binding in the alarm-list info
            // and uses the same controller id, so all parts are read from the same controller.
            DateDeviceInfo dateInfo = new DateDeviceInfo(info.getName() + " - date");
            dateInfo.setControllerId(info.getControllerId());
            dateInfo.setReadonly(true);
            dateInfo.getReadBinding().copyFrom(info.getDateBinding());
            dateDevice = new DateDevice(dateInfo);
            // Date, time, text, value state, event state and class changes go straight to the 1500
            // ms update, since they only change the text of the current alarm.
            dateDevice.addListener(false, StateUpdateMode.CHANGE, this::scheduleUpdate);

            TimeDeviceInfo timeInfo = new TimeDeviceInfo(info.getName() + " - time");
            timeInfo.setControllerId(info.getControllerId());
            timeInfo.setReadonly(true);
            timeInfo.getReadBinding().copyFrom(info.getTimeBinding());
            timeDevice = new TimeDevice(timeInfo);
            timeDevice.addListener(false, StateUpdateMode.CHANGE, this::scheduleUpdate);

            StringDeviceInfo textInfo = new StringDeviceInfo(info.getName() + " - text");
            textInfo.setControllerId(info.getControllerId());
            textInfo.setReadonly(true);
            textInfo.getReadBinding().copyFrom(info.getAlarmTextBinding());
            textDevice = new StringDevice(textInfo);
            textDevice.addListener(false, StateUpdateMode.CHANGE, this::scheduleUpdate);

            AnalogDeviceInfo objectTypeInfo = new AnalogDeviceInfo(info.getName() + " - object type");
            objectTypeInfo.setControllerId(info.getControllerId());
            objectTypeInfo.setReadonly(true);
            objectTypeInfo.getReadBinding().copyFrom(info.getObjectTypeBinding());
            // The object type, id and event member helpers are marked not automatable; their
            // changes go through the 400 ms refresh.
            objectTypeInfo.setAutomatable(false);
            objectTypeDevice = new AnalogDevice(objectTypeInfo);
            // A new object type means the name and reliability devices must be bound to another
            // object, so this change triggers refreshDevices rather than processAlarm.
            objectTypeDevice.addListener(false, StateUpdateMode.CHANGE, this::scheduleRefresh);

            AnalogDeviceInfo objectIdInfo = new AnalogDeviceInfo(info.getName() + " - object id");
            objectIdInfo.setControllerId(info.getControllerId());
            objectIdInfo.setReadonly(true);
            objectIdInfo.getReadBinding().copyFrom(info.getObjectIdBinding());
            objectIdInfo.setAutomatable(false);
            objectIdDevice = new AnalogDevice(objectIdInfo);
            objectIdDevice.addListener(false, StateUpdateMode.CHANGE, this::scheduleRefresh);

            AnalogDeviceInfo eventMemberInfo = new AnalogDeviceInfo(info.getName() + " - event member");
            eventMemberInfo.setControllerId(info.getControllerId());
            eventMemberInfo.setReadonly(true);
            eventMemberInfo.getReadBinding().copyFrom(info.getEventMemberBinding());
            eventMemberInfo.setAutomatable(false);
            eventMemberDevice = new AnalogDevice(eventMemberInfo);
            eventMemberDevice.addListener(false, StateUpdateMode.CHANGE, this::scheduleRefresh);

            AnalogDeviceInfo valueStateInfo = new AnalogDeviceInfo(info.getName() + " - value state");
            valueStateInfo.setControllerId(info.getControllerId());
            valueStateInfo.setReadonly(true);
            valueStateInfo.getReadBinding().copyFrom(info.getValueStateBinding());
            valueStateInfo.setAutomatable(false);
            valueStateDevice = new AnalogDevice(valueStateInfo);
            valueStateDevice.addListener(false, StateUpdateMode.CHANGE, this::scheduleUpdate);


            BinaryDeviceInfo eventStateInfo = new BinaryDeviceInfo(info.getName() + " - event state");
            eventStateInfo.setControllerId(info.getControllerId());
            eventStateInfo.setReadonly(true);
            // The event state is order-based, so the binary value picks the active or inactive
            // entry, which processAlarm reads as the on flag.
            eventStateInfo.setOrderBased(true);
            eventStateInfo.getReadBinding().copyFrom(info.getEventStateBinding());
            eventStateDevice = new BinaryDevice(eventStateInfo);
            eventStateDevice.addListener(false, StateUpdateMode.CHANGE, this::scheduleUpdate);

            AnalogDeviceInfo classInfo = new AnalogDeviceInfo(info.getName() + " - class");
            classInfo.setControllerId(info.getControllerId());
            classInfo.setReadonly(true);
            classInfo.getReadBinding().copyFrom(info.getEventClassBinding());
            // The class is read with one decimal place; processAlarm truncates it to an int class
            // id before looking it up.
            classInfo.setReadPrecision(1);
            eventClassDevice = new AnalogDevice(classInfo);
            eventClassDevice.addListener(false, StateUpdateMode.CHANGE, this::scheduleUpdate);
        } else if (getController().getInfo() instanceof ClimatixJSONControllerInfo) {
            StringDeviceInfo textInfo = new StringDeviceInfo(info.getName() + " - text");
            textInfo.setControllerId(info.getControllerId());
            textInfo.setReadonly(true);
            textInfo.getReadBinding().copyFrom(info.getAlarmTextBinding());
            textDevice = new StringDevice(textInfo);
            textDevice.addListener(false, StateUpdateMode.CHANGE, () -> {
                // The alarm always shows the ringing bell and is marked active; it carries only
                // the translated text, with no date, time, object ids or class.
                updateValue(new Alarm(getController(), null, null, null, null, null, textDevice.getTranslatedStateText(), "internal/bell_ring.svg", null, true));
            });
        }
    }

    @Override
    public final void sendState(boolean refresh, boolean force) {
        touch();

        textDevice.sendState(refresh, force);
        if (genericMapping) {
            dateDevice.sendState(refresh, force);
            timeDevice.sendState(refresh, force);
            objectTypeDevice.sendState(refresh, force);
            objectIdDevice.sendState(refresh, force);
            eventMemberDevice.sendState(refresh, force);
            eventStateDevice.sendState(refresh, force);
            eventClassDevice.sendState(refresh, force);
            valueStateDevice.sendState(refresh, force);

            if (reliabilityDevice != null) {
                reliabilityDevice.sendState(refresh, force);
            }

            if (objectNameDevice != null) {
                objectNameDevice.sendState(refresh, force);
            }

            if (instanceNameDevice != null) {
                instanceNameDevice.sendState(refresh, force);
            }

            if (targetDevice != null) {
                targetDevice.sendState(refresh, force);
                // The target device is also asked to refresh its name device, because processAlarm
                // puts its display name into the template.
                targetDevice.updateNameDevice(refresh, force);
            }
        }
    }

    @Override
    public final boolean setConnectionState(Status connectionState) {
        boolean changed = super.setConnectionState(connectionState);

        changed |= textDevice.setConnectionState(connectionState);

        if (genericMapping) {
            changed |= dateDevice.setConnectionState(connectionState);
            changed |= timeDevice.setConnectionState(connectionState);
            changed |= objectTypeDevice.setConnectionState(connectionState);
            changed |= objectIdDevice.setConnectionState(connectionState);
            changed |= eventMemberDevice.setConnectionState(connectionState);
            changed |= eventStateDevice.setConnectionState(connectionState);
            changed |= eventClassDevice.setConnectionState(connectionState);
            changed |= valueStateDevice.setConnectionState(connectionState);

            if (reliabilityDevice != null) {
                changed |= reliabilityDevice.setConnectionState(connectionState);
            }

            if (objectNameDevice != null) {
                changed |= objectNameDevice.setConnectionState(connectionState);
            }

            if (instanceNameDevice != null) {
                changed |= instanceNameDevice.setConnectionState(connectionState);
            }

            if (targetDevice != null) {
                changed |= targetDevice.setConnectionState(connectionState);
            }
        }

        return changed;
    }

    /**
     * Same value as getState; gives callers an AlarmValue without a cast.
     */
    public final AlarmValue getAlarmListState() {
        return getState();
    }

    /**
     * Zeroes the three values that pick the alarm object. refreshDevices treats a zero type or id
     * as no object and drops its devices, and processAlarm turns any zero into the empty
     * Alarm.INSTANCE. Each field is null-checked, because outside generic mapping these helpers
     * are never created.
     */
    public final synchronized void resetValues() {
        if (objectIdDevice != null) {
            objectIdDevice.updateValue(BigDecimal.ZERO);
        }

        if (objectTypeDevice != null) {
            objectTypeDevice.updateValue(BigDecimal.ZERO);
        }

        if (eventMemberDevice != null) {
            eventMemberDevice.updateValue(BigDecimal.ZERO);
        }
    }

    /**
     * Runs on the refresh timer thread and shares this instance's monitor with processAlarm and
     * dispose, so processAlarm never sees a device set that is only half rebuilt.
     */
    private synchronized void refreshDevices() {
        DecimalValue objectTypeValue = objectTypeDevice.getState();
        DecimalValue objectIdValue = objectIdDevice.getState();

        // If type or id is unknown, the per-object devices are dropped and nothing is rebuilt; a
        // later processAlarm then publishes an empty alarm or reports UNKNOWN.
        if (!objectTypeValue.isKnown() || !objectIdValue.isKnown() || objectTypeValue.getValue() == null || objectIdValue.getValue() == null) {
            // History mode keeps the reliability device from the constructor, so only live mode
            // drops it here.
            if (!getInfo().isHistory() && reliabilityDevice != null) {
                reliabilityDevice.dispose();
                reliabilityDevice = null;
            }

            if (objectNameDevice != null) {
                objectNameDevice.dispose();
                objectNameDevice = null;
            }

            if (instanceNameDevice != null) {
                instanceNameDevice.dispose();
                instanceNameDevice =null;
            }
            return;
        }

        // intValue truncates, so a read of 12.0 becomes object type 12.
        int objectType = objectTypeValue.getValue().intValue();
        int objectId = objectIdValue.getValue().intValue();

        // Old devices are always disposed before new ones are built, so each refresh starts from
        // devices bound to the current object only.
        if (!getInfo().isHistory() && reliabilityDevice != null) {
            reliabilityDevice.dispose();
            reliabilityDevice = null;
        }

        if (objectNameDevice != null) {
            objectNameDevice.dispose();
            objectNameDevice = null;
        }

        if (instanceNameDevice != null) {
            instanceNameDevice.dispose();
            instanceNameDevice =null;
        }

        // A zero type or id means an empty alarm slot; leaving the devices null makes processAlarm
        // publish Alarm.INSTANCE in live mode.
        if (objectType == 0 || objectId == 0) {
            return;
        }

        // The live reliability device reads a fixed member of the same object the alarm points to,
        // keeping the shared states list and its order.
        if (!getInfo().isHistory()) {
            EnumDeviceInfo reliabilityInfo = new EnumDeviceInfo(getInfo().getName() + " - reliability");
            reliabilityInfo.setOrderBased(true);
            reliabilityInfo.setReadonly(true);
            reliabilityInfo.setControllerId(getInfo().getControllerId());
            reliabilityInfo.getReadBinding().setObjectType(objectType);
            reliabilityInfo.getReadBinding().setObjectId(objectId);
            reliabilityInfo.getReadBinding().setMemberId(273);

            reliabilityInfo.addStates(enumStates);

            reliabilityDevice = new EnumDevice(reliabilityInfo);
            // Its changes feed the debounced update, and sendState(false, false) asks for a first
            // read right away.
            reliabilityDevice.addListener(false, StateUpdateMode.CHANGE, stateListener);
            reliabilityDevice.sendState(false, false);
        }

        // Reads a fixed member of the alarm's object as its name, used for the displayName
        // placeholder and as the fallback target name.
        StringDeviceInfo nameInfo = new StringDeviceInfo(getInfo().getName() + " - name");
        nameInfo.setReadonly(true);
        nameInfo.setControllerId(getInfo().getControllerId());
        nameInfo.getReadBinding().setObjectType(objectType);
        nameInfo.getReadBinding().setObjectId(objectId);
        nameInfo.getReadBinding().setMemberId(0x1100);
        objectNameDevice = new StringDevice(nameInfo);
        objectNameDevice.addListener(false, StateUpdateMode.CHANGE, stateListener);
        objectNameDevice.sendState(false, false);

        // The copy keeps the controller id, object type and object id; only the name and the
        // member id differ.
        StringDeviceInfo instanceNameInfo = (StringDeviceInfo) nameInfo.makeCopy();
        instanceNameInfo.setName(getInfo().getName() + " - instance name");
        instanceNameInfo.getReadBinding().setMemberId(0x10D);
        instanceNameDevice =new StringDevice(instanceNameInfo);
        instanceNameDevice.addListener(false, StateUpdateMode.CHANGE, stateListener);
        instanceNameDevice.sendState(false, false);
    }

    /**
     * Runs on the update timer thread. It returns early with UNKNOWN while any needed part is
     * unread, publishes Alarm.INSTANCE when there is no alarm or its class is disabled, and
     * otherwise builds the template, fills its placeholders, picks an icon and publishes the
     * Alarm.
     */
    private synchronized void processAlarm() {
        DecimalValue objectTypeValue = objectTypeDevice.getState();
        DecimalValue objectIdValue = objectIdDevice.getState();
        DecimalValue eventMemberValue = eventMemberDevice.getState();

        TimeValue timeValue = timeDevice.getTimeState();
        DateValue dateValue = dateDevice.getDateState();
        StringValue textValue = textDevice.getStringState();

        DecimalValue eventClassValue  = eventClassDevice.getState();
        BooleanValue eventStateValue  = eventStateDevice.getBinaryValue();
        DecimalValue valueStateValue  = valueStateDevice.getState();

        // Every helper value must be known, so an alarm is never published while some of its parts
        // are still old and others new.
        if (!objectTypeValue.isKnown()
                || !objectIdValue.isKnown()
                || !eventMemberValue.isKnown()
                || !timeValue.isKnown()
                || !dateValue.isKnown()
                || !textValue.isKnown()
                || !eventClassValue.isKnown()
                || !eventStateValue.isKnown()
                || !valueStateValue.isKnown()
                || eventMemberValue.getValue() == null
        ) {
            reportConnectionState(eu.ixmero.state.Status.UNKNOWN);
            return;
        }

        // In live mode a null reliability device means refreshDevices found no object, so an empty
        // alarm is published; in history mode it always exists.
        if (reliabilityDevice == null) {
            updateValue(Alarm.INSTANCE);
            return;
        }

        LongValue reliability = reliabilityDevice.getEnumValue();

        // In history mode the reliability comes from the value state, so an unread live
        // reliability does not hold up the alarm.
        if (!getInfo().isHistory() && !reliability.isKnown()) {
            reportConnectionState(Status.UNKNOWN);
            return;
        }

        // The object name and instance name are required, because the template placeholders use
        // them and they are rebuilt for each object.
        if (objectNameDevice == null) {
            reportConnectionState(Status.UNKNOWN);
            return;
        }

        StringValue name = objectNameDevice.getStringState();
        if (!name.isKnown()) {
            reportConnectionState(Status.UNKNOWN);
            return;
        }

        if (instanceNameDevice == null) {
            reportConnectionState(Status.UNKNOWN);
            return;
        }

        StringValue instanceName = instanceNameDevice.getStringState();
        if (!instanceName.isKnown()) {
            reportConnectionState(Status.UNKNOWN);
            return;
        }


        int objectType = objectTypeValue.getValue().intValue();
        int objectId = objectIdValue.getValue().intValue();
        int eventMember = eventMemberValue.getValue().intValue();

        // Any zero in type, id or member means an empty entry, so Alarm.INSTANCE is published
        // rather than a real alarm.
        if (objectType == 0 || objectId == 0 || eventMember == 0) {
            //Analog alarm to zrusena alarmlista
            updateValue(Alarm.INSTANCE);
            return;
        }

        // The on flag picks both the active or passive template text and the icon state index
        // further down.
        boolean on = eventStateValue.getValue();

        // Either lookup returns null for a code it does not map, which sends the alarm down the
        // unknown-type path.
        Type alarmType = Type.fromCode(eventMember);
        Alarm.ObjectType objectKind = Alarm.ObjectType.fromId(objectType);

        // An unknown code is logged with its formatted ids and still published, using the
        // translated raw text and a bell icon chosen by the on flag, with no class id.
        if (alarmType == null || objectKind == null) {
            StringBuilder alarmText = new StringBuilder();
            alarmText.append("Unknown alarm type: ").append(alarmType).append("/").append(objectKind);
            alarmText.append(" ID=").append(DurationFormatter.formatCode(objectType)).append(" ").append(DurationFormatter.formatId(objectId)).append(" ").append(DurationFormatter.formatCode(eventMember));
            Log.error(alarmText.toString());

            // This path skips the class filter and templates, so such alarms show even when their
            // class would be disabled.
            updateValue(new Alarm(getController(), dateValue.getValue(), timeValue.getValue(), objectType, objectId, eventMember, textDevice.translateState(textValue), on ? "internal/bell_ring.svg" : "internal/bell_off_outline.svg", null, on));
            return;
        }

        // The template starts as the untranslated alarm text; each later setAlarmTemplate call
        // replaces it only with a non-empty value, so settings that are not filled in leave the
        // earlier text.
        setAlarmTemplate(textDevice.getStateText());

        AlarmSettings alarms = GlobalContext.config.getAlarmSettings();

        //Targeting
        int classId = eventClassValue.getValue().intValue();

        // Classes are looked up by the truncated class id; a missing entry yields null and is
        // checked against the default class below.
        BinaryDeviceInfo alarmClassInfo = alarms.getAlarmClasses().get(classId);

        // A disabled class suppresses the alarm by publishing the empty Alarm.INSTANCE.
        if (!BinaryInfoUtils.isEnabled(alarmClassInfo, alarms.getDefaultAlarmClass())) {
            updateValue(Alarm.INSTANCE);
            return;
        }

        // The default class stands in from here on, so the class placeholder and the icon lookup
        // always have a class.
        if (alarmClassInfo == null) {
            alarmClassInfo = alarms.getDefaultAlarmClass();
        }

        // Stored in the field so later code in this run sees the same match; a null match means no
        // alarm name and no target.
        alarmInfo = alarms.findAlarmByReliability(objectType, objectId);

        switch (objectKind) {
            case ENUM:
                // An empty-named info stands in when the match is missing or of another kind, so
                // the getters below can be called and their empty texts leave the template
                // unchanged.
                EnumAlarmInfo enumAlarmInfo = (alarmInfo instanceof EnumAlarmInfo) ? (EnumAlarmInfo) alarmInfo: new EnumAlarmInfo("");

                // Precedence is text state, then the kind's default texts, then this alarm's own
                // texts. With a default fault text of "Fault [[alarmTime]]" and an empty alarm
                // text, the default stays; a non-empty alarm text replaces it. Event types without
                // a case keep the text state.
                switch (alarmType) {
                    case OVERRIDDEN:
                        //overridden by the general alarm settings in info
                        setAlarmTemplate(on ? alarms.getEnumDefaults().getOverriddenText() : alarms.getEnumDefaults().getOverriddenTextPassive());
                        //overridden by the alarm summary info
                        setAlarmTemplate(on ? enumAlarmInfo.getOverriddenText() : enumAlarmInfo.getOverriddenTextPassive());
                        break;

                    case FAULT:
                        //overridden by the general alarm settings in info
                        setAlarmTemplate(on ? alarms.getEnumDefaults().getFaultText() : alarms.getEnumDefaults().getFaultTextPassive());
                        //overridden by the alarm summary info
                        setAlarmTemplate(on ? enumAlarmInfo.getFaultText() : enumAlarmInfo.getFaultTextPassive());
                        break;

                    case OFFNORMAL:
                        //overridden by the general alarm settings in info
                        setAlarmTemplate(on ? alarms.getEnumDefaults().getOffNormalText() : alarms.getEnumDefaults().getOffNormalTextPassive());
                        //overridden by the alarm summary info
                        setAlarmTemplate(on ? enumAlarmInfo.getOffNormalText() : enumAlarmInfo.getOffNormalTextPassive());
                        break;
                }

                break;

            case ANALOG:
                AnalogAlarmInfo analogAlarmInfo = (alarmInfo instanceof AnalogAlarmInfo) ? (AnalogAlarmInfo) alarmInfo : new AnalogAlarmInfo("");

                switch (alarmType) {
                    case OVERRIDDEN:
                        //overridden by the general alarm settings in info
                        setAlarmTemplate(on ? alarms.getAnalogDefaults().getOverriddenText() : alarms.getAnalogDefaults().getOverriddenTextPassive());
                        //overridden by the alarm summary info
                        setAlarmTemplate(on ? analogAlarmInfo.getOverriddenText() : analogAlarmInfo.getOverriddenTextPassive());
                        break;

                    case FAULT:
                        //overridden by the general alarm settings in info
                        setAlarmTemplate(on ? alarms.getAnalogDefaults().getFaultText() : alarms.getAnalogDefaults().getFaultTextPassive());
                        //overridden by the alarm summary info
                        setAlarmTemplate(on ? analogAlarmInfo.getFaultText() : analogAlarmInfo.getFaultTextPassive());
                        break;

                    case LOW_LIMIT:
                        //overridden by the general alarm settings in info
                        setAlarmTemplate(on ? alarms.getAnalogDefaults().getLowLimitText() : alarms.getAnalogDefaults().getLowLimitTextPassive());
                        //overridden by the alarm summary info
                        setAlarmTemplate(on ? analogAlarmInfo.getLowLimitText() : analogAlarmInfo.getLowLimitTextPassive());
                        break;

                    case HIGH_LIMIT:
                        //overridden by the general alarm settings in info
                        setAlarmTemplate(on ? alarms.getAnalogDefaults().getHighLimitText() : alarms.getAnalogDefaults().getHighLimitTextPassive());
                        //overridden by the alarm summary info
                        setAlarmTemplate(on ? analogAlarmInfo.getHighLimitText() : analogAlarmInfo.getHighLimitTextPassive());
                        break;
                }

                break;
        }

        // Any failure while filling placeholders is logged and processing continues, so the alarm
        // is still published with whatever the template holds at that point.
        try {
            String stateText;
            // The whole template is translated first and each inserted value is translated on its
            // own, so values are not run through translation again as part of the template.
            setAlarmTemplate(Translator.translate(alarmTemplate));

            replacePlaceholder("[[alarmDate]]", DateDevice.formatDate(dateValue));
            replacePlaceholder("[[alarmTime]]", timeDevice.formatState(timeValue));
            replacePlaceholder("[[alarmClass]]", Translator.translate(alarmClassInfo.getName()));

            stateText = textDevice.formatState(textValue);

            stateText = Translator.translate(stateText );

            replacePlaceholder("[[alarmText]]", stateText);
            // The target id is the formatted object type and object id joined by a space.
            replacePlaceholder("[[targetId]]", Translator.translate(DurationFormatter.formatCode(objectType) + " " + DurationFormatter.formatId(objectId)));

            // History entries take the reliability from the stored value state, and only for
            // faults: the number is truncated to a LongValue and formatted through the history
            // reliability device's states; other event types get an empty placeholder.
            if (getInfo().isHistory()) {
                if (alarmType == Type.FAULT) {
                    String reliabilityString = "";

                    BigDecimal bigDecimal = valueStateValue.getValue();
                    if (bigDecimal != null) {
                        long reliabilityInteger;
                        reliabilityInteger = bigDecimal.longValue();

                        LongValue reliabilityValue = new LongValue(reliabilityInteger);
                        reliabilityString = reliabilityDevice.formatState(reliabilityValue);
                    }

                    replacePlaceholder("[[targetReliability]]", Translator.translate(reliabilityString));
                } else {
                    replacePlaceholder("[[targetReliability]]", "");
                }
            } else {
                // Live entries format the current reliability reading; any formatting failure
                // empties the placeholder rather than abandoning the template.
                try {
                    String targetReliability = Translator.translate(reliabilityDevice.formatState(reliability));
                    replacePlaceholder("[[targetReliability]]", targetReliability);
                } catch (Exception e) {
                    replacePlaceholder("[[targetReliability]]", "");
                }
            }

            Value<?> state = null;

            if (alarmInfo != null) {
                stateText = alarmInfo.getName();

                replacePlaceholder("[[alarmName]]", Translator.translate(stateText ));

                // The target is looked up again on each run, so a change of alarm settings or of
                // the device tree is picked up.
                Device<?> newTarget = GlobalContext.rootGroup.findDeviceByUid(alarmInfo.getTarget());

                // The listener moves with the target. When the lookup finds nothing, no target
                // is used.
                if (targetDevice != newTarget) {
                    if (targetDevice != null) {
                        targetDevice.removeListener(StateUpdateMode.CHANGE, this);
                    }

                    targetDevice = newTarget;
                    if (newTarget != null) {
                        targetDevice.addListener(false, StateUpdateMode.CHANGE, this);
                    }
                }
            } else {
                if (targetDevice != null) {
                    targetDevice.removeListener(StateUpdateMode.CHANGE, this);
                    targetDevice = null;
                }
                replacePlaceholder("[[alarmName]]", "");
            }

            // When the target is hidden in the GUI or its state status is NONE, only UNKNOWN is
            // reported and no alarm is published in this run.
            if (targetDevice != null) {
                if (!targetDevice.isShownInGui()) {
                    reportConnectionState(eu.ixmero.state.Status.UNKNOWN);
                    return;
                }

                state = targetDevice.getState();

                if (state.getStatus() == Status.NONE) {
                    reportConnectionState(eu.ixmero.state.Status.UNKNOWN);
                    return;
                }

                // A resolved target supplies the targetName placeholder; without one, the object
                // name read from the controller is used.
                replacePlaceholder("[[targetName]]", Translator.translate(targetDevice.getDisplayName()));
            } else {
                replacePlaceholder("[[targetName]]", Translator.translate(name.getValue()));
            }

            replacePlaceholder("[[displayName]]", Translator.translate(name.getValue()));
            replacePlaceholder("[[instanceName]]", Translator.translate(instanceName.getValue()));


            // For history, the targetValue placeholder is filled only for analog limit or
            // overridden alarms and for enum off-normal or overridden alarms; other combinations
            // get an empty placeholder.
            if (getInfo().isHistory()) {
                if (objectKind == Alarm.ObjectType.ANALOG &&
                        (alarmType == Type.HIGH_LIMIT || alarmType == Type.LOW_LIMIT || alarmType == Type.OVERRIDDEN)
                ) {
                    try {
                        // When there is no target or formatting fails, the catch falls back to the
                        // value state device's own formatting of the stored number.
                        stateText = targetDevice.translateState(state);
                        replacePlaceholder("[[targetValue]]", stateText);
                    } catch (Exception e) {
                        stateText = valueStateDevice.formatState(valueStateValue);
                        replacePlaceholder("[[targetValue]]", stateText);
                    }
                } else if (objectKind == Alarm.ObjectType.ENUM &&
                        (alarmType == Type.OFFNORMAL || alarmType == Type.OVERRIDDEN)
                ) {
                    // For enum alarms the stored number is truncated to a LongValue and formatted
                    // through the target's states; any failure falls back to the raw number.
                    try {
                        String targetString;
                        BigDecimal bigDecimal = valueStateValue.getValue();
                        long reliabilityInteger;
                        reliabilityInteger = bigDecimal.longValue();
                        LongValue reliabilityValue = new LongValue(reliabilityInteger);
                        targetString = Translator.translate(targetDevice.formatState(reliabilityValue));
                        replacePlaceholder("[[targetValue]]", targetString);
                    } catch (Exception e) {
                        stateText = valueStateDevice.formatState(valueStateValue);
                        replacePlaceholder("[[targetValue]]", stateText);
                    }
                } else {
                    replacePlaceholder("[[targetValue]]", "");
                }
            } else {
                // Live entries show the target's current translated state, with the same fallback
                // to the value state when no target exists or formatting fails.
                try {
                    stateText = targetDevice.translateState(state);
                    replacePlaceholder("[[targetValue]]", stateText);
                } catch (Exception e) {
                    stateText = valueStateDevice.formatState(valueStateValue);
                    replacePlaceholder("[[targetValue]]", stateText);
                }
            }
        } catch (Exception e) {
            Log.error("Could not process alarm template " + alarmTemplate, e);
        }

        // State index 1 holds the active icon and index 0 the inactive one; a null icon falls back
        // to the default class, then to the built-in bell icons.
        String activeIcon = alarmClassInfo.getStates().get(on ? 1 : 0).getIcon();
        if (activeIcon == null) {
            activeIcon = alarms.getDefaultAlarmClass().getStates().get(on ? 1 : 0).getIcon();
        }

        if (activeIcon == null) {
            activeIcon = on ? "internal/bell_ring.svg" : "internal/bell_off_outline.svg";
        }

        // The published alarm carries the filled template, the chosen icon and the class id.
        updateValue(new Alarm(getController(), dateValue.getValue(), timeValue.getValue(), objectType, objectId, eventMember, alarmTemplate, activeIcon, classId, on));
    }

    /**
     * Ignoring null and empty values gives the precedence used in processAlarm and keeps a
     * placeholder in place when filling it would leave the whole template empty.
     */
    private void setAlarmTemplate(String value) {
        if (value != null && !value.isEmpty()) {
            this.alarmTemplate = value;
        }
    }

    /**
     * A null replacement leaves the placeholder untouched. An empty one also removes one
     * neighbouring space: "Pump [[alarmName]] failed" becomes "Pump failed", since "
     * [[alarmName]]" is replaced first.
     */
    private void replacePlaceholder(String placeholder, String replacement) {
        if (replacement == null || alarmTemplate == null) {
            return;
        }

        if (replacement.equals("")) {
            setAlarmTemplate(alarmTemplate.replace(" " + placeholder, replacement));
            setAlarmTemplate(alarmTemplate.replace(placeholder + " ", replacement));
        }

        setAlarmTemplate(alarmTemplate.replace(placeholder, replacement));
    }

    /**
     * Only the first call creates a task. Calls made while it is pending do nothing, so three
     * changes within 400 ms lead to one refreshDevices. The task clears the field before it runs,
     * so a change made during a run schedules a new one.
     */
    private void scheduleRefresh() {
        synchronized (refreshLock) {
            if (refreshTask == null) {
                refreshTask = new TimerTask() {
                    @Override
                    public void run() {
                        // dispose clears the field, so a task that fires later returns without
                        // touching disposed devices.
                        if (refreshTask == null) {
                            return;
                        }

                        refreshTask = null;

                        try {
                            refreshDevices();
                        } catch (Exception e) {
                            Log.error(e);
                        }
                    }
                };

                refreshTimer.schedule(refreshTask, 400);
            }
        }
    }

    /**
     * Same scheme as scheduleRefresh with a 1500 ms wait, which gives a burst of part changes time
     * to settle into one processAlarm.
     */
    private void scheduleUpdate() {
        synchronized (updateLock) {
            if (updateTask == null) {
                updateTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (updateTask == null) {
                            return;
                        }

                        // Clearing the field before processAlarm lets changes that arrive during
                        // processing schedule one more run.
                        updateTask = null;

                        try {
                            processAlarm();
                        } catch (Exception e) {
                            Log.error(e);
                        }
                    }
                };

                updateTimer.schedule(updateTask, 1500);
            }
        }
    }

    /**
     * After the superclass, the target listener is removed and every existing helper is disposed
     * under this instance's monitor, so it cannot overlap a refresh or update in progress;
     * clearing the task fields then turns pending timer tasks into no-ops.
     */
    @Override
    public final void dispose() {
        super.dispose();

        synchronized (this) {
            if (targetDevice != null) {
                targetDevice.removeListener(StateUpdateMode.CHANGE, this);
                targetDevice = null;
            }

            for (Device<?> device : new Device<?>[]{dateDevice, timeDevice, textDevice, objectTypeDevice, objectIdDevice, eventMemberDevice, eventStateDevice, eventClassDevice, valueStateDevice, reliabilityDevice, objectNameDevice, instanceNameDevice}) {
                if (device != null) {
                    device.dispose();
                }
            }
        }

        updateTask = null;
        refreshTask = null;
    }

    //Targeting
    @Override
    public void stateUpdated() {
        scheduleRefresh();
    }

    @Override
    public final void refreshVisibility() {
        if (genericMapping) scheduleUpdate();
        super.refreshVisibility();
    }

    @Override
    protected final String valueToString(Object value) {
        Log.warn("DO NOT USE THIS METHOD", new Exception());
        return null;
    }

    @Override
    public final AlarmValue getState() {
        return (AlarmValue) super.getState();
    }

    @Override
    public final AlarmListInfo getInfo() {
        return (AlarmListInfo) super.getInfo();
    }

    /**
     * Returns the same info object as getInfo, typed as TopologyInfo.
     */
    public final TopologyInfo getTopologyInfo() {
        return (AlarmListInfo) super.getInfo();
    }
}
