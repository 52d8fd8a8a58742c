/*
 * Holds the uid of the topology item whose header the widget shows. The class offers a getter for
 * the uid but no setter.
 */
package eu.ixmero.info.widgetinfo;

/**
 * Header of the topology item named by the target uid.
 */
public class HeaderWidgetInfo extends WidgetInfo {
    private static final long serialVersionUID = -3430766991425712530L;

    private String targetUid;

    public HeaderWidgetInfo(String name) {
        super(name);
    }

    public String getTargetUid() {
        return targetUid;
    }
}
