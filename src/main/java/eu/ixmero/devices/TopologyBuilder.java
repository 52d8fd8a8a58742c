/*
 * Turns the project configuration into the single device tree stored in GlobalContext.rootGroup
 * and then starts it. buildGroup walks each configured group recursively and hands each child to
 * addDevice, addWidget, addShortcut or a nested buildGroup call. build puts the root's children
 * together in order: a locked system group, each controller's special-device group, the configured
 * top-level groups and then the floating-screen groups. Only after the whole tree exists does it
 * call attach and then notifyVisibilityChanged on the root, so lookups by uid can reach every
 * item.
 */
package eu.ixmero.devices;

import eu.ixmero.config.ProjectConfig;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.devices.system.AlarmHistorySystemDevice;
import eu.ixmero.devices.system.AlarmsSystemDevice;
import eu.ixmero.devices.system.BackSystemDevice;
import eu.ixmero.devices.system.ConfigIdSystemDevice;
import eu.ixmero.devices.system.ConfigInfoSystemDevice;
import eu.ixmero.devices.system.ConfigVersionSystemDevice;
import eu.ixmero.devices.system.UsersAndRolesSystemDevice;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.info.Access;
import eu.ixmero.info.DeviceGroupInfo;
import eu.ixmero.info.Info;
import eu.ixmero.info.RoleInfo;
import eu.ixmero.info.ShortcutInfo;
import eu.ixmero.info.SystemInfo;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.info.deviceinfo.DeviceInfo;
import eu.ixmero.info.widgetinfo.WidgetInfo;
import eu.ixmero.utils.Log;
import eu.ixmero.widgets.Shortcut;
import eu.ixmero.widgets.Widget;
import eu.ixmero.widgets.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.IterableUtils;

public class TopologyBuilder {
    /**
     * Returns without building when the project is null or a root already exists, so only the
     * first successful call builds the tree.
     */
    public static void build(ProjectConfig project) {
        if (project == null) {
            Log.error("No configuration");
            return;
        }
        if(GlobalContext.rootGroup != null)
        {
            Log.info("House already built");
            return;
        }

        Log.info("Building house");

        long timeBuild = System.currentTimeMillis();

        // With a null parent the returned group is not added anywhere; getTopology() must not be
        // null, because the result is used on the next line.
        DeviceGroup topo = buildGroup(null, project.getTopology(), project);
        Iterable<DeviceGroup> fixedScreens = topo.getSubGroups();
        for (DeviceGroup group : fixedScreens) {
            new StringBuilder("Fixed screen ").append(group.getDisplayName());
        }

        // Every floating-screen group is marked loaded as soon as it is built.
        DeviceGroup floating = buildGroup(null, project.getFloatingScreens(), project);
        Iterable<DeviceGroup> floatingScreens = floating.getSubGroups();
        for (DeviceGroup group : floatingScreens) {
            group.setLoaded(true);
        }

        // The root takes the topology group's name, but that group itself is not kept as a node;
        // only its subgroups become children of the root.
        DeviceGroupInfo rootInfo = new DeviceGroupInfo(topo.getDisplayName());
        List<TopologyItem> children = new ArrayList<>();

        //system group
        DeviceGroupInfo info = new DeviceGroupInfo("System") {
            @Override
            public final Access getPermission(RoleInfo role) {
                return Access.NONE;
            }

            @Override
            public final Access getPermission(String user){
                return Access.NONE;
            }
        };
        info.setUid("system");
        info.setPermission(RoleInfo.NOT_LOGGED_IN, Access.NONE);
        info.setSecret("<system-group-secret>");
        DeviceGroup sysGroup = new DeviceGroup(info);
        children.add(sysGroup);

        sysGroup.addItem(new BackSystemDevice(new SystemInfo("Back", "back", TopologyInfo.GuiType.BACK_BUTTON)));
        sysGroup.addItem(new AlarmsSystemDevice(new SystemInfo("Alarms", "alarms", TopologyInfo.GuiType.SYSTEM_JUMP)));
        sysGroup.addItem(new AlarmHistorySystemDevice(new SystemInfo("Alarm history", "alarmHistory",  TopologyInfo.GuiType.SYSTEM_JUMP)));
        sysGroup.addItem(new UsersAndRolesSystemDevice(new SystemInfo("Users and roles", "settings_users",  TopologyInfo.GuiType.SYSTEM_JUMP)));

        sysGroup.addItem(new ConfigIdSystemDevice(new SystemInfo("Config ID", "configId",  TopologyInfo.GuiType.STATIC)));
        SystemInfo si = new SystemInfo("Config Version", "configVersion", TopologyInfo.GuiType.STATIC);
        si.setTranslateValue(project.isTranslateConfigVersion());
        sysGroup.addItem(new ConfigVersionSystemDevice(si));

        // The trailing argument numbers the five info entries 1 to 5, matching the uids
        // configInfo1 to configInfo5.
        sysGroup.addItem(new ConfigInfoSystemDevice(new SystemInfo("Config Info 1", "configInfo1",  TopologyInfo.GuiType.STATIC), 1));
        sysGroup.addItem(new ConfigInfoSystemDevice(new SystemInfo("Config Info 2", "configInfo2",  TopologyInfo.GuiType.STATIC), 2));
        sysGroup.addItem(new ConfigInfoSystemDevice(new SystemInfo("Config Info 3", "configInfo3",  TopologyInfo.GuiType.STATIC), 3));
        sysGroup.addItem(new ConfigInfoSystemDevice(new SystemInfo("Config Info 4", "configInfo4",  TopologyInfo.GuiType.STATIC), 4));
        sysGroup.addItem(new ConfigInfoSystemDevice(new SystemInfo("Config Info 5", "configInfo5",  TopologyInfo.GuiType.STATIC), 5));

        // Controllers whose getSpecialDevices() is null, or whose group is null, add nothing; the
        // others follow the system group in registry order.
        for(Controller controller : ControllerRegistry.getControllers())
        {
           DeviceGroup devices = controller.getSpecialDevices() != null ? controller.getSpecialDevices().getGroup() : null;
           if(devices != null)
           {
               children.add(devices);
           }
        }

        children.addAll(IterableUtils.toList(topo.getSubGroups()));

        children.addAll(IterableUtils.toList(floating.getSubGroups()));

        // The root must be published before attach, because TopologyItem.isVisibleIn reads
        // GlobalContext.rootGroup to resolve visibility references.
        GlobalContext.rootGroup = new CachingDeviceGroup(rootInfo, children);

        Log.info("Building house took " + (System.currentTimeMillis() - timeBuild));

        Log.info("Initializing house");
        // The root is passed as its own lookup tree, so a visibility target or name-override uid
        // can point to any item in the whole house.
        GlobalContext.rootGroup.attach(GlobalContext.rootGroup);
        Log.info("House initialized, calling post-initialization");
        // Runs after every item is attached, so each dynamic visibility rule is first evaluated
        // with its targets already linked.
        GlobalContext.rootGroup.notifyVisibilityChanged();
        Log.info("House post-initialized");
    }

