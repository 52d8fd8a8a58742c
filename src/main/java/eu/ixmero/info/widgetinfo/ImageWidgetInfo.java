/*
 * Holds the uid of the states device whose current state the image follows. The class offers a
 * getter but no setter.
 */
package eu.ixmero.info.widgetinfo;

/**
 * Image that follows the state of the states device named by its uid.
 */
public class ImageWidgetInfo extends WidgetInfo {
    private static final long serialVersionUID = -3430766991425712540L;

    private String stateDeviceUid;

    public ImageWidgetInfo(String name) {
        super(name);
    }

    public String getStateDeviceUid() {
        return stateDeviceUid;
    }
}
