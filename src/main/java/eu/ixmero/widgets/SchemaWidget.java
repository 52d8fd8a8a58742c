/*
 * Widget whose getInfo narrows the inherited info to SchemaWidgetInfo; nothing else.
 */
package eu.ixmero.widgets;

import eu.ixmero.info.widgetinfo.SchemaWidgetInfo;

public class SchemaWidget extends Widget {
    public SchemaWidget(SchemaWidgetInfo info) {
        super(info);
    }

    @Override
    public final SchemaWidgetInfo getInfo() {
        return (SchemaWidgetInfo) super.getInfo();
    }
}
