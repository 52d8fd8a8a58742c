/*
 * A widget info with no settings beyond those of WidgetInfo.
 */
package eu.ixmero.info.widgetinfo;

public class PresetsWidgetInfo extends WidgetInfo {
    private static final long serialVersionUID = -3430766991425712460L;

    public PresetsWidgetInfo(String name) {
        super(name);
    }
}
