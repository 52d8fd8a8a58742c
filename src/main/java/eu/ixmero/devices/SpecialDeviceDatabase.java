package eu.ixmero.devices;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.devices.hardware.DateTimeDevice;
import eu.ixmero.devices.hardware.MultiStringDevice;
import eu.ixmero.devices.hardware.alarm.AlarmManagerDevice;
import eu.ixmero.devices.primitive.AnalogDevice;
import eu.ixmero.devices.primitive.BinaryDevice;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.devices.primitive.StringDevice;
import eu.ixmero.info.SpecialDeviceInfoDatabase;
import eu.ixmero.info.deviceinfo.DeviceInfo;
import eu.ixmero.info.deviceinfo.StringDeviceInfo;
import eu.ixmero.info.widgetinfo.TrendsWidgetInfo;
import eu.ixmero.state.StringValue;
import eu.ixmero.trends.TrendsDevice;
import eu.ixmero.utils.AppVariant;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/** Contains all the special devices. */
public class SpecialDeviceDatabase implements Iterable<Device<?>> {
	/** The group containing the special devices such as MAC, JSON password, etc. */
	private DeviceGroup group;


	/** The MAC device. */
	private StringDevice macDevice;

	/** @see #getSignatureDevice() */
	private MultiStringDevice signatureDevice;
	/**
	 * Password, identification and version devices are never exposed by iterator().
	 */
	private StringDevice jsonPasswordDevice;
	private StringDevice webPassDevice;
	private StringDevice adminPassDevice;
	private AnalogDevice serialNumberDevice;
	private StringDevice bspVersionDevice;
	private StringDevice guidAppDevice;
	private StringDevice guidObhDevice;

	/** Device for reading the hour of the controller. */
	private AnalogDevice dateTimeHourDevice;
	/** Device for reading the minute of the controller. */
	private AnalogDevice dateTimeMinuteDevice;
	/** Device for reading the second of the controller. */
	private AnalogDevice dateTimeSecondDevice;
	/** Device for reading the year of the controller. */
	private AnalogDevice dateTimeYearDevice;
	/** Device for reading the month of the controller. */
	private AnalogDevice dateTimeMonthDevice;
	/** Device for reading the day of the controller. */
	private AnalogDevice dateTimeDayDevice;

	private DateTimeDevice dateTimeDevice;

	private BinaryDevice timeValidDevice;

	/**
	 * Like the date/time part devices, this is never added to the group, so it is reachable only
	 * through its getter.
	 */
	private BinaryDevice applicationSaveDevice;

	private AnalogDevice alarmCountDevice;

	private AlarmManagerDevice alarmManagerDevice;

	private AnalogDevice alarmHistoryCountDevice;

	private AlarmManagerDevice alarmHistoryManagerDevice;

	private TrendsDevice trendsManager;

	// == APP RELATED TOPOLOGY ==
	/** The app Version device	 */
	private StringDevice appVersionDevice;
	/** The config Version device	 */
	private StringDevice configVersionDevice;


