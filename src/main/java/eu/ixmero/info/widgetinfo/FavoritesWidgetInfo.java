/*
 * A widget info with no settings beyond those of WidgetInfo.
 */
package eu.ixmero.info.widgetinfo;

public class FavoritesWidgetInfo extends WidgetInfo {
    private static final long serialVersionUID = -3430766991425712440L;

    public FavoritesWidgetInfo(String name) {
        super(name);
    }
}
