/*
 * Holds the items of a links widget. initialize guarantees the list is not null, and getItems
 * returns only a read-only view, so callers cannot add or remove items.
 */
package eu.ixmero.info.widgetinfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of links. The widget is visible only while the list is not empty.
 */
public class LinksWidgetInfo extends WidgetInfo {
    private static final long serialVersionUID = -3430766991425712560L;

    private List<Object> items;

    public LinksWidgetInfo(String name) {
        super(name);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Read from a config without items, the list is still created.
        if (items == null)
            items = new ArrayList<>();
    }

    public List<Object> getItems() {
        return Collections.unmodifiableList(items);
    }
}
