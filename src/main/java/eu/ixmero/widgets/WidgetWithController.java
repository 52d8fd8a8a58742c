/*
 * Base for widgets bound to one controller through the controller id in their info. It adds a
 * typed accessor for that info and resolves the Controller through ControllerRegistry on every
 * call instead of caching it.
 */
package eu.ixmero.widgets;

import eu.ixmero.controller.Controller;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.info.widgetinfo.WidgetWithControllerInfo;

/**
 * A widget that shows data of one controller.
 */
public class WidgetWithController extends Widget {

    public WidgetWithController(WidgetWithControllerInfo info) {
        super(info);
    }

    /**
     * Reads the info stored in TopologyItem, so subclasses may override getInfo and getWidgetInfo
     * with this method.
     */
    public WidgetWithControllerInfo getWidgetWithControllerInfo() {
        return (WidgetWithControllerInfo) super.getWidgetInfo();
    }

    /**
     * Looked up on each call, because the controller id may be set while attaching. Null when no
     * controller has that id.
     */
    public Controller getController() {
        return ControllerRegistry.getController(getWidgetWithControllerInfo().getControllerId());
    }
}
