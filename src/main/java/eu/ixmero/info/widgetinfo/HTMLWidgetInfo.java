/*
 * Holds the HTML source text of a widget. The class offers only a getter and no setter, so the
 * source is never changed through this class after it has been read.
 */
package eu.ixmero.info.widgetinfo;

/**
 * HTML shown by the widget. The source is translated as a whole, and each [[uid]] in it stands for
 * the state text of that device.
 */
public class HTMLWidgetInfo extends WidgetInfo {
    private static final long serialVersionUID = -3430766991425712520L;

    private String source;

    public HTMLWidgetInfo(String name) {
        super(name);
    }

    public String getSource() {
        return source;
    }
}
