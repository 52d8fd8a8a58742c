/*
 * Holds the connection settings, login data, availability flags, alarm-reset targets and demo data
 * of one controller reached over JSON, and exposes them as a ControllerInfo with bindings. Most
 * setters store a value and call notifyChange(). Setters for host, ports, cloud id, pin and login
 * data instead log an error and keep the old value when GlobalContext.isApp() is true.
 * initialize() must run before setUid() is called: it creates the signature, app-version and
 * config-version device infos and wires their listeners. firmwareVersion, through
 * hasGenericMapping(), decides the reported ControllerType, the rainbow default and which
 * SpecialDeviceInfoDatabase getStaticBindings() builds.
 */
package eu.ixmero.info.controllerinfo;

import com.google.gson.reflect.TypeToken;
import eu.ixmero.binding.BindingInfo;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.info.BindingsInterface;
import eu.ixmero.info.ChangeType;
import eu.ixmero.info.InfoListener;
import eu.ixmero.info.SpecialDeviceInfoDatabase;
import eu.ixmero.info.deviceinfo.SignatureDeviceInfo;
import eu.ixmero.info.deviceinfo.StringDeviceInfo;
import eu.ixmero.trends.TrendItem;
import eu.ixmero.utils.AppVariant;
import eu.ixmero.utils.GzipSerializationUtils;
import eu.ixmero.utils.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.apache.commons.lang3.ObjectUtils;

public class ClimatixJSONControllerInfo extends ControllerInfo implements BindingsInterface{
	private static final long serialVersionUID = -8051932697992082826L;

	private String host;
	private Long port = 80L;
	/**
	 * Returned by getRainbowPort() and getRainbowAuth() while the matching field is null, so null
	 * means "use the default" rather than "no value".
	 */
	private static final long RAINBOW_PORT_DEFAULT = 4242;
	private Long rainbowPort;
	private static final String RAINBOW_AUTH_DEFAULT = "SBTAdmin!";
	private String rainbowAuth;
	private String cloudApId;
	private Long cloudPort;
	private String pin = "7659";
	private String username = "JSON";
	private String password = "SBTAdmin!";

	@Deprecated
	private String ftpUsername="ADMIN";
	@Deprecated
	private String ftpPassword;

	/**
	 * The four availability flags are tri-state: null means unset, and each is-getter then derives
	 * a default instead of returning null.
	 */
	private Boolean localAvailable;
	private Boolean ixmeroCloudAvailable;
	private Boolean siemensIcCloudAvailable;
	private Boolean rainbowAvailable;
	/**
	 * Starts at 10, but the constructor immediately sets 11, so a newly built controller has
	 * generic mapping. getFirmwareVersion() and hasGenericMapping() both treat null as a version
	 * below 11.
	 */
	private Double firmwareVersion = 10d;

	private String siemensIcCloudUsername;
	private String siemensIcCloudPassword;
	@Deprecated
	private String siemensIcCloudAccessCode;
	private String siemensIcCloudSiteId;

	private Boolean allowAlarmHistory;
	private Boolean allowAlarmsReset;
	private Boolean allowAlarmHistoryReset;

	private String alarmsResetTarget;
	private String alarmHistoryResetTarget;
	private String alarmsResetTargetValue;
	private String alarmHistoryResetTargetValue;

	private Boolean storeTrends;

	/**
	 * Persisted copies of the version write bindings. The transient appVersionInfo and
	 * configVersionInfo are seeded from them in initialize(), and listeners copy edits back into
	 * them.
	 */
	private BindingInfo tpAppVersionBinding;
	private BindingInfo tpConfigVersionBinding;

	private SignatureDeviceInfo signatureInfo;
	/**
	 * Transient, so these are null after deserialization and initialize() rebuilds them from
	 * tpAppVersionBinding and tpConfigVersionBinding.
	 */
	private transient StringDeviceInfo appVersionInfo;
	private transient StringDeviceInfo configVersionInfo;

