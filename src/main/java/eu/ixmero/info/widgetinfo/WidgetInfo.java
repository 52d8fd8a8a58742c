/*
 * The common base of all widget infos; it adds nothing to TopologyInfo but its constructor, and
 * the concrete widget infos extend it.
 */
package eu.ixmero.info.widgetinfo;

import eu.ixmero.info.TopologyInfo;

/**
 * Info of a widget placed in the screens. It is concrete, so a widget of no special kind can be
 * read from the config as it is.
 */
public class WidgetInfo extends TopologyInfo {
    private static final long serialVersionUID = -3430766991425712410L;

    public WidgetInfo(String name) {
        super(name);
    }
}
