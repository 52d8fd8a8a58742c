/*
 * Exposes the device topology held in GlobalContext to the message channel. init registers named
 * handlers with MC.on; each handler reads GlobalContext.rootGroup, filters its groups or items,
 * and returns their uids serialised by MC.valueOf. house::init must run first, since it builds
 * rootGroup from the config and installs the shown-devices supplier. The screen and scheduler
 * queries fall back to "[]" while rootGroup is null, but the uid-based queries and the counts
 * dereference it directly. The "visible" variants also require isVisibleSafely() and isShown() on
 * each selected element.
 */
package eu.ixmero.app.mc;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.TopologyBuilder;
import eu.ixmero.devices.TopologyItem;
import eu.ixmero.devices.hardware.scheduler.Scheduler;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.utils.AppVariant;
import eu.ixmero.widgets.WidgetWithController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.IteratorUtils;

public class HouseMC implements MC.Impl {

    @Override
    public void init() {
        MC.on("house::init", this::initHouse);

        MC.on("house::fixedScreens", this::getFixedScreens);
        MC.on("house::floatingScreens", this::getFloatingScreens);
        MC.on("house::floatingScreensInMenu", this::getFloatingScreensInMenu);
        MC.on("house::children", this::getChildren);
        MC.on("house::directChildren", this::getDirectChildren);
        MC.on("house::schedulers", this::getSchedulers);
        MC.on("house::visibleFixedScreens", this::getVisibleFixedScreens);
        MC.on("house::visibleFloatingScreens", this::getVisibleFloatingScreens);
        MC.on("house::visibleFloatingScreensInMenu", this::getVisibleFloatingScreensInMenu);
        MC.on("house::visibleChildren", this::getVisibleChildren);
        MC.on("house::visibleDirectChildren", this::getVisibleDirectChildren);
        MC.on("house::visibleSchedulers", this::getVisibleSchedulers);
        MC.on("house::visibleItemsInGroup", this::getVisibleItemsInGroup);

        MC.on("house::allItemCount", this::getAllItemCount);
        MC.on("house::availableItemCount", this::getAvailableItemCount);
    }

    /**
     * Builds the topology from GlobalContext.config, then installs the supplier that maps
     * registered state listeners to devices. It answers MC.TRUE whenever the build returns
     * normally.
     */
    private String initHouse() {
        TopologyBuilder.build(GlobalContext.config);

        ListenersMC.updateShownDevicesIterator();

        return MC.TRUE;
    }

    private String getFixedScreens() {
        // Returns the literal "[]" instead of calling MC.valueOf, so callers get an empty list
        // before house::init has built rootGroup.
        if (GlobalContext.rootGroup == null) return "[]";
        // Fixed screens are the root's unloaded subgroups; only their uids are sent, in the order
        // getUnloadedSubGroups yields them.
        return MC.valueOf(CollectionUtils.collect(GlobalContext.rootGroup.getUnloadedSubGroups(), TopologyItem::getUid));
    }

    private String getVisibleFixedScreens() {
        if (GlobalContext.rootGroup == null) return "[]";
        return MC.valueOf(CollectionUtils.collect(CollectionUtils.select(GlobalContext.rootGroup.getUnloadedSubGroups(), group -> group.isVisibleSafely() && group.isShown()), TopologyItem::getUid));
    }

    private String getFloatingScreens() {
        if (GlobalContext.rootGroup == null) return "[]";
        return MC.valueOf(CollectionUtils.collect(GlobalContext.rootGroup.getLoadedSubGroups(), TopologyItem::getUid));
    }

    private String getVisibleFloatingScreens() {
        if (GlobalContext.rootGroup == null) return "[]";
        return MC.valueOf(CollectionUtils.collect(CollectionUtils.select(GlobalContext.rootGroup.getLoadedSubGroups(), group -> group.isVisibleSafely() && group.isShown()), TopologyItem::getUid));
    }

    /**
     * Unlike the visible variant below, this keeps every loaded subgroup whose info has the
     * show-in-menu flag, whether or not it is visible or shown.
     */
    private String getFloatingScreensInMenu() {
        if (GlobalContext.rootGroup == null) return "[]";
        return MC.valueOf(CollectionUtils.collect(CollectionUtils.select(GlobalContext.rootGroup.getLoadedSubGroups(), group -> group.getInfo().getShowInMenu()), TopologyItem::getUid));
    }

    private String getVisibleFloatingScreensInMenu() {
        if (GlobalContext.rootGroup == null) return "[]";
        return MC.valueOf(
                CollectionUtils.collect(CollectionUtils.select(GlobalContext.rootGroup.getLoadedSubGroups(), group -> group.isVisibleSafely() && group.isShown() && group.getInfo().getShowInMenu()),
                        TopologyItem::getUid));
    }