	/** Creates a new instance. */
	public SpecialDeviceDatabase(SpecialDeviceInfoDatabase toAdd) {
		// The group must exist before any device is added to it.
		group = new DeviceGroup(toAdd.getAsGroupInfo());

		jsonPasswordDevice = (StringDevice)DeviceFactory.create(toAdd.getJsonPasswordDeviceInfo());
		jsonPasswordDevice.reveal(false);
		jsonPasswordDevice.setForceWrite(true);
		group.addItem(jsonPasswordDevice);

		webPassDevice = (StringDevice)DeviceFactory.create(toAdd.getWebPassDeviceInfo());
		webPassDevice.reveal(false);
		group.addItem(webPassDevice);

		adminPassDevice = (StringDevice)DeviceFactory.create(toAdd.getAdminPassDeviceInfo());
		adminPassDevice.reveal(false);
		group.addItem(adminPassDevice);

		// The MAC device must be created before the trends block below, which reads its controller
		// ID.
		macDevice = (StringDevice)DeviceFactory.create(toAdd.getMacDeviceInfo());
		macDevice.setForceWrite(true);
		macDevice.reveal(false);
		macDevice.enableLogging(true);
		group.addItem(macDevice);

		//A controller without signature support gives no (valid) signature info
		if (toAdd.getSignatureDeviceInfo() != null && toAdd.getSignatureDeviceInfo().isValid()){
			signatureDevice = (MultiStringDevice)DeviceFactory.create(toAdd.getSignatureDeviceInfo());
			signatureDevice.enableLogging(true);
			signatureDevice.reveal(false);
			group.addItem(signatureDevice);
		}

		// ==== APP VARIANT SPECIFIC DEVICES ====
		if(GlobalContext.isMobileOrTablet()){
			// Version devices are only created when their info exists and is writable; otherwise
			// the getters stay unused and the fields stay null.
			if(toAdd.getAppVersionDeviceInfo() != null && toAdd.getAppVersionDeviceInfo().getWriteBinding().isWritable()){
				appVersionDevice = new StringDevice(toAdd.getAppVersionDeviceInfo());
				appVersionDevice.reveal(false);
				// Registered with notifyNow set, so this runs at once. An unknown state is left
				// alone; a known state differing from "3.4.2" is overwritten with "3.4.2".
				appVersionDevice.addListener(true, StateUpdateMode.CHANGE, ( ) -> {
					StringValue toSend;
					if ((toSend = appVersionDevice.getStringState()).isKnown() && !ObjectUtils.equals(toSend.getValue(), "3.4.2")) {
						appVersionDevice.setState("3.4.2");
					}
				});
				group.addItem(appVersionDevice);
			}

			if(toAdd.getConfigVersionDeviceInfo() != null && toAdd.getConfigVersionDeviceInfo().getWriteBinding().isWritable()){
				configVersionDevice = new StringDevice(toAdd.getConfigVersionDeviceInfo());
				configVersionDevice.reveal(false);
				configVersionDevice.addListener(true, StateUpdateMode.CHANGE, ( ) -> {
					// Falls back to the global timestamp when the configuration has no version or
					// an empty one.
					String confVers = "";
					if(GlobalContext.config.getConfigVersion() != null && !GlobalContext.config.getConfigVersion().isEmpty()){
						confVers = GlobalContext.config.getConfigVersion();
					} else {
						confVers = String.valueOf(GlobalContext.timestamp);
					}
					StringValue toSend;
					if ((toSend = configVersionDevice.getStringState()).isKnown() && !ObjectUtils.equals(toSend.getValue(), confVers)) {
						configVersionDevice.setState(confVers);
					}
				});
				group.addItem(configVersionDevice);
			}
		}
		// ===========

		serialNumberDevice = (AnalogDevice)DeviceFactory.create(toAdd.getSerialNumberDeviceInfo());
		serialNumberDevice.reveal(false);
		group.addItem(serialNumberDevice);

		bspVersionDevice = (StringDevice)DeviceFactory.create(toAdd.getBspVersionDeviceInfo());
		bspVersionDevice.reveal(false);
		group.addItem(bspVersionDevice);

		guidAppDevice = (StringDevice)DeviceFactory.create(toAdd.getGuidAppDeviceInfo());
		guidAppDevice.reveal(false);
		group.addItem(guidAppDevice);

		guidObhDevice = (StringDevice)DeviceFactory.create(toAdd.getGuidObhDeviceInfo());
		guidObhDevice.reveal(false);
		group.addItem(guidObhDevice);

		// The date/time part devices are created but never added to the group, so group iteration
		// and visibility do not include them.
		dateTimeHourDevice = (AnalogDevice)DeviceFactory.create(toAdd.getDateTimeHourDeviceInfo());
		dateTimeHourDevice.reveal(false);

		dateTimeMinuteDevice = (AnalogDevice)DeviceFactory.create(toAdd.getDateTimeMinuteDeviceInfo());
		dateTimeMinuteDevice.reveal(false);

		dateTimeSecondDevice = (AnalogDevice)DeviceFactory.create(toAdd.getDateTimeSecondDeviceInfo());
		dateTimeSecondDevice.reveal(false);

		dateTimeYearDevice = (AnalogDevice)DeviceFactory.create(toAdd.getDateTimeYearDeviceInfo());
		dateTimeYearDevice.reveal(false);

		dateTimeMonthDevice = (AnalogDevice)DeviceFactory.create(toAdd.getDateTimeMonthDeviceInfo());
		dateTimeMonthDevice.reveal(false);

		dateTimeDayDevice = (AnalogDevice)DeviceFactory.create(toAdd.getDateTimeDayDeviceInfo());
		dateTimeDayDevice.reveal(false);

		timeValidDevice = new BinaryDevice(toAdd.getTimeValidDeviceInfo()){
			// Only sends when the value is unknown or the last update is older than a minute
			@Override
			public final void sendState(boolean arg, boolean toString) {
				// Strictly greater than 60000 ms: with an update at 10 000 ms, a send at 70 000 ms
				// is dropped and one at 70 001 ms goes out.
				if(!getBinaryValue().isKnown() || (System.currentTimeMillis() - getLastUpdateTime() > 60000)) {
					super.sendState(arg,toString);
				}
			}
		};
		timeValidDevice.reveal(false);

		applicationSaveDevice = new BinaryDevice(toAdd.getApplicationSaveDeviceInfo());
		applicationSaveDevice.setForceWrite(true);
		applicationSaveDevice.reveal(false);

		dateTimeDevice = new DateTimeDevice(toAdd.getDateTimeReadDeviceInfo(), this);
		dateTimeDevice.reveal(false);
		group.addItem(dateTimeDevice);

		// Without alarm manager info both alarm fields stay null.
		if(toAdd.getAlarmManagerInfo() != null){
			alarmCountDevice = new AnalogDevice(toAdd.getAlarmCountDeviceInfo());
			alarmCountDevice.reveal(false);

			// The count device is handed to the manager and not added to the group.
			alarmManagerDevice = new AlarmManagerDevice(toAdd.getAlarmManagerInfo(), alarmCountDevice);
			alarmManagerDevice.reveal(false);
			group.addItem(alarmManagerDevice);
		}

		if(toAdd.getAlarmHistoryCountDeviceInfo() != null){
			alarmHistoryCountDevice = new AnalogDevice(toAdd.getAlarmHistoryCountDeviceInfo());
			alarmHistoryCountDevice.reveal(false);
			alarmHistoryManagerDevice = new AlarmManagerDevice(toAdd.getAlarmHistoryManagerInfo(), alarmHistoryCountDevice);
			alarmHistoryManagerDevice.reveal(false);
			// For one app variant the history manager is created but kept out of the group; its
			// getter still returns it.
			if(!AppVariant.isActive(AppVariant.OCHSNER)){
				group.addItem(alarmHistoryManagerDevice);
			}
		}

		// Trends are never set up on mobile or when no configuration is loaded, leaving
		// trendsManager null.
		if (!GlobalContext.getMobile() && GlobalContext.config != null) {
			// True when the filtered list of trends widget infos is not empty.
			boolean hasTrend = !CollectionUtils.select(GlobalContext.config.getAllScreens().getAll(TrendsWidgetInfo.class), trendsInfo -> {
				return ObjectUtils.equals(trendsInfo.getControllerId(), macDevice.getStringInfo().getControllerId())
					&& GlobalContext.supportsDeviceType(trendsInfo.getDeviceType());
			}).isEmpty();
			if(hasTrend){
				// Alarms in trends are always off on Android.
				boolean showAlarms = !GlobalContext.isAndroid() && !CollectionUtils.select(GlobalContext.config.getAllScreens().getAll(TrendsWidgetInfo.class), trendsInfo -> {
					return ObjectUtils.equals(trendsInfo.getControllerId(), macDevice.getStringInfo().getControllerId())
						&& trendsInfo.getShowAlarms();
				}).isEmpty();

				DeviceInfo trendsManagerInfo = new StringDeviceInfo("TrendsManager for " + macDevice.getStringInfo().getControllerId());
				trendsManagerInfo.setControllerId(macDevice.getStringInfo().getControllerId());
				// The UID is derived from the controller ID: controller "c1" gives
				// "c1-TrendsManager".
				trendsManagerInfo.setUid(macDevice.getStringInfo().getControllerId() + "-TrendsManager");
				trendsManager = new TrendsDevice(trendsManagerInfo, showAlarms);
				trendsManager.reveal(false);
				group.addItem(trendsManager);
			}
		}
	}

