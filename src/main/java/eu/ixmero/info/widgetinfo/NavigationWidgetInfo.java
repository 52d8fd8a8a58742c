/*
 * Holds the uid of the string device that may supply the name of a navigation entry. The class
 * offers a getter but no setter.
 */
package eu.ixmero.info.widgetinfo;

/**
 * Navigation entry whose name may come from the string device named by its uid.
 */
public class NavigationWidgetInfo extends WidgetInfo {
    private static final long serialVersionUID = -3430766991425712550L;

    private String nameDeviceUid;

    public NavigationWidgetInfo(String name) {
        super(name);
    }

    public String getNameDeviceUid() {
        return nameDeviceUid;
    }
}