    /**
     * Returns null for null info; children of a kind not tested below are skipped without a
     * message.
     */
    private static DeviceGroup buildGroup(DeviceGroup parent, DeviceGroupInfo groupInfo, ProjectConfig project)
    {
        if(groupInfo != null) {
            DeviceGroup gr = new DeviceGroup(groupInfo);
            for (Info item : groupInfo.getDirectChildren()) {
                if (item instanceof DeviceGroupInfo)
                    buildGroup(gr, (DeviceGroupInfo) item, project);
                else if (item instanceof DeviceInfo)
                    addDevice(gr, (DeviceInfo) item);
                else if (item instanceof WidgetInfo)
                    addWidget(gr, (WidgetInfo) item);
                else if (item instanceof ShortcutInfo)
                    addShortcut(gr, (ShortcutInfo) item);
            }
            // The group is added to its parent only after all its own children have been built
            // into it.
            if(parent != null)
                parent.addItem(gr);
            return gr;
        }
        return null;
    }

    private static void addDevice(DeviceGroup group, DeviceInfo info) {
        Device dev = DeviceFactory.create(info);
        // A device the factory cannot create is dropped, and the group is built without it.
        if (dev == null) {
            return;
        }
        dev.setGroup(group);
        group.addItem(dev);
    }

    private static void addWidget(DeviceGroup group, WidgetInfo info) {
        Widget widget = WidgetFactory.create(info);
        if (widget == null) {
            return;
        }
        widget.setGroup(group);
        group.addItem(widget);
    }

    /**
     * Shortcuts have no factory step, so each ShortcutInfo always yields an item.
     */
    private static void addShortcut(DeviceGroup group, ShortcutInfo info) {
        Shortcut shortcut = new Shortcut(info);
        shortcut.setGroup(group);
        group.addItem(shortcut);
    }
}
