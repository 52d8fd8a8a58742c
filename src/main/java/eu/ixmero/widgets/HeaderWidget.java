/*
 * Widget that points at a topology item named by its info's target uid. getTopologyItem returns
 * whatever the last attach found, and null before the first attach.
 */
package eu.ixmero.widgets;

import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.TopologyItem;
import eu.ixmero.info.widgetinfo.HeaderWidgetInfo;

public class HeaderWidget extends Widget {
    TopologyItem topologyItem;

    public HeaderWidget(HeaderWidgetInfo info) {
        super(info);
    }

    @Override
    protected final void attach(DeviceGroup tree) {
        super.attach(tree);
        // Resolved once per attach, by a lookup in the tree.
        topologyItem = tree.findItemByUid(getInfo().getTargetUid());
    }

    public final TopologyItem getTopologyItem() {
        return topologyItem;
    }

    @Override
    public final HeaderWidgetInfo getInfo() {
        return (HeaderWidgetInfo) super.getInfo();
    }
}
