/*
 * Widget bound to a controller whose state depends on that controller's trends manager. hasState
 * is true only when that device exists and reports state. getTrendsInfo and getInfo both return
 * the info narrowed to TrendsWidgetInfo.
 */
package eu.ixmero.widgets;

import eu.ixmero.info.widgetinfo.TrendsWidgetInfo;
import eu.ixmero.trends.TrendsDevice;

public class TrendsWidget extends WidgetWithController {
    public TrendsWidget(TrendsWidgetInfo info) {
        super(info);
    }

    public final TrendsWidgetInfo getTrendsInfo()
    {
        return (TrendsWidgetInfo)super.getInfo();
    }

    @Override
    public boolean hasState() {
        TrendsDevice trendsDevice = getController().getSpecialDevices().getTrendsManager();
        if (trendsDevice != null && trendsDevice.hasState()) return true;

        return false;
    }



    @Override
    public final TrendsWidgetInfo getInfo() {
        return (TrendsWidgetInfo) super.getInfo();
    }
}
