/*
 * A widget info that is tied to one controller through its base class and has no settings of its
 * own.
 */
package eu.ixmero.info.widgetinfo;

public class ClockWidgetInfo extends WidgetWithControllerInfo {
    private static final long serialVersionUID = -3430766991425712500L;

    public ClockWidgetInfo(String name) {
        super(name);
    }
}
