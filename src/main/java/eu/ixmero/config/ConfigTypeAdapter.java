/*
 * Turns a project configuration JSON object into a ProjectConfig, first upgrading older layouts in
 * place on the JsonObject until they match the current fields. The version field is stepped from 1
 * to 2 to 3 to 4, and version 2 data is restructured by wrapping its separate topology and widget
 * groups under one root group. After that the base parser builds the object and it is initialized
 * once. Compatibility is then taken from the shared static annotator's error state, version 1 data
 * gains a controller built from the same JSON, and per-screen secrets become roles. Because the
 * annotator is static and reset on every construction and parse, its error state only reflects the
 * most recent parse.
 */
package eu.ixmero.config;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.info.Access;
import eu.ixmero.info.DeviceGroupInfo;
import eu.ixmero.info.InfoAnnotator;
import eu.ixmero.info.RoleInfo;
import eu.ixmero.info.SecuredInfo;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.widgetinfo.ClockWidgetInfo;
import eu.ixmero.info.widgetinfo.FavoritesWidgetInfo;
import eu.ixmero.info.widgetinfo.LinksWidgetInfo;
import eu.ixmero.info.widgetinfo.PlaceholderWidgetInfo;
import eu.ixmero.info.widgetinfo.PresetsWidgetInfo;
import eu.ixmero.info.widgetinfo.WeatherWidgetInfo;
import eu.ixmero.info.widgetinfo.WidgetInfo;
import eu.ixmero.info.widgetinfo.WidgetWithControllerInfo;
import eu.ixmero.utils.AppVariant;
import eu.ixmero.utils.Log;
import eu.ixmero.utils.GsonParser;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;

public final class ConfigTypeAdapter extends GsonParser
{
	/**
	 * Shared by all instances. It is registered as the Gson type adapter factory, and its error
	 * flag is read after parsing to decide whether the config is fully compatible.
	 */
	private static InfoAnnotator annotator = new InfoAnnotator();

	public ConfigTypeAdapter()
	{
		super(ProjectConfig.class);

		annotator.resetError();
		GsonBuilder gb = new GsonBuilder();
		gb.registerTypeAdapterFactory(annotator);
		setGson(gb.create());
	}

	/**
	 * Turns each distinct non-empty topology secret into a role whose password is that secret. On
	 * each entry that has a secret, it then denies access to not-logged-in users and to every
	 * direct role whose password differs. Finally it clears the secrets. Example: secrets "abc"
	 * and "xyz" yield roles "Secret A" and "Secret X", and the "abc" entry denies "Secret X".
	 * Roles that already existed with other passwords are denied as well.
	 */
	private static void migrateSecrets(ProjectConfig config)
	{
		// create list of topology info's, which contains secret
		Collection<TopologyInfo> tiList = CollectionUtils.select(
				config.getAllScreens().getAll(TopologyInfo.class),
				ti -> ti.getSecret() != null && !ti.getSecret().isEmpty());

		if(tiList.isEmpty()) // No secrets, nothing to do
		{
			return;
		}

		// Create set of old secrets, to create users
		Collection<String> sSet = new LinkedHashSet<>(CollectionUtils.collect(tiList, SecuredInfo::getSecret));

		// The LinkedHashSet drops duplicate secrets in first-seen order, so each distinct secret
		// produces exactly one role.
		for(String s : sSet)
		{
			// Create role with name
			String n = "Secret" + (sSet.size() > 1 ? " " + s.substring(0, 1).toUpperCase(Locale.US) : "");

			// The name is plain "Secret" when there is only one distinct secret; otherwise the
			// uppercased first character is appended, so two secrets with the same first letter
			// get the same name.
			RoleInfo ri = new RoleInfo(n);
			try {
				// A name-based UUID of the secret's UTF-8 bytes gives the same UID for the same
				// secret on every load. The hash code is the fallback if encoding throws.
				ri.setUid(UUID.nameUUIDFromBytes(s.getBytes("UTF-8")).toString());
			}
			catch(Exception ex)
			{
				Log.warn("Generated user UID fallback to hashcode", ex);

				ri.setUid(String.valueOf(s.hashCode()));
			}
			ri.setPassword(s);

			ri.setDefaultAccess(Access.READ_WRITE);

			config.getRoles().addChild(ri);
		}

		// Set security
		for(TopologyInfo ti : tiList)
		{
			ti.setPermission(RoleInfo.NOT_LOGGED_IN, Access.NONE);

			for(RoleInfo ri : config.getRoles().getDirect(RoleInfo.class))
			{
				if(!ti.getSecret().equals(ri.getPassword()))
				{
					ti.setPermission(ri.getUid(), Access.NONE);
				}
			}
		}

		// Remove secrets
		for(TopologyInfo ti : tiList)
		{
			ti.setSecret(null);
		}
	}

