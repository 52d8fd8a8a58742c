/*
 * A widget info that is tied to one controller through its base class and has no settings of its
 * own.
 */
package eu.ixmero.info.widgetinfo;

public class AlarmsWidgetInfo extends WidgetWithControllerInfo {
    private static final long serialVersionUID = -3430766991425712510L;

    public AlarmsWidgetInfo(String name) {
        super(name);
    }
}
