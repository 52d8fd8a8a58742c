/*
 * Base widget in the topology tree: it adds name, title and info accessors on top of TopologyItem
 * and never hides itself through rules of its own. WidgetFactory creates it directly for
 * placeholder infos, and other widget classes extend it.
 */
package eu.ixmero.widgets;

import eu.ixmero.devices.TopologyItem;
import eu.ixmero.info.widgetinfo.WidgetInfo;

import java.util.Set;

/**
 * A widget in the house tree. Used as it is for widgets without behaviour of their own, such as the
 * placeholder.
 */
public class Widget extends TopologyItem {

    public Widget(WidgetInfo info) {
        super(info);
    }

    /**
     * Widgets have no rules of their own, so a widget is visible wherever its state and the shared
     * topology settings allow.
     */
    @Override
    protected boolean checkVisibilityRules(Set<TopologyItem> hidden) {
        return true;
    }

    /**
     * Reads the info stored in TopologyItem, so subclasses may override getInfo with this method.
     */
    public WidgetInfo getWidgetInfo() {
        return (WidgetInfo) super.getInfo();
    }

    public String getName() {
        // The raw name from the info, untranslated, unlike getTitle.
        return super.getInfo().getName();
    }

    /**
     * The translated name, or the text of the name override device when there is one.
     */
    public String getTitle() {
        return getTranslatedName();
    }
}
