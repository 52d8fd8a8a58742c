/*
 * Adds the uid of one controller to a widget info. The setter fires notifyChange only when the uid
 * really changes, with two nulls counting as equal.
 */
package eu.ixmero.info.widgetinfo;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Info of a widget that shows data of one controller, named by its uid.
 */
public abstract class WidgetWithControllerInfo extends WidgetInfo {
    private static final long serialVersionUID = -3430766991425712420L;

    private String controllerId;

    protected WidgetWithControllerInfo(String name) {
        super(name);
    }

    public String getControllerId() {
        return controllerId;
    }

    public void setControllerId(String controllerId) {
        if (!ObjectUtils.equals(this.controllerId, controllerId)) {
            this.controllerId = controllerId;
            notifyChange();
        }
    }
}