	public final DeviceGroup getGroup() {
		return group;
	}

	/**
	 * Returns the MAC device
	 */
	public final StringDevice getMacDevice(){
		return macDevice;
	}

	/**
	 * Returns the signature device if it exists. Null otherwise.
	 */
	public final MultiStringDevice getSignatureDevice(){
		return signatureDevice;
	}

	/**
	 * Returns the JSON password device
	 * @return the JSON password device
	 */
	public final StringDevice getJsonPasswordDevice() {
		return jsonPasswordDevice;
	}

	/**
	 * Returns the serial number device of the gateway
	 * @return the serial number device
	 */
	public final AnalogDevice getSerialNumberDevice() {
		return serialNumberDevice;
	}

	/**
	 * Returns the Bsp version device of the gateway
	 * @return the Bsp version device
	 */
	public final StringDevice getBspVersionDevice() {
		return bspVersionDevice;
	}

	/**
	 * Returns the GUID APP device
	 * @return the GUID APP device
	 */
	public final StringDevice getGuidAppDevice() {
		return guidAppDevice;
	}

	/**
	 * Returns the GUID OBH device
	 * @return the GUID OBH device
	 */
	public final StringDevice getGuidObhDevice() {
		return guidObhDevice;
	}

	/**
	 * Returns the device used to read the current hour
	 * @return the device to read the current hour on the controller
	 */
	public final AnalogDevice getDateTimeHourDevice(){
		return dateTimeHourDevice;
	}
	/**
	 * Returns the device used to read the current minute
	 * @return the device to read the current minute on the controller
	 */
	public final AnalogDevice getDateTimeMinuteDevice(){
		return dateTimeMinuteDevice;
	}
	/**
	 * Returns the device used to read the current second
	 * @return the device to read the current second on the controller
	 */
	public final AnalogDevice getDateTimeSecondDevice(){
		return dateTimeSecondDevice;
	}
	/**
	 * Returns the device used to read the current year
	 * @return the device to read the current year on the controller
	 */
	public final AnalogDevice getDateTimeYearDevice(){
		return dateTimeYearDevice;
	}
	/**
	 * Returns the device used to read the current month
	 * @return the device to read the current month on the controller
	 */
	public final AnalogDevice getDateTimeMonthDevice(){
		return dateTimeMonthDevice;
	}
	/**
	 * Returns the device used to read the current day
	 * @return the device to read the current day on the controller
	 */
	public final AnalogDevice getDateTimeDayDevice(){
		return dateTimeDayDevice;
	}
	/**
	 * Returns the DateTimeDevice used to read the full dateTime
	 * @return the DateTimeDevice used to read the full dateTime
	 */
	public final DateTimeDevice getDateTimeDevice(){
		return dateTimeDevice;
	}
	/**
	 * Returns the current time valid status
	 * @return the time valid device
	 */
	public final BinaryDevice getTimeValidDevice(){
		return timeValidDevice;
	}

