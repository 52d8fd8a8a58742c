/*
 * Turns a WidgetInfo from a project config into the widget class for its concrete info type.
 * create tests the info against each supported type in turn and builds the first match. An
 * unmatched type, or a constructor that throws, gives null; the failure is logged and, when a
 * config is loaded, that config is marked as not fully compatible.
 */
package eu.ixmero.widgets;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.info.deviceinfo.AdvancedPresetsInfo;
import eu.ixmero.info.widgetinfo.AdvancedSchemaWidgetInfo;
import eu.ixmero.info.widgetinfo.AlarmsWidgetInfo;
import eu.ixmero.info.widgetinfo.ClockWidgetInfo;
import eu.ixmero.info.widgetinfo.FavoritesWidgetInfo;
import eu.ixmero.info.widgetinfo.HTMLWidgetInfo;
import eu.ixmero.info.widgetinfo.HeaderWidgetInfo;
import eu.ixmero.info.widgetinfo.ImageWidgetInfo;
import eu.ixmero.info.widgetinfo.LinksWidgetInfo;
import eu.ixmero.info.widgetinfo.NavigationWidgetInfo;
import eu.ixmero.info.widgetinfo.PdfWidgetInfo;
import eu.ixmero.info.widgetinfo.PlaceholderWidgetInfo;
import eu.ixmero.info.widgetinfo.PresetsWidgetInfo;
import eu.ixmero.info.widgetinfo.SchemaWidgetInfo;
import eu.ixmero.info.widgetinfo.TrendsWidgetInfo;
import eu.ixmero.info.widgetinfo.WeatherWidgetInfo;
import eu.ixmero.info.widgetinfo.WidgetInfo;
import eu.ixmero.utils.Log;

/**
 * Creates Widget instance from WidgetInfo object.
 */
public class WidgetFactory {

  /**
   * Creates Widget instance.
   *
   * @param info WidgetInfo for the new widget.
   * @return Widget instance, or null when the info type is not supported.
   */
  public static Widget create(WidgetInfo info) {
    // Stays null until a branch matches; the check after the chain relies on this to detect
    // unsupported types.
    Widget widget = null;

    // The try also covers the constructors, so an exception thrown while building a widget is
    // logged here instead of reaching the caller.
    try {
      // The first matching branch wins, so a more specific info type must be tested before any
      // type it also matches.
      if (info instanceof AdvancedPresetsInfo)
        widget = new AdvancedPresetsWidget((AdvancedPresetsInfo) info);
      else if (info instanceof AdvancedSchemaWidgetInfo)
        widget = new AdvancedSchemaWidget((AdvancedSchemaWidgetInfo) info);
      else if (info instanceof AlarmsWidgetInfo)
        widget = new AlarmsWidget((AlarmsWidgetInfo) info);
      else if (info instanceof ClockWidgetInfo)
        widget = new ClockWidget((ClockWidgetInfo) info);
      else if (info instanceof TrendsWidgetInfo)
        widget = new TrendsWidget((TrendsWidgetInfo) info);
      else if (info instanceof FavoritesWidgetInfo)
        widget = new FavoritesWidget((FavoritesWidgetInfo) info);
      else if (info instanceof HeaderWidgetInfo)
        widget = new HeaderWidget((HeaderWidgetInfo) info);
      else if (info instanceof HTMLWidgetInfo)
        widget = new HtmlWidget((HTMLWidgetInfo) info);
      else if (info instanceof ImageWidgetInfo)
        widget = new ImageWidget((ImageWidgetInfo) info);
      else if (info instanceof LinksWidgetInfo)
        widget = new LinksWidget((LinksWidgetInfo) info);
      else if (info instanceof NavigationWidgetInfo)
        widget = new NavigationWidget((NavigationWidgetInfo) info);
      else if (info instanceof PdfWidgetInfo)
        widget = new PdfWidget((PdfWidgetInfo) info);
      else if (info instanceof PresetsWidgetInfo)
        widget = new PresetsWidget((PresetsWidgetInfo) info);
      else if (info instanceof SchemaWidgetInfo)
        widget = new SchemaWidget((SchemaWidgetInfo) info);
      else if (info instanceof WeatherWidgetInfo)
        widget = new WeatherWidget((WeatherWidgetInfo) info);
      else if (info instanceof PlaceholderWidgetInfo)
        // The placeholder has no behaviour of its own.
        widget = new Widget(info);

      // As in DeviceFactory, an unsupported info type yields null and marks a loaded project
      // config as not fully compatible.
      if (widget == null) {
        // The class goes into the message because it is the only sign of which info type had no
        // branch.
        Log.error("Could not create widget type " + info.getClass() + " / " + info.getUid() + " / " + info.getName());

        // When GlobalContext.config is null, only the error is logged.
        if (GlobalContext.config != null) {
          Log.warn("Marking config as not fully compatible");
          GlobalContext.config.setFullyCompatible(false);
        }
      }
    } catch (Exception ex) {
      Log.error("Could not create widget " + info.getUid() + " / " + info.getName(), ex);
      if (GlobalContext.config != null) {
        Log.warn("Marking config as not fully compatible");
        GlobalContext.config.setFullyCompatible(false);
      }
      // Makes a failed build return null, the same result as an unsupported type.
      widget = null;
    }
    return widget;
  }
}
