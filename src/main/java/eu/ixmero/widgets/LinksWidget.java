/*
 * Widget that is visible only while its info lists at least one item.
 */
package eu.ixmero.widgets;

import eu.ixmero.devices.TopologyItem;
import eu.ixmero.info.widgetinfo.LinksWidgetInfo;

import java.util.Set;

public class LinksWidget extends Widget {
    public LinksWidget(LinksWidgetInfo info) {
        super(info);
    }

    @Override
    protected final boolean checkVisibilityRules(Set<TopologyItem> availableInTranslation) {
        // The set of items available in translation is ignored; an empty item list alone hides the
        // widget.
        if (!getInfo().getItems().isEmpty()) return true;
        return false;
    }

    @Override
    public final LinksWidgetInfo getInfo() {
        return (LinksWidgetInfo) super.getInfo();
    }
}
