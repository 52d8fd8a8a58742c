package eu.ixmero.info.widgetinfo;

/**
 * A widget info with no settings beyond those of WidgetInfo.
 */
public class WeatherWidgetInfo extends WidgetInfo {
    private static final long serialVersionUID = -3430766991425712490L;

    public WeatherWidgetInfo(String name) {
        super(name);
    }
}