	/**
	 * A non-null map is what marks demo mode; see isDemoMode().
	 */
	private Map<String,String> demoValues;
	/**
	 * Gzip-compressed JSON of the demo trend map, written by setDemoTrends(). demoTrendsExtracted
	 * caches its decoded form and is rebuilt lazily by getDemoTrends().
	 */
	private String demoTrends;
	private transient Map<String,NavigableSet<TrendItem>> demoTrendsExtracted;

	public boolean isDemoMode() {
		return (demoValues != null);
	}

	/**
	 * Turning demo mode on replaces any existing demo values with an empty map. Turning it off
	 * clears both the values and the trends.
	 */
	public void setDemoMode(boolean demoMode) {
		setDemoValues(demoMode ? new HashMap<String,String>() : null);
		if(!demoMode) setDemoTrends(null);
	}

	public ClimatixJSONControllerInfo(String uid) {
		super(uid);
		// Overrides the field default of 10 and fires a MAPPING change during construction.
		setFirmwareVersion(11d);

	}

	public static final String DEFAULT_NAME = "Climatix JSON Controller";

	@Override
	public void initialize() {
		super.initialize();
		// Forwards both kinds of listener callback from the signature info to this controller's
		// own listeners.
		final InfoListener myListener = InfoListener.create((i,c)->this.notifyChange(i, c), i->this.notifyChange(i));
		// Before forwarding a change, this copies the app version's write binding into the
		// persisted tpAppVersionBinding, so an edit survives serialization.
		final InfoListener tpVersionListener = InfoListener.create((i,c)->{
			tpAppVersionBinding.copyFrom(appVersionInfo.getWriteBinding());
			notifyChange(i,c);
		}, i->notifyChange(i));
		final InfoListener tpConfigVersionListener = InfoListener.create((i,c)->{
			tpConfigVersionBinding.copyFrom(configVersionInfo.getWriteBinding());
			this.notifyChange(i, c);
		}, i->this.notifyChange(i));
		// A deserialized signature info only needs initialize(). Its ids are then reset below from
		// this controller's uid in either case.
		if(signatureInfo==null){
			signatureInfo = new SignatureDeviceInfo("Signature");
		}
		else {
			signatureInfo.initialize();
		}
		signatureInfo.setControllerId(getControllerId());
		signatureInfo.setUid(getControllerId()+"-Signature");
		signatureInfo.addListener(myListener);
		// These two must exist before the device infos below are seeded with copyFrom().
		if(tpAppVersionBinding==null){
			tpAppVersionBinding = new BindingInfo("TP App version", false);
		}
		if(tpConfigVersionBinding==null){
			tpConfigVersionBinding = new BindingInfo("TP Config version", false);
		}
		if(appVersionInfo==null){
			// This subclass makes the read binding the same object as the write binding, and
			// reports that one binding as its only binding.
			appVersionInfo = new StringDeviceInfo("App version"){
				@Override
				public BindingInfo getReadBinding(){
					return super.getWriteBinding();
				}
				@Override
				public java.util.List<BindingInfo> getBindings() {
					final java.util.ArrayList<BindingInfo> bindings=new java.util.ArrayList<>();
					bindings.add(getWriteBinding());
					return bindings;
				}
			};
			// Seeding happens only for a fresh instance; an existing instance keeps its own
			// binding.
			appVersionInfo.getWriteBinding().copyFrom(tpAppVersionBinding);
		}
		else {
			appVersionInfo.initialize();
		}
		appVersionInfo.addListener(tpVersionListener);
		// getUid() and getControllerId() return the same value here, because getControllerId() is
		// overridden to return the uid.
		appVersionInfo.setControllerId(getUid());
		appVersionInfo.setUid(getControllerId()+"-AppVersion");
		if(configVersionInfo==null){
			configVersionInfo = new StringDeviceInfo("Config version") {
				@Override
				public BindingInfo getReadBinding(){
					return super.getWriteBinding();
				}
				@Override
				public java.util.List<BindingInfo> getBindings() {
					final java.util.ArrayList<BindingInfo> bindings=new java.util.ArrayList<>();
					bindings.add(getWriteBinding());
					return bindings;
				}
			};
			configVersionInfo.getWriteBinding().copyFrom(tpConfigVersionBinding);
		}
		else {
			configVersionInfo.initialize();
		}
		configVersionInfo.addListener(tpConfigVersionListener);
		configVersionInfo.setControllerId(getControllerId());
		configVersionInfo.setUid(getControllerId()+"-ConfigVersion");
	}
	
