/*
 * Root of a project's configuration. Serialized fields hold the theme, alarms, roles, screen
 * groups, controllers, translations and descriptive strings, while transient fields hold
 * compatibility flags, listeners and lookup caches. initialize must be called once after
 * construction or deserialization. It fills defaults for missing parts, builds allScreens over
 * topology and floatingScreens, and attaches listeners so that a change in any part re-notifies
 * this object's own listeners. UID lookups use a lazily built map that info and alarm changes
 * discard, while a mapping change on a Modbus controller reassigns addresses for each direct
 * controller's bindings.
 */
package eu.ixmero.config;

import com.google.gson.annotations.SerializedName;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.generic.Observable;
import eu.ixmero.generic.ObservableBase;
import eu.ixmero.generic.Pair;
import eu.ixmero.info.Access;
import eu.ixmero.info.ChangeType;
import eu.ixmero.info.DeviceGroupInfo;
import eu.ixmero.info.Info;
import eu.ixmero.info.InfoListener;
import eu.ixmero.info.InfoRegistratorInterface;
import eu.ixmero.info.SettingsSectionInfo;
import eu.ixmero.info.controllerinfo.ClimatixModbusControllerInfo;
import eu.ixmero.info.controllerinfo.ControllerInfo;
import eu.ixmero.info.deviceinfo.DeviceInfo;
import eu.ixmero.localization.Translator;
import eu.ixmero.register.AddressAssigner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ProjectConfig extends ObservableBase implements Serializable
{
	/**
	 * hasId reports these IDs as taken even when no info carries them.
	 */
	public static final List<String> ID_CONSTANTS = Arrays.asList(
			"alarms", "alarmHistory",
			"configId", "configVersion", "configInfo1", "configInfo2", "configInfo3", "configInfo4", "configInfo5", "back",
			"settings_users");
	public static final List<String> NAME_CONSTANTS = Arrays.asList(
			"Links", "Weather", "Favorites", "Presets", "Alarms", "Alarm history",
			"Config ID", "Config Version", "Config Info 1", "Config Info 2", "Config Info 3", "Config Info 4", "Config Info 5", "Back",
			"Users and roles");

	/**
	 * Codes are bit values combined in stateFlags; OK is zero, meaning no bit is set.
	 */
	public enum CompatibilityFlag
	{
		OK(0x00),
		NOT_FULLY_COMPATIBLE(0x01),
		VERSION_TOO_HIGH(0x02),
		DESERIALIZATION_ERROR(0x04);

		int code;

		CompatibilityFlag(int code)
		{
			this.code = code;
		}
	}

	/**
	 * Transient, so flags are never serialized and each load starts at OK.
	 */
	private transient long stateFlags = CompatibilityFlag.OK.code;

	protected Integer version = 5;

	// Styles
	private Theme theme;

	// Pages
	private AlarmSettings alarms;
	/**
	 * The older "users" key is also accepted on read.
	 */
	@SerializedName(value = "roles", alternate = "users")
	private DeviceGroupInfo roles;
	private Access defaultAccess;
	private DeviceGroupInfo topology;
	private DeviceGroupInfo floatingScreens;
	/**
	 * Not persisted; initialize rebuilds it as a parent over topology and floatingScreens.
	 */
	private transient DeviceGroupInfo allScreens;
	private DeviceGroupInfo controllers;
	private Translator translation;

	// Config Info
	private String configVersion;
	/**
	 * Null counts as true in isTranslateConfigVersion.
	 */
	private Boolean translateConfigVersion;
	private String configInfo1;
	private String configInfo2;
	private String configInfo3;
	private String configInfo4;
	private String configInfo5;

	// License info
	private String eulaDescription;
	private String eulaResource;

	private SettingsSectionInfo additionalSettingsInfo;

	private transient ObservableBase.ChangeListener themeListener;
	private transient ObservableBase.ChangeListener alarmsListener;
	private transient InfoChangeListener infoListener;
	private transient TranslationListener translationListener;

	private transient boolean initialized = false;

	@Override
	public void initialize()
	{
		// A second call throws instead of attaching a second set of listeners and overwriting the
		// existing ones.
		if(initialized)
		{
			throw new RuntimeException("Config was initialized already");
		}
		super.initialize();
		initialized = true;

		// Style settings
		if(theme == null)
		{
			theme = new Theme(Theme.ThemeMode.DARK);
			theme.setCustom(false);
		}
		else
		{
			theme.initialize();
		}

		// Users and roles
		if(roles == null)
		{
			roles = new DeviceGroupInfo("Users and roles");
			roles.setTranslateName(false);
		}
		else
		{
			// Stored group names are overwritten with fixed names on every load.
			roles.setName("Users and roles");
			roles.setTranslateName(false);
			roles.initialize();
		}
		if(defaultAccess == null)
		{
			defaultAccess = Access.READ_WRITE;
		}

		if(topology == null)
		{
			topology = new DeviceGroupInfo("Fixed Screens");
			topology.setTranslateName(false);
			topology.addChild(new DeviceGroupInfo("Screen 1"));
			topology.addChild(new DeviceGroupInfo("Screen 2"));
		}
		else
		{
			topology.setName("Fixed Screens");
			topology.setTranslateName(false);
			topology.initialize();
		}
		if(floatingScreens == null)
		{
			floatingScreens = new DeviceGroupInfo("Floating Screens");
			floatingScreens.setTranslateName(false);
		}
		else
		{
			floatingScreens.setName("Floating Screens");
			floatingScreens.setTranslateName(false);
			floatingScreens.initialize();
		}
		if(allScreens == null)
		{
			// A new group spanning both screen groups, so lookups and listeners cover fixed and
			// floating screens alike. Its one-argument pathIterator always passes false as the
			// second argument.
			allScreens = new DeviceGroupInfo("All Screens")
			{
				@Override
				public final Iterator<Pair<String, Info>> pathIterator(String startUid)
				{
					return pathIterator(startUid, false);
				}
			};
			allScreens.addChild(topology);
			allScreens.addChild(floatingScreens);
		}
		else
		{
			allScreens.setName("All Screens");
			allScreens.initialize();
		}

		// Controllers
		if(controllers == null)
		{
			controllers = new DeviceGroupInfo("Controllers");
			controllers.setTranslateName(false);
		}
		else
		{
			controllers.setTranslateName(false);
			controllers.initialize();
		}

		// Translations
		if(translation == null)
		{
			translation = new Translator();
		}
		translation.initialize();

		// Alarms
		if(alarms == null)
		{
			alarms = new AlarmSettings();
		}
		alarms.initialize();

		// The additional settings section is only created when missing in studio; elsewhere it is
		// initialized only if it was loaded.
		if(GlobalContext.isStudio())
		{
			if(additionalSettingsInfo == null)
			{
				additionalSettingsInfo = new SettingsSectionInfo("Additional settings info");
			}
			else
			{
				additionalSettingsInfo.initialize();
			}
		}
		else if(additionalSettingsInfo != null)
		{
			additionalSettingsInfo.initialize();
		}

		// Listeners are attached only after every part is known to be non-null.
		themeListener = new ThemeListener();
		alarmsListener = new AlarmsListener();
		infoListener = new InfoChangeListener();
		translationListener = new TranslationListener();

		theme.addListener(this.themeListener);
		controllers.addListener(this.infoListener);
		allScreens.addListener(this.infoListener);
		translation.addTranslationListener(this.translationListener);
		roles.addListener(this.infoListener);
		alarms.addListener(this.alarmsListener);
		if(additionalSettingsInfo != null)
		{
			additionalSettingsInfo.addListener(this.infoListener);
		}

		for(ControllerInfo ci : controllers.getAll(ControllerInfo.class))
		{
			ci.getStaticBindings().getAsGroupInfo();
		}
	}

	// Flags
	public ProjectConfig()
	{
		super();
	}

	public final boolean hasFlag(CompatibilityFlag flag)
	{
		// With no bits set, OK is true. Any other flag is tested bitwise: with stateFlags 0x03,
		// NOT_FULLY_COMPATIBLE is true and OK is false.
		if(flag == null) return false;
		if(flag == CompatibilityFlag.OK)
		{
			return stateFlags == CompatibilityFlag.OK.code;
		}
		return (stateFlags & flag.code) != 0;
	}

	public final void addFlag(CompatibilityFlag flag)
	{
		if(flag == null) return;
		// Adding OK clears all flags; any other flag is ORed in.
		if(flag == CompatibilityFlag.OK)
		{
			stateFlags = CompatibilityFlag.OK.code;
			return;
		}
		stateFlags = (stateFlags | flag.code);
	}

	// Controllers
	public final DeviceGroupInfo getControllers()
	{
		return controllers;
	}

	public final ControllerInfo getController(String id)
	{
		// Returns null both when nothing matches and when the match is not a controller.
		Info i = controllers.find(id);
		if(i instanceof ControllerInfo)
		{
			return (ControllerInfo)i;
		}
		return null;
	}

	// Users and roles

	public final DeviceGroupInfo getRoles()
	{
		return roles;
	}

	public final Access getDefaultAccess()
	{
		// Null and DEFAULT both resolve to READ_WRITE.
		return defaultAccess == null || defaultAccess == Access.DEFAULT ? Access.READ_WRITE : defaultAccess;
	}

	public final void setDefaultAccess(Access defaultAccess)
	{
		this.defaultAccess = defaultAccess;
		// Notifies through the roles group, whose listeners include this config's info listener.
		roles.notifyChange();
	}


	public final AlarmSettings getAlarmSettings()
	{
		return alarms;
	}

	// Style

	public final Theme getStyle()
	{
		return theme;
	}

	// Translation

	public final Translator getTranslations()
	{
		return translation;
	}

	// Topology

	public final DeviceGroupInfo getTopology()
	{
		return topology;
	}

	public final DeviceGroupInfo getFloatingScreens()
	{
		return floatingScreens;
	}

	public final DeviceGroupInfo getAllScreens()
	{
		return allScreens;
	}

	// Config version

	public final String getConfigVersion()
	{
		return configVersion;
	}

	public final boolean isTranslateConfigVersion()
	{
		return translateConfigVersion == null || translateConfigVersion;
	}

	public final String getConfigInfo(int i)
	{
		// Only indexes 1 to 5 are valid; any other index returns null.
		switch(i)
		{
			case 1:
				return configInfo1;
			case 2:
				return configInfo2;
			case 3:
				return configInfo3;
			case 4:
				return configInfo4;
			case 5:
				return configInfo5;
			default:
				return null;
		}
	}

	public final String getEulaDescription()
	{
		return eulaDescription;
	}

	public final String getEulaResource()
	{
		return eulaResource;
	}

	public final SettingsSectionInfo getAdditionalSettingsInfo()
	{
		return additionalSettingsInfo;
	}

	public final Set<String> collectResources()
	{
		// An insertion-ordered set collects resources from screens, alarms, additional settings,
		// theme and EULA, dropping duplicates.
		Set<String> ret = new LinkedHashSet<>();

		for(Info i : topology)
		{
			ret.addAll(i.getResources());
		}
		for(Info i : floatingScreens)
		{
			ret.addAll(i.getResources());
		}
		for(Info i : alarms)
		{
			ret.addAll(i.getResources());
		}
		if(additionalSettingsInfo != null)
		{
			for(Info i : additionalSettingsInfo)
			{
				ret.addAll(i.getResources());
			}
		}
		ret.addAll(theme.getResources());
		ret.add(eulaResource);

		// Removes the null or empty entries that missing resources add, for example an unset
		// eulaResource.
		ret.remove(null);
		ret.remove("");

		return ret;
	}


	public final void setFullyCompatible(boolean compatible)
	{
		if(!compatible)
		{
			this.addFlag(CompatibilityFlag.NOT_FULLY_COMPATIBLE);
		}
		else
		{
			// Clears only the NOT_FULLY_COMPATIBLE bit and keeps the others: 0x03 becomes 0x02.
			stateFlags = (stateFlags & ~CompatibilityFlag.NOT_FULLY_COMPATIBLE.code);
		}
	}

	private final class ThemeListener implements ObservableBase.ChangeListener
	{
		@Override
		public final void onChange(Observable o)
		{
			notifyListeners();
		}
	}

	/**
	 * Cleared together with infoByUid whenever alarms or infos change.
	 */
	private transient Set<String> resourceCache;

	private final class AlarmsListener implements ObservableBase.ChangeListener
	{
		@Override
		public final void onChange(Observable o)
		{
			resourceCache = null;
			// Cleared under this config's monitor, the same lock findInfo holds while building the
			// map.
			synchronized(ProjectConfig.this)
			{
				infoByUid = null;
			}
			notifyListeners();
		}
	}

	private final class TranslationListener implements Translator.TranslationChangeListener
	{
		@Override
		public final void onTranslationChanged()
		{
			notifyListeners();
		}
	}

	// Static bindings of the controller plus bindings of all devices in the screens that point to it
	private static ArrayList collectBindings(ControllerInfo controller, DeviceGroupInfo screens)
	{
		// A null controller gives null. Screen devices count only when their controllerId equals
		// the controller's UID.
		if(controller == null) return null;

		ArrayList bindings = new ArrayList<>();
		if(controller.getStaticBindings() != null)
		{
			for(DeviceInfo di : controller.getStaticBindings().getAsGroupInfo().getAll(DeviceInfo.class))
			{
				bindings.addAll(di.getBindings());
			}
		}
		if(screens != null)
		{
			for(DeviceInfo di : screens.getAll(DeviceInfo.class))
			{
				if(di.getControllerId() != null && StringUtils.equals(di.getControllerId(), controller.getUid()))
				{
					bindings.addAll(di.getBindings());
				}
			}
		}
		return bindings;
	}

	private final class InfoChangeListener extends InfoListener
	{
		/**
		 * Set to false while addresses are reassigned, so changes raised during that work return
		 * early instead of being handled recursively.
		 */
		boolean listening = true;

		@Override
		public final void onChange(InfoRegistratorInterface i, ChangeType type)
		{
			if(!listening) return;
			if(type == ChangeType.MAPPING)
			{
				// Only a mapping change from a Modbus controller triggers reassignment; other
				// mapping changes just notify, and all other change types drop the caches.
				if(i instanceof ClimatixModbusControllerInfo)
				{
					listening = false;
					for(ControllerInfo ci : getControllers().getDirect(ControllerInfo.class))
					{
						AddressAssigner.assignAddresses(collectBindings(ci, getAllScreens()));
					}
					listening = true;
				}
			}
			else
			{
				resourceCache = null;
				synchronized(ProjectConfig.this)
				{
					infoByUid = null;
				}
			}
			ProjectConfig.this.notifyListeners();
		}

		@Override
		public final void onDispose(InfoRegistratorInterface i)
		{
			ProjectConfig.this.notifyListeners();
		}
	}

	/**
	 * Lazily built UID index over allScreens, guarded by this object's monitor and reset to null
	 * on changes.
	 */
	private transient Map<String,Info> infoByUid;

	public final boolean hasId(String uid)
	{
		// The reserved IDs count as present without any lookup.
		if(ID_CONSTANTS.contains(uid)) return true;

		Info i = findInfo(uid);
		if(i == null)
		{
			return false;
		}

		return true;
	}

	public final Info findInfo(String uid)
	{
		// After each invalidation, the first lookup rebuilds the map from every info in
		// allScreens; if UIDs are duplicated, the last one wins.
		if(uid == null) return null;
		synchronized(ProjectConfig.this)
		{
			if(infoByUid == null)
			{
				infoByUid = new HashMap<>();
				for(Info i : allScreens.getAll())
				{
					infoByUid.put(i.getUid(), i);
				}
			}

			return infoByUid.get(uid);
		}
	}
}
