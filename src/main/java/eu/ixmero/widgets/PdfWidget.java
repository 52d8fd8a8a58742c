/*
 * Widget whose getInfo narrows the inherited info to PdfWidgetInfo; nothing else.
 */
package eu.ixmero.widgets;

import eu.ixmero.info.widgetinfo.PdfWidgetInfo;

public class PdfWidget extends Widget {
    public PdfWidget(PdfWidgetInfo info) {
        super(info);
    }

    @Override
    public final PdfWidgetInfo getInfo() {
        return (PdfWidgetInfo) super.getInfo();
    }
}
