/*
 * Holds the alarm configuration: an alarm group, analog and enum default alarm infos, a default
 * alarm class, a list of alarm classes, and display flags. The constructor sets nothing, so every
 * child stays null until initialize() runs. initialize() builds missing children, re-applies fixed
 * names and flags to existing ones and re-initializes them, and attaches one listener to each
 * child so that any child change is reported through notifyListeners on these settings. It also
 * moves permissions out of the legacy SecuredInfo fields when the version is null or 1. Iteration
 * visits the defaults, the classes, and then the alarms.
 */
package eu.ixmero.config;

import eu.ixmero.generic.ObservableBase;
import eu.ixmero.info.DeviceGroupInfo;
import eu.ixmero.info.Info;
import eu.ixmero.info.InfoListener;
import eu.ixmero.info.SecuredInfo;
import eu.ixmero.info.alarminfo.AlarmInfo;
import eu.ixmero.info.alarminfo.AnalogAlarmInfo;
import eu.ixmero.info.alarminfo.EnumAlarmInfo;
import eu.ixmero.info.deviceinfo.BinaryDeviceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.iterators.IteratorChain;
import org.apache.commons.collections4.IterableUtils;

public final class AlarmSettings extends ObservableBase implements Serializable, Iterable<Info> {

    /**
     * Version codes:
     * 1 - permissions stored in separate SecuredInfo fields
     * 2 - permissions stored on the alarm class infos
     */
    protected Integer version = 2;

    /**
     * The group searched by findAlarmByReliability; iteration yields only the AlarmInfo entries
     * that getDirect returns from it.
     */
    private DeviceGroupInfo alarms;

    /**
     * Legacy version 1 permission of the default class, read once by initialize and then set to
     * null.
     */
    @Deprecated
    private SecuredInfo defaultPermissions = null;
    private BinaryDeviceInfo defaultAlarmClass;

    /**
     * Legacy per-class permissions: entry i goes to alarm class i, and only a list of exactly 16
     * entries is used.
     */
    @Deprecated
    private List<SecuredInfo> classPermissions = null;
    private List<BinaryDeviceInfo> alarmClasses;

    private AnalogAlarmInfo analogDefaults;
    private EnumAlarmInfo enumDefaults;

    /**
     * Boxed so that an absent value stays null; the getters then give notifications, date and time
     * true and cloud notifications false.
     */
    private Boolean showNotifications;
    private Boolean showCloudNotifications;
    private Boolean showDate;
    private Boolean showTime;

    public AlarmSettings() {
    }

