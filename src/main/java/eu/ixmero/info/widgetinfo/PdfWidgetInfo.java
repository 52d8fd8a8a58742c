/*
 * A widget info with no settings beyond those of WidgetInfo.
 */
package eu.ixmero.info.widgetinfo;

public class PdfWidgetInfo extends WidgetInfo {
    private static final long serialVersionUID = -3430766991425712450L;

    public PdfWidgetInfo(String name) {
        super(name);
    }
}