    /**
     * Scans fixed subgroups, then floating ones. A hidden subgroup is skipped entirely, and inside
     * a visible one only Scheduler items that are themselves visible are collected. Shown state is
     * not checked at either level.
     */
    private String getSchedulers() {
        if (GlobalContext.rootGroup == null) return "[]";
        List<String> schedulers = new ArrayList<>();

        for (DeviceGroup group : IterableUtils.chainedIterable(GlobalContext.rootGroup.getUnloadedSubGroups(), GlobalContext.rootGroup.getLoadedSubGroups())) {
            if (group.isVisibleSafely()) {
                // select iterates the group itself as an Iterable, so the items tested are
                // whatever the group's iterator yields rather than getItems().
                for (String uid : CollectionUtils.collect(CollectionUtils.select(group, topologyItem -> topologyItem instanceof Scheduler && topologyItem.isVisibleSafely()), TopologyItem::getUid)) {
                    schedulers.add(uid);
                }
            }
        }
        return MC.valueOf(schedulers);
    }

    private String getVisibleSchedulers() {
        if (GlobalContext.rootGroup == null) return "[]";
        List<String> schedulers = new ArrayList<>();

        for (DeviceGroup group : IterableUtils.chainedIterable(GlobalContext.rootGroup.getUnloadedSubGroups(), GlobalContext.rootGroup.getLoadedSubGroups())) {
            // Group-level filtering applies only in the AppVariant checked here, where a subgroup
            // must be visible and shown. In every other variant all subgroups are scanned, and
            // only the item test below decides.
            if (AppVariant.isCurrent(AppVariant.OCHSNER) && (!group.isVisibleSafely() || !group.isShown())) continue;
            for (String uid : CollectionUtils.collect(
                    CollectionUtils.select(
                            group,
                            topologyItem -> topologyItem instanceof Scheduler && topologyItem.isVisibleSafely() && topologyItem.isShown()),
                    TopologyItem::getUid)) {
                schedulers.add(uid);
            }
        }
        return MC.valueOf(schedulers);
    }

    /**
     * Expects rootGroup to be built and uid to name an existing group. Every item the group's
     * iterator yields is returned, unfiltered.
     */
    private String getChildren(String uid) {
        return MC.valueOf(CollectionUtils.collect(GlobalContext.rootGroup.findGroupByUid(uid).iterator(), TopologyItem::getUid));
    }

    private String getVisibleChildren(String uid) {
        return MC.valueOf(
                CollectionUtils.collect(
                        CollectionUtils.select(
                                GlobalContext.rootGroup.findGroupByUid(uid),
                                topologyItem -> topologyItem.isVisibleSafely() && topologyItem.isShown()),
                        TopologyItem::getUid));
    }

    /**
     * Uses getItems() rather than the group's iterator, and keeps items that are visible even if
     * they are not shown.
     */
    private String getDirectChildren(String uid) {
        return MC.valueOf(
                CollectionUtils.collect(
                        CollectionUtils.select(GlobalContext.rootGroup.findGroupByUid(uid).getItems(), TopologyItem::isVisibleSafely),
                        TopologyItem::getUid));
    }

    private String getVisibleDirectChildren(String uid) {
        return MC.valueOf(
                CollectionUtils.collect(
                        CollectionUtils.select(GlobalContext.rootGroup.findGroupByUid(uid).getItems(), topologyItem -> topologyItem.isVisibleSafely() && topologyItem.isShown()),
                        TopologyItem::getUid));
    }

    /**
     * Lists the visible, shown items of one group in order and inlines the items of any flat
     * subgroup right after that subgroup's own uid. For example, item A followed by flat group F
     * holding X and Y gives [A, F, X, Y]; X and Y are added without any visibility check.
     */
    private String getVisibleItemsInGroup(String uid) {
        DeviceGroup group = GlobalContext.rootGroup.findGroupByUid(uid);
        // An unknown uid yields an empty list here, unlike the other uid queries, which
        // dereference the lookup result directly.
        if (group == null) return MC.valueOf(Collections.emptyList());

        List<String> items = new ArrayList<>();
        for (TopologyItem item : group.getItems()) {
            if (item.isVisibleSafely() && item.isShown()) {
                items.add(item.getUid());
                if (item instanceof DeviceGroup && ((DeviceGroup) item).getInfo().isFlat()) {
                    items.addAll(CollectionUtils.collect(((DeviceGroup) item).getItems(), TopologyItem::getUid));
                }
            }
        }

        return MC.valueOf(items);
    }

    /**
     * Counts every Device or WidgetWithController the root iterator yields, regardless of
     * visibility. Groups themselves count only if they are one of those types.
     */
    private String getAllItemCount() {
        int count = 0;
        for (TopologyItem item : IteratorUtils.asIterable(GlobalContext.rootGroup.iterator())) {
            if (item instanceof Device || item instanceof WidgetWithController) {
                count++;
            }
        }
        return MC.valueOf(count);
    }

    private String getAvailableItemCount() {
        int count = 0;
        for (TopologyItem item : IteratorUtils.asIterable(GlobalContext.rootGroup.iterator())) {
            if (item instanceof Device || item instanceof WidgetWithController) {
                // Only items reporting hasState() count. With three devices of which one has no
                // state yet, allItemCount gives 3 and this gives 2.
                if (item.hasState()) count++;
            }
        }
        return MC.valueOf(count);
    }
}