	/**
	 * Returns the current app save state
	 * @return the save state device
	 */
	public final BinaryDevice getApplicationSaveDevice(){
		return applicationSaveDevice;
	}

	/**
	 * Returns the AlarmManagerDevice device.
	 * @return the AlarmManagerDevice device
	 */
	public final AlarmManagerDevice getAlarmManagerDevice(){
		return alarmManagerDevice;
	}

	/**
	 * Returns the alarm history AlarmManagerDevice device.
	 * @return the alarm history AlarmManagerDevice device
	 */
	public final AlarmManagerDevice getAlarmHistoryManagerDevice(){
		return alarmHistoryManagerDevice;
	}

	/**
	 * Returns the TrendsDevice device.
	 * @return the TrendsDevice device if exists otherwise null
	 */
	public final TrendsDevice getTrendsManager(){
		return trendsManager;
	}

	// ------------------ Iterable -------------------------------------------
	@Override
	public Iterator<Device<?>> iterator() {
		// Optional devices that were not created appear here as null entries, so callers iterating
		// this must skip nulls.
		return Arrays.<Device<?>>asList(macDevice, signatureDevice, serialNumberDevice, bspVersionDevice, guidAppDevice, guidObhDevice,
			dateTimeDevice, alarmManagerDevice, trendsManager).iterator();
	}

}
