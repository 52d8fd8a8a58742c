/*
 * Widget whose getInfo narrows the inherited info to PresetsWidgetInfo; it adds nothing else.
 */
package eu.ixmero.widgets;

import eu.ixmero.info.widgetinfo.PresetsWidgetInfo;

public class PresetsWidget extends Widget {
    public PresetsWidget(PresetsWidgetInfo info) {
        super(info);
    }

    @Override
    public final PresetsWidgetInfo getInfo() {
        return (PresetsWidgetInfo) super.getInfo();
    }
}