    @Override
    public final void initialize() {
        super.initialize();

        // One listener is shared by all children, so a change in any of them becomes a change of
        // these settings.
        InfoListener defaultSubinfoListener = InfoListener.create(iri -> notifyListeners());

        // An existing child gets its fixed name back and is initialized again; a missing one is
        // created with that name.
        if (alarms == null) alarms = new DeviceGroupInfo("Alarms");
        else {
            alarms.setName("Alarms");
            alarms.initialize();
        }
        alarms.addListener(defaultSubinfoListener);

        if (analogDefaults == null) {
            analogDefaults = new AnalogAlarmInfo("Analog alarm defaults");
            analogDefaults.setTranslateName(false);
        } else {
            analogDefaults.setName("Analog alarm defaults");
            analogDefaults.setTranslateName(false);
            analogDefaults.initialize();
        }
        analogDefaults.addListener(defaultSubinfoListener);

        if (enumDefaults == null) {
            enumDefaults = new EnumAlarmInfo("Enum alarm defaults");
            enumDefaults.setTranslateName(false);
        } else {
            enumDefaults.setName("Enum alarm defaults");
            enumDefaults.setTranslateName(false);
            enumDefaults.initialize();
        }
        enumDefaults.addListener(defaultSubinfoListener);

        // Translation of states is switched off on both paths, so it also holds for a default
        // class that already existed.
        if (defaultAlarmClass == null) defaultAlarmClass = new BinaryDeviceInfo("");
        else defaultAlarmClass.initialize();
        defaultAlarmClass.setTranslateStates(false);
        defaultAlarmClass.addListener(defaultSubinfoListener);

        // Sixteen classes, "Class 0" to "Class 15", are created only when the list is null; an
        // existing list keeps its own size and names.
        if (alarmClasses == null) {
            alarmClasses = new ArrayList<>(16);

            for (int i = 0; i < 16; i++) {
                BinaryDeviceInfo alarmClass = new BinaryDeviceInfo("Class " + i);
                alarmClass.setTranslateStates(false);
                alarmClasses.add(alarmClass);
                alarmClass.addListener(defaultSubinfoListener);
            }
        } else {
            for (BinaryDeviceInfo alarmClass : alarmClasses) {
                alarmClass.setTranslateStates(false);
                alarmClass.initialize();
                alarmClass.addListener(defaultSubinfoListener);
            }
        }

        // migrate permissions from the legacy fields
        if (version == null || version == 1) {
            // Null entries in classPermissions are skipped, and a list of any size other than 16
            // is ignored as a whole, so its permissions are lost.
            if (defaultPermissions != null) defaultAlarmClass.setPermissions(defaultPermissions.getPermissions());
            if (classPermissions != null && classPermissions.size() == 16) {
                for (int i = 0; i < 16; i++) {
                    SecuredInfo pi = classPermissions.get(i);
                    if (pi != null) alarmClasses.get(i).setPermissions(pi.getPermissions());
                }
            }
            version = 2;
        }

        // legacy fields are always dropped
        defaultPermissions = null;
        classPermissions = null;
        // The version is forced to 2 on every path, so a later initialize never migrates again.
        version = 2;
    }

    public final DeviceGroupInfo getAlarms() {
        return alarms;
    }

    /**
     * Returns the first alarm whose reliability binding matches both the group and object ids, or
     * null if none matches; alarms without a binding are passed over.
     */
    public final AlarmInfo findAlarmByReliability(final int group, final int object) {
        return (AlarmInfo) IterableUtils.find(alarms, alarm -> {
            if (((AlarmInfo) alarm).getReliabilityBinding() != null)
                if (((AlarmInfo) alarm).getReliabilityBinding().matchesObjectIds(group, object))
                    return true;
            return false;
        });
    }

    public final AnalogAlarmInfo getAnalogDefaults() {
        return analogDefaults;
    }

    public final EnumAlarmInfo getEnumDefaults() {
        return enumDefaults;
    }

    /**
     * Read-only view, so classes can't be added or removed, though each BinaryDeviceInfo in it can
     * still be changed.
     */
    public final List<BinaryDeviceInfo> getAlarmClasses() {
        return org.apache.commons.collections4.list.UnmodifiableList.unmodifiableList(alarmClasses);
    }

    public final BinaryDeviceInfo getDefaultAlarmClass() {
        return defaultAlarmClass;
    }

    public final boolean isShowNotifications() {
        return showNotifications == null ? true : showNotifications;
    }

    public final boolean isShowCloudNotifications() {
        return showCloudNotifications == null ? false : showCloudNotifications;
    }

    public final boolean isShowDate() {
        return showDate == null ? true : showDate;
    }

    public final boolean isShowTime() {
        return showTime == null ? true : showTime;
    }

    @Override
    public final Iterator<Info> iterator() {
        // Order: analog defaults, enum defaults, default class, the alarm classes, then the
        // alarms; null members are skipped, so before initialize the iterator is empty.
        IteratorChain<Info> iterators = new IteratorChain<>();

        if (analogDefaults != null) iterators.addIterator(org.apache.commons.collections4.IteratorUtils.singletonIterator(analogDefaults));
        if (enumDefaults != null) iterators.addIterator(org.apache.commons.collections4.IteratorUtils.singletonIterator(enumDefaults));
        if (defaultAlarmClass != null) iterators.addIterator(org.apache.commons.collections4.IteratorUtils.singletonIterator(defaultAlarmClass));
        if (alarmClasses != null) iterators.addIterator(alarmClasses.iterator());
        if (alarms != null) iterators.addIterator(alarms.getDirect(AlarmInfo.class).iterator());

        return iterators;
    }
}
