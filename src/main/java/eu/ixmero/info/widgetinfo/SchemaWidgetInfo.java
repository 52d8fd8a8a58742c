/*
 * A widget info with no settings beyond those of WidgetInfo.
 */
package eu.ixmero.info.widgetinfo;

public class SchemaWidgetInfo extends WidgetInfo {
    private static final long serialVersionUID = -3430766991425712470L;

    public SchemaWidgetInfo(String name) {
        super(name);
    }
}