	@Override
	public void setUid(String uid) {
		super.setUid(uid);
		signatureInfo.setUid(uid+"-Signature");
		appVersionInfo.setUid(uid+"-AppVersion");
		configVersionInfo.setUid(uid+"-ConfigVersion");
		signatureInfo.setControllerId(uid);
		appVersionInfo.setControllerId(uid);
		configVersionInfo.setControllerId(uid);
	}

	@Override
	public ControllerType getType() {
		// The type follows the firmware version. For example, 11.0 gives CLIMATIX_GENERIC and 10.0
		// gives CLIMATIX.
		if(this.hasGenericMapping()){
			return ControllerType.CLIMATIX_GENERIC;
		}
		return ControllerType.CLIMATIX;
	}

	@Override
	public String getControllerId() {
		return getUid();
	}

	/**
	 * Intentionally a no-op, because getControllerId() derives the id from the uid.
	 */
	@Override
	public void setControllerId(final String id){
		// the controller id is always the uid
	}
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		// On the app side the write is refused: an error is logged, the value is kept and no
		// change is notified.
		if(GlobalContext.isApp()){
			Log.error("Can't modify Config from Android");
			return;
		}
		this.host = host;
		this.notifyChange();
	}

	public Long getPort() {
		return port;
	}

	public void setPort(Long port) {
		if(GlobalContext.isApp()){
			Log.error("Can't modify Config from Android");
			return;
		}
		this.port = port;
		this.notifyChange();
	}

	public Long getRainbowPort() {
		// Null is replaced by RAINBOW_PORT_DEFAULT on read only; the field stays null. The rainbow
		// setters have no isApp() guard.
		if(rainbowPort ==null) return RAINBOW_PORT_DEFAULT;
		return rainbowPort;
	}

	public void setRainbowPort(Long rainbowPort) {
		this.rainbowPort = rainbowPort;
		this.notifyChange();
	}

	public String getRainbowAuth() {
		if(rainbowAuth==null) return RAINBOW_AUTH_DEFAULT;
		return rainbowAuth;
	}

	public void setRainbowAuth(String rainbowAuth) {
		this.rainbowAuth = rainbowAuth;
		this.notifyChange();
	}

	public String getCloudApId() {
		return cloudApId;
	}

	public void setCloudApId(String cloudApId) {
		if(GlobalContext.isApp()){
			Log.error("Can't modify Config from Android");
			return;
		}
		this.cloudApId = cloudApId;
		this.notifyChange();
	}

	public Long getCloudPort() {
		return cloudPort;
	}

	public void setCloudPort(Long cloudPort) {
		if(GlobalContext.isApp()){
			Log.error("Can't modify Config from Android");
			return;
		}
		this.cloudPort = cloudPort;
		this.notifyChange();
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		if(GlobalContext.isApp()){
			Log.error("Can't modify Config from Android");
			return;
		}
		this.pin = pin;
		this.notifyChange();
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		if(GlobalContext.isApp()){
			Log.error("Can't modify Config from Android");
			return;
		}
		this.username = username;
		this.notifyChange();
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		if(GlobalContext.isApp()){
			Log.error("Can't modify Config from Android");
			return;
		}
		this.password = password;
		this.notifyChange();
	}

	@Deprecated
	public String getFtpUsername() {
		return ftpUsername;
	}

	@Deprecated
	public void setFtpUsername(String ftpUsername) {
		if(GlobalContext.isApp()){
			Log.error("Can't modify Config from Android");
			return;
		}
		this.ftpUsername = ftpUsername;
		this.notifyChange();
	}

	@Deprecated
	public String getFtpPassword() {
		return ftpPassword;
	}

	@Deprecated
	public void setFtpPassword(String ftpPassword) {
		if(GlobalContext.isApp()){
			Log.error("Can't modify Config from Android");
			return;
		}
		this.ftpPassword = ftpPassword;
		this.notifyChange();
	}

	public boolean isLocalAvailable() {
		// When unset, local access is available unless the AppVariant.OCHSNER variant is active.
		if(localAvailable==null) return !AppVariant.isActive(AppVariant.OCHSNER);
		return localAvailable;
	}

	public ClimatixJSONControllerInfo setLocalAvailable(Boolean localAvailable) {
		this.localAvailable = localAvailable;
		this.notifyChange();
		return this;
	}

	public boolean isIxmeroCloudAvailable() {
		// On the server side, an unset flag is persisted as true through the setter, which also
		// notifies a change. On the app the setter would refuse the write, so true is returned
		// without storing it.
		if(ixmeroCloudAvailable ==null) {
			if(GlobalContext.isApp()) return true;
			setIxmeroCloudAvailable(true);
		}
		return ixmeroCloudAvailable;
	}

	public void setIxmeroCloudAvailable(boolean ixmeroCloudAvailable) {
		if(GlobalContext.isApp()){
			Log.error("Can't modify Config from Android");
			return;
		}
		// Comparing the boxed field with the primitive argument suppresses notifications when
		// nothing changed. The lazy default in the getter also relies on this, since null differs
		// from true.
		if(ObjectUtils.equals(this.ixmeroCloudAvailable,ixmeroCloudAvailable)) return;
		this.ixmeroCloudAvailable = ixmeroCloudAvailable;
		this.notifyChange();
	}

	public Boolean getRainbowAvailable() {
		return rainbowAvailable;
	}

	public boolean isRainbowAvailable() {
		// When unset, rainbow is available only for non-generic controllers. For example, firmware
		// 10 gives true and firmware 11 gives false.
		if(rainbowAvailable==null) return !hasGenericMapping();
		return rainbowAvailable;
	}

	public ClimatixJSONControllerInfo setRainbowAvailable(Boolean rainbowAvailable) {
		this.rainbowAvailable = rainbowAvailable;
		this.notifyChange();
		return this;
	}

	public boolean isSiemensIcCloudAvailable() {
		if(siemensIcCloudAvailable ==null) {
			// Same lazy-default pattern as the ixmero cloud flag, but the default is false.
			if(GlobalContext.isApp()) return false;
			setSiemensIcCloudAvailable(false);
		}
		return siemensIcCloudAvailable;
	}

	public void setSiemensIcCloudAvailable(boolean siemensIcCloudAvailable) {
		if(GlobalContext.isApp()){
			Log.error("Can't modify Config from Android");
			return;
		}
		if(ObjectUtils.equals(this.siemensIcCloudAvailable,siemensIcCloudAvailable)) return;
		this.siemensIcCloudAvailable = siemensIcCloudAvailable;
		this.notifyChange();
	}
	
	/**
	 * This notifies with ChangeType.MAPPING because the version drives getType() and the static
	 * bindings that getStaticBindings() builds.
	 */
	public void setFirmwareVersion(Double firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
		this.notifyChange(ChangeType.MAPPING);
	}

	public String getSiemensIcCloudUsername() {
		return siemensIcCloudUsername;
	}

	public void setSiemensIcCloudUsername(String siemensIcCloudUsername) {
		// Surrounding whitespace is stripped before storing; null is stored as null.
		if(siemensIcCloudUsername!=null) siemensIcCloudUsername = siemensIcCloudUsername.trim();
		this.siemensIcCloudUsername = siemensIcCloudUsername;
		this.notifyChange();
	}

	public String getSiemensIcCloudPassword() {
		return siemensIcCloudPassword;
	}

	public void setSiemensIcCloudPassword(String siemensIcCloudPassword) {
		// No notification is sent if the password is equal to the current one, including both
		// being null.
		if(ObjectUtils.equals(this.siemensIcCloudPassword,siemensIcCloudPassword))
			return;
		this.siemensIcCloudPassword = siemensIcCloudPassword;
		this.notifyChange();
	}

	@Deprecated
	public String getSiemensIcCloudAccessCode() {
		return siemensIcCloudAccessCode;
	}
	
	@Deprecated
	public void setSiemensIcCloudAccessCode(String siemensIcCloudAccessCode) {
		if(siemensIcCloudAccessCode!=null) siemensIcCloudAccessCode = siemensIcCloudAccessCode.trim();
		this.siemensIcCloudAccessCode = siemensIcCloudAccessCode;
		this.notifyChange();
	}

	public String getSiemensIcCloudSiteId() {
		return siemensIcCloudSiteId;
	}

	/**
	 * Sets the site id and the deprecated access code together. Both are trimmed, and only one
	 * change notification is sent.
	 */
	public void setSiemensIcCloudSiteId(String siemensIcCloudSiteId, String siemensIcCloudAccessCode) {
		if(siemensIcCloudAccessCode!=null) siemensIcCloudAccessCode = siemensIcCloudAccessCode.trim();
		this.siemensIcCloudAccessCode = siemensIcCloudAccessCode;
		if(siemensIcCloudSiteId!=null) siemensIcCloudSiteId = siemensIcCloudSiteId.trim();
		this.siemensIcCloudSiteId = siemensIcCloudSiteId;
		this.notifyChange();
	}

	public SignatureDeviceInfo getSignatureInfo() {
		return signatureInfo;
	}
	
	public void setSignatureInfo(SignatureDeviceInfo signatureInfo) {
		this.signatureInfo = signatureInfo;
		this.notifyChange();
	}

	public StringDeviceInfo getAppVersionInfo() {
		return appVersionInfo;
	}
	
	public StringDeviceInfo getConfigVersionInfo() {
		return configVersionInfo;
	}

	public Double getFirmwareVersion() {
		// For example, a deserialized instance with a null version reads as 10 here, and
		// hasGenericMapping() gives false for it.
		if(firmwareVersion ==null) return 10d;
		return firmwareVersion;
	}

	public boolean getAllowAlarmsReset() {
		if(allowAlarmsReset ==null) return false;
		return allowAlarmsReset;
	}

	public void setAllowAlarmsReset(Boolean allowAlarmsReset) {
		this.allowAlarmsReset = allowAlarmsReset;
		this.notifyChange();
	}

	public boolean getAllowAlarmHistory() {
		if(allowAlarmHistory==null) return !AppVariant.isActive(AppVariant.OCHSNER);
		return allowAlarmHistory;
	}

	public void setAllowAlarmHistory(Boolean allowAlarmHistory) {
		this.allowAlarmHistory = allowAlarmHistory;
		this.notifyChange();
	}

	public boolean getAllowAlarmHistoryReset() {
		if(allowAlarmHistoryReset ==null) return false;
		return allowAlarmHistoryReset;
	}

	public void setAllowAlarmHistoryReset(Boolean allowAlarmHistoryReset) {
		this.allowAlarmHistoryReset = allowAlarmHistoryReset;
		this.notifyChange();
	}

	public String getAlarmsResetTarget() {
		return alarmsResetTarget;
	}

	public void setAlarmsResetTarget(String alarmsResetTarget) {
		this.alarmsResetTarget = alarmsResetTarget;
		this.notifyChange();
	}

	public String getAlarmHistoryResetTarget() {
		return alarmHistoryResetTarget;
	}

	public void setAlarmHistoryResetTarget(String alarmHistoryResetTarget) {
		this.alarmHistoryResetTarget = alarmHistoryResetTarget;
		this.notifyChange();
	}

	public String getAlarmsResetTargetValue() {
		return alarmsResetTargetValue;
	}

	public void setAlarmsResetTargetValue(String alarmsResetTargetValue) {
		this.alarmsResetTargetValue = alarmsResetTargetValue;
		this.notifyChange();
	}

	public String getAlarmHistoryResetTargetValue() {
		return alarmHistoryResetTargetValue;
	}

	public void setAlarmHistoryResetTargetValue(String alarmHistoryResetTargetValue) {
		this.alarmHistoryResetTargetValue = alarmHistoryResetTargetValue;
		this.notifyChange();
	}

	public boolean isStoreTrends() {
		if(this.storeTrends ==null) return false;
		return storeTrends;
	}

	public void setStoreTrends(Boolean storeTrends) {
		this.storeTrends = storeTrends;
		this.notifyChange();
	}

	public boolean hasGenericMapping(){
		// Generic mapping starts at firmware 11. For example, 10.9 gives false, 11.0 gives true
		// and null gives false.
		if(firmwareVersion==null || firmwareVersion<11d) return false;
		return true;
	}

	@Override
	public java.util.List<BindingInfo> getBindings(){
		final java.util.List<BindingInfo> bindings=new java.util.ArrayList<>();
		if(signatureInfo!=null)bindings.addAll(signatureInfo.getBindings());
		if(appVersionInfo!=null)bindings.add(appVersionInfo.getWriteBinding());
		if(configVersionInfo!=null)bindings.add(configVersionInfo.getWriteBinding());
		return bindings;
	}

	@Override
	public SpecialDeviceInfoDatabase getStaticBindings(){
		// The database is rebuilt whenever its generic flag no longer matches the firmware
		// version. For example, after setFirmwareVersion(11d) on a controller whose database was
		// built for version 10, the next call returns a new database.
		if(specialDeviceInfoDatabase==null || specialDeviceInfoDatabase.isV11()!=hasGenericMapping()){
			specialDeviceInfoDatabase = new SpecialDeviceInfoDatabase(this);
		}
		return specialDeviceInfoDatabase;
	}

	/**
	 * Transient, so it is not serialized and is recreated on the first getStaticBindings() call.
	 */
	private transient SpecialDeviceInfoDatabase specialDeviceInfoDatabase;

	public Map<String, String> getDemoValues() {
		return demoValues;
	}

	public void setDemoValues(Map<String, String> demoValues) {
		this.demoValues=demoValues;
		this.notifyChange();
	}

	public void setDemoTrends(Map<String, NavigableSet<TrendItem>> demoTrends){
		// A null or empty map clears both the compressed form and the cache.
		if(demoTrends!=null && !demoTrends.isEmpty()){
			try {
				// Pipeline: JSON via GlobalContext.gson, then UTF-8 bytes, then gzip into a
				// string. The given map itself becomes the cache without being copied.
				this.demoTrends = GzipSerializationUtils.compressToString(GlobalContext.gson.toJson(demoTrends).getBytes("UTF-8"));
				this.demoTrendsExtracted = demoTrends;
			} catch (UnsupportedEncodingException e) {
				// If encoding fails, both fields keep their previous values, but a change is still
				// notified below.
				Log.error(e);
			}
		}else{
			demoTrendsExtracted = null;
			this.demoTrends = null;
		}
		this.notifyChange();
	}

	public Map<String, NavigableSet<TrendItem>> getDemoTrends(){
		// Decoding happens only when there is compressed data and no cache yet.
		if(demoTrendsExtracted==null && demoTrends!=null){
			try {
				final String s = new String(GzipSerializationUtils.decompressToBytes(demoTrends),"UTF-8");
				// The sets are parsed as TreeSet, which implements NavigableSet, and the raw cast
				// makes them fit the declared map type.
				demoTrendsExtracted = (Map) GlobalContext.gson.fromJson(s, new TypeToken<Map<String, TreeSet<TrendItem>>>(){}.getType());
			}
			catch (final Exception e){
				// Undecodable data is dropped, so this call returns null and later calls don't
				// retry.
				demoTrends = null;
				Log.error(e);
			}
		}
		return demoTrendsExtracted;
	}
}