	@Override
	public final Object fromJsonElement(JsonElement je)
	{
		annotator.resetError();
		// Null or non-object input yields null rather than a config.
		if(je == null || !(je instanceof JsonObject))
		{
			return null;
		}

		JsonObject jo = je.getAsJsonObject();

		boolean isVersion1 = false;
		// A missing version is treated as version 1.
		if(!jo.has("version"))
		{
			jo.addProperty("version", 1);
		}
		// Data newer than version 5 is not parsed at all: an empty config carrying
		// VERSION_TOO_HIGH is returned.
		if(jo.get("version").getAsInt() > 5)
		{
			ProjectConfig ret = new ProjectConfig();
			ret.addFlag(ProjectConfig.CompatibilityFlag.VERSION_TOO_HIGH);
			return ret;
		}

		// Version 1 needs no JSON change here, but the flag is remembered so that the controller
		// can be added after parsing.
		if(jo.get("version").getAsInt() == 1)
		{
			// Update to version 2
			isVersion1 = true;

			jo.addProperty("version", 2);
		}

		if(jo.get("version").getAsInt() == 2)
		{
			// Parsed with the annotator-backed Gson, so problems in these groups also count toward
			// the compatibility result.
			DeviceGroupInfo topologyInfo = getGson().fromJson(jo.getAsJsonObject("topology"), DeviceGroupInfo.class);
			DeviceGroupInfo widgetsInfo = getGson().fromJson(jo.getAsJsonObject("widgets"), DeviceGroupInfo.class);

			jo.remove("topology");
			jo.remove("widgets");

			// A missing group gets a fresh default; a parsed group is initialized before it is
			// adjusted.
			if(topologyInfo == null)
			{
				topologyInfo = new DeviceGroupInfo("Topology");
			}
			else
			{
				topologyInfo.initialize();
			}
			topologyInfo.setIcon("internal/" + (AppVariant.isCurrent(AppVariant.REMAK) ? "ic_tab_topology_remak" : "house_outline"));
			topologyInfo.setShowHeader(false);

			if(widgetsInfo == null)
			{
				widgetsInfo = new DeviceGroupInfo("Info");
			}
			else
			{
				widgetsInfo.initialize();
			}
			widgetsInfo.setIcon("internal/" + (AppVariant.isCurrent(AppVariant.REMAK) ? "ic_tab_info_remak" : "information_outline"));
			widgetsInfo.setShowHeader(false);
			widgetsInfo.setShowWhenEmpty(true);

			// An empty widget group is filled with the default widget set, with the clock bound to
			// controller "climatix".
			if(widgetsInfo.getDirectChildren().isEmpty())
			{
				ClockWidgetInfo clock = new ClockWidgetInfo("Clock");
				clock.setControllerId("climatix");
				widgetsInfo.addChild(clock);

				widgetsInfo.addChild(new WeatherWidgetInfo("Weather"));
				widgetsInfo.addChild(new PresetsWidgetInfo("Presets"));
				widgetsInfo.addChild(new FavoritesWidgetInfo("Favorites"));
				widgetsInfo.addChild(new PlaceholderWidgetInfo("Placeholder"));
			}

			// Existing widgets are normalized too: the listed widget types show headers, and every
			// clock is rebound to "climatix".
			for(WidgetInfo i : widgetsInfo.getDirect(WidgetInfo.class))
			{
				if(
						i instanceof WeatherWidgetInfo
								|| i instanceof PresetsWidgetInfo
								|| i instanceof FavoritesWidgetInfo
								|| i instanceof LinksWidgetInfo)
				{
					i.setShowHeader(true);
				}

				if(i instanceof ClockWidgetInfo)
				{
					// Clock widget -> dep to climatix
					((WidgetWithControllerInfo) i).setControllerId("climatix");
				}
			}

			// A new root holds the widgets first and the topology second, and it is written back
			// as the new "topology" field.
			DeviceGroupInfo r = new DeviceGroupInfo("Ixmero");
			r.addChild(widgetsInfo);
			r.addChild(topologyInfo);

			jo.add("topology", getGson().toJsonTree(r));

			jo.addProperty("version", 3);
		}

		// Going from version 3 to 4 needs no structural change.
		if(jo.get("version").getAsInt() == 3)
		{
			jo.addProperty("version", 4);
		}

		// The base parser maps the upgraded object. initialize must follow exactly once, since
		// ProjectConfig throws on a second call.
		ProjectConfig f = (ProjectConfig) super.fromJsonElement(jo);

		f.initialize();

		f.setFullyCompatible(!annotator.hasError());

		if(isVersion1)
		{
			// Only add climatix if not already added
			if(f.getControllers().find("climatix") == null)
			{
				// Built from the whole top-level JSON with the global Gson, not the annotator one,
				// so its problems do not affect compatibility.
				ClimatixJSONControllerInfo ci = GlobalContext.gson.fromJson(jo, ClimatixJSONControllerInfo.class);
				if(ci != null)
				{
					ci.initialize();

					ci.setName("Climatix JSON Controller");
					ci.setUid("climatix");
					f.getControllers().addChild(ci);
				}
			}
		}

		// Runs after initialize, because it needs the roles group and allScreens that initialize
		// creates.
		migrateSecrets(f);

		// The stored version is advanced to 5 in memory.
		f.version = 5;
		return f;
	}
}
