/*
 * Widget whose getInfo narrows the inherited info to FavoritesWidgetInfo; it adds no behaviour of
 * its own.
 */
package eu.ixmero.widgets;

import eu.ixmero.info.widgetinfo.FavoritesWidgetInfo;

public class FavoritesWidget extends Widget {
    public FavoritesWidget(FavoritesWidgetInfo info) {
        super(info);
    }

    @Override
    public final FavoritesWidgetInfo getInfo() {
        return (FavoritesWidgetInfo) super.getInfo();
    }
}
