/*
 * A widget info with no settings beyond those of WidgetInfo.
 */
package eu.ixmero.info.widgetinfo;

public class PlaceholderWidgetInfo extends WidgetInfo {
    private static final long serialVersionUID = -3430766991425712480L;

    public PlaceholderWidgetInfo(String name) {
        super(name);
    }
}
